/*
 * Runs queued network requests on the handler's looper; each message carries a Request in obj and
 * a caller id in arg1. When a send raises IOException, the request is reposted with an exponential
 * delay taken from RetryPolicy. The listener learns the id only once no retry is pending. The
 * context is held weakly, so queued work does not keep it alive.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A handler that executes network requests on its looper, retrying failed ones with a backoff.
 */
public final class RequestHandler extends Handler {

    @NonNull
    private final WeakReference<Context> contextRef;
    @NonNull
    private final HttpClient httpClient;

    @Nullable
    private OnCompleteListener listener;

    public RequestHandler(@NonNull Context context,
                          @NonNull Looper looper,
                          @NonNull HttpClient httpClient) {
        super(looper);
        this.contextRef = new WeakReference<>(context);
        this.httpClient = httpClient;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        final Context context = contextRef.get();
        // If the context has been collected, the message is dropped with no retry and no listener
        // call.
        if (context == null) {
            Logger.error("Failed to send network request. Context reference is cleared");
            return;
        }
        boolean retryScheduled = false;
        Request request = null;
        try {
            request = (Request) msg.obj;
            if (request != null) {
                if (request.numFailures > 0) {
                    Logger.debug(request.numFailures + " attempt to resend request");
                }
                request.execute(context, httpClient);
            }
        } catch (ServerException e) {
            // Server errors are only logged. No retry is scheduled, so the finally block reports
            // the request as complete.
            Logger.error(e.getMessage());
        } catch (IOException e) {
            Logger.error("Failed to send network request", e);

            // request is non-null here, because only execute throws IOException. The delay doubles
            // with each failure: 0 failures give 1 s and 11 give 2,048 s, which is still within
            // the one-hour cap. 12 failures give 4,096 s and end the retries, so a request is
            // tried at most 13 times.
            final long backoffMs = RetryPolicy.backoffMillis(request.numFailures);
            Logger.debug("Next attempt will be in " + backoffMs / 1000 + " seconds");

            if (RetryPolicy.shouldRetry(backoffMs)) {
                request.numFailures++;
                // A fresh message is obtained because the looper recycles msg once this method
                // returns. arg1 is carried over so that the final notification reports the
                // original id.
                final Message message = createMessage(msg.arg1, request);
                sendMessageDelayed(message, backoffMs);
                retryScheduled = true;
            }
        } finally {
            // Reading the field once into a local stops a concurrent setListener(null) from
            // slipping between the null check and the call. A message whose obj is null also
            // reaches this point and is reported as complete.
            final OnCompleteListener current = listener;
            if (!retryScheduled && current != null) {
                current.onComplete(msg.arg1);
            }
        }
    }

    public void setListener(@Nullable OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new message containing the provided args
     *
     * @param id      The identifier passed back to the listener on completion
     * @param request The request to be made
     * @return A new message encapsulating the provided args
     */
    public Message createMessage(int id, @NonNull Request request) {
        final Message message = obtainMessage();
        message.arg1 = id;
        message.obj = request;
        return message;
    }

    public interface OnCompleteListener {
        void onComplete(int id);
    }
}
