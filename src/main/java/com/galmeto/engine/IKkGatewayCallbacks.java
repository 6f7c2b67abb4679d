package com.galmeto.engine;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.List;

/** What KkRTCServer asks of the engine and reports back to it. */
public interface IKkGatewayCallbacks {
    void setManager(KkRTCEngine manager);

    void onSuccess();

    void onDestroy();

    String getServerUrl();

    String getRoomID();

    String getUserID();

    String getAppID();

    List<PeerConnection.IceServer> getIceServers();

    Boolean getIpv6Support();

    Integer getMaxPollEvents();

    void onMessage(JSONObject obj);

    void onCallbackError(String error);
}
