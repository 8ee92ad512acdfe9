/*
 * Immutable record of one log line: a timestamp string, an ELogLevel, a module name and a message
 * payload. The values are set once in the constructor and then only read.
 */
package com.welnorio.trustsdk;

/**
 * A single entry into the log
 *
 */
public final class LogEntry {
    final String timestamp;
    final ELogLevel level;
    final String moduleName;
    final String payload;

    /**
     * Stores the values as given. timestamp is a plain String, so its format is whatever the
     * caller supplies, and null values are accepted.
     */
    public LogEntry(
            String timestamp,
            ELogLevel level,
            String moduleName,
            String payload)
    {
        this.timestamp = timestamp;
        this.level = level;
        this.moduleName = moduleName;
        this.payload = payload;
    }

    /** The timestamp */
    public String getTimestamp() {
        return timestamp;
    }

    /** The log level */
    public ELogLevel getLevel() {
        return level;
    }

    /** The module name */
    public String getModuleName() {
        return moduleName;
    }

    /** The log message */
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // level prints as its enum name, for example DEBUG, and a null field prints as "null".
        return "LogEntry{" +
                "timestamp=" + timestamp +
                ",level=" + level +
                ",moduleName=" + moduleName +
                ",payload=" + payload +
                "}";
    }
}
