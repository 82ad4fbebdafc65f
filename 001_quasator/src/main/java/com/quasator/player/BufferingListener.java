/*
 * Copies the MediaPlayer's buffering percentage into CCPlayer.bufferPercent, so
 * getBufferPercentage can answer without querying the player.
 */
package com.quasator.player;

import android.media.MediaPlayer;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    final CCPlayer owner;

    BufferingListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        owner.bufferPercent = percent;
    }
}
