/*
 * Checks the ZCore welcome tour, a ViewPager that is the content view's first child. Each of its
 * four pages shows a title, a text and a background colour, which are compared with parallel
 * resource arrays. Moving the pager to index 4 finishes the activity, and the other indexes do
 * not.
 */
package org.telegram.zchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class ZCoreTest {

    @Test
    public void showsFourPagesAndSwipingPastTheLastFinishes() {
        ZCore tour = Robolectric.buildActivity(ZCore.class).setup().get();
        // The pager has no id, so it is reached as child 0 of the content view.
        ViewPager pager = (ViewPager) ((ViewGroup) tour.findViewById(android.R.id.content)).getChildAt(0);
        int[] titles = {R.string.Z_WelTit01, R.string.Z_WelTit02, R.string.Z_WelTit03, R.string.Z_WelTit04};
        int[] texts = {R.string.Z_Wel01, R.string.Z_Wel02, R.string.Z_Wel03, R.string.Z_Wel04};
        int[] colours = {R.color.colorPrimary, R.color.purple_background, R.color.orange_background, R.color.blue_background};
        for (int i = 0; i < 4; i++) {
            // instantiateItem builds page i directly, without scrolling; child 1 is the title and
            // child 2 the text, and child 0 is not checked.
            LinearLayout page = (LinearLayout) pager.getAdapter().instantiateItem(pager, i);
            TextView title = (TextView) page.getChildAt(1);
            assertEquals(tour.getString(titles[i]), title.getText().toString());
            // A non-null typeface shows that the title was given a typeface explicitly.
            assertNotNull(title.getTypeface());
            assertEquals(tour.getString(texts[i]), ((TextView) page.getChildAt(2)).getText().toString());
            assertEquals(tour.getResources().getColor(colours[i]), ((ColorDrawable) page.getBackground()).getColor());
        }

        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        // Index 3, the last of the four pages, leaves the tour running, while asking for index 4
        // finishes it.
        pager.setCurrentItem(3);
        assertFalse(tour.isFinishing());
        pager.setCurrentItem(4);
        assertTrue(tour.isFinishing());
    }
}
