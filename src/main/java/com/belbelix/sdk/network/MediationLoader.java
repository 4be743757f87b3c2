/*
 * Runs one MediationCall on a worker thread and keeps the parsed MediationResponse for whoever
 * later calls getMediationResponse. Cancelling only raises a flag that isLoadCanceled reports;
 * load itself never checks it.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;

public class MediationLoader implements Loader.Loadable {

    @NonNull
    private final MediationCall mediationCall;
    @NonNull
    private final Context context;
    @Nullable
    private volatile MediationResponse mediationResponse;

    private volatile boolean loadCanceled;

    public MediationLoader(@NonNull Context context, @NonNull MediationCall mediationCall) {
        this.context = context;
        this.mediationCall = mediationCall;
    }

    @Nullable
    public MediationResponse getMediationResponse() {
        return mediationResponse;
    }

    @Override
    public void cancelLoad() {
        this.loadCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return loadCanceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        this.mediationResponse = (MediationResponse) mediationCall.execute(this.context);
    }
}
