package org.webrtc;

import java.util.LinkedList;

/** Stand-in for WebRTC's MediaStream: a label and its tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    public MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /**
     * Only clears the lists, unlike WebRTC, which also frees the native tracks.
     */
    public void dispose() {
        audioTracks.clear();
        videoTracks.clear();
    }
}
