package org.webrtc;

/** Stand-in for WebRTC's StatsReport: one report of named values. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Lacks the type and timestamp that WebRTC's reports carry.
     */
    public final String id;
    public final Value[] values;

    public StatsReport(String id, Value[] values) {
        this.id = id;
        this.values = values;
    }
}
