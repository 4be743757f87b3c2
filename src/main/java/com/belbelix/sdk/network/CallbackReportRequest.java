/*
 * Parcelable request that makes one HTTP call to a stored callback url and treats any status of
 * 400 or above as a failure. The url is set through setUrl and is the only field written to a
 * Parcel. execute skips the call when the url is null or empty.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;

/**
 * Request that triggers a callback url.
 */
public class CallbackReportRequest extends Request implements Parcelable {

    @NonNull
    public static final CallbackReportRequestCreator CREATOR = new CallbackReportRequestCreator();
    @Nullable
    private String url;

    public CallbackReportRequest() {
        super();
    }

    private CallbackReportRequest(@NonNull final Parcel source) {
        super();
        // Must read exactly what writeToParcel writes: the url and nothing else.
        url = ParcelUtils.readString(source);
    }

    public CallbackReportRequest setUrl(@NonNull final String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        ParcelUtils.writeString(dest, url);
    }

    @Override
    public void execute(@NonNull final Context context, @NonNull final HttpClient client)
            throws IOException {

        // A missing url only logs a warning and returns normally, so the caller sees no error and
        // no call is made.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("CallbackReportRequest | [url] is empty");
            return;
        }

        Logger.debug("CallbackReportRequest | Triggering callback url [" + url + "]");

        final HttpResponse response = client
                .execute(new HttpRequest.Builder().setUrl(url).build());

        final int statusCode = response.getStatusCode();
        Logger.debug("CallbackReportRequest | Callback url [" + url + "], statusCode [" +
                response.getStatusCode() + "]");

        // Every status below 400 counts as success. 400 and above raise IOException, so the caller
        // handles a rejected callback the same way as a network failure.
        if (statusCode >= 400) {
            throw new IOException("Server response status is: " + statusCode);
        }
    }

    /**
     * Rebuilds requests through the private Parcel constructor.
     */
    static class CallbackReportRequestCreator implements Creator<CallbackReportRequest> {

        @Override
        public CallbackReportRequest createFromParcel(@NonNull final Parcel source) {
            return new CallbackReportRequest(source);
        }

        @Override
        public CallbackReportRequest[] newArray(final int size) {
            return new CallbackReportRequest[size];
        }
    }
}
