package com.jalnerex.LaguCintaBikinBaper;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the screens by their titles and opens the one tapped
public class MainActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The titles must stay in the same order as R.array.launcher_classes, because a row's
		// position picks the class.
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The entry must be a fully qualified class name of an activity in this package.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]));
	}
}
