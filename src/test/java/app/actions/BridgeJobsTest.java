/*
 * Robolectric tests that call the page bridge directly, after opening the main activity on a page
 * whose load has been played through the WebView client. Each test calls bridge methods as page
 * script would and reads the outcome from the last JavaScript the activity evaluated, which is how
 * the bridge reports status events to the page. Jobs that report later are awaited by idling the
 * main looper inside a bounded polling loop. Settings and chooser launches are checked through the
 * intents the activity started.
 */
package app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.ixteren.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

/** The bridge jobs, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Small byte array used as image content; the save test compares the written document with it
     * byte for byte.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    MainActivity activity;
    WebAppBridge bridge;

    // Opens the app on an app page that has finished loading.
    void open(String path) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "https://nexo.example" + path;
        activity.webView.loadUrl(url);
        // Page start and finish are driven by hand because the bridge only honours some calls on a
        // finished page, as the sensitive-copy test shows.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, url, null);
        client.onPageFinished(activity.webView, url);
        // Runs work posted during page finish before the bridge object is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the object registered under BRIDGE_NAME, so tests reach exactly what page script
        // reaches.
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /**
     * Tests match substrings of this script, which holds the bridge's most recent event.
     */
    String lastEvent() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void savedImageLandsInTheChosenDocument() throws Exception {
        open("/vobix-ia.html");
        // Saving first starts a create-document request; the test then plays the picker's answer.
        bridge.saveGeneratedImage(Base64.encodeToString(PNG, Base64.NO_WRAP), "image/png");
        ShadowActivity.IntentForResult create = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("nexo-imagen.png", create.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri document = Uri.parse("content://com.example.documents/imagen.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver hands this in-memory stream to the bridge for the chosen URI, so the
        // written bytes can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The saved event can arrive after receiveResult returns, so the loop idles the looper up
        // to 100 times with 20 ms sleeps, about 2 s at most.
        for (int i = 0; i < 100 && !lastEvent().contains("saved"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(PNG, written.toByteArray());
        assertTrue(lastEvent().contains("vobix:image-status") && lastEvent().contains("\"saved\""));
    }

    @Test
    public void cancelledAndBrokenImagesAreReported() {
        open("/vobix-ia.html");
        bridge.saveGeneratedImage(Base64.encodeToString(PNG, Base64.NO_WRAP), "image/png");
        ShadowActivity.IntentForResult create = shadowOf(activity).peekNextStartedActivityForResult();
        // A cancelled result with no data intent must report cancelled.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastEvent().contains("\"cancelled\""));

        // A payload the bridge cannot use and an unsupported MIME type each report an error before
        // any looper idling, so both are rejected synchronously.
        bridge.saveGeneratedImage("Zm9vY", "image/png");
        assertTrue(lastEvent().contains("\"error\""));
        bridge.saveGeneratedImage(Base64.encodeToString(PNG, Base64.NO_WRAP), "image/gif");
        assertTrue(lastEvent().contains("\"error\""));
    }

    @Test
    public void copiedImageGoesToTheClipboardAsAContentUri() {
        open("/vobix-ia.html");
        bridge.copyGeneratedImage(Base64.encodeToString(PNG, Base64.NO_WRAP), "image/png");
        // The clip's first item must be a content URI under the app's own file authority, not
        // text.
        Uri copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
        assertEquals("content", copied.getScheme());
        assertEquals("com.ixteren.mobile.files", copied.getAuthority());
        assertTrue(lastEvent().contains("\"copied\""));
    }

    /** The device's contacts as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores selection and order and adds three-column rows, so the bridge's projection must
         * have three columns read as id, name and number.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Two rows for id 1 must merge into one contact with two phones, and id 2 has only a
            // blank number, which yields the single contact asserted below.
            cursor.addRow(new Object[]{"1", "Ana Ruiz", "+34 600 111 222"});
            cursor.addRow(new Object[]{"1", "Ana Ruiz", "912 000 000"});
            cursor.addRow(new Object[]{"2", "Bernardo", " "});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsSearchAnswersWithTheDeviceContacts() throws Exception {
        // The session key lives in AndroidKeyStore: the host's stand-in provides it.
        testsupport.KeyStoreStandIn.install();
        // Registering under the contacts authority routes the bridge's contact queries to the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The page is signed in: the app host's session cookie is there when the page finishes.
        CookieManager.getInstance().setCookie(MainActivity.HOME_URL, MainActivity.SESSION_COOKIE + "=sesion-de-prueba");
        open("/inbox.html");

        // Without the permission the user is asked first.
        bridge.readDeviceContacts("busqueda-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The permission is granted before the positive button is clicked, so the request that
        // follows the click finds it already held.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !lastEvent().contains("vobix:device-contacts"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String event = lastEvent();
        // The event is a dispatched script whose detail object lies between "detail:" and the
        // final "}));", so that slice is parsed as JSON.
        JSONObject detail = new JSONObject(event.substring(event.indexOf("detail:") + 7, event.lastIndexOf("}));")));
        assertEquals("busqueda-1", detail.getString("requestId"));
        assertEquals("ok", detail.getString("status"));
        // One contact, not two: Bernardo is left out and Ana's two rows are combined.
        assertEquals(1, detail.getJSONArray("contacts").length());
        assertEquals("Ana Ruiz", detail.getJSONArray("contacts").getJSONObject(0).getString("name"));
        assertEquals(2, detail.getJSONArray("contacts").getJSONObject(0).getJSONArray("phones").length());

        // Signed out (no cookie when the next page finishes), the page's search answers nothing.
        CookieManager.getInstance().removeAllCookies(null);
        open("/inbox.html");
        bridge.readDeviceContacts("busqueda-2");
        shadowOf(Looper.getMainLooper()).idle();
        // No request is kept pending and no contacts event is sent, so a signed-out page gets no
        // answer at all.
        assertNull(activity.contactSearch.pendingRequest);
        assertFalse(String.valueOf(lastEvent()).contains("vobix:device-contacts"));
    }

    @Test
    public void voiceNoteUploadedInTwoChunksPlays() throws Exception {
        open("/chat.html?conversationId=3");
        String id = "nota-0001";
        // Six bytes are declared in total; each append is checked against that size.
        assertTrue(bridge.voiceBegin(id, 6));
        assertTrue(bridge.voiceAppend(id, Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP)));
        // Three bytes are already stored, so four more would make 7, over 6, and the append is
        // refused; the next three fill the note exactly.
        assertFalse(bridge.voiceAppend(id, Base64.encodeToString(new byte[]{4, 5, 6, 7}, Base64.NO_WRAP)));
        assertTrue(bridge.voiceAppend(id, Base64.encodeToString(new byte[]{4, 5, 6}, Base64.NO_WRAP)));
        assertTrue(bridge.voiceCommit(id));

        // Committed notes are written under the cache directory's voice-playback folder as
        // note-<id>.bin, and the length check ties the file to the declared size.
        File note = new File(new File(activity.getCacheDir(), "voice-playback"), "note-" + id + ".bin");
        assertEquals(6, note.length());
        // The MediaPlayer shadow needs media info for this path before playback; the 4000 ms
        // duration given here is what voiceStatus reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // An id that was never begun reports only that it is not ready.
        assertEquals("{\"ready\":false}", bridge.voiceStatus("otra-nota-1"));
        assertTrue(bridge.voicePlay(id));
        JSONObject status = new JSONObject(bridge.voiceStatus(id));
        assertTrue(status.getBoolean("playing"));
        assertEquals(4000, status.getInt("durationMs"));
        assertTrue(bridge.voicePause(id));
        assertFalse(new JSONObject(bridge.voiceStatus(id)).getBoolean("playing"));
    }

    @Test
    public void dictationReportsStartResultAndError() {
        open("/inbox.html");
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertTrue(bridge.startSeniorDictation("es-ES"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The language tag passed in must reach the recognizer intent's language extra unchanged.
        assertEquals("es-ES", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

        // Each recognizer callback is mirrored to the page as a dictation event: ready as start,
        // results with their text, errors with a Spanish message.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        assertTrue(lastEvent().contains("vobix:dictation") && lastEvent().contains("start"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hola Ana")));
        shadowOf(recognizer).triggerOnResults(results);
        assertTrue(lastEvent().contains("result") && lastEvent().contains("hola Ana"));

        // A second start uses a new recognizer, so the latest one is fetched again before the
        // error is triggered.
        bridge.startSeniorDictation("es-ES");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(lastEvent().contains("No se detectó voz. Puedes intentarlo otra vez"));

        // With the microphone permission revoked, the start reports the permission message before
        // any idling, so it happens synchronously.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        bridge.startSeniorDictation("es-ES");
        assertTrue(lastEvent().contains("Activa el permiso del micrófono para dictar"));
    }

    @Test
    public void pushTokenWithoutPlayServicesTakesTheUnavailablePath() {
        open("/inbox.html");
        bridge.refreshPushToken();
        // On the test device the refresher ends in the unavailable state and the token the page
        // can read stays empty.
        assertEquals("unavailable", CallNotifier.refresher.state);
        assertEquals("", bridge.getFcmToken());
    }

    @Test
    public void sensitiveCopyOnlyFromATrustedPage() {
        open("/chat.html");
        // Copying succeeds on the finished page, and the clip description must carry the
        // IS_SENSITIVE extra set to true.
        assertTrue(bridge.copySensitiveText("Código 1234"));
        android.content.ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("Código 1234", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));

        // A page that is still loading is not trusted yet.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://nexo.example/chat.html", null);
        assertFalse(bridge.copySensitiveText("Otro código"));
    }

    @Test
    public void settingsMethodsOpenTheirSettingsScreens() {
        open("/inbox.html");
        // Each short key maps to one settings action; getNextStartedActivity consumes the intent,
        // so every call is checked against its own launch.
        String[][] cases = {{"battery", "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"},
                {"sound", "android.settings.SOUND_SETTINGS"}, {"data", "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS"},
                {"app", "android.settings.APPLICATION_DETAILS_SETTINGS"}};
        for (String[] c : cases) {
            bridge.openLockedCallSetting(c[0]);
            assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        bridge.openAppPermissionSettings();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openMessageNotificationSettings();
        Intent messages = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", messages.getAction());
        assertEquals("vobix_messages", messages.getStringExtra("android.provider.extra.CHANNEL_ID"));
        bridge.openCallNotificationSettings();
        // Only the settings prefix is checked, so any settings screen for call notifications
        // passes.
        assertTrue(shadowOf(activity).getNextStartedActivity().getAction().startsWith("android.settings."));
        bridge.openTrackerSettings();
        assertEquals("android.settings.SAFETY_CENTER", shadowOf(activity).getNextStartedActivity().getAction());
        // The invitation is sent through a chooser intent, not to one fixed app.
        bridge.shareAppInvitation("Únete a IxteRen");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
