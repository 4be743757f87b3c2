/*
 * Runs a GetAdCall on a worker thread and keeps the parsed GetAdResponse for getResult. Cancelling
 * only sets a flag that the loader can read; load itself does not check it.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.parsers.GetAdResponse;

import java.io.IOException;

public class GetAdLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final GetAdCall getAdCall;

    @Nullable
    private volatile GetAdResponse result;
    private volatile boolean canceled;

    public GetAdLoadable(@NonNull Context context, @NonNull GetAdCall getAdCall) {
        this.context = context;
        this.getAdCall = getAdCall;
    }

    @Nullable
    public GetAdResponse getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        // The cast relies on GetAdCall parsing replies into a GetAdResponse. Any IOException from
        // the call propagates and leaves result null.
        result = (GetAdResponse) getAdCall.execute(context);
    }

}
