/*
 * Robolectric does not launch started activities by itself, so NewGroups is built from the intent
 * MainActivity started. Once the list has an adapter, dest_text has text and the banner has an
 * image, it idles one more second. It then lays out and draws the window at 1080×1920 and prints
 * the action bar title before the visible texts.
 */
package info.androidhive.recyclerview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.R;
import org.telegram.zchat.Net;
import org.telegram.zchat.NewGroups;

/**
 * The README's start command: the launcher as a user opens it, with the servers' stand-in up and a
 * signed-in user; saves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Net.serversAndUser(1001);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewGroups screen = Robolectric.buildActivity(NewGroups.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recycler_view);
        TextView dest = screen.findViewById(R.id.dest_text);
        ImageView banner = screen.findViewById(R.id.banner);
        Net.waitFor(() -> rv.getAdapter() != null && dest.getText().length() > 0 && banner.getDrawable() != null);
        // One more second of main-looper time lets delayed work posted to it run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at the bitmap's own size, so the drawn layout
        // fills the 1080×1920 image exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        print(root);
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all its children, so text under a gone
        // or invisible parent is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; Buttons and EditTexts are TextViews too, so their text is
        // printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
