package com.jalmevik.tube.player.customview.scroll;

import android.view.View;
import android.widget.AbsListView;

/**
 * Moves a header view laid over a list together with the list's scroll. The list's first row must
 * be a placeholder as tall as the header, so the header covers it and scrolls away as it does.
 * The header moves up by the scrolled amount; when sticky it stops at the offset (a negative
 * translation), so the rest of it stays visible.
 */
public class HeaderScrollListener implements AbsListView.OnScrollListener {

    private final ScrollType scrollType;
    private final View headerView;
    private final int offset;
    private final boolean sticky;

    private HeaderScrollListener(HeaderScrollBuilder builder) {
        scrollType = builder.scrollType;
        headerView = builder.headerView;
        offset = builder.offset;
        sticky = builder.sticky;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollType != ScrollType.HEADER || view.getChildCount() == 0) {
            return;
        }
        // While the placeholder is the first visible row, its top gives the scrolled amount.
        // Once it is gone, the list has scrolled at least the header's height.
        int scrolled;
        if (firstVisibleItem == 0) {
            scrolled = -view.getChildAt(0).getTop();
        } else {
            scrolled = headerView.getHeight();
        }
        int translation = -scrolled;
        if (sticky) {
            translation = Math.max(translation, offset);
        }
        headerView.setTranslationY(translation);
    }

    public static class HeaderScrollBuilder {

        private final ScrollType scrollType;
        private View headerView;
        private int offset;
        private boolean sticky;

        public HeaderScrollBuilder(ScrollType scrollType) {
            this.scrollType = scrollType;
        }

        public HeaderScrollBuilder setHeaderView(View headerView) {
            this.headerView = headerView;
            return this;
        }

        public HeaderScrollBuilder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public HeaderScrollBuilder setSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        public HeaderScrollListener build() {
            return new HeaderScrollListener(this);
        }
    }
}
