package android.support.v7.widget;

import android.content.Context;

// Stands in for the support library's LinearLayoutManager (android.support.v7.widget.LinearLayoutManager): scrolls the vertical list of the RecyclerView it is set on
public class LinearLayoutManager {
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	// Scrolls so the row at the position is at the top, as far as the list allows
	public void scrollToPosition(int position) {
		// The library only scrolls it into view.
		if (recyclerView != null) {
			recyclerView.scrollToRow(position);
		}
	}

	// The first row shown whole, RecyclerView.NO_POSITION when there is none
	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
	}
}
