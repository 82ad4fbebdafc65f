/*
 * Marks the owning CCPlayer as STATE_ERROR and forwards the error, with the owner's player, to the
 * client listener if one is set.
 */
package com.quasator.player;

import android.media.MediaPlayer;

final class ErrorListener implements MediaPlayer.OnErrorListener {
    final CCPlayer owner;

    ErrorListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        owner.state = CCPlayer.STATE_ERROR; // 出错
        if (owner.onErrorListener != null) {
            if (owner.onErrorListener.onError(owner.mediaPlayer, what, extra)) {
                return true;
            }
        }
        // Returns true whatever the client returns, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
