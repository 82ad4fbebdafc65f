package com.quasator.download;

/**
 * 
 *         下载监听接口
 */
public interface DownloadListenner {
    /**
     * 返回处理进度信息
     * 
     * @param rate
     *        已下载大小
     * @param total
     *        文件大小
     * @param videoId
     *        视频videoId
     */
    void handleProcess(long rate, long total, String videoId);

    /**
     * 发生异常
     * 
     * @param e
     *        异常
     * @param videoId
     *        视频videoId
     */
    void handleException(Exception e, String videoId);

    /**
     * 下载完毕
     * 
     * @param videoId
     *        视频videoId
     */
    void handleFinish(String videoId);

    /**
     * 删除完成
     * 
     * @param videoId
     *        视频videoId
     */
    void handleDelete(String videoId);

    /**
     * 状态更新
     * 
     * @param videoId
     *        视频videoId
     * @param status
     *        状态码
     */
    void handleStatus(String videoId, int status);

}
