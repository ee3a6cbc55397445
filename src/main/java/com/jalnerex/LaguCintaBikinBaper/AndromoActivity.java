package com.jalnerex.LaguCintaBikinBaper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// The base of every screen: the toolbar (the platform action bar), its title and Up to the parent
// screen, the content-view hook and the hooks the screens override. The analytics go nowhere.
public class AndromoActivity extends Activity {

	// Tells whether an activity's parent screens (getParentClassNamesArray) exist in this app
	public static class ActivityParentChecker {
		/**
		 * The style argument is not used; reachability depends only on the parent list.
		 */
		public boolean isReachable(Activity activity, String style) {
			return parentIntent(activity) != null;
		}
	}

	/**
	 * Returns an intent for the first listed parent class that resolves to an activity. Returns
	 * null when none resolves or the list is empty. The argument must be an AndromoActivity, or
	 * the cast throws.
	 */
	static Intent parentIntent(Activity activity) {
		for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(activity, className);
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				return intent;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getActionBar();
		// getActionBar returns null when the theme has no action bar, and then nothing is set up.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from an image: -1 tells the screen to use its theme's colours
		onToolbarSwatchReady(-1, -1);
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	protected void setContentView() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnMenu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent parent = parentIntent(this);
		if (item.getItemId() == android.R.id.home && parent != null) {
			// CLEAR_TOP removes the screens above an existing parent instance in the task instead
			// of stacking a new copy on top.
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
