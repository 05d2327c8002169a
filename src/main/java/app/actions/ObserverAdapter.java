package app.actions;

import androidx.lifecycle.A_2;

public final class ObserverAdapter implements A_2 {
    public final int kind;
    public final Object target;

    public ObserverAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void a(Object obj) {
        switch (this.kind) {
            case 0:
                u.e state = (u.e) obj;
                // Case 0 is the observer registered by IncomingCameraPreview.runWhenReady. State 5
                // triggers release, which unregisters it and runs the queued waiters.
                if (state.a == 5) {
                    ((IncomingCameraPreview) this.target).release();
                }
                return;
            default:
                ((n.x_2) this.target).j(obj);
                return;
        }
    }
}
