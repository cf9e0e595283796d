package MilaRa;

import android.content.Context;

/**
 * The core's calls that go to the registered handlers: cards and terminals, loyalty, printing, e-mail and
 * SMS, accounting integrators, the cloud, taxes and the licence.
 */
public abstract class ZenveRelCoreHandlers extends ZenveRelCoreModules {

    public ZenveRelCoreHandlers(Context serviceContext) {
        super(serviceContext);
    }
}
