/*
 * Shows the hidden-apps folder as an overlay in the main activity's content frame, opened from a
 * cell and animated back to it. The constructor loads the group from
 * PageDataManager.collectConstantApps. Only when that group is non-null does initView inflate the
 * layout, attach the view, wire the add and lock buttons and call openFolder, which registers the
 * view with the activity, fills a three-column grid and fades the home controls. Taps come back
 * through adapterListener, and the lock button flips isPasscodeLocked and its saved preference.
 * closeFolder reverses the animation before detachFolder removes the view.
 */
package com.talterio.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.AnimationHelper;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.common.log.TimeLogger;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.ui.adapters.HideAppsFolderAdapter;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.hideapps.HideAppsListActivity;

public class HideAppsFolderView extends FrameLayout implements android.view.View.OnClickListener {
	private Context context;
	private MainActivity mainActivity;
	private AppGroup hiddenApps;
	private RecyclerView hiddenAppsRecycler;
	private View sourceView;
	private int[] sourceLocation;
	/**
	 * Shared flag: true from openFolder until closeFolder.
	 */
	public static Boolean isHideFolderOpen = false;
	/**
	 * Static lock state toggled by the lock button and saved under key_use_passcode.
	 * updateLockIcon sets it from the saved preference each time the folder opens.
	 */
	public static Boolean isPasscodeLocked = true;
	private ImageButton lockButton;

	/**
	 * Ignored in edit mode. Photos and Messages are handled as named entries rather than package
	 * names. Photos opens a chooser for the internal image store. Messages opens the default SMS
	 * app, or a generic messaging intent when none is reported or below KitKat. Any other name is
	 * launched by package, and nothing happens if no launch intent exists.
	 */
	private HideAppsFolderAdapter.OnAppClickListener adapterListener = new HideAppsFolderAdapter.OnAppClickListener() {

		@Override
		public void onAppClicked(String packageName, boolean system) {
			if (!MainActivity.sEditMode) {

				switch (packageName) {

				case "Photos":
					Intent iGallery = new Intent(Intent.ACTION_VIEW,
							Uri.parse("content://media/internal/images/media"));
					iGallery = Intent.createChooser(iGallery, "Open gallery");
					iGallery.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(iGallery);
					break;

				case "Messages":
					PackageManager pm = context.getPackageManager();
					Intent intent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// KITKAT or higher
						String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
						if (smsPackage != null) {
							intent = pm.getLaunchIntentForPackage(smsPackage);
						} else {
							intent = new Intent(Intent.ACTION_MAIN);
							intent.setType("vnd.android-dir/mms-sms");
						}
						context.startActivity(intent);
					} else {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setType("vnd.android-dir/mms-sms");
						context.startActivity(intent);
					}
					break;

				default:
					Intent iLaunch = context.getPackageManager().getLaunchIntentForPackage(packageName);
					if (iLaunch != null) {
						iLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(iLaunch);
					}

				}

			}
		}
	};

	/**
	 * The application object must be MyApplication; its main activity and data are read here.
	 */
	public HideAppsFolderView(Context context, View sourceView) {
		super(context);

		this.context = context;

		MyApplication myApp = (MyApplication) context.getApplicationContext();
		mainActivity = myApp.getMainActivity();

		hiddenApps = PageDataManager.collectConstantApps(myApp.getData());
		Logger.debug("Hide Apps 3");

		// When collectConstantApps returns null, nothing is inflated or attached and the lock icon
		// is left unset.
		if (hiddenApps != null) {
			Logger.debug("Hide Apps 4");
			initView(sourceView);
			updateLockIcon();
		}
	}

	private void initView(View sourceView) {

		// Starts a timer and a timed Flurry event that closeFolder ends.
		TimeLogger.start();

		FlurryAgent.logEvent(getContext().getString(R.string.hide_apps_event), true);
		inflate(context, R.layout.enlarge_hide_folder, this);

		MyApplication myApp = (MyApplication) getContext().getApplicationContext();
		MainActivity myMainActivity = myApp.getMainActivity();
		Logger.debug("Hide Apps 5");

		// Without a main activity, the layout is inflated but never attached, wired or opened.
		if (myMainActivity == null) {
			Logger.debug("Hide Apps 6");
		} else {

			// Stores true under validatehideappskey each time the folder is built with a main
			// activity.
			PreferenceUtils.putValue(getContext().getString(R.string.validatehideappskey), true);

			// The child views are wired and openFolder runs only when content_frame exists.
			if (myMainActivity.findViewById(R.id.content_frame) != null) {
				ViewGroup parent = ((ViewGroup) myMainActivity.findViewById(R.id.content_frame));
				if (parent != null) {
					Logger.debug("Hide Apps 7");
					parent.addView(this);
				}
				hiddenAppsRecycler = (RecyclerView) findViewById(R.id.hidden_recycler_view);
				lockButton = (ImageButton) findViewById(R.id.lock_unlock_hidden_apps);

				ImageButton addHiddenBtn = (ImageButton) findViewById(R.id.add_remove_hidden_apps);
				addHiddenBtn.setOnClickListener(this);
				lockButton.setOnClickListener(this);

				int[] location = new int[2];
				sourceView.getLocationOnScreen(location);
				setId(R.id.enlarge_hidden_folder);
				this.sourceView = sourceView;
				openFolder(location);
			}
		}
	}

	private void openFolder(int[] location) {

		isHideFolderOpen = true;

		MyApplication myApp = (MyApplication) getContext().getApplicationContext();
		mainActivity = myApp.getMainActivity();
		// The view is registered as the activity's folder view before animating, unlike
		// EnlargeFolderView, which does so when its animation ends.
		mainActivity.mFolderView = this;

		final MainSectionsViewPager pager = mainActivity.getViewPager();
		pager.setSwipeEnabled(false);

		setupRecycler();

		// Set the initial location to the location the folder was launched from
		this.sourceLocation = location;
		// The same offsets as the regular folder are used, truncated to int. Example: width 90 and
		// height 110 move a cell at (300, 500) to (147, 252), since 500 − 247.5 truncates to 252.
		this.sourceLocation[0] -= ScreenParams.getItemWidthPx() * 1.7;
		this.sourceLocation[1] -= ScreenParams.getItemHeightPx() * 2.25;
		int destX = this.sourceLocation[0];
		int destY = this.sourceLocation[1];

		AnimationHelper.animateMove(this, 0, 0, destX, destY, 0.2f).start();

		AnimationHelper.animateAlpha(pager, 250, 0, 1, 0).start();
		AnimationHelper.animateAlpha(mainActivity.findViewById(R.id.indicatorsLinLayout), 250, 0, 1, 0).start();
		// The bottom bar fade uses 400 where the other fades use 250.
		AnimationHelper.animateAlpha(mainActivity.findViewById(R.id.bottomRecyclerView), 400, 0, 1, 0).start();

		AnimatorSet set = AnimationHelper.animateMoveScale(this, 250, 0, destX, 1, destY, 1, 0.2f, 1);

		// The return point is recomputed from the cell's position once opening finishes, so
		// closing aims at where the cell sits then.
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);

				int[] newLocation = new int[2];

				sourceView.getLocationOnScreen(newLocation);
				sourceLocation = newLocation;
				sourceLocation[0] -= ScreenParams.getItemWidthPx() * 1.7;
				sourceLocation[1] -= ScreenParams.getItemHeightPx() * 2.25;
			}
		});

		set.start();
	}

	private void setupRecycler() {

		// Unlike the regular folder, the ad category is always GENERAL and the items keep their
		// stored order.
		GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
		hiddenAppsRecycler.setLayoutManager(layoutManager);

		AdManager.AdCategory category = AdManager.AdCategory.GENERAL;

		HideAppsFolderAdapter adapter = new HideAppsFolderAdapter(hiddenApps, adapterListener, category);
		hiddenAppsRecycler.setAdapter(adapter);
	}

	/**
	 * Clears the shared flag, re-enables swiping, fades the home controls back in and moves the
	 * overlay to the return point before detaching. It ends the Flurry event started in initView.
	 */
	public void closeFolder(final MainActivity activity) {
		isHideFolderOpen = false;

		final MainSectionsViewPager pager = activity.getViewPager();

		pager.setSwipeEnabled(true);

		AnimationHelper.animateAlpha(pager, 250, 0, 0, 1).start();

		AnimationHelper.animateAlpha(activity.findViewById(R.id.indicatorsLinLayout), 250, 0, 0, 1).start();

		AnimationHelper.animateAlpha(activity.findViewById(R.id.bottomRecyclerView), 250, 0, 0, 1).start();

		if (sourceLocation != null) {
			AnimatorSet set = AnimationHelper.animateMove(this, 250, 0, sourceLocation[0], sourceLocation[1], 0);

			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					super.onAnimationEnd(animator);

					detachFolder(activity);
				}
			});

			set.start();
		} else {
			detachFolder(activity);
		}

		pager.setEnabled(true);
		FlurryAgent.endTimedEvent(getResources().getString(R.string.hide_apps_event));
	}

	/**
	 * The activity's folder view is cleared only when the pager is not being dragged; context
	 * becomes null either way.
	 */
	private void detachFolder(MainActivity activity) {
		ViewGroup parent = (ViewGroup) this.getParent();
		if (parent != null) {
			parent.removeView(this);
		}

		MainSectionsViewPager pager = activity.getViewPager();
		if (!pager.isDragging()) {
			activity.mFolderView = null;
		}

		context = null;
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		switch (view.getId()) {

		// Opens the screen for choosing hidden apps as a new task, then closes the folder.
		case R.id.add_remove_hidden_apps:

			intent = new Intent(view.getContext(), HideAppsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			closeFolder(mainActivity);
			break;

		case R.id.lock_unlock_hidden_apps:

			// Toggles the static lock flag and saves it under key_use_passcode, then shows a toast
			// and swaps the icon: open padlock when unlocked, closed when locked.
			if (isPasscodeLocked) {
				isPasscodeLocked = false;
				PreferenceUtils.putResourceValue(R.string.key_use_passcode, false);
				DeviceHelper.showToast(getContext(), view.getResources().getString(R.string.folderUnlock));
				lockButton.setImageResource(R.drawable.btn_lock_open_hide_app);
			} else {
				isPasscodeLocked = true;
				PreferenceUtils.putResourceValue(R.string.key_use_passcode, true);
				DeviceHelper.showToast(getContext(), view.getResources().getString(R.string.folderLock));
				lockButton.setImageResource(R.drawable.btn_lock_close_hide_app);
			}
			break;
		}
	}

	/**
	 * Reads key_use_passcode, default true, into the static flag and sets the matching icon when
	 * the button exists.
	 */
	private void updateLockIcon() {
		isPasscodeLocked = PreferenceUtils.getBooleanResource(R.string.key_use_passcode, true);
		if (lockButton != null) {
			if (PreferenceUtils.getBooleanResource(R.string.key_use_passcode, true)) {
				lockButton.setImageResource(R.drawable.btn_lock_close_hide_app);
			} else {
				lockButton.setImageResource(R.drawable.btn_lock_open_hide_app);
			}
		}
	}
}
