/*
 * Downloads one URL per start intent to a local path. As an IntentService it handles queued
 * intents one at a time on a worker thread. Each download first sends DOWNLOADING, then sends
 * PROGRESS while copying bytes, at most once per interval, and ends with DOWNLOADED or ERROR.
 * Every broadcast is local and carries all of the start intent's extras.
 */
package com.torvalin.lagubapertrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
* Downloads the URL of each start intent to its path, one after another off the main thread.
* Every result broadcast carries the start intent's extras.
*/
public class FileDownloader extends IntentService
{
    private static final String BROADCAST = "com.torvalin.lagubapertrisuaka.FileDownloader.broadcast.";

    // Least time between two PROGRESS broadcasts, as often as the notification shows them
    private static final long PROGRESS_INTERVAL_MS = 500;

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        File toFile = new File( intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH ) );
        // Sent before connecting, so receivers hear of the download even if the connection then
        // fails.
        send( result( intent, "DOWNLOADING" ) );

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL( intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI ) ).openConnection();
            connection.setRequestProperty( "Accept", intent.getStringExtra( "com.torvalin.lagubapertrisuaka.extra.ACCEPT_HEADER" ) );

            int status = connection.getResponseCode();
            // getResponseCode performs the request. Any status outside 200 to 299, such as 404,
            // ends the download before any file is written.
            if( status < 200 || status >= 300 )
            {
                sendError( intent, "HTTP error " + status + " " + connection.getResponseMessage() );
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES );
            if( contentType != null && unacceptableMimeTypes != null &&
                    unacceptableMimeTypes.contains( contentType.split( ";" )[0].trim().toLowerCase( Locale.ROOT ) ) )
            {
                sendError( intent, "Unacceptable content type " + contentType );
                return;
            }

            // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES
            // unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long nextProgressTime = 0;
            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( toFile ) )
            {
                byte[] buffer = new byte[8192];
                for( int count = in.read( buffer ); count >= 0; count = in.read( buffer ) )
                {
                    out.write( buffer, 0, count );
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if( now >= nextProgressTime )
                    {
                        // Example: chunks read at 0, 200 and 600 ms send PROGRESS at 0 and 600 ms.
                        // The last PROGRESS may fall short of the total, which is why DOWNLOADED
                        // is sent after the loop.
                        nextProgressTime = now + PROGRESS_INTERVAL_MS;
                        send( result( intent, "PROGRESS" )
                                .putExtra( "com.torvalin.lagubapertrisuaka.extra.PROGRESS_BYTES", progressBytes )
                                .putExtra( "com.torvalin.lagubapertrisuaka.extra.TOTAL_BYTES", totalBytes ) );
                    }
                }
            }
            send( result( intent, "DOWNLOADED" ) );
        }
        catch( IOException e )
        {
            // Removes the partly written file, so nothing incomplete stays at the path.
            toFile.delete();
            sendError( intent, e.toString() );
        }
        finally
        {
            if( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    private Intent result( Intent startIntent, String name )
    {
        // putExtras copies every extra of the start intent, including the URL and the target path.
        return new Intent( BROADCAST + name ).addCategory( Intent.CATEGORY_DEFAULT ).putExtras( startIntent );
    }

    private void sendError( Intent startIntent, String errorMessage )
    {
        send( result( startIntent, "ERROR" ).putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage ) );
    }

    private void send( Intent broadcast )
    {
        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
