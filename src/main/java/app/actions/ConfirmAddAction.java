package app.actions;

import android.os.Handler;

import com.ixteren.mobile.FamilyLocationService;

import kotlin.jvm.functions.Function0;

/** Builds a value on first use; the kind says which. */
public final class ConfirmAddAction implements Function0<Handler> {
    public final Object target;
    public final int kind;

    public ConfirmAddAction(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Handler invoke() {
        switch (this.kind) {
            case 0:
                // The family location service's handler, on its own location thread.
                return new Handler(((FamilyLocationService) this.target).handlerThread.getLooper());
            default:
                throw new IllegalArgumentException("kind " + this.kind);
        }
    }
}
