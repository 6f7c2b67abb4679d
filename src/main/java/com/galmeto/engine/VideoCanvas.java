/*
 * Describes where a renderer draws: a GL surface, a rectangle given by position and size, a
 * scaling type and mirroring; the engine's setup methods pass it to the renderer factory.
 */
package com.galmeto.engine;

import android.opengl.GLSurfaceView;

import org.webrtc.RendererCommon;

public class VideoCanvas {
    public GLSurfaceView surface;
    public RendererCommon.ScalingType scalingType;

    /**
     * The constructor does not set uid, so it stays 0 unless assigned.
     */
    public int uid;
    public boolean mirror;
    public int x;
    public int y;
    public int width;
    public int height;

    public VideoCanvas(GLSurfaceView surface, int x, int y, int width, int height,
                       RendererCommon.ScalingType scalingType, boolean mirror) {
        this.surface = surface;
        this.scalingType = scalingType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
    }
}
