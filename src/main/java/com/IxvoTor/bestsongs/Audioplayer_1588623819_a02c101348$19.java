package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588623819_a02c101348$19 implements Runnable {
   final AudioplayerActivity audioPlayer;


   Audioplayer_1588623819_a02c101348$19(AudioplayerActivity activity) {
      this.audioPlayer = activity;
   }

   @Override
   public final void run() {
      this.audioPlayer.removeDialog(3);
      // Dialog 3 goes first. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
   }
}
