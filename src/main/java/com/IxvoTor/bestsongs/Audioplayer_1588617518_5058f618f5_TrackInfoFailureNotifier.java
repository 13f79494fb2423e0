/*
 * A Runnable that closes dialog 3 of the given activity and then shows a long toast saying the
 * track info could not be got.
 */
package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588617518_5058f618f5_TrackInfoFailureNotifier implements Runnable {
   final AudioplayerActivity activity;

   Audioplayer_1588617518_5058f618f5_TrackInfoFailureNotifier(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed before the message appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
