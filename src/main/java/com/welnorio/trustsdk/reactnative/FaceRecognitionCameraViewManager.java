/*
 * Exposes FaceRecognitionCameraViewNative to React Native under REACT_CLASS. Each created view
 * gets its own CameraAndroidNative, and four props are routed to view methods. It also exports
 * onFaceQuality as a direct event, so JavaScript can subscribe with a prop of the same name.
 */
package com.welnorio.trustsdk.reactnative;

import com.welnorio.trustsdk.CameraAndroidNative;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class FaceRecognitionCameraViewManager extends SimpleViewManager<FaceRecognitionCameraViewNative> {

    public static final String REACT_CLASS = "FaceRecognitionCameraViewNative";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FaceRecognitionCameraViewNative createViewInstance(ThemedReactContext reactContext) {
        FaceRecognitionCameraViewNative view = new FaceRecognitionCameraViewNative(reactContext);
        // Attach the native camera interface to the view
        CameraAndroidNative cameraNative = CameraAndroidNative.create();
        view.setCameraNative(cameraNative);
        return view;
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(FaceRecognitionCameraViewNative view, String cameraType) {
        // A null or cleared cameraType falls back to front.
        view.setCameraFacing(cameraType != null ? cameraType : "front");
    }

    @ReactProp(name = "isActive")
    public void setIsActive(FaceRecognitionCameraViewNative view, boolean isActive) {
        // true starts and false stops the view on every update of this prop.
        if (isActive) {
            view.start();
        } else {
            view.stop();
        }
    }

    @ReactProp(name = "sendFramesToNative")
    public void setSendFramesToNative(FaceRecognitionCameraViewNative view, boolean sendFramesToNative) {
        view.setSendFramesToNative(sendFramesToNative);
    }

    @ReactProp(name = "analysisMode")
    public void setAnalysisMode(FaceRecognitionCameraViewNative view, String analysisMode) {
        view.setAnalysisMode(analysisMode);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // registrationName equals EVENT_NAME, which FaceQualityEvent also reports, so dispatched
        // events reach the onFaceQuality prop.
        return MapBuilder.<String, Object>builder()
                .put(FaceQualityEvent.EVENT_NAME, MapBuilder.of("registrationName", FaceQualityEvent.EVENT_NAME))
                .build();
    }
}
