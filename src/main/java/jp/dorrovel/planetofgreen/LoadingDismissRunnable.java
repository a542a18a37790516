/*
 * UI-thread task that dismisses MainActivity's loading popup only if the visible flag is still
 * false when it runs, so a newer show request wins.
 */
package jp.dorrovel.planetofgreen;

class LoadingDismissRunnable implements Runnable {

    final MainActivity activity;

    LoadingDismissRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activity.mLoadingWindowVisible == false) {
            if (activity.mLoadingWindow != null && activity.mLoadingWindow.isShowing()) {
                activity.mLoadingWindow.dismiss();
            }
        }
    }
}
