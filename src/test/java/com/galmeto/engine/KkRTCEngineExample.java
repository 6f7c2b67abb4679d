/*
 * Runs one whole session as a single Robolectric test: preview, join, publish "cam", subscribe to
 * that same stream, read stats, mute, leave and uninit. It asserts nothing and only prints. It
 * needs a signalling server at the url system property, or at the local default when that property
 * is unset. The pauses between steps let the engine's posted server messages run on the main
 * looper.
 */
package com.galmeto.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** An app's part, against the server stand-in that the README starts. */
@RunWith(RobolectricTestRunner.class)
public class KkRTCEngineExample implements IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        System.out.println("joined");
    }

    public void onLeaveChannel(Map<String, String> stats) {
        System.out.println("left");
    }

    public void onPublisherInRoom(JSONArray publishers) {
        System.out.println("publishers " + publishers);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        KkRTCEngine engine = KkRTCEngine.createEngine(app, "demo", this);
        engine.getConfig().setUrl(System.getProperty("url", "ws://127.0.0.1:8089"));
        engine.initialize(app, null, null);
        engine.startPreview(0, engine.setupLocalVideo(new VideoCanvas(null, 0, 0, 640, 360, null, true)));
        engine.setBitrate(500000);
        engine.setVideoWidth(320);
        engine.joinRoom(1, 100);
        // Gives the join reply time to arrive before publishing.
        wait(2);
        engine.pushlish("cam");
        wait(2);
        engine.subscribe("cam", engine.setupRemoteVideo(new VideoCanvas(null, 0, 0, 320, 180, null, false)));
        wait(2);
        engine.getRtcStats(stats -> System.out.println("stats " + stats));
        engine.muteRemoteAudioStream("cam", true);
        engine.leaveRoom();
        wait(2);
        engine.uninit();
    }

    private static void wait(int seconds) throws InterruptedException {
        // Ten 100 ms steps per second, each one idling the main looper so that messages
        // KkRTCServer posted meanwhile are run.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
