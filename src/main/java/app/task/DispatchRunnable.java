package app.task;

/**
 * Jobs run on a worker thread or the UI thread. kind selects the job; the roles of target and
 * payload depend on it.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 16: {
                // IxteRen: camera or microphone asked by the page (WebRTC). Only an app page gets
                // them, and only what the app holds; missing permissions are asked for first and
                // the request is decided again with the answer.
                com.ixteren.mobile.MainActivity activity = (com.ixteren.mobile.MainActivity) this.target;
                android.webkit.PermissionRequest request = (android.webkit.PermissionRequest) this.payload;
                if (activity.isClosing() || !util.UpdateResolver.isAppUrl(String.valueOf(request.getOrigin()))) {
                    request.deny();
                    return;
                }
                java.util.List<String> granted = new java.util.ArrayList<>();
                java.util.List<String> missing = new java.util.ArrayList<>();
                for (String resource : request.getResources()) {
                    String permission = android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? "android.permission.CAMERA"
                            : android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? "android.permission.RECORD_AUDIO" : null;
                    if (permission == null) {
                        continue;
                    }
                    if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        granted.add(resource);
                    } else {
                        missing.add(permission);
                    }
                }
                if (!missing.isEmpty() && activity.pendingPermissionRequest != request) {
                    activity.pendingPermissionRequest = request;
                    androidx.core.app.ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), activity.mediaRequestCode);
                    return;
                }
                if (activity.pendingPermissionRequest == request) {
                    activity.pendingPermissionRequest = null;
                }
                if (granted.isEmpty()) {
                    request.deny();
                } else {
                    request.grant(granted.toArray(new String[0]));
                }
                return;
            }
            case 11: {
                // Job 6142: the periodic update check; TaskRunner kind 8 then finishes the job on
                // the main thread.
                com.ixteren.mobile.AppUpdateJobService service = (com.ixteren.mobile.AppUpdateJobService) this.target;
                kotlin.jvm.internal.Ref.BooleanRef reschedule = new kotlin.jvm.internal.Ref.BooleanRef();
                try {
                    app.actions.UpdateManager.checkForUpdate(service, true);
                } catch (Exception failed) {
                    // A stop from onStopJob already asked the system to run the job again.
                    if (failed instanceof InterruptedException || Thread.currentThread().isInterrupted()) return;
                    app.actions.UpdateManager.setStatus(service, app.actions.UpdateManager.failureMessage(failed));
                }
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .post(new TaskRunner(service, this.payload, reschedule, 8));
                return;
            }
            case 17:
                // The outgoing ring of this call id has played its time.
                ((app.actions.ToneController) this.target).stopForId((String) this.payload);
                return;
            case 13:
                // Family location: uploads one fix (target the service, payload the Location).
                family.FamilyTrackingStarter.upload((com.ixteren.mobile.FamilyLocationService) this.target,
                        (android.location.Location) this.payload);
                return;
            case 14:
                // Family location: tells the server the share stopped (target shareId, payload token).
                family.FamilyTrackingStarter.stop((String) this.target, (String) this.payload);
                return;
            default:
                return;
        }
    }
}
