/*
 * Owns the camera capturer and the local stream that publishing later reads through
 * getLocalStream. startMediaCapture opens the given camera, attaches the caller's renderer to the
 * video track and puts the video and audio tracks into one stream. stopMediaCapture, which uninit
 * also reaches, stops and disposes them and sets both to null, so getLocalStream gives null until
 * capture starts again. The camera index is kept apart from the capturer, so switchCamera cycles
 * it even while nothing is being captured.
 */
package com.galmeto.engine;

import android.content.Context;
import android.hardware.Camera;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/** Camera capture and the local stream: a video track with the caller's renderer, an audio track. */
public class KkLocalMediaManager {
    private int mCameraId;
    private VideoCapturerAndroid mCapturer;
    private MediaStream mLocalStream;

    public KkLocalMediaManager(Context context) {
    }

    public void startMediaCapture(int camID, VideoRenderer.Callbacks renderer, PeerConnectionFactory factory) {
        mCameraId = camID;
        // A fresh config, so capture starts at its default size and rate; startPush in
        // KkPublisherPluginCallback later adapts the source to the engine's config.
        KkRtcConfig config = new KkRtcConfig();
        mCapturer = new VideoCapturerAndroid(camID);
        VideoTrack videoTrack = factory.createVideoTrack("video0", factory.createVideoSource(mCapturer));
        mCapturer.startCapture(config.getVideoWidth(), config.getVideoHeight(), config.getFrameRate());
        videoTrack.addRenderer(new VideoRenderer(renderer));
        mLocalStream = factory.createLocalMediaStream("local");
        mLocalStream.addTrack(videoTrack);
        mLocalStream.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(new MediaConstraints())));
    }

    public void stopMediaCapture() {
        if (mCapturer != null) {
            mCapturer.stopCapture();
            mLocalStream.dispose();
        }
        mCapturer = null;
        mLocalStream = null;
    }

    /** Moves to the next camera; with one camera or none nothing changes. */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return;
        }
        // Wraps round: with two cameras, 0 gives 1 and 1 gives 0.
        mCameraId = (mCameraId + 1) % count;
        if (mCapturer != null) {
            mCapturer.switchCamera(mCameraId);
        }
    }

    public int getCurrentCameraId() {
        return mCameraId;
    }

    public void muteLocalVideoStream(boolean muted) {
        mLocalStream.videoTracks.getFirst().setEnabled(!muted);
    }

    public void muteLocalAudioStream(boolean muted) {
        mLocalStream.audioTracks.getFirst().setEnabled(!muted);
    }

    public MediaStream getLocalStream() {
        return mLocalStream;
    }

    public void uninit() {
        stopMediaCapture();
    }
}
