/*
 * Shows a list of recently listed groups or channels fetched from a remote service, plus a single
 * banner ad, in an activity whose mode comes from ApplicationLoader's isGroup value. onCreate
 * wires the views and buttons and calls getDataNew, which fills the RecyclerView with
 * CountryAdapter rows built from a JSON array. onResume logs an Answers event and calls getAds,
 * which fills the banner and reports an impression through action. The tag dialog, the help
 * tooltips and the notification toggle keep their state in the default SharedPreferences. Adding a
 * tag, or resuming this instance a second time, goes through restart, which recreates the activity
 * so the whole load runs again.
 */
package org.telegram.zchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.zchat.adapter.Country;
import org.telegram.zchat.adapter.CountryAdapter;
import org.telegram.zchat.adapter.CustomAdapter;
import org.telegram.zchat.adapter.DataModel;
import org.telegram.zchat.db.dataGrupos;

public class NewGroups extends AppCompatActivity {

    private CustomAdapter adapter;
    private ActionBar actionBar;
    private LinearLayout topo;
    private RecyclerView rv;
    private String langs;

    private List<dataGrupos> listaGeral;
    private List<Country> countryList;
    /**
     * Built in getDataNew once the reply is parsed, and attached to rv there.
     */
    CountryAdapter ca;
    /**
     * Filled alongside countryList with one entry per JSON element, in the same order.
     */
    ArrayList<String> usernames;

    private ArrayList<DataModel> dataModels;

    private LinearLayout lista_idiomas;
    private LinearLayout lista_tags;

    private Button add_tag;

    private Menu menu;

    /**
     * Log tag passed to FileLog by the tag dialog, onResume and action.
     */
    private String TAG = "FIREBASE";

    /**
     * Comma-separated tag string, read back from the "tags_firebase" preference after each
     * addition.
     */
    private String tags;

    private Button ajuda;

    private TLRPC.User eu;

    /**
     * String form of getIsGroup: "0" selects channel texts and events, and any other value selects
     * group ones; it is also sent as the isGroup query parameter.
     */
    private String isGroup;

    /**
     * Anchor for the first help tooltip shown by alerta01.
     */
    private View tip;

    private TextView tit_new;
    private TextView tit_removidos;

    /**
     * False until the first onResume of this instance; any later onResume sees true and restarts
     * the activity.
     */
    private boolean carregou = false;

    /**
     * Receives the ad image and its click listener in getAds.
     */
    ImageView banner;

    TextView dest_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        eu = UserConfig.getCurrentUser();

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.new_groups);

        /*
        * 0 = canal
        * 1 = grupo
        * */
        isGroup = String.valueOf(ApplicationLoader.getInstance().getIsGroup());

        rv = (RecyclerView) findViewById(R.id.recycler_view);

        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        topo = (LinearLayout) findViewById(R.id.topo);

        banner = (ImageView) findViewById(R.id.banner);

        dest_text = (TextView) findViewById(R.id.dest_text);

        tip = findViewById(R.id.tip);

        tit_new = (TextView) findViewById(R.id.tit_new);

        tit_removidos = (TextView) findViewById(R.id.tit_removidos);

        // Mode "0" uses the channel title and heading; every other value uses the group ones.
        if (isGroup.equals("0")) {
            actionBar.setTitle(LocaleController.getString("AppName", R.string.AppName) + " " + LocaleController.getString("AutodownloadChannels",R.string.AutodownloadChannels));
            tit_new.setText(LocaleController.getString("Z_CanaisRecentes", R.string.Z_CanaisRecentes).toUpperCase());
        } else {
            actionBar.setTitle(LocaleController.getString("AppName", R.string.AppName) + " " + LocaleController.getString("GroupsAndChannels",R.string.GroupsAndChannels));
            tit_new.setText(LocaleController.getString("Z_GruposRecentes", R.string.Z_GruposRecentes).toUpperCase());
        }

        ajuda = (Button) findViewById(R.id.ajuda);
        ajuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });

        add_tag = (Button) findViewById(R.id.add_tag);

        // Opens a text dialog whose confirmed, non-empty input is appended to the stored tag list
        // before the activity restarts.
        add_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(NewGroups.this, R.style.MyAlertDialogTheme));
                if (isGroup.equals("0")) {
                    builder.setTitle(LocaleController.getString("Z_FiltroNovosCanais", R.string.Z_FiltroNovosCanais));
                } else {
                    builder.setTitle(LocaleController.getString("Z_FiltroNovosGrupos", R.string.Z_FiltroNovosGrupos));
                }

                final EditText input = new EditText(NewGroups.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is lowercased, so "News" and "news" are stored the same way.
                        String m_Text = input.getText().toString().toLowerCase();

                        // matches("") is true only for an empty string, so whitespace-only text
                        // passes and is stored.
                        if (m_Text.matches("")) {
                            Toast.makeText(NewGroups.this, LocaleController.getString("Z_CampoBranco", R.string.Z_CampoBranco), Toast.LENGTH_LONG).show();
                        } else {
                            if (isGroup.equals("0")) {
                                Answers.getInstance().logCustom(new CustomEvent("TagsGrupos")
                                        .putCustomAttribute("Tipo", "Canal")
                                        .putCustomAttribute("Texto", m_Text));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("TagsGrupos")
                                        .putCustomAttribute("Tipo", "Grupo")
                                        .putCustomAttribute("Texto", m_Text));
                            }

                            // "0" is the default that marks "no tags yet": the first tag is stored
                            // alone, and later ones are appended after a comma, e.g. "news" then
                            // "sport" gives "news,sport". Duplicates are not checked, so the same
                            // tag can appear twice.
                            tags = PreferenceManager.getDefaultSharedPreferences(NewGroups.this).getString("tags_firebase", "0");

                            if (tags.equals("0")) {
                                PreferenceManager.getDefaultSharedPreferences(NewGroups.this).edit().putString("tags_firebase", m_Text).apply();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(NewGroups.this).edit().putString("tags_firebase", tags + "," + m_Text).apply();
                            }

                            // Re-read only for the log line; apply() updates the in-memory
                            // preferences at once, so the new value is already visible here.
                            tags = PreferenceManager.getDefaultSharedPreferences(NewGroups.this).getString("tags_firebase", "0");

                            FileLog.e(TAG, "tags: " + tags);

                            // Recreates the screen right after the tag is saved.
                            restart();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        getDataNew();
    }

    /**
     * Finishes this instance and starts a fresh one. The new instance begins with carregou false,
     * so its first onResume loads normally instead of restarting again.
     */
    public void restart() {
        finish();
        Intent socialIntent = new Intent(this, NewGroups.class);
        startActivity(socialIntent);
    }

    /**
     * Clears both "seen" flags so alerta01 shows again, and its dismissal chains on to alerta02.
     */
    public void help() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("alerta01A", false).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("alerta02A", false).apply();
        alerta01();
    }

    /**
     * Shows the tooltip on tip only while "alerta01A" is false, and sets the flag first so it
     * appears once. Dismissing it calls alerta02. Within this class, only help calls this method.
     */
    public void alerta01() {

        boolean alerta = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alerta01A", false);

        if (!alerta) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("alerta01A", true).apply();

            new SimpleTooltip.Builder(this)
                    .anchorView(tip)
                    .text(LocaleController.getString("Z_Alerta02", R.string.Z_Alerta02))
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(true)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            alerta02();
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Same once-only pattern for the tooltip anchored on add_tag, keyed by "alerta02A". Its empty
     * dismiss listener ends the chain.
     */
    public void alerta02() {

        boolean alerta = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alerta02A", false);

        if (!alerta) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("alerta02A", true).apply();

            new SimpleTooltip.Builder(this)
                    .anchorView(add_tag)
                    .text(LocaleController.getString("Z_Alerta01", R.string.Z_Alerta01))
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Keeps the menu so onOptionsItemSelected can swap the icon of item 0. That icon shows the
     * "notificarGrupos" preference, which defaults to true when unset.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_anom, menu);
        this.menu = menu;

        boolean notificar = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notificarGrupos", true);

        if (notificar) {
            this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.notify_members_on));
        } else {
            this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.notify_members_off));
        }

        return super.onCreateOptionsMenu(this.menu);
    }

    /**
     * The first call, straight after onCreate, only marks the instance as loaded and goes on. Any
     * later call, such as after returning from the search screen or an opened ad link, restarts
     * the activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        FileLog.e(TAG, "onResume()");

        if (!carregou) {
            carregou = true;
        } else {
            restart();
            // The early return keeps the event and the ad request from running in the instance
            // that is being finished; the new instance does them.
            return;
        }

        if (isGroup.equals("0")) {
            Answers.getInstance().logCustom(new CustomEvent("NewGroups")
                    .putCustomAttribute("Tipo","Canal"));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("NewGroups")
                    .putCustomAttribute("Tipo","Grupo"));
        }

        getAds();
    }

    /**
     * Creates the internal MenuBuilder through reflection with the given Context. If the class or
     * constructor can't be found or called, the stack trace is printed and null is returned.
     */
    protected Menu newMenuInstance(Context context)
    {
        Menu menu = null;
        try
        {

            Class<?> menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");

            Constructor<?> constructor = menuBuilderClass.getDeclaredConstructor(Context.class);

            menu = (Menu) constructor.newInstance(context);

        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        return menu;
    }

    /**
     * Both lists are replaced before the request, so a reload never appends to old rows.
     */
    public void getDataNew() {

        countryList = new ArrayList<Country>();
        usernames = new ArrayList<String>();

        // The query carries the lowercased current language and the isGroup mode.
        String url = "http://" + Variaveis.SERVICE_ZAPZAP + "/getZapGCRecente?lang=" + LocaleController.getCurrentLanguage().toLowerCase() + "&isGroup=" + isGroup;
        FileLog.e("ZAPCHAT", url);

        AsyncHttpClient client = new AsyncHttpClient();
        // The handler is created on the UI thread, so its callbacks run there and can touch rv
        // directly.
        client.get(this, url,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {

                            // The body must be a top-level JSON array; anything else throws and
                            // lands in the catch below.
                            String str = new String(response, "UTF-8");
                            FileLog.e("ZAPCHAT", str);

                            JSONArray ja = new JSONArray(str);

                            // Every element needs "titulo", "informacoes" and "username". A
                            // missing key throws, so the adapter is never attached and no rows
                            // show. An empty array attaches an empty list.
                            for (int i=0;i<ja.length();i++) {
                                JSONObject obj = ja.getJSONObject(i);
                                Country country = new Country(obj.getString("titulo"), obj.getString("informacoes"),
                                        obj.getString("username"));
                                countryList.add(country);
                                usernames.add(obj.getString("username"));
                            }

                            // The adapter and layout manager are set only after the whole array
                            // has been parsed.
                            ca = new CountryAdapter(NewGroups.this, countryList);
                            rv.setAdapter(ca);
                            LinearLayoutManager llm = new LinearLayoutManager(NewGroups.this);
                            llm.setOrientation(LinearLayoutManager.VERTICAL);
                            rv.setLayoutManager(llm);

                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLog.e("ZAPCHAT", e.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // A network failure is only logged, and the list stays empty.
                        FileLog.e("ZAPCHAT", e.toString());
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Sets a ListView's height to the sum of its rows' measured heights plus one divider per row,
     * e.g. 3 rows of 50px with 2px dividers gives 150 + 6 = 156. It returns without change when no
     * adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The width is not constrained (UNSPECIFIED), and the same value serves as the width in
        // the first row's layout params.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built with the previous row view passed back as convertView, so the
            // adapter may reuse one view for all measurements.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Multiplies by the row count, not the count of gaps, so one divider more than the visible
        // ones is added.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Home finishes the activity. The notification item flips "notificarGrupos" and its icon.
     * Search opens SearchToolbarLight with the mode as a string extra. Unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean refresh = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                refresh = true;
                finish();
                break;
            case R.id.action_z_notif:
                boolean notificar = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notificarGrupos", true);

                if (notificar) {
                    notificar = false;
                    this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.notify_members_off));
                } else {
                    notificar = true;
                    this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.notify_members_on));
                }

                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("notificarGrupos", notificar).apply();
                break;
            case R.id.action_z_search:

                Intent socialIntent = new Intent(this, SearchToolbarLight.class);
                socialIntent.putExtra("isGroup", String.valueOf(ApplicationLoader.getInstance().getIsGroup()));
                startActivity(socialIntent);

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return refresh;
    }

    /**
     * Fetches ads for the current language with a 5-second timeout and fills the banner from the
     * reply.
     */
    public void getAds() {

        String url_app = "http://" + Variaveis.LOAD_BALANCE_ZAPZAP + "/ads/showOne.php?l=" + LocaleController.getCurrentLanguage().toLowerCase();

        AsyncHttpClient clientMod = new AsyncHttpClient();
        clientMod.setTimeout(5000);
        clientMod.get(this, url_app,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try{

                            String str = new String(response, "UTF-8");
                            FileLog.e("ZCHAT", "result: " + str);

                            JSONArray ja = new JSONArray(str);
                            // Each element overwrites the text, the image and the click listener,
                            // so the last one is what the user sees and taps. Every element still
                            // records an impression.
                            for (int i=0;i<ja.length();i++) {

                                JSONObject jo = ja.getJSONObject(i);

                                final JSONObject finalJo = jo;

                                dest_text.setText(jo.getString("title"));

                                FileLog.e("ZCHAT", "http://" + Variaveis.LOAD_BALANCE_ZAPZAP + "/image.php?u=" + jo.getString("username"));

                                // Picasso loads the image asynchronously into banner, keyed by the
                                // ad's "username".
                                Picasso.with(NewGroups.this).load("http://" + Variaveis.LOAD_BALANCE_ZAPZAP +"/image.php?u=" + jo.getString("username")).into(banner);

                                // An impression is reported as soon as the ad is bound, before the
                                // image has finished loading.
                                action("imp", finalJo.getString("id"));

                                // A tap reports a click and then opens the ad's "username" value
                                // as a browsable URI.
                                banner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            action("click", finalJo.getString("id"));
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                                            i.setData(Uri.parse(finalJo.getString("username")));
                                            startActivity(i);
                                        } catch (Exception e) {

                                        }
                                    }
                                });

                                FileLog.e("ZCHAT", "getTitle: " + finalJo.getString("title"));
                                FileLog.e("ZCHAT", "getDescription: " + finalJo.getString("desc"));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Sends a one-off report of the given type ("imp" or "click" in this class) for an ad id, with
     * a 5-second timeout. The reply or the error is only logged.
     */
    public void action(String tipo, String id) {

        final String urlaction = "http://" + Variaveis.LOAD_BALANCE_ZAPZAP + "/ads/add.php?tipo=" + tipo + "&id=" + id;

        FileLog.e("ZCHAT", urlaction);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5000);
        client.get(this, urlaction,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        try {
                            String str = new String(response, "UTF-8");
                            FileLog.e(TAG, str);

                        } catch (Exception e) {
                            FileLog.e(TAG, e.toString());
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        FileLog.e(TAG, e.toString());
                    }
                });
    }
}
