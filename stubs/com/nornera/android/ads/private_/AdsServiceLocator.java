package com.nornera.android.ads.private_;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nornera.android.location.private_.Services;

/**
 * Stand-in for the nornera ads SDK's services (that vendor's service is not part of this
 * project): the notification handler logs each intent it is handed; errors go to the same
 * notifier as the location SDK's.
 */
public class AdsServiceLocator {

    private static final NotificationHandler notificationHandler = new NotificationHandler();

    public static NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    public static Services.ErrorNotifier getErrorHandler() {
        return Services.getErrorNotifier();
    }

    public static class NotificationHandler {
        public void handle(Context context, Intent intent) {
            Log.i("NorneRa.Notification", "handle " + intent.getAction() + " " + intent.getExtras());
        }
    }
}
