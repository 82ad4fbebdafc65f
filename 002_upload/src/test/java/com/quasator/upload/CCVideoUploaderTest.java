/*
 * Tests the upload package's CCVideoUploader, driven by startUpload and resumeUpload, against a
 * fresh local server for each test. One listener field records finish and exception messages as
 * events and each reported size as progress. It also takes the video id from progress calls for
 * stored(). Two flags set before starting make the first progress call pause the upload or change
 * the file on disk. awaitUploads() after each start or resume waits for the upload task before the
 * test asserts.
 */
package com.quasator.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasator.stubs.VideoPlatformServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 002 part's own uploader and listener. */
@RunWith(RobolectricTestRunner.class)
public class CCVideoUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    VideoPlatformServer server;
    File video;
    byte[] content = new byte[100000];
    /**
     * One uploader per test instance, set up in setUp; tests that need another key or file call
     * initUploadInfo again.
     */
    CCVideoUploader uploader = new CCVideoUploader();
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Read in the first progress call, either to pause or to alter the file.
     */
    boolean pauseOnFirstProcess;
    boolean changeFileOnFirstProcess;
    String videoId;

    final UploadListenner listener = new UploadListenner() {
        public void handleProcess(long uploadByteSize, long fileByteSize, String videoID, String title) {
            // progress is still empty only on the first call, because the size is added after
            // these checks.
            if (progress.isEmpty() && pauseOnFirstProcess) {
                uploader.pauseUpload();
            }
            if (progress.isEmpty() && changeFileOnFirstProcess) {
                // Changing the last byte keeps the length, so the whole file is still sent.
                content[content.length - 1]++; // the file changes after its md5 was taken
                try {
                    Files.write(video.toPath(), content);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            progress.add(uploadByteSize);
            // The id reaches the test only through progress calls, so stored() needs at least one.
            videoId = videoID;
        }

        public void handleFinish(String videoID, String title) {
            events.add("finish " + videoID + " " + title);
        }

        public void handleException(Exception e, String videoID, String title) {
            events.add("exception " + e.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new VideoPlatformServer(0, folder.newFolder("host"), "u1", "key1");
        // Routes the uploader's plain-http requests through the local server's port.
        proxyTo(server.getPort());
        new Random(4).nextBytes(content);
        video = folder.newFile("clip.mp4");
        Files.write(video.toPath(), content);
        uploader.initUploadInfo("u1", "key1", "标题", "a clip", "tag", video.getPath(), listener);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Waits until the single upload thread has run every task queued so far. */
    static void awaitUploads() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        UploadExecutor.getInstance().execute(idle::countDown);
        assertTrue("timed out", idle.await(30, TimeUnit.SECONDS));
    }

    byte[] stored() throws Exception {
        return Files.readAllBytes(server.videoFile("u1", videoId, false).toPath());
    }

    @Test
    public void uploadsAFile() throws Exception {
        uploader.startUpload();
        awaitUploads();
        // The last reported size is the full 100000 bytes.
        assertEquals(Long.valueOf(content.length), progress.get(progress.size() - 1));
        // The finish callback carries the title given to initUploadInfo.
        assertEquals(Arrays.asList("finish " + videoId + " 标题"), events);
        assertArrayEquals(content, stored());
    }

    @Test
    public void resumesAPausedUploadFromWhatTheServerHolds() throws Exception {
        pauseOnFirstProcess = true;
        uploader.startUpload();
        awaitUploads();
        // Paused in the first progress call, so exactly one size was reported.
        assertEquals(1, progress.size());
        long held = stored().length;
        // The server holds exactly the bytes that were reported, and the resume must move past
        // that point.
        assertEquals(progress.get(0).longValue(), held);

        // resumeUpload continues with the same uploader.
        uploader.resumeUpload();
        awaitUploads();
        assertTrue(progress.get(1) > held);
        assertEquals(Arrays.asList("finish " + videoId + " 标题"), events);
        assertArrayEquals(content, stored());
    }

    @Test
    public void anUploadTheServerRefusesIsReported() throws Exception {
        changeFileOnFirstProcess = true;
        uploader.startUpload();
        awaitUploads();
        assertEquals(Long.valueOf(content.length), progress.get(progress.size() - 1));
        // The server's MD5 check of the stored bytes fails, so only the exception is reported and
        // there is no finish.
        assertEquals(Arrays.asList("exception 上传失败，请检查网络后重试"), events);
    }

    @Test
    public void aResumeWithTheServerGoneIsReported() throws Exception {
        pauseOnFirstProcess = true;
        uploader.startUpload();
        awaitUploads();
        // With the server stopped, the resume's requests fail; only the exception is reported,
        // with no further sizes.
        server.stop();
        uploader.resumeUpload();
        awaitUploads();
        assertEquals(Arrays.asList("exception 上传失败，请检查网络后重试"), events);
        assertEquals(1, progress.size());
    }

    @Test
    public void aWrongApiKeyOrAMissingFileIsReported() throws Exception {
        // A wrong key fails at validation with the same message as a network failure.
        uploader.initUploadInfo("u1", "wrong", "标题", "a clip", "tag", video.getPath(), listener);
        uploader.startUpload();
        awaitUploads();
        // A missing file instead gives an exception whose message names the path.
        uploader.initUploadInfo("u1", "key1", "标题", "a clip", "tag", video.getPath() + ".gone", listener);
        uploader.startUpload();
        awaitUploads();
        assertEquals("exception 上传失败，请检查网络后重试", events.get(0));
        assertTrue(events.get(1).startsWith("exception ") && events.get(1).contains(".gone"));
        assertEquals(2, events.size());
        assertTrue(progress.isEmpty());
    }

    @Test
    public void anUnreachableApiHostIsReported() throws Exception {
        int closed;
        // Opening and closing a socket on port 0 yields a port on which nothing listens right
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Proxying to that port makes every API request fail to connect.
        proxyTo(closed);
        uploader.startUpload();
        awaitUploads();
        assertEquals(Arrays.asList("exception 上传失败，请检查网络后重试"), events);
        assertTrue(progress.isEmpty());
    }
}
