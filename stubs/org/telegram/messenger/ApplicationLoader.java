package org.telegram.messenger;

import android.app.Application;

/**
 * Stand-in for the messenger host's Application (the host is not part of this project): keeps the
 * directory's kind (0 channels, else groups) and logs the faucet balance text for the host's screens.
 */
public class ApplicationLoader extends Application {

    private static ApplicationLoader instance;

    private int isGroup;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationLoader getInstance() {
        return instance;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public void setFaucet(String faucet) {
        FileLog.e("ApplicationLoader", "faucet: " + faucet);
    }
}
