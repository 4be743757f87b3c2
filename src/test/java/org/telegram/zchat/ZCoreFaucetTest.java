/*
 * Tests the ZCoreFaucet screen: the balance the server reports for a user, the checks made before
 * a withdrawal and the request itself, and the wallet-app button. open signs a user in, builds the
 * screen and waits until sacar_zcore is visible, which is when the balance has been filled in.
 * User 1001 has 2.5 ZCR, while user 1002 has too little to withdraw, and the tests rely on that
 * difference.
 */
package org.telegram.zchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class ZCoreFaucetTest {

    /**
     * Each call restarts the servers and stores a new user_id before building a new screen, so one
     * test can open screens for two different users.
     */
    private ZCoreFaucet open(int userId) throws Exception {
        Net.serversAndUser(userId);
        ZCoreFaucet screen = Robolectric.buildActivity(ZCoreFaucet.class).setup().get();
        Net.waitFor(() -> screen.findViewById(R.id.sacar_zcore).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void showsTheBalanceFromTheServerAndTheSavedWallet() throws Exception {
        // The wallet is saved before the screen is built because the wallet field is filled from
        // zcoreWallet when the screen is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("zcoreWallet", "ZcWallet1").commit();
        ZCoreFaucet screen = open(1001);
        assertEquals("You have 2.5 ZCR", ((TextView) screen.findViewById(R.id.valorfaucet)).getText().toString());
        assertEquals("~$0.75", ((TextView) screen.findViewById(R.id.dolar)).getText().toString());
        assertEquals("Keep chatting to earn more ZCR", ((TextView) screen.findViewById(R.id.mensagem)).getText().toString());
        assertEquals("Withdraw 2.5 ZCR", ((TextView) screen.findViewById(R.id.sacar_zcore)).getText().toString());
        // Once the balance is shown, carregando is GONE and the button text repeats the amount,
        // 2.5 ZCR.
        assertEquals(View.GONE, screen.findViewById(R.id.carregando).getVisibility());
        assertEquals("ZcWallet1", ((EditText) screen.findViewById(R.id.wallet)).getText().toString());
    }

    @Test
    public void withdrawNeedsHalfACoinAndAWallet() throws Exception {
        ZCoreFaucet low = open(1002);
        ((EditText) low.findViewById(R.id.wallet)).setText("ZcWallet2");
        // With a balance under 0.5 ZCR, the click only shows a toast and the button stays visible,
        // even though a wallet is typed.
        low.findViewById(R.id.sacar_zcore).performClick();
        assertEquals("You need at least 0.5 ZCR to withdraw", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, low.findViewById(R.id.sacar_zcore).getVisibility());

        ZCoreFaucet rich = open(1001);
        ((EditText) rich.findViewById(R.id.wallet)).setText("");
        // With enough balance but an empty wallet field, the click is refused with its own toast.
        rich.findViewById(R.id.sacar_zcore).performClick();
        assertEquals("Type your wallet address first", ShadowToast.getTextOfLatestToast());

        ((EditText) rich.findViewById(R.id.wallet)).setText("ZcWallet3");
        // An accepted click stores the typed wallet in zcoreWallet and shows carregando, and it
        // hides the button as INVISIBLE rather than GONE while the request runs.
        rich.findViewById(R.id.sacar_zcore).performClick();
        assertEquals("ZcWallet3", PreferenceManager.getDefaultSharedPreferences(rich).getString("zcoreWallet", "0"));
        assertEquals(View.VISIBLE, rich.findViewById(R.id.carregando).getVisibility());
        assertEquals(View.INVISIBLE, rich.findViewById(R.id.sacar_zcore).getVisibility());

        // The request does not get through here: the button comes back to try again.
        Net.waitFor(() -> rich.findViewById(R.id.sacar_zcore).getVisibility() == View.VISIBLE);
        // When the request fails, the screen brings the button back, hides carregando again and
        // asks for a retry through a toast.
        assertEquals(View.GONE, rich.findViewById(R.id.carregando).getVisibility());
        assertEquals("Could not reach the server. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletButtonOpensTheAppOrItsStorePage() throws Exception {
        ZCoreFaucet screen = open(1001);
        // Without the wallet app installed, the button opens the store page for org.zcr.wallet.
        screen.findViewById(R.id.download_zcore).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=org.zcr.wallet", store.getDataString());

        // Installing the package together with an activity that has a MAIN and LAUNCHER filter
        // gives the package manager a launch intent to find, so the same button now starts that
        // activity instead.
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "org.zcr.wallet";
        shadowOf(screen.getPackageManager()).installPackage(wallet);
        ComponentName main = new ComponentName("org.zcr.wallet", "org.zcr.wallet.Main");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(main, launcher);
        screen.findViewById(R.id.download_zcore).performClick();
        assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());
    }
}
