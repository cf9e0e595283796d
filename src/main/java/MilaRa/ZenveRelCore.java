package MilaRa;

import android.content.Context;

/**
 * The server core that the Android service creates with its Context and starts. Its parts, from the
 * bottom: ZenveRelCoreData (calls handed to the data handlers), ZenveRelCoreModules (configuration,
 * module loading and registration, logs), ZenveRelCoreHandlers (calls handed to the other handlers)
 * and ZenveRelCoreOrders (orders, caches, users).
 */
public class ZenveRelCore extends ZenveRelCoreOrders {

    public ZenveRelCore(Context serviceContext) {
        super(serviceContext);
    }
}
