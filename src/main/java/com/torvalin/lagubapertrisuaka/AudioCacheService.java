/*
 * Runs as an Android service that owns the active audio cache map and hands long work to other
 * services through intents: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records downloads that belong to a cache other
 * than the selected one. Requests arrive as onStartCommand actions or as AudioCacheApi calls on a
 * bound instance. Four local broadcast receivers, registered in onCreate, turn the workers'
 * results into item state changes, pending-download bookkeeping and re-broadcasts to local
 * listeners. A counter of active downloads keeps the service in the foreground, and when it drops
 * to zero the map is saved if it changed since the last save. Maps are shared with the worker
 * services through a static registry keyed by filename.
 */
package com.torvalin.lagubapertrisuaka;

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

/*
* Foreground service to manage persistence of the audio cache
* and the downloads of its items
*/
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Applies FileDownloader broadcasts to the selected cache. An event is acted on when its cache
     * filename extra matches currentFilename or when the current map already holds the URI.
     * Separately, a DOWNLOADED event tagged with any other cache file is passed on to
     * AudioCacheUpdater, so that file's own cache can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentFile = false;

            String moduleFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // Matching the selected cache lets the event through even when the URI is not in the
            // map. It also counts the download as pending even when pendingDownloads does not list
            // it.
            if( moduleFilename != null && moduleFilename.equals( currentFilename ))
            {
                isCurrentFile = true;
            }

            // This test is a plain if, apart from the else-if chain that starts at DOWNLOADED. An
            // intent carries only one action, so at most one branch runs.
            if( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromURI != null && fromURI.length() > 0 )
                {
                    // Marks the item DOWNLOADING and records it as pending, then re-broadcasts
                    // locally. Because pendingDownloads is a set, a URI that startDownload already
                    // added is not stored twice. activeDownloads is not touched here; only
                    // startDownload increments it.
                    if( isCurrentFile || cacheMap.contains( fromURI ) )
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setItemState( fromURI, CacheItem.State.DOWNLOADING );
                        addPendingDownload( fromURI );
                        broadcastDownloading( fromURI, toPath );
                    }
                }
            }

            if( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromURI != null && fromURI.length() > 0 )
                {
                    if( isCurrentFile || cacheMap.contains( fromURI ) )
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Flags the item as present on disk, then moves its state to DOWNLOADED
                        // before any autoplay is fired.
                        cacheMap.setItemAvailable( fromURI, true );
                        cacheMap.setItemState( fromURI, CacheItem.State.DOWNLOADED );
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent given to startDownload travels inside the
                        // FileDownloader intent and is fired here. A cancelled PendingIntent is
                        // swallowed so that the pending and counter bookkeeping below still runs.
                        if( autoplay )
                        {
                            // Send the autoplay intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch( PendingIntent.CanceledException e )
                                {
                                    // Ignore
                                }
                            }
                        }
                        // This is read before the removal below, because isPendingDownload would
                        // return false once the URI is gone from the set.
                        boolean wasPendingDownload = isCurrentFile || isPendingDownload(fromURI);
                        // The set is set back to null once it is empty, so null means no pending
                        // downloads; isPendingDownload and addPendingDownload both allow for that.
                        if( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fromURI);
                            if( pendingDownloads.isEmpty() )
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( fromURI, toPath );

                        // Only downloads counted by showForegroundNotification should decrement
                        // here. With one active download, the count goes from 1 to 0: the map is
                        // saved if it has unsaved changes and the foreground notification is
                        // removed. The clamp keeps an extra decrement from leaving the count
                        // negative.
                        if( wasPendingDownload )
                        {
                            // Hide the notification
                            activeDownloads--;
                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                // Save the cache to storage
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This covers a download tagged with another cache file, for example one
                    // started before selectCache switched files. It runs whether or not the
                    // current map also held the URI. The result of AudioCacheUpdater comes back
                    // through AudioCacheUpdaterReceiver.
                    if( !isCurrentFile )
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The filename, URI and destination path must all be non-empty; otherwise
                        // nothing is forwarded.
                        if (moduleFilename != null && !moduleFilename.isEmpty() &&
                                fromURI != null && !fromURI.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.torvalin.lagubapertrisuaka.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copying every original extra first carries any autoplay flag and
                            // PendingIntent along. The three explicit extras are then set or
                            // overwritten on top.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, moduleFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromURI);
                            updaterIntent.putExtra("com.torvalin.lagubapertrisuaka.extra.PATH", toPath);

                            // The updater is started as a foreground service. On Android 8.0 and
                            // later it must call startForeground soon after starting, or the
                            // system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromURI != null && fromURI.length() > 0 )
                {
                    if( isCurrentFile || cacheMap.contains( fromURI ) ) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.torvalin.lagubapertrisuaka.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.torvalin.lagubapertrisuaka.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows only the file name: the text after the last '/'
                        // or, if there is none, after the last backslash. For example
                        // "/x/audio/a1.mp3" gives "a1.mp3", a path with no separator is used
                        // whole, and a null path gives an empty string.
                        String toFile = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                toFile = toPath.substring(lastSlash + 1);
                            } else {
                                toFile = toPath;
                            }
                        }
                        // The shared builder is changed in place, so this content text stays on
                        // later builds until startDownload resets it to empty. The byte counts are
                        // cast to int for setProgress.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // The same id passed to startForeground is used, so this replaces the
                        // foreground notification in place instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromURI != null && fromURI.length() > 0 ) {
                    if( isCurrentFile || cacheMap.contains( fromURI ) ) {
                        cacheMap.setItemState( fromURI, CacheItem.State.CANCELLED );
                        if( isCurrentFile || isPendingDownload( fromURI ) )
                        {
                            if( pendingDownloads != null )
                            {
                                pendingDownloads.remove( fromURI );
                                if( pendingDownloads.isEmpty() )
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                // Save the cache to storage
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if( fromURI != null && fromURI.length() > 0 ) {
                    if( isCurrentFile || cacheMap.contains( fromURI ) ) {
                        cacheMap.setItemState( fromURI, CacheItem.State.ERROR );
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if( errorMessage != null && errorMessage.length() > 0 )
                        {
                            broadcastErrorMessage( fromURI, errorMessage );
                        }
                        else
                        {
                            broadcastError();
                        }
                        if( isCurrentFile || isPendingDownload( fromURI ) )
                        {
                            if( pendingDownloads != null )
                            {
                                pendingDownloads.remove( fromURI );
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                // Save the cache to storage
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Filename of the currently selected cache
    String currentFilename = "";

    /**
     * Android builds the service through this no-argument constructor. Field initializers run in
     * textual order, so evictionListener, declared above cacheMap, is already set when the initial
     * map is built with it.
     */
    public AudioCacheService()
    {
    }

    /**
     * Capacity argument passed to every AudioCacheMap this class creates, both here and in
     * selectCache and onCreate.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Creates the set on first use, because pendingDownloads is nulled whenever it becomes empty.
     */
    private void addPendingDownload( String key )
    {
        if( pendingDownloads == null )
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Helper method to register a AudioCacheMap for a given filename
     * @param filename the key
     * @param cacheMap the stored AudioCacheMap object
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // A null or empty filename is ignored, so the registry never gets an empty key.
        if( filename == null || filename.length() <= 0 )
        {
            // Not valid
            return;
        }
        // Created on first use. A ConcurrentHashMap lets other components, such as the saver, read
        // it through the public static accessors.
        if( cacheMaps == null )
        {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // A null map means unregister. ConcurrentHashMap rejects null values, so that case has to
        // go through remove.
        if( cacheMap != null )
        {
            cacheMaps.put(filename, cacheMap);
        }
        else
        {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Return the audio cache map with the given filename
     * @param filename the filename
     * @return an AudioCacheMap if found or else null
     */

    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name, for a registry that has not been created yet, and
        // for a name that was never registered.
        AudioCacheMap moduleCache = null;

        if( filename != null && filename.length() > 0 )
        {
            if( cacheMaps != null )
            {
                moduleCache = cacheMaps.get(filename);
            }
        }

        return moduleCache;
    }

    /**
     * Saves the current in-memory map under the given name, which can differ from currentFilename
     * when onStartCommand passes an explicit filename.
     */
    final void saveCache( String filename )
    {
        startSaving( filename, cacheMap );
    }

    /**
     * Receives AudioCacheSaver results. Only a result for the file in savingFilename is acted on;
     * results from a save that was replaced are dropped. Every accepted outcome clears
     * savingFilename so a later save of the same file can start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals( savingFilename ) )
                {
                    // Save completed - reset the save timestamp
                    lastSavedTime = System.currentTimeMillis();

                    // Forward locally
                    broadcastSaved( filename );

                    savingFilename = "";

                    // loadCache clears queuedFilename itself when it matches, so the reset after
                    // it covers the case where loadCache skipped a file that was already loading.
                    if( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        loadCache( queuedFilename );
                        queuedFilename = "";
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals( savingFilename ) )
                {
                    broadcastCancelled( filename );

                    savingFilename = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        loadCache( queuedFilename );
                        queuedFilename = "";
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.equals( savingFilename ) )
                {
                    broadcastError();

                    savingFilename = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 )
                    {
                        loadCache( queuedFilename );
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or a null map, or while the same filename is still being
     * saved. Starting a save of a different file replaces savingFilename, so the receiver then
     * ignores results from the earlier save.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if( filename != null && filename.length() > 0 )
        {
            if( cacheMap != null )
            {
                if( !filename.equals( savingFilename ) )
                {
                    // Not already in the process of saving this filename
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Register the cache map so the saver can retrieve it
                    registerCacheMap(filename, cacheMap);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    savingFilename = filename;

                    // This is started as a foreground service, so on Android 8.0 and later the
                    // saver must call startForeground itself.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the filename unless that same file is already being loaded.
     * loadingFilename is cleared by the loader receiver once a result for it arrives.
     */
    final void loadCache( String filename )
    {
        if( filename != null && filename.length() > 0 )
        {
            if( !filename.equals( loadingFilename ) )
            {
                // Not already in the process of loading this filename
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra( EXTRA_FILENAME, filename );
                loadingFilename = filename;
                startService(intent);
                if( filename.equals( queuedFilename ) )
                {
                    // No longer queued
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A plain LOADED for the selected file makes it the current
     * map. A LOADED flagged MERGE_AND_DELETE folds another file's cache into the current one, then
     * deletes that file and records it as gone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if( filename != null && filename.length() > 0 )
                {
                    if( intent.getBooleanExtra("com.torvalin.lagubapertrisuaka.extra.MERGE_AND_DELETE", false) )
                    {
                        // Merge the loaded cache into the current one and delete its file
                        // Merging a file into the current cache is skipped when it is the
                        // current file.
                        if (!filename.equals(currentFilename)) {
                            // Looks up the map registered under the loaded filename. The listeners
                            // are moved onto it because it is about to become the current map.
                            AudioCacheMap loadedCache = AudioCacheService.getCacheMap(filename);
                            if( loadedCache != null )
                            {
                                loadedCache.removalListener = evictionListener;
                                loadedCache.statusListener = changeListener;
                                if( loadedCache != cacheMap )
                                {
                                    if( cacheMap != null )
                                    {
                                        // Merge the cache for this specific module
                                        loadedCache.merge(cacheMap);
                                    }
                                }
                                // The loaded map now stands under currentFilename, and its own
                                // filename entry is removed further below.
                                cacheMap = loadedCache;
                                AudioCacheService.registerCacheMap( currentFilename, cacheMap );

                                // Delete the old file, if it exists
                                File deletedFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String deletedPath = deletedFile.getAbsolutePath();
                                if( deletedFile.exists() ) {
                                    // Delete the cache
                                    FileDeleter fileDeleter = new FileDeleter( new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {}
                                    });
                                    fileDeleter.execute(deletedPath);
                                }
                                // Records the merged file in SharedPreferences as not found, and
                                // drops it from the registry so that only currentFilename refers
                                // to the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if( cacheMaps != null ) cacheMaps.remove( filename );
                                // Stamping the modification time makes hasUnsavedChanges true, so
                                // the merged map gets saved later.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded( filename );
                            }
                        }
                    }
                    else if( filename.equals( currentFilename ) ) {
                        AudioCacheService.this.selectCache(filename, true);
                        if( filename.equals( queuedFilename ) )
                        {
                            // No longer queued
                            queuedFilename = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // A cancel is reported only for the file currently tracked as loading, which also
                // frees the guard in loadCache.
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                if( filename != null && filename.equals( loadingFilename ) )
                {
                    broadcastCancelled( filename );
                    loadingFilename = "";
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // When a merge source file is missing, it is recorded as not found and nothing is
                // broadcast. When a normal load's file is missing, a generic error is broadcast
                // and the loading guard is cleared.
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                if( intent.getBooleanExtra("com.torvalin.lagubapertrisuaka.extra.MERGE_AND_DELETE", false) )
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if( filename != null && filename.equals( loadingFilename ) )
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Errors during a merge load leave the state unchanged; only an error from a
                // normal load of the tracked file is broadcast.
                if( !intent.getBooleanExtra("com.torvalin.lagubapertrisuaka.extra.MERGE_AND_DELETE", false) )
                {
                    // Errors while merging are ignored
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the "AudioCacheService" preferences, under the
     * key "notfound_" followed by the filename. The filename must not be null, since its length is
     * read first. An empty filename, or a name that was never marked, gives false.
     */
    static boolean isMarkedNotFound( Context context, String filename )
    {
        // Check if a module is marked not found, using SharedPreferences
        boolean markedNotFound = false;
        if( filename.length() > 0 )
        {
            SharedPreferences service_preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( service_preferences != null )
            {
                final String filenamePrefix = "notfound_";
                markedNotFound = service_preferences.getBoolean( filenamePrefix+filename, false );
            }
        }
        return markedNotFound;
    }

    /**
     * Store a filename in SharedPreferences
     * to record a file not found
     *
     * @param context a Context
     * @param filename filename for a module that was expected to exist
     */
    private static void markNotFound(Context context, String filename)
    {
        if( filename != null && filename.length() > 0 )
        {
            SharedPreferences service_preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( service_preferences != null )
            {
                SharedPreferences.Editor editor = service_preferences.edit();
                if( editor != null )
                {
                    final String filenamePrefix = "notfound_";
                    editor.putBoolean( filenamePrefix+filename, true );
                    // apply writes to disk in the background, but it updates the in-memory
                    // preferences at once, so isMarkedNotFound sees the new flag right away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes moduleFilename the current cache. If no map is registered under it, a fresh map is
     * created, registered and loaded, and the merge flag is ignored. The LOADED broadcast for that
     * file then calls back here with merge set to true and takes whatever map is registered under
     * the name by then.
     */
    final void selectCache(String moduleFilename, boolean merge)
    {
        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(moduleFilename);

        if( loadedCache == null )
        {
            // Filename hasn't been registered before - create a new cache for it
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), evictionListener );
            cacheMap.statusListener = changeListener;
            registerCacheMap( moduleFilename, cacheMap );
            loadCache( moduleFilename );
        }
        else
        {
            // Previously registered underlying cache - replace the listeners
            loadedCache.removalListener = evictionListener;
            loadedCache.statusListener = changeListener;

            // Merges the outgoing map into the registered one only when asked and when they are
            // different objects. The identity check prevents a map from merging into itself.
            if( merge && cacheMap != null )
            {
                if( loadedCache != cacheMap )
                {
                    // Merge the cache for this specific module
                    loadedCache.merge(cacheMap);
                }
            }

            // Set the cache as the underlying cache
            cacheMap = loadedCache;
        }

        // currentFilename is set last. FileDownloaderReceiver and the loader receiver compare
        // incoming filenames against it.
        currentFilename = moduleFilename;
    }

    // ---- Notification
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of started downloads still holding the foreground notification. It goes up once per
     * download started by startDownload and down on completion, cancel or error, with a floor of
     * 0.
     */
    private int activeDownloads = 0;

    /**
     * Each call reuses the same notification id, so a second concurrent download updates the
     * single notification instead of adding another.
     */
    private void showForegroundNotification( Notification notification )
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Structure to hold references to pending downloads
     * The client doesn't need to store this, just to know
     * if a file is currently pending download
     */
    private Set<String> pendingDownloads;

    /**
     * Receives AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. A
     * pending download releases its share of the foreground count; a download that was not pending
     * only gets its DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra("com.torvalin.lagubapertrisuaka.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if( autoplay )
                    {
                        // Send the autoplay intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch( PendingIntent.CanceledException e )
                            {
                                // Ignore
                            }
                        }
                    }
                    // isPendingDownload returning true guarantees the set is non-null here.
                    if( isPendingDownload( key ) )
                    {
                        pendingDownloads.remove( key );
                        if( pendingDownloads.isEmpty() )
                        {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded( key, path );

                        // Hide the notification
                        activeDownloads--;
                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            // Save the cache to storage
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded( key, path );
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if( key != null && key.length() > 0 )
                {
                    // A cancel or an error from the updater sends no broadcast; it only clears the
                    // pending entry and the counter.
                    if( isPendingDownload( key ) )
                    {
                        pendingDownloads.remove( key );
                        if( pendingDownloads.isEmpty() )
                        {
                            pendingDownloads = null;
                        }

                        // Hide the notification
                        activeDownloads--;
                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            // Save the cache to storage
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if( key != null && key.length() > 0 )
                {
                    if( isPendingDownload( key ) )
                    {
                        pendingDownloads.remove( key );
                        if( pendingDownloads.isEmpty() )
                        {
                            pendingDownloads = null;
                        }

                        // Hide the notification
                        activeDownloads--;
                        if( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            // Save the cache to storage
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile( String fromURI )
    {
        return startDownload( fromURI, false, false, null );
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory()
    {
        if( cacheMap != null )
        {
            return cacheMap.getCacheDirectory();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns true whenever a connection exists and the map records the item as stored, even if
     * the path is empty or the deletion is still running in the background. The outcome of an
     * actual deletion arrives later as a DELETED broadcast or an error message.
     */
    public final boolean deleteCachedItem(final String fromURI)
    {
        boolean ret = false;

        if( cacheMap != null && fromURI != null && fromURI.length() > 0 ) {
            if (ConnectivityUtil.isConnected()) {
                if (cacheMap.isItemStored(fromURI)) {
                    final String toPath = cacheMap.getItemPath(fromURI);
                    if (toPath != null && toPath.length() > 0) {
                        // Delete the cache
                        File deletedFile = new File(toPath);
                        FileDeleter fileDeleter = new FileDeleter( new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemAvailable(fromURI, false);
                                    cacheMap.setItemState(fromURI, CacheItem.State.READY);
                                    broadcastDeleted( fromURI, toPath );
                                } else {
                                    broadcastErrorMessage( fromURI, getString(R.string.unable_to_delete_file, toPath) );
                                }
                            }
                        });
                        // An existing file is deleted in the background, and the item's state
                        // changes only in the callback. A file that is already missing has its
                        // state reset at once, without a DELETED broadcast.
                        if (deletedFile.exists()) {
                            fileDeleter.execute(toPath);
                        }
                        else
                        {
                            // Even if the file doesn't exist reset the state to READY
                            cacheMap.setItemAvailable(fromURI, false);
                            cacheMap.setItemState(fromURI, CacheItem.State.READY);
                        }
                    }
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Start a download
     * @param fromURI the URL
     * @param overwrite if true force overwriting an existing file, otherwise use the existing download
     * @param autoPlay if true play this item upon successful download
     * @param autoPlayIntent intent sent to play the item once downloaded, may be null
     * @return true if successful
     */
    public final boolean startDownload( String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent )
    {
        // A URI that is already pending returns true with no change at all, so a repeated request
        // does not count twice toward activeDownloads. A null URI is never pending.
        if( isPendingDownload( fromURI ) )
        {
            // Pending download already exists - ignore the request
            return true;
        }

        boolean queued = false;
        if( cacheMap != null && fromURI != null && fromURI.length() > 0 ) {

            // Without overwrite, a stored item whose file still exists sets its state to READY,
            // broadcasts ALREADY_IN_CACHE and returns true. No download or notification is
            // started. A stored item whose file is gone falls through to a fresh download.
            if( !overwrite )
            {
                // Check if the file already exists
                if( cacheMap.isItemStored( fromURI ) )
                {
                    String toPath = cacheMap.getItemPath( fromURI );
                    File cachedFile = new File( toPath );
                    if( cachedFile.exists() )
                    {
                        cacheMap.setItemState( fromURI, CacheItem.State.READY );
                        broadcastAlreadyInCache( fromURI, toPath );
                        queued = true;
                    }
                }
            }

            // When there is no connection, the method returns false and leaves the item's state
            // unchanged.
            if( !queued && ConnectivityUtil.isConnected()) {

                cacheMap.setItemState(fromURI, CacheItem.State.QUEUED);

                // Create it if needed
                File cacheDirectory = new File(cacheMap.getCacheDirectory());
                // mkdirs returns false when the directory already exists as well as on failure, so
                // its result is not checked.
                cacheDirectory.mkdirs();

                // setItem resets the entry to the new file name, so getItemPath below returns the
                // destination path for the downloader.
                String filename = cacheMap.makeFileName(fromURI);
                // Reset the item
                cacheMap.setItem(fromURI, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromURI));
                intent.putExtra("com.torvalin.lagubapertrisuaka.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra( EXTRA_AUTOPLAY, autoPlay );
                // The downloader gets the selected cache filename. If the user switches caches
                // before the download finishes, FileDownloaderReceiver routes the result to
                // AudioCacheUpdater.
                intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, currentFilename );
                intent.putExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() );
                if( autoPlayIntent != null )
                {
                    intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoPlayIntent );
                }
                intent.putExtra(EXTRA_OVERWRITE, false );
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Reject HTML responses
                unacceptableMimeTypes.add( "text/html" );
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(intent);
                // Shown and counted only for a download that is started. Posted with empty content
                // text to clear a file name that an earlier progress update left on the shared builder.
                showForegroundNotification(getDownloadNotificationBuilder()
                        .setContentText("")
                        .build());
                queued = true;
                // The URI is added to the pending set only after the counter has been incremented,
                // so every pending URI started here is matched by one count.
                addPendingDownload(fromURI);
            }
        }

        return queued;
    }

    /**
     * All broadcast helpers go through LocalBroadcastManager, so only receivers in this process
     * get them. Because CATEGORY_DEFAULT is added, a listener's IntentFilter must also list that
     * category to match.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded(String fromURI, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastDownloading(String fromURI, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted(String fromURI, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The empty EXTRA_FILE marks an error that belongs to no particular item, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The item key goes under EXTRA_FILE, the same extra used by status-change broadcasts.
     */
    final void broadcastErrorMessage(String key, String errorMessage )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastCancelled( String filename )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastLoaded( String filename )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The state is sent as its enum name, for example "DOWNLOADED", so listeners can turn it back
     * with CacheItem.State.valueOf. newState must not be null.
     */
    void broadcastStatusChange(String key, CacheItem.State newState )
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newState.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Null-safe on both the set and the key, so callers can pass unchecked URIs.
     */
    final boolean isPendingDownload( String key )
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each receiver is non-null only while registered; onCreate and onDestroy use the null checks
     * so registration happens once.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set to the current time on every status change and after each load or merge.
     * hasUnsavedChanges compares it with lastSavedTime.
     */
    private long lastModifiedTime;

    /**
     * Set when a save completes. Both stamps start at 0, so a new service has no unsaved changes
     * until something changes.
     */
    private long lastSavedTime;

    private NotificationManager notificationManager;

    /**
     * Built once and then reused. Content text and progress set on it carry over to later builds,
     * which is why startDownload clears the text.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }

    /**
     * Called when a client binds to the service
     *
     * @param intent not used
     * @return a binder for this service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder over this same instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when all clients have unbound from the service
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // These static fields must be set before AudioCacheMap directories or connectivity checks
        // are used, for example in startDownload. Cached audio goes in an "audio" folder under the
        // app's cache directory.
        ConnectivityUtil.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File( getCacheDir(), "audio" ).getAbsolutePath();

        // Create the NotificationChannel if we're on Android 8.0 or later (api level 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel must exist before startForeground posts a notification on it on Android
            // 8.0 and later. Low importance, hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map already; it is rebuilt here only if it
        // is missing or is the shared EMPTY map.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), evictionListener );
        }
        // Attaching changeListener is what makes each item state change stamp lastModifiedTime and
        // broadcast STATUS_CHANGE.
        cacheMap.statusListener = changeListener;

        if( downloaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
        }

        if( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver( saverReceiver, intentFilter );
            // Clears the save guard so the first startSaving is not blocked.
            savingFilename = "";
        }

        if( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver( loaderReceiver, intentFilter );
            // Clears the load guard so the first loadCache is not blocked.
            loadingFilename = "";
        }

        if( updaterReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver( updaterReceiver, intentFilter );
        }

    }

    /**
     * Saves under currentFilename. When no cache is selected, the name is empty and startSaving
     * does nothing.
     */
    private void saveIfChanged()
    {
        // Only save if unsaved changes exist
        if( hasUnsavedChanges() )
        {
            startSaving( currentFilename, cacheMap );
        }
    }

    /**
     * For example, a change stamped at 5000 ms after a save at 4000 ms gives true; after a SAVED
     * result at 6000 ms it gives false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastModifiedTime > lastSavedTime;
    }


    /**
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, and savingFilename is cleared, so an
        // in-flight save cannot block it. This instance no longer hears the SAVED result for that
        // final save.
        if( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Always save at exit
        saveIfChanged();

        // The map stays in the static registry after the service ends, so its listeners are
        // detached to stop it calling into this destroyed service.
        if( cacheMap != null )
        {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * The user may have swiped the container activity from the "recent apps" window
     *
     * @param rootIntent The original root Intent that was used to launch
     *                   the task that is being removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    public static final String BROADCAST_STATUS_CHANGE = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Carries the state name sent by broadcastStatusChange.
     */
    public static final String EXTRA_STATUS = "com.torvalin.lagubapertrisuaka.extra.STATUS";
    /**
     * Carries the item key for status changes and errors; it is empty for a generic error.
     */
    public static final String EXTRA_FILE = "com.torvalin.lagubapertrisuaka.extra.FILE";

    public static final String BROADCAST_DOWNLOADED = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.DOWNLOADED";
    public static final String EXTRA_FROM_URI = "com.torvalin.lagubapertrisuaka.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torvalin.lagubapertrisuaka.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvalin.lagubapertrisuaka.extra.ERROR_MESSAGE";

    public static final String BROADCAST_SAVED = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.SAVED";
    public static final String EXTRA_FILENAME = "com.torvalin.lagubapertrisuaka.extra.FILENAME";
    /**
     * A SAVE_CACHE request that sets this to true saves only when hasUnsavedChanges is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torvalin.lagubapertrisuaka.extra.ONLY_IF_CHANGED";

    public static final String BROADCAST_CANCELLED = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.LOADED";

    /**
     * Key extra used only between this service and AudioCacheUpdater.
     */
    private static final String EXTRA_KEY = "com.torvalin.lagubapertrisuaka.extra.KEY";

    /**
     * Static, so it lives for the whole process and is shared by every instance of the service and
     * by the worker services.
     */
    private static Map<String,AudioCacheMap> cacheMaps; // Registered underlying cache maps

    public static final String BROADCAST_ERROR = "com.torvalin.lagubapertrisuaka.AudioCache.broadcast.ERROR";

    /**
     * Action names handled by onStartCommand are built by adding a suffix to this prefix, for
     * example ".DOWNLOAD".
     */
    public static final String AUDIO_CACHE_SERVICE_ACTION = "com.torvalin.lagubapertrisuaka.AudioCache.action";

    public static final String AUDIO_CACHE_SERVICE_START = AUDIO_CACHE_SERVICE_ACTION+".START";

    public static final String AUDIO_CACHE_SERVICE_DOWNLOAD = AUDIO_CACHE_SERVICE_ACTION+".DOWNLOAD";
    public static final String EXTRA_AUTOPLAY = "com.torvalin.lagubapertrisuaka.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.torvalin.lagubapertrisuaka.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torvalin.lagubapertrisuaka.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.torvalin.lagubapertrisuaka.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.torvalin.lagubapertrisuaka.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvalin.lagubapertrisuaka.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String AUDIO_CACHE_SERVICE_DELETE = AUDIO_CACHE_SERVICE_ACTION+".DELETE";

    public static final String AUDIO_CACHE_SERVICE_SET_ITEM = AUDIO_CACHE_SERVICE_ACTION+".SET_ITEM";

    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public static final String AUDIO_CACHE_SERVICE_LOAD_CACHE = AUDIO_CACHE_SERVICE_ACTION+".LOAD_CACHE";

    /**
     * Private, so only this class refers to it by name, even though onStartCommand handles the
     * action.
     */
    private static final String AUDIO_CACHE_SERVICE_SAVE_CACHE = AUDIO_CACHE_SERVICE_ACTION+".SAVE_CACHE";

    /**
     * Runs on every item state change in the current map: it stamps lastModifiedTime, broadcasts
     * the change locally, and forwards it to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener changeListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.State newState)
        {
            lastModifiedTime = System.currentTimeMillis();
            // Broadcast locally
            broadcastStatusChange( key, newState );

            // Forward to an internal listener if active
            if( statusListener != null )
            {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Reports whether an item's file was deleted when the map removes it, as a DELETED broadcast
     * or as an error message that includes the path.
     */
    private AudioCacheMap.RemovalListener evictionListener = new AudioCacheMap.RemovalListener()
    {

        @Override
        public void onItemRemoved(String key, String deletedFilePath, boolean deleted)
        {
            if( deleted )
            {
                broadcastDeleted( key, deletedFilePath );
            }
            else
            {
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, deletedFilePath ) );
            }
        }
    };

    /**
     * Current cache map, replaced by selectCache and by merge loads, and set to null in onDestroy.
     * AudioCacheApi methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( getDefaultCacheSize(), evictionListener );

    // Filename of the last AudioCache that is currently being saved or loaded
    private String savingFilename;
    /**
     * Name of the file being loaded; an empty string means no load is tracked.
     */
    private String loadingFilename;
    /**
     * File waiting to be loaded once the save in progress finishes; an empty string means none.
     */
    private String queuedFilename = "";

    /**
     * Optional second listener that changeListener forwards each status change to; null means
     * none.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Set in onCreate, so the broadcast helpers only work after onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Unknown actions reach the return without doing anything.
        String action = intent.getAction();
        if( action.equals( AUDIO_CACHE_SERVICE_START ) )
        {
            // Nothing to do
        }
        else if( action.equals( AUDIO_CACHE_SERVICE_SAVE_CACHE ) )
        {

            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // A missing filename falls back to currentFilename. If both are empty, saveCache gets
            // a null or empty name and startSaving ignores it.
            if( filename == null || filename.length() == 0 )
            {
                if( currentFilename != null && currentFilename.length() > 0 )
                {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
            // Without ONLY_IF_CHANGED, the map is saved even when nothing has changed.
            if( !onlyIfChanged || hasUnsavedChanges() )
            {
                // Save the cache
                saveCache(filename);
            }
        }
        else if( action.equals( AUDIO_CACHE_SERVICE_LOAD_CACHE ) )
        {
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Same fallback as for saving: when both names are empty, loadCache ignores the
            // request.
            if( filename == null || filename.length() == 0 )
            {
                if( currentFilename != null && currentFilename.length() > 0 )
                {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if( action.equals( AUDIO_CACHE_SERVICE_SET_ITEM ) )
        {
            // Passes the URI and filename extras through without checks.
            cacheMap.setItem( intent.getStringExtra( EXTRA_FROM_URI ), intent.getStringExtra( EXTRA_FILENAME ) );
        }
        else if( action.equals( AUDIO_CACHE_SERVICE_DOWNLOAD ) )
        {
            String fromURI = intent.getStringExtra( EXTRA_FROM_URI );
            boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, false );
            boolean autoPlay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
            PendingIntent autoPlayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
            // The result of startDownload is not reported back for a started command; outcomes
            // arrive as local broadcasts.
            startDownload( fromURI, overwrite, autoPlay, autoPlayIntent );
        }
        else if( action.equals( AUDIO_CACHE_SERVICE_DELETE ) )
        {
            final String fromURI = intent.getStringExtra( EXTRA_FROM_URI );

            // The boolean result is likewise dropped; deletion outcomes arrive as broadcasts.
            deleteCachedItem(  fromURI );
        }

        // START_NOT_STICKY - don't try to restart the service if it is killed inadvertently
        return START_NOT_STICKY;
    }

    public final CacheItem getCacheItem(String key)
    {
        // Returns CacheItem.empty() instead of null when there is no map.
        return cacheMap != null ? cacheMap.get( key ) : CacheItem.empty();
    }

    public final boolean hasItem( String key )
    {
        // These accessors return false or an empty string when there is no map, so callers do not
        // need to check for null.
        return ( cacheMap != null ) ? cacheMap.contains(key) : false;
    }

    public final boolean isItemStored( String key )
    {
        return ( cacheMap != null ) ? cacheMap.isItemStored(key) : false;
    }

    public final String getItemPath( String key )
    {
        return ( cacheMap != null ) ? cacheMap.getItemPath(key) : "";
    }

    public final String getItemFileName( String key )
    {
        return ( cacheMap != null ) ? cacheMap.getFileName(key) : "";
    }

    public final void setItemAvailable( String key, boolean available )
    {
        // These setters do nothing while there is no map, for example after onDestroy.
        if( cacheMap != null )
        {
            cacheMap.setItemAvailable( key, available );
        }
    }

    public final void setItemProgress( String key, int progress )
    {
        if( cacheMap != null )
        {
            cacheMap.setItemProgress( key, progress );
        }
    }

    public final void setItemState( String key, CacheItem.State state )
    {
        if( cacheMap != null )
        {
            cacheMap.setItemState( key, state );
        }
    }

    public final void setItemProgressAndState( String key, int progress, CacheItem.State state )
    {
        if( cacheMap != null )
        {
            cacheMap.setItemProgressAndState( key, progress, state );
        }
    }
}
