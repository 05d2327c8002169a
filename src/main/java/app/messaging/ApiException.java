/*
 * Checked exception whose message is either passed in directly or built from a Status as its int
 * a, a colon and its string b.
 */
package app.messaging;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
    public ApiException(Status status) {
        super(describe(status));
    }

    private static String describe(Status status) {
        int code = status.a;
        String str = status.b;
        if (str == null) {
            str = "";
        }
        // The builder's capacity is the exact result length. A null b gives "code: ", and code 8
        // with text "x" gives "8: x".
        StringBuilder sb = new StringBuilder(String.valueOf(code).length() + 2 + str.length());
        sb.append(code);
        sb.append(": ");
        sb.append(str);
        return sb.toString();
    }

    public ApiException(String str) {
        super(str);
    }

    public ApiException(String str, Throwable cause) {
        super(str, cause);
    }


}
