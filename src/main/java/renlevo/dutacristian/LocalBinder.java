package renlevo.dutacristian;

import android.app.Service;

/**
 * The binder a bound service of this app returns; a client casts it to ServiceBinder and reads the
 * service from serviceReference.
 */
public class LocalBinder<S extends Service> extends ServiceBinder {

    public LocalBinder(S service) {
        super(service);
    }
}
