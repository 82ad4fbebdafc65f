/*
 * Passes seek-complete events from the MediaPlayer to the client's listener on CCPlayer, if one is
 * set; it changes no player state.
 */
package com.quasator.player;

import android.media.MediaPlayer;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final CCPlayer owner;

    SeekCompleteListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        if (owner.onSeekCompleteListener != null) {
            owner.onSeekCompleteListener.onSeekComplete(mp);
        }
    }
}
