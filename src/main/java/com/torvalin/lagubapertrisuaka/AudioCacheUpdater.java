/*
 * Records a finished download in a cache file. It uses the map registered under that file name; if
 * none is registered, it reads the file, or starts an empty map when no file exists. It marks the
 * key's item as available and downloaded, takes the file name from the path, and writes the whole
 * map back. It then broadcasts SAVED or ERROR with all of the start intent's extras.
 */
package com.torvalin.lagubapertrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
* Marks a finished download in the stored file of a cache other than the selected one
*/
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground( NOTIFICATION_ID, AudioCacheSaver.foregroundNotification( this ) );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME );
        String key = intent.getStringExtra( "com.torvalin.lagubapertrisuaka.extra.KEY" );
        String path = intent.getStringExtra( "com.torvalin.lagubapertrisuaka.extra.PATH" );
        File file = getFileStreamPath( filename );
        String result = "SAVED";
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap( filename );
            // A fresh map has no status listener, so the state change below sends no status
            // broadcast.
            if( cacheMap == null )
            {
                cacheMap = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
                if( file.exists() )
                {
                    cacheMap.readFrom( file );
                }
            }
            // setItem resets progress to 0 and keeps the state, so the stored line reads available
            // true, progress 0 and DOWNLOADED.
            cacheMap.setItem( key, new File( path ).getName() );
            cacheMap.setItemAvailable( key, true );
            cacheMap.setItemState( key, CacheItem.State.DOWNLOADED );
            cacheMap.writeTo( file );
        }
        catch( IOException e )
        {
            // A malformed file fails in readFrom, before writeTo runs, so the file is left as it
            // was.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast." + result )
                        .addCategory( Intent.CATEGORY_DEFAULT )
                        .putExtras( intent ) );
    }
}
