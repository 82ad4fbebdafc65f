/*
 * Performs one download run on a pool thread. begin asks for the file length with a first request
 * if it is not known, opens a second request with a Range header starting at bytesDownloaded,
 * seeks the local file to the same offset and copies 50 KB chunks until the stream ends, the
 * length is reached or pause sets the flag. Each failure is reported to the listener as an
 * exception carrying one of the downloader's message strings and moves the downloader to
 * STATUS_PAUSE. paused and deleteRequested are volatile because CCFileDownloader sets them from
 * another thread while begin loops. setDownloader must be called before begin, which uses it at
 * once.
 */
package com.quasator.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 
 *         文件下载Worker类
 */
final class DownloadWorker {
    private URL url;
    private File file;
    private InputStream inputStream;
    private RandomAccessFile randomAccessFile;
    /**
     * Zero until the size request succeeds; because beginDownload builds a new worker each time,
     * the size is asked for again on every start.
     */
    private long contentLength;
    private HttpURLConnection connection;
    /**
     * Also the resume offset: set by setStartPosition, used for both the Range header and the file
     * seek, then increased by each chunk.
     */
    private long bytesDownloaded;
    private volatile boolean paused;
    private volatile boolean deleteRequested = false;
    private DownloadListenner listener;
    private String videoId;
    private final int BUFFER_SIZE = 50 * 1024; // 50KB
    private CCFileDownloader downloader;

    /**
     * 构造方法
     *
     * @param url
     *        url
     * @param file
     *        文件
     * @param listener
     *        文件下载监听
     */
    public DownloadWorker(URL url, File file, DownloadListenner listener, String videoId) {
        this.url = url;
        this.file = file;
        paused = false;
        this.listener = listener;
        this.videoId = videoId;
    }

    /**
     * 开始下载
     */
    public final void begin() {

        // 通知状态改变
        downloader.setStatus(CCFileDownloader.STATUS_DOWNLOADING);
        listener.handleStatus(videoId, CCFileDownloader.STATUS_DOWNLOADING);

        // 如果contentLength <= 0，表示尚未从服务获取文件大小
        if (contentLength <= 0) {
            // 连接服务获取contentlength

            try {
                // This first connection only asks for the file size and is then closed. A non-200
                // response or a failure is reported once and ends the start here.
                connection = (HttpURLConnection) url.openConnection();
                configureConnection(connection);
                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.handleException(new RuntimeException(CCFileDownloader.NET_EXCEPTION), videoId);
                    connection.disconnect();
                    downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
                    return;
                } else {
                    // getContentLength gives -1 when the length is unknown or larger than
                    // Integer.MAX_VALUE, and the check below treats that as a failure.
                    contentLength = connection.getContentLength();
                    connection.disconnect();
                }
            } catch (IOException e) {
                listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
                downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
                if (connection != null) {
                    connection.disconnect();
                }
                return;
            }
        }

        // Also stops a zero or negative length, so the loop's completion test never runs against
        // an unusable length.
        if (contentLength <= 0) {
            listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            return;
        }

        try {
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
        } catch (IOException e) {
            listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            return;
        }
        System.out.println(bytesDownloaded + "---start");
        System.out.println(contentLength + "----end");
        // Example: resuming at 1,000 of a 5,000-byte file sends bytes=1000-5000, so only the rest
        // is transferred.
        connection.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-" + contentLength);

        // 打开本地文件
        try {
            // Mode rwd writes content to the device synchronously on each write; seeking to
            // bytesDownloaded puts new bytes after those already saved.
            randomAccessFile = new RandomAccessFile(file, "rwd");
            randomAccessFile.seek(bytesDownloaded);
        } catch (IOException e) {
            listener.handleException(new Exception(CCFileDownloader.FILE_CREATE_FAILED), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            return;
        }

        try {
            // The Range request is sent here; a failure also releases the file opened above
            // through closeAfterFailure.
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            closeAfterFailure();
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // 下载
            int count;
            // paused is checked after read returns, so a pause ends the loop with that last chunk
            // unwritten and not counted in bytesDownloaded.
            while ((count = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1 && !paused) {
                randomAccessFile.write(buffer, 0, count);
                bytesDownloaded += count;
                // Reaching the length sets paused to end the loop and clamps the count; example:
                // 4,900 saved plus a 200-byte chunk gives 5,100, which is reported as 5,000.
                if (bytesDownloaded >= contentLength) {
                    paused = true;
                    downloader.setStatus(CCFileDownloader.STATUS_DONE);
                    listener.handleFinish(videoId);
                    bytesDownloaded = contentLength;
                }
                listener.handleProcess(bytesDownloaded, contentLength, videoId);
            }
            // Neither paused nor done: the stream ended before contentLength.
            if (!paused) {
                listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
                downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            }
        } catch (IOException e) {
            if (deleteRequested) { // Only the delete is reported, and the status stays STATUS_INIT.
                listener.handleDelete(videoId);
                closeAfterFailure();
                return;
            }
            listener.handleException(new Exception(CCFileDownloader.FILE_WRITE_FAILED), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            closeAfterFailure();
            return;
        }

        // A delete that paused a running download ends the loop without an exception and is
        // reported here.
        if (deleteRequested) {
            listener.handleDelete(videoId);
            deleteRequested = false;
        }

        // The file is closed before the stream, and each close failure is reported with its own
        // message and moves the status to STATUS_PAUSE.
        try {
            randomAccessFile.close();
        } catch (IOException e) {
            listener.handleException(new Exception(CCFileDownloader.FILE_CLOSE_FAILED), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            return;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            listener.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), videoId);
            downloader.setStatus(CCFileDownloader.STATUS_PAUSE);
            return;
        }
        connection.disconnect();
    }

    // Releases the file and the connection after a failure that is already reported.
    private void closeAfterFailure() {
        // Every caller runs after both the file and the connection were opened, so neither field
        // is null here.
        try {
            randomAccessFile.close();
        } catch (IOException e) {
            // The failure that ended the download is reported.
        }
        connection.disconnect();
    }

    /**
     * 停止下载
     */
    public final void pause() {
        // Only sets the flag; begin's loop sees it on its next pass, so a chunk already being read
        // is still handled by the loop.
        paused = true;
    }

    // 连接配置
    private static void configureConnection(HttpURLConnection urlConnection) throws ProtocolException {
        // setFollowRedirects is static and applies to every HttpURLConnection in the process, not
        // only this one.
        HttpURLConnection.setFollowRedirects(true);

        // 设置超时时间
        urlConnection.setConnectTimeout(1000 * 5);
        // Connects and each read give up after 5 seconds; a read timeout inside the copy loop
        // arrives as an IOException and is reported as FILE_WRITE_FAILED.
        urlConnection.setReadTimeout(1000 * 5);
        urlConnection.setRequestMethod("GET");
        urlConnection
                .setRequestProperty(
                        "Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        urlConnection.setRequestProperty("Accept-Language", "zh-CN");
        urlConnection.setRequestProperty("Referer", "http://union.video.example/flash/player.swf");
        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("User-Agent", "Android,iPhone");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
    }

    final void setDownloader(CCFileDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Must run before begin; beginDownload calls it on each new worker.
     */
    final void setStartPosition(long startPosition) {
        this.bytesDownloaded = startPosition;
    }

    final void resume() {
        this.paused = false;
    }

    /**
     * Makes begin report handleDelete once its loop ends, and in place of a write failure.
     */
    final void requestDelete() {
        deleteRequested = true;
    }
}
