/*
 * Builds a four-page swipeable welcome screen on the welcome library. The pages are, in order, a
 * basic page, a parallax page and two more basic pages. Each page has a localized title and text
 * and its own background colour, and titles and headers use a bold typeface. Swiping past the last
 * page dismisses the screen with a fade. welcomeKey returns the fixed name that identifies this
 * screen to the library.
 */
package org.telegram.zchat;

import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.ParallaxPage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public class ZCore extends WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        return new WelcomeConfiguration.Builder(this)
                .defaultTitleTypefacePath("Montserrat-Bold.ttf")
                .defaultHeaderTypefacePath("Montserrat-Bold.ttf")
                .page(new BasicPage(R.drawable.logocoin300,
                        LocaleController.getString("Z_WelTit01", R.string.Z_WelTit01),
                       LocaleController.getString("Z_Wel01", R.string.Z_Wel01)
                ).background(R.color.colorPrimary))
                .page(new ParallaxPage(R.layout.parallax_example,
                        LocaleController.getString("Z_WelTit02", R.string.Z_WelTit02),
                        LocaleController.getString("Z_Wel02", R.string.Z_Wel02)
                ).lastParallaxFactor(2).background(R.color.purple_background))
                .page(new BasicPage(
                        R.drawable.invest,
                        LocaleController.getString("Z_WelTit03", R.string.Z_WelTit03),
                        LocaleController.getString("Z_Wel03", R.string.Z_Wel03)
                ).background(R.color.orange_background))
                .page(new BasicPage(
                        R.drawable.discord,
                        LocaleController.getString("Z_WelTit04", R.string.Z_WelTit04),
                        LocaleController.getString("Z_Wel04", R.string.Z_Wel04)
                ).background(R.color.blue_background))
                .swipeToDismiss(true)
                .exitAnimation(android.R.anim.fade_out)
                .build();
    }

    /**
     * Returns a constant, so every launch refers to the same welcome screen.
     */
    public static String welcomeKey() {
        return "WelcomeScreen";
    }
}
