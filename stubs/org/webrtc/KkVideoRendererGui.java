package org.webrtc;

import com.galmeto.engine.VideoCanvas;

/** Plain stand-in for the project's GL renderer: no GL drawing; it keeps its canvas. */
public class KkVideoRendererGui implements VideoRenderer.Callbacks {
    public final VideoCanvas canvas;

    private KkVideoRendererGui(VideoCanvas canvas) {
        this.canvas = canvas;
    }

    public static VideoRenderer.Callbacks create(VideoCanvas canvas) {
        return new KkVideoRendererGui(canvas);
    }
}
