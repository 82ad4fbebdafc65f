package com.quasator.player;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
    final CCPlayer owner;

    CompletionListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // 5 is STATE_PLAYBACK_COMPLETED. The client gets the owner's player, not the mp argument.
        owner.state = 5; // 播放完成
        if (owner.onCompletionListener != null) {
            owner.onCompletionListener.onCompletion(owner.mediaPlayer);
        }
    }
}
