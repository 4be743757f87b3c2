package com.nornera.android.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.nornera.android.core.log.Logger;
import com.nornera.android.location.private_.Modules;
import com.nornera.android.location.private_.Services;

/**
 *
 * This class is a wrapper for the Location SDK in order to handle the initialization,
 * uncaught exceptions and control the initialized modules by the SDK
 *
 */
@SuppressLint("Registered")
public class NorneRaService extends Service
{


  private final static String TAG = Logger.makeTag(NorneRaService.class);
  private LocationActionListener locationHandler;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Setup failures are reported and tracking is reset instead of letting the exception leave
    // onCreate.
    try
    {
      locationHandler = LocationHandlers.create(this);
      LocationControl.service.onCreate(getApplicationContext());
    }
    catch (Throwable t)
    {
      uncaughtException(t);
    }
  }


  /**
   *
   * Dispatches the intent action and its extras to the location handler.
   *
   * @return {@link #START_NOT_STICKY} so the service is not restarted by the system.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    try
    {
      // If the location module is not valid, tracking is reset instead of dispatching the intent.
      if (Modules.location.isValid())
      {
        // Null intents and intents without an action are ignored.
        if (intent != null && intent.getAction() != null)
        {
          Bundle extras = intent.getExtras();
          if (locationHandler != null)
          {
            locationHandler.onAction(intent.getAction(), extras);
          }
          else
          {
            // The handler is null when onCreate failed before assigning it, so the service stops
            // itself.
            stopSelf();
          }
        }
      }
      else
      {
        LocationControl.tracking.reset(this);
      }
    }
    catch (Throwable t)
    {
      uncaughtException(t);
    }
    // avoid restart in case of crash
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    try
    {
      LocationControl.service.onDestroy(getApplicationContext());
    }
    catch (Throwable t)
    {
      uncaughtException(t);
    }
    // Runs even when cleanup fails, because that failure is caught above.
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Called on any uncaught exception
   *
   * @param e exception
   */
  public void uncaughtException(Throwable e)
  {
    // The error is reported first. The reset is best-effort, and its own failure is swallowed so
    // this method does not throw.
    Services.getErrorNotifier()
        .notifyError(TAG, e, Modules.location);

    try
    {
      LocationControl.tracking.reset(this);
    }
    catch (Throwable t)
    {/* Ignored. */ }
  }
}
