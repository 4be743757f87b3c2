package com.stephentuso.welcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the welcome-screen library's parallax page (not served): an inflated layout over
 * the title; its views are not moved by a parallax factor.
 */
public class ParallaxPage extends WelcomePage {

    private final int layoutRes;

    public ParallaxPage(int layoutRes, String title, String description) {
        super(title, description);
        this.layoutRes = layoutRes;
    }

    public ParallaxPage lastParallaxFactor(float factor) {
        return this;
    }

    @Override
    View createHeader(Context context) {
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }
}
