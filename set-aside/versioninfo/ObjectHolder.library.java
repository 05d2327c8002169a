// Set aside from src/main/java/versioninfo/ObjectHolder.java: the library internals merged into
// that class (CameraX capture results and quirks, emoji2, appcompat menus, datatransport, Play
// Billing proxy activity, DI factories) that no app code reaches. Not compiled; kept for reference.
package versioninfo;

import app.guard.GuardUtils;
import app.guard.ServiceAdapter;
import app.messaging.MessagingState;

import assembly.Declaration;

import binding.ContextStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.os.Build;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.emoji2.text.m_2;
import androidx.emoji2.text.t_2;

import com.android.billingclient.api.ProxyBillingActivityV2;

import camera.AudioRouteListener;
import camera.CallTimeoutTask;
import camera.CaptureResultData;
import camera.ConfigSnapshot;
import camera.DeviceQuirk;
import camera.ExposureState;
import camera.FocusState;
import camera.MutableConfig;
import camera.RouteUpdateTask;

import capture.ResultHandler;

import check.Conditions;

import compat.FileDownloadSink;

import core.Holder;
import core.IndexedFactory;

import di.SingleInstance;
import di.ValueFactory;

import future.ResultCallback;

import logging.StreamCloser;

import menu.HexEncoder;
import menu.HoverTask;
import menu.MenuModel;
import menu.NestedMenuPopup;
import menu.ShownMenu;

import platform.ContextHolder;

import popup.ItemHoverListener;
import popup.PopupCallbacks;

import provision.ValueProvider;

import quirks.QuirkStore;

import range.ProfilesWrapper;
import range.RangeDefaults;

import runtime.BaseModule;
import runtime.EventPipeline;
import runtime.RuntimeComponent;

import scheduler.WorkInitializer;

import tasks.IndexedTask;
import tasks.PendingTask;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Wraps one delegate whose type depends on the constructor used. Each method casts delegate to the
 * type it expects and throws ClassCastException on any other.
 */
public class ObjectHolder implements ValueFactory, m_2, ItemHoverListener, PopupCallbacks, CaptureResultData, ResultHandler, ResultCallback, androidx.activity.result.b_2 {

    public volatile static ObjectHolder instance;
    public ObjectHolder() {
        delegate = null;
    }

    public ObjectHolder(Object instance) {
        delegate = instance;
    }

    /**
     * The code picks the delegate. 3 gives an access-ordered LinkedHashMap (iteration runs from
     * least to most recently accessed), 10 a bare Object, 13 the current surface-combination
     * quirk, 14 a fresh MutableConfig, and any other code an empty HashSet.
     */
    public ObjectHolder(int instance) {
        switch (instance) {
            case 3:
                delegate = new LinkedHashMap(0, 0.75f, true);
                break;
            case 10:
                delegate = new Object();
                break;
            case 13:
                delegate = (ExtraSupportedSurfaceCombinationsQuirk) QuirkStore.current.get(ExtraSupportedSurfaceCombinationsQuirk.class);
                break;
            case 14:
                delegate = MutableConfig.create();
                break;
            default:
                delegate = new HashSet();
                break;
        }
    }

    /**
     * Copies the list, so later changes to the caller's list are not seen here.
     */
    public ObjectHolder(List instance) {
        delegate = new ArrayList(instance);
    }

    /**
     * Joins simple class names with " | ": quirks A and B give "A | B", and an empty list gives
     * "".
     */
    public static String joinSimpleNames(ObjectHolder instance) {
        ArrayList names = new ArrayList();
        ArrayList instances = (ArrayList) instance.delegate;
        int i = instances.size();
        int j = 0;
        while(j < i) {
            Object cameraInfo = instances.get(j);
            j += 1;
            names.add(((DeviceQuirk)cameraInfo).getClass().getSimpleName());
        }

        return String.join(" | ", names);
    }

    /**
     * The listener added to the task receives this new holder, which wraps a fresh MutableConfig.
     */
    public static ObjectHolder createWithListener(CallTimeoutTask instance) {
        ObjectHolder state = new ObjectHolder(14);
        instance.addListener(new IndexedTask(state, 16, instance));
        return state;
    }

    /**
     * Below API 33, or when the camera reports no profiles, the shared fallback is returned
     * instead of null.
     */
    public static ObjectHolder fromCameraCharacteristics(FileDownloadSink cameraCharacteristics) {
        ObjectHolder result;
        if (Build.VERSION.SDK_INT < 33) {
            result = null;
        } else {
            DynamicRangeProfiles dynamicRangeProfiles = (DynamicRangeProfiles) cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (dynamicRangeProfiles == null) {
                result = null;
            } else {
                // Always holds on this branch, since it is only reached on API 33 or higher.
                Conditions.require(
                        "DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.",
                        Build.VERSION.SDK_INT >= 33);
                result = new ObjectHolder(new ProfilesWrapper(dynamicRangeProfiles));
            }
        }
        return result != null ? result : RangeDefaults.FALLBACK;
    }

    @Override
    public long getTimestamp() {
        // Returns -1 when the result carries no sensor timestamp.
        Long timestamp = (Long) ((TotalCaptureResult) delegate).get(CaptureResult.SENSOR_TIMESTAMP);
        return timestamp == null ? -1L : timestamp.longValue();
    }

    @Override
    public RouteUpdateTask getAwbState() {
        // AWB states 0 to 3 map one to one. null gives UNKNOWN, and any other value gives UNKNOWN
        // with a warning.
        Integer state = (Integer) ((TotalCaptureResult) delegate).get(CaptureResult
                .CONTROL_AWB_STATE);
        if (state == null) {
            return RouteUpdateTask.UNKNOWN;
        }
        int intState = state.intValue();
        if (intState == 0) {
            return RouteUpdateTask.INACTIVE;
        }
        if (intState == 1) {
            return RouteUpdateTask.METERING;
        }
        if (intState == 2) {
            return RouteUpdateTask.CONVERGED;
        }
        if (intState == 3) {
            return RouteUpdateTask.LOCKED;
        }
        StreamCloser.warn("C2CameraCaptureResult", "Undefined awb state: " + state);
        return RouteUpdateTask.UNKNOWN;
    }

    @Override
    public Object c() {
        return this;
    }

    /**
     * delegate must be a Context; null is rejected before any wiring.
     */
    public RuntimeComponent createBindingComponent() {
        Context context = (Context)delegate;
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        } else {
            RuntimeComponent component = new RuntimeComponent();
            component.baseProvider = SingleInstance.wrap(BaseModule.INSTANCE);
            component.contextHolder = new ContextHolder(1, context);
            component.contextProvider = SingleInstance.wrap(new Holder(component.contextHolder, 1, new IndexedFactory(component.contextHolder, 0)));
            component.contextFactory = new IndexedFactory(component.contextHolder, 1);
            ValueProvider provider = SingleInstance.wrap(new ObjectHolder(component.contextHolder));
            // This single storeProvider is passed to every consumer below, so they all share one
            // store.
            component.storeProvider = SingleInstance.wrap(new Holder(component.contextFactory, 7, provider));
            ServiceAdapter adapter = new ServiceAdapter(1);
            Declaration declaration = new Declaration(component.contextHolder, component.storeProvider, adapter, 7);
            EventPipeline pipeline = new EventPipeline(component.baseProvider, component.contextProvider, declaration, component.storeProvider, component.storeProvider);
            WorkInitializer initializer = new WorkInitializer();
            initializer.contextHolder = component.contextHolder;
            initializer.contextProvider = component.contextProvider;
            initializer.storeProvider = component.storeProvider;
            initializer.declaration = declaration;
            initializer.baseProvider = component.baseProvider;
            initializer.secondStoreProvider = component.storeProvider;
            initializer.thirdStoreProvider = component.storeProvider;
            MessagingState messagingState = new MessagingState();
            messagingState.baseProvider = component.baseProvider;
            messagingState.storeProvider = component.storeProvider;
            messagingState.declaration = declaration;
            messagingState.secondStoreProvider = component.storeProvider;
            // The root provider is built last because it needs the pipeline, initializer and
            // messaging state.
            component.rootProvider = SingleInstance.wrap(new Declaration(pipeline, initializer, messagingState, 4));
            return component;
        }
    }

    public ContextStore createBindingHelper() {
        return new ContextStore(ConfigSnapshot.from((MutableConfig)delegate));
    }

    /**
     * True if any held quirk is the given type or a subtype of it. findExactly, by contrast,
     * requires the exact class.
     */
    public boolean containsInstanceOf(Class type) {
        ArrayList instances = (ArrayList)delegate;
        int i = instances.size();
        int j = 0;
        while(j < i) {
            Object cameraInfo = instances.get(j);
            j += 1;
            if (type.isAssignableFrom(((DeviceQuirk)cameraInfo).getClass())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cancels only the pending hover callbacks tagged with this menu token.
     */
    @Override
    public void onItemHoverExit(MenuModel token, HexEncoder eventConsumer) {
        ((NestedMenuPopup) delegate).hoverHandler.removeCallbacksAndMessages(token);
    }

    @Override
    public AudioRouteListener getAudioRouteListener() {
        throw null;
    }

    @Override
    public CaptureResult getCaptureResult() {
        return (TotalCaptureResult) delegate;
    }

    /**
     * Cancels every pending hover callback, then schedules a HoverTask 200 ms ahead with the menu
     * shown after this one (null if it is last). A token not among the shown menus schedules
     * nothing.
     */
    @Override
    public void onItemHoverEnter(MenuModel token, HexEncoder eventConsumer) {
        NestedMenuPopup stream = (NestedMenuPopup)delegate;
        stream.hoverHandler.removeCallbacksAndMessages((Object)null);
        ArrayList mediaCodecInputBuffersList = stream.shownMenus;
        int listCount = mediaCodecInputBuffersList.size();
        int i = 0;

        while(true) {
            if (i >= listCount) {
                i = -1;
                break;
            }

            if (token == ((ShownMenu)mediaCodecInputBuffersList.get(i)).menu) {
                break;
            }

            ++i;
        }

        if (i == -1) {
            return;
        }

        ShownMenu nextMenu = null;
        int nextMediaCodecBufferIndex = i + 1;
        if (nextMediaCodecBufferIndex < mediaCodecInputBuffersList.size()) {
            nextMenu = (ShownMenu) mediaCodecInputBuffersList.get(nextMediaCodecBufferIndex);
        }

        HoverTask hoverTask = new HoverTask(this, nextMenu, eventConsumer, token);
        long now = SystemClock.uptimeMillis();
        // Posted with the token so onItemHoverExit can cancel it by token.
        stream.hoverHandler.postAtTime(hoverTask, token, now + 200L);
    }

    /**
     * Supplies the package name of the held context; a null name throws instead of being provided.
     */
    @Override
    public Object get() {
        String packageName = ((Context) ((ContextHolder)delegate).value).getPackageName();
        if (packageName == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        } else {
            Object result = packageName;
            return result;
        }
    }

    /**
     * Matches only when the span equals the held string exactly. It then keeps the low two bits of
     * metadata.c, sets the 4 bit and clears the rest: for example, 9 becomes 5. It returns false
     * on a match and true otherwise.
     */
    @Override
    public boolean h(CharSequence charSequence, int start, int end, t_2 metadata) {
        if (TextUtils.equals(charSequence.subSequence(start, end), (String) delegate)) {
            metadata.c = metadata.c & 3 | 4;
            return false;
        }
        return true;
    }

    /**
     * AF states 1 and 3 both map to SCANNING, and 0, 2, 4, 5 and 6 map to their own states. null
     * or an unknown value gives UNKNOWN.
     */
    @Override
    public FocusState getAfState() {
        Integer state = (Integer) ((TotalCaptureResult) delegate).get(CaptureResult
                .CONTROL_AF_STATE);
        if (state == null) {
            return FocusState.UNKNOWN;
        }
        switch (state) {
            case 0:
                return FocusState.INACTIVE;
            case 1:
            case 3:
                return FocusState.SCANNING;
            case 2:
                return FocusState.PASSIVE_FOCUSED;
            case 4:
                return FocusState.LOCKED_FOCUSED;
            case 5:
                return FocusState.LOCKED_NOT_FOCUSED;
            case 6:
                return FocusState.PASSIVE_NOT_FOCUSED;
            default:
                StreamCloser.warn("C2CameraCaptureResult", "Undefined af state: " + state);
                return FocusState.UNKNOWN;
        }
    }

    /**
     * Runs the held task once the result arrives; the result value itself is ignored.
     */
    @Override
    public void onSuccess(Object r) {
        Void result = (Void) r;
        ((PendingTask) delegate).run();
    }

    /**
     * AE states 1 and 5 both map to SEARCHING. null or values outside 0 to 5 give UNKNOWN.
     */
    @Override
    public ExposureState getAeState() {
        Integer state = (Integer) ((TotalCaptureResult) delegate).get(CaptureResult
                .CONTROL_AE_STATE);
        if (state == null) {
            return ExposureState.UNKNOWN;
        }
        int intState = state.intValue();
        if (intState == 0) {
            return ExposureState.INACTIVE;
        }
        if (intState == 1) {
            return ExposureState.SEARCHING;
        }
        if (intState == 2) {
            return ExposureState.CONVERGED;
        }
        if (intState == 3) {
            return ExposureState.LOCKED;
        }
        if (intState == 4) {
            return ExposureState.FLASH_REQUIRED;
        }
        if (intState == 5) {
            return ExposureState.SEARCHING;
        }
        StreamCloser.warn("C2CameraCaptureResult", "Undefined ae state: " + state);
        return ExposureState.UNKNOWN;
    }

    /**
     * Forwards the billing response code and extras to the receiver, if one is set. It logs unless
     * the dialog ended with result -1 and billing code 0, and it always finishes the activity.
     */
    @Override
    public void r(Object r) {
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) r;
        ProxyBillingActivityV2 state = (ProxyBillingActivityV2) delegate;
        Intent data = result.b;
        int resultBillingCode = com.google.android.gms.internal.play_billing.t_2.e(data, "ProxyBillingActivityV2").a;
        ResultReceiver resultReceiver = state.f0;
        if (resultReceiver != null) {
            resultReceiver.send(resultBillingCode, data == null ? null : data.getExtras());
        }
        int resultCode = result.a;
        if (resultCode != -1 || resultBillingCode != 0) {
            String message = "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + resultBillingCode;
            com.google.android.gms.internal.play_billing.t_2.h("ProxyBillingActivityV2", message);
        }
        state.finish();
    }

    /**
     * Matches the exact class only, so subclasses are skipped. Returns null when nothing matches.
     */
    public DeviceQuirk findExactly(Class cameraInfoClass) {
        ArrayList list = (ArrayList)delegate;
        int size = list.size();

        int index = 0;
        while(index < size) {
            Object result = list.get(index);
            DeviceQuirk match;
            if (((DeviceQuirk)result).getClass() == cameraInfoClass) {
                match = (DeviceQuirk)result;
                return match;
            }

            index = index + 1;
        }

        return null;
    }

    /**
     * Failures are ignored, so the held task runs only on success.
     */
    @Override
    public void onFailure(Throwable throwable) {
    }

