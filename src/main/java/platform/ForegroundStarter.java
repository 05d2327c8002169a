package platform;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 29 and later: keeps the incoming call notification (id 7811) as a phone-call foreground
 * service.
 */
public abstract class ForegroundStarter {
    public static void start(Service service, Notification notification) {
        service.startForeground(7811, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }
}
