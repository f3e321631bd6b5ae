// Stand-in for PinnedSectionListView: a ListView that keeps the header row of the section being
// scrolled (a row whose view type the adapter calls pinned) drawn at its top, pushed up by the next
// header as it arrives.
package com.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedViewType;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        ListAdapter inner = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        if (!(inner instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionListAdapter pinned = (PinnedSectionListAdapter) inner;
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !pinned.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        int viewType = adapter.getItemViewType(section);
        pinnedView = adapter.getView(section, viewType == pinnedViewType ? pinnedView : null, this);
        pinnedViewType = viewType;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedView.getMeasuredHeight();
        pinnedView.layout(0, 0, width, height);

        int offset = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (pinned.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
                break;
            }
        }
        // Unlike the library's list, no shadow is drawn under the pinned header and touches are
        // not routed to it, so they reach the row underneath.
        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restoreToCount(save);
    }
}
