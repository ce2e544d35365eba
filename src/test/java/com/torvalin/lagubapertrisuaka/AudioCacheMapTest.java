/*
 * Robolectric tests of AudioCacheMap. They cover saving and reading back a map in its order,
 * merging two maps, and the file names made from URLs.
 */
package com.torvalin.lagubapertrisuaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheMapTest
{
    @Test
    public void writtenMapReadsBackWithItsItemsInOrder() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap( 10, null );
        map.setItem( "http://h/a.mp3", "a.mp3" );
        map.setItemProgressAndState( "http://h/a.mp3", 30, CacheItem.State.DOWNLOADING );
        map.setItem( "http://h/b.mp3", "b.mp3" );
        map.setItemAvailable( "http://h/b.mp3", true );
        // get makes a the most recent item, so the saved order is b then a, and the read map must
        // repeat it.
        map.get( "http://h/a.mp3" );
        File file = File.createTempFile( "cache", null );
        map.writeTo( file );

        AudioCacheMap read = new AudioCacheMap( 10, null );
        read.readFrom( file );
        assertEquals( new ArrayList<>( map.snapshot().keySet() ), new ArrayList<>( read.snapshot().keySet() ) );
        assertEquals( 30, read.get( "http://h/a.mp3" ).getProgress() );
        assertEquals( CacheItem.State.DOWNLOADING, read.get( "http://h/a.mp3" ).getState() );
        assertTrue( read.isItemStored( "http://h/b.mp3" ) );
        assertFalse( read.isItemStored( "http://h/a.mp3" ) );

        // A line with only three fields must make readFrom throw.
        Files.write( file.toPath(), "http://h/c.mp3\tc.mp3\ttrue\n".getBytes() );
        assertThrows( IOException.class, () -> new AudioCacheMap( 10, null ).readFrom( file ) );
    }

    @Test
    public void mergeReplacesItemsUnderTheSameKeys()
    {
        AudioCacheMap older = new AudioCacheMap( 10, null );
        older.setItem( "k", "old.mp3" );
        older.setItem( "only-old", "o.mp3" );
        AudioCacheMap newer = new AudioCacheMap( 10, null );
        newer.setItem( "k", "new.mp3" );
        older.merge( newer );
        // The newer map's item wins under the shared key, and a key found only in the older map
        // stays.
        assertEquals( "new.mp3", older.getFileName( "k" ) );
        assertEquals( "o.mp3", older.getFileName( "only-old" ) );
    }

    @Test
    public void fileNamesDifferByKeyAndKeepTheExtension()
    {
        AudioCacheMap map = new AudioCacheMap( 10, null );
        // The query is not part of the last path segment, so the extension stays .mp3, while the
        // whole key, query included, feeds the name.
        String name = map.makeFileName( "http://h/song.mp3?x=1" );
        assertTrue( name.endsWith( ".mp3" ) );
        assertNotEquals( name, map.makeFileName( "http://h/song.mp3?x=2" ) );
        // The URL's path segments never reach the name, so it holds no slash.
        assertFalse( map.makeFileName( "http://h/a/../b" ).contains( "/" ) );
    }
}
