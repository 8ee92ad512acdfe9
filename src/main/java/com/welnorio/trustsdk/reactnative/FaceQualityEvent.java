/*
 * React Native event that carries a prepared face-quality map to JavaScript for one view tag.
 * dispatch forwards the map unchanged.
 */
package com.welnorio.trustsdk.reactnative;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event carrying face quality detection results
 */
public class FaceQualityEvent extends Event<FaceQualityEvent> {
    /**
     * Must match the registration name the view manager exports for this view.
     */
    public static final String EVENT_NAME = "onFaceQuality";

    private final WritableMap faceQuality;

    public FaceQualityEvent(int viewTag, WritableMap faceQuality) {
        super(viewTag);
        this.faceQuality = faceQuality;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), faceQuality);
    }
}
