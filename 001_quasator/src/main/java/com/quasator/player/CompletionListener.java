package com.quasator.player;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
    final CCPlayer owner;

    CompletionListener(CCPlayer player) {
        owner = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The client gets the owner's player, not the mp argument.
        owner.state = CCPlayer.STATE_PLAYBACK_COMPLETED; // 播放完成
        if (owner.onCompletionListener != null) {
            owner.onCompletionListener.onCompletion(owner.mediaPlayer);
        }
    }
}
