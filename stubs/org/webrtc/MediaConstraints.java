package org.webrtc;

/** Stand-in for WebRTC's MediaConstraints: the stand-in peer connection reads none. */
public class MediaConstraints {
}
