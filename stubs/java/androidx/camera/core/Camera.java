// Stand-in for CameraX's Camera (androidx.camera.core): the handle bindToLifecycle returns. The
// callers only keep it, so it has no members.
package androidx.camera.core;

public interface Camera {
}
