/*
 * Stand-in for the NotchTools library (notchtools.geek.com.notchtools.NotchTools): a small
 * stand-in written from the project's calls. It puts windows in full screen, lays them out in
 * the display cutout where the API allows, and reads the status bar height.
 */
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen helper for windows on notched screens. Get it from {@link #getFullScreenTools()}.
 */
public class NotchTools {

    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    private NotchTools() {
    }

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    /** Makes the activity's window full screen, drawn into the cutout area too. */
    public void fullScreenUseStatus(Activity activity) {
        if (activity != null) {
            applyFullScreen(activity.getWindow());
        }
    }

    /** Makes the dialog's window full screen, drawn into the cutout area too. */
    public void fullScreenUseStatus(Dialog dialog) {
        if (dialog != null) {
            applyFullScreen(dialog.getWindow());
        }
    }

    /**
     * Height in pixels of the system status bar (the "status_bar_height" dimen of the "android"
     * package), or 0 when the system has none.
     */
    public int getStatusHeight(Window window) {
        if (window == null) {
            return 0;
        }
        Resources resources = window.getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    private void applyFullScreen(Window window) {
        if (window == null) {
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }
}
