package app.release;

import app.actions.AppUpdateRelease;
import app.device.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the release to install from the signed manifest: {"releases": [{"version", "code",
 * "file", "bytes", "sha256", "certificate", "minSdk", "abis"}]}.
 */
public final class UpdateResolver {
    private UpdateResolver() {
    }

    /**
     * The newest release above the installed version code that this phone can run, or null when
     * there is none. Entries with a file name that is not a plain .apk name, or with no size, are
     * skipped.
     */
    public static AppUpdateRelease resolve(JSONObject metadata, long versionCode, DeviceInfo device) {
        JSONArray releases = metadata.optJSONArray("releases");
        if (releases == null) return null;
        AppUpdateRelease best = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject entry = releases.optJSONObject(i);
            if (entry == null) continue;
            long code = entry.optLong("code", 0L);
            String file = entry.optString("file");
            long bytes = entry.optLong("bytes", 0L);
            if (code <= versionCode || bytes <= 0 || !file.matches("[A-Za-z0-9._-]{1,100}\\.apk")) continue;
            if (entry.optInt("minSdk", 0) > device.sdk || !supportsAbi(entry.optJSONArray("abis"), device)) continue;
            if (best != null && best.code >= code) continue;
            best = new AppUpdateRelease(entry.optString("version", String.valueOf(code)), code, file, bytes,
                    entry.optString("sha256").toLowerCase(), entry.optString("certificate").toLowerCase());
        }
        return best;
    }

    /** A release with no "abis" list runs everywhere; otherwise one of them must be the phone's. */
    private static boolean supportsAbi(JSONArray abis, DeviceInfo device) {
        if (abis == null || abis.length() == 0) return true;
        for (int i = 0; i < abis.length(); i++) {
            if (device.abis.contains(abis.optString(i))) return true;
        }
        return false;
    }
}
