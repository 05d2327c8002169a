// Set aside from src/main/java/app/guard/ServiceAdapter.java: the library internals merged into
// that class (Play Billing mapping, Firebase components, datatransport scheduling, CameraX and
// gesture setup, profile installer diagnostics) that no app code reaches. Not compiled; kept for reference.
package app.guard;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ViewConfiguration;

import com.google.android.gms.internal.play_billing.w1;
import com.google.firebase.components.ComponentRegistrar;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import app.camera.CameraSession;
import app.characteristics.CameraTraits;
import app.components.NamedFactory;
import app.executor.OrderedExecutor;
import app.executor.TaskRunner;
import app.gesture.GestureHandler;
import app.holder.StateHolder;
import app.install.InstallListener;
import app.mapping.ValueMapper;
import app.profile.DiagnosticsListener;
import app.registry.RegisteredComponent;
import app.runnables.IndexedTask;
import app.scheduling.JobFlag;
import app.scheduling.PriorityPolicy;
import app.scheduling.SchedulingConfig;
import app.tasks.TaskUtils;
import app.time.TimeSource;
import app.tracking.StateTracker;
import app.transport.InstanceSource;
import app.transport.SendPriority;

/**
 * One adapter class covers several unrelated roles (value mapping, wall-clock time,
 * scheduling-config supply, profile-installer diagnostics), and the int passed to a constructor
 * picks the branch where a method depends on it.
 */
public class ServiceAdapter implements ValueMapper, DiagnosticsListener, TimeSource, InstanceSource, InstallListener {
    public static ServiceAdapter instance;
    /**
     * Set once per instance. Apply reads it, and the gesture and camera constructors fix it at 2
     * and 12 themselves instead of taking it as an argument.
     */
    public final int kind;

    public ServiceAdapter(int i) {
        this.kind = i;
    }

    /**
     * Fixes kind at 2, reads the scaled touch slop from the context's ViewConfiguration, and
     * passes this adapter to a new GestureHandler that becomes the GestureDetector's listener.
     */
    public ServiceAdapter(androidx.activity.i_2 context, app.actions.ServiceAdapter serviceAdapter) {
        this.kind = 2;
        ViewConfiguration vc = ViewConfiguration.get(context);
        vc.getScaledTouchSlop();
        GestureDetector gestureDetector = new GestureDetector(context, new GestureHandler(this));
    }

    /**
     * Fixes kind at 12, builds a StateTracker over the holder, and submits IndexedTask 20 carrying
     * the camera traits through TaskUtils.
     */
    public ServiceAdapter(CameraSession session, CameraTraits traits, StateHolder holder, OrderedExecutor executor, TaskRunner runner) {
        this.kind = 12;
        Integer num = (Integer) traits.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // The hardware-level key can be absent from the characteristics, so the value is unboxed
        // only when non-null; otherwise unboxing would throw a NullPointerException.
        if (num != null) {
            num.intValue();
        }
        new StateTracker(holder);
        TaskUtils.submit(new IndexedTask(20, traits));
    }


    @Override
    public long getTime() {
        // Wall-clock milliseconds, so successive readings can go backwards if the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    @Override
    public Object apply(Object obj) {
        // Only kind 23 transforms its input: it casts the input to w1 and returns b(). Any other
        // kind returns the argument itself, so an adapter built with 3 passes values through
        // untouched. With kind 23 and an input that is not a w1, the cast throws
        // ClassCastException.
        switch (kind) {
            case 23:
                return ((w1)obj).b();
        }
        return obj;
    }

    public boolean accepts(CharSequence charSequence) {
        // Returns false for every input, including null.
        return false;
    }

    /**
     * The returned list keeps the registrar's order and size. A component with a null name is
     * added as it is; a named one is rebuilt with its factory wrapped in a NamedFactory tagged
     * with that name.
     */
    public List getWrappedComponents(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (RegisteredComponent component : (List<RegisteredComponent>) componentRegistrar.getComponents()) {
            String name = component.name;
            if (name != null) {
                NamedFactory factory = new NamedFactory(name, 10, component);
                int type = component.type;
                Set events = component.events;
                Set interfaces = component.interfaces;
                Set dependencies = component.dependencies;
                int instantiation = component.instantiation;
                // The constructor takes its arguments as name, interfaces, dependencies,
                // instantiation, type, factory, events, which differs from the order the fields
                // are read above, so a swap here would mix up the sets or the ints.
                component = new RegisteredComponent(name, interfaces, dependencies, instantiation, type, factory, events);
            }
            arrayList.add(component);
        }
        return arrayList;
    }

    @Override
    public Object get() {
        // The new adapter of kind 3 becomes the config's clock, and its getTime supplies
        // wall-clock milliseconds.
        ServiceAdapter serviceAdapter = new ServiceAdapter(3);
        HashMap config = new HashMap();
        SendPriority defaultPriority = SendPriority.DEFAULT;
        Set emptySet = Collections.EMPTY_SET;
        Objects.requireNonNull(emptySet, "Null flags");
        // DEFAULT gets 30000 and HIGHEST gets 1000 as the first value; both carry an empty flag
        // set and 86400000 as the second value.
        config.put(defaultPriority, new PriorityPolicy(30000L, 86400000L, emptySet));
        SendPriority highestPriority = SendPriority.HIGHEST;
        Objects.requireNonNull(emptySet, "Null flags");
        config.put(highestPriority, new PriorityPolicy(1000L, 86400000L, emptySet));
        SendPriority lowestPriority = SendPriority.VERY_LOW;
        Objects.requireNonNull(emptySet, "Null flags");
        Set idleFlags = Collections.unmodifiableSet(new HashSet(Arrays.asList(new JobFlag[]{JobFlag.DEVICE_IDLE})));
        Objects.requireNonNull(idleFlags, "Null flags");
        // VERY_LOW gets 86400000 for both values and the single DEVICE_IDLE flag, held in an
        // unmodifiable set.
        config.put(lowestPriority, new PriorityPolicy(86400000L, 86400000L, idleFlags));
        // Three keys are put above. The check passes only while SendPriority has no more constants
        // than that; a fourth constant would make 3 < 4 and throw here.
        if (config.keySet().size() < SendPriority.values().length) {
            throw new IllegalStateException("Not all priorities have been configured");
        }
        new HashMap();
        return new SchedulingConfig(serviceAdapter, config);
    }

    @Override
    public void onResult(int i, Serializable serializable) {
        // Codes 1 to 8, 10 and 11 get a name. Code 9 or any unknown code keeps the empty string,
        // which is then logged at debug level.
        String str = "";
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                break;
        }
        // Codes 6, 7 and 8 log at error level with the payload cast to Throwable. For example, 7
        // with an IOException logs RESULT_IO_EXCEPTION plus its stack trace. A non-Throwable
        // payload for these codes throws ClassCastException.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) serializable);
        } else {
            Log.d("ProfileInstaller", str);
        }
    }

    @Override
    public void onCompressedProfile() {
        // Logs a fixed debug line and does nothing else.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
}
