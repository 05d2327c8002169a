/*
 * Exercises the voice feature on Robolectric without a native recogniser. Recognised speech goes
 * to AbrazoWakeService.onResult as Vosk-style JSON, prompts are read from the TextToSpeech shadow,
 * and call requests reach an AppHostStub process on loopback. Tests share static state:
 * VoiceWakeSettings.appInForeground, AbrazoWakeService.forceListen and instance, and two system
 * properties; setUp and tearDown reset it. Helpers grant permissions and store settings, build
 * result JSON, sign the page in, start the service with an open SpeechService, and gather buttons.
 * Further tests cover the setup screen, removal of a broken model, the recognition service's
 * refusals and Matcher's rules.
 */
package com.ixteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.AttributionSource;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.vosk.android.SpeechService;

import settings.VoiceWakeSettings;
import voice.Matcher;
import voice.SessionState;

/** Abrazo por voz, driven without the native speech engine (results are handed in as Vosk JSON). */
@RunWith(RobolectricTestRunner.class)
public class AbrazoVoiceTest {
    /**
     * The Robolectric application, used for permissions, preferences and the files folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that sign in; tearDown closes it when present.
     */
    private AppHostStub appHost;

    @Before
    public void setUp() throws Exception {
        // Both static flags start each test false.
        VoiceWakeSettings.appInForeground = false;
        AbrazoWakeService.forceListen = false;
        // Nothing may leave the machine: the model server is a closed loopback port.
        System.setProperty("abrazo.models.base", "http://127.0.0.1:1/");
    }

    @After
    public void tearDown() {
        // Null in tests that never sign in.
        if (appHost != null) appHost.close();
        System.clearProperty("abrazo.models.base");
        // No listener or screen of these tests stays registered for the next test class.
        AbrazoWakeService.instance = null;
        AbrazoWakeService.forceListen = false;
        VoiceWakeSettings.appInForeground = false;
    }

    private void readyToListen() {
        // Both permissions are granted to the application, so the service and the setup screen see
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // commit() writes synchronously, so a service started next reads account chat-7, enabled,
        // with a help contact.
        VoiceWakeSettings.prefs(app).edit().putString("account", "chat-7").putBoolean("enabled", true)
                .putString("help_contact", "Juana").commit();
    }

    /** Vosk's result JSON (setWords(true)): every word with the same confidence. */
    private static String heard(String text, double confidence) throws Exception {
        // Example: heard("abrazo", 0.97) gives
        // {"text":"abrazo","result":[{"word":"abrazo","conf":0.97}]}.
        JSONArray words = new JSONArray();
        // The text is split on single spaces, so a double space would add an empty word.
        for (String word : text.split(" ")) {
            words.put(new JSONObject().put("word", word).put("conf", confidence));
        }
        return new JSONObject().put("text", text).put("result", words).toString();
    }

    /** The app host knows chat-7's members, and the page is signed in. */
    private void signedInWithChat() throws Exception {
        // Chat chat-7 has two members, each with an id and a name, and the family holds SESSION.
        appHost = new AppHostStub(AppHostStub.family().put("chats", new JSONObject().put("chat-7", new JSONArray()
                .put(new JSONObject().put("id", "u-juana").put("name", "Juana"))
                .put(new JSONObject().put("id", "u-bruno").put("name", "Bruno")))));
        // The same session the family holds, so the Bearer token later sent with the call request
        // is accepted.
        AppHostStub.signIn(AppHostStub.SESSION);
    }

    private static AbrazoWakeService startWakeService() throws Exception {
        // Flags 0 and start id 1 run the service's start path once.
        ServiceController<AbrazoWakeService> controller = Robolectric.buildService(AbrazoWakeService.class).create().startCommand(0, 1);
        AbrazoWakeService service = controller.get();
        // The microphone is "open": the engine hands its results to the service.
        service.setSpeechService(new SpeechService(null, 16000f));
        return service;
    }

    private static List<Button> buttons(ViewGroup group, List<Button> found) {
        // Depth-first: buttons are added in tree order, nested ViewGroups are searched
        // recursively, and other views are skipped.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) found.add((Button) child);
            else if (child instanceof ViewGroup) buttons((ViewGroup) child, found);
        }
        // Returns the list passed in, so callers can pass a new ArrayList inline.
        return found;
    }

    @Test
    public void setupScreenShowsStepsAndStatusAndSavesLanguage() throws Exception {
        // setup() creates, starts, resumes and shows the screen; this sets appInForeground.
        ActivityController<VoiceWakeSetupActivity> controller = Robolectric.buildActivity(VoiceWakeSetupActivity.class).setup();
        VoiceWakeSetupActivity activity = controller.get();
        assertTrue(VoiceWakeSettings.appInForeground);
        // Nothing is granted yet, so the status points at permissions.
        assertEquals("Revisa los permisos de micrófono y avisos.", activity.runtimeStatus.getText().toString());
        List<String> labels = new ArrayList<>();
        // The content frame's first child is the screen's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<Button> all = buttons(root, new ArrayList<>());
        for (Button button : all) labels.add(button.getText().toString());
        assertTrue(labels.containsAll(java.util.Arrays.asList("Elegir familiar para pedir ayuda",
                "1. Preparar permisos del móvil", "2. Elegir ABRAZO360 como asistente",
                "3. Activar escucha en este teléfono", "Detener escucha", "Volver")));

        // The language picker is child 10 of the root's first child, so this ties the test to the
        // layout's order.
        Spinner languages = (Spinner) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(10);
        // Position 1 is English, as the saved "en" below shows.
        languages.setSelection(1);
        // The button is found through the labels read before the selection.
        all.get(labels.indexOf("Preparar idioma / Download language (31–48 MB)")).performClick();
        // The language is saved on the click, before any download ends.
        assertEquals("en", VoiceWakeSettings.prefs(activity).getString("language", ""));
        assertTrue(activity.statusHint.getText().toString().startsWith("Descargando English"));
        // Shutting the executor down and awaiting it lets the download attempt end. It fails
        // because abrazo.models.base is a closed loopback port.
        activity.backgroundExecutor.shutdown();
        assertTrue(activity.backgroundExecutor.awaitTermination(20, TimeUnit.SECONDS));
        // The failure text is posted to the main thread, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo descargar English. Comprueba la conexión y vuelve a intentarlo.", activity.statusHint.getText().toString());

        // With the permissions and the assistant role the status moves on to the switch.
        readyToListen();
        // With enabled false, the status stops at the switch step rather than listening.
        VoiceWakeSettings.prefs(activity).edit().putBoolean("enabled", false).commit();
        // Holding the assistant role completes the second step.
        shadowOf(app.getSystemService(android.app.role.RoleManager.class)).addHeldRole(android.app.role.RoleManager.ROLE_ASSISTANT);
        activity.updateStatus();
        assertEquals("Escucha desactivada.", activity.runtimeStatus.getText().toString());
        // Pausing clears appInForeground.
        controller.pause();
        assertFalse(VoiceWakeSettings.appInForeground);
    }

    @Test
    public void wakeWordSpeaksPromptThenCommandIsResolved() throws Exception {
        signedInWithChat();
        readyToListen();
        AbrazoWakeService service = startWakeService();
        // Starting the service posts a foreground notice whose first action stops listening.
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notice);
        assertEquals("Abrazo por voz", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Detener escucha", notice.actions[0].title.toString());

        // The wake word alone, at 0.97 confidence, starts the spoken prompt.
        service.onResult(heard("abrazo", 0.97));
        assertEquals(SessionState.SPEAKING, service.getSession().state);
        ShadowTextToSpeech voice = shadowOf(service.getSpeaker().tts);
        // Robolectric's engine waits for its init listener. The prompt is spoken once SUCCESS is
        // reported.
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("¿Qué necesitas?", voice.getLastSpokenText());
        // Ending utterance abrazo-1 opens the call window, and the session is passive again.
        voice.getUtteranceProgressListener().onDone("abrazo-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getSession().inCall());
        assertEquals(SessionState.PASSIVE, service.getSession().state);

        // The microphone is opened again before the order is heard.
        service.setSpeechService(new SpeechService(null, 16000f));
        // Inside the call window, the order needs no wake word.
        service.onResult(heard("llama a mi hija juana por videollamada", 0.9));
        assertEquals(SessionState.RESOLVING, service.getSession().state);
        // The app host is called off the main thread, so this polls for up to 20 s until the
        // confirmation is spoken.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!"Pido una videollamada a juana.".equals(voice.getLastSpokenText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Pido una videollamada a juana.", voice.getLastSpokenText());
        // The stub records each request with its auth header, body and status; exactly one call
        // request was sent.
        List<JSONObject> calls = appHost.received("/api/voice/call");
        assertEquals(1, calls.size());
        assertEquals("Bearer " + AppHostStub.SESSION, calls.get(0).getString("auth"));
        JSONObject request = calls.get(0).getJSONObject("body");
        // The chat comes from settings, and the name arrives lowercased as recognised.
        // "videollamada" sets video true, and help stays false.
        assertEquals("chat-7", request.getString("chat"));
        assertEquals("juana", request.getString("name"));
        assertTrue(request.getBoolean("video"));
        assertFalse(request.getBoolean("help"));
    }

    @Test
    public void orderNeedsTheWakeWordAndAnUnknownNameIsRefused() throws Exception {
        signedInWithChat();
        readyToListen();
        AbrazoWakeService service = startWakeService();
        // Heard while passive, an order without «Abrazo» is only talk.
        service.onResult(heard("llama a bruno", 0.9));
        assertEquals(SessionState.PASSIVE, service.getSession().state);
        // The microphone stays open after ignored talk.
        assertNotNull(service.getSpeechService());

        // Said with the wake word it is an order, but no one in the chat is called Pepe.
        service.onResult(heard("abrazo llama a pepe", 0.9));
        assertEquals(SessionState.RESOLVING, service.getSession().state);
        // The stub answers 404 for a name that is not in chat-7, and await waits up to 5 s for
        // that request.
        assertEquals(404, appHost.await("/api/voice/call", 1).get(0).getInt("status"));
        // The speaker only exists once the failure message is to be spoken, so this polls for up
        // to about 2 s.
        for (int i = 0; i < 100 && service.getSpeaker() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowTextToSpeech voice = shadowOf(service.getSpeaker().tts);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("No se pudo pedir la llamada. Inténtalo de nuevo.", voice.getLastSpokenText());
        // A refused call is not retried.
        assertEquals(1, appHost.received("/api/voice/call").size());
    }

    @Test
    public void modelThatFailsToLoadIsRemovedSoPrepararIdiomaDownloadsItAgain() throws Exception {
        readyToListen();
        // An unusable model.conf leaves the Spanish model on disk but unable to load.
        File conf = new File(app.getFilesDir(), "vosk/es/conf/model.conf");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), "--roto\n".getBytes(StandardCharsets.UTF_8));
        AbrazoWakeService service = Robolectric.buildService(AbrazoWakeService.class).create().startCommand(0, 1).get();
        // An empty task is submitted after the load and awaited, so the load has run before the
        // notice is checked.
        service.getExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Falta preparar el idioma es. Abre Abrazo por voz y pulsa Preparar idioma.",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // The broken model's folder is deleted, so a fresh download can take its place.
        assertFalse(new File(app.getFilesDir(), "vosk/es").exists());

        VoiceWakeSetupActivity setup = Robolectric.buildActivity(VoiceWakeSetupActivity.class).setup().get();
        // The setup screen's button whose label starts with "Preparar idioma" is clicked.
        for (Button button : buttons(setup.findViewById(android.R.id.content), new ArrayList<>())) {
            if (button.getText().toString().startsWith("Preparar idioma")) button.performClick();
        }
        // The download that starts is for Spanish, the model that was removed.
        assertTrue(setup.statusHint.getText().toString().startsWith("Descargando Español"));
    }

    @Test
    public void lowConfidenceWordsAreIgnored() throws Exception {
        readyToListen();
        AbrazoWakeService service = startWakeService();
        // At confidence 0.6 the wake word is ignored.
        service.onResult(heard("abrazo", 0.6));
        // No prompt is spoken, and the microphone stays open.
        assertNull(service.getSpeaker());
        assertEquals(SessionState.PASSIVE, service.getSession().state);
        assertNotNull(service.getSpeechService());
    }

    @Test
    public void stopActionOfTheNoticeStopsListening() throws Exception {
        readyToListen();
        AbrazoWakeService service = startWakeService();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The notice's first action carries a service intent with the STOP action.
        Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertEquals(AbrazoWakeService.STOP, stop.getAction());
        // The action arrives as the second start command, with start id 2.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping also clears the stored account.
        assertEquals("", VoiceWakeSettings.prefs(app).getString("account", ""));
        assertNull(service.getSpeechService());
    }

    @Test
    public void recognitionServiceRefusesBusyAndUndownloadedLanguage() throws Exception {
        readyToListen();
        // Only created; onStartListening is called directly, with callbacks built by reflection.
        AbrazoRecognitionService service = Robolectric.buildService(AbrazoRecognitionService.class).create().get();
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();

        // English has no downloaded model, so the request is refused at once with ERROR_CLIENT.
        service.onStartListening(new Intent().putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US"), callback(service, second));
        assertEquals(List.of(SpeechRecognizer.ERROR_CLIENT), second);
        second.clear();

        // With no language extra the request proceeds and sets forceListen.
        service.onStartListening(new Intent(), callback(service, first));
        assertTrue(AbrazoWakeService.forceListen);
        // A second request while the first is open is refused as busy.
        service.onStartListening(new Intent(), callback(service, second));
        assertEquals(List.of(SpeechRecognizer.ERROR_RECOGNIZER_BUSY), second);

        // Spanish has no model on this phone either: the first request ends with the client error.
        service.executor.shutdown();
        // Once the executor drains, the first request fails as well, and forceListen is cleared.
        assertTrue(service.executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(SpeechRecognizer.ERROR_CLIENT), first);
        assertFalse(AbrazoWakeService.forceListen);
    }

    @Test
    public void matcherRules() throws Exception {
        Matcher spanish = new Matcher("es");
        // norm trims, lowercases, drops accents and collapses inner spaces.
        assertEquals("llama a maria", Matcher.norm("  Llama a  MARÍA "));
        // A comma after the wake word is allowed, and "me caí" gives the help action.
        assertEquals("help", spanish.match(1000L, "Abrazo, me caí").getString("action"));
        // "mi hijo" is dropped, leaving the name; with no video word, video is false.
        JSONObject call = spanish.match(1000L, "abrazo llamar a mi hijo Pedro");
        assertEquals("pedro", call.getString("name"));
        assertFalse(call.getBoolean("video"));
        // Outside the call window opened by the prompt an order starts with the wake word, and a
        // bare name is none.
        assertNull(spanish.match(1000L, "llama a pedro"));
        assertNull(spanish.match(1000L, "abrazo pedro"));
        // lastMatchAt = 1000 opens the call window as a spoken prompt would. One second later, at
        // 2000, a bare name or an order without the wake word is accepted.
        spanish.lastMatchAt = 1000L;
        assertEquals("pedro", spanish.match(2000L, "Pedro").getString("name"));
        assertEquals("pedro", spanish.match(2000L, "llama a pedro").getString("name"));
        // At 17000, 16 s after the window opened, a bare name is no longer taken, so the window
        // closes between 1 s and 16 s.
        assertNull(spanish.match(1000L + 16_000L, "pedro"));
        // English accepts "video call" and returns the name lowercased.
        assertEquals("william", new Matcher("en").match(0L, "abrazo video call William").getString("name"));
    }

    /** A RecognitionService.Callback as the system builds it, recording the errors it reports. */
    private static RecognitionService.Callback callback(RecognitionService service, List<Integer> errors) throws Exception {
        // A dynamic proxy implements the binder listener and records only onError codes; every
        // other call returns null.
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
                IRecognitionListener.class.getClassLoader(), new Class<?>[]{IRecognitionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onError")) errors.add((Integer) args[0]);
                    return null;
                });
        // This Callback constructor, taking the service, a listener and an AttributionSource, is
        // not public, so reflection opens it.
        Constructor<RecognitionService.Callback> constructor = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        constructor.setAccessible(true);
        // The attribution names this app's own uid and package.
        return constructor.newInstance(service, listener,
                new AttributionSource.Builder(Process.myUid()).setPackageName(service.getPackageName()).build());
    }
}
