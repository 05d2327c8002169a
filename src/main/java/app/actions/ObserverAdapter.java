package app.actions;

import androidx.camera.core.CameraState;
import androidx.lifecycle.Observer;

public final class ObserverAdapter implements Observer<Object> {
    public final int kind;
    public final Object target;

    public ObserverAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0:
            default:
                CameraState state = (CameraState) value;
                // Case 0 is the observer registered by IncomingCameraPreview.runWhenReady. The
                // closed camera triggers release, which unregisters it and runs the queued waiters.
                if (state.getType() == CameraState.Type.CLOSED) {
                    ((IncomingCameraPreview) this.target).release();
                }
                return;
        }
    }
}
