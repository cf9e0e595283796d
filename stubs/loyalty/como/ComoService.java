/*
 * Stand-in for the Como loyalty API that DraneRen.ComoLoyaltyHandler posts to:
 * https://<ApiHost>/alpha/api/<Method>?...&api-key=<merchant> for GetMemberDetails, GetMemberBenefits,
 * SubmitPurchase, Redeem, PayWithBudget, CancelBudgetPayment and CancelPurchase, and
 * https://<RegistrationHost>/registration/submit (the handler's ApiHost and RegistrationHost
 * settings point both at getHost()). Bodies are JSON as the handler writes it (its stray and missing
 * commas are forgiven); replies are compact JSON with "Result":"Y" or "N" plus ErrorMessage, read by
 * the handler's text search; amounts are in hundredths, as the handler sends them.
 * It keeps the club's members (phone -> names, email, Points, BudgetWeighted and gift Assets),
 * purchases and budget payments: a purchase earns its member one point per unit of its TotalSum
 * and a tenth of it as budget, registers an unknown phone (auto-registration) and uses up the gifts
 * it redeems; CancelPurchase takes all that back. PayWithBudget charges up to the member's budget.
 * A gift is offered (GetMemberBenefits, Redeem) when its item is in the basket, as a discount of that
 * line's price (Sum in currency units, the line's LineDiscount in hundredths, as the handler reads them). Served over TLS with standins.LocalTls's certificate,
 * which this process trusts.
 */
package loyalty.como;

import standins.LocalTls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ComoService {
    private final String apiKey;
    private HttpsServer server;
    // phone -> member JSONObject (FirstName, LastName, Email, PhoneNumber, Points, BudgetWeighted, CreatedOn, Assets)
    private final Hashtable members = new Hashtable();
    // confirmation -> {Phone, Points, Budget, Assets (keys used), Cancelled, Request}
    private final Hashtable purchases = new Hashtable();
    // payment id -> {Phone, Charge, Cancelled}
    private final Hashtable payments = new Hashtable();
    // each call as String[] {method, body}, oldest first
    private final Vector received = new Vector();
    private int next = 1;

    public ComoService(String apiKey) {
        this.apiKey = apiKey;
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        server.createContext("/alpha/api/", this::handle);
        server.createContext("/registration/submit", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, the value for the handler's ApiHost and RegistrationHost settings. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addMember(String phone, String firstName, String lastName, String email) throws Exception {
        members.put(phone, newMember(phone, firstName, lastName, email));
    }

    /** Gives the member a gift: its item, free of charge, when redeemed. */
    public synchronized void addGift(String phone, String key, String name, String itemCode) throws Exception {
        member(phone).getJSONArray("Assets").put(new JSONObject().put("Key", key).put("Name", name)
                .put("Description", itemCode).put("ItemCode", itemCode).put("Redeemable", "Y"));
    }

    /** The member as kept (Points and BudgetWeighted in hundredths), or null. */
    public synchronized JSONObject getMember(String phone) {
        return (JSONObject) members.get(phone);
    }

    public synchronized Hashtable getPurchases() {
        return new Hashtable(purchases);
    }

    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    private JSONObject newMember(String phone, String firstName, String lastName, String email) throws Exception {
        String now = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss").format(new Date());
        return new JSONObject().put("FirstName", firstName).put("LastName", lastName).put("Email", email)
                .put("PhoneNumber", phone).put("Points", 0L).put("BudgetWeighted", 0L).put("CreatedOn", now)
                .put("Assets", new JSONArray());
    }

    private JSONObject member(String phone) {
        return (JSONObject) members.get(phone);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String query = exchange.getRequestURI().getQuery();
            String key = query != null && query.contains("api-key=") ? query.substring(query.indexOf("api-key=") + 8) : "";
            JSONObject reply;
            synchronized (this) {
                received.add(new String[] {method, body});
                // the handler's JSON: commas missing between objects, stray ones before a closing bracket
                JSONObject request = new JSONObject(body.replaceAll("\\}\\s*\\{", "},{").replaceAll(",\\s*([\\]}])", "$1"));
                if (!apiKey.equals(key))
                    reply = refuse("Invalid api-key");
                else
                    reply = answer(method, request);
            }
            byte[] bytes = reply.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("Result", "N").put("ErrorMessage", message);
    }

    private String phoneOf(JSONObject request) throws Exception {
        JSONArray customers = request.optJSONArray("Customers");
        return customers == null || customers.length() == 0 ? "" : customers.getJSONObject(0).optString("PhoneNumber");
    }

    private long hundredths(JSONObject o, String name) {
        String value = o.optString(name, "0");
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private JSONObject answer(String method, JSONObject request) throws Exception {
        if (method.equals("submit")) {
            String phone = request.optString("Phone");
            if (members.containsKey(phone))
                return new JSONObject().put("Status", "409").put("ErrorMessage", "Member already registered");
            members.put(phone, newMember(phone, request.optString("FirstName"), request.optString("LastName"), request.optString("Email")));
            return new JSONObject().put("Status", "201");
        }
        String phone = phoneOf(request);
        JSONObject member = member(phone);
        if (method.equals("GetMemberDetails")) {
            if (member == null && request.optJSONArray("Customers") != null) {
                String email = request.getJSONArray("Customers").getJSONObject(0).optString("Email", null);
                for (Object m : members.values())
                    if (email != null && email.equalsIgnoreCase(((JSONObject) m).optString("Email")))
                        member = (JSONObject) m;
            }
            if (member == null)
                return refuse("Member not found");
            return new JSONObject().put("Result", "Y").put("Membership", new JSONArray().put(member));
        }
        if (method.equals("GetMemberBenefits") || method.equals("Redeem")) {
            if (member == null)
                return refuse("Member not found");
            Vector keys = new Vector();
            JSONArray redeem = request.optJSONArray("RedeemItems");
            for (int i = 0; redeem != null && i < redeem.length(); i++)
                keys.add(redeem.getJSONObject(i).optString("AssetKey", redeem.getJSONObject(i).optString("RedeemCode")));
            return offer(member, request.optJSONArray("Items"), method.equals("Redeem") ? keys : null);
        }
        if (method.equals("SubmitPurchase")) {
            if (member == null && !phone.isEmpty()) {
                member = newMember(phone, "", "", "");
                members.put(phone, member);
            }
            long total = hundredths(request, "TotalSum");
            JSONObject purchase = new JSONObject().put("Phone", phone).put("Points", member == null ? 0 : total)
                    .put("Budget", member == null ? 0 : total / 10).put("Assets", new JSONArray()).put("Cancelled", false)
                    .put("Request", request);
            JSONArray redeem = request.optJSONArray("RedeemItems");
            for (int i = 0; redeem != null && i < redeem.length(); i++) {
                JSONObject asset = asset(member, redeem.getJSONObject(i).optString("AssetKey", redeem.getJSONObject(i).optString("RedeemCode")));
                if (asset == null)
                    return refuse("Gift not found");
                asset.put("Redeemable", "N");
                purchase.getJSONArray("Assets").put(asset.getString("Key"));
            }
            if (member != null)
                add(member, purchase.getLong("Points"), purchase.getLong("Budget"));
            String confirmation = "C" + next++;
            purchases.put(confirmation, purchase);
            return new JSONObject().put("Result", "Y").put("Confirmation", confirmation).put("ExpectedTotalSum", "" + total);
        }
        if (method.equals("CancelPurchase")) {
            JSONObject purchase = (JSONObject) purchases.get(request.optString("Confirmation"));
            if (purchase == null || purchase.getBoolean("Cancelled"))
                return refuse("Purchase not found");
            purchase.put("Cancelled", true);
            member = member(purchase.getString("Phone"));
            if (member != null) {
                add(member, -purchase.getLong("Points"), -purchase.getLong("Budget"));
                JSONArray used = purchase.getJSONArray("Assets");
                for (int i = 0; i < used.length(); i++)
                    asset(member, used.getString(i)).put("Redeemable", "Y");
            }
            return new JSONObject().put("Result", "Y");
        }
        if (method.equals("PayWithBudget")) {
            if (member == null)
                return refuse("Member not found");
            long charge = Math.min(hundredths(request, "TotalSum"), member.getLong("BudgetWeighted"));
            if (charge <= 0)
                return refuse("Not enough budget");
            add(member, 0, -charge);
            String id = "P" + next++;
            payments.put(id, new JSONObject().put("Phone", phone).put("Charge", charge).put("Cancelled", false));
            return new JSONObject().put("Result", "Y").put("ActualCharge", "" + charge).put("PaymentUID", id);
        }
        if (method.equals("CancelBudgetPayment")) {
            JSONObject payment = (JSONObject) payments.get(request.optString("PaymentUID"));
            if (payment == null || payment.getBoolean("Cancelled"))
                return refuse("Payment not found");
            payment.put("Cancelled", true);
            add(member(payment.getString("Phone")), 0, payment.getLong("Charge"));
            return new JSONObject().put("Result", "Y");
        }
        return refuse("Unknown method " + method);
    }

    private void add(JSONObject member, long points, long budget) throws Exception {
        member.put("Points", member.getLong("Points") + points);
        member.put("BudgetWeighted", member.getLong("BudgetWeighted") + budget);
    }

    private JSONObject asset(JSONObject member, String key) throws Exception {
        JSONArray assets = member == null ? new JSONArray() : member.getJSONArray("Assets");
        for (int i = 0; i < assets.length(); i++)
            if (assets.getJSONObject(i).getString("Key").equals(key))
                return assets.getJSONObject(i);
        return null;
    }

    /**
     * The gifts of the member whose item is in the basket (only those named in keys, when given),
     * each as a discount of that line's price.
     */
    private JSONObject offer(JSONObject member, JSONArray items, Vector keys) throws Exception {
        JSONArray discounts = new JSONArray();
        JSONArray assets = member.getJSONArray("Assets");
        for (int a = 0; a < assets.length(); a++) {
            JSONObject asset = assets.getJSONObject(a);
            if (!asset.getString("Redeemable").equals("Y") || (keys != null && !keys.contains(asset.getString("Key"))))
                continue;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!item.optString("ItemCode").equals(asset.getString("ItemCode")))
                    continue;
                long price = hundredths(item, "Price");
                discounts.put(new JSONObject().put("Description", asset.getString("Name")).put("Sum", price / 100.0)
                        .put("ExtendedDiscount", new JSONArray().put(new JSONObject().put("LineID", item.optString("LineID", "" + i))
                                .put("ItemCode", asset.getString("ItemCode")).put("LineDiscount", -price))));
                break;
            }
        }
        if (keys != null && discounts.length() == 0)
            return refuse("Gift not found");
        return new JSONObject().put("Result", "Y").put("Discounts", discounts);
    }
}
