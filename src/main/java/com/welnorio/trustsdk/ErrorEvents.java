package com.welnorio.trustsdk;

// Used by C++ to talk back to Java.
public abstract class ErrorEvents
{
    /**
     * Implemented in Java and called from native code, with the name of the module that raised the
     * error.
     */
    public abstract void onError(String moduleName, String errorMessage);
}
