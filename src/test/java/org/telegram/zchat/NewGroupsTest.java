/*
 * Drives the NewGroups screen with the servers started and user 1001 signed in. It covers the
 * recent-groups list, the tag dialog, relaunch on resume, the help popups, the notification
 * toggle, the search handoff to SearchToolbarLight and the promoted banner. Each test builds fresh
 * activities, and answers from the network are awaited with Net.waitFor, which idles the main
 * looper until a condition holds. State passes between screens only through shared preferences,
 * the local database and the isGroup flag held by ApplicationLoader. That is why tags saved by one
 * screen are still there when the next is built.
 */
package org.telegram.zchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;
import org.telegram.zchat.db.MySQLiteHelper;
import org.telegram.zchat.db.dataGrupos;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class NewGroupsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each screen built here finds user_id 1001 in userconfig and a
        // server answering.
        Net.serversAndUser(1001);
    }

    /**
     * Rows exist only after a measure and layout pass, so without it
     * findViewHolderForAdapterPosition would return null for any position; 1080x1920 gives room
     * for the first rows, then the row's native_title text is read.
     */
    private static String rowTitle(RecyclerView rv, int position) {
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.native_title)).getText().toString();
    }

    @Test
    public void listsRecentGroupsOfTheLanguageAndKind() throws Exception {
        ApplicationLoader.getInstance().setIsGroup(1);
        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recycler_view);
        // The adapter is set only once the server's answer has arrived, so the row count is
        // checked after waiting for it; for this user, language and kind the answer yields two
        // rows.
        Net.waitFor(() -> rv.getAdapter() != null);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Chess Lovers", rowTitle(rv, 0));
        assertEquals("ZChat Groups", screen.getSupportActionBar().getTitle());
        assertEquals("RECENT GROUPS", ((TextView) screen.findViewById(R.id.tit_new)).getText().toString());

        ApplicationLoader.getInstance().setIsGroup(0);
        NewGroups channels = Robolectric.buildActivity(NewGroups.class).setup().get();
        RecyclerView crv = channels.findViewById(R.id.recycler_view);
        Net.waitFor(() -> crv.getAdapter() != null);
        assertEquals("World News", rowTitle(crv, 0));
        assertEquals("ZChat Channels", channels.getSupportActionBar().getTitle());
    }

    /**
     * Clicks add_tag, fills the dialog's EditText and presses its positive button, then idles the
     * main looper so work posted by that click, such as the restart or a toast, has run before the
     * caller asserts.
     */
    private static void addTag(NewGroups screen, String word) {
        screen.findViewById(R.id.add_tag).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addTagAppendsTheWordAndEmptyWordWarns() {
        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        // A saved word is lowercased ("Music" becomes "music"), after which the screen starts a
        // new NewGroups and finishes itself.
        addTag(screen, "Music");
        assertEquals("music", PreferenceManager.getDefaultSharedPreferences(screen).getString("tags_firebase", "0"));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewGroups.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        NewGroups again = Robolectric.buildActivity(NewGroups.class).setup().get();
        // Each new word is appended after a comma, so "music" plus "Rock" gives "music,rock";
        // reading through the first screen works because default preferences are shared by the
        // app.
        addTag(again, "Rock");
        assertEquals("music,rock", PreferenceManager.getDefaultSharedPreferences(screen).getString("tags_firebase", "0"));

        NewGroups third = Robolectric.buildActivity(NewGroups.class).setup().get();
        // An empty word only raises a toast: the stored list keeps "music,rock" and this screen is
        // not restarted.
        addTag(third, "");
        assertEquals("Type a word first", ShadowToast.getTextOfLatestToast());
        assertEquals("music,rock", PreferenceManager.getDefaultSharedPreferences(screen).getString("tags_firebase", "0"));
        assertFalse(third.isFinishing());
    }

    @Test
    public void returningToTheScreenRelaunchesItWithoutASecondVisit() {
        ActivityController<NewGroups> controller = Robolectric.buildActivity(NewGroups.class).setup();
        // Pausing and resuming makes the screen start a new NewGroups and finish itself, and the
        // Answers log still holds a single NewGroups event, so the resume is not counted as a
        // second visit.
        controller.pause().resume();
        NewGroups screen = controller.get();
        assertTrue(screen.isFinishing());
        assertEquals(NewGroups.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ShadowLog.getLogsForTag("Answers").stream().filter(item -> item.msg.startsWith("NewGroups")).count());
    }

    private static String popupText() {
        // Takes the most recent PopupWindow created in the app, requires it to be showing and
        // returns the text of its TextView content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((TextView) popup.getContentView()).getText().toString();
    }

    @Test
    public void helpShowsBothTipsInOrder() {
        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        // The help button shows Z_Alerta02 first; a tap on that popup's content replaces it with
        // Z_Alerta01, so the two tips come in that order.
        screen.findViewById(R.id.ajuda).performClick();
        assertEquals(screen.getString(R.string.Z_Alerta02), popupText());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertEquals(screen.getString(R.string.Z_Alerta01), popupText());
    }

    @Test
    public void notificationItemFlipsThePreferenceAndIcon() {
        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Item 0 is the notification toggle, and its icon is identified by the drawable resource
        // it was created from.
        MenuItem notif = menu.getItem(0);
        assertEquals(R.drawable.notify_members_on, shadowOf(notif.getIcon()).getCreatedFromResId());
        screen.onOptionsItemSelected(notif);
        // The two reads of notificarGrupos pass opposite defaults, so each assertion holds only if
        // the value was really stored by the selection: false after the first tap, true after the
        // second.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("notificarGrupos", true));
        assertEquals(R.drawable.notify_members_off, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
        screen.onOptionsItemSelected(notif);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("notificarGrupos", false));
        assertEquals(R.drawable.notify_members_on, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void searchFindsStoredGroupsByWordsWithinTheKind() {
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        // Two groups (isGroup "1") and one channel ("0") are stored, all in en, so that both the
        // word filter and the kind filter can be seen.
        db.addBook(new dataGrupos(1, "Jazz Night", "Live music every friday", "jazz", "", "1", "en", "10", "1"));
        db.addBook(new dataGrupos(2, "Rock Club", "Music and gigs", "rock", "", "1", "en", "10", "2"));
        db.addBook(new dataGrupos(3, "Music News", "Channel of music news", "mnews", "", "0", "en", "10", "3"));
        ApplicationLoader.getInstance().setIsGroup(1);

        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.action_z_search));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The search action passes the current kind on to SearchToolbarLight as the string extra
        // isGroup.
        assertEquals("1", intent.getStringExtra("isGroup"));

        SearchToolbarLight search = Robolectric.buildActivity(SearchToolbarLight.class, intent).setup().get();
        RecyclerView rv = (RecyclerView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        // With no text, both groups are listed and the channel is left out; Rock Club comes before
        // Jazz Night.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Rock Club", rowTitle(rv, 0));

        EditText field = (EditText) search.getSupportActionBar().getCustomView();
        // Matching ignores case and needs every word: "MUSIC friday" fits Jazz Night, whose info
        // has both words, but not Rock Club, whose info lacks "friday".
        field.setText("MUSIC friday");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Jazz Night", rowTitle(rv, 0));
        // "news" appears only in the channel, which is outside the kind, so the list becomes
        // empty.
        field.setText("news");
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void promotedBannerReportsImpressionAndClick() throws Exception {
        NewGroups screen = Robolectric.buildActivity(NewGroups.class).setup().get();
        TextView dest = screen.findViewById(R.id.dest_text);
        // Waits for the banner text and for an impression line such as "imp 1 " followed by digits
        // under the FIREBASE tag, because both arrive through the network.
        Net.waitFor(() -> dest.getText().length() > 0 && Net.logged("FIREBASE", "imp 1 \\d+"));
        assertEquals("Learn Guitar Fast", dest.getText().toString());

        // A tap on the banner opens the ad's link with ACTION_VIEW and then logs a click for the
        // same ad, which again has to be awaited.
        screen.findViewById(R.id.banner).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/guitarfast", view.getDataString());
        Net.waitFor(() -> Net.logged("FIREBASE", "click 1 \\d+"));
    }
}
