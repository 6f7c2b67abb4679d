/*
 * Unlike WebRTC's interface, no method here hands the capturer a CapturerObserver.
 */
package org.webrtc;

/** Stand-in for WebRTC's VideoCapturer interface. */
public interface VideoCapturer {
    interface CapturerObserver {
        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);

        void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation,
                                    long timestamp);
    }

    void startCapture(int width, int height, int framerate);

    void stopCapture();
}
