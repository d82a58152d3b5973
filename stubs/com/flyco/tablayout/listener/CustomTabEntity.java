// Stand-in for FlycoTabLayout's CustomTabEntity (library not served): the data of one tab.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    /** Drawable resource shown above the title while the tab is selected; 0 for none. */
    int getTabSelectedIcon();

    /** Drawable resource shown above the title while the tab is not selected; 0 for none. */
    int getTabUnselectedIcon();
}
