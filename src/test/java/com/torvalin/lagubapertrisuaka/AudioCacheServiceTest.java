/*
 * Robolectric tests of AudioCacheService, run through ServiceLauncher against a local HTTP server
 * started for each test. host.step drives the service and host.settle waits before the checks.
 * host.events holds one text line per reported broadcast, such as "SAVED FILENAME=a.cache", and
 * the tests match these lines by prefix. The tests cover binding, downloads and their
 * notification, download errors, deletion, eviction, and saving, loading and merging cache files.
 */
package com.torvalin.lagubapertrisuaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    private HttpServer server;
    private String url;
    private ServiceLauncher host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Answers /page.mp3 as HTML, /missing.mp3 with 404 and any other path with audio bytes
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // Every path is answered, and the body is the path plus " audio". For example, /x.mp3
        // gives 12 bytes, the total that the notification check later expects.
        server.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ( path + " audio" ).getBytes();
            exchange.getResponseHeaders().add( "Content-Type", path.equals( "/page.mp3" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
            // The body length is sent, so the downloader knows the total size.
            exchange.sendResponseHeaders( path.equals( "/missing.mp3" ) ? 404 : 200, body.length );
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        server.start();
        // The port chosen when the server bound, taken from its address.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new ServiceLauncher().start();
        service = host.service;
    }

    @After
    public void tearDown()
    {
        // stop(0) returns without waiting for open exchanges.
        server.stop( 0 );
    }

    private boolean notificationShown()
    {
        // True while the download notification still shows. Each test expects it to be gone once
        // the work ends.
        return host.shownNotification() != null;
    }

    private long count( String prefix )
    {
        return host.events.stream().filter( line -> line.startsWith( prefix ) ).count();
    }

    private String cacheFile( String name ) throws Exception
    {
        File file = host.app.getFileStreamPath( name );
        // null when the file was never written or has been deleted, so tests can assert that it is
        // absent.
        return file.exists() ? new String( Files.readAllBytes( file.toPath() ) ) : null;
    }

    @Test
    public void startCreatesTheNotificationChannel()
    {
        NotificationManager manager = (NotificationManager) host.app.getSystemService( Context.NOTIFICATION_SERVICE );
        // The channel with id audio_cache must exist, with its name, once the service has started.
        assertEquals( "Audio downloads", manager.getNotificationChannel( "audio_cache" ).getName().toString() );
    }

    @Test
    public void boundClientReadsAndChangesItems() throws Exception
    {
        @SuppressWarnings( "unchecked" )
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind( new Intent() );
        AudioCacheApi api = binder.getService();
        assertSame( service, api );
        assertTrue( service.onUnbind( new Intent() ) );

        // These setters on an unknown key create the item, and the last event is the status
        // broadcast for that key.
        api.setItemProgressAndState( "k", 40, CacheItem.State.DOWNLOADING );
        api.setItemAvailable( "k", true );
        host.settle();
        CacheItem item = api.getCacheItem( "k" );
        assertEquals( 40, item.getProgress() );
        assertEquals( CacheItem.State.DOWNLOADING, item.getState() );
        assertTrue( api.hasItem( "k" ) && api.isItemStored( "k" ) );
        assertEquals( "STATUS_CHANGE FILE=k STATUS=DOWNLOADING", host.events.get( host.events.size() - 1 ) );
        // The cache directory is the audio folder under the app's cache directory.
        assertEquals( new File( host.app.getCacheDir(), "audio" ).getAbsolutePath(), api.getCacheDirectory() );
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception
    {
        // A play step downloads the URL and then autoplays it.
        host.step( "select:a.cache" );
        host.step( "play:" + url + "x.mp3" );

        String key = url + "x.mp3";
        CacheItem item = service.getCacheItem( key );
        assertEquals( CacheItem.State.DOWNLOADED, item.getState() );
        assertTrue( item.isAvailable() );
        // The path lies under the cache directory and keeps the URL's .mp3 extension from
        // makeFileName.
        assertTrue( service.getItemPath( key ).startsWith( service.getCacheDirectory() + "/" ) );
        assertTrue( service.getItemPath( key ).endsWith( ".mp3" ) );
        assertEquals( "/x.mp3 audio", new String( Files.readAllBytes( new File( service.getItemPath( key ) ).toPath() ) ) );
        // The notification line shows the file name and the bytes done out of the 12-byte total.
        assertTrue( host.events.stream().anyMatch( line -> line.matches( "NOTIFICATION Downloading \\| " + item.getFileName() + " \\| \\d+/12" ) ) );
        assertEquals( 1, count( "DOWNLOADED " ) );
        assertEquals( 1, count( "AUTOPLAY " + key ) );
        assertEquals( 1, count( "SAVED FILENAME=a.cache" ) );
        assertFalse( notificationShown() );
        // The saved line holds the key, the file name and available true, separated by tabs as
        // writeTo writes them.
        assertTrue( cacheFile( "a.cache" ).contains( key + "\t" + item.getFileName() + "\ttrue" ) );
    }

    @Test
    public void downloadNotStartedLeavesNoNotification() throws Exception
    {
        host.step( "select:a.cache" );
        // Downloading a stored URL a second time is refused with ALREADY_IN_CACHE.
        host.step( "download:" + url + "x.mp3" );
        host.step( "download:" + url + "x.mp3" );
        assertEquals( 1, count( "ALREADY_IN_CACHE " ) );
        assertFalse( notificationShown() );

        host.step( "offline" );
        // Offline, and for an empty URI, downloadFile returns false and starts nothing.
        assertFalse( service.downloadFile( url + "y.mp3" ) );
        host.step( "online" );
        assertFalse( service.downloadFile( "" ) );
        assertFalse( notificationShown() );

        // The counter was not left raised: the next download still ends the notification and saves
        host.step( "download:" + url + "z.mp3" );
        assertFalse( notificationShown() );
        // There is one save after each completed download: x.mp3 and then z.mp3.
        assertEquals( 2, count( "SAVED " ) );
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveErrorMessages() throws Exception
    {
        host.step( "select:a.cache" );
        // The server labels /page.mp3 as HTML, which the service refuses, and answers /missing.mp3
        // with 404. Both end as ERROR events carrying the downloader's message.
        host.step( "download:" + url + "page.mp3" );
        host.step( "download:" + url + "missing.mp3" );
        assertTrue( host.events.contains( "ERROR ERROR_MESSAGE=Unacceptable content type text/html; charset=utf-8 FILE=" + url + "page.mp3" ) );
        assertEquals( 1, count( "ERROR ERROR_MESSAGE=HTTP error 404" ) );
        assertEquals( CacheItem.State.ERROR, service.getCacheItem( url + "page.mp3" ).getState() );
        assertFalse( notificationShown() );
    }

    @Test
    public void sameUrlPendingStartsOneDownload() throws Exception
    {
        host.step( "select:a.cache" );
        assertTrue( service.downloadFile( url + "x.mp3" ) );
        // Asking again before the first request has run still returns true, but only one
        // DOWNLOADING event and one DOWNLOADED event follow.
        assertTrue( service.downloadFile( url + "x.mp3" ) );
        host.settle();
        assertEquals( 1, count( "DOWNLOADING " ) );
        assertEquals( 1, count( "DOWNLOADED " ) );
    }

    @Test
    public void downloadEndingAfterAnotherCacheIsSelectedUpdatesItsFile() throws Exception
    {
        host.step( "select:a.cache" );
        String key = url + "x.mp3";
        // The intent sent for autoplay. Recent Android versions require a mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent play = PendingIntent.getBroadcast( host.app, 0, new Intent( ServiceLauncher.PLAY ).setPackage( host.app.getPackageName() )
                .putExtra( AudioCacheService.EXTRA_FROM_URI, key ), PendingIntent.FLAG_IMMUTABLE );
        assertTrue( service.startDownload( key, false, true, play ) );
        String fileName = service.getItemFileName( key );
        // Selecting b.cache while the download is pending means the finished download is written
        // into a.cache's file, in the form AudioCacheUpdater writes: available, progress 0 and
        // DOWNLOADED.
        service.selectCache( "b.cache", false );
        host.settle();

        assertTrue( cacheFile( "a.cache" ).contains( key + "\t" + fileName + "\ttrue\t0\tDOWNLOADED" ) );
        // The item is absent from the map of b.cache, which is now selected.
        assertFalse( service.hasItem( key ) );
        assertEquals( 1, count( "DOWNLOADED " ) );
        assertEquals( 1, count( "AUTOPLAY " + key ) );
        assertFalse( notificationShown() );
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        host.step( "select:a.cache" );
        String key = url + "x.mp3";
        host.step( "download:" + key );
        File file = new File( service.getItemPath( key ) );
        // Deleting a stored item removes its file, reports DELETED, and leaves the item not stored
        // with state READY.
        host.step( "delete:" + key );
        assertFalse( file.exists() );
        assertEquals( 1, count( "DELETED FROM_URI=" + key ) );
        assertFalse( service.isItemStored( key ) );
        assertEquals( CacheItem.State.READY, service.getCacheItem( key ).getState() );

        // A second delete returns false because the item is no longer stored.
        assertFalse( service.deleteCachedItem( key ) );

        // A folder that is not empty cannot be deleted as a file
        String stuck = url + "stuck.mp3";
        // The item is made to name a folder that has a file inside, so File.delete fails.
        // deleteCachedItem still returns true, and the failure arrives later as an ERROR event
        // with the path.
        service.cacheMap.setItem( stuck, "stuck" );
        service.setItemAvailable( stuck, true );
        assertTrue( new File( service.getItemPath( stuck ), "inside" ).mkdirs() );
        assertTrue( service.deleteCachedItem( stuck ) );
        host.settle();
        assertEquals( 1, count( "ERROR ERROR_MESSAGE=Unable to delete file " + service.getItemPath( stuck ) ) );
    }

    @Test
    public void setItemGivesTheFileName() throws Exception
    {
        host.step( "set:" + url + "q.mp3:name.mp3" );
        assertEquals( "name.mp3", service.getItemFileName( url + "q.mp3" ) );
    }

    @Test
    public void evictionDeletesTheEldestItemsFile() throws Exception
    {
        // A real file under the cache directory, so the eviction has something to delete.
        File file = new File( service.getCacheDirectory(), "old.mp3" );
        file.getParentFile().mkdirs();
        assertTrue( file.createNewFile() );
        service.cacheMap.setItem( "old", "old.mp3" );
        // Adding as many new keys as the default size puts the count one over capacity, so old,
        // the eldest item, is evicted.
        for( int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++ )
        {
            service.cacheMap.setItem( "new" + i, "new" + i + ".mp3" );
        }
        host.settle();
        assertFalse( file.exists() );
        assertFalse( service.hasItem( "old" ) );
        // The removal listener's event carries the key and the deleted file's path.
        assertTrue( host.events.contains( "DELETED FROM_URI=old TO_PATH=" + file.getAbsolutePath() ) );
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception
    {
        host.step( "select:a.cache" );
        host.step( "set:k:k.mp3" );
        service.setItemProgressAndState( "k", 100, CacheItem.State.DOWNLOADED );
        // The save writes k with its file name and DOWNLOADED state into a.cache before the
        // service stops.
        host.step( "save:a.cache" );
        assertEquals( 1, count( "SAVED FILENAME=a.cache" ) );
        host.step( "stop" );

        host = new ServiceLauncher().start();
        service = host.service;
        // The load ends after an item was added to the new cache: both are kept
        service.selectCache( "a.cache", false );
        // setItemState on a key that is not yet present creates it in the map just selected.
        service.setItemState( "added", CacheItem.State.QUEUED );
        host.settle();
        assertEquals( 1, count( "LOADED FILENAME=a.cache" ) );
        assertEquals( "k.mp3", service.getItemFileName( "k" ) );
        assertEquals( CacheItem.State.DOWNLOADED, service.getCacheItem( "k" ).getState() );
        assertTrue( service.hasItem( "added" ) );

        // Loading a file that was never saved ends in exactly one ERROR FILE= event.
        host.step( "load:missing.cache" );
        assertEquals( 1, count( "ERROR FILE=" ) );
    }

    @Test
    public void saveOnlyIfChangedSavesNothingUnchanged() throws Exception
    {
        host.step( "select:a.cache" );
        // The SAVE_CACHE action with only-if-changed set writes nothing when the selected cache
        // has no changes, so no file appears.
        host.app.startService( new Intent( host.app, AudioCacheService.class ).setAction( AudioCacheService.AUDIO_CACHE_SERVICE_ACTION + ".SAVE_CACHE" )
                .putExtra( AudioCacheService.EXTRA_ONLY_IF_CHANGED, true ) );
        host.settle();
        assertEquals( 0, count( "SAVED " ) );
        assertNull( cacheFile( "a.cache" ) );
    }

    @Test
    public void mergeBringsInTheOtherCacheAndDeletesIt() throws Exception
    {
        host.step( "select:b.cache" );
        host.step( "set:from-b:b.mp3" );
        // b.cache is saved before a.cache is selected, so the merge can load it from disk.
        host.step( "save" );
        host.step( "select:a.cache" );
        host.step( "set:from-a:a.mp3" );
        host.step( "merge:b.cache" );

        assertEquals( 1, count( "LOADED FILENAME=b.cache" ) );
        assertEquals( "b.mp3", service.getItemFileName( "from-b" ) );
        assertEquals( "a.mp3", service.getItemFileName( "from-a" ) );
        // After the merge, b.cache's file is gone and its name is marked not found, while
        // a.cache's map stays the registered one.
        assertNull( cacheFile( "b.cache" ) );
        assertTrue( AudioCacheService.isMarkedNotFound( host.app, "b.cache" ) );
        assertSame( service.cacheMap, AudioCacheService.getCacheMap( "a.cache" ) );
    }

    @Test
    public void stopUnregistersAndSavesChanges() throws Exception
    {
        host.step( "select:a.cache" );
        // A change made after select, so stop has something to save.
        service.setItemState( "k", CacheItem.State.READY );
        host.step( "stop" );
        assertTrue( cacheFile( "a.cache" ).contains( "k\t" ) );

        // After stop, a late updater broadcast must not change the events, which shows the service
        // no longer listens.
        List<String> before = List.copyOf( host.events );
        LocalBroadcastManager.getInstance( host.app ).sendBroadcast( new Intent( "com.torvalin.lagubapertrisuaka.AudioCacheUpdater.broadcast.SAVED" )
                .putExtra( "com.torvalin.lagubapertrisuaka.extra.KEY", "k" ) );
        host.settle();
        assertEquals( before, host.events );
    }
}
