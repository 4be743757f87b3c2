package org.telegram.ui.ActionBar;

/**
 * Stand-in for the messenger host's theme: every colour key reads as the light theme's dark text
 * colour.
 */
public class Theme {

    public static int getColor(String key) {
        return 0xFF222222;
    }
}
