/*
 * Wraps a WebRTC session for an app: one shared engine holds a gateway server object, a local
 * media manager and a peer connection factory, plus per-stream listener callbacks and renderers
 * keyed by stream name. Calls must follow an order: initialize creates the factory, startPreview
 * begins capture, joinRoom connects the server, and only then can pushlish start a push, while
 * leaveRoom undoes the publish, the subscriptions and the connection. Server messages arrive in
 * the inner callbacks' onMessage, which forwards join, leave and publisher lists to the app's
 * event handler and routes answer JSON to the publisher or to the matching listener. Boolean flags
 * track each stage, so repeated startPreview, joinRoom and pushlish calls do nothing.
 */
package com.galmeto.engine;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.KkVideoRendererGui;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class KkRTCEngine {
    private static KkRTCEngine mInstance = null;
    /**
     * Returns the one shared engine and creates it on the first call. Later calls return that
     * instance and ignore their context, app ID and handler, but an empty or null app ID still
     * throws first. A null context returns null without touching the instance, and synchronization
     * keeps two threads from each building an engine.
     */
    public static synchronized KkRTCEngine createEngine(Context context, String appId,
                                                        IRtcEngineEventHandler handler) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("NEED TO use your App ID");
        }

        if (context == null) {
            return null;
        }

        if (mInstance == null) {
            mInstance = new KkRTCEngine(context, appId,handler);
        }

        return mInstance;
    }

    /**
     * Leaves the room if joined, which also unpublishes and unsubscribes, then drops the server
     * and clears the shared instance so the next createEngine builds a fresh engine. The factory
     * and local media are released only by uninit, which this method does not call.
     */
    public void destroyEngine(){
        if (mInstance != null) {
            leaveRoom();
            mKkRTCServer = null;
            mInstance = null;
            System.gc();
        }
    }

    public static final String TAG = "KkRTCEngine";
    private String mAppId;
    private int mRoomId;
    private int mUserId;
    private KkRTCServer mKkRTCServer;
    private KkLocalMediaManager mLocalMediaManager;

    /**
     * Renderer for each subscribed stream, keyed by stream name; filled by subscribe and emptied
     * by unSubscribe and leaveRoom.
     */
    private HashMap<String, VideoRenderer.Callbacks> mRemoteRendererMap = new HashMap<String, VideoRenderer.Callbacks>();
    /**
     * Listener per subscribed stream name; onMessage looks up subscribe_jsep and retry_subscribe
     * messages here by their streamName field, so a name with no entry is ignored.
     */
    private HashMap<String, KkListenerPluginCallback> mListenerPluginCallbackMap = new HashMap<String, KkListenerPluginCallback>();

    private Deque<VideoRenderer.Callbacks> availableRemoteRenderers = new ArrayDeque<>();

    /**
     * Stage flags for joined, previewing, publishing and having at least one subscription; each
     * public step checks them before acting.
     */
    private boolean mbJoinRoom = false;
    private boolean mbStartPreview = false;
    private boolean mbPublish = false;
    private boolean mbSubscribe = false;
    /**
     * Null before the first pushlish and after unPushlish; while it is null, publish_jsep messages
     * and stats requests are dropped.
     */
    private KkPublisherPluginCallback mPublisherCallback;
    private JSONArray mPublishers_array;
    private int mClientRole = 1;
    private IRtcEngineEventHandler mEventHandler;

    /**
     * Sink for frames the app supplies; set by initialize and used only while external video
     * capture is on.
     */
    private VideoCapturer.CapturerObserver mFrameObserver = null;
    private boolean mIsUseVideoExternalCapture = false;
    private boolean mIsUseAudioExternalCapture = false;
    private boolean mIsUseVideoExternalPlay = false;
    private boolean mIsUseAudioExternalPlay = false;

    /**
     * Created in initialize and disposed in uninit; startPreview and pushlish hand it on, so
     * initialize must run before them.
     */
    private PeerConnectionFactory mSessionFactory = null;
    /**
     * Default settings until configEngine replaces the object; the setters below change whichever
     * object is current, and the server URL is read from it on each query.
     */
    private KkRtcConfig mConfig = new KkRtcConfig();

    /**
     * Builds the callbacks, the gateway server that uses them and the local media manager. No peer
     * connection factory exists yet, so initialize must run before any media work.
     */
    public KkRTCEngine(Context context, String appId, final IRtcEngineEventHandler handler) {
        this.mAppId = appId;
        this.mEventHandler = handler;
        IKkGatewayCallbacks globalCallbacks = new JanusGlobalCallbacks();
        mKkRTCServer = new KkRTCServer(globalCallbacks);

        mLocalMediaManager = new KkLocalMediaManager(context);

        globalCallbacks.setManager(this);
    }

    /**
     * Answers the server's queries from engine fields at call time, so IDs set by joinRoom are
     * seen. Before joinRoom they read as "0". ICE servers are an empty list and the server URL is
     * the config's.
     */
    public class JanusGlobalCallbacks implements IKkGatewayCallbacks {
        private KkRTCEngine manager;

        @Override
        public void setManager(KkRTCEngine manager) {
            this.manager = manager;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public String getServerUrl() {
            return mConfig.getUrl();
        }

        @Override
        public String getRoomID() {
            return String.valueOf(mRoomId);
        }

        @Override
        public String getUserID() {
            return String.valueOf(mUserId);
        }

        @Override
        public String getAppID() {
            return mAppId;
        }

        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            return new ArrayList<>();
        }

        @Override
        public Boolean getIpv6Support() {
            return false;
        }


        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onMessage(JSONObject obj) {
            try {
                // A missing type field throws JSONException, which the catch below passes to
                // onCallbackError.
                final KkMessageType type = KkMessageType.fromString(obj.getString("type"));
                switch (type) {
                    case join: {
                        // The handler gets an empty channel name and zeros, not the room and user
                        // IDs passed to joinRoom.
                        mEventHandler.onJoinChannelSuccess("",0,0);
                        Log.d(TAG, "abc receivedNewMessage join");
                        break;
                    }

                    case leave: {
                        // Leave is reported with null as its argument.
                        mEventHandler.onLeaveChannel(null);
                        Log.d(TAG, "abc receivedNewMessage leave");
                        break;
                    }

                    case configure: {
                        Log.d(TAG, "abc receivedNewMessage configure");
                        break;
                    }

                    case keepalive: {
                        Log.d(TAG, "abc receivedNewMessage keepalive");
                        break;
                    }

                    case publishers: {
                        if(obj.has("publishers")){
                            // The list is stored on the engine before the app sees it; a message
                            // without a publishers field is only logged.
                            JSONArray pubs = obj.getJSONArray("publishers");
                            getRoomPublishers(pubs);
                            mEventHandler.onPublisherInRoom(pubs);
                        }
                        Log.d(TAG, "abc receivedNewMessage publishers");
                        break;
                    }

                    case publish_jsep: {
                        // The server's answer is applied to the current publisher and configure
                        // follows it; with no publisher the answer is dropped.
                        if(mPublisherCallback != null) {
                            mPublisherCallback.setRemoteDescription(obj);
                            mPublisherCallback.configure();
                        }
                        Log.d(TAG, "abc receivedNewMessage publish_jsep");
                        break;
                    }

                    case publish_ice: {
                        Log.d(TAG, "abc receivedNewMessage publish_ice");
                        break;
                    }

                    case unpublish: {
                        Log.d(TAG, "abc receivedNewMessage unpublish");
                        break;
                    }

                    case subscribe: {
                        Log.d(TAG, "abc receivedNewMessage subscribe");
                        break;
                    }

                    case subscribe_jsep: {
                        // A missing streamName field throws and ends in onCallbackError, and no
                        // listener is called.
                        String streamName = obj.getString("streamName");
                        KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(streamName);
                        if(listenerCallback != null) {
                            listenerCallback.subScribe_jsep(obj);
                        }
                        Log.d(TAG, "abc receivedNewMessage subscribe_jsep");
                        break;
                    }

                    case subscribe_ice: {
                        Log.d(TAG, "abc receivedNewMessage subscribe_ice");
                        break;
                    }

                    case unsubscribe: {
                        Log.d(TAG, "abc receivedNewMessage unsubscribe");
                        break;
                    }

                    case retry_subscribe: {
                        // retry the subscription for the stream after a one-second delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String streamName = obj.getString("streamName");
                                    // The lookup runs when the delay ends, so a stream
                                    // unsubscribed in the meantime is not retried.
                                    KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(streamName);
                                    if (listenerCallback != null) {
                                        listenerCallback.subScribe(streamName);
                                    }
                                    Log.d(TAG, "abc receivedNewMessage retry_subscribe");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                        break;
                    }

                    default : {break;}
                }
            }catch (JSONException ex){
                // onCallbackError below has an empty body, so a message that fails to parse is
                // dropped without notice.
                onCallbackError(ex.getMessage());
            }
        }

        @Override
        public void onCallbackError(String error) {

        }
    }

    /**
     * Stores the frame observer, asks the server to set up the media context with all three flags
     * true and the given EGL context, then creates the factory. The factory is created even when
     * setup returns false; with no server nothing is created and false is returned.
     */
    public boolean initialize(Context context, EGLContext eglContext, VideoCapturer.CapturerObserver frameObserver) {
        mFrameObserver = frameObserver;
        if(mKkRTCServer != null){
            boolean res = mKkRTCServer.initializeMediaContext(context, true, true, true, eglContext);
            mSessionFactory = new PeerConnectionFactory();
            return res;
        }
        return false;
    }

    /**
     * Setting the factory to null after disposing lets a later initialize create a new one and
     * makes a second uninit skip the dispose.
     */
    public void uninit() {
        if (mLocalMediaManager != null) {
            mLocalMediaManager.uninit();
        }

        if(mSessionFactory != null){
            mSessionFactory.dispose();
            mSessionFactory = null;
        }
    }

    public void configEngine(KkRtcConfig config) {
        mConfig = config;
    }

    public void startPreview(int camID, VideoRenderer.Callbacks localrender) {
        // Only a call made while not previewing starts capture; later calls are ignored, even with
        // another camera or renderer, until stopPreview.
        if (mLocalMediaManager != null && !mbStartPreview) {
            mLocalMediaManager.startMediaCapture(camID, localrender, mSessionFactory);
            mbStartPreview = true;
        }
    }

    /**
     * Ignored while in a room, and leaveRoom does not stop capture, so call this after leaving to
     * release the camera.
     */
    public void stopPreview() {
        if (mbJoinRoom) {
            return;
        }

        if (mLocalMediaManager != null && mbStartPreview) {
            mLocalMediaManager.stopMediaCapture();
            mbStartPreview = false;
        }
    }


    public void switchCamera(){
        if(mLocalMediaManager != null){
            mLocalMediaManager.switchCamera();
        }
    }

    public int getCurrentCameraId(){
        if(mLocalMediaManager != null){
            return mLocalMediaManager.getCurrentCameraId();
        }
        // -1 means no media manager exists.
        return -1;
    }

    /**
     * IDs are stored before connecting so the server's getRoomID and getUserID queries return
     * them. A second call while joined changes nothing, and with no server the joined flag stays
     * false.
     */
    public void joinRoom(int roomid,int userid) {
        if (mbJoinRoom) {
            return;
        }
        this.mRoomId = roomid;
        this.mUserId = userid;
        if(mKkRTCServer != null){
            mKkRTCServer.connect();
            mbJoinRoom = true;
        }
    }

    /**
     * Tears down in order: stop the push, unsubscribe every stream, tell the publisher to leave,
     * then destroy the server connection. unPushlish sets mPublisherCallback to null, so after a
     * real publish the leave call below is skipped; it runs only for a publisher that pushlish
     * created without pushing.
     */
    public void leaveRoom() {
        if (!mbJoinRoom) {
            return;
        }

        if (mbPublish) {
            unPushlish();
            mbPublish = false;
        }

        if (mbSubscribe) {
            // Each listener is asked to unsubscribe its own stream name before both maps are
            // emptied.
            for (String key : mListenerPluginCallbackMap.keySet()) {
                KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(key);
                if(listenerCallback != null){
                    listenerCallback.unSubscribe(key);
                }
            }
            mListenerPluginCallbackMap.clear();
            mRemoteRendererMap.clear();
            mbSubscribe = false;
        }

        if(mPublisherCallback != null){
            mPublisherCallback.leave();
        }

        if(mKkRTCServer != null){
            mKkRTCServer.destroy();
            // With no server the joined flag stays true.
            mbJoinRoom = false;
        }
    }

    /**
     * A new callback replaces the field unless one is pushing, even when the guard below blocks the
     * push. Pushing needs a joined room, a running preview and no current publish.
     */
    public void pushlish(String url) {
        if (!mbPublish) {
            mPublisherCallback = new KkPublisherPluginCallback(this, mSessionFactory);
        }
        if (mPublisherCallback != null && mbJoinRoom && mbStartPreview && !mbPublish) {
            mPublisherCallback.startPush(url);
            mbPublish = true;
        }
    }

    /**
     * Stops the push only when joined and publishing, but always drops the publisher, so the next
     * pushlish builds a new one.
     */
    public void unPushlish() {
        if (mPublisherCallback != null && mbJoinRoom && mbPublish) {
            mPublisherCallback.stopPush();
            mbPublish = false;
        }

        mPublisherCallback = null;
    }

    /**
     * No joined-room check is made here. A repeated stream name overwrites both stored entries
     * with the new listener and renderer.
     */
    public void subscribe(String streamName, VideoRenderer.Callbacks remoteRender) {
        KkListenerPluginCallback listenerCallback = new KkListenerPluginCallback(this, streamName, remoteRender);
        listenerCallback.subScribe(streamName);
        mListenerPluginCallbackMap.put(streamName, listenerCallback);

        mRemoteRendererMap.put(streamName, remoteRender);

        // The map holds at least one entry after the put, so this always sets the flag.
        if(mListenerPluginCallbackMap.size()>0){
            mbSubscribe = true;
        }
    }

    /**
     * An unknown name calls nothing and both removals do nothing; the flag clears only when the
     * last stream is gone.
     */
    public void unSubscribe(String streamName) {
        KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(streamName);
        if(listenerCallback != null){
            listenerCallback.unSubscribe(streamName);
        }

        mListenerPluginCallbackMap.remove(streamName);
        mRemoteRendererMap.remove(streamName);

        if(mListenerPluginCallbackMap.size()<=0){
            mbSubscribe = false;
        }
    }

    public void setVideoProfile() {

    }
    
    /**
     * Kept on the engine and in the current config; a later configEngine replaces the config and
     * this value with it.
     */
    public void setClientRole(int clientRole) {
        mClientRole = clientRole;
        mConfig.setClientRole(clientRole);
    }

    /**
     * Writes into the current config object, so a later configEngine call discards it.
     */
    public void setBitrate(int bitrate){
        mConfig.setBitrate(bitrate);
    }

    public void setVideoWidth(int width){
        mConfig.setVideoWidth(width);
    }

    public void setVideoHeight(int height){
        mConfig.setVideoHeight(height);
    }

    public void setFrameRate(int fps){
        mConfig.setFrameRate(fps);
    }

    /**
     * With external video capture the publisher performs the mute, so pushlish must have run
     * first; otherwise the local capture mutes.
     */
    public void muteLocalVideoStream(boolean muted) {
        if(mIsUseVideoExternalCapture){
            mPublisherCallback.muteLocalVideoStream(muted);
        }else{
            mLocalMediaManager.muteLocalVideoStream(muted);
        }
    }

    public void muteLocalAudioStream(boolean muted) {
        if(mIsUseVideoExternalCapture){
            mPublisherCallback.muteLocalAudioStream(muted);
        }else{
            mLocalMediaManager.muteLocalAudioStream(muted);
        }
    }

    /**
     * The stream must be subscribed, as the lookup result is used without a null check.
     */
    public void muteRemoteVideoStream(String streamName, boolean muted) {
        KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(streamName);
        listenerCallback.muteRemoteVideoStream(muted);
    }

    public void muteRemoteAudioStream(String streamName, boolean muted) {
        KkListenerPluginCallback listenerCallback = mListenerPluginCallbackMap.get(streamName);
        listenerCallback.muteRemoteAudioStream(muted);
    }

    /**
     * Receives statistics as name and value strings.
     */
    public interface KkStatObserver {
        void onRtcStat(Map<String, String> stats);
    }

    /**
     * Stats come only from the publisher; without one the observer is never called.
     */
    public void getRtcStats(KkStatObserver observer) {
        if(mPublisherCallback != null){
            mPublisherCallback.getStats(observer);
        }
    }

    /**
     * Local and remote views are built the same way from the canvas.
     */
    public VideoRenderer.Callbacks setupLocalVideo(VideoCanvas canvas) {
        return KkVideoRendererGui.create(canvas);
    }

    public VideoRenderer.Callbacks setupRemoteVideo(VideoCanvas canvas) {
        return KkVideoRendererGui.create(canvas);
    }

    public void registerPacketObserver() {
    }

    public void registerAudioFrameObserver() {
    }

    public void registerVideoFrameObserver() {
    }


    //custom
    public void setAudioExternalCapture(boolean value){
        mIsUseAudioExternalCapture = value;
    }

    public void setAudioExternalPlay(boolean value){
        mIsUseAudioExternalPlay = value;

    }

    public void setVideoExternalCapture(boolean value){
        mIsUseVideoExternalCapture = value;
    }

    public void setVideoExternalRender(boolean value){
        mIsUseVideoExternalPlay = value;
    }

    /**
     * Frames go straight to the observer given to initialize and only while external video capture
     * is on; otherwise they are dropped.
     */
    public void pushVideoByteData(byte[] data, int width, int height, int rotation, long timeStamp) {
        if(mFrameObserver != null && mIsUseVideoExternalCapture){
            mFrameObserver.onByteBufferFrameCaptured(data, width, height, rotation, timeStamp);
        }
    }

    /**
     * Texture form of the push; the OES texture ID and transform matrix pass through unchanged.
     */
    public void pushVideoTexture(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
        if(mFrameObserver != null && mIsUseVideoExternalCapture){
            mFrameObserver.onTextureFrameCaptured(width, height, oesTextureId, transformMatrix,rotation,timestamp);
        }
    }

    public void pushAudioData() {

    }


    public void getRoomPublishers(JSONArray array) {
        // Keeps the latest list from a publishers message; a later message replaces it.
        mPublishers_array = array;
    }

    public KkLocalMediaManager getLocalMediaManager(){
        return mLocalMediaManager;
    }

    public KkRTCServer getKkRTCServer() {
        return mKkRTCServer;
    }

    public KkRtcConfig getConfig(){
        return mConfig;
    }

    /**
     * Null before initialize and after uninit.
     */
    public PeerConnectionFactory getSessionFactory(){
        return mSessionFactory;
    }

}
