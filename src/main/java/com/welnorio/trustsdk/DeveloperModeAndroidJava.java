/*
 * Declares a single yes-or-no query for whether developer options are on.
 */
package com.welnorio.trustsdk;

public abstract class DeveloperModeAndroidJava {

    public abstract boolean isDeveloperModeEnabled();
}
