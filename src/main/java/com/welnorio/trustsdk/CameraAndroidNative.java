/*
 * Wraps a native camera consumer behind a Java handle: create() obtains the proxy from native
 * code, setJavaInterface gives that object the Java camera controller, and the two frame methods
 * push image bytes into it. Each call checks the destroyed flag first, then passes the handle
 * along with its arguments. After release, every call fails with an AssertionError.
 */
package com.welnorio.trustsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraAndroidNative {

    public abstract void setJavaInterface(CameraAndroidJava java_interface);

    /**
     * CameraAndroidJavaImpl calls this with the JPEG-encoded bytes of each front-camera frame and
     * its width and height, plus false for both the face and quality flags and zero for all four
     * bounding-box values.
     */
    public abstract void onFrameAvailableWithQuality(byte[] frame_data, int frame_width, int frame_height, boolean has_face, boolean is_good_quality, int bounding_box_x, int bounding_box_y, int bounding_box_width, int bounding_box_height);

    /**
     * Takes frame bytes with their size and a rotation in degrees, without the face, quality and
     * box fields of the other frame call.
     */
    public abstract void onDocumentFrameAvailable(byte[] frame_data, int frame_width, int frame_height, int rotation_degrees);

    public static CameraAndroidNative create() {
        return CppProxy.create();
    }

    private static final class CppProxy extends CameraAndroidNative {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle would point at no native object, so construction is refused.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /** @noinspection deprecation */
        @SuppressWarnings({ "deprecation", "removal" })
        public void _djinni_private_destroy() {
            // getAndSet lets only the first of an explicit release and finalize reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                nativeDestroy(this.nativeRef);
            }
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setJavaInterface(CameraAndroidJava java_interface) {
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            native_setJavaInterface(this.nativeRef, java_interface);
        }

        private native void native_setJavaInterface(long _nativeRef, CameraAndroidJava java_interface);

        @Override
        public void onFrameAvailableWithQuality(byte[] frame_data, int frame_width, int frame_height, boolean has_face, boolean is_good_quality, int bounding_box_x, int bounding_box_y, int bounding_box_width, int bounding_box_height) {
            // When called from CameraAndroidJavaImpl, this runs on its single analysis thread, not
            // on the main thread.
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            native_onFrameAvailableWithQuality(this.nativeRef, frame_data, frame_width, frame_height, has_face, is_good_quality, bounding_box_x, bounding_box_y, bounding_box_width, bounding_box_height);
        }

        private native void native_onFrameAvailableWithQuality(long _nativeRef, byte[] frame_data, int frame_width, int frame_height, boolean has_face, boolean is_good_quality, int bounding_box_x, int bounding_box_y, int bounding_box_width, int bounding_box_height);

        @Override
        public void onDocumentFrameAvailable(byte[] frame_data, int frame_width, int frame_height, int rotation_degrees) {
            if (this.destroyed.get()) {
                throw new java.lang.AssertionError("trying to use a destroyed object");
            }
            native_onDocumentFrameAvailable(this.nativeRef, frame_data, frame_width, frame_height, rotation_degrees);
        }

        private native void native_onDocumentFrameAvailable(long _nativeRef, byte[] frame_data, int frame_width, int frame_height, int rotation_degrees);

        public static native CameraAndroidNative create();

        private native void nativeDestroy(long nativeRef);
    }
}
