/*
 * Receives ad broadcasts and hands each one to a lazily created ReceiverHandler, which returns
 * early unless the SDK initializer is valid, initializes it, then works on a pool thread. There it
 * checks the client id and passes notification-click intents to the notification handler when
 * notifications are enabled.
 */
package com.nornera.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.core.ClientSettings;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.util.NotificationUtils;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Factories;
import com.nornera.android.core.util.FactoryManager;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

/**
 * Broadcast receiver for ad notification events.
 * Notification clicks are dispatched to the notification handler.
 *
 * @exclude
 */

public class AdReceiver extends BroadcastReceiver
{

    /**
     * Created on the first broadcast and reused for later ones on this receiver instance.
     */
    private ReceiverHandler mReceiverHandler;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (mReceiverHandler == null)
        {
            mReceiverHandler = ReceiverHandler.getInstance();
        }

        mReceiverHandler.dispatch(context, intent);
    }

    /**
     * @exclude
     */
    public static class ReceiverHandler implements Thread.UncaughtExceptionHandler
    {

        private static final String TAG = Logger.makeTag(ReceiverHandler.class);

        public static ReceiverHandler getInstance()
        {
            // Get factory
            Factories.EmptyConstructor factory = (Factories.EmptyConstructor) FactoryManager.getFactory(ReceiverHandler.class);
            // A registered factory lets another handler instance replace the default one.
            if (factory != null)
            {
                return (ReceiverHandler) factory.newInstance();
            }

            return new ReceiverHandler();
        }

        void dispatch(final Context context, final Intent intent)
        {
            // While the initializer is invalid the broadcast is dropped and no task is queued.
            if (!AdsSdk.initializer.isValid())
            {
                return;
            }

            AdsSdk.initializer.initialize(context);

            // The handler itself is passed with the task, so its uncaughtException reports
            // failures from the worker thread.
            ThreadPool.execute(new Runnable()
            {
                @Override
                public void run()
                {

                    // The client id is read and checked off the main thread, after initialization.
                    if (!Validator.clientId(ClientSettings.getClientId(context)))
                    {
                        return;
                    }

                    String action = intent.getAction();

                    // Switching on a null String would throw a NullPointerException, so a null
                    // action returns first.
                    if (action == null)
                    {
                        return;
                    }

                    // Any other action is ignored.
                    switch (action)
                    {
                        case "com.android.nornera.ads.notification_click":
                            if (NotificationUtils.isEnabled())
                            {
                                AdsServiceLocator.getNotificationHandler().handle(context, intent);
                            }
                            break;
                    }

                }
            }, this);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            // Errors are reported with this class's log tag and the SDK initializer.
            AdsServiceLocator.getErrorHandler().notifyError(TAG, e, AdsSdk.initializer);
        }
    }
}
