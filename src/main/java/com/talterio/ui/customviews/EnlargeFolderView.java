/*
 * Shows a folder of apps as an overlay added to the activity's content frame, grown from the
 * tapped folder cell and shrunk back into it. The constructor inflates the layout, attaches the
 * view and calls openFolder. openFolder reads the folder data from the view holder tagged on the
 * source cell, fills a three-column grid through setupRecycler and fades out the pager, indicators
 * and bottom bar. It registers the view as the activity's folder view when the open animation
 * ends. Grid taps come back through adapterListener, and renaming runs from startRename to
 * finishRename or endEditing. handleOutsideTouch or closeFolder reverses the animation, and
 * detachFolder removes the view.
 */
package com.talterio.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterio.R;
import com.talterio.helpers.AnimationHelper;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.ThemeUtils;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.a.AdHelper;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.category.StoreCategoryFetcher;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.adapters.AppGridAdapter2;
import com.talterio.ui.activities.MainActivity;

import java.util.Collections;

public class EnlargeFolderView extends FrameLayout implements
		View.OnClickListener, View.OnLongClickListener {
	private TextView nameText;
	private RecyclerView appsRecycler;
	private EditText nameEdit;
	private RelativeLayout editWrapper;
	private ImageView clearButton;
	/**
	 * Folder cell the overlay opens from; its tags supply the view holder, the page adapter and
	 * the cell's position.
	 */
	public View sourceView;
	private AppGroup folderData;
	private String folderName;
	private Rect visibleRect;
	/**
	 * Shared by all instances: openFolder sets it true before anything else and closeFolder sets
	 * it false.
	 */
	public static Boolean isFolderEnlarged = false;
	private AppGridAdapter2 adapter;
	/**
	 * Screen point the close animation moves back to. It is the source cell's on-screen position
	 * shifted left by 1.7 item widths and up by 2.25 item heights, and it is recomputed when the
	 * open animation ends.
	 */
	private int[] location;
	private Context context;
	/**
	 * Taps do nothing in edit mode. System entries go through launchApp; others use the package
	 * manager's launch intent with new-task and clear-top flags, and a toast shows when no launch
	 * intent exists.
	 */
	private AppGridAdapter2.ItemActionListener adapterListener = new AppGridAdapter2.ItemActionListener() {
		@Override
		public void onItemLaunch(String packageName, boolean isSystem) {
			if (!MainActivity.sEditMode) {
				try{
				if (isSystem)
					launchApp(packageName);
				else {
					Context c = AppContextHolder.getInstance().getContext();

					Intent i = c.getPackageManager()
							.getLaunchIntentForPackage(packageName);

					if (i != null) {
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						c.startActivity(i);
					} else {
						DeviceHelper.showToast(c, "Error, please try again");
					}
				}
				}catch (NullPointerException ne){
					ErrorReporter.report(ne);
				}
			}
		}

		// Starts the uninstall flow for the package; the view's context must be an Activity for
		// the cast to succeed.
		@Override
		public void onItemRemove(String packageName) {
			Context c = getContext();
			if (c != null)
				PageDataManager.uninstallPackage((Activity) c, packageName);
		}
	};

	/**
	 * The context must be a MainActivity, since initView and openFolder cast it to Activity and
	 * MainActivity.
	 */
	public EnlargeFolderView(Context context, View sourceView) {
		super(context);
		this.context = context;
		initView(sourceView);
	}

	private void initView(View sourceView) {
		inflate(context, R.layout.enlarge_folder_cell, this);
		// The view is attached to content_frame before its children are looked up and animated, so
		// it draws above the home pages.
		ViewGroup parent = ((ViewGroup) ((Activity) context)
				.findViewById(R.id.content_frame));
		parent.addView(this);

		nameText = (TextView) findViewById(R.id.text);
		appsRecycler = (RecyclerView) findViewById(R.id.grid_layout);

		nameEdit = (EditText) findViewById(R.id.edit_text);
		clearButton = (ImageView) findViewById(R.id.folder_name_x);
		editWrapper = (RelativeLayout) findViewById(R.id.edit_hide_folder_wrapper);

		clearButton.setOnClickListener(this);
		editWrapper.setOnLongClickListener(this);

		// The cell's position is read before openFolder so the opening animation starts from where
		// the cell is on screen now.
		int[] location = new int[2];
		sourceView.getLocationOnScreen(location);

		setId(R.id.enlarge_folder);
		this.sourceView = sourceView;
		openFolder(location);

	}

	/**
	 * The clear button empties the shown name first; any click then enters rename mode, which
	 * copies the label into the edit field.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.folder_name_x:
			nameText.setText("");
			break;
		}
		startRename();
	}

	// Animate the folder opening.
	private void openFolder(int[] location) {
		isFolderEnlarged = true;
		AppGridAdapter2.animationsEnabled = true;
		final MainActivity activity = (MainActivity) this.context;
		MainSectionsViewPager pager = activity.getViewPager();
		pager.setSwipeEnabled(false);

		// The source cell must carry its view holder under tagViewHolder; without it none of the
		// setup or animation below runs.
		AppGridAdapter.CellViewHolder holder = (AppGridAdapter.CellViewHolder) sourceView
				.getTag(R.string.tagViewHolder);

		if (holder != null) {
			folderData = holder.section;
			setupRecycler();

			// The edit controls follow the activity's edit mode at the moment of opening;
			// endEditing(false) hides them without saving.
			if (MainActivity.sEditMode) {
				showEditControls();
			} else {
				endEditing(false);
			}

			folderName = folderData.getName();
			nameText.setText(folderName);

			Logger.debug("folderName " + folderName);

			nameText.setTextColor(ThemeUtils.textColor);
			Drawable shadedDrawable = ThemeUtils
					.loadDrawable("round_frame");
			if (shadedDrawable != null)
				appsRecycler.setBackgroundDrawable(shadedDrawable);

			// Set the initial location to the location the folder was launched from
			this.location = location;
			// Example: item width 100 px and height 120 px move a cell at (400, 600) to a target
			// of (230, 330).
			this.location[0] -= ScreenParams.getItemWidthPx() * 1.7;
			this.location[1] -= ScreenParams.getItemHeightPx() * 2.25;
			
			int destX = this.location[0];
			int destY = this.location[1];

			AnimationHelper.animateMove(this, 0, 0, destX, destY, 0.2f)
					.start();

			// The pager, page indicators and bottom bar fade out here; closeFolder runs the same
			// fades with the last two values swapped.
			AnimationHelper.animateAlpha(pager, 250, 0, 1, 0).start();

			AnimationHelper
					.animateAlpha(
							activity.findViewById(R.id.indicatorsLinLayout), 250,
							0, 1, 0).start();

			AnimationHelper.animateAlpha(
					activity.findViewById(R.id.bottomRecyclerView), 250, 0, 1, 0)
					.start();

			AnimationHelper.animateScale(editWrapper, 0.9f, 0.9f, 500);

			AnimatorSet set = AnimationHelper.animateMoveScale(this, 250, 0,
					destX, 1, destY, 1, 0.2f, 1);

			// When opening finishes, the activity gets this view as its folder view. The return
			// point is recomputed from the cell's position at that time, so closing aims at where
			// the cell sits after the animation.
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {

					int[] newLocation = new int[2];

					activity.mFolderView = EnlargeFolderView.this;

					sourceView.getLocationOnScreen(newLocation);
					EnlargeFolderView.this.location = newLocation;
					EnlargeFolderView.this.location[0] -= ScreenParams
							.getItemWidthPx() * 1.7;
					EnlargeFolderView.this.location[1] -= ScreenParams
							.getItemHeightPx() * 2.25;

				}
			});

			set.start();
		}

	}

	/**
	 * Sorts the folder's own item list in place by the usage comparator, so the stored order
	 * changes too, then shows it in three columns.
	 */
	private void setupRecycler() {
		Collections.sort(folderData.items, AppItem.mUsageComparator);

		GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
		appsRecycler.setLayoutManager(layoutManager);

		AdManager.AdCategory category = null;

		// An ad category is parsed from the folder name only when the recommendations preference
		// (default true) is on; otherwise the adapter receives null.
		if (PreferenceUtils.getBoolean(getContext().getString(
				R.string.key_show_app_recom), true)) {
			category = AdHelper.parseCategory(folderData.getName(),
					StoreCategoryFetcher.CATEGORIES);
		}

		adapter = null;

		adapter = new AppGridAdapter2(getContext(), folderData.items, this,
				adapterListener, category, folderData.getName());
		appsRecycler.setAdapter(adapter);

	}

	/**
	 * Removes the last uninstalled package from the folder and updates the
	 * list to reflect the change.
	 */
	public void onAppRemoved() {
		Logger.debug("=== DataHelper.sLastRemovedPackageName: "
				+ PageDataManager.pendingUninstallPackage);

		// The removed package is found by matching this pending name against each item's package
		// name; the first match is removed from the list and animated out, and with no match the
		// whole grid is redrawn.
		String packageName = PageDataManager.pendingUninstallPackage;

		AppItem appData = null;

		for (AppItem item : folderData.items) {
			if (item.packageName.equals(packageName)) {
				appData = item;
				break;
			}
		}
		
		if (appData != null) {
			Logger.debug("appData: " + appData.title);
		} else {
			Logger.debug("appData: " + "null");
		}

		// If we've found the removed item, remove it and play the animation.
		if (appData != null) {
			folderData.items.remove(appData);
			adapter.animateRemove(appData);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The intent comes from PageDataManager.intentForCategory; a null intent does nothing, and
	 * start failures are reported rather than thrown.
	 */
	private void launchApp(String packageName) {
		Intent intent = PageDataManager.intentForCategory(packageName,
				context.getPackageManager(), context.getApplicationContext());

		if (intent != null) {
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} catch (Exception e) {
				ErrorReporter.report(e);
			}
		}
	}

	/**
	 * Clears the shared flag, re-enables swiping and fades the home controls back in. The overlay
	 * moves to the saved return point and detaches when that move ends, or detaches at once when
	 * no point was saved.
	 */
	public void closeFolder(final MainActivity activity) {

		isFolderEnlarged = false;

		MainSectionsViewPager pager = activity.getViewPager();

		pager.setSwipeEnabled(true);

		AnimationHelper.animateAlpha(pager, 250, 0, 0, 1).start();

		AnimationHelper
				.animateAlpha(activity.findViewById(R.id.indicatorsLinLayout),
						250, 0, 0, 1).start();

		AnimationHelper.animateAlpha(
				activity.findViewById(R.id.bottomRecyclerView), 250, 0, 0, 1)
				.start();

		if (location != null) {
			AnimatorSet set = AnimationHelper.animateMove(this, 250, 0,
					location[0], location[1], 0);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					detachFolder(activity);
				}
			});
			set.start();
		} else {
			detachFolder(activity);
		}

		pager.setEnabled(true);

		// Hides the keyboard, which startRename may have forced open.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		
		Logger.debug("folderName " + folderName);
	}

	/**
	 * After removal the activity's folder view and this view's context are cleared, so no later
	 * call on this view can use context.
	 */
	private void detachFolder(MainActivity activity) {
		ViewGroup parent = (ViewGroup) this.getParent();
		if (parent != null)
			parent.removeView(this);

		MainSectionsViewPager pager = activity.getViewPager();
		// An active pager drag is marked as not accepted when the folder goes away.
		if (pager.isDragging()) {
			pager.dragAccepted = false;
		}

		activity.mFolderView = null;
		context = null;
	}

	/**
	 * Swaps the label for the edit field holding the current name, focuses it and forces the
	 * keyboard. Back saves through endEditing(true); Done or Enter saves through finishRename and
	 * hides the keyboard.
	 */
	private void startRename() {
		String oldName = nameText.getText().toString();

		nameText.setVisibility(View.GONE);

		nameEdit.setText(oldName);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.requestFocus();

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);

		nameEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					endEditing(true);
				}
				// Returning false leaves the back key to its normal handling as well.
				return false;
			}
		});

		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					finishRename(v);
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Empty text keeps the old name. Either way, the page adapter tagged on the source cell
	 * redraws the cell at its tagged position so its label matches.
	 */
	private void finishRename(TextView v) {
		String newName = v.getText().toString();
		if (newName.length() > 0) {
			folderData.setName(newName);
			nameText.setText(newName);
		}

		AppGridAdapter pageAdapter = (AppGridAdapter) sourceView
				.getTag(R.string.tagAdapter);
		pageAdapter.notifyItemChanged((Integer) sourceView
				.getTag(R.string.tagPositionNum));
	}

	public void showEditControls() {
		editWrapper.setClickable(true);
		clearButton.setVisibility(View.VISIBLE);
		editWrapper.setBackgroundColor(getResources().getColor(
				R.color.folderBackground));
	}

	/**
	 * With save true, it pauses grid animations and applies the edit field's text through
	 * finishRename. In every case it then shows the label, hides the edit field and clear button,
	 * and makes the header non-clickable and transparent.
	 */
	public void endEditing(boolean save) {
		if (save) {

			((AppGridAdapter2) appsRecycler.getAdapter()).pauseAnimations();

			finishRename(nameEdit);
			if (nameText.getText().equals("")) {
				nameText.setText(folderData.getName());
			}

		}

		nameEdit.setVisibility(View.GONE);
		nameText.setVisibility(View.VISIBLE);

		editWrapper.setClickable(false);
		clearButton.setVisibility(View.GONE);
		editWrapper.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
	}

	/**
	 * Closes the folder if the touch is outside the bounds of the app grid.
	 * 
	 * @param x
	 *            Touch x on screen.
	 * @param y
	 *            Touch y on screen.
	 * @param index
	 *            Item position.
	 * 
	 * @return True if touch is outside the recycler view else false.
	 */
	public boolean handleOutsideTouch(int x, int y, int index) {

		// The grid's on-screen bounds are measured on the first touch and reused afterwards, so
		// later layout changes are not picked up.
		if (visibleRect == null) {
			visibleRect = new Rect();
			appsRecycler.getGlobalVisibleRect(visibleRect);
		}

		if (!visibleRect.contains(x, y)) {
			dismissToPosition(index);
			return true;
		}

		return false;
	}

	/**
	 * Closes the folder and, for positions below 9, hides the matching child
	 * of the folder cell.
	 * 
	 * @param index
	 *            Item position.
	 */
	private void dismissToPosition(int index) {

		MainActivity activity = (MainActivity) this.context;

		closeFolder(activity);

		// Only positions 0 to 8 reach hideFolderChild; higher positions just close the folder.
		if (index < 9) {
			AppGridAdapter pageAdapter = (AppGridAdapter) sourceView
					.getTag(R.string.tagAdapter);
			pageAdapter.hideFolderChild(sourceView, index);
		}
	}

	/**
	 * Asks the page adapter to show every child of the folder cell again.
	 */
	public void dismissFolder() {
		AppGridAdapter pageAdapter = (AppGridAdapter) sourceView
				.getTag(R.string.tagAdapter);
		pageAdapter.showFolderChildren(sourceView);
	}

	/**
	 * Long-pressing the header starts renaming, and the press is always consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.edit_hide_folder_wrapper:
			startRename();
			break;
		}
		return true;
	}

}
