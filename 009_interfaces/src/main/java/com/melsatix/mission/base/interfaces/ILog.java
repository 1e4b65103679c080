package com.melsatix.mission.base.interfaces;

/**
 * Publishes log text under the hashtags that the logger follows.
 */
public interface ILog extends ISend {
    default void logDebug(String text) {
        publish("LogDebug", text);
    }

    default void logInfo(String text) {
        publish("LogInfo", text);
    }

    default void logError(String text) {
        publish("LogError", text);
    }
}
