/*
 * Turns the enabled subtypes of one keyboard input method into a list of JSON objects, each with a
 * "method" key (the subtype mode) and a "language" key. A strategy picked once at class load by
 * API level does the work. From API 24 it prefers the subtype's language tag and falls back to its
 * locale. Before that it uses only the locale. getInputMethods simply delegates to that shared
 * strategy, and both strategies share the same loop and differ only in how the language is read.
 */
package com.belbelix.sdk.device;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper utility class to retrieve details about the installed keyboard-input methods of the device
 */

public class InputMethodCompat {

    private interface InputMethodStrategy {
        @NonNull
        List<JSONObject> listInputMethods(InputMethodInfo info, InputMethodManager manager);
    }

    private static class LegacyInputMethods implements InputMethodStrategy {
        @NonNull
        @Override
        public List<JSONObject> listInputMethods(@NonNull InputMethodInfo info,
                                                 @NonNull InputMethodManager manager) {
            // Passing true asks the manager to include implicitly selected subtypes as well as
            // explicitly enabled ones.
            List<InputMethodSubtype> inputMethods = manager.getEnabledInputMethodSubtypeList(info, true);
            // A null list yields an immutable empty list, so callers must not add to the result in
            // that case.
            if (inputMethods == null) {
                return Collections.emptyList();
            } else {
                List<JSONObject> activeInputMethods = new ArrayList<>();
                for (InputMethodSubtype subtype : inputMethods) {
                    String method = subtype.getMode();
                    String language = getLanguage(subtype);
                    // A subtype whose JSON cannot be built is dropped silently, and the remaining
                    // subtypes are still returned.
                    try {
                        JSONObject subtypeJson = createSubtypeJson(method, language);
                        activeInputMethods.add(subtypeJson);
                    } catch (JSONException ignore) {
                    }
                }
                return activeInputMethods;
            }
        }

        /**
         * Hook for the language value, which is overridden by the API 24 subclass while the shared
         * loop stays the same.
         */
        @NonNull
        String getLanguage(@NonNull InputMethodSubtype subtype) {
            return subtype.getLocale();
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private static final class Api24InputMethods extends LegacyInputMethods {

        @NonNull
        @Override
        String getLanguage(@NonNull InputMethodSubtype subtype) {
            // For example, a tag of "en-US" is used as it is, but an empty or null tag falls back
            // to a locale string such as "en_US".
            return TextUtils.isEmpty(subtype.getLanguageTag()) ? subtype.getLocale() : subtype.getLanguageTag();
        }
    }

    @NonNull
    private static JSONObject createSubtypeJson(@NonNull String method, @NonNull String language) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("method", method);
        item.put("language", language);
        return item;
    }

    @NonNull
    private static InputMethodStrategy strategy;

    static {
        // Choosing the subclass only from API 24 keeps getLanguageTag from being called on older
        // platforms that lack it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            strategy = new Api24InputMethods();
        } else {
            strategy = new LegacyInputMethods();
        }
    }

    /**
     * Queries for all the enabled input methods of a {@link InputMethodInfo}
     *
     * @param methodInfo the {@link InputMethodInfo} of the keyboard
     * @param manager    the {@link InputMethodManager}
     * @return a {@link List} with the mode and language of each enabled input method subtype
     */
    @NonNull
    public static List<JSONObject> getInputMethods(@NonNull InputMethodInfo methodInfo,
                                                   @NonNull InputMethodManager manager) {
        return strategy.listInputMethods(methodInfo, manager);
    }
}
