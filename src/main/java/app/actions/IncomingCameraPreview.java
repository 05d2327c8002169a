package app.actions;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.lifecycle.LifecycleCamera;

import com.ixteren.mobile.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Camera preview for an incoming call with a snapshot overlay. Callbacks queued in waiters run
 * exactly once, when release first runs.
 */
public final class IncomingCameraPreview {
    public final MainActivity activity;
    public androidx.camera.lifecycle.d_2 cameraProvider;
    public u.L_2 cameraSelector;
    public boolean closed;
    public final FrameLayout container;
    public LifecycleCamera camera;
    public final J.l_2 previewView;
    public final ImageView snapshotView;
    public ObserverAdapter lifecycleObserver;
    public final ArrayList waiters;
    public final long startTime;
    public boolean pending;

    public IncomingCameraPreview(MainActivity activity) {
        this.activity = activity;
        this.container = new FrameLayout(activity);
        J.l_2 preview = new J.l_2(activity);
        preview.setImplementationMode(J.i_2.COMPATIBLE);
        preview.setScaleType(J.j_2.FILL_CENTER);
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
        int permission = S.b_2.a(activity, "android.permission.CAMERA");
        // Any nonzero permission result leaves the view hidden and already closed, so runWhenReady
        // runs callbacks immediately.
        if (permission != 0) {
            this.container.setVisibility(8);
            this.closed = true;
            return;
        }
        androidx.camera.lifecycle.d_2 provider = androidx.camera.lifecycle.d_2.g;
        P.l_2 future;
        // The provider future is created once under provider.a and shared by every later instance.
        synchronized (provider.a) {
            future = provider.b;
            if (future == null) {
                u.s_2 config = new u.s_2(activity);
                future = q1.b_2.f(new E.b_2(provider, 13, config));
                provider.b = future;
            }
        }
        androidx.camera.lifecycle.c providerCallback = new androidx.camera.lifecycle.c(0, activity);
        A0.b_2 transform = new A0.b_2(18, providerCallback);
        y.a_2 mainExecutor = f2.b_2.i();
        z.d_2 mapped = z.h_2.f(future, new R0.g_2(19, transform), mainExecutor);
        mapped.a(new E.d_2(this, 15, mapped), S.b_2.b(activity));
    }

    public final void release() {
        // The closed flag makes release run its work only once, so waiters never run twice.
        if (!this.closed) {
            this.closed = true;
            ObserverAdapter observer = this.lifecycleObserver;
            if (observer != null) {
                LifecycleCamera cam = this.camera;
                if (cam != null) {
                    w.N_2 cameraInfo = cam.c.p;
                    if (cameraInfo != null) {
                        androidx.lifecycle.x_2 stateLiveData = cameraInfo.a.a();
                        if (stateLiveData != null) {
                            stateLiveData.i(observer);
                        }
                    }
                }
            }
            this.lifecycleObserver = null;
            ArrayList waiters = this.waiters;
            Iterable callbacks = S1.d_2.N(waiters);
            // The list is emptied before the callbacks run; they iterate the collection returned
            // by S1.d_2.N.
            waiters.clear();
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                ((Z1.a_2) iterator.next()).a();
            }
        }
    }

    public final void runWhenReady(Z1.a_2 callback) {
        // After release, callbacks run at once instead of being queued.
        if (this.closed) {
            callback.a();
            return;
        }
        this.waiters.add(callback);
        // Only the first call starts shutdown; later calls just queue and wait for release.
        if (this.pending) {
            return;
        }
        this.pending = true;
        LifecycleCamera cam = this.camera;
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
        u.L_2 selector = this.cameraSelector;
        if (selector != null) {
            androidx.camera.lifecycle.d_2 provider = this.cameraProvider;
            if (provider != null) {
                provider.f(selector);
            }
        }
        ObserverAdapter observer = new ObserverAdapter(0, this);
        this.lifecycleObserver = observer;
        // Shutdown completes when this observer sees the closing camera state and calls release.
        cam.c.p.a.a().f(observer);
    }
}
