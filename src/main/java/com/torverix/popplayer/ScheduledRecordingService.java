/*
 * Foreground service that starts recordings for scheduled reminder entries and stops them on
 * request, on timeout or when the service is destroyed. A start intent names an entry id, which
 * sits in startingIds while the guide fetch and launch run. activeRecordings maps ids to
 * recordings, and together the two collections decide which requests are duplicates and when the
 * service may stop itself. Toasts are posted to the main thread.
 */
package com.torverix.popplayer;

import compat.NotificationChannels;

import core.ActiveRecording;
import core.AppBootstrap;
import core.CompletionCallback;
import core.ReminderEntry;
import core.ReminderStore;
import core.Settings;
import core.StartRecordingTask;
import core.TimeoutReceiver;
import core.ToastTask;

import kotlin.Result;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;

public final class ScheduledRecordingService extends Service {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public final LinkedHashMap<String, ActiveRecording> activeRecordings = new LinkedHashMap<>();

  public final LinkedHashSet<String> startingIds = new LinkedHashSet<>();

  public boolean stopping;

  public final void postToast(ReminderEntry entry, String message) {
    mainHandler.post(new ToastTask(this, entry, message, 9));
  }

  public final Notification buildNotification(String text) {
    // Notification channels exist only from API 26, so the channel is created there before the
    // builder refers to its id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      NotificationChannels.prepare();
      manager.createNotificationChannel(NotificationChannels.scheduledRecordings());
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "scheduled_recordings");
    builder.setSmallIcon(R.mipmap.ic_recording);
    builder.setContentTitle("Football IPTV");
    builder.setContentText(text);
    builder.setOnlyAlertOnce(true);
    return builder.build();
  }

  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public final TimeoutReceiver timeoutReceiver = new TimeoutReceiver(this, 4);

  @Override public void onDestroy() {
    stopping = true;
    executor.shutdownNow();
    for (ActiveRecording recording : activeRecordings.values()) {
      // Removes every main-thread callback posted with this recording as its token before the
      // recording is stopped.
      mainHandler.removeCallbacksAndMessages(recording);
      recording.stop();
    }
    activeRecordings.clear();
    startingIds.clear();
    isRunning = false;
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String stopId = intent.getStringExtra("stop_recording_id");
      // A stop request never starts anything. The service stops itself only when nothing is
      // running or starting, and stopSelf(startId) is ignored if a newer start command has
      // arrived.
      if (stopId != null) {
        ActiveRecording recording = activeRecordings.get(stopId);
        if (recording != null) recording.stop();
        if (activeRecordings.isEmpty() && startingIds.isEmpty()) stopSelf(startId);
        return START_NOT_STICKY;
      }
    }
    startForeground(42, buildNotification("Grabando programación"));
    ReminderStore store = new ReminderStore(this);
    ReminderEntry entry = null;
    String recordingId = intent != null ? intent.getStringExtra("recording_id") : null;
    if (recordingId != null) entry = store.findById(recordingId);
    // When the entry is not found or its end time has passed, nothing is recorded and control
    // falls through to completion below.
    if (entry != null && entry.endTime > System.currentTimeMillis()) {
      String id = entry.id;
      if (!activeRecordings.containsKey(id) && !startingIds.contains(id)) {
        // Skip recordings that belong to a list other than the active one.
        String bound = entry.listId;
        // For example, an entry bound to list A while list B is current is skipped; an entry bound
        // to no list is skipped only when more than one list is active.
        boolean listInactive = bound != null ? !bound.equals(Settings.currentListId(this)) : Settings.activeLists(this).size() > 1;
        if (listInactive) {
          postToast(entry, "Grabación omitida: su lista no está activa");
          ReminderStore.complete(store, entry);
          if (activeRecordings.isEmpty() && startingIds.isEmpty()) stopSelf(startId);
          return START_NOT_STICKY;
        }
        CompletionCallback onResult = new CompletionCallback(this, 11, entry);
        // Added before the asynchronous launch, so a second intent for the same id is rejected by
        // the check above while this one is still starting.
        startingIds.add(id);
        Context appContext = getApplicationContext();
        Object apiUrlResult;
        try {
          apiUrlResult = Settings.xtreamApiUrl(appContext);
        } catch (Throwable e) {
          // Any Throwable from xtreamApiUrl is caught and wrapped, so the check below decides which
          // path runs instead of an exception escaping onStartCommand.
          apiUrlResult = new Result.Failure(e);
        }
        if (!(apiUrlResult instanceof Result.Failure)) {
          String creds = (String) apiUrlResult;
          AppBootstrap.launch(appContext, null, null, null, new StartRecordingTask(onResult, creds, appContext, 4), 58);
          return START_NOT_STICKY;
        }
        onResult.invoke(Boolean.FALSE);
      }
      return START_NOT_STICKY;
    }
    if (entry != null) ReminderStore.complete(store, entry);
    if (activeRecordings.isEmpty() && startingIds.isEmpty()) stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called by the system when a foreground service runs past its allowed time. Every recording
    // is stopped and the service stops regardless of startId.
    for (ActiveRecording recording : activeRecordings.values()) recording.stop();
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public PowerManager.WakeLock wakeLock;

  public static volatile boolean isRunning;

  @Override public void onCreate() {
    super.onCreate();
    isRunning = true;
  }
}
