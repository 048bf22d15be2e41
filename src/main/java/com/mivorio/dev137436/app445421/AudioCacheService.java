/*
 * Runs an Android service that keeps one AudioCacheMap of downloaded audio items for the current
 * cache file and coordinates helper services that download, load, save and update those entries.
 * Requests arrive through onStartCommand or the AdController methods. Downloads go to
 * FileDownloader, and the service learns their outcome from local broadcasts, updates the map, and
 * re-announces each result as an AudioCache broadcast. A static registry keyed by filename holds
 * the maps that setCurrentFile, mergeCache and startSave look up or publish, while activeDownloads
 * and the foreground notification track work in flight. Status changes and loads move
 * lastChangeTime and confirmed saves move lastSaveTime, so saveIfChanged writes only when the map
 * is newer than the last completed save.
 */
package com.mivorio.dev137436.app445421;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and change this service's fields directly. They
 * are registered with LocalBroadcastManager, which delivers on the main thread, the same thread
 * that runs the service lifecycle callbacks.
 */
public class AudioCacheService extends Service implements AdController
{
                                                         
    /**
     * Each receiver field is non-null only between onCreate and onDestroy, and onCreate registers
     * a receiver only while its field is null, so each one is registered once per service
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
                                                         
    private AudioCacheLoaderReceiver loaderReceiver;
                                                         
    private AudioCacheUpdaterReceiver updaterReceiver;
                                                         
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Obtained in onCreate. Every notify method and receiver sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every notification. Settings made by
     * one PROGRESS update, such as the progress bar, therefore carry into notifications built
     * later from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once by each download call that queues a download. Lowered only by a
     * terminal broadcast for a pending key, or for any key of the current cache file. Reaching
     * zero triggers the save check and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Name of the cache file the current map belongs to, set by setCurrentFile and empty until
     * then. Downloader broadcasts compare their AUDIO_CACHE_FILENAME extra with it to decide
     * whether a result belongs to the current file.
     */
    private         String             currentFilename    = "";
    /**
     * A file to load once the save in flight ends. Each saver result calls loadCache on it and
     * then clears it, and loadCache and a LOADED broadcast also clear it when they reach that
     * file.
     */
    private         String             pendingFilename    = "";
    /**
     * Start time of the last save that reported SAVED, which isDirty compares lastChangeTime
     * against. Both fields start at zero, so a freshly created service is not dirty.
     */
    private         long               lastSaveTime;
    /** When the save in flight was started: changes after it are not in the file it writes. */
    private         long               saveStartTime;
    private         long               lastChangeTime;
    /**
     * Keys with a download in flight. The set is put back to null, not left empty, when its last
     * key is removed, so isPending and addPendingDownload both handle null.
     */
    private         Set<String>        pendingDownloads;
 
    /**
     * Declared before cacheMap, so it is already assigned when the field initializer below passes
     * it to the first map. It turns each delete outcome a map reports into a DELETED broadcast, or
     * into an ERROR broadcast whose message names the path.
     */
    private         AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted)
        {
            if (deleted)
            {
                notifyDeleted(key,path);
            }
            else
            {
                notifyErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Every AudioCacheMap built in this class holds getCapacity() entries.
     */
    private         AudioCacheMap      cacheMap = new AudioCacheMap(getCapacity(),deleteListener);

    static int getCapacity()
    {
        return 1024;
    }
    /**
     * External listener told of each status change after the broadcast goes out. It may be null,
     * which the status listener checks.
     */
    private         StatusListener     listener;

    /**
     * Raises the count before promoting the service. It reuses R.id.audio_download_notification,
     * the same id PROGRESS updates post under, so progress replaces this notification instead of
     * adding a second one. Each call adds exactly one to the count, and stopForeground runs only
     * when a terminal handler brings it back to zero.
     */
    private void startForegroundNotification(final Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Static, so it outlives any one service instance and is shared by every caller of putCacheMap
     * and getCacheMap. It is created on the first put. ConcurrentHashMap refuses null values,
     * which is why putCacheMap turns a null map into a remove.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Null or empty keys are ignored, so a map for an unnamed current file is never registered.
     * For example, mergeCache's putCacheMap(currentFilename, ...) does nothing while no file is
     * current.
     */
    public static void putCacheMap(final String key, final AudioCacheMap cacheMap)
    {
        if ((key == null) || (key.length() <= 0))
        {
            return;
        }
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null)
        {
            if (cacheMap != null)
            {
                cacheMaps.put(key,cacheMap);
            }
            else
            {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before anything has been registered, or when no map is stored
     * under the key. Callers such as setCurrentFile treat null as having no map for that file yet.
     */
    public static AudioCacheMap getCacheMap(final String key)
    {
        AudioCacheMap cacheMap = null;

        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps != null)
            {
                cacheMap = cacheMaps.get(key);
            }
        }

        return cacheMap;
    }

    /**
     * Records under "notfound_" plus the filename, in the private preferences file, that this
     * cache file should not be merged again; requestLoad reads the same key and skips files so
     * marked. apply writes to disk asynchronously, but the in-memory preferences already hold the
     * value for the next read.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in the registry under the filename before starting AudioCacheSaver,
     * because the intent carries only the filename. saverFilename marks the one save in flight: a
     * second request for the same file is dropped until a saver broadcast clears the name, and
     * saver broadcasts naming any other file are ignored.
     */
    private void startSave(final String filename, final AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0) || (cacheMap == null))
        {
            return;
        }

        if (filename.equals(saverFilename))
        {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename,cacheMap);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);

        saverFilename = filename;
        // Taken here, when the save starts, not when it completes, so that changes made during the
        // write keep the cache dirty.
        saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android 8 and later and plain startService
        // on older versions.
        ContextCompat.startForegroundService(this,intent);
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading;
     * loaderFilename stays set until a loader broadcast for it arrives. No MERGE_AND_DELETE flag
     * is sent, so the LOADED reply is handled as a load of the current file, not a merge.
     */
    final void loadCache(final String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loaderFilename)))
        {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);

        loaderFilename = filename;

        startService(intent);

        // The deferred load is now under way, so it must not be started a second time from a saver
        // result.
        if (filename.equals(pendingFilename))
        {
            pendingFilename = "";
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. Only keys still found in pendingDownloads lower activeDownloads here.
     * A key already removed by FileDownloaderReceiver's DOWNLOADED branch is only re-announced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.KEY");

                if ((key == null) || (key.length() <= 0))
                {
                    return;
                }

                final String path = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.PATH");

                // The autoplay PendingIntent is sent before the bookkeeping. If it was cancelled,
                // the send throws, the exception is ignored, and the download still counts as
                // done.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", false))
                {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT");

                    if (pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (final PendingIntent.CanceledException ex)
                        {
                            // Take no action
                        }
                    }
                }

                // A pending key is removed and counted down. When the count reaches zero, the now
                // idle service saves if dirty and drops its foreground notification. Both branches
                // announce DOWNLOADED.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    notifyDownloaded(key,path);

                    activeDownloads--;

                    // Clamps the count back to zero so surplus terminal broadcasts cannot drive it
                    // negative. For example, two ends for one start give 1, then 0, then -1, which
                    // is clamped to 0.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // saveIfChanged runs before stopForeground, so the save is started while
                        // the service is still in the foreground.
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else
                {
                    notifyDownloaded(key,path);
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.KEY");

                if ((key == null) || (key.length() <= 0))
                {
                    return;
                }

                // A cancelled update releases the key's slot the same way a saved one does, but
                // sends no broadcast of its own.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.KEY");

                if ((key == null) || (key.length() <= 0))
                {
                    return;
                }

                // Same release as for CANCELLED. The error itself is not re-broadcast from this
                // receiver.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A broadcast for a file other than the current one is still
     * handled when the current map already holds the key, and is otherwise dropped. The exception
     * is DOWNLOADED for another file, which is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            final String cacheFilename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra never matches, so such broadcasts rely on
            // cacheMap.contains alone.
            final boolean isCurrentCache = ((cacheFilename != null) && cacheFilename.equals(currentFilename));

            if ("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");

                // Keys that are neither of the current file nor in the map are ignored, so this
                // map's statuses and pendingDownloads are touched only for keys it knows or for
                // the current file.
                if ((key == null) || (key.length() <= 0) || (!isCurrentCache && !cacheMap.contains(key)))
                {
                    return;
                }

                final String path = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.TO_PATH");

                // Marks the key DOWNLOADING and records it as pending. This does not raise
                // activeDownloads; only download() does that.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                addPendingDownload(key);

                final Intent downloadingIntent = new Intent();

                downloadingIntent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                downloadingIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", path);

                // Re-announces the event as an AudioCache broadcast with the same key and path
                // extras.
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            // This is a separate if rather than an else-if, but a DOWNLOADING action cannot match
            // any later test, so at most one branch runs per broadcast.
            if ("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");

                if ((key == null) || (key.length() <= 0))
                {
                    return;
                }

                if (isCurrentCache || cacheMap.contains(key))
                {
                    final String path = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.TO_PATH");

                    // Accepted keys are flagged cached before their status becomes DOWNLOADED.
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", false))
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (final PendingIntent.CanceledException ex)
                            {
                                // Take no action
                            }
                        }
                    }

                    // Computed before the key is removed from pendingDownloads below; evaluated
                    // after the removal, isPending(key) would always be false. For the current
                    // file the count is lowered even when the key was never recorded as pending.
                    final boolean isPending = (isCurrentCache || isPending(key));

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    notifyDownloaded(key,path);

                    if (isPending)
                    {
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Downloads of the current file are fully handled above, so only results for
                // another cache file continue past here.
                if (isCurrentCache)
                {
                    return;
                }

                // The download belongs to another cache file, so let the updater record it there
                final String path = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.TO_PATH");

                // The forward needs a file name, key and path; if any of them is missing, nothing
                // is forwarded.
                if ((cacheFilename == null) || (cacheFilename.length() <= 0) || (key == null) || (key.length() <= 0) || (path == null) || (path.length() <= 0))
                {
                    return;
                }

                // Copies every extra of the downloader broadcast, including any autoplay
                // PendingIntent, then sets the filename, KEY and PATH extras. KEY and PATH use the
                // same extra names that AudioCacheUpdaterReceiver reads from the updater's
                // broadcasts.
                final Intent currentIntent = new Intent("com.mivorio.dev137436.app445421.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),AudioCacheUpdater.class);

                if (intent != null)
                {
                    currentIntent.putExtras(intent.getExtras());
                }

                currentIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                currentIntent.putExtra("com.mivorio.dev137436.app445421.extra.KEY", key);
                currentIntent.putExtra("com.mivorio.dev137436.app445421.extra.PATH", path);

                // Started as a foreground service, the same way the saver is.
                ContextCompat.startForegroundService(AudioCacheService.this,currentIntent);
            }
            else if ("com.mivorio.dev137436.app445421.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");

                if ((key == null) || (key.length() <= 0) || (!isCurrentCache && !cacheMap.contains(key)))
                {
                    return;
                }

                // Missing byte counts default to zero. The long values are narrowed to int for
                // setProgress.
                final long progress = intent.getLongExtra("com.mivorio.dev137436.app445421.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra("com.mivorio.dev137436.app445421.extra.TOTAL_BYTES", 0);
                final String pathName = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.TO_PATH");
                String displayName = "";

                // Keeps the text after the last slash, or after the last backslash when there is
                // no slash. For example, /files/audio/track7.mp3 gives track7.mp3, and a path with
                // neither separator is shown whole. A null path leaves the text empty.
                if (pathName != null)
                {
                    int index = pathName.lastIndexOf('/');

                    if (index < 0)
                    {
                        index = pathName.lastIndexOf('\\');
                    }

                    if (index >= 0)
                    {
                        displayName = pathName.substring(index + 1);
                    }
                    else
                    {
                        displayName = pathName;
                    }
                }

                // Reposts the foreground notification's id with new text and a determinate
                // progress bar, because the indeterminate argument is false.
                final Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.mivorio.dev137436.app445421.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");

                if ((key == null) || (key.length() <= 0) || (!isCurrentCache && !cacheMap.contains(key)))
                {
                    return;
                }

                // The status is set even for keys that are not pending; only the current file or a
                // pending key releases a download slot.
                cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                if (isCurrentCache || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app445421.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");

                if ((key == null) || (key.length() <= 0) || (!isCurrentCache && !cacheMap.contains(key)))
                {
                    return;
                }

                // A non-empty message from the downloader goes out in the FILE extra of the ERROR
                // broadcast; without one, notifyError sends FILE as an empty string. Neither
                // broadcast carries the key.
                cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                final String message = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.ERROR_MESSAGE");

                if ((message != null) && (message.length() > 0))
                {
                    final Intent errorIntent = new Intent();

                    errorIntent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    errorIntent.putExtra("com.mivorio.dev137436.app445421.extra.FILE", message);

                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                {
                    notifyError();
                }

                if (isCurrentCache || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the file named by saverFilename. Every
     * outcome clears saverFilename, so a later save of the same file can start, and then starts
     * any load deferred in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                if ((filename == null) || !filename.equals(saverFilename))
                {
                    return;
                }

                // Only a successful save moves lastSaveTime, to when that save started, so a
                // change made while it was writing stays dirty. After CANCELLED or ERROR the cache
                // stays dirty, and the next saveIfChanged tries again.
                lastSaveTime = saveStartTime;

                // Announces the completed save. CANCELLED and ERROR send the AudioCache CANCELLED
                // and ERROR broadcasts instead.
                final Intent savedIntent = new Intent();

                savedIntent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(savedIntent);

                saverFilename = "";

                // loadCache already clears pendingFilename when it starts that file. The
                // assignment after the call also clears it when loadCache returned early because
                // that file was already loading.
                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    loadCache(pendingFilename);

                    pendingFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                if ((filename == null) || !filename.equals(saverFilename))
                {
                    return;
                }

                notifyCancelled(filename);

                saverFilename = "";

                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    loadCache(pendingFilename);

                    pendingFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                if ((filename == null) || !filename.equals(saverFilename))
                {
                    return;
                }

                notifyError();

                saverFilename = "";

                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    loadCache(pendingFilename);

                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. A plain load is started by loadCache
     * and tracked by loaderFilename. A merge load is started by requestLoad with MERGE_AND_DELETE;
     * it never sets loaderFilename, so it is not filtered by it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                if ((filename == null) || (filename.length() <= 0))
                {
                    return;
                }

                // A merge load folds the loaded file into the current cache. lastChangeTime moves
                // only when the merge happened, so the merged entries are written under
                // currentFilename by the next saveIfChanged.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE", false))
                {
                    if (mergeCache(filename))
                    {
                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename))
                {
                    // The file that finished loading is still current. setCurrentFile with move
                    // true adopts the map registered for it and merges into it whatever the
                    // interim map gathered during the load. loaderFilename is cleared only after
                    // this call, so if no map is registered, the loadCache inside setCurrentFile
                    // returns early instead of restarting the loader.
                    setCurrentFile(filename,true);

                    if (filename.equals(pendingFilename))
                    {
                        pendingFilename = "";
                    }

                    // A completed load counts as a change, so the loaded state becomes dirty and
                    // is written by the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();

                    notifyLoaded(filename);

                    loaderFilename = "";
                }
                else if (filename.equals(loaderFilename))
                {
                    // The file is no longer current: its result is dropped, but it may load again.
                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                // Only the plain load in flight is reported as cancelled; merge loads and stale
                // names are ignored.
                if ((filename == null) || (!filename.equals(loaderFilename)))
                {
                    return;
                }

                notifyCancelled(filename);

                loaderFilename = "";
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                // A merge source that does not exist is marked, so requestLoad will not ask for it
                // again. A missing plain load is reported as a generic error and releases
                // loaderFilename.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this,filename);
                }
                else
                {
                    if ((filename == null) || (!filename.equals(loaderFilename)))
                    {
                        return;
                    }

                    notifyError();

                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

                // Errors from merge loads are dropped without marking the file, so a later
                // requestLoad may try that file again.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename == null) || (!filename.equals(loaderFilename)))
                    {
                        return;
                    }

                    notifyError();

                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename the current file. If no map is registered for it, a fresh empty map becomes
     * current, is registered, and a load of the file is requested; the old map is replaced without
     * any merge. If a map is registered, its listeners are pointed at this service and, with move
     * true, the old current map is merged into it before it replaces the old one.
     */
    private void setCurrentFile(final String filename, final boolean move)
    {
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null)
        {
            this.cacheMap = new AudioCacheMap(getCapacity(),deleteListener);

            this.cacheMap.statusListener = this.statusListener;

            putCacheMap(filename, this.cacheMap);

            loadCache(filename);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;

            cacheMap.statusListener = this.statusListener;

            if (move && (this.cacheMap != null) && (cacheMap != this.cacheMap))
            {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * The map registered under filename absorbs the current map and replaces it as current,
     * registered under currentFilename. filename is then retired: its file is deleted in the
     * background, it is marked not found, and it leaves the registry. Returns false and changes
     * nothing for an empty name, the current file's name, or a name with no registered map.
     */
    private boolean mergeCache(final String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename))
        {
            return false;
        }

        final AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap != null)
        {
            if (cacheMap != null)
            {
                cacheMap.deleteListener = deleteListener;

                cacheMap.statusListener = this.statusListener;

                if ((cacheMap != this.cacheMap) && (this.cacheMap != null))
                {
                    cacheMap.merge(this.cacheMap);
                }

                this.cacheMap = cacheMap;

                // Replaces whatever map was registered under the current file's name with the
                // merged map.
                putCacheMap(currentFilename,this.cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            final File file = getFileStreamPath(filename);

            final String path = file.getAbsolutePath();

            if (file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                {
                    @Override
                    public final void onResult(final boolean result)
                    {
                        // The outcome of deleting the merged cache file is ignored
                    }
                });

                task.execute(path);
            }

            // Marked before the registry entry is removed, so requestLoad will not load and merge
            // this file again.
            markNotFound(AudioCacheService.this, filename);

            if ((filename != null) && (filename.length() > 0))
            {
                if (cacheMaps != null)
                {
                    cacheMaps.remove(filename);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Saves the current map under currentFilename only when isDirty. With no current file, the
     * empty name makes startSave return without saving.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            startSave(currentFilename,cacheMap);
        }
    }

    final void notifyDownloaded(final String key, final String path)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.DOWNLOADED");
        // Intents carrying CATEGORY_DEFAULT match only filters that list that category, so
        // receivers of these AudioCache broadcasts must add it, as this service's own filters do
        // for the broadcasts it receives.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from download instead of DOWNLOADED when the item is flagged cached and its file
     * exists.
     */
    private void notifyAlreadyInCache(final String key, final String path)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; it carries only the filename.
     */
    final void notifyCancelled(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(final String key, final String path)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, unlike notifyErrorMessage, which names the key and
     * adds a message.
     */
    final void notifyError()
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(final String key, final String message)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app445421.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses channel id audio_cache, the channel onCreate creates on Android 8 and later. The
     * notification is ongoing and alerts only once, so repeated progress reposts do not sound
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this does not check isDirty, and the name may differ from
     * currentFilename.
     */
    private void saveCache(final String filename)
    {
        startSave(filename,cacheMap);
    }

    /**
     * ArraySet keeps each key once, so a key added by both download and the DOWNLOADING broadcast
     * is a single entry that one removal clears.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Creates the notification channel, attaches the status listener to the map, and registers the
     * four receivers. saverFilename and loaderFilename are reset to empty as their receivers are
     * registered, so no in-flight name from an earlier state remains.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8, and this channel's id must match the
        // builder's audio_cache. Low importance with lights, vibration and badge off keeps
        // download progress quiet, and VISIBILITY_SECRET hides it from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel;

            notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already built a map; it is replaced here only when it was
        // cleared or is the shared EMPTY map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(getCapacity(),deleteListener);
        }

        // Attached here rather than in the initializer, because statusListener is assigned after
        // cacheMap in declaration order.
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                saverFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loaderFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; an action not listed here does nothing. START_NOT_STICKY
     * means the system does not restart the service after killing it unless new start requests are
     * pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

            // A missing filename falls back to the current file. If both are empty, startSave
            // receives an empty or null name and returns without saving.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, the save runs only
            // when isDirty.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.ONLY_IF_CHANGED", false) || isDirty())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.DOWNLOAD"))
        {
            // The boolean result of download is dropped here; clients learn progress and outcome
            // through broadcasts.
            download(intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev137436.app445421.AudioCache.action.DELETE"))
        {
            // The boolean result is dropped; clients learn the delete outcome only through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, so any save it starts cannot
     * report back here and lastSaveTime is not moved. The map's listeners are then detached and
     * the field nulled, after which the AdController methods fall back to empty results.
     */
    @Override
    public void onDestroy()
    {
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saverFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loaderFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Both callbacks only defer to the base class; memory pressure and task removal change no
     * cache state here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(final Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    /**
     * Name of the save in flight, or empty. It is null before onCreate, and startSave's equals
     * check treats null as no save in flight.
     */
    private String saverFilename;
    /**
     * Name of the plain load in flight, or empty; merge loads never set it.
     */
    private String loaderFilename;

    /**
     * Given to every map that becomes current. Each status change marks the cache dirty by moving
     * lastChangeTime, broadcasts STATUS_CHANGE with the status name and the key in FILE, and then
     * tells the external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();

            intent.setAction("com.mivorio.dev137436.app445421.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.mivorio.dev137436.app445421.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app445421.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * The test is strictly newer, so a change stamped in the same millisecond a save started does
     * not count. For example, with lastSaveTime at 2000, a change at 2100 makes the cache dirty;
     * once a save started at 2500 reports SAVED, lastSaveTime is 2500 and the cache is clean until
     * the next change.
     */
    private boolean isDirty()
    {
        return (lastChangeTime > lastSaveTime);
    }

    final boolean isPending(final String key)
    {
        // False for a null key or while no download is pending.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * The status and progress setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key,status);
        }
    }

    @Override
    public final void setItemProgress(final String key, final int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key,progress);
        }
    }

    @Override
    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressStatus(key,progress,status);
        }
    }

    /**
     * The flag is the map's cached marker, the same one isInCache reads.
     */
    @Override
    public final void setItemFlag(final String key, final boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(key,flag);
        }
    }

    @Override
    public final boolean download(final String url)
    {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return download(url,false,false,null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast,
     * handled above, then sets the status and releases the slot. The cancel request carries the
     * same AUDIO_CACHE_FILENAME and TIMESTAMP extras as a download request.
     */
    public final void cancelDownload(final String key)
    {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0))
        {
            return;
        }

        final CacheItem.CacheState status = cacheMap.getStatus(key);

        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
        {
            Intent intent = new Intent("com.mivorio.dev137436.app445421.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);

            intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev137436.app445421.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev137436.app445421.extra.AUDIO_CACHE_FILENAME",currentFilename);

            startService(intent);
        }
    }

    /**
     * Returns true when the download is already pending, queued now, or already cached. Returns
     * false when caching is disabled or the key or map is missing. The foreground notification and
     * count are started only for a download that is queued, since only its end lowers the count.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent)
    {
        // Checked before the null tests, since isPending itself handles a null key. A key already
        // pending returns true without a second count or notification.
        if (isPending(key))
        {
            return true;
        }

        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) return false;

        // Downloads when asked to overwrite, when the item is not flagged cached, or when it is
        // flagged but its file is gone. For example, a cached key whose file was removed outside
        // the map is downloaded again.
        if (overwrite || !cacheMap.isCached(key) || !new File(cacheMap.getFilePath(key)).exists())
        {
            // With caching disabled nothing is queued, and the method falls through to return
            // false.
            if (CacheSettings.isEnabled())
            {
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised before the request goes out, so the download's terminal
                // broadcast has a count to lower.
                startForegroundNotification(notification);

                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                // Creates the cache directory, and any missing parents, before a path inside it is
                // handed out.
                new File(cacheMap.getDirectory()).mkdirs();

                // A new path is created and stored in the map; TO_PATH is then read back from the
                // map after setPath rather than taken from path directly.
                final String path = cacheMap.createFilePath(key);

                cacheMap.setPath(key, path);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", key);

                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null)
                {
                    downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // OVERWRITE is always sent as false. The overwrite argument only decides, above,
                // whether to queue a download at all.
                downloadIntent.putExtra("com.mivorio.dev137436.app445421.extra.OVERWRITE", false);

                // The downloader is told to refuse text/html responses, while the Accept header
                // asks for audio.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();

                unacceptableTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app445421.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);

                startService(downloadIntent);

                // Added after startService. The DOWNLOADING broadcast adds the same key again, and
                // ArraySet keeps it as one entry.
                addPendingDownload(key);

                return true;
            }
        }
        else
        {
            // Already cached with its file present, so it is marked READY and announced as
            // ALREADY_IN_CACHE; no count is raised.
            cacheMap.setStatus(key, CacheItem.CacheState.READY);

            notifyAlreadyInCache(key,cacheMap.getFilePath(key));

            return true;
        }

        return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode, unless it is the current
     * file or was marked not found; the LOADED reply then goes through mergeCache. The name must
     * not be null, since its length is read first.
     */
    @Override
    public final void requestLoad(final String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0)
        {
            final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        if (!notFound && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(this,AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME",filename);
            intent.putExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE",true);

            startService(intent);
        }
    }

    /**
     * Changes the current file, and the same name does nothing. With no current file yet, the map
     * gathered so far moves into the new file's registered map, if one exists. Otherwise the
     * outgoing map is registered and saved under its own name, and the new file starts from its
     * own registered map, or from a fresh map that gets loaded, without merging. With no map at
     * all, the code goes straight to setCurrentFile.
     */
    public final void switchCache(final String filename)
    {
        if (filename.length() <= 0)
        {
            return;
        }

        if (cacheMap != null)
        {
            if (filename.equals(currentFilename))
            {
                return;
            }

            if (currentFilename == null || (currentFilename.length() <= 0))
            {
                setCurrentFile(filename,true);

                return;
            }

            // Registered so that a later switch back to this name finds the same map through
            // getCacheMap in setCurrentFile.
            putCacheMap(currentFilename,cacheMap);

            saveCache(currentFilename);
        }

        setCurrentFile(filename,false);
    }

    @Override
    public final String getCacheDirectory()
    {
        // Returns an empty string when no map exists.
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Returns true when caching is enabled and the item is flagged cached, even though the delete
     * of an existing file finishes later in the background. Returns false when caching is
     * disabled, the item is not cached, or no key is given. The callback updates the map and
     * announces DELETED or an error only after the delete finishes.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if ((cacheMap == null) || (key == null) || (key.length() <= 0))
        {
            return false;
        }

        if (CacheSettings.isEnabled() && cacheMap.isCached(key))
        {
            final String path = cacheMap.getFilePath(key);

            // A cached item without a path is reported as handled but stays flagged cached.
            if ((path == null) || (path.length() <= 0))
            {
                return true;
            }

            final File file = new File(path);

            if (file.exists())
            {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                {
                    @Override
                    public final void onResult(final boolean result)
                    {
                        if (result)
                        {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);

                            notifyDeleted(key,path);
                        }
                        else
                        {
                            notifyErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                        }
                    }
                });

                task.execute(path);
            }
            else
            {
                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getItem(final String key)
    {
        // CacheItem.empty() is returned when no map exists.
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(final String key)
    {
        // True when the map holds an entry for the key, cached or not; isInCache checks the cached
        // flag instead.
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }

        return false;
    }

    @Override
    public final boolean isInCache(final String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override
    public final String getFilePath(final String key)
    {
        // The file path and file name lookups both return an empty string when no map exists.
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    @Override
    public final String getFileName(final String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFileName(key);
        }

        return "";
    }
}
