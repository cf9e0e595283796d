package onlineorders;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for 10bis' restaurant service (https://www.10bis.co.il/api/reshome/v2/reshomeservice.svc),
 * as TenBisDataHandler uses it, every value in the path:
 * GET login/{user}/{password}/{merchantId}/{requestId} gives a token;
 * GET GetTodaysOrders/{token}/{status}/{requestId} lists today's orders in that status;
 * GET GetSingleOrder/{orderId}/{token}/{requestId} gives one order;
 * POST ChangeStandardOrderStatusAndSetMetadata/{orderId}/{status}/{token}/{requestId} records the
 * status the POS sends (the order leaves "Pending").
 * Replies echo the RequestId and carry Success. The handler's Url setting is
 * getUrl() + "/reshomeservice.svc". Pool orders are not held here.
 */
public class TenBisStandIn extends PlatformStandIn {
    String user;
    String password;
    String merchantId;
    String token = "";
    /** The payment of the next orders put: 3 leaves them open, 4 pays them with the TenBis card. */
    public int paymentMethod = 3;

    public TenBisStandIn(String user, String password, String merchantId) {
        this.user = user;
        this.password = password;
        this.merchantId = merchantId;
    }

    /** Puts a pick-up order of one item; returns its order id (the POS order id). */
    public synchronized String putOrder(String customer, String itemCode, String itemName, double price, int quantity) throws Exception {
        long id = 5000 + orders.size() + 1;
        JSONObject dish = new JSONObject();
        dish.put("CatalogId", itemCode);
        dish.put("DishName", itemName);
        dish.put("DishPrice", price);
        dish.put("Quantity", quantity);
        dish.put("Choices", new JSONArray());
        JSONObject entered = new JSONObject();
        entered.put("localDateTime", now("dd/MM/yyyy HH:mm"));
        JSONObject times = new JSONObject();
        times.put("entered", entered);
        JSONObject orderUser = new JSONObject();
        orderUser.put("ID", id);
        orderUser.put("FirstName", customer);
        orderUser.put("LastName", "");
        orderUser.put("Email", "");
        orderUser.put("CellPhone", customer);
        orderUser.put("CompanyName", "");
        JSONObject company = new JSONObject();
        company.put("Name", "");
        JSONObject payment = new JSONObject();
        payment.put("PaymentMethod", paymentMethod);
        payment.put("Sum", price * quantity);
        JSONObject billing = new JSONObject();
        billing.put("BillingLines", new JSONArray());
        billing.put("DiscountBillingLines", new JSONArray());
        billing.put("PaymentInfo", new JSONArray().put(payment));
        JSONObject order = new JSONObject();
        order.put("OrderId", id);
        order.put("Status", "Pending");
        order.put("dishList", new JSONArray().put(dish));
        order.put("Times", times);
        order.put("user", orderUser);
        order.put("company", company);
        order.put("DeliveryMethod", 2);
        order.put("BillingInfo", billing);
        orders.add(order);
        return "" + id;
    }

    /** The order's status: "Pending" until the POS sends one (e.g. "InProcess"). */
    public synchronized String getStatus(String orderId) throws Exception {
        JSONObject order = find(orderId);
        return (order == null) ? null : order.getString("Status");
    }

    JSONObject find(String orderId) throws Exception {
        for (int i = 0; i < orders.size(); i++) {
            JSONObject order = (JSONObject) orders.get(i);
            if (("" + order.getLong("OrderId")).equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    JSONObject reply(String requestId, boolean success, String error) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("RequestId", requestId);
        reply.put("Success", success);
        if (!success) {
            JSONObject e = new JSONObject();
            e.put("ErrorCode", "1");
            e.put("ErrorDesc", error);
            reply.put("Errors", new JSONArray().put(e));
        }
        return reply;
    }

    protected String answer(HttpExchange exchange, String path, Hashtable query, String body) throws Exception {
        String[] parts = path.split("/");
        int op = parts.length;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("login") || parts[i].startsWith("Get") || parts[i].startsWith("Change")) {
                op = i;
                break;
            }
        }
        String[] args = new String[Math.max(0, parts.length - op - 1)];
        System.arraycopy(parts, Math.min(op + 1, parts.length), args, 0, args.length);
        String name = (op < parts.length) ? parts[op] : "";

        if (name.equals("login") && args.length == 4) {
            if (args[0].equals(user) && args[1].equals(password) && args[2].equals(merchantId)) {
                token = "tenbis-token-" + System.currentTimeMillis();
                JSONObject data = new JSONObject();
                data.put("Token", token);
                return reply(args[3], true, null).put("Data", data).toString();
            }
            return reply(args[3], false, "Login failed").toString();
        }
        if (name.equals("GetTodaysOrders") && args.length == 3) {
            if (token.isEmpty() || !args[0].equals(token)) {
                return reply(args[2], false, "Invalid token").toString();
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < orders.size(); i++) {
                JSONObject order = (JSONObject) orders.get(i);
                if (order.getString("Status").equals(args[1])) {
                    JSONObject entry = new JSONObject();
                    entry.put("OrderID", order.getLong("OrderId"));
                    entry.put("PoolID", 0);
                    list.put(entry);
                }
            }
            return reply(args[2], true, null).put("Data", list).toString();
        }
        if (name.equals("GetSingleOrder") && args.length == 3) {
            JSONObject order = find(args[0]);
            if (token.isEmpty() || !args[1].equals(token) || order == null) {
                return reply(args[2], false, (order == null) ? "Unknown order" : "Invalid token").toString();
            }
            JSONObject data = new JSONObject();
            data.put("Order", order);
            return reply(args[2], true, null).put("Data", data).toString();
        }
        if (name.equals("ChangeStandardOrderStatusAndSetMetadata") && args.length == 4) {
            JSONObject order = find(args[0]);
            if (token.isEmpty() || !args[2].equals(token) || order == null || args[1].isEmpty()) {
                return reply(args[3], false, (order == null) ? "Unknown order" : "Invalid token or status").toString();
            }
            order.put("Status", args[1]);
            return reply(args[3], true, null).toString();
        }
        status = 404;
        return "{\"Success\":false}";
    }
}
