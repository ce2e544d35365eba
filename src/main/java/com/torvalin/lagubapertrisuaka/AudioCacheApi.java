/*
 * Operations a bound client calls on the audio cache service: starting and deleting downloads, and
 * reading or changing one item by its key. StatusListener is told each time an item's state
 * changes.
 */
package com.torvalin.lagubapertrisuaka;

import android.app.PendingIntent;

/*
* Calls a bound client makes on the audio cache service
*/
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.State newState);
    }

    /**
     * The service tests show false when offline or for an empty URI, and true for a URL that is
     * already pending, with no second download started.
     */
    boolean downloadFile( String fromURI );

    boolean startDownload( String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent );

    boolean deleteCachedItem( String fromURI );

    String getCacheDirectory();

    CacheItem getCacheItem( String key );

    boolean hasItem( String key );

    boolean isItemStored( String key );

    String getItemPath( String key );

    String getItemFileName( String key );

    void setItemAvailable( String key, boolean available );

    void setItemProgress( String key, int progress );

    void setItemState( String key, CacheItem.State state );

    void setItemProgressAndState( String key, int progress, CacheItem.State state );
}
