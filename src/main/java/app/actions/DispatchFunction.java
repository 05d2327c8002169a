/*
 * Four callbacks share this class, and kind picks one: reading a stream into a byte buffer,
 * logging camera preview state, posting a JSON reply to the page, or forwarding a non-null string
 * to another function. The target is cast to whatever type each kind needs, so a constructor call
 * must pair each kind with a matching target.
 */
package app.actions;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import androidx.camera.view.PreviewView;
import androidx.webkit.JavaScriptReplyProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchFunction implements Function1 {
    public final int kind;
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    InputStream stream = (InputStream) value;
                    Intrinsics.checkNotNullParameter(stream, "input");
                    // The copy is capped at 65536 bytes (64 KiB) through copyLimited.
                    UpdateManager.copyLimited(stream, (ByteArrayOutputStream) this.target, 65536L);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    PreviewView.StreamState streamState = (PreviewView.StreamState) value;
                    IncomingCameraPreview preview = (IncomingCameraPreview) this.target;
                    // Logs the time elapsed since preview.startTime for every STREAMING update
                    // while the preview is open; other states, and a closed preview, log nothing.
                    if (!preview.closed && streamState == PreviewView.StreamState.STREAMING) {
                        Log.d("NexoIncoming",
                                "stage=native_camera_frame elapsedMs=" + (SystemClock.elapsedRealtime() - preview.startTime));
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    JSONObject response = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(response, "response");
                    // The page's reply channel takes the JSON as a string.
                    String json = response.toString();
                    ((JavaScriptReplyProxy) this.target).postMessage(json);
                    return Unit.INSTANCE;
                }
            default:
                {
                    String text = (String) value;
                    // A null string fails here, before it reaches the target.
                    Intrinsics.checkNotNull(text);
                    ((Function1) this.target).invoke(text);
                    return Unit.INSTANCE;
                }
        }
    }
}
