/*
 * A SurfaceView that plays one video through a MediaPlayer and serves as the control source for a
 * MediaController. A player can only be built once both a URI and a surface exist, so setVideoURI
 * and the surface callback each call openVideo, and whichever comes second does the work. Small
 * listener classes in this package receive MediaPlayer events, update the shared package-visible
 * fields state, prepared, duration and bufferPercent, and forward events to the client's
 * listeners. Preparation is asynchronous, and PreparedListener starts playback when it finishes. A
 * seek requested before preparation is stored in position and applied then.
 */
package com.quasator.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

public class CCPlayer extends SurfaceView implements MediaController.MediaPlayerControl {

    private Context mContext;
    /**
     * Set by SurfaceCallback when the surface is created and cleared when it is destroyed; while
     * it is null, openVideo does nothing.
     */
    SurfaceHolder surfaceHolder = null;
    /**
     * Null until openVideo succeeds and again after stopPlayback or surface destruction; each
     * method that uses it checks for null first.
     */
    MediaPlayer mediaPlayer = null;

    OnCompletionListener onCompletionListener;
    OnPreparedListener onPreparedListener;
    OnSeekCompleteListener onSeekCompleteListener;
    OnErrorListener onErrorListener;
    int bufferPercent;

    static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Cached length in milliseconds; -1 while unknown, filled in by PreparedListener or
     * getDuration.
     */
    int duration;
    /**
     * Seek target in milliseconds stored while not prepared; PreparedListener seeks there when it
     * is positive. Nothing resets it, so a later openVideo seeks there again.
     */
    int position;

    /**
     * Read only in PreparedListener, so a change after preparation takes effect at the next
     * openVideo.
     */
    boolean looping = false;
    /**
     * Holds a STATE_ value.
     */
    int state = 0;

    /**
     * Set false in openVideo and true at the end of PreparedListener; start, pause, seekTo and
     * getBufferPercentage act on the player only when it is true.
     */
    boolean prepared;

    MediaController mediaController;

    /**
     * 手机清晰度
     */
    public static final int DEFINITION_PHONE = 0;
    /**
     * Pad清晰度
     */
    public static final int DEFINITION_PAD = 1;
    private String videoPath;
    private Uri videoUri;

    /**
     * Each handler holds this view so MediaPlayer callbacks reach the fields above; they are
     * created once and reused for every new MediaPlayer.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
    private OnPreparedListener preparedHandler = new PreparedListener(this);
    private OnCompletionListener completionHandler = new CompletionListener(this);

    private OnErrorListener errorHandler = new ErrorListener(this);
    private OnSeekCompleteListener seekHandler = new SeekCompleteListener(this);

    private OnBufferingUpdateListener bufferingHandler = new BufferingListener(this);

    public CCPlayer(Context context) {
        super(context);
        mContext = context;
        initView();

    }

    public CCPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    private void initView() {
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 创建的Surface的类型为推送的类型
        setFocusable(true); // 设置焦点
        setFocusableInTouchMode(true);
        state = STATE_IDLE;
        requestFocus();
    }

    /**
     * 设置视频播放地址
     * 
     * @param userId
     *        UserId
     * @param videoId
     *        VideoId
     * @param definition
     *        视频清晰度
     */
    public void setCCVideoPath(String userId, String videoId, int definition) {
        // A definition other than the two constants leaves the previous videoPath in place.
        if (definition == DEFINITION_PHONE) {
            videoPath = "http://union.video.example/file/" + userId + "/" + videoId + ".mp4";
        } else if (definition == DEFINITION_PAD) {
            videoPath = "http://union.video.example/file/" + userId + "/" + videoId + ".mp4?shdtype=pad";
        }
        setVideoURI(Uri.parse(videoPath));
    }

    /**
     * 设置视频播放地址 默认清晰度为手机清晰度
     * 
     * @param userId
     *        UserId
     * @param videoId
     *        VideoId
     */
    public void setCCVideoPath(String userId, String videoId) {
        setCCVideoPath(userId, videoId, DEFINITION_PHONE);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        setVideoURI(Uri.parse(this.videoPath));
    }

    /**
     * Opens at once if the surface already exists; otherwise SurfaceCallback.surfaceCreated opens
     * it later from the stored videoUri.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        openVideo();
    }

    /**
     * videoUri is kept, so a later surfaceCreated opens the same video again.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            state = STATE_IDLE;
            mediaPlayer = null;
        }
    }

    // 初始化MediaPlayer
    final void openVideo() {

        // Returning here is the normal path while only one of URI and surface is ready; the
        // arrival of the other calls openVideo again.
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // The previous player is released first, so only one MediaPlayer at a time holds the
        // surface and the callbacks.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            // Listeners are attached before setDataSource and prepareAsync, so no early event or
            // error is missed.
            mediaPlayer.setOnPreparedListener(preparedHandler);
            mediaPlayer.setOnCompletionListener(completionHandler);
            mediaPlayer.setOnErrorListener(errorHandler);
            mediaPlayer.setOnBufferingUpdateListener(bufferingHandler);
            mediaPlayer.setOnSeekCompleteListener(seekHandler);
            // Reset so the controls never show the previous video's buffering or length.
            this.bufferPercent = 0;
            this.duration = -1;
            mediaPlayer.setDataSource(mContext, videoUri);
            // Cleared before prepareAsync, so start, pause and seekTo wait for the new
            // preparation.
            prepared = false;

            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // STATE_PREPARING keeps onTouchEvent from showing the controller until
            // PreparedListener sets STATE_PREPARED.
            state = STATE_PREPARING;
            mediaPlayer.prepareAsync();
            attachController();
        } catch (IOException e) {
            // On IOException or IllegalArgumentException the state becomes STATE_ERROR, no
            // preparation starts and the error listener is told.
            state = STATE_ERROR;
            errorHandler.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException e) {
            state = STATE_ERROR;
            errorHandler.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            state = STATE_PLAYING;
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (prepared) {
                mediaPlayer.pause();
                state = STATE_PAUSED;
            }
        }
    }

    @Override
    public int getDuration() {
        // Uses the cached value when positive; otherwise it asks the player, which replaces the -1
        // set by openVideo. With no player it returns -1.
        if (mediaPlayer != null) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null) {
            if (prepared) {
                mediaPlayer.seekTo(pos);
                return;
            }

        }
        position = pos;
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public void setLooping(boolean loop) {
        this.looping = loop;
    }

    @Override
    public int getBufferPercentage() {
        // Before preparation this reports 0, even if BufferingListener has already stored a value.
        if (mediaPlayer != null) {
            if (prepared) {
                return bufferPercent;
            }
        }
        return 0;
    }

    /**
     * The old controller is hidden before it is replaced; attachController wires the new one now
     * if a player exists, and otherwise openVideo does so after creating one.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachController();
    }

    private void attachController() {
        if ((mediaPlayer != null) && (mediaController != null)) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            mediaController.setEnabled(true);
        }
    }

    /**
     * These three return true in every state, so the controller is told that pausing and seeking
     * are always possible.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch toggles the controller only in the prepared, playing, paused or completed
        // states.
        boolean isInPlaybackState = (mediaPlayer != null) && state != STATE_ERROR && state != STATE_IDLE
                && state != STATE_PREPARING;

        if (isInPlaybackState && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        // Returning false leaves the touch unconsumed, so later events of the same gesture are not
        // delivered to this view.
        return false;
    }
}
