/*
 * UI-thread task that shows MainActivity's loading popup if its visible flag is still set when the
 * task runs. The first run builds the popup and stores it on the activity: a full-screen window
 * with a dimmed background and a large spinner in the centre. Later runs re-show that same window
 * only if it was dismissed.
 */
package jp.dorrovel.planetofgreen;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

class LoadingShowRunnable implements Runnable {

    final MainActivity activity;

    LoadingShowRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A close request that cleared the flag before this task ran cancels the show.
        if(activity.mLoadingWindowVisible) {
            // The decor view is the attached view that showAtLocation anchors the popup to.
            View parent = activity.getWindow().getDecorView();
            if(activity.mLoadingWindow == null) {
                activity.mLoadingWindow = new PopupWindow(MainActivity.getInstance());
                FrameLayout fl = new FrameLayout(MainActivity.getInstance());
                fl.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ProgressBar progressBar = new ProgressBar(MainActivity.getInstance(), null, android.R.attr.progressBarStyleLarge);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                fl.addView(progressBar, lp);
                activity.mLoadingWindow.setContentView(fl);

                activity.mLoadingWindow.setOutsideTouchable(true);
                activity.mLoadingWindow.setFocusable(false);
                activity.mLoadingWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                activity.mLoadingWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                // Alpha 0x80 on black is about half opacity, which dims the game behind the
                // spinner.
                activity.mLoadingWindow.setBackgroundDrawable(new ColorDrawable(0x80000000));
                activity.mLoadingWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            } else {
                if(activity.mLoadingWindow.isShowing() == false) {
                    activity.mLoadingWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
                }
            }
        }
    }
}
