package org.webrtc;

/** Stand-in for WebRTC's VideoSource: keeps the output format it is adapted to. */
public class VideoSource {
    int width;
    int height;
    int fps;

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
