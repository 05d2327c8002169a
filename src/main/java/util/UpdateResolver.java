package util;

import java.net.URI;
import java.util.Locale;

/**
 * The app's URL allow-list: only HTTPS pages on IxteRen's own hosts count as app pages.
 */
public final class UpdateResolver {
    private static final String[] HOSTS = {"nexo.example", "chat.example"};

    private UpdateResolver() {
    }

    // True for https URLs (or origins) on an app host, without user info or an explicit other port.
    public static boolean isAppUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            for (String allowed : HOSTS) {
                if (host.equals(allowed)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
