// Stand-in for the BottomBar library, which is not served here: a row whose child views are the tabs.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike BottomBar, which also reports the selected tab right away, this fires only on clicks.
     */
    public void setOnTabSelectListener(final OnTabSelectListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View tab) {
                    listener.onTabSelected(tab.getId());
                }
            });
        }
    }
}
