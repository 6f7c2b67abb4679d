/*
 * Receives one named remote stream. subScribe only asks the server; the server's offer then comes
 * in through subScribe_jsep, which builds a peer connection, applies the offer and sends an
 * answer. When that connection adds a stream, the stream is kept in mRemoteStream, and its first
 * video track, if there is one, draws into the renderer given at construction. The mute methods
 * act on that stream, so an offer must have been handled before they are called.
 */
package com.galmeto.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;

/** Subscribes one stream: the server's offer in subscribe_jsep, answered the same way. */
public class KkListenerPluginCallback {
    private final KkRTCEngine mEngine;
    private final String mStreamName;
    private final VideoRenderer.Callbacks mRenderer;
    private PeerConnection mPeerConnection;
    MediaStream mRemoteStream;

    public KkListenerPluginCallback(KkRTCEngine engine, String streamName, VideoRenderer.Callbacks renderer) {
        mEngine = engine;
        mStreamName = streamName;
        mRenderer = renderer;
    }

    public void subScribe(String streamName) {
        mEngine.getKkRTCServer().send("subscribe", "streamName", streamName);
    }

    public void subScribe_jsep(JSONObject msg) throws JSONException {
        KkRTCServer server = mEngine.getKkRTCServer();
        mPeerConnection = server.createPeerConnection(mEngine.getSessionFactory(), stream -> {
            mRemoteStream = stream;
            if (!stream.videoTracks.isEmpty()) {
                stream.videoTracks.get(0).addRenderer(new VideoRenderer(mRenderer));
            }
        });
        mPeerConnection.setRemoteDescription(null, KkRTCServer.fromJsep(msg.getJSONObject("jsep")));
        mPeerConnection.createAnswer(sdp -> {
            mPeerConnection.setLocalDescription(null, sdp);
            // The answer is tagged with the name from construction, not with one read from the
            // message.
            server.send("subscribe_jsep", "streamName", mStreamName, "jsep", KkRTCServer.toJsep(sdp));
        }, new MediaConstraints());
    }

    public void unSubscribe(String streamName) {
        mEngine.getKkRTCServer().send("unsubscribe", "streamName", streamName);
        // The check lets unsubscribe run before any offer has arrived, and setting the field to
        // null makes a repeat call send only the message.
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection = null;
        }
    }

    public void muteRemoteVideoStream(boolean muted) {
        mRemoteStream.videoTracks.forEach(track -> track.setEnabled(!muted));
    }

    public void muteRemoteAudioStream(boolean muted) {
        mRemoteStream.audioTracks.forEach(track -> track.setEnabled(!muted));
    }
}
