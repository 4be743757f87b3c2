/*
 * Feeds pushes to MyFirebaseMessagingService by starting it with an intent whose extras become the
 * message data. The tests then check three results: texts logged under pushZap, the notification
 * posted under id 198198, and groups stored through MySQLiteHelper. Pushes lead to something only
 * when userconfig holds a user_id, which signIn writes. Group pushes carry z_ fields. Whether they
 * notify depends on the device language and on notificarGrupos, and whether they are stored
 * depends on tags_firebase.
 */
package org.telegram.zchat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import info.androidhive.recyclerview.MainActivity;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.zchat.Net;
import org.telegram.zchat.SearchToolbarLight;
import org.telegram.zchat.db.MySQLiteHelper;
import org.telegram.zchat.db.dataGrupos;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Writes user 1001 directly, without starting any servers, because these tests need only the
     * signed-in check.
     */
    private void signIn() {
        app.getSharedPreferences("userconfig", Context.MODE_PRIVATE).edit().putInt("user_id", 1001).commit();
    }

    /**
     * The arguments alternate key and value, so the count must be even. Each call creates and
     * starts its own service instance, delivering exactly one message.
     */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Fills every z_ field a group push uses; the username comes from the id (7 gives "user7"),
     * and the count and timestamp are the same in every push.
     */
    private static void pushGroup(int id, String titulo, String info, String isGroup, String lang) {
        push("z_id", String.valueOf(id), "z_titulo", titulo, "z_info", info, "z_username", "user" + id,
                "z_foto", "", "z_isGroup", isGroup, "z_lang", lang, "z_qtd", "12", "z_ts", "1700000000");
    }

    /**
     * Pattern.quote makes the text literal, and matches() requires the whole log message to equal
     * it.
     */
    private static boolean zapped(String text) {
        return Net.logged("pushZap", Pattern.quote(text));
    }

    @Test
    public void signedOutPushesAreIgnored() {
        // Without a user_id, neither kind of push is logged, notified or stored.
        push("message", "Hello there");
        pushGroup(7, "Chess", "games", "1", "en");
        assertFalse(zapped("Hello there"));
        assertNull(shadowOf(notifications).getNotification(198198));
        assertTrue(new MySQLiteHelper(app).getAllBooks().isEmpty());
    }

    @Test
    public void premiumAndMessageTextsGoToTheChats() {
        signIn();
        push("premium", "1", "premium_msg", "You are premium now");
        push("message", "Try the new directory");
        assertTrue(zapped("You are premium now"));
        assertTrue(zapped("Try the new directory"));
    }

    @Test
    public void groupPushNotifiesOnlyInTheDeviceLanguageAndWhenOn() {
        signIn();
        // The device runs in en, so a pt group posts no notification; the "EN" push below still
        // notifies, which shows that the language comparison ignores case.
        pushGroup(1, "Lisbon Chat", "talk", "1", "pt");
        assertNull(shadowOf(notifications).getNotification(198198));

        pushGroup(2, "Chess Club", "games", "1", "EN");
        Notification shown = shadowOf(notifications).getNotification(198198);
        assertEquals("New Group", shadowOf(shown).getContentTitle());
        assertEquals("Chess Club", shadowOf(shown).getContentText());
        // The notification opens MainActivity, and z_isGroup from the push is copied into
        // ApplicationLoader: 1 here, then 0 for the channel, which is titled New Channel.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, ApplicationLoader.getInstance().getIsGroup());

        pushGroup(3, "World News", "daily", "0", "en");
        assertEquals("New Channel", shadowOf(shadowOf(notifications).getNotification(198198)).getContentTitle());
        assertEquals(0, ApplicationLoader.getInstance().getIsGroup());

        // cancelAll clears the earlier notification, so the null check can see only this push,
        // which is suppressed by notificarGrupos being false.
        notifications.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificarGrupos", false).commit();
        pushGroup(4, "Quiet Group", "shh", "1", "en");
        assertNull(shadowOf(notifications).getNotification(198198));
    }

    @Test
    public void pushedGroupsAreStoredWhenTheTagsMatch() {
        signIn();
        // With tags_firebase unset, Jazz Night is stored. Under "rock,MUSIC", Rock Fans is kept
        // and Chess Club is not; under "chess", Chess Masters is kept and Cooking is not. The
        // second push for id 4 replaces that row, so three rows remain.
        pushGroup(1, "Jazz Night", "live music", "1", "en");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tags_firebase", "rock,MUSIC").commit();
        pushGroup(2, "Rock Fans", "bands", "1", "en");
        pushGroup(3, "Chess Club", "games", "1", "en");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tags_firebase", "chess").commit();
        pushGroup(4, "Chess Masters", "openings", "1", "en");
        pushGroup(5, "Cooking", "recipes", "1", "en");
        pushGroup(4, "Chess Masters", "endgames", "1", "en");

        List<dataGrupos> stored = new MySQLiteHelper(app).getAllBooks();
        assertEquals(3, stored.size());
        // The list puts the replaced id 4 first, carrying its newer info "endgames", followed by
        // Rock Fans and Jazz Night.
        assertEquals("endgames", stored.get(0).getInformacoes());
        assertEquals("Rock Fans", stored.get(1).getTitulo());
        assertEquals("Jazz Night", stored.get(2).getTitulo());

        Intent open = new Intent(app, SearchToolbarLight.class).putExtra("isGroup", "1");
        SearchToolbarLight search = Robolectric.buildActivity(SearchToolbarLight.class, open).setup().get();
        RecyclerView rv = (RecyclerView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        // SearchToolbarLight opened for groups shows all three stored rows, since it is given no
        // search text.
        assertEquals(3, rv.getAdapter().getItemCount());

        MySQLiteHelper db = new MySQLiteHelper(app);
        assertNull(db.getBook(5));
        // addBook with the already stored id 4 adds a second row instead of replacing it, so the
        // update by id changes 2 rows, and row 1 then carries the new title.
        db.addBook(new dataGrupos(4, "Chess Masters", "blitz", "masters", "", "1", "en", "10", "6"));
        dataGrupos masters = db.getBook(4);
        masters.setTitulo("Chess Grandmasters");
        assertEquals(2, db.updateBook(masters));
        assertEquals("Chess Grandmasters", db.getAllBooks().get(1).getTitulo());
    }

    @Test
    public void premiumNotificationOpensItsLink() {
        // notificaPremium is called directly on a created service and needs no signed-in user; its
        // notification opens the given link with ACTION_VIEW.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.notificaPremium("Premium", "Now with more groups", "https://zchat.example/premium");
        Notification shown = shadowOf(notifications).getNotification(198198);
        assertEquals("Premium", shadowOf(shown).getContentTitle());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://zchat.example/premium", opens.getDataString());
    }
}
