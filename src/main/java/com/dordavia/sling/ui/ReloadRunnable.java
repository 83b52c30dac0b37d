/*
 * Run on a new thread, it only posts a ReloadOnUiRunnable carrying the fragment and refresh flag
 * to the UI thread.
 */
package com.dordavia.sling.ui;

class ReloadRunnable implements Runnable {
   final CollectionAudioFragment fragment; final boolean refresh;

   ReloadRunnable(CollectionAudioFragment fragment, boolean refresh) {
       this.fragment = fragment;
       this.refresh = refresh;
   }

   @Override
   public void run() {
       fragment.hostActivity.runOnUiThread(new ReloadOnUiRunnable(this));
   }
}
