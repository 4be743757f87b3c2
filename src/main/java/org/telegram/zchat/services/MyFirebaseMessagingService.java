/*
 * Handles incoming Firebase push messages, but only when UserConfig yields a current user.
 * Payloads with "premium" or "message" keys forward their text to MessagesController.pushZap. A
 * payload with "z_id" describes a group or channel: it may raise a local notification, shown only
 * in the user's current language, and then passes through a keyword filter into the local SQLite
 * table. Control runs onMessageReceived → notificaGrupo (if enabled) → filtraPalavra →
 * filtraIdioma, and the only instance state is logado, which is recomputed for every message.
 */
package org.telegram.zchat.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.androidhive.recyclerview.MainActivity;

import java.util.Map;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.zchat.db.MySQLiteHelper;
import org.telegram.zchat.db.dataGrupos;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    String TAG = "FIREBASE";
    /**
     * Set at the start of every onMessageReceived call, so its value never carries from one
     * message to the next.
     */
    private boolean logado = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // If getCurrentUser returns null, reading u.id throws, and the catch below turns that into
        // logado = false.
        try{
            TLRPC.User u = UserConfig.getCurrentUser();
            FileLog.e(TAG, "Logado: " + u.id);
            logado = true;
        } catch (Exception e){
            logado = false;
            FileLog.e(TAG, "--> NÃO ESTÁ Logado");
        }

        //Só processa se estiver logado
        if (logado){

            // The premium block has its own try, so a failure here does not stop the "message" and
            // "z_id" handling below, and one payload can trigger both blocks.
            try{
                // Check if message contains a data payload.
                Map data = remoteMessage.getData();

                if (data.get("premium") != null){
                    // A payload with "premium" but no "premium_msg" throws here and is only
                    // printed by the catch.
                    FileLog.e(TAG, "premium_msg: " + data.get("premium_msg").toString());
                    MessagesController.getInstance().pushZap(data.get("premium_msg").toString());
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            try{

                FileLog.e(TAG, "Message received.");
                // Check if message contains a data payload.
                Map data = remoteMessage.getData();

                FileLog.e(TAG, "data: " + data);

                // A "message" payload is pushed as text and also counted as an Answers custom
                // event.
                if (data.get("message") != null){

                    FileLog.e(TAG, "data: " + data);
                    FileLog.e(TAG, "message: " + data.get("message").toString());

                    MessagesController.getInstance().pushZap(data.get("message").toString());

                    CustomEvent divulga = new CustomEvent("Divulgacao");
                    Answers.getInstance().logCustom(divulga);

                }

                // The group/channel payload must carry all the z_ keys read below; a missing one
                // throws, the outer catch logs it, and nothing is stored.
                if (data.get("z_id") != null){

                    SharedPreferences notyfyPref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Group notifications default to on when the preference was never set; the
                    // record is stored by filtraPalavra either way.
                    boolean notificar = notyfyPref.getBoolean("notificarGrupos", true);

                    if (notificar){

                        CustomEvent eventNot = new CustomEvent("NotZCHAT").putCustomAttribute("Ativo", "true");
                        Answers.getInstance().logCustom(eventNot);

                        String isGroup = data.get("z_isGroup").toString();
                        String z_lang = data.get("z_lang").toString();
                        String z_titulo = data.get("z_titulo").toString();

                        // z_isGroup "0" picks the NewChannel title string, and any other value
                        // picks NewGroup.
                        if (isGroup.equals("0")){
                            notificaGrupo(LocaleController.getString("NewChannel", R.string.NewChannel), isGroup, z_lang, z_titulo);
                        } else {
                            notificaGrupo(LocaleController.getString("NewGroup", R.string.NewGroup), isGroup, z_lang, z_titulo);
                        }

                    } else {

                        FileLog.e(TAG, "desativado: " + data.get("z_titulo").toString());

                        CustomEvent eventNot = new CustomEvent("NotZCHAT").putCustomAttribute("Ativo", "false");
                        Answers.getInstance().logCustom(eventNot);

                    }

                    // Integer.parseInt throws NumberFormatException on a non-numeric z_id, which
                    // the outer catch absorbs, so the record is never saved.
                    filtraPalavra(Integer.parseInt(data.get("z_id").toString()), data.get("z_titulo").toString(), data.get("z_info").toString(), data.get("z_username").toString(), data.get("z_foto").toString(), data.get("z_isGroup").toString(), data.get("z_lang").toString(), data.get("z_qtd").toString(), data.get("z_ts").toString());
                }

            } catch (Exception ex){
                FileLog.e(TAG, "error: " + ex.toString());
                ex.printStackTrace();
            }
        }

    }

    /**
     * Chooses by the lowercased tags_firebase preference: the default "0" stores everything, a
     * value with commas matches if any tag is a substring of the lowercased title or info, and any
     * other value is matched as a single tag. Example: tags "jogos,arte" and title "Grupo de
     * Jogos" give "grupo de jogos", which contains "jogos", so the record is stored. Tags are not
     * trimmed, so "jogos, arte" searches for " arte", and an empty tag or empty preference matches
     * every text.
     */
    public void filtraPalavra(int z_id, String z_titulo, String z_info, String z_username, String z_foto, String z_isGroup, String z_lang, String z_qtd, String z_ts) {

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);

        String tagString = prefs.getString("tags_firebase", "0").toLowerCase();
        FileLog.e(TAG, tagString);

        if (tagString.equals("0")){

            FileLog.e(TAG, "Tags zerado, filtra idioma...");

            //Filtra idioma
            filtraIdioma(z_id, z_titulo, z_info, z_username, z_foto, z_isGroup, z_lang, z_qtd, z_ts);

        } else if (tagString.contains(",")){

            //Filtra palavras-chaves
            String[] menuSplit = tagString.split(",");

            boolean encontrou = false;

            // The loop keeps scanning after a hit; the result is the same as stopping early.
            for (int i = 0; i < menuSplit.length; i++) {

                if(z_titulo.toLowerCase().contains(menuSplit[i]) || z_info.toLowerCase().contains(menuSplit[i])){
                    encontrou = true;
                }

            }

            if (encontrou){

                FileLog.e(TAG, "Encontrou: " + z_titulo);
                FileLog.e(TAG, "Encontrou: " + z_info);

                //Filtra idioma
                filtraIdioma(z_id, z_titulo, z_info, z_username, z_foto, z_isGroup, z_lang, z_qtd, z_ts);

            } else {
                FileLog.e(TAG, "NÃO Encontrou: " + z_titulo);
                FileLog.e(TAG, "NÃO Encontrou: " + z_info);
            }


        } else {

            // This initial value is always overwritten by the if/else below.
            boolean encontrou = true;

            if(z_titulo.toLowerCase().contains(tagString) || z_info.toLowerCase().contains(tagString)){
                encontrou = true;
            } else {
                encontrou = false;
            }


            if (encontrou){

                FileLog.e(TAG, "Encontrou: " + z_titulo);
                FileLog.e(TAG, "Encontrou: " + z_info);

                //Filtra idioma
                filtraIdioma(z_id, z_titulo, z_info, z_username, z_foto, z_isGroup, z_lang, z_qtd, z_ts);

            } else {
                FileLog.e(TAG, "NÃO Encontrou: " + z_titulo);
                FileLog.e(TAG, "NÃO Encontrou: " + z_info);
            }

        }

    }

    /**
     * Despite its name, no language check happens here; the language filter exists only for
     * notifications in notificaGrupo.
     */
    public void filtraIdioma(int z_id, String z_titulo, String z_info, String z_username, String z_foto, String z_isGroup, String z_lang, String z_qtd, String z_ts) {

        //Add banco local
        MySQLiteHelper db = new MySQLiteHelper(this);
        // deleteBook runs before addBook on an equal record, so any removal is done before the
        // fresh row is inserted.
        db.deleteBook(new dataGrupos(z_id, z_titulo, z_info, z_username, z_foto, z_isGroup, z_lang, z_qtd, z_ts));
        db.addBook(new dataGrupos(z_id, z_titulo, z_info, z_username, z_foto, z_isGroup, z_lang, z_qtd, z_ts));

        if (z_isGroup.equals("0")){
        }

    }

    /**
     * Shows the notification only when the payload language equals LocaleController's current
     * language, ignoring case; otherwise it just logs. It uses the fixed ID 198198, so each new
     * one replaces the previous one, including one from notificaPremium.
     */
    public void notificaGrupo(String titulo, String isGroup, String lang, String z_titulo) {

        //Notificar por idioma apenas...
        FileLog.e(TAG, "Inicia notificação...");

        if (lang.toLowerCase().equals(LocaleController.getCurrentLanguage().toLowerCase())) {

            // A non-numeric isGroup throws here; the exception reaches onMessageReceived's catch,
            // so filtraPalavra is skipped and the record is not stored.
            int isG = Integer.parseInt(isGroup);
            // Stores the type in the shared ApplicationLoader instance before the notification
            // appears, so the value is set regardless of whether the user taps it.
            ApplicationLoader.getInstance().setIsGroup(isG);

            Intent i = new Intent(this, MainActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity
            // across every group notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(titulo)
                            .setContentText(z_titulo)
                            .setAutoCancel(true)
                            .setColor(0xFF075E54)
                            .setContentIntent(pendingIntent);

            // setDefaults below includes only DEFAULT_VIBRATE and not DEFAULT_SOUND, so this
            // explicit notification sound is kept.
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            // Gets an instance of the NotificationManager service
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotificationManager.notify(198198, mBuilder.build());

        } else {

            // Other-language payloads still flow on to filtraPalavra and can be stored.
            FileLog.e(TAG, "Outra língua!");

        }
    }

    /**
     * Builds a notification whose tap opens link through an ACTION_VIEW intent, so any app that
     * handles that URI can open it. It shares ID 198198 with group notifications and therefore
     * replaces one.
     */
    public void notificaPremium(String titulo, String texto, String link) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.parse receives link as given, so a null link throws before any notification is
        // built.
        intent.setData(Uri.parse(link));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(titulo)
                        .setContentText(texto)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setColor(0xFF075E54);

        // As in notificaGrupo, the explicit sound stays because the defaults add vibration only.
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(198198, mBuilder.build());

    }
}
