/*
 * Exercises the engine end to end under Robolectric, against a SignalServer that is started on a
 * free port before each test and stopped after it. The test object is both the event handler and
 * the capturer observer, so each event and each external frame is appended to events as a string.
 * Checks also read what the server prints, captured from System.out into serverOut, and the
 * message types the engine logs under its tag, read through received. Replies arrive on socket
 * threads and are posted to the main looper, so until idles that looper while it polls.
 */
package com.galmeto.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import signal.SignalServer;

@RunWith(RobolectricTestRunner.class)
public class KkRTCEngineTest implements IRtcEngineEventHandler, VideoCapturer.CapturerObserver {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private final VideoRenderer.Callbacks renderer = new VideoRenderer.Callbacks() { };
    private SignalServer server;
    private KkRTCEngine engine;

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        events.add("join");
    }

    public void onLeaveChannel(Map<String, String> stats) {
        events.add("leave");
    }

    public void onPublisherInRoom(JSONArray publishers) {
        events.add("publishers " + publishers);
    }

    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long time) {
        events.add(List.of(data.length, width, height, rotation, time).toString());
    }

    public void onTextureFrameCaptured(int width, int height, int id, float[] matrix, int rotation, long time) {
        events.add(List.of(width, height, id, matrix.length, rotation, time).toString());
    }

    @Before
    public void setUp() throws Exception {
        // Redirects the process's stdout, the server's prints included, so tests can search for
        // the fields that were sent.
        System.setOut(new PrintStream(serverOut, true));
        server = new SignalServer(0);
        server.start();
        // Port 0 lets the system choose; the loop waits until getPort reports the bound port.
        until(() -> server.getPort() != 0);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        engine = KkRTCEngine.createEngine(app, "app", this);
        KkRtcConfig config = new KkRtcConfig();
        config.setUrl("ws://127.0.0.1:" + server.getPort());
        engine.configEngine(config);
        // The third argument is where external frames go; see
        // externalFramesReachObserverOnlyWhenEnabled.
        assertTrue(engine.initialize(app, null, this));
    }

    @After
    public void tearDown() throws Exception {
        engine.leaveRoom();
        engine.uninit();
        engine.destroyEngine();
        server.stop();
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Gives up after 1000 rounds, about ten seconds of sleeping.
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<String> received() {
        // Keeps each message from its 24th character on, which is the part compared with message
        // type names.
        return ShadowLog.getLogsForTag(KkRTCEngine.TAG).stream().map(item -> item.msg.substring(23)).toList();
    }

    private void awaitReceived(String... types) throws InterruptedException {
        // Passes once each type has been logged at least once, in any order.
        until(() -> received().containsAll(List.of(types)));
    }

    private void join() throws InterruptedException {
        engine.joinRoom(7, 42);
        // Waits on the server's print rather than on an event; the int 42 must arrive as the
        // string "42".
        until(() -> serverOut.toString().contains("\"userId\":\"42\""));
    }

    private void publish(String url) throws InterruptedException {
        engine.startPreview(0, renderer);
        engine.pushlish(url);
        // Done once an event string contains url, as a publishers list that names it does.
        until(() -> events.toString().contains(url));
    }

    private Map<String, String> stats() {
        Map<String, String> stats = new HashMap<>();
        // The map is filled only because the stats callback runs before getRtcStats returns.
        engine.getRtcStats(stats::putAll);
        return stats;
    }

    @Test
    public void createEngineChecksArgumentsAndKeepsOneInstance() throws Exception {
        // An empty app id throws, a null context gives null, and while an engine exists further
        // calls return it and ignore their arguments.
        assertThrows(RuntimeException.class, () -> KkRTCEngine.createEngine(app, "", this));
        assertNull(KkRTCEngine.createEngine(null, "app", this));
        assertSame(engine, KkRTCEngine.createEngine(app, "other", null));
        join();
        engine.destroyEngine();
        // Waits for the server to drop the socket before expecting a new instance.
        until(() -> server.getConnections().isEmpty());
        assertNotSame(engine, KkRTCEngine.createEngine(app, "app", this));
    }

    @Test
    public void joinAndLeaveRoom() throws Exception {
        engine.joinRoom(7, 42);
        // join and the first, empty publishers list come as two separate events.
        until(() -> events.size() == 2);
        assertEquals(List.of("join", "publishers []"), events);
        engine.leaveRoom();
        until(() -> events.contains("leave") && server.getConnections().isEmpty());
    }

    @Test
    public void previewSwitchesCamerasMutesAndStopsOutsideRoom() throws Exception {
        VideoRenderer.Callbacks local = engine.setupLocalVideo(new VideoCanvas(null, 0, 0, 1, 1, null, false));
        engine.startPreview(0, local);
        MediaStream stream = engine.getLocalMediaManager().getLocalStream();
        assertSame(local, stream.videoTracks.get(0).renderers.get(0).callbacks);
        engine.switchCamera();
        // With two cameras, 0 goes to 1 and then wraps back to 0.
        assertEquals(1, engine.getCurrentCameraId());
        engine.switchCamera();
        assertEquals(0, engine.getCurrentCameraId());
        engine.muteLocalVideoStream(true);
        engine.muteLocalAudioStream(true);
        assertFalse(stream.videoTracks.get(0).enabled() || stream.audioTracks.get(0).enabled());
        join();
        // Inside a room stopPreview keeps the stream; after leaving, it releases it.
        engine.stopPreview();
        assertNotNull(engine.getLocalMediaManager().getLocalStream());
        engine.leaveRoom();
        engine.stopPreview();
        assertNull(engine.getLocalMediaManager().getLocalStream());
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        engine.switchCamera();
        assertEquals(0, engine.getCurrentCameraId());
    }

    @Test
    public void externalFramesReachObserverOnlyWhenEnabled() {
        engine.pushVideoByteData(new byte[3], 2, 1, 90, 5);
        assertTrue(events.isEmpty());
        engine.setVideoExternalCapture(true);
        engine.pushVideoByteData(new byte[3], 2, 1, 90, 5);
        engine.pushVideoTexture(4, 3, 9, new float[16], 180, 6);
        // Frames are recorded by their arguments, the byte array as its length 3 and the matrix as
        // its size 16.
        assertEquals(List.of("[3, 2, 1, 90, 5]", "[4, 3, 9, 16, 180, 6]"), events);
    }

    @Test
    public void publishNeedsRoomAndPreviewSendsSettingsMutesAndUnpublishes() throws Exception {
        engine.setVideoWidth(320);
        engine.setVideoHeight(240);
        engine.setFrameRate(10);
        engine.setBitrate(300000);
        engine.setVideoExternalCapture(true);
        engine.startPreview(0, renderer);
        engine.pushlish("cam");
        // Outside a room no peer connection results, so stats stay empty; the same holds in a room
        // while preview is stopped.
        assertTrue(stats().isEmpty());
        engine.stopPreview();
        join();
        engine.pushlish("cam");
        assertTrue(stats().isEmpty());
        publish("cam");
        awaitReceived("publish_jsep", "configure");
        assertTrue(serverOut.toString().contains("\"bitrate\":300000"));
        engine.muteLocalVideoStream(true);
        engine.muteLocalAudioStream(true);
        engine.pushlish("cam");
        Map<String, String> stats = stats();
        // Keys are the track id, a dot and the value name: video0 and audio0 are the ids
        // KkLocalMediaManager gives its tracks, and 320, 240 and 10 are the values set above.
        assertEquals("320 240 10 false false", stats.get("video0.width") + " " + stats.get("video0.height") + " "
                + stats.get("video0.frameRate") + " " + stats.get("video0.enabled") + " " + stats.get("audio0.enabled"));
        engine.unPushlish();
        // The last event must become an empty publishers list once the unpublish reaches the
        // server.
        until(() -> events.get(events.size() - 1).equals("publishers []"));
    }

    @Test
    public void subscribeRetriesUntilPublishedDrawsMutesAndUnsubscribes() throws Exception {
        join();
        engine.subscribe("late", renderer);
        // The subscribe comes before anyone publishes "late", so the engine must retry it.
        publish("late");
        assertFalse(received().contains("retry_subscribe"));
        // The retry is delayed; advancing the looper clock by one second releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitReceived("retry_subscribe", "subscribe_jsep", "subscribe");
        // Reflection reaches the private map of listeners, keyed by stream name, to get the
        // received stream.
        Field field = KkRTCEngine.class.getDeclaredField("mListenerPluginCallbackMap");
        field.setAccessible(true);
        MediaStream remote = ((Map<String, KkListenerPluginCallback>) field.get(engine)).get("late").mRemoteStream;
        assertSame(renderer, remote.videoTracks.get(0).renderers.get(0).callbacks);
        engine.muteRemoteVideoStream("late", true);
        engine.muteRemoteAudioStream("late", true);
        assertFalse(remote.videoTracks.get(0).enabled() || remote.audioTracks.get(0).enabled());
        engine.unSubscribe("late");
        awaitReceived("unsubscribe");
        engine.subscribe("late", renderer);
        engine.leaveRoom();
        // Subscribing again and then leaving must send a second unsubscribe.
        until(() -> Collections.frequency(received(), "unsubscribe") == 2 && received().contains("leave"));
    }
}
