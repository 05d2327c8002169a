/*
 * Forwards audio-device changes to an AudioRouteManager; both callbacks ignore which devices
 * changed and only call the owner's scheduleUpdate.
 */
package app.actions;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceWatcher extends AudioDeviceCallback {
    public final AudioRouteManager owner;

    public AudioDeviceWatcher(AudioRouteManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // Additions and removals are handled identically.
        this.owner.scheduleUpdate();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        this.owner.scheduleUpdate();
    }
}
