/*
 * Builds one shared Holder, labelled "Auth.GOOGLE_SIGN_IN_API", from a callbacks object and a
 * settings object that are created once when the class loads.
 */
package auth;

import apiconfig.ApiSettings;
import core.Holder;

public abstract class AuthConstants {

    public static final Holder GOOGLE_SIGN_IN_API;

    static {
        ApiSettings settings = new ApiSettings(5);
        ApiCallbacks callbacks = new ApiCallbacks(1);
        GOOGLE_SIGN_IN_API = new Holder("Auth.GOOGLE_SIGN_IN_API", callbacks, settings);
    }
}
