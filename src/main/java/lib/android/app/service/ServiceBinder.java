/*
 * Returns the Service that created it, so a client bound in the same process can call the
 * service's methods directly. This works only in the same process, because the Java object itself
 * does not cross a process boundary.
 */
package lib.android.app.service;

import android.app.Service;
import android.os.Binder;

/**
 * A binder that hands a local client the service itself.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
