// Set aside from src/main/java/app/actions/ServiceAdapter.java: the merged library callbacks (insets
// padding, Firebase component factories, CameraX surface provider, datatransport SQLite/encoder) that
// no app code reaches; the real Firebase, CameraX and datatransport libraries provide them. Not compiled.
public final class ServiceAdapter implements u.K_2, t1.d_2, J0.f_2, o1.a_2, z0.e, b0.i_2, k.a_2 {
    /**
     * kind selects which branch each interface method takes.
     */
    public final int kind;

    public ServiceAdapter(int i) {
        this.kind = i;
    }

    /**
     * The argument is ignored; this overload only sets kind 5.
     */
    public ServiceAdapter(J.l_2 ignored) {
        this(5);
    }

    @Override
    public b0.G_2 b(View view, b0.G_2 insets) {
        // The insets of type 7 are applied as the view's four paddings, and the insets are
        // returned unchanged.
        U.b_2 bars = insets.a.f(7);
        view.setPadding(bars.a, bars.b, bars.c, bars.d);
        return insets;
    }

    @Override
    public Object d(o1.n_2 task) {
        // Kind 7 yields 403; every other kind yields -1.
        switch (this.kind) {
            case 7:
                return 403;
            default:
                return -1;
        }
    }

    @Override
    public Object c(C0.p_2 container) {
        switch (this.kind) {
            case 3:
                return FirebaseInstallationsRegistrar.a(container);
            case 11:
                Set set = container.d(t1.p_2.a(N1.a_2.class));
                // N1.c.H is created lazily with a double check. The second read inside the class
                // lock stops two threads from each creating an instance.
                N1.c instance = N1.c.H;
                if (instance == null) {
                    synchronized (N1.c.class) {
                        instance = N1.c.H;
                        if (instance == null) {
                            instance = new N1.c(0);
                            N1.c.H = instance;
                        }
                    }
                }
                return new N1.b_2(set, instance);
            case 22:
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 23:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 24:
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            case 25:
                // static read; value unused
                t1.l_2 lazyExecutor = ExecutorsRegistrar.a;
                return u1.j_2.INSTANCE;
            case 26:
                return TransportRegistrar.c(container);
            case 27:
                return TransportRegistrar.b(container);
            default:
                return TransportRegistrar.a(container);
        }
    }

    public void f(u.Z_2 request) {
        // The texture buffer is sized to the request's width and height, then detached from any GL
        // context. It is wrapped in a Surface and handed back with the main executor.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.b.getWidth(), request.b.getHeight());
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.a(surface, f2.b_2.i(), new A.d_2(surface, 0, surfaceTexture));
    }

    @Override
    public Object apply_2(Object obj) {
        switch (this.kind) {
            case 6: {
                // The join keeps only contexts that have at least one event, and distinct removes
                // repeats. Columns 1–3 give the name, priority and extras.
                Cursor cursor = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
                ArrayList contexts;
                try {
                    contexts = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        A.j_2 builder = C0.i_2.a();
                        builder.y(cursor.getString(1));
                        builder.J = M0.a_2.b(cursor.getInt(2));
                        String extras = cursor.getString(3);
                        // Extras are stored as Base64 text, and a null column stays null.
                        builder.I = extras == null ? null : Base64.decode(extras, 0);
                        contexts.add(builder.a());
                    }
                } finally {
                    // The cursor is closed even if building a context throws.
                    cursor.close();
                }
                return contexts;
            }
            case 10:
                M1.e event = (M1.e) obj;
                A.j_2 encoder = L1.r_2.a;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    // If encoding throws IOException, the bytes already written are still
                    // returned.
                    encoder.g(event, byteArrayOutputStream);
                } catch (IOException unused) {
                }
                return byteArrayOutputStream.toByteArray();
            // Kinds other than 6 and 10 return null.
            default:
                return null;
        }
    }
}
