/*
 * Stand-in for androidx DrawerLayout, which ImmersionBar only tests views against (instanceof)
 * when it lays out a screen that shows the status bar. No screen of the app uses a drawer.
 */
package androidx.drawerlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {
    public DrawerLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
