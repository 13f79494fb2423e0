package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588617518_5058f618f5$19 implements Runnable {
   final AudioplayerActivity activity;

   Audioplayer_1588617518_5058f618f5$19(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
