/*
 * A VideoView that builds its video address from a user id, a video id and a definition choice,
 * then plays it through VideoView's own setVideoURI. The phone definition asks for the plain .mp4
 * file and the pad definition adds the shdtype=pad query. The two-argument form uses the phone
 * definition.
 */
package com.quasator.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * CCVideoView 封装的VideoView 支持{@link Context}和
 * {@link AttributeSet}参数初始化
 * 
 * */
public final class CCVideoView extends VideoView {
    /**
     * 手机清晰度
     */
    public static final int DEFINITION_PHONE = 0;
    /**
     * Pad清晰度
     */
    public static final int DEFINITION_PAD = 1;
    /**
     * Shared base of every address built here; the user id and the video id follow it as path
     * segments.
     */
    private static String BASE_URL = "http://union.video.example/file/";
    private String videoPath;

    public CCVideoView(Context context) {
        super(context);
    }

    public CCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置播放视频的路径
     * 
     * @param userId
     *        用户账号
     * @param videoId
     *        视频Id
     * @param definition
     *        视频清晰度 {@link #DEFINITION_PHONE}/{@link #DEFINITION_PAD}
     * 
     * **/
    public final void setVideoCCUri(String userId, String videoId, int definition) {

        // A definition other than the two constants keeps the previous videoPath; any exception
        // from parsing or setting the URI is caught and only printed.
        if (definition == DEFINITION_PHONE) {
            videoPath = BASE_URL + userId + "/" + videoId + ".mp4";
        } else if (definition == DEFINITION_PAD) {
            videoPath = BASE_URL + userId + "/" + videoId + ".mp4?shdtype=pad";
        }

        try {
            setVideoURI(Uri.parse(videoPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置播放视频的路径
     * 
     * @param userId
     *        用户账号
     * @param videoId
     *        视频Id
     */
    public final void setVideoCCUri(String userId, String videoId) {
        this.setVideoCCUri(userId, videoId, DEFINITION_PHONE);
    }
}
