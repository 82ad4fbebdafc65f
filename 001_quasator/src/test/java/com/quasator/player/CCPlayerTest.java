/*
 * Tests CCPlayer, a surface view that plays a video by user and video id, using Robolectric's fake
 * MediaPlayer. setUp registers the phone and pad URLs with lengths of 5000 and 4000 ms and a 100
 * ms preparation delay, so idle(100) finishes preparing. Each test sets a path, then fires
 * surfaceCreated by hand, because the player only gets a MediaPlayer once a surface exists. It
 * then checks the fake player's data source and state, the MediaPlayerControl methods, the media
 * controller and the client listeners.
 */
package com.quasator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CCPlayerTest {
    /**
     * The URL that setCCVideoPath must build for user u1 and video v1; the pad form adds the
     * shdtype query.
     */
    static final String PHONE = "http://union.video.example/file/u1/v1.mp4";
    static final String PAD = PHONE + "?shdtype=pad";

    Activity activity;
    CCPlayer player;
    final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        player = new CCPlayer(activity);
        activity.setContentView(player);
        // MediaInfo takes the length and the preparation delay, both in ms.
        ShadowMediaPlayer.addMediaInfo(source(PHONE), new MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(source(PAD), new MediaInfo(4000, 100));
    }

    DataSource source(String url) {
        return DataSource.toDataSource(activity, Uri.parse(url));
    }

    void createSurface() {
        // Robolectric never creates the surface by itself, so each registered callback is called
        // with the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(player).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms, moving the fake clock forward.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    ShadowMediaPlayer shadowPlayer() {
        return shadowOf(player.mediaPlayer);
    }

    void tap() {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1) is enough to toggle the controller.
        player.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void playsByUserAndVideoIdOnceTheSurfaceExists() {
        player.setCCVideoPath("u1", "v1");
        // There is no MediaPlayer before a surface exists.
        assertNull(player.mediaPlayer);
        // A seek made before preparing is kept and applied once playback starts, so the position
        // is at least 1200.
        player.seekTo(1200);
        createSurface();
        assertEquals(source(PHONE), shadowPlayer().getDataSource());
        assertEquals(State.PREPARING, shadowPlayer().getState());

        idle(100);
        assertEquals(State.STARTED, shadowPlayer().getState());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 1200);

        // Switching definition reloads the same player with the pad URL and its 4000 ms length.
        player.setCCVideoPath("u1", "v1", CCPlayer.DEFINITION_PAD);
        assertEquals(source(PAD), shadowPlayer().getDataSource());
        assertEquals("the new video's length", 4000, player.getDuration());
        idle(100);
        assertTrue(player.isPlaying());
    }

    @Test
    public void mediaControllerDrivesThePlayer() {
        MediaController controller = new MediaController(activity);
        player.setMediaController(controller);
        player.setCCVideoPath("u1", "v1");
        createSurface();
        tap();
        // Once prepared, the controller shows without another tap, and each later tap toggles it.
        assertFalse("no controller while preparing", controller.isShowing());

        idle(100);
        assertTrue(controller.isShowing());
        tap();
        assertFalse(controller.isShowing());
        tap();
        assertTrue(controller.isShowing());

        MediaController.MediaPlayerControl control = player;
        assertEquals(5000, control.getDuration());
        control.pause();
        assertEquals(State.PAUSED, shadowPlayer().getState());
        // idle(0) lets the fake seek complete; while paused the position stays at 3000.
        control.seekTo(3000);
        idle(0);
        assertEquals(3000, control.getCurrentPosition());
        control.start();
        assertTrue(control.isPlaying());
        assertEquals(player.mediaPlayer.getAudioSessionId(), control.getAudioSessionId());

        // After stopPlayback the control reports a length of -1 and audio session 0, and a tap no
        // longer shows the controller.
        player.stopPlayback();
        assertNull(player.mediaPlayer);
        assertFalse(control.isPlaying());
        assertEquals(-1, control.getDuration());
        assertEquals(0, control.getAudioSessionId());
        controller.hide();
        tap();
        assertFalse(controller.isShowing());
    }

    @Test
    public void clientListenersHearPreparedSeekAndCompletion() {
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seek"));
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setCCVideoPath("u1", "v1");
        createSurface();
        idle(100);
        // Started at 100 ms, then moved to 1000, so 4000 ms of the 5000 ms video remain:
        // completion is due after 3999 + 1 more ms.
        player.seekTo(1000);
        idle(0);
        assertEquals(Arrays.asList("prepared", "seek"), events);
        idle(3999);
        assertEquals(2, events.size());
        idle(1);
        assertEquals("completion", events.get(2));
    }

    @Test
    public void loopingReachesThePlayerAndErrorsEndInTheErrorState() {
        player.setOnCompletionListener(mp -> events.add("completion"));
        // add returns true, so && false makes the listener return false while still recording the
        // error.
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what) && false);
        // Set before any MediaPlayer exists; the test checks that it reaches the one created
        // later.
        player.setLooping(true);
        player.setCCVideoPath("u1", "v1");
        createSurface();
        idle(100);
        assertTrue(player.mediaPlayer.isLooping());
        // 6000 ms passes the 5000 ms length, yet no completion arrives while looping.
        idle(6000);
        assertTrue("looping never completes", events.isEmpty());

        // MEDIA_ERROR_UNKNOWN is 1, hence the "error 1" entry.
        shadowPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList("error 1"), events);
        assertEquals(-1, player.state);

        String broken = "http://union.video.example/file/u1/broken.mp4";
        // The fake player throws this IOException from setDataSource, and the test expects it to
        // reach the error listener as a second error 1, with state left at -1.
        ShadowMediaPlayer.addException(source(broken), new IOException("unreadable"));
        player.setVideoPath(broken);
        assertEquals(-1, player.state);
        assertEquals(Arrays.asList("error 1", "error 1"), events);
    }
}
