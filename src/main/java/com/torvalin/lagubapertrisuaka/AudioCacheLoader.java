/*
 * Loads a saved cache file on a worker thread. It parses the app's private file into a fresh map
 * of the default capacity and registers the map under the file name. It then sends a local
 * broadcast ending in FILE_NOT_FOUND, LOADED or ERROR, which carries the file name and the merge
 * flag. The map is registered before the broadcast, so a receiver can already fetch it with
 * AudioCacheService.getCacheMap.
 */
package com.torvalin.lagubapertrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
* Reads the app's file named by EXTRA_FILENAME into a new cache map and registers it under that name
*/
public class AudioCacheLoader extends IntentService
{
    /**
     * Copied from the start intent into the broadcast, and false when the start intent lacks it.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.torvalin.lagubapertrisuaka.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
        File file = getFileStreamPath( filename );
        String result = "FILE_NOT_FOUND";
        if( file.exists() )
        {
            // No removal listener is set. If the file holds more lines than the capacity, the
            // eldest items are still evicted and their audio files deleted.
            AudioCacheMap cacheMap = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
            try
            {
                cacheMap.readFrom( file );
                // Reached only when every line parsed. A failed read registers nothing.
                AudioCacheService.registerCacheMap( filename, cacheMap );
                result = "LOADED";
            }
            catch( IOException e )
            {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast(
                new Intent( "com.torvalin.lagubapertrisuaka.AudioCacheLoader.broadcast." + result )
                        .addCategory( Intent.CATEGORY_DEFAULT )
                        .putExtra( AudioCacheService.EXTRA_FILENAME, filename )
                        .putExtra( EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false ) ) );
    }
}
