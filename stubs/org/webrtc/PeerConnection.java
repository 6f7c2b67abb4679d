package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's PeerConnection, no media or ICE: SDP is one "m=kind stream track direction" per track. */
public class PeerConnection {
    public interface Observer {
        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Calls the observer synchronously with text SDP, one line per local track; WebRTC answers
     * asynchronously with real SDP.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : tracks(stream)) {
                sdp.append("m=").append(track.kind()).append(' ').append(stream.label()).append(' ')
                        .append(track.id()).append(" sendonly\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = remoteDescription.description.replace("sendonly", "#").replace("recvonly", "sendonly");
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.replace("#", "recvonly")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // No transport to set up.
    }

    /**
     * Fires onAddStream synchronously inside this call, with a new stream each time; WebRTC fires
     * it later on its own thread.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        MediaStream stream = null;
        for (String line : sdp.description.split("\r\n")) {
            String[] m = line.split(" ");
            if (!line.startsWith("m=") || line.endsWith(" recvonly")) {
                continue;
            }
            if (stream == null) {
                stream = new MediaStream(m[1]);
            }
            if (m[0].equals("m=video")) {
                stream.addTrack(new VideoTrack(m[2], null));
            } else {
                stream.addTrack(new AudioTrack(m[2]));
            }
        }
        if (stream != null) {
            observer.onAddStream(stream);
        }
    }

    /** One report per local track: kind, enabled, and a video source's output format. */
    public boolean getStats(StatsObserver statsObserver) {
        List<StatsReport> reports = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : tracks(stream)) {
                List<StatsReport.Value> values = new ArrayList<>(List.of(new StatsReport.Value("kind", track.kind()),
                        new StatsReport.Value("enabled", "" + track.enabled())));
                VideoSource source = track instanceof VideoTrack ? ((VideoTrack) track).source : null;
                if (source != null) {
                    values.add(new StatsReport.Value("width", "" + source.width));
                    values.add(new StatsReport.Value("height", "" + source.height));
                    values.add(new StatsReport.Value("frameRate", "" + source.fps));
                }
                reports.add(new StatsReport(track.id(), values.toArray(new StatsReport.Value[0])));
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /**
     * Only forgets the local streams; WebRTC also tears down its transports.
     */
    public void close() {
        localStreams.clear();
    }

    private static List<MediaStreamTrack> tracks(MediaStream stream) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.videoTracks);
        tracks.addAll(stream.audioTracks);
        return tracks;
    }
}
