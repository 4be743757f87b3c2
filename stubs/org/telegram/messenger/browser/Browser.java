package org.telegram.messenger.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the messenger host's in-app browser: opens the link with the system's viewer.
 */
public class Browser {

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
