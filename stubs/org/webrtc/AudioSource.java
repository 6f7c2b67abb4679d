package org.webrtc;

/** Stand-in for WebRTC's AudioSource: no microphone here. */
public class AudioSource {
}
