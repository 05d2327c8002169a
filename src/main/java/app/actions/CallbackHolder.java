package app.actions;

import com.ixteren.mobile.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackHolder {
    public androidx.activity.k_2 callback;
    public int kind;
    public Object owner;
    public boolean enabled;
    public final CopyOnWriteArrayList cancellables;

    /**
     * cancellables is copy-on-write, so it can be iterated while entries are added or removed.
     */
    public CallbackHolder(boolean enabled) {
        this.enabled = enabled;
        cancellables = new CopyOnWriteArrayList<>();
    }

    /**
     * kind 0, owned by an activity, starts enabled. The fragment form is kind 1 and starts
     * disabled.
     */
    public CallbackHolder(MainActivity activity) {
        this(true);
        kind = 0;
        owner = activity;
    }

    public CallbackHolder(androidx.fragment.app.B_2 fragment) {
        this(false);
        kind = 1;
        owner = fragment;
    }
}
