/*
 * Runs on the UI thread to rebuild the fragment's list in the requested mode, rebind rows and
 * empty view, then clear refreshing.
 */
package com.dordavia.sling.ui;

class ReloadOnUiRunnable implements Runnable {
   final ReloadRunnable reloadRunnable;

   ReloadOnUiRunnable(ReloadRunnable reloadRunnable) {
       this.reloadRunnable = reloadRunnable;
   }

   @Override
   public void run() {
       reloadRunnable.fragment.reloadAudioList(reloadRunnable.refresh);
       reloadRunnable.fragment.refreshListAdapter();

       reloadRunnable.fragment.updateEmptyView();
       reloadRunnable.fragment.refreshing = false;
   }
}
