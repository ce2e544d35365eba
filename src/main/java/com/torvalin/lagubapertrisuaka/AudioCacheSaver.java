/*
 * Saves a registered cache map to the app's private file of the same name, on a worker thread
 * while running as a foreground service. It then sends a local broadcast ending in SAVED or ERROR
 * that carries the file name. ERROR covers both a name with no registered map and a failed write.
 */
package com.torvalin.lagubapertrisuaka;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
* Writes the cache map registered under EXTRA_FILENAME to the app's file of that name
*/
public class AudioCacheSaver extends IntentService
{
    /**
     * AudioCacheUpdater uses id 2, so the two services' notifications are kept apart.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * The notification of a service started with startForegroundService while it works
     */
    static Notification foregroundNotification( Context context )
    {
        // AudioCacheUpdater shows this same notification while it works.
        return new NotificationCompat.Builder( context, AudioCacheService.NOTIFICATION_CHANNEL_ID )
                .setSmallIcon( android.R.drawable.stat_notify_sync )
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This runs in onCreate, before any intent is handled, so the service enters the
        // foreground soon after startForegroundService as that call requires.
        startForeground( NOTIFICATION_ID, foregroundNotification( this ) );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap( filename );
        String result = "ERROR";
        if( cacheMap != null )
        {
            try
            {
                // writeTo replaces the whole file with the map's current items, eldest first.
                cacheMap.writeTo( getFileStreamPath( filename ) );
                result = "SAVED";
            }
            catch( IOException e )
            {
                // Reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( "com.torvalin.lagubapertrisuaka.AudioCacheSaver.broadcast." + result )
                        .addCategory( Intent.CATEGORY_DEFAULT )
                        .putExtra( AudioCacheService.EXTRA_FILENAME, filename ) );
    }
}
