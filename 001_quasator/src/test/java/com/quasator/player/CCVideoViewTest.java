/*
 * Checks that CCVideoView turns a user and video id into the phone URL used by CCPlayerTest, or
 * the pad URL for DEFINITION_PAD, reading the URI back through Robolectric's VideoView shadow.
 */
package com.quasator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCVideoViewTest {

    @Test
    public void playsByUserAndVideoIdInBothDefinitions() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CCVideoView view = new CCVideoView(activity);
        view.setVideoCCUri("u1", "v1");
        assertEquals(CCPlayerTest.PHONE, shadowOf(view).getVideoURIString());
        view.setVideoCCUri("u1", "v1", CCVideoView.DEFINITION_PAD);
        assertEquals(CCPlayerTest.PAD, shadowOf(view).getVideoURIString());

        CCVideoView fresh = new CCVideoView(activity);
        // Definition 2 on a fresh view sets no URI, and nothing is thrown out of the call.
        fresh.setVideoCCUri("u1", "v1", 2);
        assertNull("an unknown definition on the first call is caught", shadowOf(fresh).getVideoURIString());
    }
}
