package com.adobe.air;

/**
 * Receives the Messages that a tool reports.
 */
public interface Listener {
    void message(Message message);
}
