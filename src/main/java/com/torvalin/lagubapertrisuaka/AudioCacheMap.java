/*
 * Keeps the download state of each audio URL in a bounded LRU map and stores it as a tab-separated
 * text file. Every setter goes through item(), which creates an empty entry for an unknown key, so
 * any setter can add an item and push out the eldest. Only an eviction deletes the evicted item's
 * file and tells the removal listener. State changes made through the setters also go to the
 * status listener. readFrom puts lines in file order, which restores the eldest-first order that
 * writeTo saved.
 */
package com.torvalin.lagubapertrisuaka;

import android.net.Uri;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/*
* Cache items keyed by URL, at most capacity of them; the least recently used item is evicted
* and its file deleted. Stored as one line per item, eldest first: key, file name, available,
* progress and state, separated by tabs.
*/
public class AudioCacheMap extends LruCache<String, CacheItem>
{
    public interface RemovalListener
    {
        void onItemRemoved(String key, String deletedFilePath, boolean deleted);
    }

    /**
     * LruCache rejects a capacity below one, so one is the smallest size possible. This map has no
     * removal listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( 1, null );

    // Folder of the app's storage holding the audio files; AudioCacheService sets it in onCreate
    static String cacheDirectory = "";

    RemovalListener removalListener;
    /**
     * Not assigned in this class. While it is null, state changes go unreported.
     */
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap( int capacity, RemovalListener removalListener )
    {
        super( capacity );
        this.removalListener = removalListener;
    }

    /**
     * LruCache also calls this when put replaces a value or remove takes one out. Then evicted is
     * false and the file stays on disk, so an item replaced by merge or readFrom keeps its old
     * file. Items with an empty file name never touch the disk here.
     */
    @Override
    protected void entryRemoved( boolean evicted, String key, CacheItem oldValue, CacheItem newValue )
    {
        File file = new File( cacheDirectory, oldValue.fileName );
        if( evicted && oldValue.fileName.length() > 0 && file.exists() )
        {
            boolean deleted = file.delete();
            if( removalListener != null )
            {
                removalListener.onItemRemoved( key, file.getAbsolutePath(), deleted );
            }
        }
    }

    /**
     * get also marks the key as most recently used. Putting a new empty item can evict the eldest
     * item and delete its file.
     */
    private CacheItem item( String key )
    {
        CacheItem item = get( key );
        if( item == null )
        {
            item = CacheItem.empty();
            put( key, item );
        }
        return item;
    }

    private void statusChanged( String key, CacheItem.State state )
    {
        if( statusListener != null )
        {
            statusListener.onStatusChanged( key, state );
        }
    }

    public boolean contains( String key )
    {
        return get( key ) != null;
    }

    /**
     * Resets the item to the given file name, not available and no progress; its state stays.
     */
    public void setItem( String key, String fileName )
    {
        CacheItem item = item( key );
        item.fileName = fileName;
        item.available = false;
        item.progress = 0;
    }

    public void setItemState( String key, CacheItem.State state )
    {
        item( key ).state = state;
        statusChanged( key, state );
    }

    public void setItemAvailable( String key, boolean available )
    {
        item( key ).available = available;
    }

    public void setItemProgress( String key, int progress )
    {
        item( key ).progress = progress;
    }

    public void setItemProgressAndState( String key, int progress, CacheItem.State state )
    {
        CacheItem item = item( key );
        item.progress = progress;
        item.state = state;
        statusChanged( key, state );
    }

    public boolean isItemStored( String key )
    {
        CacheItem item = get( key );
        return item != null && item.available;
    }

    public String getItemPath( String key )
    {
        CacheItem item = get( key );
        // Returns an empty string, never null, when the key is unknown or has no file name.
        return item == null || item.fileName.length() == 0 ? "" : new File( cacheDirectory, item.fileName ).getAbsolutePath();
    }

    public String getFileName( String key )
    {
        CacheItem item = get( key );
        return item == null ? "" : item.fileName;
    }

    /**
     * A name made from the whole key, so different keys get different files, with the
     * extension of the URL's path when it has a short one
     */
    public String makeFileName( String key )
    {
        String segment = Uri.parse( key ).getLastPathSegment();
        // Example: the segment "song.mp3" gives ".mp3". The segment "b" has no dot, so lastIndexOf
        // is -1, Math.max makes it 0 and the whole "b" is taken, which the pattern below then
        // rejects.
        String extension = segment == null ? "" : segment.substring( Math.max( 0, segment.lastIndexOf( '.' ) ) );
        // The extension must be a dot followed by one to five letters or digits. Anything else,
        // such as ".backup", leaves the name with no extension.
        if( !extension.matches( "\\.[A-Za-z0-9]{1,5}" ) )
        {
            extension = "";
        }
        // nameUUIDFromBytes gives the same name for the same key every time. The name is hex
        // digits and hyphens only, so no slash from the URL reaches it.
        return UUID.nameUUIDFromBytes( key.getBytes( StandardCharsets.UTF_8 ) ) + extension;
    }

    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * Adds the other map's items, replacing those under the same keys
     */
    public void merge( AudioCacheMap other )
    {
        // snapshot is a copy of the other map, eldest first. Each put makes that item the most
        // recent here and can evict this map's eldest items, deleting their files. The same
        // CacheItem objects end up in both maps.
        for( Map.Entry<String, CacheItem> entry : other.snapshot().entrySet() )
        {
            put( entry.getKey(), entry.getValue() );
        }
    }

    public void writeTo( File file ) throws IOException
    {
        try( Writer writer = new FileWriter( file ) )
        {
            // snapshot is ordered least recently used first. readFrom relies on this to rebuild
            // the same order.
            for( Map.Entry<String, CacheItem> entry : snapshot().entrySet() )
            {
                CacheItem item = entry.getValue();
                // The state is written by its enum name, which is what valueOf in readFrom
                // expects.
                writer.write( entry.getKey() + "\t" + item.fileName + "\t" + item.available + "\t" + item.progress + "\t" + item.state + "\n" );
            }
        }
    }

    public void readFrom( File file ) throws IOException
    {
        try( BufferedReader reader = new BufferedReader( new FileReader( file ) ) )
        {
            for( String line = reader.readLine(); line != null; line = reader.readLine() )
            {
                // The limit -1 keeps trailing empty fields, so a line with an empty file name
                // still splits into five fields.
                String[] fields = line.split( "\t", -1 );
                // Lines put before a malformed one stay in the map when this exception is thrown.
                if( fields.length != 5 )
                {
                    throw new IOException( "Malformed cache line: " + line );
                }
                CacheItem item = CacheItem.empty();
                item.fileName = fields[1];
                // parseBoolean never throws. It gives false for anything except "true" in any
                // case.
                item.available = Boolean.parseBoolean( fields[2] );
                try
                {
                    item.progress = Integer.parseInt( fields[3] );
                    item.state = CacheItem.State.valueOf( fields[4] );
                }
                catch( IllegalArgumentException e )
                {
                    throw new IOException( "Malformed cache line: " + line, e );
                }
                // A key already present is replaced. More lines than the capacity evict the
                // earliest lines' items, deleting their files.
                put( fields[0], item );
            }
        }
    }
}
