/*
 * Fetches the store details page for one package, extracts the genre text and maps it to one of
 * CATEGORIES, then reports the result to a callback. run builds the URL from a preference string,
 * with the Play details URL as the default, followed by the package name. It calls back with the
 * mapped genre, or with "" when the page has no genre line. On I/O, security or NoSuchMethodError
 * failures it calls back with "Others". Each fetcher runs on its own thread, so its callback fires
 * on that thread.
 */
package com.talterio.category;

import com.talterio.R;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.device.PreferenceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Retrieves category from Google's store.
 * 
 * 
 */
public class StoreCategoryFetcher implements Runnable {
	private String packageName;
	private CategoryCallback callback;

	public StoreCategoryFetcher(String packageName,
			CategoryCallback callback) {
		this.packageName = packageName;
		this.callback = callback;
	}

	public void run() {
		// The package name is appended as is, without URL encoding.
		String url = PreferenceUtils.getStringResource(R.string.key_store_url,
				"https://play.google.com/store/apps/details?id=") + packageName;
		URLConnection conn = null;
		try {
			conn = new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			String category = readGenre(is);

			// category is "" here when no matching genre line was found.
			callback.onCategory(packageName, category);
		} catch (IOException | SecurityException e) {
			// Malformed URL, connection or permission problem
			ErrorReporter.report(e);
			callback.onCategory(packageName, "Others");
		} catch (NoSuchMethodError e) {
			callback.onCategory(packageName, "Others");
		}
	}

	/**
	 * Scans line by line for the first line holding genre"> at a position above 0, so a match at
	 * column 0 is ignored. The text up to the next '<' is taken, e.g. genre">Music &amp; Audio<
	 * gives "Music & Audio", which maps to "Media". If no line matches or a read fails, "" is
	 * returned unmapped. The reader and stream are closed in every case.
	 */
	private String readGenre(InputStream is) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf("genre\">");
				if (pos > 0) {
					String genre = "";

					try {
						genre = line.substring(pos + "genre\">".length(),
								line.indexOf("<", pos));

						// Replace encoded ampersand.
						genre = genre.replace(" &amp; ", " & ");
					} catch (StringIndexOutOfBoundsException e) {
						ErrorReporter.report(e);
						// Reached when no '<' follows the match: indexOf returns -1 and substring
						// throws.
						return "Others";
					}

					return mapCategory(genre);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Matches the genre exactly and case-sensitively. Any genre not listed falls to the default;
	 * for example, "Puzzle" becomes CATEGORIES[12], "Games".
	 */
	private String mapCategory(String genre) {
		String resultCategory;

		// map to new Categories
		switch (genre) {
			case "Books & Reference": {
				resultCategory = CATEGORIES[1];
				break;
			}
			case "Comics": {
				resultCategory = CATEGORIES[1];
				break;
			}
			case "News & Magazines": {
				resultCategory = CATEGORIES[1];
				break;
			}
			case "Media & Video": {
				resultCategory = CATEGORIES[2];
				break;
			}
			case "Music & Audio": {
				resultCategory = CATEGORIES[2];
				break;
			}
			case "Business": {
				resultCategory = CATEGORIES[3];
				break;
			}
			case "Transportation": {
				resultCategory = CATEGORIES[4];
				break;
			}
			case "Travel & Local": {
				resultCategory = CATEGORIES[4];
				break;
			}
			case "Medical":
			{
				resultCategory = CATEGORIES[5];
				break;
			}
			case "Lifestyle":
			{
				resultCategory = CATEGORIES[5];
				break;
			}
			case "Health & Fitness":
			{
				resultCategory = CATEGORIES[5];
				break;
			}
			case "Sports":
			{
				resultCategory = CATEGORIES[5];
				break;
			}
			case "Communication":
			{
				resultCategory = CATEGORIES[6];
				break;
			}
			case "Social":
			{
				resultCategory = CATEGORIES[6];
				break;
			}
			case "Entertainment":
			{
				resultCategory = CATEGORIES[7];
				break;
			}
			case "Live Wallpaper":
			{
				resultCategory = CATEGORIES[8];
				break;
			}
			case "Personalization":
			{
				resultCategory = CATEGORIES[8];
				break;
			}
			case "Widgets":
			{
				resultCategory = CATEGORIES[8];
				break;
			}
			case "Productivity":
			{
				resultCategory = CATEGORIES[9];
				break;
			}
			case "Tools":
			{
				resultCategory = CATEGORIES[9];
				break;
			}
			case "Photography":
			{
				resultCategory = CATEGORIES[10];
				break;
			}
			case "Shopping":
			{
				resultCategory = CATEGORIES[11];
				break;
			}
			case "Education":
			{
				// Education and Libraries & Demo both map to CATEGORIES[0], "Others".
				resultCategory = CATEGORIES[0];
				break;
			}
			case "Libraries & Demo":
			{
				resultCategory = CATEGORIES[0];
				break;
			}
			case "Weather":
			{
				resultCategory = CATEGORIES[5];
				break;
			}
			case "Finance":
			{
				resultCategory = CATEGORIES[3];
				break;
			}
			default: {
				resultCategory = CATEGORIES[12];
				break;
			}
		}

		return resultCategory;
	}

	/**
	 * mapCategory indexes this array by position, so reordering or inserting entries changes every
	 * mapping.
	 */
	public static final String[] CATEGORIES = new String[] { "Others",
			"News & Books", "Media", "Business", "Travel", "Lifestyle",
			"Social", "Entertainment", "Personalization", "Tools",
			 "Photography", "Shopping", "Games"};
	/**
	 * Uses a different order from CATEGORIES and includes "Google" and "Other" (singular), which
	 * mapCategory never returns.
	 */
	public static final String[] ALL_CATEGORIES = new String[] { "Games", "Social",
			"Tools", "Personalization", "Entertainment", "Lifestyle",
			"Business", "Travel", "Media", "News & Books", "Photography", "Google","Shopping","Other" };

	public interface CategoryCallback {
		public void onCategory(String packageName, String category);
	}
}
