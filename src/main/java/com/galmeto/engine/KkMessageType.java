package com.galmeto.engine;

/** Signalling message types, named as the "type" field carries them. */
public enum KkMessageType {
    join, leave, configure, keepalive, publishers, publish_jsep, publish_ice, unpublish,
    subscribe, subscribe_jsep, subscribe_ice, unsubscribe, retry_subscribe;

    public static KkMessageType fromString(String type) {
        return valueOf(type);
    }
}
