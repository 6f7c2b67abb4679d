/*
 * Holds the engine's connection and video settings, meaning role, server URL, room, user name,
 * bitrate, frame size and frame rate, through plain getters and setters that check no values.
 */
package com.galmeto.engine;

public class KkRtcConfig {
    private int mClientRole = 1;
    /**
     * No default, so the server URL query returns null until setUrl runs.
     */
    private String mUrl;
    private int mRoomid;
    private String mUser_name;
    private int mBitrate = 200 * 1000;
    /**
     * Defaults give a frame 360 wide and 640 high, taller than wide, at 15 frames per second.
     */
    private int mWidth = 360;
    private int mHeight = 640;
    private int mFps = 15;

    public KkRtcConfig(){

    }

    public void setVideoWidth(int w) {
        this.mWidth = w;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public void setVideoHeight(int h) {
        this.mHeight = h;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    public void setBitrate(int bitrate){
        this.mBitrate = bitrate;
    }

    public int getBitrate(){
        return mBitrate;
    }

    public void setRoomID(int roomID) {
        this.mRoomid = roomID;
    }

    public int getmRoomID() {
        return mRoomid;
    }

    public void setUserName(String username) {
        this.mUser_name = username;
    }

    public String getUserName() {
        return mUser_name;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setFrameRate(int fps) {
        this.mFps = fps;
    }

    public int getFrameRate() {
        return mFps;
    }

    public void setClientRole(int clientRole) {
        this.mClientRole = clientRole;
    }

    public int getClientRole() {
        return mClientRole;
    }
}
