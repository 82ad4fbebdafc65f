/*
 * Runs CCVideoUploader end to end against a local server, started fresh for each test and reached
 * through the JVM's http proxy properties, with a seeded 100000-byte file as the video. Each test
 * builds an uploader with uploader(), calls upload() and then awaitUploads(), so the upload task
 * has run before anything is asserted. A Recorder collects status, info, finish, exception and
 * delete callbacks as strings, and the uploaded sizes separately. A hook in the first progress
 * call can pause or delete mid-transfer. Tests check the callback order, the uploader's status
 * constants and the bytes the server stored.
 */
package com.quasator.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasator.stubs.VideoPlatformServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCVideoUploaderTest {
    /**
     * A per-test folder and server, so the ids and stored files of one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    VideoPlatformServer server;
    File video;
    byte[] content = new byte[100000];

    @Before
    public void setUp() throws Exception {
        server = new VideoPlatformServer(0, folder.newFolder("host"), "u1", "key1");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // A fixed seed gives the same content on each run.
        new Random(3).nextBytes(content);
        video = folder.newFile("clip.mp4");
        Files.write(video.toPath(), content);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Records the callbacks; onFirstProcess runs inside the first handleProcess. */
    static class Recorder implements UploadListenner {
        /**
         * Synchronized because callbacks come from the upload thread while the test thread reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Sizes are kept apart from events, so the event lists don't depend on how many chunks are
         * sent.
         */
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        final CountDownLatch firstProcess = new CountDownLatch(1);
        Consumer<Recorder> onFirstProcess = r -> { };
        CCVideoUploader uploader;
        VideoInfo videoInfo;

        /**
         * Keeps the last VideoInfo so tests can read its id, range and server; the event shows the
         * id, or the error text when the server refused.
         */
        public void handleVideoInfo(VideoInfo info) {
            videoInfo = info;
            events.add("info " + (info.getError() == null ? info.getVideoId() : info.getError()));
        }

        public void handleStatus(UploadInfo uploadInfo, int status) {
            events.add("status " + status);
        }

        public void handleProcess(long uploadSize, long fileSize, String videoId, UploadInfo uploadInfo) {
            progress.add(uploadSize);
            // The hook runs on the upload thread before the countdown, so the pause or delete is
            // requested in the middle of sending.
            if (firstProcess.getCount() > 0) {
                onFirstProcess.accept(this);
                firstProcess.countDown();
            }
        }

        public void handleFinish(String videoId, UploadInfo uploadInfo) {
            events.add("finish " + videoId);
        }

        public void handleException(Exception exception, UploadInfo uploadInfo) {
            events.add("exception " + exception.getMessage());
        }

        public void handleDelete(UploadInfo uploadInfo) {
            events.add("delete");
        }
    }

    CCVideoUploader uploader(Recorder recorder, VideoInfo saved, String apiKey) {
        // A saved VideoInfo gives an uploader that continues that video instead of starting a new
        // one.
        CCVideoUploader uploader = saved == null ? new CCVideoUploader() : new CCVideoUploader(saved);
        // The key goes into the signature the server checks, so a wrong one fails validation.
        uploader.initUploadInfo("u1", apiKey, "标题", "a clip", "tag", video.getPath(), "", recorder);
        recorder.uploader = uploader;
        return uploader;
    }

    /** Waits until the single upload thread has run every task queued so far. */
    static void awaitUploads() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        // This marker task can only run after every task queued before it has finished.
        UploadExecutor.getInstance().execute(idle::countDown);
        assertTrue("timed out", idle.await(30, TimeUnit.SECONDS));
    }

    byte[] stored(Recorder recorder) throws Exception {
        // The server writes an upload to the same path from which the file host serves the phone
        // version.
        return Files.readAllBytes(server.videoFile("u1", recorder.videoInfo.getVideoId(), false).toPath());
    }

    @Test
    public void uploadsAFile() throws Exception {
        Recorder recorder = new Recorder();
        uploader(recorder, null, "key1").upload();
        awaitUploads();
        String videoId = recorder.videoInfo.getVideoId();
        // Validation reports info with the new id between the two status 1 calls, and the upload
        // ends with finish.
        assertEquals(Arrays.asList("status 3", "status 1", "info " + videoId, "status 1", "finish " + videoId),
                recorder.events);
        // Validation returns the local server as the upload address, so the later upload calls go
        // straight to it.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", recorder.videoInfo.getServer());
        assertEquals(Md5Util.fileMd5(video), recorder.videoInfo.getMd5());
        // The last progress value is the full 100000 bytes.
        assertEquals(Long.valueOf(content.length), recorder.progress.get(recorder.progress.size() - 1));
        assertEquals(CCVideoUploader.FINISH, recorder.uploader.getStatus());
        assertArrayEquals(content, stored(recorder));
    }

    @Test
    public void resumesAPausedUploadInANewUploaderFromTheSavedVideoInfo() throws Exception {
        Recorder first = new Recorder();
        // Pausing in the first progress call leaves the server holding only part of the file.
        first.onFirstProcess = r -> r.uploader.pauseUpload();
        uploader(first, null, "key1").upload();
        awaitUploads();
        assertEquals(CCVideoUploader.PAUSE, first.uploader.getStatus());
        // The stand-in handles one request at a time: once it has begun the paused upload's POST,
        // the range check below comes after it.
        File copy = server.videoFile("u1", first.videoInfo.getVideoId(), false);
        // Waits at most 250 × 20 ms, five seconds, for the server to create the copy.
        for (int i = 0; i < 250 && !copy.exists(); i++) {
            Thread.sleep(20);
        }

        Recorder second = new Recorder();
        // A new uploader takes the first one's VideoInfo; the expected events have no info entry,
        // so this run does not validate again.
        uploader(second, first.videoInfo, "key1").upload();
        awaitUploads();
        long held = first.videoInfo.getRange();
        // The range lies strictly inside the file, and the first run's only recorded size equals
        // it.
        assertTrue(held > 0 && held < content.length);
        assertEquals(held, first.progress.get(0).longValue());
        // The second run's first size is already past that point, so it continued rather than
        // restarting.
        assertTrue(second.progress.get(0) > held);
        assertEquals(Arrays.asList("status 3", "status 1", "finish " + first.videoInfo.getVideoId()), second.events);
        // Both runs together leave the original bytes under the first video's id.
        assertArrayEquals(content, stored(first));
    }

    @Test
    public void deletesAnUploadWhileWaitingUploadingPausedOrFinished() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the single upload thread until busy opens, so the upload queued next
        // waits behind it.
        UploadExecutor.getInstance().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Recorder waiting = new Recorder();
        uploader(waiting, null, "key1").upload();
        // Deleted before its task runs, so only the queued status and the delete appear.
        waiting.uploader.deleteUpload();
        busy.countDown();
        awaitUploads();
        assertEquals("a deleted upload never starts", Arrays.asList("status 3", "delete"), waiting.events);

        Recorder uploading = new Recorder();
        uploading.onFirstProcess = r -> {
            r.uploader.deleteUpload();
            r.events.add("delete requested");
        };
        uploader(uploading, null, "key1").upload();
        awaitUploads();
        // Only the tail is checked: the delete callback must follow the request, not happen inside
        // it.
        List<String> tail = uploading.events.subList(uploading.events.size() - 2, uploading.events.size());
        assertEquals(Arrays.asList("delete requested", "delete"), tail);

        Recorder paused = new Recorder();
        paused.onFirstProcess = r -> r.uploader.pauseUpload();
        uploader(paused, null, "key1").upload();
        awaitUploads();
        // Called from the test thread on a paused upload; the delete must already be the last
        // event when the call returns.
        paused.uploader.deleteUpload();
        assertEquals("delete", paused.events.get(paused.events.size() - 1));

        Recorder finished = new Recorder();
        uploader(finished, null, "key1").upload();
        awaitUploads();
        // A finished upload can still be deleted, with the same callback.
        finished.uploader.deleteUpload();
        assertEquals("delete", finished.events.get(finished.events.size() - 1));
    }

    @Test
    public void anUploadTheServerRefusesEndsInAFailure() throws Exception {
        // With the file changed, the server's size-and-MD5 check of the stored copy fails, so it
        // answers 0 instead of 1.
        Recorder recorder = new Recorder() {
            @Override
            public void handleVideoInfo(VideoInfo info) {
                super.handleVideoInfo(info);
                content[0]++; // the file changes after its md5 was taken
                try {
                    Files.write(video.toPath(), content);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        uploader(recorder, null, "key1").upload();
        awaitUploads();
        // The failure is reported as the exception, then status 2, and the uploader ends in PAUSE.
        assertEquals(Arrays.asList("status 3", "status 1", "info " + recorder.videoInfo.getVideoId(), "status 1",
                "exception 上传失败，请检查网络后重试", "status 2"), recorder.events);
        assertEquals(CCVideoUploader.PAUSE, recorder.uploader.getStatus());
    }

    @Test
    public void aWrongApiKeyReportsTheServerErrorAndStreamsNothing() throws Exception {
        Recorder recorder = new Recorder();
        // With a wrong key the server's hash check fails first, so VideoInfo carries "hash error"
        // and no id.
        uploader(recorder, null, "wrong").upload();
        awaitUploads();
        assertNull(recorder.videoInfo.getVideoId());
        assertEquals(Arrays.asList("status 3", "status 1", "info hash error", "exception 上传失败，请检查网络后重试", "status 2"),
                recorder.events);
        // No data is sent after a refused validation.
        assertTrue(recorder.progress.isEmpty());
        assertEquals(CCVideoUploader.PAUSE, recorder.uploader.getStatus());
    }
}
