package app.actions;

import android.graphics.Bitmap;
import android.os.SystemClock;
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

/**
 * Camera preview for an incoming call with a snapshot overlay. Callbacks queued in waiters run
 * exactly once, when release first runs.
 */
public final class IncomingCameraPreview {
    public final MainActivity activity;
    public ProcessCameraProvider cameraProvider;
    public Preview cameraSelector;
    public boolean closed;
    public final FrameLayout container;
    public Camera camera;
    public final PreviewView previewView;
    public final ImageView snapshotView;
    public ObserverAdapter lifecycleObserver;
    public final ArrayList waiters;
    public final long startTime;
    public boolean pending;

    public IncomingCameraPreview(MainActivity activity) {
        this.activity = activity;
        this.container = new FrameLayout(activity);
        PreviewView preview = new PreviewView(activity);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        // Opaque black background behind the preview.
        preview.setBackgroundColor(-16777216);
        this.previewView = preview;
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(8);
        this.snapshotView = imageView;
        this.waiters = new ArrayList();
        this.startTime = SystemClock.elapsedRealtime();
        this.container.setTag("nativeIncomingCamera");
        this.container.addView(this.previewView, new FrameLayout.LayoutParams(-1, -1));
        this.container.addView(this.snapshotView, new FrameLayout.LayoutParams(-1, -1));
        int permission = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");
        // Any nonzero permission result leaves the view hidden and already closed, so runWhenReady
        // runs callbacks immediately.
        if (permission != 0) {
            this.container.setVisibility(8);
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
            ProcessCameraProvider provider = future.get();
            Preview useCase = new Preview.Builder().build();
            useCase.setSurfaceProvider(this.previewView.getSurfaceProvider());
            this.cameraProvider = provider;
            this.cameraSelector = useCase;
            this.camera = provider.bindToLifecycle(this.activity, CameraSelector.DEFAULT_FRONT_CAMERA, useCase);
        } catch (Exception noCamera) {
            this.cameraSelector = null;
            this.container.setVisibility(8);
            release();
        }
    }

    public final void release() {
        // The closed flag makes release run its work only once, so waiters never run twice.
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
            ArrayList waiters = this.waiters;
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
        // After release, callbacks run at once instead of being queued.
        if (this.closed) {
            callback.invoke();
            return;
        }
        this.waiters.add(callback);
        // Only the first call starts shutdown; later calls just queue and wait for release.
        if (this.pending) {
            return;
        }
        this.pending = true;
        Camera cam = this.camera;
        FrameLayout layout = this.container;
        // No camera bound: there is nothing to wait for, so hide and release now, which also runs
        // this callback.
        if (cam == null) {
            layout.setVisibility(8);
            release();
            return;
        }
        // The last frame is frozen in snapshotView so the view does not go blank while the camera
        // closes. Without a frame or visible snapshot, the container is hidden.
        Bitmap last = this.previewView.getBitmap();
        ImageView imageView = this.snapshotView;
        if (last != null) {
            imageView.setImageBitmap(last);
            imageView.setVisibility(0);
        }
        if (imageView.getVisibility() != 0) {
            layout.setVisibility(8);
        }
        Preview selector = this.cameraSelector;
        if (selector != null) {
            ProcessCameraProvider provider = this.cameraProvider;
            if (provider != null) {
                provider.unbind(selector);
            }
        }
        ObserverAdapter observer = new ObserverAdapter(0, this);
        this.lifecycleObserver = observer;
        // Shutdown completes when this observer sees the closing camera state and calls release.
        cam.getCameraInfo().getCameraState().observe(this.activity, observer);
    }
}
