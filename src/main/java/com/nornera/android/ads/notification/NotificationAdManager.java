/*
 * Turns geofence events into notification ads, either handed to the host app through a broadcast
 * or posted directly as a system notification. setNotificationsEnabled checks preconditions, gets
 * location permission, registers a "push" geofence listener and stores the enabled flag.
 * onGeofenceTransition then calls requestAd for inside transitions and broadcasts an INSIDE or
 * OUTSIDE action. requestAd holds the shared IntervalSynchronizer lock while an ad loads, and the
 * callbacks release it. A processed response is either stored in pendingResponses under its
 * timestamp string for the app's receiver to fetch, consume or remove, or shown at once.
 */
package com.nornera.android.ads.notification;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.AdLoader;
import com.nornera.android.ads.core.AdRequestCallback;
import com.nornera.android.ads.core.AdResult;
import com.nornera.android.ads.core.AdTracker;
import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.core.NotificationIntents;
import com.nornera.android.ads.private_.AdContent;
import com.nornera.android.ads.private_.AdContentLoader;
import com.nornera.android.ads.private_.AdDisplayParams;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.private_.ImpressionTracker;
import com.nornera.android.ads.private_.NativeAdRequest;
import com.nornera.android.ads.profile.UserProfile;
import com.nornera.android.ads.util.PlayServicesUtils;
import com.nornera.android.core.AppContext;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.log.ErrorNotifier;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.permissions.PermissionResult;
import com.nornera.android.core.permissions.PermissionsHandler;
import com.nornera.android.core.permissions.PermissionsListener;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.IntervalSynchronizer;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoPrivate;
import com.nornera.android.location.geofencing.SimpleGeofence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationAdManager
    implements NotificationAdService
{

  private static final String               LOG_TAG       = Logger.makeTag(NotificationAdManager.class);
  /**
   * Delay before each scheduled ad request task runs, as passed to ThreadPool.executeAt in
   * requestAd.
   */
  private static final long                 REQUEST_DELAY = TimeUnit.SECONDS.toMillis(5);
  /**
   * Responses waiting for the app's receiver, keyed by the receive timestamp as a string (1234
   * becomes "1234"). The map is synchronized because callbacks and app calls may reach it from
   * different threads.
   */
  private final Map<String, NotificationAdResponse>       pendingResponses;
  private final AdLoader                    adLoader;
  private final ErrorNotifier               errorNotifier;
  /**
   * Not final: setNotificationsEnabled swaps in a new instance when notifications are enabled.
   */
  private IntervalSynchronizer              synchronizer;

  public NotificationAdManager(Context context, AdLoader adLoader, ErrorNotifier errorNotifier)
  {
    // Must run before any other method, because they all read the context back through
    // AppContext.get().
    AppContext.set(context);
    this.synchronizer = new IntervalSynchronizer(60000L);
    this.pendingResponses = Collections.synchronizedMap(new HashMap<>());
    this.adLoader = adLoader;
    this.errorNotifier = errorNotifier;
  }

  @Override
  public void setNotificationsEnabled(final Activity activity, final boolean enable)
  {
    // Runs off the caller's thread, and any Throwable goes to errorNotifier instead of reaching
    // the caller.
    ThreadPool.execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The SDK is initialized first because canShowNotifications reads
          // AdsSdk.applicationState.
          AdsSdk.initializer.initialize(activity.getApplicationContext());
          // Nothing happens when the stored value already matches, or when canShowNotifications
          // fails. Enabling is stored only once the geofence listener is registered.
          boolean isValueDifferent = NotificationPreferences.isEnabled(activity) != enable;
          if (isValueDifferent && canShowNotifications(activity))
          {
            if (enable)
            {
              // The result comes back through the listener, which may happen later if the user is
              // prompted.
              requestLocationPermission(activity, new PermissionsListener()
              {
                @Override
                public void onPermissionRequestCompleted(HashMap<String, PermissionResult> result)
                {
                  // A missing entry for the permission counts as a denial.
                  PermissionResult locationPermissionResult = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                  if (locationPermissionResult != null && locationPermissionResult.isAuthorized())
                  {
                    // Without the Play Services location API the flag stays false, so a later call
                    // with enable true tries again.
                    if (!PlayServicesUtils.isLocationApiAvailable(activity))
                    {
                      DevLogger.w("Notifications could not be enabled. Did you add the 'com.google.android.gms:play-services-location' dependency?");
                    }
                    else
                    {
                      DevLogger.i("Enabling Notifications");

                      // A fresh instance drops any lock state held by the previous one, so a
                      // request is not blocked by it.
                      synchronizer = new IntervalSynchronizer(60000L);
                      // The "push" category must match the category checked in
                      // onGeofenceTransition and the one unregistered when disabling.
                      InLocoPrivate.Geofencing.registerListener(activity, NotificationAdService.GeofenceListener.class, "push");
                      NotificationPreferences.setEnabled(activity, true);
                    }
                  }
                  else
                  {
                    DevLogger.w("Notification error: Missing required permission " + Manifest.permission.ACCESS_FINE_LOCATION);
                  }
                }
              });
            }
            else
            {
              DevLogger.i("Disabling notifications");
              // Disabling needs no permission, so it unregisters and stores false directly.
              InLocoPrivate.Geofencing.unregisterListener(activity, "push");
              NotificationPreferences.setEnabled(activity, false);
            }
          }
        }
        catch (Throwable t)
        {
          errorNotifier.notifyError(LOG_TAG, t, AdsSdk.applicationState);
        }
      }
    });
  }

  /**
   * When asking is allowed (set through configure, default false), the handler may prompt the
   * user. Otherwise a result holding the current grant state is built and the listener is called
   * synchronously on this thread.
   */
  private void requestLocationPermission(Activity activity, PermissionsListener listener)
  {
    boolean canAskForPermission = NotificationPreferences.isAskForPermissionEnabled(activity);
    PermissionsHandler permissionsHandler = AdsServiceLocator.getPermissionsHandler();
    if (canAskForPermission)
    {
      permissionsHandler.requestPermissions(activity,
          new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, true, listener);
    }
    else
    {
      HashMap<String, PermissionResult> result = new HashMap<>();
      boolean permissionGranted = permissionsHandler.isPermissionEnabled(activity, Manifest.permission.ACCESS_FINE_LOCATION);
      result.put(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionResult(permissionGranted, false));
      listener.onPermissionRequestCompleted(result);
    }
  }

  @Override
  public void configure(Context context, NotificationAdRequest request)
  {
    // These checks sit outside the try block, so anything they throw reaches the caller instead of
    // errorNotifier.
    Validator.notNull(context, "Context");
    Validator.notNull(request, "Notification Ad Request");

    try
    {
      // On an unsupported SDK version nothing is stored and the method returns silently.
      if (Validator.isValidSDKVersion())
      {
        NotificationPreferences.setAdUnitId(context, request.getAdUnitId());
        NotificationPreferences.setIconResourceId(context, request.getNotificationIconResourceId());
        NotificationPreferences.setAskForPermissionEnabled(context, request.isAskForPermissionEnabled());
      }
    }
    catch (Throwable e)
    {
      errorNotifier.notifyError(LOG_TAG, e, AdsSdk.applicationState);
    }
  }

  @Override
  public boolean isEnabled(Context context)
  {
    // False is also returned when reading the preference fails.
    boolean enabled = false;

    try
    {
      enabled = NotificationPreferences.isEnabled(context);
    }
    catch (Throwable t)
    {
      errorNotifier.notifyError(LOG_TAG, t, AdsSdk.applicationState);
    }

    return enabled;
  }

  @Override
  public void onNotificationClicked(Context context, Intent intent)
  {
    DevLogger.i("Notification clicked");
    try
    {
      // If the extra is missing, the getTrackingData call throws, and the catch below reports it.
      AdContent notificationAd = (AdContent) intent.getSerializableExtra("com.android.nornera.ads.notification_click_extra");
      AdActivity.startActivity(context,
          AdDisplayParams.builder(notificationAd,
              AdTracker.createTracker(notificationAd, notificationAd.getTrackingData())).build());
    }
    catch (Throwable e)
    {
      errorNotifier.notifyError(LOG_TAG, e, AdsSdk.applicationState);
    }
  }

  @Override
  public void onGeofenceTransition(int transition, Collection<SimpleGeofence> geofences)
  {
    try
    {
      // The stored flag is checked first, so events that arrive after disabling are ignored.
      if (isEnabled(AppContext.get()))
      {
        // Enter, dwell or polling each count as inside; any other transition, such as exit alone,
        // broadcasts OUTSIDE.
        String internalAction =
            InLocoPrivate.Geofencing.containsEnterTransition(transition) ||
                InLocoPrivate.Geofencing.containsDwellTransition(transition) ||
                InLocoPrivate.Geofencing.containsPollingTransition(transition)
                ? "com.nornera.location.event.actions.INSIDE"
                : "com.nornera.location.event.actions.OUTSIDE";

        if (InLocoPrivate.Geofencing.containsEnterTransition(transition) ||
            InLocoPrivate.Geofencing.containsDwellTransition(transition) ||
            InLocoPrivate.Geofencing.containsPollingTransition(transition))
        {
          // The loop stops at the first matching geofence, so a single event triggers at most one
          // request.
          for (SimpleGeofence geofence : geofences)
          {
            if (geofence.type == 1 && geofence.category.equals("push"))
            {
              requestAd();
              break;
            }
          }
        }

        Intent internalIntent = new Intent(internalAction);
        // Setting the package keeps the broadcast inside the host app.
        internalIntent.setPackage(AppContext.get().getPackageName());

        AppContext.get().sendBroadcast(internalIntent);
      }

    }
    catch (Throwable e)
    {
      errorNotifier.notifyError(LOG_TAG, e, AdsSdk.applicationState);
    }
  }

  @VisibleForTesting
  protected void requestAd()
  {
    // The lock is taken inside the delayed task. If an earlier request still holds it, tryLock
    // fails and this event is dropped.
    ThreadPool.executeAt(new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          if (synchronizer.tryLock())
          {
            AdRequest adRequest = new AdRequest();
            adRequest.setUserProfile(UserProfile.getSavedProfile(AppContext.get()));
            adRequest.setAdUnitId(NotificationPreferences.getAdUnitId(AppContext.get()));

            DevLogger.i("Requesting Notification. " + adRequest);

            NativeAdRequest nativeAdRequest = new NativeAdRequest(AdType.NOTIFICATION, adRequest, 25);
            AdRequestCallback<AdResult> adCallback = createAdCallback(nativeAdRequest);

            // The lock stays held after load returns and is released by the callback chain from
            // createAdCallback and createResponseListener.
            adLoader.load(adCallback);
          }
        } catch (Throwable e)
        {
          errorNotifier.notifyError(LOG_TAG, e, AdsSdk.applicationState);
          // Unlocking here keeps a failure while building the request from leaving the lock held.
          synchronizer.unlock();
        }
      }
    }, REQUEST_DELAY);
  }

  @VisibleForTesting
  protected AdRequestCallback<AdResult> createAdCallback(NativeAdRequest nativeAdRequest)
  {
    // NotificationAdParser turns the server reply into the AdResult whose ad is cast to AdContent
    // in onSuccess.
    return new AdRequestCallback<AdResult>(AppContext.get(), nativeAdRequest, new NotificationAdParser())
    {

      @Override
      public void onSuccess(AdResult result)
      {
        AdContent notificationAd = (AdContent) result.getAd();
        if (notificationAd != null)
        {
          DevLogger.i("NotificationAd received");
          if (isValidNotification(notificationAd))
          {
            NotificationAdProcessor.ResponseCallback listener = createResponseListener();
            new NotificationAdProcessor(listener).process(AppContext.get(), notificationAd);
          } else
          {
            // An invalid ad is routed through onError so that the lock is released.
            onError(AdError.INVALID_REQUEST);
          }
        }
      }

      @Override
      public void onError(AdError error)
      {
        DevLogger.w("Notification request has failed with error: " + error);
        synchronizer.unlock();
      }

      // An ad passes if it has content, a valid content URL, or a deep link that some app can
      // handle. With no content, no URL and an unhandled deep link, it logs "No listener" and
      // returns false.
      private boolean isValidNotification(AdContent notificationAd)
      {
        boolean canHandleIntent = Device.canHandleIntentForUri(AppContext.get(), notificationAd.getDeepLink());
        boolean hasContent = !Validator.isNullOrEmpty(notificationAd.getContent());
        boolean hasUrl = URLUtil.isValidUrl(notificationAd.getContentUrl());

        if (hasContent || hasUrl || canHandleIntent)
        {
          return true;
        }

        if (notificationAd.getDeepLink() != null)
        {
          DevLogger.w("No listener for the url " + notificationAd.getDeepLink());
        }
        else
        {
          DevLogger.w("The notification does not have any displayable content");
        }

        return false;
      }
    };
  }

  /**
   * NotificationAdProcessor calls this once it has built the response. The timestamp serves as the
   * response's id: the same string is sent as NOTIFICATION_EXTRA_ID and used as the
   * pendingResponses key. The app's receiver passes it back to getResponse, consumeResponse or
   * removeResponse.
   */
  NotificationAdProcessor.ResponseCallback createResponseListener()
  {
    return new NotificationAdProcessor.ResponseCallback()
    {
      @Override
      public void onResponse(NotificationAdResponse response)
      {
        try
        {
          long timestamp = System.currentTimeMillis();
          NotificationPreferences.setLastReceivedTimestamp(AppContext.get(), timestamp);

          Intent readyIntent = new Intent("com.nornera.android.ads.actions.NOTIFICATION_READY");
          readyIntent.putExtra("NOTIFICATION_EXTRA_ID", Long.toString(timestamp));
          readyIntent.setPackage(AppContext.get().getPackageName());

          // If the app declares a receiver for the ready action, the app decides when to show it;
          // otherwise it is posted now.
          if (hasBroadcastReceiver(AppContext.get(), readyIntent))
          {
            storeAndBroadcast(timestamp, response, readyIntent);
          } else
          {
            showNotification(response);
          }

        }
        catch (Throwable t)
        {
          errorNotifier.notifyError(LOG_TAG, t, AdsSdk.applicationState);
        }

        // This sits after the try/catch, so the lock is released even when delivery fails.
        synchronizer.unlock();
      }

      @Override
      public void onFailure(NorneRaException cause)
      {
        DevLogger.w("Notification request has failed", cause);
        synchronizer.unlock();
      }
    };
  }

  @VisibleForTesting
  protected void storeAndBroadcast(long timestamp, NotificationAdResponse response, Intent intent)
  {
    // The response is stored before sending, so a receiver that reacts immediately can find it by
    // id.
    pendingResponses.put(Long.toString(timestamp), response);
    AppContext.get().sendBroadcast(intent);
  }

  @VisibleForTesting
  protected boolean hasBroadcastReceiver(Context context, Intent intent)
  {
    // MATCH_DEFAULT_ONLY restricts the query to receivers that PackageManager can resolve for this
    // intent, which are manifest-declared ones.
    return !context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
  }

  @Nullable
  @Override
  public NotificationAdResponse getResponse(String id)
  {
    // Returns the response without removing it. Returns null for an unknown id or one already
    // consumed or removed.
    return this.pendingResponses.get(id);
  }

  @Override
  public void consumeResponse(String id)
  {
    // Removing before showing means a second call with the same id shows nothing.
    NotificationAdResponse response = this.pendingResponses.remove(id);
    if (response != null)
    {
      showNotification(response);
    }
  }

  @Override
  public boolean removeResponse(String id)
  {
    // Discards the response without showing it; returns true only if it was still pending.
    NotificationAdResponse response = this.pendingResponses.remove(id);
    return (response != null);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  protected void showNotification(NotificationAdResponse response)
  {
    // The flag is checked again, so a response consumed after notifications were disabled is
    // dropped silently.
    if (NotificationPreferences.isEnabled(AppContext.get()))
    {
      PendingIntent pendingIntent = NotificationIntents.createClickIntent(AppContext.get(), response.getNotificationAd());
      // A large image selects the big-picture style with the description as summary; otherwise the
      // description is shown as expandable big text.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext.get());
      builder.setAutoCancel(true);
      builder.setContentIntent(pendingIntent);
      builder.setContentTitle(response.getTitle());
      builder.setSmallIcon(NotificationPreferences.getIconResourceId(AppContext.get()));
      builder.setContentText(response.getDescription());
      if (response.getIcon() != null)
      {
        builder.setLargeIcon(response.getIcon());
      }
      if (response.getImage() != null)
      {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
        bigPictureStyle.bigPicture(response.getImage());
        bigPictureStyle.setSummaryText(response.getDescription());
      }
      else
      {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(response.getDescription());
      }
      Notification notification = builder.build();

      // Set notification sound and vibrate
      if (response.getNotificationAd().isSoundEnabled())
      {
        // Defaults are ORed into the built notification rather than set on the builder.
        notification.defaults |= Notification.DEFAULT_SOUND;
      }
      // Vibration needs both the ad's flag and the app's vibrate permission.
      if (response.getNotificationAd().isVibrateEnabled() && AdContentLoader.hasVibratePermission(AppContext.get()))
      {
        notification.defaults |= Notification.DEFAULT_VIBRATE;
      }

      NotificationManager manager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
      // A fixed id means each new ad notification replaces one still on screen.
      manager.notify(8233, notification);

      // The impression is tracked only after the notification is posted.
      new ImpressionTracker(response.getNotificationAd()).track(AppContext.get());
    }
  }

  /**
   * Checks run in order and stop at the first failure, which is logged. The final requirements
   * check fails without a log message and leaves allowed false.
   */
  private static boolean canShowNotifications(Context context)
  {
    boolean allowed = false;

    if (!Validator.isValidSDKVersion())
    {
      DevLogger.w("Notifications could not be toggled: " + AdError.INVALID_SDK_VERSION);
    }
    else if (!AdContentLoader.isRegisteredForAds(context))
    {
      DevLogger.w("Notifications could not be enabled. You must register your application for ads before using this service");
    }
    else if (!AdsSdk.applicationState.isValid())
    {
      DevLogger.w("Notifications could not be enabled: Invalid application state. Check your log for more details");
    }
    else if (!InLoco.isLocationTrackingEnabled(context))
    {
      DevLogger.w("Notifications could not be enabled. You must enable background location tracking before using this service");
    }
    else if (requiresNotificationChannels(context))
    {
      DevLogger.w("Notifications could not be enabled. Notification channels are not supported yet.");
    }
    else if (AdContentLoader.meetsNotificationRequirements(context))
    {
      allowed = true;
    }

    return allowed;
  }

  private static boolean requiresNotificationChannels(Context context)
  {
    // True when Validator.isAboveAndroid25 holds and the app targets a version above N_MR1. In
    // that case canShowNotifications refuses to enable notifications.
    return Validator.isAboveAndroid25() && Validator.targetsAboveVersion(context, Build.VERSION_CODES.N_MR1);
  }
}
