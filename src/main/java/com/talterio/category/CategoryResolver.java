/*
 * Maps each package name to a folder name, first from the local category database and then by one
 * network fetch per uncached package. run loads the cached entries, resets the counters, starts a
 * 15-second timeout thread and then launches the fetches. Whichever comes first delivers a copy of
 * the map and nulls the callback: either every fetch completes, or the timeout fills any gaps with
 * "Unsorted". Both paths synchronize on the resolver, so the consumer is called at most once.
 */
package com.talterio.category;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.category.CategoryDatabase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves category for list of packages.
 * 
 * 
 */
public class CategoryResolver implements Runnable {
	/**
	 * Static, so every resolver instance shares these counts; run resets resolvedCount to 0 each
	 * time.
	 */
	private static int resolvedCount;
	private static int totalCount;

	private List<ResolveInfo> packages;

	/**
	 * Shared by the fetch threads and the timeout thread; a fetch that finishes after delivery
	 * still writes here, but no one is notified.
	 */
	private Map<String, String> categoryMap = new HashMap<String, String>();
	private ResultCallback callback;
	private WeakReference<Context> contextRef;

	public CategoryResolver(List<ResolveInfo> resolveInfos,
			Context context, ResultCallback callback) {
		packages = resolveInfos;
		this.callback = callback;
		this.contextRef = new WeakReference<Context>(context);
	}

	public void run() {
		// Load DB cached values.
		loadSavedCategories();

		totalCount = packages.size();

		Logger.debug("Apps count: " + totalCount);

		resolvedCount = 0;

		
		// The timer starts before any fetch, so the 15 seconds cover all of the network lookups.
		new Thread(timeoutTask).start();
		
		resolveAll();  
	}

	private Runnable timeoutTask = new Runnable() {
		public void run() {
			Logger.debug("Start timer");
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Logger.debug("End timer");
			Logger.debug("Checking for empty categories and updating it to \"Unsorted\" ");
			synchronized (CategoryResolver.this) {
			// A package still missing after 15 seconds is set to "Unsorted", even if its fetch is
			// still running.
			for (ResolveInfo packageItem : packages) {
				String category = categoryMap.get(packageItem.activityInfo.packageName);
				if (category == null) {
					categoryMap.put(packageItem.activityInfo.packageName, "Unsorted");
				}
			}
			
			if (callback != null) {
				Logger.debug("Response from timeOut");
				callback.onResult(new HashMap<String, String>(categoryMap));
				callback = null;
			}
			}
			
			
		}
	};

	private void resolveAll() {
	
		for (final ResolveInfo packageItem : packages) {
			String category = categoryMap.get(packageItem.activityInfo.packageName);
			
			if ( category != null ) {
				// Cached entries count toward the total but never trigger the callback here. If
				// every package was cached, only the timeout delivers the map, after 15 seconds.
				resolvedCount++;
			} else {
					// Find app location from category resolver
					// accessing play store
					new Thread(new StoreCategoryFetcher(
						packageItem.activityInfo.packageName,
						new StoreCategoryFetcher.CategoryCallback() {
							@Override
							public void onCategory(String packageName,
									String category) {
								// The fetch threads and the timeout share the map, the count and
								// the callback; the consumer gets its own copy of the map.
								synchronized (CategoryResolver.this) {
								categoryMap.put(packageName, DeviceHelper.getFolderName(category));
								resolvedCount++;
								// For example, with 10 packages of which 4 are cached, the sixth
								// fetch to finish brings the count to 10 and delivers the map.
								if (resolvedCount == totalCount)
								{
									// All categories are resolved - return
									if (callback != null) {
										Logger.debug("Response from getCategoryForEachPackage");
										callback.onResult(new HashMap<String, String>(categoryMap));
										callback = null;
									}
								}
								}
							}

							
						})).start();
						
					
				}
		}
	}
	


	private void loadSavedCategories() {

		Logger.debug("getAppsCategoriesFromDb");
		
		// If the weakly held context has been cleared, nothing is loaded and every package is
		// fetched from the network.
		Context context = contextRef.get();
		
		int count = 0;
		if (context != null)
		{
			CategoryDatabase categoryDatabase = new CategoryDatabase(context);

			for (ResolveInfo packageItem : packages) {
				String category = categoryDatabase.getCategory(packageItem.activityInfo.packageName);
				if (category != null)
				{ 
					count++;
					categoryMap.put(packageItem.activityInfo.packageName, DeviceHelper.getFolderName(category));
				}
				
			}
			Logger.debug( "got: " + count);
			categoryDatabase.close();
		}
	}

	public interface ResultCallback {
		public void onResult(Map<String, String> categoryMap);
	}
}
