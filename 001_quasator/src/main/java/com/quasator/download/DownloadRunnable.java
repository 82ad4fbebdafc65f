/*
 * Lets the pool thread run the downloader's current worker, reading the worker field when run
 * starts.
 */
package com.quasator.download;

/**
 * 下载任务Runnable
 */
final class DownloadRunnable implements Runnable {
    final CCFileDownloader downloader;

    DownloadRunnable(CCFileDownloader downloader) {
        this.downloader = downloader;
    }

    public final void run() {
        downloader.worker.begin();
    }
}
