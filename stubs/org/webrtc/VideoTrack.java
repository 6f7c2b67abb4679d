package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's VideoTrack: keeps its source (null when remote) and renderers. */
public class VideoTrack extends MediaStreamTrack {
    public final VideoSource source;
    public final List<VideoRenderer> renderers = new ArrayList<>();

    public VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
