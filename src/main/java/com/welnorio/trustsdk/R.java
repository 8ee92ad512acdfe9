package com.welnorio.trustsdk;

/** A container for SDK identifiers */
public final class R {
    private R() {}  // prevent instantiation
}
