/*
 * Lets a client in the same process reach the service object directly through the binder.
 */
package com.torvalin.lagubapertrisuaka;

import android.os.Binder;

/*
* Binder returned by a service's onBind: a client of the same process gets the service back
*/
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder( T service )
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
