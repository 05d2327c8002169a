/*
 * Shows a live front-camera preview in a FrameLayout during an incoming call, then tears it down
 * while keeping the last frame visible. The constructor checks camera permission and binds the
 * camera provider asynchronously. runWhenReady queues callbacks, freezes the current frame into
 * snapshotView, unbinds the preview and watches the camera state. When the camera reports CLOSED,
 * release marks the preview closed and runs each queued callback once. Once closed is set, bind
 * does nothing and runWhenReady runs callbacks at once.
 */
package app.actions;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.functions.Function0;

import com.ixteren.mobile.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class IncomingCameraPreview {
    public final MainActivity activity;
    public ProcessCameraProvider cameraProvider;
    public Preview previewUseCase;
    /**
     * Set when release runs or the permission is missing, and never cleared.
     */
    public boolean closed;
    public final FrameLayout container;
    public Camera camera;
    public final PreviewView previewView;
    public final ImageView snapshotView;
    public ObserverAdapter lifecycleObserver;
    /**
     * Function0 callbacks queued by runWhenReady until release runs them.
     */
    public final ArrayList waiters;
    public final long startTime;
    /**
     * True once runWhenReady has started a teardown, so later calls only queue their callback.
     */
    public boolean pending;

    public IncomingCameraPreview(MainActivity activity) {
        this.activity = activity;
        this.container = new FrameLayout(activity);
        PreviewView preview = new PreviewView(activity);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        preview.setBackgroundColor(Color.BLACK);
        this.previewView = preview;
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(View.GONE);
        this.snapshotView = imageView;
        this.waiters = new ArrayList();
        this.startTime = SystemClock.elapsedRealtime();
        this.container.setTag("nativeIncomingCamera");
        this.container.addView(this.previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The snapshot view is added last, so when visible it covers the live preview.
        this.container.addView(this.snapshotView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int permission = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");
        // Without the camera permission the view is left hidden and already closed, so
        // runWhenReady runs callbacks immediately.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            this.container.setVisibility(View.GONE);
            this.closed = true;
            return;
        }
        // The shared camera provider is bound on the main thread once it is ready.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
        future.addListener(() -> bind(future), ContextCompat.getMainExecutor(activity));
    }

    /**
     * Shows the front camera while the call rings. A preview already given up (closed or waiting
     * to close) is not bound; a device without a usable camera hides the view and releases.
     */
    private void bind(ListenableFuture<ProcessCameraProvider> future) {
        if (this.closed || this.pending) {
            return;
        }
        try {
            // The listener runs only after the future completes, so get() returns without waiting,
            // and a failed future throws here and lands in the catch.
            ProcessCameraProvider provider = future.get();
            Preview useCase = new Preview.Builder().build();
            useCase.setSurfaceProvider(this.previewView.getSurfaceProvider());
            this.cameraProvider = provider;
            this.previewUseCase = useCase;
            // Binding to the activity ties the camera to its lifecycle, and camera stays null if
            // this throws, which runWhenReady then treats as having no camera.
            this.camera = provider.bindToLifecycle(this.activity, CameraSelector.DEFAULT_FRONT_CAMERA, useCase);
        } catch (Exception noCamera) {
            this.previewUseCase = null;
            this.container.setVisibility(View.GONE);
            release();
        }
    }

    public final void release() {
        // The closed check makes release run only once: a second call neither unregisters anything
        // nor reruns callbacks.
        if (!this.closed) {
            this.closed = true;
            ObserverAdapter observer = this.lifecycleObserver;
            if (observer != null) {
                Camera cam = this.camera;
                if (cam != null) {
                    cam.getCameraInfo().getCameraState().removeObserver(observer);
                }
            }
            this.lifecycleObserver = null;
            Iterable callbacks = new ArrayList(waiters);
            // The list is emptied before the callbacks run; they iterate a copy of it.
            waiters.clear();
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                ((Function0) iterator.next()).invoke();
            }
        }
    }

    public final void runWhenReady(Function0 callback) {
        if (this.closed) {
            callback.invoke();
            return;
        }
        this.waiters.add(callback);
        // A teardown is already running, so this callback just waits in the list with the others.
        if (this.pending) {
            return;
        }
        this.pending = true;
        Camera cam = this.camera;
        // Example: runWhenReady called before bind has run finds camera null, hides the view and
        // releases at once, and bind later sees closed and returns.
        if (cam == null) {
            container.setVisibility(View.GONE);
            release();
            return;
        }
        // getBitmap returns null when the preview has no frame to copy, and then no snapshot is
        // shown.
        Bitmap last = this.previewView.getBitmap();
        if (last != null) {
            snapshotView.setImageBitmap(last);
            snapshotView.setVisibility(View.VISIBLE);
        }
        // Without a frozen frame the whole container is hidden instead of leaving a blank preview
        // on screen.
        if (snapshotView.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.GONE);
        }
        Preview useCase = this.previewUseCase;
        if (useCase != null) {
            ProcessCameraProvider provider = this.cameraProvider;
            if (provider != null) {
                // Unbinding stops the preview, and the observer registered next calls release once
                // the camera reports CLOSED, which runs the queued callbacks.
                provider.unbind(useCase);
            }
        }
        ObserverAdapter observer = new ObserverAdapter(0, this);
        this.lifecycleObserver = observer;
        // With the activity as lifecycle owner, the observer gets state updates only while the
        // activity is at least started.
        cam.getCameraInfo().getCameraState().observe(this.activity, observer);
    }
}
