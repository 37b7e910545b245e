package com.zensavex.and.nzg.model;

/**
 * An event the game tracks, as the game sends it in JSON.
 */
public class GameTrack {
    private String eventName;

    public String getEventName() {
        return eventName;
    }
}
