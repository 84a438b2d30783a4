package renlevo.dutacristian;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services return from onBind. A screen casts the IBinder it is
 * handed to this class and reads the service from serviceReference, which holds it weakly so that
 * a leaked binder does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {

    public final WeakReference<? extends Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
