/*
 * App-side callbacks for joining a channel, leaving it with stats, and the room's current
 * publishers.
 */
package com.galmeto.engine;

import org.json.JSONArray;

import java.util.Map;

/** Engine events, implemented by the app. */
public interface IRtcEngineEventHandler {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel(Map<String, String> stats);

    void onPublisherInRoom(JSONArray publishers);
}
