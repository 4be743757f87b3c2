package info.androidhive.recyclerview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.telegram.zchat.NewGroups;

/**
 * The launcher, also opened by the group notification: it opens the recent groups screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, NewGroups.class));
        finish();
    }
}
