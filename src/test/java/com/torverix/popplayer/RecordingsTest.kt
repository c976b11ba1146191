/*
 * Tests FootballApplication under Robolectric: start-up cleanup, memory trimming, scheduled
 * recording alarms and programme reminder alarms. entry() writes ReminderEntry records through
 * ReminderStore, and stored() reads them back as JSON from the football-recordings preferences.
 * Each test sets up state, fires an alarm or sends a broadcast, then checks the stored status.
 * Recording tests serve a throttled byte stream from MockWebServer. startRecording() drives the
 * whole path from alarm to RecordingAlarmReceiver to ScheduledRecordingService. waitFor() spins
 * the main looper with real sleeps while the copy runs on other threads.
 */
package com.torverix.popplayer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.signature.ObjectKey
import core.ImageCaches
import core.RecordingStorage
import core.ReminderEntry
import core.ReminderStore
import core.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import reminders.ReminderScheduler
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    /**
     * The cast lets tests call onCreate and onTrimMemory directly.
     */
    private val app = RuntimeEnvironment.getApplication() as FootballApplication
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Taken once per test; every start and end time below is an offset from it.
     */
    private val now = System.currentTimeMillis()
    private val server = MockWebServer()

    @After fun stopServer() = server.shutdown()

    /**
     * Entries use the current list and channel 101, which becomes /live/u/p/101 in the recorded
     * request.
     */
    private fun entry(id: String, start: Long, end: Long, status: String = ReminderEntry.SCHEDULED) =
        ReminderEntry(id, Settings.currentListId(app), "101", "Final", start, end).also {
            it.status = status
            ReminderStore(app).save(it)
        }

    private fun stored(id: String) = JSONObject(app.getSharedPreferences("football-recordings", 0).getString(id, null)!!)

    private fun waitFor(done: () -> Boolean) {
        // Runs queued main-looper work and sleeps 20 ms of real time until done() holds, for at
        // most 15 s.
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun fireLastAlarm() {
        // Fires only the alarm with the latest trigger time, then runs the work it posted to the
        // main looper.
        alarms.fireAlarm(alarms.scheduledAlarms.maxBy { it.triggerAtMs })
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ── start-up (FootballApplication) ──

    @Test fun startUpDeletesCacheLeftoversAndRecoversRecording() {
        // A cache leftover that start-up must delete, next to the image cache directory that must
        // survive.
        val leftover = File(app.cacheDir, "upload123.tmp").apply { writeText("x") }
        val glideCache = File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }
        entry("e1", now - 60_000, now + 60_000, ReminderEntry.RECORDING)
        val dir = RecordingStorage.directory(app).apply { mkdirs() }
        // A part file holding three bytes: recovery drops the .part suffix, keeps the bytes and
        // marks the entry done.
        File(dir, "rec_e1_1700000000000.ts.part").writeBytes(byteArrayOf(1, 2, 3))
        entry("e2", now - 60_000, now + 60_000, ReminderEntry.RECORDING)
        // An empty part file: it is removed and its entry is marked missed.
        val empty = File(dir, "rec_e2_1700000000000.ts.part").apply { createNewFile() }
        // With notifications off, start-up logs the permission line that is checked at the end.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ShadowLog.clear()

        app.onCreate()

        waitFor { stored("e1").optString("status") == ReminderEntry.DONE && stored("e2").optString("status") == ReminderEntry.MISSED }
        val recovered = File(dir, "rec_e1_1700000000000.ts")
        assertArrayEquals(byteArrayOf(1, 2, 3), recovered.readBytes())
        assertEquals(recovered.path, stored("e1").getString("file"))
        assertFalse(empty.exists())
        assertFalse(leftover.exists())
        assertTrue(glideCache.isDirectory)
        // Notifications off at start-up: the notification permission is asked for.
        assertEquals(listOf("Permiso de notificaciones: denegado"), ShadowLog.getLogsForTag("FootballApplication").map { it.msg })
    }

    @Test fun startUpLeavesOtherRecordingFilesAlone() {
        val dir = RecordingStorage.directory(app)
        // With no entries, start-up does not create the recordings directory.
        app.onCreate()
        assertFalse(dir.exists())
        dir.mkdirs()
        // A part file not named in the rec_ form, and a directory named like a part file, must
        // both be left as they are.
        val refused = File(dir, "copia.ts.part").apply { writeText("x") }
        val folder = File(dir, "rec_e3_1700000000000.ts.part").apply { mkdirs() }
        app.onCreate()
        // Gives any start-up work running off the main thread time to act before the checks.
        Thread.sleep(200)
        assertTrue(ShadowLog.getLogsForTag("FootballApplication").isEmpty())
        assertTrue(refused.isFile)
        assertTrue(folder.isDirectory)
    }

    @Test fun trimmingAtRunningLowClearsImageMemoryCaches() {
        ImageCaches.memoryCache.put(ObjectKey("logo"), SimpleResource("x"))
        ImageCaches.bitmapPool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // A moderate trim keeps both caches; running low empties both of them.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertTrue(ImageCaches.memoryCache.currentSize > 0 && ImageCaches.bitmapPool.currentSize > 0)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(0L, ImageCaches.memoryCache.currentSize + ImageCaches.bitmapPool.currentSize)
    }

    // ── scheduled recordings (RecordingAlarmReceiver -> ScheduledRecordingService) ──

    private val stream = ByteArray(400_000) { (it % 251).toByte() }

    /** Seeds an entry as a producer would, fires its alarm and starts the service the receiver asked for. */
    private fun startRecording(id: String): ScheduledRecordingService {
        // At 8,192 bytes per 100 ms, the 400,000-byte body needs about 49 chunks, near 4.9 s, so a
        // recording that stops earlier holds only a prefix.
        server.enqueue(MockResponse().setBody(Buffer().write(stream)).throttleBody(8_192, 100, TimeUnit.MILLISECONDS))
        Prefs.savePlaylist(app, "tv", PlaylistConfig("xtream", server.url("/").toString(), "u", "p", null))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The programme started 1 s ago and ends in 60 s, so its alarm is due now.
        ReminderStore(app).scheduleAlarm(entry(id, now - 1_000, now + 60_000), now)
        fireLastAlarm()
        // Robolectric records the service intent the receiver asked for without running it, so the
        // service is built from that intent by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(id, started.getStringExtra("recording_id"))
        val service = Robolectric.buildService(ScheduledRecordingService::class.java, started).create().startCommand(0, 1).get()
        waitFor { service.activeRecordings.containsKey(id) && File(stored(id).getString("file")).length() > 0 }
        // Channel 101 of the entry maps to this Xtream live path.
        assertEquals("/live/u/p/101", server.takeRequest().path)
        return service
    }

    private fun assertRecorded(id: String) {
        waitFor { stored(id).optString("status") == ReminderEntry.DONE }
        val file = File(stored(id).getString("file"))
        assertTrue(file.name.endsWith(".ts"))
        val bytes = file.readBytes()
        assertTrue(bytes.isNotEmpty() && bytes.size < stream.size)
        // The file must be shorter than the stream but a byte-exact prefix of it; the repeating
        // byte pattern makes a skipped or repeated chunk show up.
        assertArrayEquals(stream.copyOf(bytes.size), bytes)
    }

    @Test fun dueAlarmRecordsStreamUntilProgrammeEnd() {
        val service = startRecording("r1")
        // Moving the looper clock 61 s takes it past the end at now+60 s, which ends the
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertRecorded("r1")
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(service.activeRecordings.isEmpty())
    }

    @Test fun stopRequestStopsRecording() {
        val service = startRecording("r2")
        // stop_recording_id ends the running recording at once.
        service.onStartCommand(Intent(app, ScheduledRecordingService::class.java).putExtra("stop_recording_id", "r2"), 0, 2)
        assertRecorded("r2")
    }

    @Test fun entryOfAnotherListIsSkippedAndServiceStops() {
        // The current list differs from the entry's otra-lista, so the service marks the entry
        // done without recording and stops itself.
        Prefs.savePlaylist(app, "tv", PlaylistConfig("xtream", "http://127.0.0.1:9/", "u", "p", null))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Saved only through scheduleAlarm, which the stored("o1") read further down relies on.
        val other = ReminderEntry("o1", "otra-lista", "101", "Final", now - 1_000, now + 60_000)
        ReminderStore(app).scheduleAlarm(other, now)
        fireLastAlarm()
        val service = Robolectric.buildService(ScheduledRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(ReminderEntry.DONE, stored("o1").getString("status"))
    }

    @Test fun wrongTokenOrEarlyAlarmStartsNothing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ReminderStore(app).scheduleAlarm(entry("w1", now - 1_000, now + 60_000), now)
        // Right scheme and id but a different fragment, which the receiver must ignore.
        app.sendBroadcast(Intent(app, RecordingAlarmReceiver::class.java).setData(Uri.fromParts("football-recording", "w1", "otro")))
        // Starts in a minute but is fired now, so the alarm comes early and nothing starts.
        ReminderStore(app).scheduleAlarm(entry("w2", now + 60_000, now + 120_000), now + 60_000)
        fireLastAlarm()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ReminderEntry.SCHEDULED, stored("w1").getString("status"))
        assertEquals(ReminderEntry.SCHEDULED, stored("w2").getString("status"))
    }

    @Test fun endedEntryIsMarkedMissed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Ended a minute ago: the entry is marked missed, no service starts, and no alarm is left.
        ReminderStore(app).scheduleAlarm(entry("m1", now - 120_000, now - 60_000), now)
        fireLastAlarm()
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ReminderEntry.MISSED, stored("m1").getString("status"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    // ── programme reminders and rescheduling ──

    @Test fun reminderAlarmPostsOneNotificationAndEndedOnePostsNone() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        ReminderScheduler.add(app, "p1", now + 60_000, now + 3_600_000, "Final de copa", "Deportes 1")
        fireLastAlarm()
        assertEquals(1, notifications.size())
        assertEquals("Final de copa", notifications.allNotifications[0].extras.getCharSequence("android.title").toString())
        // The fired reminder has left the store, so a second alarm for it posts nothing new.
        manager.cancelAll()
        app.sendBroadcast(Intent(app, RecordingAlarmReceiver::class.java).setData(Uri.fromParts("football-programme-reminder", "p1", null)))
        // A reminder for a programme that has already ended posts nothing when fired.
        ReminderScheduler.add(app, "p2", now - 7_200_000, now - 3_600_000, "Previa", "Deportes 1")
        fireLastAlarm()
        assertEquals(0, notifications.size())
    }

    @Test fun bootReschedulesRecordingsAndReminders() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // b1 is still running and gets rescheduled; b2 has ended and does not.
        entry("b1", now - 5_000, now + 60_000)
        entry("b2", now - 120_000, now - 60_000)
        val reminders = app.getSharedPreferences(ReminderScheduler.FILE, 0)
        // Reminders are written straight in as start/end JSON. p3 lies ahead and gets an alarm; p4
        // has ended and is dropped from the file.
        reminders.edit().putString("p3", JSONObject().put("start", now + 60_000).put("end", now + 120_000).toString())
            .putString("p4", JSONObject().put("start", now - 120_000).put("end", now - 60_000).toString()).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Each alarm's intent data is scheme:id, which tells which recording or reminder it
        // belongs to.
        val scheduled = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.data!! }
        assertEquals(setOf("football-recording:b1", "football-programme-reminder:p3"), scheduled.map { it.scheme + ":" + it.schemeSpecificPart }.toSet())
        assertFalse(reminders.contains("p4"))
    }
}
