package org.webrtc;

/** Stand-in for WebRTC's StatsObserver. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
