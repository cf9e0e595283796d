package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for Pluxee's Cibus merchant API (https://api.merchants.pluxee.co.il/api/a.py), as
 * CibusDataHandler uses it: one endpoint taking JSON POSTs whose "type" is rest_contact_login
 * (gives a token), rp_init (the reject codes), get_packages (the packages in a status, their
 * orders expanded) or set_package (records the status the POS sends for a package). A wrong token
 * is answered with code 171. The handler's Url setting is getUrl() + "/api/a.py". Cibus orders
 * are paid on the platform.
 */
public class CibusStandIn extends PlatformStandIn {
    String user;
    String password;
    String token = "";

    public CibusStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Puts an open package (status 1) with one pick-up order of one item; returns the package id.
     * In the POS the order id is "{order id} | {package id}".
     */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        int n = orders.size() + 1;
        JSONObject element = new JSONObject();
        element.put("dishMakat", itemCode);
        element.put("dishName", itemName);
        element.put("dishPrice", price);
        element.put("dishQuantity", quantity);
        element.put("sideDishGroups", new JSONArray());
        JSONObject order = new JSONObject();
        order.put("ID", 900 + n);
        order.put("requestedElements", new JSONArray().put(element));
        order.put("userName", customer);
        order.put("userPhone", customer);
        order.put("price", price * quantity);
        order.put("userSCard", "" + (4000 + n));
        JSONObject pkg = new JSONObject();
        pkg.put("ID", 300 + n);
        pkg.put("status", 1);
        pkg.put("creationTime", now("yyyy-MM-dd'T'HH:mm:ss"));
        pkg.put("toTime", "");
        pkg.put("order_type", 2);
        pkg.put("cmpName", "");
        pkg.put("RestName", "");
        pkg.put("orders", new JSONArray().put(order));
        orders.add(pkg);
        return "" + pkg.getInt("ID");
    }

    /** The package's status: 1 (open) until the POS sends another. */
    public synchronized int getStatus(String packageId) throws Exception {
        JSONObject pkg = find(packageId);
        return (pkg == null) ? -1 : pkg.getInt("status");
    }

    JSONObject find(String packageId) throws Exception {
        for (int i = 0; i < orders.size(); i++) {
            JSONObject pkg = (JSONObject) orders.get(i);
            if (("" + pkg.getInt("ID")).equals(packageId)) {
                return pkg;
            }
        }
        return null;
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String type = request.optString("type");
        JSONObject reply = new JSONObject();
        if (type.equals("rest_contact_login")) {
            if (user.equals(request.optString("user_login_name")) && password.equals(request.optString("user_login_pswd"))) {
                token = "cibus-token-" + System.currentTimeMillis();
                reply.put("msg", "ok");
                reply.put("token", token);
            } else {
                reply.put("code", 310);
                reply.put("msg", "Wrong user name or password");
            }
            return reply.toString();
        }
        if (token.isEmpty() || !token.equals(request.optString("token"))) {
            reply.put("code", 171);
            reply.put("msg", "Token expired");
            return reply.toString();
        }
        if (type.equals("rp_init")) {
            JSONObject reject = new JSONObject();
            reject.put("type", "auth_reject");
            reject.put("code_list", new JSONArray().put(310));
            JSONObject config = new JSONObject();
            config.put("error_types", new JSONArray().put(reject));
            reply.put("msg", "ok");
            reply.put("init_cfg_dict", config);
            return reply.toString();
        }
        if (type.equals("get_packages")) {
            JSONArray packages = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject pkg = (JSONObject) orders.get(i);
                if (("" + pkg.getInt("status")).equals(request.optString("status"))) {
                    packages.put(pkg);
                }
            }
            reply.put("msg", "OK");
            reply.put("packages", packages);
            return reply.toString();
        }
        if (type.equals("set_package")) {
            JSONObject pkg = find(request.optString("package_id"));
            if (pkg == null) {
                reply.put("code", 404);
                reply.put("msg", "Unknown package");
                return reply.toString();
            }
            pkg.put("status", request.getInt("status"));
            reply.put("msg", "OK");
            return reply.toString();
        }
        reply.put("code", 400);
        reply.put("msg", "Unknown type");
        return reply.toString();
    }
}
