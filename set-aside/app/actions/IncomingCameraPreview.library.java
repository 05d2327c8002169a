// Set aside from src/main/java/app/actions/IncomingCameraPreview.java: the lines of its inlined, obfuscated library code
// (Play Billing x0.*/play_billing, CameraX provider and camera-state internals) that calls to the real
// com.android.billingclient / androidx.camera API replaced there. Not compiled; kept for reference.
import androidx.camera.lifecycle.LifecycleCamera;
    public androidx.camera.lifecycle.d_2 cameraProvider;
    public u.L_2 cameraSelector;
    public LifecycleCamera camera;
    public final J.l_2 previewView;
        J.l_2 preview = new J.l_2(activity);
        preview.setImplementationMode(J.i_2.COMPATIBLE);
        preview.setScaleType(J.j_2.FILL_CENTER);
        int permission = S.b_2.a(activity, "android.permission.CAMERA");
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
        androidx.camera.lifecycle.c providerCallback = new androidx.camera.lifecycle.c(0, activity);
        A0.b_2 transform = new A0.b_2(18, providerCallback);
        y.a_2 mainExecutor = f2.b_2.i();
        z.d_2 mapped = z.h_2.f(future, new R0.g_2(19, transform), mainExecutor);
        mapped.a(new E.d_2(this, 15, mapped), S.b_2.b(activity));
                LifecycleCamera cam = this.camera;
                    w.N_2 cameraInfo = cam.c.p;
                    if (cameraInfo != null) {
                        androidx.lifecycle.x_2 stateLiveData = cameraInfo.a.a();
                        if (stateLiveData != null) {
                            stateLiveData.i(observer);
                        }
                    }
            Iterable callbacks = S1.d_2.N(waiters);
            // The list is emptied before the callbacks run; they iterate the collection returned
            // by S1.d_2.N.
                ((Z1.a_2) iterator.next()).a();
    public final void runWhenReady(Z1.a_2 callback) {
            callback.a();
        LifecycleCamera cam = this.camera;
        u.L_2 selector = this.cameraSelector;
            androidx.camera.lifecycle.d_2 provider = this.cameraProvider;
                provider.f(selector);
        cam.c.p.a.a().f(observer);
