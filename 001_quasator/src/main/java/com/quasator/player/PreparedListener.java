/*
 * When asynchronous preparation ends, this notifies the client, applies any stored seek, starts
 * playback with the chosen looping, shows the controller and records the duration.
 */
package com.quasator.player;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    final CCPlayer owner;

    PreparedListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        owner.state = CCPlayer.STATE_PREPARED; // 已准备
        if (owner.onPreparedListener != null) {
            owner.onPreparedListener.onPrepared(mp);
        }
        if (owner.position > 0) {
            mp.seekTo(owner.position);
        }
        mp.start();
        mp.setLooping(owner.looping);
        if (owner.mediaController != null) {
            owner.mediaController.show();
        }
        // prepared becomes true only here, so a seekTo from the client's onPrepared is stored in
        // position and applied by the seek just above.
        owner.prepared = true;
        owner.duration = mp.getDuration();
    }
}
