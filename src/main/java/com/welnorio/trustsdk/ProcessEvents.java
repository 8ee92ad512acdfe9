package com.welnorio.trustsdk;

/**
 * Interface for allowing the user to process events coming from the module
 *
 */
public abstract class ProcessEvents
{
    /**
     * When the user has completed processing the data and has results to send
     * back the user interface
     *
     * @param json The json object which will be dependent on the module
     */
    public abstract void onProcessComplete(String json);
}
