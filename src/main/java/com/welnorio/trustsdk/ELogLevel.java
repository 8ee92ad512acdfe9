package com.welnorio.trustsdk;

/** The possible log levels */
public enum ELogLevel {
    /**
     * Ordered from least to most verbose. Reordering the constants changes each one's ordinal().
     */
    NONE,
    ERROR,
    WARNING,
    INFO,
    DEBUG
}
