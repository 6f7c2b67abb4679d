/*
 * Runs a loopback WebSocket server on the port in the first argument, parsing each message as JSON
 * and dispatching on its type while holding the lock on the member map, which onClose locks too. A
 * connection gets a Member on its first message; join stores room and user and replies with the
 * room's publishers, publish_jsep answers the offer and sends the new list to the room, and
 * subscribe offers a publisher's stream or asks for a retry when nobody in the room publishes that
 * name. subscribe_jsep needs an earlier subscribe for the name; errors are only printed.
 */
package signal;

import static com.galmeto.engine.KkRTCServer.fromJsep;
import static com.galmeto.engine.KkRTCServer.message;
import static com.galmeto.engine.KkRTCServer.toJsep;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the signalling server on loopback (args: PORT): rooms, members, one stream each; prints what it receives. */
public class SignalServer extends WebSocketServer {
    private static class Member {
        String roomId, userId, url;
        MediaStream stream;
        final Map<String, PeerConnection> subscribers = new HashMap<>();
    }

    private final Map<WebSocket, Member> members = new HashMap<>();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();

    public SignalServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) {
        new SignalServer(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // Not on this: stop() holds it while the selector thread reports closes.
        synchronized (members) {
            System.out.println("received " + text);
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.getString("type");
            String name = msg.optString("streamName");
            Member me = members.computeIfAbsent(conn, c -> new Member());
            switch (type) {
                case "join":
                    me.roomId = msg.getString("roomId");
                    me.userId = msg.getString("userId");
                    conn.send(message("join"));
                    conn.send(publishers(me.roomId));
                    break;
                case "publish_jsep": {
                    PeerConnection pc = peerConnection(stream -> me.stream = stream);
                    pc.setRemoteDescription(null, fromJsep(msg.getJSONObject("jsep")));
                    pc.createAnswer(answer -> conn.send(message("publish_jsep", "jsep", toJsep(answer))), null);
                    me.url = msg.getString("url");
                    publishersTo(me.roomId);
                    break;
                }
                case "unpublish":
                    me.url = null;
                    me.stream = null;
                    conn.send(message(type));
                    publishersTo(me.roomId);
                    break;
                case "configure":
                    conn.send(message(type));
                    break;
                case "subscribe": {
                    Member publisher = find(me.roomId, name);
                    if (publisher == null) {
                        conn.send(message("retry_subscribe", "streamName", name));
                        break;
                    }
                    PeerConnection pc = peerConnection(stream -> { });
                    pc.addStream(publisher.stream);
                    pc.createOffer(offer -> conn.send(message("subscribe_jsep", "streamName", name, "jsep", toJsep(offer))), null);
                    me.subscribers.put(name, pc);
                    break;
                }
                case "subscribe_jsep":
                    me.subscribers.get(name).setRemoteDescription(null, fromJsep(msg.getJSONObject("jsep")));
                    conn.send(message("subscribe", "streamName", name));
                    break;
                case "unsubscribe":
                    me.subscribers.remove(name);
                    conn.send(message(type, "streamName", name));
                    break;
                case "leave":
                    conn.send(message(type));
                    onClose(conn, 0, type, false);
                    break;
                default:
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            System.out.println("error " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (members) {
            Member me = members.remove(conn);
            if (me != null) {
                publishersTo(me.roomId);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    private PeerConnection peerConnection(PeerConnection.Observer observer) {
        return factory.createPeerConnection(List.of(), new MediaConstraints(), observer);
    }

    private Member find(String roomId, String url) {
        for (Member m : members.values()) {
            if (roomId.equals(m.roomId) && url.equals(m.url)) {
                return m;
            }
        }
        return null;
    }

    private String publishers(String roomId) {
        JSONArray list = new JSONArray();
        for (Member m : members.values()) {
            if (roomId.equals(m.roomId) && m.url != null) {
                list.put(new JSONObject(Map.of("streamName", m.url, "userId", m.userId)));
            }
        }
        return new JSONObject(Map.of("type", "publishers", "publishers", list)).toString();
    }

    private void publishersTo(String roomId) {
        members.forEach((conn, m) -> {
            if (roomId.equals(m.roomId)) {
                conn.send(publishers(roomId));
            }
        });
    }
}
