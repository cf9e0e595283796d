package DraneRel;

import MilaRa.ServerCore;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.robolectric.RuntimeEnvironment;

/**
 * Opens the data module on a new database of a region, for the data layer's tests. The core it is
 * given answers only what the data module asks of a core at its start (context, country) and
 * keeps every exception that is raised to it.
 */
public class TestDatabase {
    public static Vector<Exception> raised = new Vector<Exception>();

    public static POSDataSQLite open(String country) throws Exception {
        raised.clear();
        ServerCore core = (ServerCore) Proxy.newProxyInstance(ServerCore.class.getClassLoader(),
                new Class[] { ServerCore.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceContext": return RuntimeEnvironment.getApplication();
                        case "getCountry": return country;
                        case "getLiteral": return args[0];
                        case "raiseException": raised.add((Exception) args[0]); ((Exception) args[0]).printStackTrace(); return null;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class || type == long.class || type == double.class) return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0.0;
                    return null;
                });
        POSDataSQLite data = (POSDataSQLite) Class.forName("DraneRel.POSDataSQLite").getDeclaredConstructor().newInstance();
        data.initialize(core, new Hashtable());
        return data;
    }
}
