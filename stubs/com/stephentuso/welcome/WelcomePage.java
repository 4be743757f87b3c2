package com.stephentuso.welcome;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the welcome-screen library's page (not served): a title, a text, a background
 * colour, and the view shown above the title.
 */
public abstract class WelcomePage {

    final String title;
    final String description;
    int backgroundColorRes;

    WelcomePage(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public WelcomePage background(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    abstract View createHeader(Context context);
}
