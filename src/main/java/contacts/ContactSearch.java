/*
 * Answers one contact request at a time from the page. The permission answer leads to search or to
 * finish with "denied"; search reads the contacts on its own thread and posts finish to the UI
 * thread with "ok" and the list, or with "error" and no list. pendingRequest must hold the request
 * beforehand, because finish drops any other request and clears it after one answer.
 */
package contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixteren.mobile.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import app.actions.ContactSearchRequest;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Reads the device's contacts (names and numbers) for the page's contact search. The answer goes
 * to the page as 'vobix:device-contacts' only while it is still on the page that asked, in the
 * same session.
 */
public final class ContactSearch {
    public final MainActivity activity;
    // The page URL and the session token at the time of asking.
    public final Function0<Object> pageUrlProvider;
    public final Function0<Object> tokenProvider;
    public final Function1 sink;
    /**
     * Registered in the constructor, as AndroidX requires registration before the activity reaches
     * STARTED; the callback reads pendingRequest only when the answer comes.
     */
    public final ActivityResultLauncher<String> launcher;
    /**
     * Compared by identity in finish, so only this exact request can still be answered.
     */
    public ContactSearchRequest pendingRequest;

    public ContactSearch(MainActivity activity, Function0<Object> pageUrlProvider, Function0<Object> tokenProvider, Function1 sink) {
        this.activity = activity;
        this.pageUrlProvider = pageUrlProvider;
        this.tokenProvider = tokenProvider;
        this.sink = sink;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            ContactSearchRequest request = pendingRequest;
            if (request == null) {
                return;
            }
            if (Boolean.TRUE.equals(granted)) {
                search(request);
            } else {
                finish(request, "denied", null);
            }
        });
    }

    public final void search(ContactSearchRequest request) {
        ContentResolver resolver = activity.getContentResolver();
        new Thread(() -> {
            JSONArray contacts = null;
            try {
                // Any failure while reading leaves contacts null, which is reported as "error".
                contacts = read(resolver);
            } catch (Exception ignored) {
            }
            JSONArray found = contacts;
            // finish runs on the UI thread, the same thread as the permission callback that also
            // reads pendingRequest.
            activity.runOnUiThread(() -> finish(request, found == null ? "error" : "ok", found));
        }, "vobix-contacts").start();
    }

    // One entry per contact with all its numbers, in display-name order.
    private static JSONArray read(ContentResolver resolver) throws Exception {
        Map<String, JSONObject> byContact = new LinkedHashMap<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The phone table has one row per number, so a contact with several numbers spans several
        // rows with the same contact id.
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Indices follow the projection: 0 is the contact id, 1 the name, 2 the number.
                // Blank numbers are skipped, so a contact with only blank numbers gets no entry.
                String number = cursor.getString(2);
                if (number == null || number.trim().isEmpty()) {
                    continue;
                }
                String key = cursor.getString(0);
                JSONObject contact = byContact.get(key);
                if (contact == null) {
                    String name = cursor.getString(1);
                    // Example: rows (7, "Ana", "600 1") and (7, "Ana", " 600 2 ") give one entry
                    // {"name":"Ana","phones":["600 1","600 2"]}; a null name becomes "".
                    contact = new JSONObject().put("name", name == null ? "" : name).put("phones", new JSONArray());
                    byContact.put(key, contact);
                }
                contact.getJSONArray("phones").put(number.trim());
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject contact : byContact.values()) {
            result.put(contact);
        }
        return result;
    }

    // Ends the pending request and answers the page if it is still the page and session that asked.
    public final void finish(ContactSearchRequest request, String status, JSONArray contacts) {
        if (pendingRequest != request) {
            return;
        }
        // Cleared before the page check, so the request ends even when its page or session has
        // changed and no answer is sent.
        pendingRequest = null;
        if (!request.pageUrl.equals(pageUrlProvider.invoke()) || !request.token.equals(tokenProvider.invoke())) {
            return;
        }
        try {
            JSONObject detail = new JSONObject().put("requestId", request.requestId).put("status", status);
            if (contacts != null) {
                detail.put("contacts", contacts);
            }
            sink.invoke(detail);
        } catch (Exception ignored) {
        }
    }
}
