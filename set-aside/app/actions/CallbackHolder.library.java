// Set aside from src/main/java/app/actions/CallbackHolder.java: the copy of androidx.activity's
// OnBackPressedCallback fields and the fragment form (FragmentManager's own back callback, kind 1)
// that no app code reaches; the real OnBackPressedCallback provides them. Not compiled.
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

    public CallbackHolder(androidx.fragment.app.B_2 fragment) {
        this(false);
        kind = 1;
        owner = fragment;
    }
