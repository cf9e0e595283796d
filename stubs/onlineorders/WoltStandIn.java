package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for Wolt's merchant API (merchant-api.wolt.com), as WoltDataHandler uses it:
 * - the order resource it fetches when a "WoltOrderNotice" arrives through the host link:
 *   GET /v2/orders/{id} with the venue key in WOLT-API-KEY (notice() gives the notice to pass
 *   to core.woltOrderNotice);
 * - with UseOldApi=true, the purchases list it polls: GET {Url}?start_time=..&end_time=..
 *   &statuses=.. or ?last_modified_at=.., with "Authorization: Bearer {Token}" (Url setting:
 *   getUrl() + "/v2/purchases").
 * Wolt is paid on the platform, so every order comes with its price. WoltDataHandler sends no
 * status back; setStatus("rejected") makes the next poll reject the order in the POS.
 */
public class WoltStandIn extends PlatformStandIn {
    String apiKey;

    /** apiKey is the venue key (the handler's Token, and the WoltId of the notices). */
    public WoltStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Puts a paid take-away order of one item; returns its order number ("Wolt n" in the POS). */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        int n = orders.size() + 1;
        JSONObject order = new JSONObject();
        order.put("id", "wolt-order-" + n);
        order.put("order_number", "" + (100 + n));
        order.put("order_status", "production");
        order.put("created_at", now("yyyy-MM-dd'T'HH:mm:ss'.000Z'"));
        order.put("consumer_name", customer);
        order.put("pos_id", itemCode);
        order.put("name", itemName);
        order.put("amount", cents(price));
        order.put("count", quantity);
        orders.add(order);
        return order.getString("order_number");
    }

    /** The platform's status of an order: "production" until setStatus changes it. */
    public synchronized String getStatus(String orderNumber) throws Exception {
        JSONObject order = find("order_number", orderNumber);
        return (order == null) ? null : order.getString("order_status");
    }

    public synchronized void setStatus(String orderNumber, String status) throws Exception {
        find("order_number", orderNumber).put("order_status", status);
    }

    /** The host link's "WoltOrderNotice" message for an order. */
    public synchronized String notice(String orderNumber) throws Exception {
        JSONObject order = find("order_number", orderNumber);
        JSONObject resource = new JSONObject();
        resource.put("id", order.getString("id"));
        resource.put("resource_url", getUrl() + "/v2/orders/" + order.getString("id"));
        JSONObject data = new JSONObject();
        data.put("order", resource);
        return "<WoltId>" + apiKey + "</WoltId><Data>" + data.toString() + "</Data>";
    }

    JSONObject find(String key, String value) throws Exception {
        for (int i = 0; i < orders.size(); i++) {
            JSONObject order = (JSONObject) orders.get(i);
            if (order.getString(key).equals(value)) {
                return order;
            }
        }
        return null;
    }

    static JSONObject amount(int cents) throws Exception {
        JSONObject amount = new JSONObject();
        amount.put("amount", cents);
        return amount;
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        if (path.startsWith("/v2/orders/")) {
            JSONObject order = find("id", path.substring("/v2/orders/".length()));
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("WOLT-API-KEY"))) {
                status = 401;
                return "{\"message\":\"Unauthorized\"}";
            }
            if (order == null) {
                status = 404;
                return "{\"message\":\"Not found\"}";
            }
            return venueOrder(order).toString();
        }
        if (path.endsWith("/purchases")) {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                return "{\"message\":\"Unauthorized\"}";
            }
            String statuses = (String) query.get("statuses");
            JSONArray purchases = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = (JSONObject) orders.get(i);
                if (statuses == null || ("," + statuses + ",").contains("," + order.getString("order_status") + ",")) {
                    purchases.put(purchase(order));
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("purchases", purchases);
            return reply.toString();
        }
        status = 404;
        return "{\"message\":\"Not found\"}";
    }

    JSONObject common(JSONObject order) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", order.getString("id"));
        json.put("order_number", order.getString("order_number"));
        json.put("order_status", order.getString("order_status"));
        json.put("created_at", order.getString("created_at"));
        json.put("consumer_name", order.getString("consumer_name"));
        JSONObject delivery = new JSONObject();
        delivery.put("type", "takeaway");
        json.put("delivery", delivery);
        return json;
    }

    /** A purchase of the purchases list (the old API). */
    JSONObject purchase(JSONObject order) throws Exception {
        JSONObject json = common(order);
        JSONObject item = new JSONObject();
        item.put("pos_id", order.getString("pos_id"));
        item.put("name", order.getString("name"));
        item.put("base_price", amount(order.getInt("amount")));
        item.put("count", order.getInt("count"));
        item.put("options", new JSONArray());
        json.put("items", new JSONArray().put(item));
        json.put("price", amount(order.getInt("amount") * order.getInt("count")));
        return json;
    }

    /** The order resource (the v2 API). */
    JSONObject venueOrder(JSONObject order) throws Exception {
        JSONObject json = common(order);
        int total = order.getInt("amount") * order.getInt("count");
        JSONObject breakdown = new JSONObject();
        breakdown.put("base_price_before_discounts", amount(order.getInt("amount")));
        JSONObject itemPrice = new JSONObject();
        itemPrice.put("base_price", amount(order.getInt("amount")));
        itemPrice.put("total", amount(total));
        itemPrice.put("price_breakdown", breakdown);
        JSONObject item = new JSONObject();
        item.put("pos_id", order.getString("pos_id"));
        item.put("name", order.getString("name"));
        item.put("item_price", itemPrice);
        item.put("count", order.getInt("count"));
        item.put("options", new JSONArray());
        json.put("items", new JSONArray().put(item));
        JSONObject discounts = new JSONObject();
        discounts.put("total_discounts", amount(0));
        JSONObject basket = new JSONObject();
        basket.put("price_breakdown", discounts);
        basket.put("total", amount(total));
        json.put("basket_price", basket);
        return json;
    }
}
