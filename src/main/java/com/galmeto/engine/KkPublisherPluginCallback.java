/*
 * Sends the local stream to the server. startPush takes the stream from the local media manager,
 * sets its first video source to the configured size and rate, adds it to a new peer connection
 * and sends the offer as publish_jsep with the given url. The server's reply must then reach
 * setRemoteDescription, which needs that connection, and configure sends the configured bitrate.
 * stopPush sends unpublish before closing, while leave only closes. Once the connection is gone,
 * getStats reports nothing.
 */
package com.galmeto.engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsReport;

import java.util.HashMap;
import java.util.Map;

/** Publishes the local stream: offer out as publish_jsep, the server's answer in, then configure. */
public class KkPublisherPluginCallback {
    private final KkRTCEngine mEngine;
    private final PeerConnectionFactory mFactory;
    private PeerConnection mPeerConnection;
    private MediaStream mStream;

    public KkPublisherPluginCallback(KkRTCEngine engine, PeerConnectionFactory factory) {
        mEngine = engine;
        mFactory = factory;
    }

    public void startPush(String url) {
        KkRtcConfig config = mEngine.getConfig();
        // Capture must be running: the stream is null before startMediaCapture and after
        // stopMediaCapture.
        mStream = mEngine.getLocalMediaManager().getLocalStream();
        mStream.videoTracks.getFirst().source.adaptOutputFormat(config.getVideoWidth(), config.getVideoHeight(),
                config.getFrameRate());
        // Added remote streams are ignored, because this connection only sends.
        mPeerConnection = mEngine.getKkRTCServer().createPeerConnection(mFactory, stream -> { });
        mPeerConnection.addStream(mStream);
        mPeerConnection.createOffer(sdp -> {
            mPeerConnection.setLocalDescription(null, sdp);
            mEngine.getKkRTCServer().send("publish_jsep", "url", url, "jsep", KkRTCServer.toJsep(sdp));
        }, new MediaConstraints());
    }

    public void setRemoteDescription(JSONObject msg) throws JSONException {
        mPeerConnection.setRemoteDescription(null, KkRTCServer.fromJsep(msg.getJSONObject("jsep")));
    }

    public void configure() {
        mEngine.getKkRTCServer().send("configure", "bitrate", mEngine.getConfig().getBitrate());
    }

    public void stopPush() {
        mEngine.getKkRTCServer().send("unpublish");
        leave();
    }

    public void leave() {
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection = null;
        }
    }

    public void muteLocalVideoStream(boolean muted) {
        mStream.videoTracks.forEach(track -> track.setEnabled(!muted));
    }

    public void muteLocalAudioStream(boolean muted) {
        mStream.audioTracks.forEach(track -> track.setEnabled(!muted));
    }

    /** Flattens the reports into one map, keyed "reportId.valueName". */
    public void getStats(KkRTCEngine.KkStatObserver observer) {
        if (mPeerConnection == null) {
            // Without a connection the observer is never called, so a caller's map stays empty.
            return;
        }
        mPeerConnection.getStats(reports -> {
            Map<String, String> stats = new HashMap<>();
            for (StatsReport report : reports) {
                for (StatsReport.Value value : report.values) {
                    // Example: the value width of report video0 becomes the key video0.width.
                    stats.put(report.id + "." + value.name, value.value);
                }
            }
            observer.onRtcStat(stats);
        });
    }
}
