/*
 * Drives the audio cache service under Robolectric from a list of text steps and records what it
 * emits. The constructor clears static state, start() creates the service and registers two
 * receivers, and each step() either sends an intent or calls the service directly, then settle()
 * hands queued start intents to service controllers and runs the loopers and the AsyncTask serial
 * executor until nothing is left. Both receivers and the notification watcher feed log(), which
 * always appends to events but prints only when print is set. start() must run before step(),
 * because steps read service and running.
 */
package com.torvalin.lagubapertrisuaka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/*
* The start of the audio cache service: plays Android's part under Robolectric. It creates
* AudioCacheService (onCreate, START), delivers each step of -Dsteps, runs every service that was
* started, and prints the service's local broadcasts and its foreground notification's changes.
*   mvn -q test -Dtest=ServiceLauncher -Dsteps="select:a.cache download:URL show:URL save stop"
* The tests drive the service through the same steps.
*/
@RunWith( RobolectricTestRunner.class )
public class ServiceLauncher
{
    /**
     * Action of the autoplay PendingIntent built by the play step; the receiver registered in
     * start() logs an AUTOPLAY line when it fires.
     */
    static final String PLAY = "com.torvalin.lagubapertrisuaka.launcher.PLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a later start intent reuses the instance already
     * created instead of creating another; the stop step removes the entry.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    // Each printed line: broadcasts, notification changes, autoplay and show: answers
    final List<String> events = new ArrayList<>();
    boolean print;
    AudioCacheService service;
    /**
     * Active network captured at construction, so the online step can restore it after offline has
     * cleared it.
     */
    private final NetworkInfo network;
    /**
     * Last rendered notification state; starting as "gone" means the first posted notification is
     * logged as a change.
     */
    private String notification = "gone";
    /**
     * Incremented before each startCommand, so start ids begin at 1 and never repeat across
     * services.
     */
    private int startId;

    public ServiceLauncher()
    {
        // A new app each run: no cache map or local receiver is left from an earlier one
        ReflectionHelpers.setStaticField( AudioCacheService.class, "cacheMaps", null );
        ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
        // Read before any step can set the active network to null.
        network = connectivity().getActiveNetworkInfo();
    }

    @Test
    public void run() throws Exception
    {
        print = true;
        start();
        // An empty property splits to a single empty string, which the length check skips.
        for( String step : System.getProperty( "steps", "" ).trim().split( "\\s+" ) )
        {
            if( step.length() > 0 )
            {
                log( "STEP " + step );
                step( step );
            }
        }
    }

    ServiceLauncher start() throws Exception
    {
        // Under Robolectric this only queues the intent; settle() delivers it and creates the
        // controller that the next line reads.
        app.startService( serviceIntent( AudioCacheService.AUDIO_CACHE_SERVICE_START ) );
        settle();
        service = (AudioCacheService) running.get( AudioCacheService.class ).get();

        IntentFilter filter = new IntentFilter( "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.PROGRESS" );
        // Every category on a broadcast must appear in the filter, so adding the default category
        // lets broadcasts carrying it still match.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        for( String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "SAVED", "CANCELLED", "DELETED",
                "DOWNLOADING", "ALREADY_IN_CACHE", "LOADED", "ERROR" } )
        {
            filter.addAction( "com.torvalin.lagubapertrisuaka.AudioCache.broadcast." + name );
        }
        // Registered after the service's receivers, so it sees each broadcast once they have run
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // Progress broadcasts are not logged; they arrive here only so that notification
                // changes they cause are caught.
                if( intent.getAction().startsWith( "com.torvalin.lagubapertrisuaka.AudioCache." ) )
                {
                    log( describe( intent ) );
                }
                watchNotification();
            }
        }, filter );
        app.registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                log( "AUTOPLAY " + intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI ) );
            }
        }, new IntentFilter( PLAY ), Context.RECEIVER_NOT_EXPORTED );
        return this;
    }

    void step( String step ) throws Exception
    {
        String verb = step.replaceAll( ":.*", "" );
        // With no colon, "save" has length 4 and verb length 4, so substring(min(4, 5)) gives an
        // empty argument instead of throwing.
        String argument = step.substring( Math.min( step.length(), verb.length() + 1 ) );
        switch( verb )
        {
            case "select":
                @SuppressWarnings( "unchecked" )
                ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind( serviceIntent( null ) );
                // Calls the service object directly through its binder, so no intent is queued;
                // the following settle() still runs any work this started.
                binder.getService().selectCache( argument, false );
                break;
            case "download":
            case "play":
                Intent download = serviceIntent( AudioCacheService.AUDIO_CACHE_SERVICE_DOWNLOAD ).putExtra( AudioCacheService.EXTRA_FROM_URI, argument );
                // A play step adds autoplay extras whose PendingIntent broadcasts PLAY with the
                // same URI, so an AUTOPLAY line shows when the service fires it.
                if( verb.equals( "play" ) )
                {
                    Intent play = new Intent( PLAY ).setPackage( app.getPackageName() ).putExtra( AudioCacheService.EXTRA_FROM_URI, argument );
                    download.putExtra( AudioCacheService.EXTRA_AUTOPLAY, true )
                            .putExtra( AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast( app, 0, play, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
                }
                app.startService( download );
                break;
            case "delete":
                app.startService( serviceIntent( AudioCacheService.AUDIO_CACHE_SERVICE_DELETE ).putExtra( AudioCacheService.EXTRA_FROM_URI, argument ) );
                break;
            case "set":
                int colon = argument.lastIndexOf( ':' );
                app.startService( serviceIntent( AudioCacheService.AUDIO_CACHE_SERVICE_SET_ITEM )
                        .putExtra( AudioCacheService.EXTRA_FROM_URI, argument.substring( 0, colon ) )
                        .putExtra( AudioCacheService.EXTRA_FILENAME, argument.substring( colon + 1 ) ) );
                break;
            case "save":
            case "load":
                Intent cacheIntent = serviceIntent( AudioCacheService.AUDIO_CACHE_SERVICE_ACTION + ( verb.equals( "save" ) ? ".SAVE_CACHE" : ".LOAD_CACHE" ) );
                // With no argument the filename extra is left out.
                if( argument.length() > 0 )
                {
                    cacheIntent.putExtra( AudioCacheService.EXTRA_FILENAME, argument );
                }
                app.startService( cacheIntent );
                break;
            case "merge":
                // Targets a different service class; deliver() builds its own controller from the
                // intent's component name.
                app.startService( new Intent( app, AudioCacheLoader.class )
                        .putExtra( AudioCacheService.EXTRA_FILENAME, argument ).putExtra( AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true ) );
                break;
            case "show":
                // Stored state and path are queried even when no item is found.
                CacheItem item = service.getCacheItem( argument );
                log( "ITEM " + argument + ( item == null ? " none" : " fileName=" + item.getFileName() + " available=" + item.isAvailable()
                        + " progress=" + item.getProgress() + " state=" + item.getState() )
                        + " stored=" + service.isItemStored( argument ) + " path=" + service.getItemPath( argument ) );
                break;
            case "offline":
            case "online":
                shadowOf( connectivity() ).setActiveNetworkInfo( verb.equals( "online" ) ? network : null );
                break;
            case "stop":
                // Destroys the instance and drops its controller; a later start intent creates a
                // new one, while the service field keeps the old object.
                running.remove( AudioCacheService.class ).destroy();
                break;
            default:
                throw new IllegalArgumentException( "Unknown step " + step );
        }
        // Each step ends settled, so its output is printed before the next STEP line.
        settle();
    }

    /**
     * Runs what Android would until nothing more happens: each started service is created once
     * and handed its start intents, and the worker threads and the main looper run until idle.
     */
    void settle() throws Exception
    {
        ShadowLooper mainLooper = shadowOf( Looper.getMainLooper() );
        // A wall-clock cap of 30 seconds ends the loop even if work remains, without an error.
        long deadline = System.currentTimeMillis() + 30000;
        boolean busy = true;
        while( busy && System.currentTimeMillis() < deadline )
        {
            busy = false;
            // Delivering may queue further start intents, which this same loop drains.
            for( Intent intent = shadowOf( app ).getNextStartedService(); intent != null; intent = shadowOf( app ).getNextStartedService() )
            {
                deliver( intent );
                busy = true;
            }
            for( Looper looper : ShadowLooper.getAllLoopers() )
            {
                // Loopers of finished threads are skipped; the main looper runs below, one task at
                // a time.
                if( looper != Looper.getMainLooper() && looper.getThread().isAlive() )
                {
                    shadowOf( looper ).idle();
                }
            }
            // The serial executor runs tasks in order, so once this empty task completes every
            // AsyncTask queued before it has finished; waiting longer than 10 seconds throws
            // TimeoutException.
            FutureTask<Void> asyncTasksDone = new FutureTask<>( () -> null );
            AsyncTask.SERIAL_EXECUTOR.execute( asyncTasksDone );
            asyncTasksDone.get( 10, TimeUnit.SECONDS );
            while( !mainLooper.isIdle() )
            {
                // The notification is checked after each task, so short-lived states between tasks
                // are logged too.
                mainLooper.runOneTask();
                watchNotification();
                busy = true;
            }
        }
    }

    private void deliver( Intent intent ) throws ClassNotFoundException
    {
        // asSubclass throws ClassCastException if the named class is not a Service.
        Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
        ServiceController<? extends Service> controller = running.get( type );
        if( controller == null )
        {
            // create() runs onCreate once per class, before the first start command.
            controller = Robolectric.buildService( type, intent ).create();
            running.put( type, controller );
        }
        controller.withIntent( intent ).startCommand( 0, ++startId );
        watchNotification();
    }

    private Intent serviceIntent( String action )
    {
        return new Intent( app, AudioCacheService.class ).setAction( action );
    }

    private ConnectivityManager connectivity()
    {
        return (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
    }

    Notification shownNotification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
        // Null when the notification with this id is not posted.
        return shadowOf( manager ).getNotification( R.id.audio_download_notification );
    }

    private void watchNotification()
    {
        Notification shown = shownNotification();
        String now = "gone";
        if( shown != null )
        {
            Bundle extras = shown.extras;
            // Missing progress values read as 0, giving "0/0".
            now = extras.getCharSequence( Notification.EXTRA_TITLE ) + " | " + extras.getCharSequence( Notification.EXTRA_TEXT )
                    + " | " + extras.getInt( Notification.EXTRA_PROGRESS ) + "/" + extras.getInt( Notification.EXTRA_PROGRESS_MAX );
        }
        // Only changes are logged, so repeated checks with the same state stay silent.
        if( !now.equals( notification ) )
        {
            notification = now;
            log( "NOTIFICATION " + now );
        }
    }

    private static String describe( Intent intent )
    {
        // Keeps only the text after the last dot, so an action ending in "broadcast.DOWNLOADED"
        // prints as "DOWNLOADED".
        StringBuilder line = new StringBuilder( intent.getAction().replaceAll( ".*\\.", "" ) );
        Bundle extras = intent.getExtras();
        // Keys are sorted so the line is the same on every run; a key "a.b.URI" prints as "URI".
        for( String key : extras == null ? new TreeSet<String>() : new TreeSet<>( extras.keySet() ) )
        {
            line.append( ' ' ).append( key.replaceAll( ".*\\.", "" ) ).append( '=' ).append( extras.get( key ) );
        }
        return line.toString();
    }

    void log( String line )
    {
        events.add( line );
        if( print )
        {
            System.out.println( line );
        }
    }
}
