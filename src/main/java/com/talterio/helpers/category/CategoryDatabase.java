package com.talterio.helpers.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talterio.helpers.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class connect with main database, the one containing categories of apps
 */
public class CategoryDatabase extends SQLiteOpenHelper {
	private static String databasePath;
	private Context context;
	private SQLiteDatabase database;

	public CategoryDatabase(Context context) {
		// Helper named m at version 1. onCreate and onUpgrade are empty, so all data comes from
		// the copied asset.
		super(context, "m", null, 1);

		this.context = context;
		// Static, so the last constructed instance sets it for all. No separator is added:
		// "/data/user/0/pkg/files" becomes "/data/user/0/pkg/filesm".
		databasePath = context.getFilesDir().getPath();

		Logger.debug("Check: " + context.getFilesDir().getPath());

		prepareDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * This function prepare our database
	 */
	private void prepareDatabase() {
		if (!databaseFileExists()) {
			Logger.debug("Db file not exist");
			try {
				// Any failure here or in the copy leaves database null, so getCategory then always
				// returns null.
				this.getReadableDatabase();
				copyDatabaseFromAssets();
			} catch (Exception e) {
				// A part-copied file would pass databaseFileExists on the next run.
				new File(databasePath + "m").delete();
				return;
			}

		} else {
			Logger.debug("Db file exist");
		}

		String myPath = databasePath + "m";
		try {
			// Read-only. If opening fails, database stays null.
			database = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteCantOpenDatabaseException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * This function check if we have already database file next to the
	 * application's files directory path
	 */
	private boolean databaseFileExists() {
		File databaseFile = new File(databasePath + "m");

		return databaseFile.exists();
	}

	/**
	 * This function copy database from assets folder to the database path
	 * using AssetManager and simple InputStream
	 */
	private void copyDatabaseFromAssets() throws IOException {
		InputStream assetsDB = context.getAssets().open("m");
		String outFileName = databasePath + "m";

		OutputStream dbOut = new FileOutputStream(outFileName);

		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = assetsDB.read(buffer)) > 0) {
				dbOut.write(buffer, 0, length);
			}

			dbOut.flush();
		} finally {
			dbOut.close();
			assetsDB.close();
		}
	}

	/**
	 * Retrieves category name
	 * 
	 * @param packageName
	 * @return category name
	 */
	public String getCategory(String packageName) {

		String result = null;

		// Names shorter than 5 characters are never looked up.
		if (packageName == null || packageName.length() < 5 || database == null) {
			return result;
		}

		Cursor cursor = null;
		try {
			String[] columns = new String[] { "category" };

			String whereClause = "package" + "=?";
			String whereArgs[] = new String[] { packageName };

			cursor = database.query("apps", columns,
					whereClause, whereArgs, null, null, null);
		} catch (Exception e) {
			return result;
		}

		// 0 stands for no row or a failed read and maps to the null name. Stored values must stay
		// within categoryNames.
		int categoryIndex = 0;
		try {
			if (cursor.moveToFirst()) {
				categoryIndex = cursor.getInt(cursor
						.getColumnIndex("category"));
			}
		} catch (Exception e) {
			categoryIndex = 0;
		} finally {
			cursor.close();
		}

		result = CategoryNames.categoryNames[categoryIndex];

		return result;
	}

	/**
	 * Close both connection to database
	 */
	@Override
	public synchronized void close() {
		// Closes our own read-only handle before the helper's.
		if (database != null) {
			database.close();
		}

		super.close();
	}
}
