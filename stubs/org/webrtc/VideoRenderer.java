package org.webrtc;

/** Stand-in for WebRTC's VideoRenderer: wraps the callbacks that would draw frames. */
public class VideoRenderer {
    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
