/*
 * Builds the initial page layout of app groups from the installed activity list, then resolves
 * each package's category on another thread and folds the results into folders before saving. run
 * fills categoryGroups with a default first page and the default pages, then places the apps into
 * cells of the current cell count. It then starts a CategoryResolver whose callback calls
 * applyResults. applyResults groups the apps into folders and saves asynchronously. The
 * DoneListener is told only once that save finishes. categoryGroups is written in run and read
 * later on the resolver's callback thread.
 */
package com.talterio.category;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.PointFinder;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles category resolution and record association.
 * 
 * 
 */
public class CategoryLoader implements Runnable {
	private List<ResolveInfo> resolveInfos;

	private ArrayList<ArrayList<AppGroup>> categoryGroups;
	private DoneListener doneListener;

	public CategoryLoader(List<ResolveInfo> resolveInfos,
			final DoneListener doneListener) {
		this.resolveInfos = resolveInfos;
		this.doneListener = doneListener;
	}

	public void run() {
		Context context = AppContextHolder.getInstance().getContext();

		categoryGroups = new ArrayList<ArrayList<AppGroup>>();

		// Adding the first page before the rest keeps it at index 0 of categoryGroups.
		categoryGroups.add(PageDataManager.defaultFirstPage(context));
		categoryGroups.add(PageDataManager.defaultPages(context));

		PageDataManager.fillPagesWithApps(context, resolveInfos,
				categoryGroups, ScreenParams.getCellCount());
		
		Logger.debug("Before creating new Thread");
		
		// Get all categories from the stores
		Thread resolverThread = new Thread(new CategoryResolver(
				resolveInfos, context, new CategoryResolver.ResultCallback() {
					@Override
					public void onResult(Map<String, String> categoryMap)
					{
						applyResults(categoryMap);
					}
				}));
		// run returns as soon as this thread starts; completion is signalled only through
		// doneListener.
		resolverThread.start();
	}

	/**
	 * Runs on the thread that fires the resolver's callback, either a fetch thread or the timeout
	 * thread, not on the thread that called run.
	 */
	private void applyResults(Map<String, String> categoryMap) {
		PointFinder.groupIntoFolders(categoryMap, categoryGroups);
		PageDataManager.saveAsync(categoryGroups, new PageDataManager.OnDoneListener() {
			@Override
			public void onDone()
			{
				doneListener.onDone();
			}
		});
	}

	public interface DoneListener {
		public void onDone();
	}
}
