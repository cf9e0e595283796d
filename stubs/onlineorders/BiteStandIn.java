package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for Bite's cash-register API (https://api.bite-tech.co.il/AccuposCashregister/), as
 * BiteDataHandler uses it: GET getOpenOrders?restId=..&posId=.. gives {"purchases":[..]} of the
 * orders not yet accepted, GET setOrderStatus?restId=..&posId=..&orderId=..&status=.. records the
 * status. The handler's Url setting is getUrl() + "/AccuposCashregister/". A wrong restId or
 * posId is refused (403).
 */
public class BiteStandIn extends PlatformStandIn {
    String restId;
    String posId;
    /** The payment of the next orders put: pay code "CS" unpaid leaves them open. */
    public String payCode = "CS";
    public boolean paid = false;
    Hashtable statuses = new Hashtable();

    public BiteStandIn(String restId, String posId) {
        this.restId = restId;
        this.posId = posId;
    }

    /** Puts a take-away order of one item; returns its order number (the POS order id). */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        String number = "" + (7000 + orders.size() + 1);
        JSONObject delivery = new JSONObject();
        delivery.put("type", "takeaway");
        JSONObject basePrice = new JSONObject();
        basePrice.put("amount", cents(price));
        JSONObject item = new JSONObject();
        item.put("pos_id", itemCode);
        item.put("name", itemName);
        item.put("base_price", basePrice);
        item.put("count", quantity);
        item.put("options", new JSONArray());
        JSONObject payment = new JSONObject();
        payment.put("paid", paid);
        payment.put("amount", cents(price) * quantity);
        payment.put("pay_code", payCode);
        JSONObject order = new JSONObject();
        order.put("order_number", number);
        order.put("created_at", now("yyyy-MM-dd'T'HH:mm:ss"));
        order.put("delivery", delivery);
        order.put("consumer_name", customer);
        order.put("customer_phone", customer);
        order.put("delivery_address", new JSONObject());
        order.put("items", new JSONArray().put(item));
        order.put("payments", new JSONArray().put(payment));
        orders.add(order);
        return number;
    }

    /** The last status the POS sent for an order, or null. */
    public synchronized String getStatus(String orderNumber) {
        return (String) statuses.get(orderNumber);
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        if (!restId.equals(query.get("restId")) || !posId.equals(query.get("posId"))) {
            status = 403;
            return "{\"error\":\"Unknown restaurant or POS\"}";
        }
        if (path.endsWith("/getOpenOrders")) {
            JSONArray purchases = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = (JSONObject) orders.get(i);
                if (!statuses.containsKey(order.getString("order_number"))) {
                    purchases.put(order);
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("purchases", purchases);
            return reply.toString();
        }
        if (path.endsWith("/setOrderStatus")) {
            String number = (String) query.get("orderId");
            for (int i = 0; i < orders.size(); i++) {
                if (((JSONObject) orders.get(i)).getString("order_number").equals(number) && query.get("status") != null) {
                    statuses.put(number, query.get("status"));
                    return "{\"status\":\"OK\"}";
                }
            }
            status = 404;
            return "{\"error\":\"Unknown order\"}";
        }
        status = 404;
        return "{\"error\":\"Not found\"}";
    }
}
