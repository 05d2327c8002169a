// Stand-in for the device's audio output of 16-bit PCM handed over as shorts: Robolectric's
// AudioTrack takes only byte and ByteBuffer data, so the static short[] data of the outgoing ring
// tone would be refused (0 written). This takes it whole, as a device does. A test installs it
// with @Config(shadows = AudioTrackStandIn.class).
package testsupport;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
