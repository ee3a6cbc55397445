package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the support library's RecyclerView (android.support.v7.widget.RecyclerView): a
 * vertical scrolling list that holds one row per item of its adapter. The rows are created and
 * bound again whenever the adapter reports a change; a holder is kept per row and reused.
 */
public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<>();
	private Adapter adapter;
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		holders.clear();
		rows.removeAllViews();
		if (adapter != null) {
			adapter.recyclerView = this;
			// Rows are made and bound at once; the library waits for the next layout pass.
			bindRows();
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	// Every row is laid out in full, so a fixed size changes nothing here
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	@SuppressWarnings("unchecked")
	void bindRows() {
		int count = adapter.getItemCount();
		while (holders.size() > count) {
			holders.remove(holders.size() - 1);
			rows.removeViewAt(rows.getChildCount() - 1);
		}
		while (holders.size() < count) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holders.add(holder);
			rows.addView(holder.itemView);
		}
		for (int i = 0; i < count; i++) {
			adapter.onBindViewHolder(holders.get(i), i);
		}
	}

	void scrollToRow(int position) {
		if (position >= 0 && position < rows.getChildCount()) {
			pendingScrollPosition = position;
			requestLayout();
		}
	}

	int firstCompletelyVisibleRow() {
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + getHeight()) {
				return i;
			}
		}
		return NO_POSITION;
	}

	// A scroll asked for before the rows are laid out is done once they are
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < rows.getChildCount()) {
			scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
		}
		pendingScrollPosition = NO_POSITION;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				// Binds at once, where the library defers to the next layout.
				recyclerView.bindRows();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}
}
