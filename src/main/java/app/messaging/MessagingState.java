/*
 * Holds four untyped fields whose types depend on how the instance was set up, and each method
 * casts them to the type it expects. An instance therefore only supports the methods that match
 * its setup, and any other method throws ClassCastException at its first cast. The
 * Typeface/MetadataTable constructor reads an emoji metadata table. The int constructor with 5
 * prepares the list and two maps that the fragment methods use, while any other value puts an
 * ArrayDeque in queue. The other methods expect a notification builder, camera objects, cached
 * permission flags or four providers, which must be placed in the public fields before those
 * methods run.
 */
package app.messaging;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.fragment.app.FragmentStateManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import registry.Declaration;

import support.DeviceInfo;

import callbacks.ReleaseCallback;

import camera.CameraHelper;

import cameracompat.StreamConfigWrapper;

import capture.CaptureStage;

import common.CallInvite;

import flatbuffer.MetadataEntry;
import flatbuffer.MetadataTable;

import futures.FutureChain;

import inject.ValueProvider;

import logging.Logger;

import notification.Api28Helper;
import notification.Api29Helper;
import notification.Api31Helper;
import notification.NotificationAction;
import notification.RemoteInputSpec;

import providers.InstanceProvider;

import session.SessionOwner;

import storage.EventStore;

import surfaces.SurfacePair;

import sync.SyncGuard;

import threading.DeviceSelector;

import work.WorkInitializer;
import work.WorkScheduler;

public final class MessagingState implements ValueProvider {

    /**
     * Shared instance, created on the first getInstance call with kind 0, so its queue holds an
     * ArrayDeque and its other fields are null.
     */
    public static MessagingState INSTANCE;
    public Object queue;
    public Object items;
    public Object cache;
    public Object fragments;

    /**
     * Stores the typeface in queue and the table in items, then sizes a char array with two slots
     * per metadata entry so that any code point fits, including one that needs a surrogate pair.
     */
    public MessagingState(Typeface typeface, MetadataTable metadataTable) {
        this.queue = typeface;
        this.items = metadataTable;
        this.cache = new androidx.emoji2.text.q_2(1024);
        // A zero offset means field 6 is absent, which gives size 0. Otherwise the int at the
        // field position is a relative offset to the vector, and the vector's first int is its
        // length.
        int offset = metadataTable.fieldOffset(6);
        int size;
        if (offset != 0) {
            int position = offset + metadataTable.position;
            int vectorStart = metadataTable.buffer.getInt(position) + position;
            size = metadataTable.buffer.getInt(vectorStart);
        } else {
            size = 0;
        }
        // For example, 10 entries give a 20-char array.
        this.fragments = new char[size * 2];
        // Reads the same length again, so the loop fills exactly the array allocated above.
        int offset2 = metadataTable.fieldOffset(6);
        int count;
        if (offset2 != 0) {
            int position = offset2 + metadataTable.position;
            int vectorStart = metadataTable.buffer.getInt(position) + position;
            count = metadataTable.buffer.getInt(vectorStart);
        } else {
            count = 0;
        }
        // Store each emoji's first code point and add the emoji to the lookup tree.
        for (int index = 0; index < count; index++) {
            androidx.emoji2.text.t_2 metadata = new androidx.emoji2.text.t_2(this, index);
            MetadataEntry entry = metadata.b();
            int idOffset = entry.fieldOffset(4);
            int codePoint = idOffset != 0 ? entry.buffer.getInt(idOffset + entry.position) : 0;
            // Entry 3 writes at chars 6 and 7. A code point up to 0xFFFF fills only the first of
            // its two slots and leaves the second at '\0'. An absent field 4 writes code point 0.
            Character.toChars(codePoint, (char[]) this.fragments, index * 2);
            MetadataEntry entry2 = metadata.b();
            // Field 16 is read as a vector length in the same way; if the field is absent, the
            // length is 0 and the check below fails.
            int pointsOffset = entry2.fieldOffset(16);
            int pointsLength;
            if (pointsOffset != 0) {
                int position = pointsOffset + entry2.position;
                int vectorStart = entry2.buffer.getInt(position) + position;
                pointsLength = entry2.buffer.getInt(vectorStart);
            } else {
                pointsLength = 0;
            }
            Helpers.require("invalid metadata codepoint length", pointsLength > 0);
            MetadataEntry entry3 = metadata.b();
            int pointsOffset2 = entry3.fieldOffset(16);
            int pointsLength2;
            if (pointsOffset2 != 0) {
                int position = pointsOffset2 + entry3.position;
                int vectorStart = entry3.buffer.getInt(position) + position;
                pointsLength2 = entry3.buffer.getInt(vectorStart);
            } else {
                pointsLength2 = 0;
            }
            ((androidx.emoji2.text.q_2) this.cache).a(metadata, 0, pointsLength2 - 1);
        }
    }

    /**
     * Kind 5 sets up the added-fragment list and the two maps used by the fragment methods,
     * leaving queue null. Every other value leaves those null and puts an empty ArrayDeque in
     * queue.
     */
    public MessagingState(int i) {
        switch (i) {
            default:
                this.items = null;
                this.fragments = null;
                this.cache = null;
                this.queue = new ArrayDeque();
                return;
            case 5:
                this.items = new ArrayList();
                this.fragments = new HashMap();
                this.cache = new HashMap();
                return;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MessagingState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MessagingState(0);
        }
        return INSTANCE;
    }

    /**
     * Converts the action into a platform Notification.Action and adds it to the
     * Notification.Builder held in fragments.
     */
    public void addAction2(NotificationAction action) {
        Icon icon;
        // Builds the icon from the resource id once and stores it back on the action, so later
        // calls reuse it. A zero id with no icon gives an action without an icon.
        if (action.icon == null && action.iconResId != 0) {
            action.icon = IconCompat.a(null, "", action.iconResId);
        }
        IconCompat iconCompat = action.icon;
        if (iconCompat == null) {
            icon = null;
        } else {
            icon = iconCompat.e(null);
        }
        CharSequence title = action.title;
        PendingIntent actionIntent = action.actionIntent;
        Notification.Action.Builder builder = new Notification.Action.Builder(icon, title, actionIntent);
        RemoteInputSpec[] remoteInputs = action.remoteInputs;
        if (remoteInputs != null) {
            RemoteInput[] remoteInputArr = new RemoteInput[remoteInputs.length];
            if (remoteInputs.length <= 0) {
                for (RemoteInput remoteInput : remoteInputArr) {
                    builder.addRemoteInput(remoteInput);
                }
            } else {
                // Remote inputs are not supported here.
                RemoteInputSpec first = remoteInputs[0];
                throw null;
            }
        }
        Bundle bundle = action.extras;
        Bundle bundle2;
        if (bundle != null) {
            // Copies the extras so that the flags written below leave the action's own bundle
            // unchanged.
            bundle2 = new Bundle(bundle);
        } else {
            bundle2 = new Bundle();
        }
        boolean z = action.allowGeneratedReplies;
        // The generated-replies flag goes both into the extras and onto the builder.
        bundle2.putBoolean("android.support.allowGeneratedReplies", z);
        int i2 = Build.VERSION.SDK_INT;
        builder.setAllowGeneratedReplies(z);
        bundle2.putInt("android.support.action.semanticAction", 0);
        // The version helpers add up: on API 31 all three run, in the order 28, 29, 31.
        if (i2 >= 28) {
            Api28Helper.applyToAction(builder);
        }
        if (i2 >= 29) {
            Api29Helper.applyToAction(builder);
        }
        if (i2 >= 31) {
            Api31Helper.applyToAction(builder);
        }
        bundle2.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
        builder.addExtras(bundle2);
        Notification.Action build = builder.build();
        ((Notification.Builder) this.fragments).addAction(build);
    }

    /**
     * Checks for a duplicate before taking the lock, then adds under the list's lock, the same
     * lock getAddedFragments copies under. Adding a fragment that is already present throws
     * IllegalStateException.
     */
    public void addFragment(Fragment fragment) {
        if (!((ArrayList) this.items).contains(fragment)) {
            synchronized (((ArrayList) this.items)) {
                ((ArrayList) this.items).add(fragment);
            }
            fragment.Q = true;
            return;
        }
        throw new IllegalStateException("Fragment already added: ".concat(String.valueOf(fragment)));
    }


    /**
     * Requires fragments to hold a CameraHelper whose surfaces and listener are set. A null in any
     * of them throws NullPointerException before anything is released.
     */
    public void releaseResources() {
        DeviceSelector.checkThread();
        CameraHelper cameraHelper = (CameraHelper) this.fragments;
        // getClass here serves only as a null check.
        cameraHelper.getClass();
        DeviceSelector.checkThread();
        SurfacePair surfacePair = (SurfacePair) cameraHelper.surfaces;
        Objects.requireNonNull(surfacePair);
        CallInvite callInvite = (CallInvite) cameraHelper.listener;
        Objects.requireNonNull(callInvite);
        CaptureStage primary = surfacePair.primary;
        Objects.requireNonNull(primary);
        primary.release();
        CaptureStage primary2 = surfacePair.primary;
        Objects.requireNonNull(primary2);
        // When the primary stage's completion finishes, a ReleaseCallback built with the call
        // invite and 1 runs on the default executor.
        FutureChain.from(primary2.completion).addListener(new ReleaseCallback(callInvite, 1), DeviceInfo.defaultExecutor());
        CaptureStage secondary = surfacePair.secondary;
        // The secondary stage is optional, and its callback gets no invite.
        if (secondary != null) {
            secondary.release();
            FutureChain.from(surfacePair.secondary.completion).addListener(new ReleaseCallback(null, 2), DeviceInfo.defaultExecutor());
        }
        ((SessionOwner) this.cache).getClass();
    }


    /**
     * Looks up by fragment key. A key whose entry was set to null by removeActiveFragment returns
     * null, the same as an absent key.
     */
    public Fragment findActiveFragment(String str) {
        FragmentStateManager stateManager = (FragmentStateManager) ((HashMap) this.fragments).get(str);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    /**
     * Checks each non-null manager's fragment key and, if it doesn't match, searches the nested
     * store reached from that fragment. It returns the first match in HashMap iteration order,
     * which is unspecified, or null if none matches.
     */
    public Fragment findFragmentRecursively(String str) {
        for (FragmentStateManager stateManager : (Collection<FragmentStateManager>) ((HashMap) this.fragments).values()) {
            if (stateManager != null) {
                Fragment fragment = stateManager.c;
                if (!str.equals(fragment.K)) {
                    fragment = fragment.Z.c_2.findFragmentRecursively(str);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * Skips entries set to null by removeActiveFragment, so the entries a to m1 and b to null give
     * only m1.
     */
    public ArrayList getActiveFragments() {
        ArrayList arrayList = new ArrayList();
        for (FragmentStateManager stateManager : (Collection<FragmentStateManager>) ((HashMap) this.fragments).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager);
            }
        }
        return arrayList;
    }

    /**
     * Keeps one slot per key, so the entries a to m1 and b to null give m1's fragment and null, in
     * HashMap order.
     */
    public ArrayList getFragmentList() {
        ArrayList arrayList = new ArrayList();
        for (FragmentStateManager stateManager : (Collection<FragmentStateManager>) ((HashMap) this.fragments).values()) {
            if (stateManager != null) {
                arrayList.add(stateManager.c);
            } else {
                arrayList.add(null);
            }
        }
        return arrayList;
    }

    /**
     * Each call asks all four providers again and builds a fresh WorkInitializer. items, fragments
     * and queue must hold InstanceProviders, and cache a Declaration.
     */
    @Override
    public Object get() {
        return new WorkInitializer((Executor) ((InstanceProvider) this.items).get(), (EventStore) ((InstanceProvider) this.fragments).get(), (WorkScheduler) ((Declaration) this.cache).get(), (SyncGuard) ((InstanceProvider) this.queue).get());
    }

    /**
     * An empty list returns the shared immutable empty list. Otherwise it returns a copy taken
     * under the list lock, so callers never see later adds.
     */
    public List getAddedFragments() {
        if (((ArrayList) this.items).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized (((ArrayList) this.items)) {
            return new ArrayList((ArrayList) this.items);
        }
    }

    /**
     * Results are cached per format in cache, and each return clones the cached array so callers
     * can't change the cache. A format cached with null returns null.
     */
    public Size[] getOutputSizes2(int i) {
        if (((HashMap) this.cache).containsKey(Integer.valueOf(i))) {
            if (((HashMap) this.cache).get(Integer.valueOf(i)) == null) {
                return null;
            }
            return (Size[]) ((Size[]) ((HashMap) this.cache).get(Integer.valueOf(i))).clone();
        }
        Size[] outputSizes = ((StreamConfigurationMap) ((StreamConfigWrapper) this.items).configurationMap).getOutputSizes(i);
        // Only non-empty results are filtered and cached. A null or empty result is returned as is
        // and logged, and the next call queries it again.
        if (outputSizes != null && outputSizes.length != 0) {
            Size[] filtered = ((CameraHelper) this.fragments).filterOutputSizes(outputSizes, i);
            ((HashMap) this.cache).put(Integer.valueOf(i), filtered);
            return (Size[]) filtered.clone();
        }
        Logger.warn("StreamConfigurationMapCompat", "Retrieved output sizes array is null or empty for format " + i);
        return outputSizes;
    }

    /**
     * The check runs once and its Boolean result is kept in cache; 0 is
     * PackageManager.PERMISSION_GRANTED. When the permission is denied, the debug message (level
     * 3) is logged on every call if that level is enabled.
     */
    public boolean hasNetworkStatePermission(Context context) {
        if (((Boolean) this.cache) == null) {
            this.cache = Boolean.valueOf(context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0);
        }
        if (!((Boolean) this.cache).booleanValue() && Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest");
        }
        return ((Boolean) this.cache).booleanValue();
    }

    /**
     * Works like hasNetworkStatePermission, but for WAKE_LOCK, and keeps its result in fragments.
     */
    public boolean hasWakeLockPermission(Context context) {
        if (((Boolean) this.fragments) == null) {
            this.fragments = Boolean.valueOf(context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == 0);
        }
        if (!((Boolean) this.fragments).booleanValue() && Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest");
        }
        return ((Boolean) this.fragments).booleanValue();
    }

    /**
     * Keeps the first non-null entry for a key. A second add for the same key is ignored and not
     * logged, while a key set to null by a removal is filled again.
     */
    public void addActiveFragment(FragmentStateManager stateManager) {
        Fragment fragment = stateManager.c;
        String str = fragment.K;
        if (((HashMap) this.fragments).get(str) != null) {
            return;
        }
        ((HashMap) this.fragments).put(fragment.K, stateManager);
        if (FragmentManager.F(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    /**
     * Writes null instead of removing the key, so getFragmentList still reports a slot for it. The
     * log line appears only when a non-null entry was replaced.
     */
    public void removeActiveFragment(FragmentStateManager stateManager) {
        Fragment fragment = stateManager.c;
        if (fragment.g0) {
            ((FragmentManagerViewModel) this.queue).d(fragment);
        }
        if (((HashMap) this.fragments).put(fragment.K, null) != null && FragmentManager.F(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    /**
     * Leaves all four fields null for callers to fill.
     */
    public MessagingState() {}
}
