package android.support.v4.view;

import android.view.MenuItem;

// Stand-in for the support library's MenuItemCompat (obfuscated name g):
// b expands a menu item's action view (refresh running), a collapses it.
public class g {
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}
}
