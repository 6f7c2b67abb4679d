/*
 * Carries signalling between the engine and the server as JSON text over a WebSocket. connect
 * takes the address and identity from the callbacks and sends join as soon as the socket opens.
 * destroy marks the object as leaving and sends leave; the next leave message received then closes
 * the socket and calls onDestroy. The static helpers build messages and convert session
 * descriptions to and from the {type, sdp} JSON form.
 */
package com.galmeto.engine;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** Signalling over a WebSocket. Received messages reach the callbacks on the main looper. */
public class KkRTCServer {
    private final IKkGatewayCallbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebSocketClient mSocket;
    private boolean mLeaving;

    public KkRTCServer(IKkGatewayCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public boolean initializeMediaContext(Context context, boolean audio, boolean video, boolean hwAccel,
                                          EGLContext eglContext) {
        return PeerConnectionFactory.initializeAndroidGlobals(context, audio, video, hwAccel, eglContext);
    }

    public void connect() {
        // Reset so that a connection made after destroy is not closed by its first leave message.
        mLeaving = false;
        mSocket = new WebSocketClient(URI.create(mCallbacks.getServerUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                KkRTCServer.this.send("join", "appId", mCallbacks.getAppID(), "roomId", mCallbacks.getRoomID(),
                        "userId", mCallbacks.getUserID());
                // Join is sent from the socket thread; only onSuccess is posted to the main
                // looper.
                mMainHandler.post(mCallbacks::onSuccess);
            }

            @Override
            public void onMessage(String text) {
                mMainHandler.post(() -> {
                    try {
                        JSONObject obj = new JSONObject(text);
                        mCallbacks.onMessage(obj);
                        // onMessage runs first, so the engine handles the leave reply before the
                        // socket closes.
                        if (mLeaving && "leave".equals(obj.optString("type"))) {
                            close();
                            mCallbacks.onDestroy();
                        }
                    } catch (JSONException e) {
                        // Text that cannot be parsed is reported through onCallbackError instead
                        // of throwing on the main thread.
                        mCallbacks.onCallbackError(e.getMessage());
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                mMainHandler.post(() -> mCallbacks.onCallbackError(ex.getMessage()));
            }
        };
        mSocket.connect();
    }

    /**
     * Needs connect first, because mSocket is null before it.
     */
    public void send(String type, Object... keyValues) {
        mSocket.send(message(type, keyValues));
    }

    /** {"type": type, key: value, ...} as text. */
    public static String message(String type, Object... keyValues) {
        Map<String, Object> msg = new HashMap<>(Map.of("type", type));
        // Arguments are read as key, value pairs, so an odd count throws at the last key. Example:
        // ("configure", "bitrate", 300000) gives {"type":"configure","bitrate":300000}, with no
        // fixed key order.
        for (int i = 0; i < keyValues.length; i += 2) {
            msg.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(msg).toString();
    }

    public PeerConnection createPeerConnection(PeerConnectionFactory factory, PeerConnection.Observer observer) {
        return factory.createPeerConnection(mCallbacks.getIceServers(), new MediaConstraints(), observer);
    }

    public static JSONObject toJsep(SessionDescription sdp) {
        // Lowercases the type, OFFER to offer, which fromJsep uppercases back.
        return new JSONObject(Map.of("type", sdp.type.name().toLowerCase(), "sdp", sdp.description));
    }

    public static SessionDescription fromJsep(JSONObject jsep) throws JSONException {
        return new SessionDescription(SessionDescription.Type.valueOf(jsep.getString("type").toUpperCase()),
                jsep.getString("sdp"));
    }

    /** Sends leave; the server's leave reply reaches onMessage, then the socket closes. */
    public void destroy() {
        mLeaving = true;
        send("leave");
    }
}
