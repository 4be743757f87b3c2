/*
 * Shows the user's faucet balance, fetched from a remote server, and lets them request a
 * withdrawal to a wallet address they type. onCreate wires the views, restores the last saved
 * address from the default shared preferences and calls checkZcr. checkZcr's success callback
 * fills the balance texts and only then shows and arms the withdraw button, whose click may call
 * sacar to post the withdrawal. Both requests are asynchronous with a five-second timeout and
 * update the views from their callbacks, and totalZcr is the state they share: the balance
 * response writes it and the withdraw click reads it. A second button opens a wallet app, or its
 * store page if that app is not installed.
 */
package org.telegram.zchat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

public class ZCoreFaucet extends AppCompatActivity {
    /**
     * Tag for every FileLog entry here except the failure log in checkZcr, which uses "INIT".
     */
    private String TAG = "DBZAP";
    private TextView mensagem;
    private TextView dolar;
    private ProgressBar carregando ;
    private TLRPC.User eu;
    private FloatingTextButton sacar_zcore;
    private FloatingTextButton download_zcore;
    private EditText wallet;
    private ActionBar actionBar;
    /**
     * Parsed balance from the last balance response; a withdrawal goes ahead only when it is at
     * least 0.5.
     */
    private float totalZcr;
    /**
     * Only read by a log line; the dollar text on screen comes straight from the response's fourth
     * field.
     */
    private float dolarZcr;
    private TextView valorfaucet;
    /**
     * Last wallet address saved by the withdraw click, or "0" when none has been stored.
     */
    private String zcoreWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);
         // Cached user whose id is sent as the "i" parameter by sacar; checkZcr reads the current
         // user again on its own.
         eu = UserConfig.getCurrentUser();
         setContentView(R.layout.zcore_faucet);
         actionBar = getSupportActionBar();
         assert actionBar != null;
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
         actionBar.setTitle(LocaleController.getString("Z_FaucetTitle", R.string.Z_FaucetTitle));

         // Starting at zero means any read before the balance arrives counts as below the
         // withdrawal threshold.
         totalZcr = 0;

         valorfaucet = (TextView) findViewById(R.id.valorfaucet);
         mensagem = (TextView) findViewById(R.id.mensagem);
         // The server's message is hidden until the balance response supplies its text.
         mensagem.setVisibility(View.GONE);
         dolar = (TextView) findViewById(R.id.dolar);

         download_zcore = (FloatingTextButton) findViewById(R.id.download_zcore);
         sacar_zcore = (FloatingTextButton) findViewById(R.id.sacar_zcore);
        // INVISIBLE keeps the button's layout space. It stays hidden until checkZcr's success
        // callback installs its click listener, so it cannot be tapped before totalZcr is known.
        sacar_zcore.setVisibility(View.INVISIBLE);
         wallet = (EditText) findViewById(R.id.wallet);

        zcoreWallet = PreferenceManager.getDefaultSharedPreferences(this).getString("zcoreWallet", "0");
        // "0" is the no-address marker, so the field is left empty when nothing was saved.
        if(!zcoreWallet.equals("0")) wallet.setText(zcoreWallet);

         carregando = (ProgressBar) findViewById(R.id.carregando);

         // Custom progress look: red background, gray secondary layer and a blue progress layer.
         Drawable bckgrndDr = new ColorDrawable(Color.RED);
         Drawable secProgressDr = new ColorDrawable(Color.GRAY);
         // The scale width of 1f lets the ProgressBar's level stretch the blue layer from the left
         // edge, and the negative height scale leaves its height unscaled.
         Drawable progressDr = new ScaleDrawable(new ColorDrawable(Color.BLUE),
                 Gravity.LEFT, 1f, -1f);
         LayerDrawable ld = new LayerDrawable(new Drawable[] { bckgrndDr,
                 secProgressDr, progressDr });
         // These ids are how ProgressBar finds which layer plays each role; without them it would
         // not know which layer to scale.
         ld.setId(0, android.R.id.background);
         ld.setId(1, android.R.id.secondaryProgress);
         ld.setId(2, android.R.id.progress);
         carregando.setProgressDrawable(ld);

         download_zcore.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 botZcore();
             }
         });

         // Starts the balance request at once; the screen shows only the progress bar until a
         // callback runs.
         checkZcr();
     }
    /**
     * Opens the wallet app when its package is installed. Otherwise it opens the app's store page
     * through the market: scheme, and falls back to the web store address when no activity handles
     * that scheme. If the app is installed but has no launch intent, nothing happens. The outer
     * catch swallows every other exception, so a failed launch also does nothing visible.
     */
    public void botZcore() {
        try {
            String appPackageName = "org.zcr.wallet";
            PackageManager packMan = getPackageManager();
            boolean installed = isPackageInstalled(appPackageName, packMan);
            if (installed) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
                if (launchIntent != null)
                    startActivity(launchIntent);// launching the application
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK starts the store page in its own task instead of this activity's
                    // back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Requests the balance for the current user id. The body is split on "##" and read by
     * position: field 1 is the balance, field 2 the message and field 3 the dollar value, while
     * field 0 is ignored. For example, "x##1.5##hi##0.30" gives a faucet label of "1.5 ZCR", the
     * message "hi", totalZcr 1.5 and the text "~$0.30". A body with fewer fields throws inside the
     * try; the exception is printed, the progress bar keeps showing and the withdraw button stays
     * hidden.
     */
    public void checkZcr(){
        try{
            TLRPC.User eu = UserConfig.getCurrentUser();
            String url = "http://lb.faucet.example/getWalletNew.php?id="+eu.id;
            AsyncHttpClient clientMod = new AsyncHttpClient();
            // Timeout in milliseconds, also used by sacar.
            clientMod.setTimeout(5000);
            clientMod.get(this, url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try
                    {
                        String result = new String(response, "UTF-8");
                        FileLog.e(TAG,result);
                        FileLog.e(TAG,"******* CONCLUIDO!!!!!!: "+statusCode);
                        String[] separated = result.split("##");
                        // Passes the balance, with a " ZCR" suffix, to the application singleton
                        // before any view changes.
                        ApplicationLoader.getInstance().setFaucet(separated[1]+" ZCR");
                        carregando.setVisibility(View.GONE);
                        mensagem.setVisibility(View.VISIBLE);
                        mensagem.setText(separated[2]);
                        // A non-numeric balance throws NumberFormatException here and is caught
                        // below. By then the message is already visible, but the button is never
                        // shown.
                        totalZcr = Float.parseFloat(separated[1]);

                        // This is a text comparison, so "0.0" still enters the branch. A balance
                        // of exactly "0" leaves the layout's default balance texts and dollar text
                        // in place.
                        if(!separated[1].equals("0")) {

                            // Substitutes the balance for the "%%1" placeholder in the localized
                            // strings.
                            valorfaucet.setText(LocaleController.getString("Z_Faucet04", R.string.Z_Faucet04).replace("%%1",separated[1]));
                            sacar_zcore.setTitle(LocaleController.getString("Z_Faucet05", R.string.Z_Faucet05).replace("%%1",separated[1]));
                            dolar.setText("~$" + separated[3]);
                            FileLog.e(TAG, "totalZcr:" + totalZcr);
                            FileLog.e(TAG, "dolarZcr:" + dolarZcr);
                        }
                        // The button is shown whatever the balance; the listener checks totalZcr
                        // when it is clicked, not now.
                        sacar_zcore.setVisibility(View.VISIBLE);
                        sacar_zcore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Saves the typed address before any check runs, so an empty or
                                // rejected address is still restored the next time the screen
                                // opens.
                                PreferenceManager.getDefaultSharedPreferences(ZCoreFaucet.this).edit().putString("zcoreWallet",wallet.getText().toString()).apply();
                                // For example, a balance of 0.4 gives the long toast. A balance of
                                // 1.5 with an empty field gives the wallet toast, and 1.5 with any
                                // text calls sacar.
                                if(totalZcr>=0.5){
                                    // matches("") is true only for the empty string; an address
                                    // made only of spaces passes.
                                    if(wallet.getText().toString().matches("")){
                                        Toast.makeText(ZCoreFaucet.this,  LocaleController.getString("Z_NoCarteira", R.string.Z_NoCarteira), Toast.LENGTH_SHORT).show();
                                    }else{
                                        sacar();
                                        FileLog.e(TAG,"MAIOR");
                                    }

                                }else{
                                    Toast.makeText(ZCoreFaucet.this, LocaleController.getString("Z_Faucet02", R.string.Z_Faucet02), Toast.LENGTH_LONG).show();
                                    mensagem.setVisibility(View.VISIBLE);
                                    FileLog.e(TAG,"MENOR");
                                }

                            }
                        });


                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }

                // The progress bar is hidden, but the withdraw button stays invisible, so no
                // withdrawal is possible until the screen is opened again.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    // called when the request fails
                    FileLog.e("INIT","------->>> ERRO "+statusCode);
                    carregando.setVisibility(View.GONE);
                    Toast.makeText(ZCoreFaucet.this, LocaleController.getString("Z_ErroConexao", R.string.Z_ErroConexao), Toast.LENGTH_LONG).show();
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the withdrawal request. The progress bar is shown and the button hidden while the
     * request runs, which blocks repeat taps; both callbacks restore them.
     */
    public void sacar(){
        carregando.setVisibility(View.VISIBLE);
        sacar_zcore.setVisibility(View.INVISIBLE);
        // Builds the request address at runtime. Each of the 36 bytes is an int constant shifted
        // right without sign and cut down to its low 8 bits, and new String(byte[]) decodes the
        // buffer with the platform default charset.
        String app = new Object() {
            int t;
            public String toString() {
                byte[] buf = new byte[36];
                t = 661542530;
                buf[0] = (byte) (t >>> 4);
                t = 1277893934;
                buf[1] = (byte) (t >>> 6);
                t = -414664204;
                buf[2] = (byte) (t >>> 20);
                t = -824105081;
                buf[3] = (byte) (t >>> 17);
                t = -890767052;
                buf[4] = (byte) (t >>> 17);
                t = -1238628518;
                buf[5] = (byte) (t >>> 5);
                t = -469819012;
                buf[6] = (byte) (t >>> 3);
                t = 146768196;
                buf[7] = (byte) (t >>> 18);
                t = 12692512;
                buf[8] = (byte) (t >>> 5);
                t = 422129156;
                buf[9] = (byte) (t >>> 5);
                t = -709970745;
                buf[10] = (byte) (t >>> 7);
                t = 2006211845;
                buf[11] = (byte) (t >>> 9);
                t = -1494946863;
                buf[12] = (byte) (t >>> 3);
                t = 257146254;
                buf[13] = (byte) (t >>> 2);
                t = -748710178;
                buf[14] = (byte) (t >>> 1);
                t = -82951835;
                buf[15] = (byte) (t >>> 13);
                t = -1850199418;
                buf[16] = (byte) (t >>> 7);
                t = 1268207185;
                buf[17] = (byte) (t >>> 15);
                t = -1428634050;
                buf[18] = (byte) (t >>> 9);
                t = 2138015440;
                buf[19] = (byte) (t >>> 1);
                t = 1095131058;
                buf[20] = (byte) (t >>> 9);
                t = 1883000019;
                buf[21] = (byte) (t >>> 5);
                t = -161904673;
                buf[22] = (byte) (t >>> 10);
                t = -1212491618;
                buf[23] = (byte) (t >>> 15);
                t = 2113581548;
                buf[24] = (byte) (t >>> 7);
                t = 1553337129;
                buf[25] = (byte) (t >>> 3);
                t = -341473360;
                buf[26] = (byte) (t >>> 19);
                t = -1305039520;
                buf[27] = (byte) (t >>> 7);
                t = -2076971401;
                buf[28] = (byte) (t >>> 20);
                t = -1828563315;
                buf[29] = (byte) (t >>> 4);
                t = 1808893446;
                buf[30] = (byte) (t >>> 10);
                t = 1303624208;
                buf[31] = (byte) (t >>> 7);
                t = -599027237;
                buf[32] = (byte) (t >>> 14);
                t = 414751771;
                buf[33] = (byte) (t >>> 6);
                t = -1975555912;
                buf[34] = (byte) (t >>> 8);
                t = 1934942590;
                buf[35] = (byte) (t >>> 9);
                return new String(buf);
            }
        }.toString();

        // Built the same way as the address, from 80 bytes, and sent as the "t" form parameter.
        String t = new Object() {
            int t;
            public String toString() {
                byte[] buf = new byte[80];
                t = -1013214660;
                buf[0] = (byte) (t >>> 6);
                t = -1832039993;
                buf[1] = (byte) (t >>> 19);
                t = -1360284275;
                buf[2] = (byte) (t >>> 21);
                t = 95705375;
                buf[3] = (byte) (t >>> 15);
                t = 1690661482;
                buf[4] = (byte) (t >>> 24);
                t = 36257571;
                buf[5] = (byte) (t >>> 19);
                t = -1198693609;
                buf[6] = (byte) (t >>> 23);
                t = 920897171;
                buf[7] = (byte) (t >>> 4);
                t = -1813595287;
                buf[8] = (byte) (t >>> 12);
                t = -118164323;
                buf[9] = (byte) (t >>> 1);
                t = 60429429;
                buf[10] = (byte) (t >>> 14);
                t = -741532841;
                buf[11] = (byte) (t >>> 10);
                t = -227175031;
                buf[12] = (byte) (t >>> 19);
                t = -1783021051;
                buf[13] = (byte) (t >>> 22);
                t = 2142762624;
                buf[14] = (byte) (t >>> 4);
                t = 1511130793;
                buf[15] = (byte) (t >>> 4);
                t = 1805733008;
                buf[16] = (byte) (t >>> 10);
                t = 1390053059;
                buf[17] = (byte) (t >>> 11);
                t = 417799751;
                buf[18] = (byte) (t >>> 22);
                t = -1427437160;
                buf[19] = (byte) (t >>> 5);
                t = 444507190;
                buf[20] = (byte) (t >>> 22);
                t = -1999806299;
                buf[21] = (byte) (t >>> 14);
                t = 9783500;
                buf[22] = (byte) (t >>> 12);
                t = 700552543;
                buf[23] = (byte) (t >>> 2);
                t = 1347015335;
                buf[24] = (byte) (t >>> 24);
                t = 1329305145;
                buf[25] = (byte) (t >>> 21);
                t = -1051447225;
                buf[26] = (byte) (t >>> 14);
                t = 234053614;
                buf[27] = (byte) (t >>> 12);
                t = 204335876;
                buf[28] = (byte) (t >>> 10);
                t = 879400480;
                buf[29] = (byte) (t >>> 24);
                t = 1729373505;
                buf[30] = (byte) (t >>> 24);
                t = -1939324103;
                buf[31] = (byte) (t >>> 3);
                t = 523266018;
                buf[32] = (byte) (t >>> 16);
                t = 1938240913;
                buf[33] = (byte) (t >>> 19);
                t = 1225605882;
                buf[34] = (byte) (t >>> 14);
                t = -747512281;
                buf[35] = (byte) (t >>> 19);
                t = 1932133833;
                buf[36] = (byte) (t >>> 24);
                t = 1082708179;
                buf[37] = (byte) (t >>> 9);
                t = -2091165467;
                buf[38] = (byte) (t >>> 8);
                t = -1984962292;
                buf[39] = (byte) (t >>> 18);
                t = 1576456118;
                buf[40] = (byte) (t >>> 9);
                t = -152035694;
                buf[41] = (byte) (t >>> 1);
                t = -1229456857;
                buf[42] = (byte) (t >>> 15);
                t = -1104596657;
                buf[43] = (byte) (t >>> 7);
                t = 658419609;
                buf[44] = (byte) (t >>> 23);
                t = 2005798299;
                buf[45] = (byte) (t >>> 5);
                t = 1311557147;
                buf[46] = (byte) (t >>> 13);
                t = -1731299491;
                buf[47] = (byte) (t >>> 13);
                t = -1892897576;
                buf[48] = (byte) (t >>> 21);
                t = 1075747095;
                buf[49] = (byte) (t >>> 14);
                t = -1872497456;
                buf[50] = (byte) (t >>> 17);
                t = 1045653204;
                buf[51] = (byte) (t >>> 5);
                t = 1089311434;
                buf[52] = (byte) (t >>> 17);
                t = -549912171;
                buf[53] = (byte) (t >>> 16);
                t = -1654297463;
                buf[54] = (byte) (t >>> 16);
                t = -1655490775;
                buf[55] = (byte) (t >>> 7);
                t = -1328954667;
                buf[56] = (byte) (t >>> 3);
                t = 1446080257;
                buf[57] = (byte) (t >>> 20);
                t = 1837948220;
                buf[58] = (byte) (t >>> 13);
                t = -1532891677;
                buf[59] = (byte) (t >>> 17);
                t = -1017296143;
                buf[60] = (byte) (t >>> 5);
                t = 2053778077;
                buf[61] = (byte) (t >>> 24);
                t = 1641947822;
                buf[62] = (byte) (t >>> 1);
                t = -1987866019;
                buf[63] = (byte) (t >>> 21);
                t = 907132443;
                buf[64] = (byte) (t >>> 20);
                t = 1608271679;
                buf[65] = (byte) (t >>> 8);
                t = -1397540656;
                buf[66] = (byte) (t >>> 2);
                t = -1590293720;
                buf[67] = (byte) (t >>> 23);
                t = -7461373;
                buf[68] = (byte) (t >>> 5);
                t = -322140463;
                buf[69] = (byte) (t >>> 9);
                t = -948643103;
                buf[70] = (byte) (t >>> 16);
                t = 736015654;
                buf[71] = (byte) (t >>> 4);
                t = -1758120986;
                buf[72] = (byte) (t >>> 8);
                t = -1167657776;
                buf[73] = (byte) (t >>> 16);
                t = 1097437360;
                buf[74] = (byte) (t >>> 11);
                t = -1721045488;
                buf[75] = (byte) (t >>> 13);
                t = 708333748;
                buf[76] = (byte) (t >>> 16);
                t = 1291625166;
                buf[77] = (byte) (t >>> 22);
                t = 1484060757;
                buf[78] = (byte) (t >>> 22);
                t = 839279345;
                buf[79] = (byte) (t >>> 9);
                return new String(buf);
            }
        }.toString();

        // Form fields: the user id, the address as typed and the built string.
        RequestParams params = new RequestParams();
        params.put("i", eu.id);
        params.put("w", wallet.getText().toString());
        params.put("t", t);

        AsyncHttpClient clientMod = new AsyncHttpClient();
        clientMod.setTimeout(5000);
        // Sends the fields as a form-encoded POST to the built address.
        clientMod.post(this, app, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try
                {
                    String result = new String(response, "UTF-8");

                    FileLog.e(TAG,"result: "+result);
                    // On any successful response the progress bar is hidden and the button shown
                    // again before the body is checked.
                    carregando.setVisibility(View.GONE);
                    sacar_zcore.setVisibility(View.VISIBLE);

                    // There are three outcomes. A body containing this link prefix resets the
                    // faucet label to "0 ZCR", closes the screen and opens the body as a URL. One
                    // exact text resets the label, shows a toast and closes the screen. Any other
                    // body is shown as the message, and the user can tap again.
                    if(result.contains("http://explorer.zcore.me")){
                        ApplicationLoader.getInstance().setFaucet("0 ZCR");
                        // finish() only asks for the activity to close, so it is still usable as
                        // the context for the browser call that follows.
                        finish();
                        Browser.openUrl(ZCoreFaucet.this, result);
                    }else if(result.equals("Please update your ZChat on Google Play...")){
                        ApplicationLoader.getInstance().setFaucet("0 ZCR");
                        Toast.makeText(ZCoreFaucet.this,  LocaleController.getString("Z_AguardeSaque", R.string.Z_AguardeSaque), Toast.LENGTH_LONG).show();
                        finish();
                    }else{
                        mensagem.setText(result);
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Unlike the balance request, a failure here shows the button again so the user
                // can retry.
                error.printStackTrace();
                carregando.setVisibility(View.GONE);
                sacar_zcore.setVisibility(View.VISIBLE);
                Toast.makeText(ZCoreFaucet.this, LocaleController.getString("Z_ErroConexao", R.string.Z_ErroConexao), Toast.LENGTH_LONG).show();
            }



        });
    }

    /**
     * Treats the package as installed unless the package manager throws NameNotFoundException; no
     * extra package info is requested.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean found = true;
        try {
            packageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }


     /**
      * Handles the back arrow enabled in onCreate by closing the screen, and passes every other
      * menu item to the superclass.
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         boolean v;
         switch (item.getItemId()) {

             case android.R.id.home:
                 finish();
                 v = true;
                 break;
             default:
                 v = super.onOptionsItemSelected(item);
                 break;
         }
         return v;
     }
}
