// Stand-in for org.vosk.android.RecognitionListener of vosk-android, which no served artifact
// holds: the same callbacks, written from the app's callers.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
