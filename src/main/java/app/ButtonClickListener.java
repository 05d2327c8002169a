package app;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Buttons of the voice setup screen; kind 2 runs the step it was given. */
public final class ButtonClickListener implements View.OnClickListener {
    public final Function0<?> action;
    public final int kind;

    public ButtonClickListener(Function0<?> action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default:
                action.invoke();
                return;
        }
    }
}
