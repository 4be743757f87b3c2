/*
 * Receives broadcasts and routes them through a lazily created ReceiverHandler, which
 * FactoryManager can supply through a registered factory. The handler acts only when both the
 * geofencing and location modules report valid. It picks a module for each action and initializes
 * it, then passes the intent to GeofencingIntentHandler only while location tracking is enabled.
 * Any Throwable raised while dispatching goes to the error notifier instead of escaping onReceive.
 */
package com.nornera.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Factories;
import com.nornera.android.core.util.FactoryManager;
import com.nornera.android.location.geofencing.GeofencingIntentHandler;
import com.nornera.android.location.private_.Modules;
import com.nornera.android.location.private_.Services;

/**
 * Receiver to trigger InLoco location events.
 */
public class LocationReceiver extends BroadcastReceiver
{

  private static final String AIRPLANE_STATE_EXTRA = "state";

  private ReceiverHandler receiverHandler;

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // The handler is created once per receiver instance and reused for later broadcasts on that
    // same instance.
    if (receiverHandler == null)
    {
      receiverHandler = ReceiverHandler.create();
    }

    receiverHandler.dispatch(context, intent);
  }

  public static class ReceiverHandler implements Thread.UncaughtExceptionHandler
  {
    private final String tag = Logger.makeTag(ReceiverHandler.class);

    static ReceiverHandler create()
    {
      Factories.EmptyConstructor factory =
          (Factories.EmptyConstructor) FactoryManager.getFactory(ReceiverHandler.class);
      // When a factory is registered for ReceiverHandler it supplies the instance, for example a
      // subclass that overrides dispatch.
      return factory == null ? new ReceiverHandler() : (ReceiverHandler) factory.newInstance();
    }

    @VisibleForTesting
    protected void dispatch(Context context, Intent intent)
    {
      // If either module is invalid, the broadcast is dropped without any handling or logging.
      if (Modules.geofencing.isValid() && Modules.location.isValid())
      {
        String action = intent.getAction();
        try
        {
          if (action != null)
          {
            switch (action)
            {
              case Intent.ACTION_BOOT_COMPLETED:
                runAction(context, intent, Modules.geofencing);
                break;

              case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // The state extra is true when airplane mode turns on; a missing extra counts as
                // off, so location still runs.
                boolean isOff = !intent.getBooleanExtra(AIRPLANE_STATE_EXTRA, false);
                if (isOff)
                {
                  runAction(context, intent, Modules.location);
                }
                break;

              case "com.nornera.android.EPLJPPKMG2OYJ4BQ02QA":
              case "com.nornera.android.S1NGULWJTXO9QPRQ59MX":
              case "com.nornera.android.OA2HSMW8HPZXK5Q6RNIW":
              case "com.nornera.android.54FM7HTHP1NYW6PJZNZR":
              case "com.nornera.android.7RHBYSNYKBV98AM26NCW":
                runAction(context, intent, Modules.geofencing);
                break;

              case Intent.ACTION_BATTERY_LOW:
              case Intent.ACTION_BATTERY_OKAY:
              case Intent.ACTION_POWER_CONNECTED:
              case Intent.ACTION_POWER_DISCONNECTED:
                runAction(context, intent, Modules.location);
                break;

              case "com.nornera.android.YX7U1M9MF8KLAKRJMY7A":
              case "com.nornera.android.TZFJN0TP8SSVZ739B3I5":
                runAction(context, intent, Modules.location);
                break;

              case "com.nornera.android.QM7IBLWF3JWKRO7PWOZB":
                // Only a leaving event (entering false) triggers location; a missing extra
                // defaults to entering and is ignored.
                boolean entering = intent.getBooleanExtra("entering", true);

                if (!entering)
                {
                  runAction(context, intent, Modules.location);
                }
                break;
            }
          }
        }
        catch (Throwable e)
        {
          // Routing through uncaughtException sends failures from every action to the error
          // notifier.
          uncaughtException(Thread.currentThread(), e);
        }
      }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
      Services.getErrorNotifier().notifyError(tag, e, Modules.location);
    }

    private void runAction(Context context, @NonNull Intent intent,
                           Modules.Module module)
    {
      module.initialize(context);
      // The module is initialized even when tracking is disabled; only the intent handling is
      // skipped.
      if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
      {
        GeofencingIntentHandler.handle(context, intent);
      }
    }
  }


}
