/*
 * Ties the player's lifetime to its surface: creation stores the holder and opens the video, and
 * destruction clears the holder and releases the MediaPlayer.
 */
package com.quasator.player;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {
    final CCPlayer owner;

    SurfaceCallback(CCPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { // SurfaceHolder被修改的时候回调
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) { // SurfaceHolder被创建的时候回调
        owner.surfaceHolder = holder;
        owner.openVideo();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) { // SurfaceHolder被销毁的时候回调
        // Clearing the holder stops openVideo from building a player without a surface; videoUri
        // is kept, so the next surfaceCreated reopens the same video.
        owner.surfaceHolder = null;
        if (owner.mediaPlayer != null) {
            owner.mediaPlayer.reset();
            owner.mediaPlayer.release();
            owner.mediaPlayer = null;
        }
    }

}
