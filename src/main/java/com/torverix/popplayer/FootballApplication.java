/*
 * Runs once at process start: bootstraps the app, may request a permission, and deletes cache
 * files accepted by CacheFileFilter. It then hands any recordings still ending in .ts.part to a
 * background RecordingRecovery thread. onTrimMemory later empties both image caches under memory
 * pressure.
 */
package com.torverix.popplayer;

import core.AppBootstrap;
import core.CacheFileFilter;
import core.ImageCaches;
import core.PermissionCallback;
import core.PermissionHelper;
import core.RecordingRecovery;
import core.RecordingStorage;
import core.Settings;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FootballApplication extends Application {

    @Override public void onCreate() {
        super.onCreate();

        // Must run before the check below, which reads AppBootstrap.config.
        AppBootstrap.init(this);

        if (AppBootstrap.config.notificationPermissionRequired && !PermissionHelper.isGranted(this)) {
            PermissionHelper.request(this, Settings.read(6, this, null).value,
                    new PermissionCallback(1));
        }

        // Clear leftover files from the cache directory.
        File[] cached = getCacheDir().listFiles(new CacheFileFilter());
        if (cached != null) {
            for (File f : cached) {
                f.delete();
            }
        }

        // Recover recordings left behind as .ts.part files; when there are none,
        // no thread is started.
        File[] recordings = RecordingStorage.directory(this).listFiles();
        // listFiles returns null when the directory is missing or cannot be read, so an empty
        // array keeps the loop below from failing.
        if (recordings == null) {
            recordings = new File[0];
        }
        List<File> orphaned = new ArrayList<>();
        for (File f : recordings) {
            // A file must pass all three tests: it is a regular file, it has the .ts.part suffix,
            // and the storage matcher accepts its name. For example, a directory named x.ts.part
            // is skipped.
            if (f.isFile()
                    && f.getName().endsWith(".ts.part")
                    && RecordingStorage.nameMatcher.matches(f.getName())) {
                orphaned.add(f);
            }
        }
        if (!orphaned.isEmpty()) {
            new Thread(new RecordingRecovery(orphaned, 10, this), "recording-recovery").start();
        }
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Under memory pressure, drop the in-memory caches.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            ImageCaches.memoryCache.evictAll();
            ImageCaches.bitmapPool.evictAll();
        }
    }
}
