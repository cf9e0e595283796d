package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for Click-Eat's POS API (https://{RestId}.click-eat.co.il/accupos/), as
 * ClickEatDataHandler uses it: GET orders?restId=1&posId=1 lists the new orders (a JSON array),
 * GET setOrderStatus?shareToken={id}&status={n} records the status the POS sends and answers OK.
 * The handler's Url setting is getUrl() + "/accupos/". An order stays listed until a status comes
 * back for it.
 */
public class ClickEatStandIn extends PlatformStandIn {
    /** The payment of the next orders put: "cash" leaves them open, "payme" or "tenbis" pay them. */
    public String paymentType = "cash";
    Hashtable statuses = new Hashtable();

    /** Puts a take-away order of one item; returns its id ("ClickEat id" in the POS). */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        int id = 1000 + orders.size() + 1;
        JSONObject contact = new JSONObject();
        contact.put("firstName", customer);
        contact.put("lastName", "");
        contact.put("email", "");
        contact.put("phone", customer);
        JSONObject address = new JSONObject();
        address.put("formatted", "");
        address.put("city", "");
        address.put("street", "");
        address.put("number", "");
        address.put("entrance", JSONObject.NULL);
        address.put("floor", JSONObject.NULL);
        address.put("apt", JSONObject.NULL);
        address.put("comment", "");
        JSONObject item = new JSONObject();
        item.put("id", itemCode);
        item.put("desc", itemName);
        item.put("price", cents(price));
        item.put("count", quantity);
        item.put("discountable", true);
        JSONObject payment = new JSONObject();
        payment.put("type", paymentType);
        payment.put("amount", cents(price) * quantity);
        JSONObject order = new JSONObject();
        order.put("id", id);
        order.put("formatCreateDate", now("yyyy-MM-dd HH:mm:ss"));
        order.put("deliveryType", 1);
        order.put("servingType", 1);
        order.put("branchId", 1);
        order.put("contact", contact);
        order.put("address", address);
        order.put("items", new JSONArray().put(item));
        order.put("payments", new JSONArray().put(payment));
        orders.add(order);
        return "" + id;
    }

    /** The last status the POS sent for an order, or null. */
    public synchronized String getStatus(String id) {
        return (String) statuses.get(id);
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        if (path.endsWith("/orders")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = (JSONObject) orders.get(i);
                if (!statuses.containsKey("" + order.getInt("id"))) {
                    list.put(order);
                }
            }
            return list.toString();
        }
        if (path.endsWith("/setOrderStatus")) {
            String id = (String) query.get("shareToken");
            for (int i = 0; i < orders.size(); i++) {
                if (("" + ((JSONObject) orders.get(i)).getInt("id")).equals(id) && query.get("status") != null) {
                    statuses.put(id, query.get("status"));
                    return "OK";
                }
            }
            return "Unknown order";
        }
        status = 404;
        return "Not found";
    }
}
