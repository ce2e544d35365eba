/*
 * A mutable record of one cache entry. AudioCacheMap writes its package-private fields directly,
 * and other code reads them through the getters.
 */
package com.torvalin.lagubapertrisuaka;

/*
* One entry of the audio cache: the name of its file in the cache directory,
* whether that file is available, the download progress and the state
*/
public class CacheItem
{
    public enum State
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String fileName = "";
    boolean available;
    int progress;
    State state = State.READY;

    /**
     * Each call returns a new item: no file name, not available, progress 0 and state READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public String getFileName()
    {
        return fileName;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public int getProgress()
    {
        return progress;
    }

    public State getState()
    {
        return state;
    }
}
