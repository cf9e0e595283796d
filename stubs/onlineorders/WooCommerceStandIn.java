package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for a WooCommerce shop's REST API ({SiteUrl}/wp-json/wc/v3/), as
 * WooCommerceDataHandler uses it: GET orders?modified_after=..&status=.. lists the shop's orders
 * in those statuses (all of them without a status filter), with the key and secret in Basic
 * authorization (a wrong pair gets 401). SiteUrl is getUrl(). WooCommerceDataHandler sends no
 * status back.
 */
public class WooCommerceStandIn extends PlatformStandIn {
    String authorization;
    /** The payment method of the next orders put: "cod" leaves them open, any other pays them. */
    public String paymentMethod = "cod";

    public WooCommerceStandIn(String apiKey, String apiSecret) {
        authorization = "Basic " + Base64.encodeToString((apiKey + ":" + apiSecret).getBytes(), Base64.NO_WRAP);
    }

    /** Puts a processing pick-up order of one item; returns its number ("WC" + number in the POS). */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        int n = orders.size() + 1;
        JSONObject line = new JSONObject();
        line.put("id", n);
        line.put("sku", itemCode);
        line.put("name", itemName);
        line.put("product_id", n);
        line.put("quantity", quantity);
        line.put("price", price);
        line.put("subtotal", price * quantity);
        line.put("total", price * quantity);
        line.put("total_tax", 0);
        line.put("meta_data", new JSONArray());
        JSONObject shipping = new JSONObject();
        shipping.put("first_name", customer);
        shipping.put("last_name", "");
        shipping.put("company", "");
        JSONObject billing = new JSONObject();
        billing.put("email", "");
        billing.put("phone", customer);
        JSONObject pickup = new JSONObject();
        pickup.put("method_id", "local_pickup");
        pickup.put("method_title", "Local pickup");
        pickup.put("total", 0);
        pickup.put("total_tax", 0);
        JSONObject order = new JSONObject();
        order.put("id", n);
        order.put("number", "" + (200 + n));
        order.put("status", "processing");
        order.put("date_created", now("yyyy-MM-dd'T'HH:mm:ss"));
        order.put("line_items", new JSONArray().put(line));
        order.put("shipping", shipping);
        order.put("billing", billing);
        order.put("shipping_lines", new JSONArray().put(pickup));
        order.put("fee_lines", new JSONArray());
        order.put("payment_method", paymentMethod);
        order.put("total", price * quantity);
        orders.add(order);
        return order.getString("number");
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            return "{\"code\":\"woocommerce_rest_cannot_view\"}";
        }
        if (path.equals("/wp-json/wc/v3/orders")) {
            String statuses = (String) query.get("status");
            JSONArray list = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = (JSONObject) orders.get(i);
                if (statuses == null || ("," + statuses + ",").contains("," + order.getString("status") + ",")) {
                    list.put(order);
                }
            }
            return list.toString();
        }
        status = 404;
        return "{\"code\":\"rest_no_route\"}";
    }
}
