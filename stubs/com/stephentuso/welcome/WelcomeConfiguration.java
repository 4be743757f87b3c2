package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the welcome-screen library's configuration (not served): the pages in order, the
 * title typeface, and how the screen is left.
 */
public class WelcomeConfiguration {

    final List<WelcomePage> pages;
    final String titleTypefacePath;
    final boolean swipeToDismiss;
    final int exitAnimation;

    private WelcomeConfiguration(Builder builder) {
        pages = builder.pages;
        titleTypefacePath = builder.titleTypefacePath;
        swipeToDismiss = builder.swipeToDismiss;
        exitAnimation = builder.exitAnimation;
    }

    public static class Builder {
        private final List<WelcomePage> pages = new ArrayList<>();
        private String titleTypefacePath;
        private boolean swipeToDismiss;
        private int exitAnimation;

        public Builder(Context context) {
        }

        public Builder defaultTitleTypefacePath(String path) {
            titleTypefacePath = path;
            return this;
        }

        /**
         * The header typeface path is ignored here, whereas the library applies it to the page
         * headers.
         */
        public Builder defaultHeaderTypefacePath(String path) {
            return this;
        }

        public Builder page(WelcomePage page) {
            pages.add(page);
            return this;
        }

        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        public Builder exitAnimation(int exitAnimation) {
            this.exitAnimation = exitAnimation;
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
