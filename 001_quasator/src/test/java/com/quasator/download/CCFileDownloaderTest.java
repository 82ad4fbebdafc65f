/*
 * Drives CCFileDownloader against a local HTTP server that holds one video in two versions, then
 * checks the bytes written and the callbacks made. The server and its seeded files are set up once
 * for the class. The JVM's http proxy properties point at the server, so download requests reach
 * it whatever host they name. Each test gives the downloader a Recorder as its listener and blocks
 * on the Recorder's latches. A hook run inside the first progress call can pause or delete the
 * download mid-transfer, and status callbacks are kept in order so each test compares the whole
 * sequence.
 */
package com.quasator.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasator.stubs.VideoPlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCFileDownloaderTest {
    /**
     * One folder for the whole class, since the server and its files outlive each test; target()
     * keeps the download files apart inside it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static VideoPlatformServer server;
    /**
     * Two sizes of random bytes, so a byte comparison shows which of the two files a download
     * fetched.
     */
    static byte[] phone = new byte[300000];
    static byte[] pad = new byte[200000];

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort() then gives the real one for the
        // proxy settings.
        server = new VideoPlatformServer(0, folder.newFolder("host"), "u1", "key1");
        // Sending plain-http requests through the server's port is what routes the downloader to
        // it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Fixed seeds give the same contents on every run, and different seeds keep the two files
        // unequal.
        new Random(1).nextBytes(phone);
        new Random(2).nextBytes(pad);
        // Files.write does not create folders, so the user folder is made first; the pad file sits
        // in the same folder.
        server.videoFile("u1", "v1", false).getParentFile().mkdirs();
        Files.write(server.videoFile("u1", "v1", false).toPath(), phone);
        Files.write(server.videoFile("u1", "v1", true).toPath(), pad);
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the proxy afterwards keeps later test classes in the same JVM from being sent
        // to a stopped port.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Records the callbacks; onFirstProcess runs inside the first handleProcess. */
    static class Recorder implements DownloadListenner {
        /**
         * Synchronized because callbacks arrive on download threads while the test thread reads
         * the list. Progress calls are left out, so the expected lists don't depend on how many
         * chunks arrive.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch complete = new CountDownLatch(1);
        final CountDownLatch firstProcess = new CountDownLatch(1);
        final CountDownLatch deleted = new CountDownLatch(1);
        /**
         * A no-op by default; a test swaps in a pause or delete and sets downloader so the hook
         * can reach it.
         */
        Consumer<Recorder> onFirstProcess = r -> { };
        CCFileDownloader downloader;

        public void handleProcess(long rate, long total, String videoId) {
            // The hook runs before the countdown, so a test woken by firstProcess already sees its
            // effect, such as the paused status.
            if (firstProcess.getCount() > 0) {
                onFirstProcess.accept(this);
                firstProcess.countDown();
            }
            if (rate == total) {
                complete.countDown();
            }
        }

        public void handleException(Exception e, String videoId) {
            events.add("exception " + e.getMessage());
        }

        public void handleFinish(String videoId) {
            events.add("finish " + videoId);
        }

        public void handleDelete(String videoId) {
            events.add("delete " + videoId);
            deleted.countDown();
        }

        public void handleStatus(String videoId, int status) {
            events.add("status " + status);
        }
    }

    File target() {
        // nanoTime gives each download its own file in the class-wide folder, so no test reads
        // another's bytes.
        return new File(folder.getRoot(), "download" + System.nanoTime() + ".mp4");
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        // Twenty seconds bounds each wait, so a stalled download fails the test instead of hanging
        // it.
        assertTrue("timed out", latch.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsAVideoInPhoneAndPadDefinition() throws Exception {
        // Definition 0 must fetch the phone bytes and 1 the pad bytes; the server returns the pad
        // file only when the request carries shdtype=pad.
        for (int definition : new int[] { 0, 1 }) {
            Recorder recorder = new Recorder();
            File file = target();
            CCFileDownloader downloader = new CCFileDownloader("u1", "v1", file, recorder, definition);
            downloader.beginDownload(0);
            await(recorder.complete);
            assertEquals(Arrays.asList("status 4", "status 1", "finish v1"), recorder.events);
            assertEquals(CCFileDownloader.STATUS_DONE, downloader.getStatus());
            assertArrayEquals(definition == 0 ? phone : pad, Files.readAllBytes(file.toPath()));
            assertEquals("a finished download is not queued again", CCFileDownloader.STATUS_DONE, downloader.beginDownload(0));
        }
    }

    @Test
    public void resumesAPausedDownloadFromTheBytesOnDisk() throws Exception {
        Recorder recorder = new Recorder();
        // Pausing from inside the first progress call stops the transfer early and leaves a
        // partial file.
        recorder.onFirstProcess = r -> r.downloader.pauseDownload();
        File file = target();
        recorder.downloader = new CCFileDownloader("u1", "v1", file, recorder);
        recorder.downloader.beginDownload(0);
        await(recorder.firstProcess);
        // Already PAUSE here because the hook ran before firstProcess opened.
        assertEquals(CCFileDownloader.STATUS_PAUSE, recorder.downloader.getStatus());
        long onDisk = file.length();
        // Strictly between empty and full: some of the 300000 bytes were written, not all.
        assertTrue(onDisk > 0 && onDisk < phone.length);

        // The size on disk is the offset to resume from; the expected list has one 4, 1 pair per
        // run, with a 2 between them.
        recorder.downloader.beginDownload(onDisk);
        await(recorder.complete);
        assertEquals(Arrays.asList("status 4", "status 1", "status 2", "status 4", "status 1", "finish v1"), recorder.events);
        // The full comparison checks that the kept bytes and the resumed part together equal the
        // original.
        assertArrayEquals(phone, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deletesAWaitingRunningPausedOrFinishedDownload() throws Exception {
        // busy holds the pool's workers; drained waits for two marker tasks queued after the
        // download.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch drained = new CountDownLatch(2);
        Runnable block = () -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        // The test relies on these two blocking tasks taking up every worker, so the next download
        // stays queued.
        DownloadPool.getInstance().enqueue(block);
        DownloadPool.getInstance().enqueue(block);
        Recorder waiting = new Recorder();
        CCFileDownloader queued = new CCFileDownloader("u1", "v1", target(), waiting);
        queued.beginDownload(0);
        // Deleting while still queued returns STATUS_INIT at once.
        assertEquals(CCFileDownloader.STATUS_INIT, queued.deleteDownload());
        busy.countDown();
        // Queued behind the download, these markers can only run once the download's task has left
        // the queue, given the pool runs tasks in order.
        DownloadPool.getInstance().enqueue(drained::countDown);
        DownloadPool.getInstance().enqueue(drained::countDown);
        await(drained);
        assertEquals("a deleted download never starts", Arrays.asList("status 4", "delete v1"), waiting.events);

        Recorder running = new Recorder();
        // The marker is added after deleteDownload returns, so the expected order shows the delete
        // callback comes later, not inside that call.
        running.onFirstProcess = r -> {
            r.downloader.deleteDownload();
            r.events.add("delete requested");
        };
        running.downloader = new CCFileDownloader("u1", "v1", target(), running);
        running.downloader.beginDownload(0);
        await(running.deleted);
        assertEquals(Arrays.asList("status 4", "status 1", "delete requested", "delete v1"), running.events);
        // A deleted download goes back to STATUS_INIT.
        assertEquals(CCFileDownloader.STATUS_INIT, running.downloader.getStatus());

        Recorder paused = new Recorder();
        paused.onFirstProcess = r -> r.downloader.pauseDownload();
        paused.downloader = new CCFileDownloader("u1", "v1", target(), paused);
        paused.downloader.beginDownload(0);
        await(paused.firstProcess);
        // No latch follows, so the test expects a paused download to report the delete and the
        // final 0 before deleteDownload returns.
        paused.downloader.deleteDownload();
        assertEquals(Arrays.asList("status 4", "status 1", "status 2", "delete v1", "status 0"), paused.events);

        Recorder done = new Recorder();
        CCFileDownloader finished = new CCFileDownloader("u1", "v1", target(), done);
        finished.beginDownload(0);
        await(done.complete);
        // A finished download can still be deleted; the call returns STATUS_INIT and reports the
        // delete.
        assertEquals(CCFileDownloader.STATUS_INIT, finished.deleteDownload());
        assertTrue(done.events.contains("delete v1"));
    }

    @Test
    public void anUnknownVideoIsANetworkErrorAndPausesTheDownload() throws Exception {
        Recorder recorder = new Recorder();
        // No file exists for this id, so the server answers 404.
        CCFileDownloader downloader = new CCFileDownloader("u1", "missing", target(), recorder);
        downloader.beginDownload(0);
        // Polls at most 200 times, 50 ms apart, about ten seconds, because none of the Recorder's
        // latches opens on a failure.
        for (int i = 0; i < 200 && downloader.getStatus() != CCFileDownloader.STATUS_PAUSE; i++) {
            Thread.sleep(50);
        }
        assertEquals(CCFileDownloader.STATUS_PAUSE, downloader.getStatus());
        // The reported message must equal the NET_EXCEPTION constant.
        assertTrue(recorder.events.contains("exception " + CCFileDownloader.NET_EXCEPTION));
    }
}
