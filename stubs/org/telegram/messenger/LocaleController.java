package org.telegram.messenger;

/**
 * Stand-in for the messenger host's LocaleController: strings come from the app's resources and
 * the current language from the app's locale.
 */
public class LocaleController {

    public static String getString(String key, int res) {
        return ApplicationLoader.getInstance().getString(res);
    }

    public static String getCurrentLanguage() {
        return ApplicationLoader.getInstance().getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
