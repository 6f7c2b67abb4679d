package org.webrtc;

import android.hardware.Camera;

/** Stand-in for WebRTC's camera capturer: opens the camera and starts its preview; no frames flow. */
public class VideoCapturerAndroid implements VideoCapturer {
    private int cameraId;
    private Camera camera;

    public VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate(framerate);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void stopCapture() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Moves capture to another camera, restarting it there when it runs. */
    public void switchCamera(int cameraId) {
        this.cameraId = cameraId;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            stopCapture();
            startCapture(parameters.getPreviewSize().width, parameters.getPreviewSize().height,
                    parameters.getPreviewFrameRate());
        }
    }
}
