// Stand-in for the MultiViewPager library (not served): a plain support ViewPager.
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        super(context);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
