package MilaRa;

import android.content.Context;

/**
 * The core's order flow and numbering, its caches of the store's lists, and users and their sessions.
 */
public abstract class ZenveRelCoreOrders extends ZenveRelCoreHandlers {

    public ZenveRelCoreOrders(Context serviceContext) {
        super(serviceContext);
    }
}
