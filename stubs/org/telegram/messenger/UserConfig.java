package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

/**
 * Stand-in for the messenger host's UserConfig: the signed-in user is the id that the host keeps
 * under "user_id" in its "userconfig" preferences; with none, nobody is signed in (null).
 */
public class UserConfig {

    public static TLRPC.User getCurrentUser() {
        SharedPreferences prefs = ApplicationLoader.getInstance().getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        if (!prefs.contains("user_id")) {
            return null;
        }
        TLRPC.User user = new TLRPC.User();
        user.id = prefs.getInt("user_id", 0);
        return user;
    }
}
