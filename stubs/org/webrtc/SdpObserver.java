package org.webrtc;

/** Stand-in for WebRTC's SdpObserver: only the creation result is called. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
}
