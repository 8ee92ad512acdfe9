/*
 * Declares the contract for loading one named asset's full contents as bytes.
 */
package com.welnorio.trustsdk;

public abstract class AssetManagerAndroidJava {
    public abstract byte[] readAsset(String name);
}
