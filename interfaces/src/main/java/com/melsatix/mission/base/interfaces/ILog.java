package com.melsatix.mission.base.interfaces;

/**
 * Publishes log text under the hashtags that the logger follows. Without a hub, as for a service
 * used on its own, the text goes nowhere.
 */
public interface ILog extends ISend {
    default void logDebug(String text) {
        log("LogDebug", text);
    }

    default void logInfo(String text) {
        log("LogInfo", text);
    }

    default void logError(String text) {
        log("LogError", text);
    }

    private void log(String hashtag, String text) {
        if (getMessageHub() != null) {
            publish(hashtag, text);
        }
    }
}
