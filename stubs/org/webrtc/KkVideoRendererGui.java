package org.webrtc;

import com.galmeto.engine.VideoCanvas;

/** Plain stand-in for the project's GL renderer: no GL drawing. */
public class KkVideoRendererGui implements VideoRenderer.Callbacks {
    public static VideoRenderer.Callbacks create(VideoCanvas canvas) {
        return new KkVideoRendererGui();
    }
}
