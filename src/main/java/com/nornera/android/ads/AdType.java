package com.nornera.android.ads;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.models.Size;
import com.nornera.android.core.util.ScreenHelper;

import org.json.JSONObject;

/**
 * Available Ad types for a placement
 */
public enum AdType {
	// ///NATIVE
    /**
     * Large list Native Ad.
     */
    NATIVE_LARGE("native_large_list", -1, -1),
    /**
     * Small list Native Ad.
     */
    NATIVE_SMALL("native_small_list", -1, -1),
    /**
     * @deprecated
     */
    @Deprecated
    NATIVE_OFFER("native_offer_list", -1, -1),

    // /// DISPLAY
    /**
     * DISPLAY_BANNER_SMALL expected size: width: 320dp. height: 50dp
     */
    DISPLAY_BANNER_SMALL("display_small", 320, 50),
    /**
     * DISPLAY_BANNER_SMALL_LANDSCAPE expected size: width: 480dp. height: 32dp
     */
    DISPLAY_BANNER_SMALL_LANDSCAPE("display_small_landscape", 480, 32),
    /**
     * DISPLAY_BANNER_FULL_IAB expected size: width: 468dp. height: 60dp
     */
    DISPLAY_BANNER_FULL_IAB("display_full_iab", 468, 60),
    /**
     * DISPLAY_BANNER_LARGE expected size: width: 320dp. height: 100dp
     */
    DISPLAY_BANNER_LARGE("display_large", 320, 100),
    /**
     * DISPLAY_BANNER_TABLET expected size: width: 728dp. height: 90dp
     */
    DISPLAY_BANNER_TABLET("display_tablet", 728, 90),
    /**
     * DISPLAY_BANNER_MEDIUM_RECTANGLE expected size: width: 300dp. height: 250dp
     */
    DISPLAY_BANNER_MEDIUM_RECTANGLE("display_medium_rectangle_iab", 300,250),
    /**
     * DISPLAY_FULLSCREEN expected size: width: 320dp. height: 480dp
     */
    DISPLAY_FULLSCREEN("display_full_screen", 320, 480),
    /**
     * DISPLAY_FULLSCREEN_LANDSCAPE expected size: width: 480dp. height: 320dp
     */
    DISPLAY_FULLSCREEN_LANDSCAPE("display_full_screen_landscape", 480, 320),
    /**
     * DISPLAY_FULLSCREEN_TABLET expected size: width: 768dp. height: 1024dp
     */
    DISPLAY_FULLSCREEN_TABLET("display_full_screen_tablet", 768, 1024),
    /**
     * DISPLAY_FULLSCREEN_TABLET_LANDSCAPE expected size: width: 1024dp. height: 768dp
     */
    DISPLAY_FULLSCREEN_TABLET_LANDSCAPE("display_full_screen_landscape_tablet", 1024, 768),
    /**
     * DISPLAY_TILE expected size: width: 240dp. height: 240dp
     */
    DISPLAY_TILE("display_tile", 240, 240),
    /**
     * SMART_BANNER expected size: width: -1 (screen width). height: -2
     */
    SMART_BANNER("smart_banner", -1, -2),

    // /// NOTIFICATION
    /**
     * NOTIFICATION expected size: -1 x -1 (default)
     */
    NOTIFICATION("notification_small", -1, -1);

    private static final float SMART_BANNER_HEIGHT_THRESHOLD = 0.15f;

    private String value;
    private int width;
    private int height;
    private ScreenHelper screenHelper;

    /**
     * The screen helper is fetched once per constant when the enum class is first loaded.
     * AdsServiceLocator must be able to supply one at that point.
     */
    AdType(String value, int width, int height)
    {
        this.value = value;
        this.width = width;
        this.height = height;
        this.screenHelper = AdsServiceLocator.getScreenHelper();
    }

    /**
     * Get the size of this AdType. A dimension of -1 is replaced by the scaled screen dimension.
     *
     * @param context
     * @return Size of this AdType
     */
    public Size getSize(Context context)
    {
        // Only a -1 dimension is replaced, by the display size in dp (pixels divided by the helper
        // density). Fixed dp values are returned unscaled, and the -2 height of SMART_BANNER passes
        // through unchanged.
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(point);
        float widthWv = width, heightWv = height;

        if (widthWv == -1)
        {
            widthWv = point.x / screenHelper.getDensity();
        }

        if (heightWv == -1)
        {
            heightWv = point.y / screenHelper.getDensity();
        }

        return new Size(widthWv, heightWv);
    }

    /**
     * Scales dp by density, and the int cast truncates toward zero. For example, 50 dp at density
     * 1.33 gives 66.5, which becomes 66.
     */
    public int getWidthPx(Context context)
    {
        // TODO get current screen width in case of fill parent setting (-1)
        return (int) (width * screenHelper.getDensity());
    }

    public int getHeightPx(Context context)
    {
        // TODO get current screen height in case of fill parent setting (-1)
        return (int) (height * screenHelper.getDensity());
    }

    public int getWidthDp()
    {
        return width;
    }

    public int getHeightDp()
    {
        return height;
    }

    /**
     * This method gets the {@link AdType} that matches the
     * provided size or null if no such type was found.
     *
     * @param width  of the ad
     * @param height of the ad
     */
    public static AdType getBySize(int width, int height)
    {
        // Returns the first match in declaration order. NATIVE_LARGE, NATIVE_SMALL, NATIVE_OFFER
        // and NOTIFICATION all share -1 x -1, so that size always resolves to NATIVE_LARGE.
        for (AdType adType : AdType.values())
        {
            if (adType.equals(width, height))
            {
                return adType;
            }
        }

        return null;
    }

    /**
     * This method gets the {@link AdType} for the provided value or null if no such type was found.
     *
     * @param value
     */
    public static AdType getByValue(String value)
    {
        // The match is exact and case-sensitive. A null value matches nothing and yields null.
        for (AdType adType : AdType.values())
        {
            if (adType.equals(value))
            {
                return adType;
            }
        }

        return null;
    }

    /**
     * @deprecated This method has no effect.
     * @return null
     */
    @Deprecated
    @Nullable
    public static AdType fromJSON(JSONObject json) throws InvalidMappingException
    {
        return null;
    }

    /**
     * @deprecated This method has no effect.
     * @return an empty JSONObject
     */
    @Deprecated
    public JSONObject parseToJSON(JSONObject json) throws InvalidMappingException
    {

        return new JSONObject();
    }

    /**
     * This method gets the string value of a {@link AdType}
     *
     * @return the string value of an {@link AdType}
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @deprecated No functionality added.
     * @return null
     */
    @Deprecated
    public AdType getFunctionalAdType(Context context)
    {
        return null;
    }

    /**
     * Helper method to get the ad unit type for an ad.
     */
    public String getAdUnitType()
    {
        // Returns null only for a constant missing from these cases. A new constant must be added
        // here and to whichever of the is* checks below apply.
        switch (this)
        {
            case DISPLAY_BANNER_SMALL:
            case DISPLAY_BANNER_SMALL_LANDSCAPE:
            case DISPLAY_BANNER_FULL_IAB:
            case DISPLAY_BANNER_LARGE:
            case DISPLAY_BANNER_TABLET:
            case DISPLAY_BANNER_MEDIUM_RECTANGLE:
            case DISPLAY_TILE:
            case SMART_BANNER:
                return "banner";

            case DISPLAY_FULLSCREEN:
            case DISPLAY_FULLSCREEN_LANDSCAPE:
            case DISPLAY_FULLSCREEN_TABLET:
            case DISPLAY_FULLSCREEN_TABLET_LANDSCAPE:
                return "interstitial";

            case NATIVE_LARGE:
            case NATIVE_SMALL:
            case NATIVE_OFFER:
                return "native";
            case NOTIFICATION:
                return "notification";
        }

        return null;
    }

    /**
     * @deprecated This method has no effect.
     * @return null
     */
    @Deprecated
    public static AdType getFullscreenType(Context context, int screenOrientation)
    {
        return null;
    }

    /**
     * Covers banners, SMART_BANNER and the fullscreen types. Native and notification types are
     * false.
     */
    public boolean isDisplay()
    {
        switch (this)
        {
            case DISPLAY_BANNER_SMALL:
            case DISPLAY_BANNER_SMALL_LANDSCAPE:
            case DISPLAY_BANNER_FULL_IAB:
            case DISPLAY_BANNER_LARGE:
            case DISPLAY_BANNER_TABLET:
            case DISPLAY_BANNER_MEDIUM_RECTANGLE:
            case DISPLAY_TILE:
            case SMART_BANNER:
            case DISPLAY_FULLSCREEN:
            case DISPLAY_FULLSCREEN_LANDSCAPE:
            case DISPLAY_FULLSCREEN_TABLET:
            case DISPLAY_FULLSCREEN_TABLET_LANDSCAPE:
                return true;
        }

        return false;
    }

    public boolean isNative()
    {
        switch (this)
        {
            case NATIVE_LARGE:
            case NATIVE_SMALL:
            case NATIVE_OFFER:
                return true;
        }

        return false;
    }

    public boolean isFullScreen()
    {
        switch (this)
        {
            case DISPLAY_FULLSCREEN:
            case DISPLAY_FULLSCREEN_LANDSCAPE:
            case DISPLAY_FULLSCREEN_TABLET:
            case DISPLAY_FULLSCREEN_TABLET_LANDSCAPE:
                return true;
        }

        return false;
    }

    public boolean isNotification()
    {
        switch (this)
        {
            case NOTIFICATION:
                return true;
        }
        return false;
    }

    /**
     * These are private overloads, not overrides of Object.equals, and they are used only by the
     * lookups above.
     */
    private boolean equals(int width, int height)
    {
        return (getWidthDp() == width && getHeightDp() == height);
    }

    private boolean equals(String value)
    {
        return getValue().equals(value);
    }

    @Override
    public String toString()
    {
        // Prints the value with its dp size, e.g. display_small_320x50 or native_large_list_-1x-1.
        // This output is not the key getByValue expects.
        return value + "_" + getWidthDp() + "x" + getHeightDp();
    }

    /**
     * @exclude
     */
    public static AdType getByAttr(int attr)
    {
        // Codes are grouped by hundreds: 1xx native, 2xx banner, 3xx fullscreen, plus 0 for
        // SMART_BANNER. They do not follow declaration order, NOTIFICATION has no code, and
        // unknown codes give null.
        switch (attr)
        {
            case 100:
                return NATIVE_SMALL;
            case 101:
                return NATIVE_LARGE;
            case 102:
                return NATIVE_OFFER;
            case 200:
                return DISPLAY_BANNER_SMALL;
            case 201:
                return DISPLAY_BANNER_SMALL_LANDSCAPE;
            case 202:
                return DISPLAY_BANNER_LARGE;
            case 203:
                return DISPLAY_BANNER_FULL_IAB;
            case 204:
                return DISPLAY_BANNER_MEDIUM_RECTANGLE;
            case 205:
                return DISPLAY_BANNER_TABLET;
            case 206:
                return DISPLAY_TILE;
            case 300:
                return DISPLAY_FULLSCREEN;
            case 301:
                return DISPLAY_FULLSCREEN_LANDSCAPE;
            case 302:
                return DISPLAY_FULLSCREEN_TABLET;
            case 303:
                return DISPLAY_FULLSCREEN_TABLET_LANDSCAPE;
            case 0:
                return SMART_BANNER;
            default:
                return null;
        }
    }
}
