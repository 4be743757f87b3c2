/*
 * Opens a URL with whatever activity handles a browsable VIEW intent, either from a view click or
 * directly from a context. The intent is built once in the constructor and reused on every click;
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context. When no handler
 * exists the failure is logged instead of thrown.
 */
package com.belbelix.sdk.internal.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.belbelix.sdk.logger.Logger;

public class OpenUrlClickListener implements View.OnClickListener {

    @NonNull
    private final Intent intent;

    public OpenUrlClickListener(@NonNull final String clickUrl) {
        intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(clickUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onClick(@NonNull final View v) {
        onClick(v.getContext());
    }

    public void onClick(@NonNull final Context context) {
        try {
            context.startActivity(intent);

        } catch (final ActivityNotFoundException ignored) {
            Logger.error("Cannot open " + intent.toUri(0));
        }
    }
}
