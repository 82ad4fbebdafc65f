/*
 * Downloads one video file from a server address built from a user id and a video id, and tracks
 * its progress in a status code that both this class and its worker change. beginDownload puts a
 * new DownloadWorker behind a DownloadRunnable in the shared DownloadPool. A pool thread then
 * calls the worker's begin, which sets the status to downloading, streams bytes into the file and
 * reports through the DownloadListenner. pauseDownload and deleteDownload act through the worker's
 * flags and by removing a still-queued task from the pool. The status is read and written by
 * callers and by pool threads.
 */
package com.quasator.download;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *         文件下载工具类
 */
public class CCFileDownloader {

    private URL url;
    private File file;
    private DownloadListenner listener;
    /**
     * Written from the caller's thread and from pool threads through setStatus, so it is volatile;
     * the code only stores STATUS_ values in it.
     */
    private volatile int status;
    /**
     * 初始状态
     */
    public static final int STATUS_INIT = 0;
    /**
     * 下载中
     */
    public static final int STATUS_DOWNLOADING = 1;
    /**
     * 暂停中
     */
    public static final int STATUS_PAUSE = 2;
    /**
     * 下载完成
     */
    public static final int STATUS_DONE = 3;
    /**
     * 等待中
     */
    public final static int STATUS_WAITING = 4;
    /**
     * 网络错误
     */
    public static final String NET_EXCEPTION = "网络错误";
    /**
     * 文件创建失败
     */
    public static final String FILE_CREATE_FAILED = "建立文件失败";
    /**
     * 文件写入失败
     */
    public static final String FILE_WRITE_FAILED = "文件写入失败";
    /**
     * 文件关闭失败
     */
    public static final String FILE_CLOSE_FAILED = "文件关闭错误";

    /**
     * 线程池Runnable
     */
    private Runnable task;

    /**
     * Package-visible so DownloadRunnable can reach it; beginDownload replaces it on each start,
     * so pause and delete act on the latest worker.
     */
    DownloadWorker worker;
    private String videoId;

    /**
     * 构造方法
     * 
     * @param file
     *        视频保存文件
     * @param listener
     *        下载过程监听
     * @param definition
     *        视频清晰度 0为手机清晰度，1为Pad清晰度
     */
    public CCFileDownloader(String userId, String videoId, File file, DownloadListenner listener, int definition) {
        // An existing file means earlier progress, so the status starts as paused; a missing file
        // starts at STATUS_INIT.
        if (!file.exists()) {
            status = STATUS_INIT;
        } else {
            status = STATUS_PAUSE;
        }
        try {
            // A definition other than 0 or 1 leaves this empty, so new URL throws
            // MalformedURLException, which is printed and leaves url null.
            String urlString = "";
            if (definition == 0) { // 手机清晰度
                urlString = "http://union.video.example/file/" + userId + "/" + videoId + ".mp4";
            } else if (definition == 1) { // Pad清晰度
                urlString = "http://union.video.example/file/" + userId + "/" + videoId + ".mp4?shdtype=pad";
            }
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.file = file;
        this.videoId = videoId;
        this.listener = listener;
        // Creating a worker here means worker is set even before the first beginDownload.
        worker = new DownloadWorker(url, file, listener, videoId);
        worker.setDownloader(this);
    }

    /**
     * 构造方法（默认手机清晰度）
     * 
     * @param userId
     *        用户Id
     * @param videoId
     *        视频videoId
     * @param file
     *        文件保存路径
     * @param listener
     *        监听事件
     */
    public CCFileDownloader(String userId, String videoId, File file, DownloadListenner listener) {
        this(userId, videoId, file, listener, 0);
    }

    /**
     * 开始下载
     * 
     * @param startPosition
     *        字节下标
     * @return int 当前状态码
     */
    public int beginDownload(long startPosition) {
        // If the file is gone, the download restarts from byte 0 whatever startPosition was given.
        if (!file.exists()) {
            status = STATUS_INIT;
            startPosition = 0;
        }

        // A call while running, queued or finished returns the current status and queues no second
        // task; only STATUS_INIT and STATUS_PAUSE go on.
        if (status == STATUS_DOWNLOADING || status == STATUS_DONE || status == STATUS_WAITING) {
            return status;
        }
        status = STATUS_WAITING;
        listener.handleStatus(videoId, status);
        // A new worker per start means no stream, connection, length or delete flag carries over
        // from the last run; resume clears paused before the pool thread reads it.
        worker = new DownloadWorker(url, file, listener, videoId);
        worker.setDownloader(this);
        worker.setStartPosition(startPosition);
        worker.resume();

        task = new DownloadRunnable(this);

        // The task is kept in the field so pauseDownload and deleteDownload can take it off the
        // pool queue if it has not started yet.
        DownloadPool.getInstance().enqueue(task);

        return status;
    }

    /**
     * 暂停下载
     * 
     * @return int 当前状态
     */
    public int pauseDownload() {
        // Only a running download can be paused; a waiting one keeps its queued task.
        if (status != STATUS_DOWNLOADING) {
            return status;
        }

        status = STATUS_PAUSE;
        listener.handleStatus(videoId, status);
        // The worker sees the flag on its next loop check and stops writing; cancel only affects a
        // task that is still queued.
        worker.pause();
        DownloadPool.getInstance().cancel(task);

        return status;
    }

    /**
     * 删除下载
     *
     * @return int 当前状态
     */
    public int deleteDownload() {
        // Each branch matches how far the download got: a waiting task is taken off the queue, a
        // running one is flagged and paused so the worker itself reports handleDelete when its
        // loop ends, and the other states report at once.
        if (status == STATUS_INIT) {
            listener.handleDelete(videoId);
        } else if (status == STATUS_WAITING) {
            DownloadPool.getInstance().cancel(task);
            listener.handleDelete(videoId);
            status = STATUS_INIT;
        } else if (status == STATUS_DOWNLOADING) {
            DownloadPool.getInstance().cancel(task);
            worker.requestDelete();
            worker.pause();
            status = STATUS_INIT;
        } else { // 暂停中和下载完毕
            listener.handleDelete(videoId);
            status = STATUS_INIT;
            listener.handleStatus(videoId, status);
        }
        return status;
    }

    /**
     * 返回状态
     * 
     * @return int 当前状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * Package-private and final: only classes in this package, such as DownloadWorker, set the
     * status directly.
     */
    final void setStatus(int status) {
        this.status = status;
    }
}
