/*
 * A Runnable for a failed track info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, using the activity as its context.
 */
package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588623819_a02c101348_TrackInfoFailureNotifier implements Runnable {
   final AudioplayerActivity audioPlayer;


   Audioplayer_1588623819_a02c101348_TrackInfoFailureNotifier(AudioplayerActivity activity) {
      this.audioPlayer = activity;
   }

   @Override
   public final void run() {
      this.audioPlayer.removeDialog(3);
      // Dialog 3 goes first.
      Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
