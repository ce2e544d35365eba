/*
 * Reports whether the active network is connected, using a context held in a static field.
 */
package com.torvalin.lagubapertrisuaka;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
* Tells whether the device has a connected network; AudioCacheService sets the context in onCreate
*/
public class ConnectivityUtil
{
    /**
     * Must be set before isConnected is called, because that method reads it without a check.
     */
    static Context context;

    public static boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
