package com.stephentuso.welcome;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the welcome-screen library's basic page (not served): an image over the title.
 */
public class BasicPage extends WelcomePage {

    private final int drawableRes;

    public BasicPage(int drawableRes, String title, String description) {
        super(title, description);
        this.drawableRes = drawableRes;
    }

    @Override
    View createHeader(Context context) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawableRes);
        return image;
    }
}
