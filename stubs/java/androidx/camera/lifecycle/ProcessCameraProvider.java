// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): one per process, got
// through an already-done future. Bound use cases run until unbindAll or until their lifecycle
// is destroyed; front and back camera show the same scene. Call on the main thread, as CameraX
// asks.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCameraDevice;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final Set<LifecycleOwner> watched = new HashSet<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        if (watched.add(lifecycleOwner)) {
            lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    synchronized (this) {
                        watched.remove(owner);
                        unbind(owner);
                    }
                }
            });
        }
        for (UseCase useCase : useCases) {
            // A use case that is already bound stays with its first owner and the call goes on;
            // CameraX throws when the use case is bound to a different lifecycle.
            if (!bound.containsKey(useCase)) {
                bound.put(useCase, lifecycleOwner);
                // Starts at once, whatever the lifecycle state; CameraX runs bound use cases only
                // while the lifecycle is at least STARTED and stops them on ON_STOP.
                StandInCameraDevice.start(useCase);
            }
        }
        return new Camera() {
        };
    }

    public synchronized void unbindAll() {
        unbind(null);
    }

    /** Unbinds the use cases bound to {@code owner}, or all when it is null. */
    private void unbind(LifecycleOwner owner) {
        List<UseCase> stopping = new ArrayList<>();
        for (Map.Entry<UseCase, LifecycleOwner> entry : bound.entrySet()) {
            if (owner == null || entry.getValue() == owner) stopping.add(entry.getKey());
        }
        for (UseCase useCase : stopping) {
            bound.remove(useCase);
            StandInCameraDevice.stop(useCase);
        }
    }
}
