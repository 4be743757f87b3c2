package com.belbelix.sdk.network;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

/**
 * Facility to enqueue requests for sequential execution.
 */
public class RequestDispatcher {

    @NonNull
    private final RequestHandler handler;

    public RequestDispatcher(@NonNull final RequestHandler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Adds a new request to the execution list
     *
     * @param what    a user-defined identifier
     * @param request the request to be executed
     */
    public void send(final int what, @NonNull final Request request) {
        // Requests run one at a time, in send order, on the handler's looper.
        final Message message = this.handler.createMessage(what, request);
        this.handler.sendMessage(message);
    }

    /**
     * Removes all the enqueued for execution requests
     */
    public void cancel() {
        // A null token removes every pending message and callback; a request already running is
        // not interrupted.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes all requests and stops the thread
     */
    public void quit() {
        // The listener is cleared before the looper stops, so nothing is reported during shutdown.
        handler.setListener(null);
        final Looper looper = handler.getLooper();
        if (looper != null) {
            looper.quit();
        }
    }
}
