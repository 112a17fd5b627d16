// Stand-in for the BottomBar library, which is not served here.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
