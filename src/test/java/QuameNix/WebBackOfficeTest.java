/*
 * Drives the back office's HTTP routes end to end against a program started fresh for each test.
 * start() boots a US store through TestProgram and registers a session token for the seeded admin
 * user. The helpers post, call, get and upload send requests to the local web port and gather each
 * answer into a Reply. Most tests write through a save or add route, then check the data through a
 * get route, the core, or a generated HTML, Excel or ZIP report; others save orders straight
 * through the core before asking for reports over today's range. Tests that start another store or
 * restart must call logIn() again so the token is known to the new core's web server, and a few
 * drive older page handlers on a loopback socket through answer().
 */
package QuameNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import AlleLix.ZenveRelSocketConnectorTest;
import MelneTro.TimeDetail;
import MilaRa.ZenveRelCore;
import QuameNix.Handlers.EditMultipleItems;
import QuameNix.Handlers.ItemDetail;
import QuameNix.Handlers.ItemList;
import QuameNix.Handlers.SageLiveAuthorization;
import QuameNix.Handlers.SageLiveRequestToken;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.QBOAuth;
import QuasaLix.TaxAuthority;
import QuasaLix.Tender;
import QuasaLix.User;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenverel.mobile.TestProgram;

/**
 * The back office over HTTP, as its browser front end uses it, against the started program: each
 * group of routes writes through its save route and reads the stored data back through its get
 * route (and the core).
 */
@RunWith(RobolectricTestRunner.class)
public class WebBackOfficeTest {
    /**
     * The session token logIn() registers and call() and upload() send with every request; a
     * request carrying another token or none is answered 401 by the session routes.
     */
    public static final String TOKEN = "WEBTESTSESSION0001";
    /**
     * Reassigned by the tests that start an IL store or restart the program, and logIn(),
     * pageForm() and the assertions read this field, so they always act on the latest core.
     */
    ZenveRelCore core;

    /** One answer of the web server. */
    public static class Reply {
        /**
         * The HTTP status code; 400 and above means read() took the error stream instead of the
         * normal one.
         */
        int status;
        /**
         * The Content-Type header as the connection reports it; tests check its prefix, such as
         * text/html or vnd/ms-excel, because a charset may follow.
         */
        String type;
        /**
         * The raw bytes of the answer, empty when the server sent no body; kept as bytes so images
         * and PDF files can be compared exactly.
         */
        byte[] body;

        /**
         * Trimmed, so a trailing newline from the server doesn't break exact comparisons such as
         * "{}" or {"results":[]}.
         */
        public String text() throws Exception {
            return new String(body, "UTF-8").trim();
        }

        /**
         * Throws when the body is not one JSON object, for example an HTML page, which makes a
         * wrong content type fail the test at once.
         */
        JSONObject json() throws Exception {
            return new JSONObject(text());
        }
    }

    /**
     * Runs before each test, so every test starts from a new store with an open admin session.
     */
    @Before
    public void start() throws Exception {
        // The argument is the store's country; the tests of Israeli behaviour start a second store
        // with "IL" instead.
        core = TestProgram.start("US");
        logIn();
    }

    /**
     * Runs after each test, including those that restarted the program or started an IL store, so
     * the next test's start() finds nothing running.
     */
    @After
    public void stop() {
        TestProgram.stop();
    }

    /**
     * The session LoginController opens for the seeded ADMIN user (pass code ApAdmin): the
     * caller's address and a token. /data/log-in itself can't open one here: it decrypts the
     * password with a key the code keeps hidden (a placeholder), so it answers an empty token.
     */
    void logIn() {
        User admin = core.userLogin("ApAdmin");
        ((ZenveRelWebServerNew) core.getWebServer()).addWebManagementUser("/127.0.0.1", TOKEN, admin);
    }

    /** POSTs the pairs (name, value, ...) URL-encoded as a form, as the front end does. */
    static Reply post(String route, String... pairs) throws Exception {
        // Names are written as given and only values are URL-encoded; the loop takes pairs two at
        // a time and drops an odd trailing name. For example ("token", "T", "q", "a & b") gives
        // token=T&q=a+%26+b.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // Every request goes to the loopback address on the port TestProgram opened for the web
        // server.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestProgram.webPort + route).openConnection();
        // A route that never answers fails the test after 30 seconds instead of hanging the run.
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream() is allowed; together with the form
        // content type this is how the server reads the pairs as parameters.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        // Closing the stream finishes the body; read() then asks for the response code, which
        // completes the exchange.
        out.close();
        return read(connection);
    }

    /** A route of the session. */
    public static Reply call(String route, String... pairs) throws Exception {
        String[] all = new String[pairs.length + 2];
        all[0] = "token";
        all[1] = TOKEN;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return post(route, all);
    }

    /** GETs a file the server keeps (a report written by a route). */
    static Reply get(String path) throws Exception {
        // Without setDoOutput the connection sends a GET, so any parameters have to be in the
        // path's query string, as in the customer search test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestProgram.webPort + path).openConnection();
        connection.setReadTimeout(30000);
        return read(connection);
    }

    /**
     * Turns any answer, success or error, into a Reply, so tests can assert on a 401 or 403 status
     * instead of catching an exception.
     */
    static Reply read(HttpURLConnection connection) throws Exception {
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.type = connection.getContentType();
        // For a status of 400 or more getInputStream() would throw, so the error stream is read;
        // it can be null when the server sent no body, which leaves the body empty.
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        reply.body = bytes.toByteArray();
        return reply;
    }

    /**
     * Linear scan that returns the first object whose key, read as text, equals value, or null
     * when none does. Tests assert on null to show that something left a list.
     */
    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // optString gives "" for a missing key, so searching for "" would match the first
            // object that lacks the key.
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * With no token, or an unknown one, a data route is refused 401; check-token still answers
     * JSON with isSessionValid false, and log-out makes the same token stop working.
     */
    @Test
    public void aRequestWithoutTheSessionsTokenIsRefusedAndLogOutEndsTheSession() throws Exception {
        // The body of the 401 is JSON naming INVALID_SESSION, not an empty page, so the front end
        // can recognise an expired session.
        Reply none = post("/data/get-tender-types");
        assertEquals(401, none.status);
        assertEquals("INVALID_SESSION", none.json().getString("error"));
        assertEquals(401, post("/data/get-tender-types", "token", "NOSUCHTOKEN").status);
        assertFalse(post("/data/check-token", "token", "NOSUCHTOKEN").json().getBoolean("isSessionValid"));

        assertTrue(call("/data/check-token").json().getBoolean("isSessionValid"));
        assertEquals(200, call("/data/get-tender-types").status);
        // After log-out the same token, which worked two lines above, is refused.
        assertTrue(call("/data/log-out").json().getBoolean("success"));
        assertEquals(401, call("/data/get-tender-types").status);
    }

    /**
     * An item written through save-items is read back by id, through the core, through the paged
     * search, and through the pickers' filtered search.
     */
    @Test
    public void anItemSavedIsReadBackAndFoundByTheSearch() throws Exception {
        // Prices are sent as strings, as the form sends them; priceLevel2 is used below by the
        // price-level check, and the alternate code must come back in the search.
        Reply saved = call("/data/save-items", "item",
                "{\"id\":\"WEB1\",\"description\":\"Web Widget\",\"price\":\"2.50\",\"priceLevel2\":\"2.10\",\"itemTypeName\":\"\",\"allowDiscount\":true,\"taxable\":true,\"alternativeItemCodes\":[\"WEB1ALT\"]}");
        assertEquals(200, saved.status);
        assertEquals("WEB1", saved.json().getJSONObject("lastSavedItem").getString("id"));

        JSONObject item = call("/data/get-item-by-id", "itemId", "WEB1").json().getJSONArray("results").getJSONObject(0);
        assertEquals("Web Widget", item.getString("description"));
        assertEquals(2.50, item.getDouble("price"), 0.001);
        // Checking through the core as well shows the save reached the store and not only the
        // route's answer.
        Item stored = core.getItemByCode("WEB1");
        assertEquals(2.50, stored.price, 0.001);

        // results: the page of items, then the count of matches.
        JSONArray found = call("/data/search-items", "searchBy", "byIdDescription", "searchText", "widget",
                "showInactiveOnly", "false", "offset", "10", "pageNumber", "1").json().getJSONArray("results");
        // The first element of results is the page array, searched for WEB1 by id; its alternate
        // codes come back as an array equal to the one sent.
        assertEquals("[\"WEB1ALT\"]", find(found.getJSONArray(0), "id", "WEB1").getJSONArray("alternativeItemCodes").toString());
        // In a new store only WEB1 contains "widget", so the count element reports 1.
        assertEquals(1, found.getJSONObject(1).getInt("searchItemsTotal"));

        // The item pickers' search gives a customer the price of the customer's level.
        Customer customer = new Customer();
        // Level 2 has a price on WEB1 (2.10); level 3 below has none, so the base price 2.50 is
        // given.
        customer.priceLevel = 2;
        // The text to find, the current time and the customer are passed; the first match is cast
        // to ItemFiltered to read its price.
        ItemFiltered picked = (ItemFiltered) core.getFilteredItems("widget", System.currentTimeMillis(), customer).get(0);
        assertEquals("WEB1", picked.itemId);
        assertEquals(2.10, picked.price, 0.001);
        // A level the item has no price for leaves the item's price.
        customer.priceLevel = 3;
        picked = (ItemFiltered) core.getFilteredItems("widget", System.currentTimeMillis(), customer).get(0);
        assertEquals(2.50, picked.price, 0.001);
    }

    @Test
    public void aCustomerSavedIsReadBackByCodeAndInTheList() throws Exception {
        // The form sends the customer as get-customer-by-code gives it, with the fields edited.
        JSONObject form = new Customer().toJson();
        // An ampersand in the value checks that encoding holds: post sends it as %26, so it isn't
        // taken for a pair separator and arrives whole.
        form.put("id", "C100");
        form.put("companyName", "Acme & Sons");
        form.put("phone", "555-0100");
        form.put("isActive", true);
        // Checked below through the core as 500, to show a numeric field of the form survives the
        // save.
        form.put("creditLimit", 500);
        Reply saved = call("/data/save-customer", "customer", form.toString());
        assertEquals(200, saved.status);

        JSONObject customer = call("/data/get-customer-by-code", "customerCode", "C100").json().getJSONObject("customer");
        assertEquals("Acme & Sons", customer.getString("companyName"));
        Customer stored = core.getCustomerByCode("C100");
        assertEquals("Acme & Sons", stored.companyName);
        assertEquals(500, stored.creditLimit, 0.001);

        // The search text is lower case while the stored name is capitalised, and the customer is
        // still found.
        JSONArray list = call("/data/get-customers", "searchField", "company", "searchText", "acme",
                "inactiveOnly", "false").json().getJSONArray("results");
        assertNotNull(find(list, "id", "C100"));
        // The same search in a query string: its value keeps the encoded space and ampersand.
        list = get("/data/get-customers?token=" + TOKEN + "&searchField=company&searchText="
                + URLEncoder.encode("Acme & Sons", "UTF-8") + "&inactiveOnly=false").json().getJSONArray("results");
        // Here the value arrived through the query string as Acme+%26+Sons, decoded to the same
        // name.
        assertNotNull(find(list, "id", "C100"));
    }

    @Test
    public void aPosUserSavedLogsInAndIsListed() throws Exception {
        // The user is sent as one JSON field, with originalPosUserId and posUserId both CLERK.
        Reply saved = call("/data/save-pos-user", "originalPosUserId", "CLERK", "user",
                "{\"posUserId\":\"CLERK\",\"passcode\":\"Clerk-2468\",\"userName\":\"Clerk\",\"group\":\"MANAGER\",\"till\":\"100\"}");
        assertTrue(saved.json().getBoolean("success"));

        JSONObject user = find(call("/data/get-pos-users").json().getJSONArray("results"), "id", "CLERK");
        assertEquals("MANAGER", user.getString("group"));
        // Logging in with the passcode sent gives back CLERK, so the passcode was stored in a form
        // the POS login accepts.
        assertEquals("CLERK", core.userLogin("Clerk-2468").id);
        // The till lists the ids of its users as an array.
        JSONArray users = find(call("/data/get-tills").json().getJSONArray("results"), "id", "100").getJSONArray("users");
        // The array's text is used as the failure message, so a missing id shows what the till did
        // list.
        assertTrue(users.toString(), users.toString().contains("\"CLERK\""));
    }

    @Test
    public void taxAuthoritiesAndTaxCodesSavedAreListed() throws Exception {
        // A new store has no tax authority: the list is answered, empty.
        assertEquals(0, call("/data/get-tax-authorities").json().getJSONArray("results").length());
        // Unlike most save routes here, the tax authority's fields are separate form pairs, not
        // one JSON value.
        assertTrue(call("/data/save-tax-authority", "id", "CITY", "rate", "2.5", "taxCode", "CITY",
                "taxAuth", "CITY", "glAccount", "Sales Tax Payable").json().getBoolean("success"));
        // A sales tax code names up to five authorities; the unused ones are sent as empty
        // strings.
        assertTrue(call("/data/save-sales-taxes", "code", "LOCAL", "description", "Local tax",
                "taxAuth1", "CITY", "taxAuth2", "", "taxAuth3", "", "taxAuth4", "", "taxAuth5", "").json().getBoolean("success"));

        JSONObject authority = find(call("/data/get-tax-authorities").json().getJSONArray("results"), "id", "CITY");
        assertEquals(2.5, authority.getDouble("rate"), 0.001);
        // Sales tax codes are keyed by "code" in the list, not by "id".
        JSONObject code = find(call("/data/get-sales-taxes").json().getJSONArray("results"), "code", "LOCAL");
        assertEquals("CITY", code.getString("taxAuth1"));
    }

    /**
     * Units of measure link a pack item to its stocking item; the list answers empty before any
     * exist and finds one by a mixed-case term afterwards.
     */
    @Test
    public void unitsOfMeasureSavedAreListedAndFoundByTheSearch() throws Exception {
        // None yet: the list is answered, empty.
        assertEquals(0, call("/data/get-units-of-measure", "searchTerm", "").json().getJSONArray("results").length());

        // Both items are saved first so the unit below links two existing items: EGG12 is 12 of
        // EGG.
        call("/data/save-items", "item", "{\"id\":\"EGG\",\"description\":\"Egg\",\"price\":\"0.30\",\"itemTypeName\":\"\"}");
        call("/data/save-items", "item", "{\"id\":\"EGG12\",\"description\":\"Dozen Eggs\",\"price\":\"3.20\",\"itemTypeName\":\"\"}");
        // This route nests success inside a results object, unlike the routes that answer it at
        // the top level.
        assertTrue(call("/data/save-units-of-measure", "unitsOfMeasure", "{\"code\":\"EGG12\",\"stockingItem\":\"EGG\",\"quantity\":12}")
                .json().getJSONObject("results").getBoolean("success"));
        // The search ignores case, as typed.
        JSONArray found = call("/data/get-units-of-measure", "searchTerm", "Dozen").json().getJSONArray("results");
        assertEquals(1, found.length());
        // The quantity sits inside a unit_of_measure object of each result, not on the result
        // itself.
        assertEquals(12, found.getJSONObject(0).getJSONObject("unit_of_measure").getDouble("quantity"), 0.001);
    }

    @Test
    public void aTenderTypeAddedIsListed() throws Exception {
        // isAdd marks the tender as new; the name and GL account are read back from the list
        // below.
        Reply saved = call("/data/save-tender-type", "tenderType",
                "{\"id\":\"GC\",\"buttonText\":\"Gift\",\"tenderName\":\"Gift Certificate\",\"paymentType\":\"P\",\"maxChange\":0,\"openCash\":false,\"glAccount\":\"Gift Liability\",\"conversionRate\":1,\"isAdd\":true}");
        assertTrue(saved.json().getJSONObject("results").getBoolean("success"));

        JSONObject tender = find(call("/data/get-tender-types").json().getJSONArray("results"), "id", "GC");
        assertEquals("Gift Certificate", tender.getString("tenderName"));
        assertEquals("Gift Liability", tender.getString("glAccount"));
    }

    @Test
    public void receiptSettingsAndANewTillAreStored() throws Exception {
        // The invoice message is its own form pair, beside the JSON of the receipt settings, yet
        // it is answered inside receipt_info with them.
        assertTrue(call("/data/save-receipt-settings", "invoiceMessage", "Thank you!", "receiptSettings",
                "{\"name\":\"Corner Shop\",\"addressLine1\":\"1 Main St\",\"city\":\"Springfield\"}").json().getBoolean("success"));
        JSONObject receipt = call("/data/get-receipt-settings").json().getJSONObject("receipt_info");
        assertEquals("Corner Shop", receipt.getString("name"));
        assertEquals("Thank you!", receipt.getString("invoiceMessage"));
        // The core's receipt setup carries the saved name as companyName, so receipts printed by
        // the POS use it.
        assertEquals("Corner Shop", core.getReceiptPrintSetup().companyName);

        // addNewTill true adds a till; its starting cash is sent as the text "50.00" and read back
        // as the number 50.
        assertTrue(call("/data/save-till", "addNewTill", "true", "till",
                "{\"id\":\"300\",\"name\":\"300\",\"cash\":\"50.00\",\"glDept\":\"\",\"tillIsActive\":true}").json().getBoolean("success"));
        JSONObject till = find(call("/data/get-tills-list").json().getJSONArray("results"), "id", "300");
        assertEquals(50, till.getDouble("cash"), 0.001);

        // Where the decimal separator is a comma, the starting cash is typed with one.
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide and the server runs in this JVM, so the save route parses
        // "12,50" under German rules; the finally block restores the locale even when the
        // assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(call("/data/save-till", "addNewTill", "true", "till",
                    "{\"id\":\"301\",\"name\":\"301\",\"cash\":\"12,50\",\"glDept\":\"\",\"tillIsActive\":true}").json().getBoolean("success"));
        } finally {
            Locale.setDefault(locale);
        }
        till = find(call("/data/get-tills-list").json().getJSONArray("results"), "id", "301");
        // 12,50 typed with a comma is stored as 12.5.
        assertEquals(12.5, till.getDouble("cash"), 0.001);
    }

    @Test
    public void aMenuKeyAddedIsListedOnItsPage() throws Exception {
        call("/data/save-items", "item", "{\"id\":\"WEB2\",\"description\":\"Tea\",\"price\":\"1.75\",\"itemTypeName\":\"\"}");
        // The key shows WEB2, saved on the line above, which is how the listed key gets the item's
        // price 1.75.
        Reply added = call("/data/add-pos-key", "menuKey",
                "{\"name\":\"Tea\",\"row\":1,\"column\":2,\"width\":1,\"height\":1,\"type\":\"Item\",\"text\":\"WEB2\",\"keysetName\":\"Default\",\"page\":\"Drinks\",\"isActive\":true}");
        assertTrue(added.json().getBoolean("success"));

        // The answer holds the keys and, separately, the names of the pages they are on.
        JSONObject keys = call("/data/get-menu-keys").json();
        JSONObject key = find(keys.getJSONArray("keys"), "text", "WEB2");
        assertEquals("Drinks", key.getString("page"));
        assertEquals(1.75, key.getDouble("price"), 0.001);
        assertTrue(keys.getJSONArray("pages").toString().contains("Drinks"));
    }

    @Test
    public void inventoryReceivedAndCountedIsKeptInItsSessions() throws Exception {
        call("/data/save-items", "item", "{\"id\":\"WEB3\",\"description\":\"Jam\",\"price\":\"4.00\",\"itemTypeName\":\"\",\"isStock\":true}");

        // A save-*-session route stages one item's count and cost; the matching create-*-session
        // route applies what was staged.
        assertTrue(call("/data/save-receiving-session", "itemCountId", "WEB3", "itemCount", "12", "cost", "1.25").json().getBoolean("success"));
        JSONObject receiving = call("/data/create-receiving-session").json();
        assertTrue(receiving.getBoolean("success"));
        // The received line lists the count and cost as they were staged: 12 at 1.25.
        JSONObject received = find(receiving.getJSONArray("items"), "code", "WEB3");
        assertEquals(12, received.getDouble("count"), 0.001);
        assertEquals(1.25, received.getDouble("cost"), 0.001);

        // The adjustment count sets on-hand rather than adding to it: 12 received, then counted 7,
        // leaves 7, and the cost becomes 1.30.
        assertTrue(call("/data/save-adjustment-session", "itemCountId", "WEB3", "itemCount", "7", "cost", "1.30").json().getBoolean("success"));
        assertTrue(call("/data/create-adjustment-session").json().getBoolean("success"));
        assertEquals(7, core.getItemByCode("WEB3").onHand, 0.001);
        assertEquals(1.30, core.getItemByCode("WEB3").cost, 0.001);
    }

    @Test
    public void theXOutShowsTheTillsSalesAndTheZOutWaitsForALicence() throws Exception {
        // The arguments are the order id, till, item id, description, quantity and price: one
        // bagel at 7.25 on till 100.
        Order sale = TestProgram.cashSale("WEB-SALE", "100", "WEB4", "Bagel", 1, 7.25);
        // The order is invoiced now, so it falls in the till's current period and in today's
        // report ranges.
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        // Saved through the core as XML, as the POS sends orders, by ADMIN on till 100.
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        Reply x = call("/data/get-x-out-report", "selectedTill", "100");
        assertEquals(200, x.status);
        assertTrue(x.type, x.type.startsWith("text/html"));
        assertTrue(x.text(), x.text().contains("7.25"));

        // The program runs unlicensed here (the licence stand-in refuses): the Z out answers the
        // licence's reason and the till is not reset.
        Reply z = call("/data/get-z-out-report", "selectedTill", "100");
        // The Z out answers a fixed HTML header followed by a heading that carries the licence's
        // reason, not the report.
        assertTrue(z.text(), z.text().startsWith("<html><head> <title>AccuPOS Management</title></head><body><p><h2>"));
        // A second X out still shows the 7.25 sale, so the refused Z out left the till's totals in
        // place.
        assertTrue(call("/data/get-x-out-report", "selectedTill", "100").text().contains("7.25"));
    }

    /**
     * A cash sale on till 100, invoiced now, of one taxable line at price that CITY taxes by tax
     * (paid in cash with the line).
     */
    static Order taxedSale(String orderId, String itemId, String description, double price, double tax) {
        // CITY's rate is 2.5, but the tax amount is the one given, not computed from it; the
        // tender is raised by the tax, so 10.00 with 0.25 is paid as 10.25.
        Order sale = TestProgram.cashSale(orderId, "100", itemId, description, 1, price);
        ((LineItem) sale.lineItems.get(0)).taxable = true;
        TaxAuthority city = new TaxAuthority("CITY", "City", 2.5);
        city.tax = tax;
        city.taxableSubTotal = price;
        sale.taxAuthorities.add(city);
        sale.taxableSubTotal = price;
        ((Tender) sale.tenderings.get(0)).amount += tax;
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        return sale;
    }

    /** The pairs of a report's range: today, from midnight to 23:59. */
    static String[] today(String... more) {
        // Formatted with the JVM's default time zone. today("exportToExcel", "true") gives
        // fromDate, D 00:00, toDate, D 23:59, exportToExcel, true, where D is today's date.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        String[] all = new String[more.length + 4];
        all[0] = "fromDate";
        all[1] = day + " 00:00";
        all[2] = "toDate";
        all[3] = day + " 23:59";
        System.arraycopy(more, 0, all, 4, more.length);
        return all;
    }

    @Test
    public void theTransactionReportIsExportedToExcelWithItsSales() throws Exception {
        Order sale = TestProgram.cashSale("WEB-EXP", "100", "WEB9", "Pretzel", 1, 3.40);
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        // exportToExcel true makes the same route answer an Excel sheet in place of the HTML
        // report.
        Reply excel = call("/data/generate-transaction-report", today("exportToExcel", "true"));
        assertEquals(200, excel.status);
        assertTrue(excel.type, excel.type.startsWith("vnd/ms-excel"));
        assertTrue(excel.text(), excel.text().contains("WEB9"));
    }

    @Test
    public void theSalesTaxReportTotalsTheTaxedSales() throws Exception {
        core.saveOrderAndReturnNumber(taxedSale("WEB-TAX", "WEB10", "Candle", 10.00, 0.25).toXml(), "ADMIN", "100");

        String html = call("/data/generate-sales-tax-report", today()).text();
        // 10.00 taxable plus 0.25 tax gives the report total 10.25 below.
        assertTrue(html, html.contains("<td>Report Taxable Total</td><td>10.00</td>"));
        assertTrue(html, html.contains("<td>Report Tax Total</td><td>0.25</td>"));
        assertTrue(html, html.contains("<td>Report Total</td><td>10.25</td>"));
    }

    @Test
    public void theVoidsReportListsTheTaxesOfItsTransactions() throws Exception {
        Order sale = taxedSale("WEB-VOID", "WEB11", "Lamp", 10.00, 0.25);
        // A second line with status V, for a voided line, added after the taxed one; it gives the
        // sale a void, so the voids report takes it.
        LineItem voided = new LineItem();
        voided.id = sale.getNextLineNumber();
        voided.itemId = "WEB12";
        voided.itemDescription = "Shade";
        voided.quantity = 1;
        voided.price = 4.00;
        voided.status = "V";
        sale.lineItems.add(voided);
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        String html = call("/data/generate-transactions-with-voids-report", today()).text();
        assertTrue(html, html.contains("<td>CITY</td><td>0.25</td>"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the count of
        // occurrences: WEB12 must appear exactly once.
        assertEquals(html, 1, html.split("<td>WEB12</td>", -1).length - 1);
    }

    @Test
    public void theExportedLogsReportGivesASalesTenderAndTaxTotalsOnceOnItsLines() throws Exception {
        // a second taxable line, voided, so that the logs report's voids filter takes the sale
        Order sale = taxedSale("WEB-LOG", "WEB18", "Kettle", 10.00, 0.50);
        // Unlike the voids test, this voided line is taxable and has a total, as the logs report's
        // voids filter needs.
        LineItem voided = new LineItem();
        voided.id = sale.getNextLineNumber();
        voided.itemId = "WEB19";
        voided.itemDescription = "Lid";
        voided.quantity = 1;
        voided.price = 2.00;
        voided.total = 2.00;
        voided.taxable = true;
        voided.status = "V";
        sale.lineItems.add(voided);
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        // exportToExcel, generateLogsReport and voids together ask for the logs report as an Excel
        // sheet, restricted to sales with voids.
        String logs = call("/data/generate-transaction-report", today("exportToExcel", "true", "generateLogsReport", "true", "voids", "true")).text();
        // The markup between a label's cell and its value's cell in the sheet, so a label and its
        // value can be matched as one string.
        String cell = "</Data></Cell><Cell><Data ss:Type=\"String\">";
        // The tender of 10.00 plus 0.50 tax is shown as 10.50.
        assertTrue(logs, logs.contains("Tender Amount" + cell + "10.50<"));
        // Counted with the same split as in the voids test: the sale's 0.50 tax total must appear
        // once, not once per line.
        assertEquals(logs, 1, logs.split("Tax Total" + cell + "0.50<", -1).length - 1);
    }

    @Test
    public void theMoveinExportPostsCashSalesToTheCashCustomerAccount() throws Exception {
        // Without its Hashavshevet settings the cash customer keeps its built-in account.
        core = TestProgram.start("IL");
        // The IL store started above has a new core and web server, so the session must be
        // registered again.
        logIn();
        Reply zip = call("/data/generate-movein-report", today());
        assertEquals(200, zip.status);
        // The answer is a ZIP archive; its entries are scanned for the customers file.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body));
        String customers = null;
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals("heshin.dat")) {
                // The customers file is read with the ISO8859_8 charset, the one it is compared in
                // below.
                customers = new String(in.readAllBytes(), "ISO8859_8");
            }
        }
        assertNotNull(customers);
        // %1$-15s left-justifies the expected account name in a 15-character field padded with
        // spaces, so the first record must begin with that name.
        assertTrue(customers, customers.startsWith(String.format("%1$-15s", "\u05dc\u05e7\u05d5\u05d7\u05de\u05d6\u05d3\u05de\u05df")));
    }

    @Test
    public void theSalesDashboardOfATillCountsItsCashSalesAndItemQuantities() throws Exception {
        // A second till with 50 of starting cash, so the check below shows that it isn't counted
        // for till 100.
        call("/data/save-till", "addNewTill", "true", "till", "{\"id\":\"300\",\"name\":\"300\",\"cash\":\"50\",\"tillIsActive\":true}");
        Order sale = TestProgram.cashSale("WEB-DASH", "100", "WEB7", "Muffin", 3, 2.00);
        // A cookie line added to the three muffins: the subtotal and the cash tender are each
        // raised by its 1.50 so the sale still balances.
        LineItem cookie = new LineItem();
        cookie.id = sale.getNextLineNumber();
        cookie.itemId = "WEB8";
        cookie.itemDescription = "Cookie";
        cookie.quantity = 1;
        cookie.price = 1.50;
        cookie.total = 1.50;
        cookie.vatGross = 1.50;
        sale.lineItems.add(cookie);
        sale.subTotal += 1.50;
        Tender cash = (Tender) sale.tenderings.get(0);
        // Type P on the tender; the dashboard below counts this sale as one cash sale.
        cash.type = "P";
        cash.amount += 1.50;
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        // The report's day is taken from the invoice time itself, formatted in the default time
        // zone.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(sale.dateInvoiced);

        JSONObject dashboard = call("/data/get-date-range-sales-data-by-till", "fromDate", today + " 00:00:00",
                "thruDate", today + " 23:59:59", "tillName", "100").json();
        assertEquals(dashboard.toString(), 1, dashboard.getInt("cashCount"));
        JSONArray quantities = dashboard.getJSONObject("salesByTimeData").getJSONArray("quantityByHourData");
        double sold = 0;
        for (int i = 0; i < quantities.length(); i++) {
            sold += quantities.getDouble(i);
        }
        // 3 muffins and 1 cookie spread over the hourly buckets sum to 4.
        assertEquals(quantities.toString(), 4, sold, 0.001);
        // the starting cash of till 300 is not the selected till's
        assertEquals(0, dashboard.getDouble("startingCash"), 0.001);

        // the last category lists each of its items
        JSONArray categories = call("/data/get-sales-by-category-data", "fromDate", today + " 00:00:00",
                "thruDate", today + " 23:59:59", "tillVal", "100").json().getJSONArray("salesByCategory");
        // The last category's lines are the sale's two, muffin and cookie.
        JSONArray lines = categories.getJSONObject(categories.length() - 1).getJSONArray("lineItems");
        assertEquals(lines.toString(), 2, lines.length());
    }

    @Test
    public void theKeptListsFollowTheWrites() throws Exception {
        // A new user has its group's access: MANAGER may manage, so the list shows a MGMT user.
        call("/data/save-pos-user", "originalPosUserId", "BOSS", "user",
                "{\"posUserId\":\"BOSS\",\"passcode\":\"Boss#1357\",\"userName\":\"Boss\",\"group\":\"MANAGER\",\"till\":\"100\"}");
        // The user's type is derived from its group: MANAGER, which may manage, gives MGMT.
        assertEquals("MGMT", find(call("/data/get-pos-users").json().getJSONArray("results"), "id", "BOSS").getString("userType"));

        // The choice keys read (none), a key added is listed and removed through the list.
        assertEquals("{}", call("/data/get-choice-keys").text());
        // The answer carries the id the new key was given, used below to remove it.
        int id = call("/data/add-choice-key", "choiceGroup", "Sides", "page", "1", "choiceKey",
                "{\"text\":\"Fries\",\"itemCode\":\"\"}").json().getInt("id");
        // Choice keys are answered as an object keyed by position ("0" for the first), not as an
        // array.
        assertEquals("Sides", call("/data/get-choice-keys").json().getJSONObject("0").getString("choiceGroup"));
        assertTrue(call("/data/remove-choice-key", "buttonId", "" + id).json().getBoolean("success"));
        assertEquals("{}", call("/data/get-choice-keys").text());

        // A count saves the item (saveAllItems), and the item list has its new stock; the item
        // keeps its product line.
        call("/data/update-product-line", "productLine", "{\"description\":\"Soups\",\"allowDiscount\":true}");
        // The productLine pair names the line created just above; the check below shows the later
        // count kept it.
        call("/data/save-items", "item", "{\"id\":\"WEB6\",\"description\":\"Soup\",\"price\":\"3.00\",\"itemTypeName\":\"\",\"isStock\":true}",
                "productLine", "Soups");
        call("/data/save-adjustment-session", "itemCountId", "WEB6", "itemCount", "9", "cost", "1.10");
        // The count was applied on save, so the full item list shows 9 on hand.
        assertEquals(9, find(call("/data/get-items-full").json().getJSONArray("results"), "id", "WEB6").getDouble("onHand"), 0.001);
        assertEquals("Soups", core.getItemByCode("WEB6").productLineName);

        // The tips tender made (updateTenderCode) is listed, and not once it is deleted.
        String tips = call("/data/set-tips-tender-code", "tipsTenderGLAccount", "Tips Payable", "unsetTipsTenderCode", "false").json().getString("tipsTenderCode");
        // The tender made for tips is listed among the tender types under the code the route
        // answered.
        assertNotNull(find(call("/data/get-tender-types").json().getJSONArray("results"), "id", tips));
        assertTrue(call("/data/delete-tender-type", "tenderTypesId", tips).json().getBoolean("success"));
        assertNull(find(call("/data/get-tender-types").json().getJSONArray("results"), "id", tips));

        // A till deleted leaves the list.
        call("/data/save-till", "addNewTill", "true", "till", "{\"id\":\"400\",\"name\":\"400\",\"cash\":\"0\",\"tillIsActive\":true}");
        // Deletes the till added just above; the list afterwards no longer has id 400.
        assertTrue(call("/data/delete-till", "tillId", "400").json().getBoolean("success"));
        assertNull(find(call("/data/get-tills-list").json().getJSONArray("results"), "id", "400"));

        // The master Z (not held by the licence) of a store without an accounting integrator
        // exports nothing and reports no failed export.
        String masterZ = call("/data/get-master-z-report", "selectedTills", "100").text();
        // The master Z page is answered, and its text holds no export failure.
        assertTrue(masterZ, masterZ.contains("Master") && !masterZ.contains("Export Sales Request Failed"));
    }

    @Test
    public void timeCardsAddedAreInTheEmployeesHoursAndTheTimeSheetPdf() throws Exception {
        // The seeded ADMIN group may not manage the time clock until that permission is given.
        assertEquals(403, call("/data/save-pay-type", "payType", "{\"name\":\"Regular\"}").status);
        // The group is read, its time clock permission turned on, and both permission sets written
        // back whole; newId equal to id keeps the group's id.
        JSONObject group = find(call("/data/get-user-groups").json().getJSONArray("results"), "id", "ADMIN");
        group.getJSONObject("managementPermissions").getJSONObject("accuShiftManagement").put("allowed", true);
        assertTrue(call("/data/update-user-group", "id", "ADMIN", "newId", "ADMIN",
                "posPermissions", group.getJSONObject("posPermissions").toString(),
                "managementPermissions", group.getJSONObject("managementPermissions").toString()).json().getBoolean("success"));

        assertTrue(call("/data/save-employee", "newPassword", "", "employee",
                "{\"id\":\"E1\",\"accountingId\":\"E1\",\"name\":\"Sam Smith\",\"payLevel1\":\"15.00\",\"payLevelNumber\":\"1\",\"employeeClass\":\"\",\"manager\":false,\"isClockedIn\":false,\"overtimeOver8\":false}")
                .json().getBoolean("success"));
        assertTrue(call("/data/save-pay-type", "payType", "{\"name\":\"Regular\"}").json().getBoolean("success"));
        // The first pay type of a new store is listed with id "1".
        assertEquals("Regular", find(call("/data/get-pay-types").json().getJSONArray("results"), "id", "1").getString("name"));

        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // 86,400,000 ms in a day. Dividing and multiplying by it truncates to UTC midnight; one
        // day back and nine hours on gives 09:00 UTC yesterday. At 15:00 UTC, 15 hours drop, then
        // 24 back and 9 on.
        long day = 24L * 60 * 60 * 1000;
        long start = System.currentTimeMillis() / day * day - day + 9L * 60 * 60 * 1000;
        // An eight-hour card from start; formatting in and out with the same pattern keeps both in
        // the same time zone.
        assertTrue(call("/data/add-times", "employeeId", "E1", "in", minutes.format(start),
                "out", minutes.format(start + 8L * 60 * 60 * 1000), "payLevel", "1").json().getBoolean("success"));
        JSONObject employee = find(call("/data/get-employees").json().getJSONArray("results"), "id", "E1");
        assertEquals("Sam Smith", employee.getString("name"));

        // The range runs from a day before the card to a day after it, so the card falls inside.
        Reply html = call("/data/generate-employee-hour-report", "fromDate", minutes.format(start - day),
                "toDate", minutes.format(start + day), "selectedUserName", "");
        assertTrue(html.text(), html.text().contains("Sam Smith"));
        // No template field was left unfilled.
        assertFalse(html.text(), html.text().contains("{ErrorMessage}"));
        // The PDF is written once the HTML has been sent; until then it is missing or still empty.
        Reply pdf = get("/Reports/time_sheets_report.pdf");
        // Polls up to 50 times, 100 ms apart (about five seconds), while the file is missing or
        // shorter than the four bytes to check.
        for (int i = 0; i < 50 && (pdf.status == 404 || pdf.body.length < 4); i++) {
            Thread.sleep(100);
            pdf = get("/Reports/time_sheets_report.pdf");
        }
        assertEquals(200, pdf.status);
        // Every PDF file starts with the bytes %PDF.
        assertEquals("%PDF", new String(pdf.body, 0, 4, "ISO-8859-1"));

        // A period without time cards is exported all the same.
        Reply excel = call("/data/generate-employee-hour-report", "fromDate", minutes.format(start - 9 * day),
                "toDate", minutes.format(start - 8 * day), "selectedUserName", "", "exportToExcel", "true");
        // Nine to eight days before the card there are no cards, and the Excel answer still comes,
        // saying No Data.
        assertTrue(excel.type, excel.type.startsWith("vnd/ms-excel"));
        assertTrue(excel.text(), excel.text().contains("No Data"));

        // A card whose out is an hour before its in leaves negative hours: the report names the employee to check.
        TimeDetail reversed = new TimeDetail();
        // Out is an hour before in, so total is -3,600,000 ms.
        reversed.in = new Timestamp(start - 5 * day + 60L * 60 * 1000);
        reversed.out = new Timestamp(start - 5 * day);
        reversed.total = reversed.out.getTime() - reversed.in.getTime();
        reversed.payLevel = 1;
        // Written through the core, since the negative card is what the report has to flag.
        core.updateEmployeeTime("E1", reversed);
        // The range spans six to four days before start, which holds only the reversed card.
        String invalid = call("/data/generate-employee-hour-report", "fromDate", minutes.format(start - 6 * day),
                "toDate", minutes.format(start - 4 * day), "selectedUserName", "").text();
        // The message is followed by a newline and then the employee's name.
        assertTrue(invalid, invalid.contains("Please check the time postings for the following employees:\nSam Smith"));
    }

    @Test
    public void theItemsListReportIsServedAsHtmlAndExportedToExcel() throws Exception {
        call("/data/save-items", "item", "{\"id\":\"WEB5\",\"description\":\"Scone\",\"price\":\"3.10\",\"itemTypeName\":\"\"}");

        // An empty selectedItemTypes lists items of every type, so Scone appears.
        Reply html = call("/data/generate-items-list-report", "selectedItemTypes", "");
        assertTrue(html.type, html.type.startsWith("text/html"));
        assertTrue(html.text(), html.text().contains("Scone"));

        Reply excel = call("/data/generate-items-list-report", "selectedItemTypes", "", "exportToExcel", "true");
        assertTrue(excel.type, excel.type.startsWith("vnd/ms-excel"));
        assertTrue(excel.text().contains("Workbook"));
        assertTrue(excel.text().contains("Scone"));
    }

    @Test
    public void theTipsTenderIsListedOnce() throws Exception {
        // Makes the tips tender with GL account Tips Payable and keeps the code it is given.
        String tips = setTipsTender("Tips Payable", "false");
        assertTrue(call("/data/save-tender-type", "tenderType",
                "{\"id\":\"GC\",\"buttonText\":\"Gift\",\"tenderName\":\"Gift Certificate\",\"paymentType\":\"O\",\"maxChange\":0,\"openCash\":false,\"glAccount\":\"\",\"conversionRate\":1,\"isAdd\":true}")
                .json().getJSONObject("results").getBoolean("success"));
        // Repeated reads must each find the same single flagged code; flaggedTipsTender also
        // asserts that no code is listed twice.
        for (int n = 0; n < 3; n++) {
            assertEquals(tips, flaggedTipsTender());
        }
        // The code set-tips-tender-code gives is kept in zenverel.cfg: after a restart it is flagged and changed, not made anew.
        int count = restartAndListTenders().length();
        assertEquals(tips, flaggedTipsTender());
        // Setting the tips tender again returns the same code and only changes its GL account to
        // 2150, and the count of tenders stays the same.
        assertEquals(tips, setTipsTender("2150", "false"));
        JSONArray tenders = call("/data/get-tender-types").json().getJSONArray("results");
        assertEquals(count, tenders.length());
        assertEquals("2150", find(tenders, "id", tips).getString("glAccount"));
        // Unset: the tender stays, as a plain one, also after a restart.
        assertEquals("", setTipsTender("2150", "true"));
        // Unset returns "" and no tender is flagged any more, while the tender itself stays
        // listed.
        assertEquals("", flaggedTipsTender());
        assertNotNull(find(restartAndListTenders(), "id", tips));
        assertEquals("", flaggedTipsTender());
        // A tips tender saved through save-tender-type is kept in zenverel.cfg and known after a restart.
        call("/data/save-tender-type", "tenderType",
                "{\"id\":\"TIP\",\"buttonText\":\"Tip\",\"tenderName\":\"Tip\",\"paymentType\":\"O\",\"maxChange\":0,\"openCash\":false,\"glAccount\":\"\",\"conversionRate\":1,\"isAdd\":true,\"isTipsTender\":true}");
        restartAndListTenders();
        // The tender saved with isTipsTender true is the one flagged after the restart.
        assertEquals("TIP", flaggedTipsTender());
        assertEquals("TIP", setTipsTender("Tips", "false"));
        // Deleting the tips tender takes it out of zenverel.cfg too.
        assertTrue(call("/data/delete-tender-type", "tenderTypesId", "TIP").json().getBoolean("success"));
        restartAndListTenders();
        assertEquals("", flaggedTipsTender());
        // With TIP deleted, setting the tips tender makes a new one under another code, and that
        // code is the one flagged.
        String code = setTipsTender("Tips", "false");
        assertNotEquals("TIP", code);
        assertEquals(code, flaggedTipsTender());
    }

    /**
     * Asserts the route succeeded and returns the code it answers, "" after an unset.
     */
    private String setTipsTender(String account, String unset) throws Exception {
        JSONObject reply = call("/data/set-tips-tender-code", "tipsTenderGLAccount", account, "unsetTipsTenderCode", unset).json();
        assertTrue(reply.getBoolean("success"));
        return reply.getString("tipsTenderCode");
    }

    private JSONArray restartAndListTenders() throws Exception {
        // Restarting gives a new core, so the session is registered again before the tenders are
        // listed.
        core = TestProgram.restart();
        logIn();
        return call("/data/get-tender-types").json().getJSONArray("results");
    }

    /** The code get-tender-types flags isTipsTender ("" for none), each code listed once. */
    private String flaggedTipsTender() throws Exception {
        JSONArray tenders = call("/data/get-tender-types").json().getJSONArray("results");
        String flagged = "";
        for (int i = 0; i < tenders.length(); i++) {
            JSONObject tender = tenders.getJSONObject(i);
            // Each code is listed once: the first entry found for it is the entry itself.
            assertTrue(tenders.toString(), find(tenders, "id", tender.getString("id")) == tender);
            // A second flagged tender fails here, because flagged must still be "" when a tender
            // is flagged.
            if (tender.getBoolean("isTipsTender")) {
                assertEquals(tenders.toString(), "", flagged);
                flagged = tender.getString("id");
            }
        }
        return flagged;
    }

    @Test
    public void uploadedItemImagesAndTheLogoAreServedAndListedToThePOS() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives real image bytes to upload.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(upload("/data/upload-logo-image", "logo.png", png.toByteArray()).json().getBoolean("success"));
        // The logo is served byte for byte as uploaded.
        assertArrayEquals(png.toByteArray(), get("/data/serverimages/logo.png").body);
        // One name with a hyphen and digits and one plain name, both of which must appear in the
        // POS list below.
        for (String name : new String[] {"MF-2.png", "croissant.png"}) {
            assertTrue(upload("/data/upload-item-image", name, png.toByteArray()).json().getBoolean("success"));
            // kept resized to 200x200: served as the core reads it for the POS
            assertNotNull(core.getImage(name));
            // The served file must equal what the core reads, that is the stored resized image,
            // not the upload.
            assertArrayEquals(core.getImage(name), get("/data/serverimages/" + name).body);
        }
        // The POS asks for image file names over the socket connector; the answer lists each as a
        // FileName element.
        String list = ZenveRelSocketConnectorTest.send("GetImageFileNames", "");
        assertTrue(list, list.contains("<FileName>MF-2.png</FileName>") && list.contains("<FileName>croissant.png</FileName>")
                && list.contains("<FileName>logo.png</FileName>"));
    }

    /** POSTs a file as the front end's upload does: multipart, its size in the part's name, after the pairs (name, value, ...). */
    private static Reply upload(String route, String name, byte[] file, String... pairs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestProgram.webPort + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The boundary is "--B", so each delimiter line is "--" followed by it, "----B", and the
        // last one is "----B--".
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=--B");
        OutputStream out = connection.getOutputStream();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Each extra pair is its own form-data part, written before the token and the file.
            out.write(("----B\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        // The file part's name is "file:" plus the byte count, so a 1,234-byte file is sent as
        // file:1234.
        out.write(("----B\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + TOKEN + "\r\n----B\r\n"
                + "Content-Disposition: form-data; name=\"file:" + file.length + "\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        out.write(file);
        // A CRLF closes the file's bytes, then the final delimiter ends the body.
        out.write("\r\n----B--\r\n".getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    @Test
    public void anImportedVatIncludedPriceWithoutAVatCodeIsStoredWithoutTheDefaultCodesVat() throws Exception {
        // An Israeli store keeps its prices with VAT included; a row of the exported sheet without a VAT code takes the first code, 17%.
        core = TestProgram.start("IL");
        logIn();
        // An empty export gives the sheet's layout, headers and columns, to which a row is added.
        String sheet = call("/data/import-export-data", "actionType", "export", "action", "items", "exportEmpty", "true").text();
        // The row's cells: code IL9, description Tea, an empty VAT code and the VAT-included price
        // 11.8.
        String row = "<Row><Cell><Data ss:Type=\"String\">IL9</Data></Cell><Cell><Data ss:Type=\"String\">Tea</Data></Cell>"
                + "<Cell><Data ss:Type=\"String\"></Data></Cell><Cell><Data ss:Type=\"Number\">11.8</Data></Cell></Row>";
        // The row is inserted before the table's end and uploaded as a file with the import's
        // pairs.
        Reply imported = upload("/data/import-export-data", "items.xml", sheet.replace("</Table>", row + "</Table>").getBytes("UTF-8"),
                "actionType", "import", "action", "items");
        assertTrue(imported.text(), imported.json().getBoolean("success"));
        // 11.8 / 1.17 = 10.0855, which lies within 0.005 of 10.09.
        assertEquals(10.09, core.getItemByCode("IL9").price, 0.005);
    }

    @Test
    public void anAlternateTaxAddedAndEditedIsStored() throws Exception {
        // A new tax (its id past the end of the list) is answered once, with success.
        Reply added = call("/data/save-alternative-tax", "alternativeTax",
                "{\"id\":0,\"itemType\":\"FOOD\",\"taxAuthority\":\"CITY\",\"taxRate\":2.5,\"taxableSubTotal\":0}");
        // The first save of the tax at position 0 is answered 200 with success inside results.
        assertEquals(200, added.status);
        assertTrue(added.json().getJSONObject("results").getBoolean("success"));

        // An edit of the tax at that position is stored, not only kept in memory.
        call("/data/save-alternative-tax", "alternativeTax",
                "{\"id\":0,\"itemType\":\"FOOD\",\"taxAuthority\":\"CITY\",\"taxRate\":4,\"taxableSubTotal\":0}");
        core.setAlternateTaxesList(null);
        // The rate read back after the second save is 4, the edited one.
        JSONObject tax = call("/data/get-alternative-taxes").json().getJSONArray("results").getJSONObject(0);
        assertEquals(4, tax.getDouble("taxRate"), 0.001);
    }

    @Test
    public void anEmployeeIsSavedWithTheTimeClocksPermissionAndEditedWithoutANewId() throws Exception {
        String employee = "{\"id\":\"E2\",\"accountingId\":\"E2\",\"name\":\"Pat Lee\",\"payLevel1\":\"12.00\",\"payLevelNumber\":\"1\",\"employeeClass\":\"\",\"manager\":false,\"isClockedIn\":false,\"overtimeOver8\":false}";
        // As delete-employee, save-employee needs the time clock permission, which the seeded
        // ADMIN group lacks until it is given.
        assertEquals(403, call("/data/save-employee", "employee", employee).status);
        // The time clock permission is given to ADMIN as in the time card test, after which
        // save-employee succeeds.
        JSONObject group = find(call("/data/get-user-groups").json().getJSONArray("results"), "id", "ADMIN");
        group.getJSONObject("managementPermissions").getJSONObject("accuShiftManagement").put("allowed", true);
        call("/data/update-user-group", "id", "ADMIN", "newId", "ADMIN",
                "posPermissions", group.getJSONObject("posPermissions").toString(),
                "managementPermissions", group.getJSONObject("managementPermissions").toString());

        // The new id (newPassword) is optional, also for an employee already stored.
        assertTrue(call("/data/save-employee", "employee", employee).json().getBoolean("success"));
        // The second save changes only the name and sends no newPassword pair, and is still
        // accepted.
        assertTrue(call("/data/save-employee", "employee", employee.replace("Pat Lee", "Pat Long")).json().getBoolean("success"));
        assertEquals("Pat Long", find(call("/data/get-employees").json().getJSONArray("results"), "id", "E2").getString("name"));
    }

    @Test
    public void aNewFlexGroupIsListedWithItsDetailsTypes() throws Exception {
        // Its master item is not in the item list: the group is listed all the same.
        assertTrue(call("/data/save-flex-group", "flexGroup", "{\"id\":\"FLEX1\",\"startDate\":\"2026-01-01 00:00:00\","
                + "\"endDate\":\"2026-12-31 00:00:00\",\"fromMinutes\":0,\"thruMinutes\":1439,\"sunday\":true,\"monday\":true,"
                + "\"tuesday\":true,\"wednesday\":true,\"thursday\":true,\"friday\":true,\"saturday\":true,\"detailItems\":"
                + "[{\"masterItemId\":\"FLEX1\",\"detailItemId\":\"\",\"detailType\":\"Drinks\",\"subGroup\":1,\"flexDetailPrice\":1.5}]}")
                .json().getBoolean("success"));

        // The group's detail type Drinks is listed although no item FLEX1 exists.
        JSONObject group = find(call("/data/get-flex-groups").json().getJSONArray("flexGroups"), "id", "FLEX1");
        assertEquals("Drinks", group.getJSONArray("detailItems").getJSONObject(0).getString("detailType"));
    }

    @Test
    public void theNoPartialQuantitiesAndOperatorMessagesAreAnsweredWhenNoneAndKeptOnce() throws Exception {
        // None set yet: each list is answered, empty.
        assertEquals("{\"results\":[]}", call("/data/get-no-partial-quantities").text());
        // The exact text is checked, so an empty list must still be an object with an empty
        // results array.
        assertEquals("{\"results\":[]}", call("/data/get-operator-messages").text());

        // An item type saved twice stands once, so one delete clears it.
        call("/data/save-no-partial-quantities", "itemType", "FOOD");
        // The second save of FOOD still succeeds; one delete below leaves the list empty.
        assertTrue(call("/data/save-no-partial-quantities", "itemType", "FOOD").json().getBoolean("success"));
        assertTrue(call("/data/delete-no-partial-quantities", "itemType", "FOOD").json().getBoolean("success"));
        assertEquals("{\"results\":[]}", call("/data/get-no-partial-quantities").text());

        // A message saved again for its item type replaces the first.
        call("/data/save-operator-message", "itemType", "FOOD", "newOperatorMessage", "Check ID");
        call("/data/save-operator-message", "itemType", "FOOD", "newOperatorMessage", "Check ID again");
        JSONArray messages = call("/data/get-operator-messages").json().getJSONArray("results");
        // Two saves for FOOD leave one message, the latest.
        assertEquals(messages.toString(), 1, messages.length());
        assertEquals("Check ID again", messages.getJSONObject(0).getString("message"));
    }

    @Test
    public void theCompsReportsAreExportedToExcel() throws Exception {
        for (String route : new String[] {"/data/generate-comps-by-reason-report", "/data/generate-transactions-with-comp-by-user"}) {
            // Both comps reports take the same range and export pairs, and each answers an Excel
            // workbook.
            Reply excel = call(route, "fromDate", "2026-01-01 00:00", "toDate", "2026-12-31 23:59", "exportToExcel", "true");
            assertTrue(route + " " + excel.type, excel.type.startsWith("vnd/ms-excel"));
            assertTrue(excel.text().contains("Workbook"));
        }
    }

    @Test
    public void aCloudReportWithoutADateRangeAnswersTheNoDataPage() throws Exception {
        Reply reply = call("/data/cloud-report", "reportName", "sales-by-hour", "selectedLocations", "L1");
        assertEquals(200, reply.status);
        // A cloud report asked for without fromDate and toDate answers 200 with a No data page.
        assertTrue(reply.text(), reply.text().contains("<h1>No data</h1>"));
    }

    @Test
    public void theDiscountsSummaryCountsFlexGroupPrices() throws Exception {
        // A line priced down by a flex group, and no system discount in the range: listed under System.
        Order sale = TestProgram.cashSale("WEB-FLEX", "100", "WEB11", "Bun", 2, 1.50);
        // Two buns at 1.50 against an original 2.00 give a discount of 2 × 0.50 = 1.00.
        LineItem bun = (LineItem) sale.lineItems.get(0);
        bun.originalPrice = 2.00;
        bun.flexGroupMasterItem = 1;
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        String report = call("/data/generate-discounts-summary-report", today()).text();
        assertTrue(report, report.contains("<tr><td>Section Total</td><td>1.00</td></tr>"));
        assertTrue(report, report.contains("<tr><td>Report Total</td><td>1.00</td></tr>"));
    }

    @Test
    public void theDriverSummaryTotalsTheAutoGratuityOfEveryDriver() throws Exception {
        for (String driver : new String[] {"D1", "D2"}) {
            // Each driver is a POS user with isDriver true, and each gets one delivery of 10.00.
            call("/data/save-pos-user", "originalPosUserId", driver, "user", "{\"posUserId\":\"" + driver + "\",\"passcode\":\"Drive-" + driver
                    + "\",\"userName\":\"" + driver + "\",\"group\":\"MANAGER\",\"till\":\"100\",\"isDriver\":true}");
            Order delivery = TestProgram.cashSale("WEB-" + driver, "100", "WEB12", "Pizza", 1, 10.00);
            delivery.delivery = true;
            delivery.driver = driver;
            // the auto gratuity, a tender of status A kept as a negative amount, as tips are
            Tender gratuity = new Tender();
            // Code CS, type $, status A and isAutoGratuity mark this tender as the driver's auto
            // gratuity.
            gratuity.code = "CS";
            gratuity.type = "$";
            gratuity.status = "A";
            gratuity.isAutoGratuity = true;
            gratuity.amount = -1.50;
            delivery.tenderings.add(gratuity);
            delivery.dateInvoiced = new Timestamp(System.currentTimeMillis());
            core.saveOrderAndReturnNumber(delivery.toXml(), "ADMIN", "100");
        }

        String report = call("/data/generate-sales-driver-summary-report", today()).text();
        assertTrue(report, report.contains("<tr><td>Server Id</td><td>D2</td></tr>"));
        // 2 × 1.50 of gratuity gives 3.00.
        assertTrue(report, report.contains("<tr><td>Auto Gratuity</td><td>3.00</td></tr>"));
        // 2 × (10.00 + 1.50) gives 23.00.
        assertTrue(report, report.contains("<tr><td>Report Total</td><td>23.00</td></tr>"));
    }

    @Test
    public void weeklyOvertimeFallsInTheWeekEndingOnThePayPeriodsWeekEndDay() throws Exception {
        // The time clock permission is given to ADMIN first, as in the time card test, so the
        // employee can be saved.
        JSONObject group = find(call("/data/get-user-groups").json().getJSONArray("results"), "id", "ADMIN");
        group.getJSONObject("managementPermissions").getJSONObject("accuShiftManagement").put("allowed", true);
        call("/data/update-user-group", "id", "ADMIN", "newId", "ADMIN",
                "posPermissions", group.getJSONObject("posPermissions").toString(),
                "managementPermissions", group.getJSONObject("managementPermissions").toString());
        call("/data/save-employee", "newPassword", "", "employee",
                "{\"id\":\"E3\",\"accountingId\":\"E3\",\"name\":\"Kim Ray\",\"payLevel1\":\"15.00\",\"payLevelNumber\":\"1\",\"employeeClass\":\"\",\"manager\":false,\"isClockedIn\":false,\"overtimeOver8\":false}");
        // Two weeks from Saturday, November 14, 2026, each ending on a Friday.
        assertTrue(call("/data/save-pay-period-info", "payPeriodInfo", "{\"periodEnd\":\"2026-11-27 23:59:00\",\"periodDuration\":14,"
                + "\"weekStartDay\":\"Saturday\",\"weekEndDay\":\"Friday\",\"hoursBeforeOT\":40}").json().getBoolean("success"));
        // Monday to Friday of the first week, 9 hours a day: 45 hours, 5 over 40.
        for (int day = 16; day <= 20; day++) {
            // Nine hours on each of five days: 45 hours, of which 5 are over the 40 before
            // overtime.
            call("/data/add-times", "employeeId", "E3", "in", "2026-11-" + day + " 09:00", "out", "2026-11-" + day + " 18:00", "payLevel", "1");
        }

        String report = call("/data/generate-employee-hour-report", "fromDate", "2026-11-14 00:00", "toDate", "2026-11-27 23:59",
                "selectedUserName", "").text();
        assertTrue(report, report.contains("<tr><td>Total</td><td>45:00</td></tr>"));
        // The 5 hours over 40 fall in the first week, which ends on the Friday the pay period
        // names.
        assertTrue(report, report.contains("<tr><td>Over Time Total</td><td>05:00</td></tr>"));
        // The PDF is written once the HTML has been sent.
        Reply pdf = get("/Reports/time_sheets_report.pdf");
        for (int i = 0; i < 50 && (pdf.status == 404 || pdf.body.length < 4); i++) {
            Thread.sleep(100);
            pdf = get("/Reports/time_sheets_report.pdf");
        }
    }

    @Test
    public void theGrossMarginOfAUsersSalesInATillsZIsCounted() throws Exception {
        call("/data/save-items", "item", "{\"id\":\"WEB13\",\"description\":\"Jam\",\"price\":\"4.00\",\"itemTypeName\":\"\",\"isStock\":true}");
        Order sale = TestProgram.cashSale("WEB-GM", "100", "WEB13", "Jam", 1, 4.00);
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        // The master Z (not held by the licence) closes sequence 1 of till 100.
        call("/data/get-master-z-report", "selectedTills", "100");

        // The report is asked for by till, Z sequence and user, and its range row names till 100,
        // sequence 1.
        String report = call("/data/generate-gross-margin-report", "till", "100", "sequence", "1", "selectedUserName", "ADMIN").text();
        assertTrue(report, report.contains("<tr><td>Range</td><td>For Till 100 Sequence 1</td></tr>"));
        // The 4.00 sale of WEB13 is in the report.
        assertTrue(report, report.contains("<tr><td>4.00</td></tr>"));
    }

    @Test
    public void theZOutPeriodicReportListsTheSalesOfTheFirstTenderCode() throws Exception {
        // CS (Cash) is the first of the store's tender codes.
        Order sale = TestProgram.cashSale("WEB-ZP", "100", "WEB17", "Bun", 1, 4.00);
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");
        // The master Z (not held by the licence) closes sequence 1 of till 100.
        call("/data/get-master-z-report", "selectedTills", "100");

        String report = call("/data/generate-z-out-periodic-report", today()).text();
        // The report has a row for Cash, the name of the first tender code, CS.
        assertTrue(report, report.contains("<tr><td>Cash</td></tr>"));
    }

    @Test
    public void theItemsValueReportOfATypeListsOnlyThatTypesItems() throws Exception {
        call("/data/save-items", "item", "{\"id\":\"WEB14\",\"description\":\"Scone\",\"price\":\"3.10\",\"itemTypeName\":\"\"}");
        call("/data/save-items", "item", "{\"id\":\"WEB15\",\"description\":\"Mug\",\"price\":\"6.00\",\"itemTypeName\":\"Gifts\"}");

        // Only type Gifts is selected, so Mug is listed and Scone, with no type, is not.
        String report = call("/data/generate-items-value-report", "selectedItemTypes", "Gifts").text();
        assertTrue(report, report.contains("<tr><td>Item Count</td><td>1</td></tr>"));
        assertTrue(report, report.contains("Mug") && !report.contains("Scone"));
    }

    @Test
    public void theCategoryAndTypeReportsShowEachGroupOnceWithItsRowsColours() throws Exception {
        // Category and type Tea (items 100 and T200) and TeaCake (item A1).
        Order sale = TestProgram.cashSale("WEB-TEA", "100", "100", "Green tea", 1, 2.00);
        LineItem tea = (LineItem) sale.lineItems.get(0);
        tea.itemCategory = "Tea";
        tea.itemType = "Tea";
        // Each row is id, description, and the name used for both category and type; each line is
        // 3.00 and raises the subtotal and the cash tender to match.
        String[][] more = {{"A1", "Tea cake", "TeaCake"}, {"T200", "Black tea", "Tea"}};
        for (String[] item : more) {
            LineItem line = new LineItem();
            line.id = sale.getNextLineNumber();
            line.itemId = item[0];
            line.itemDescription = item[1];
            line.itemCategory = item[2];
            line.itemType = item[2];
            line.quantity = 1;
            line.price = 3.00;
            line.originalPrice = 3.00;
            line.total = 3.00;
            line.vatGross = 3.00;
            sale.lineItems.add(line);
            sale.subTotal += 3.00;
            ((Tender) sale.tenderings.get(0)).amount += 3.00;
        }
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        String categories = call("/data/generate-sales-by-item-category-report", today("selectedItemCategories", "")).text();
        // Tea heads its group once although two Tea items sold; the group's total is 2.00 + 3.00 =
        // 5.00.
        assertEquals(categories, 1, categories.split("<tr><td>Item Category</td><td>Tea</td></tr>").length - 1);
        assertTrue(categories, categories.contains("<tr><td>Item Category Total</td><td>5.00</td></tr>"));
        // No colour field of the template was left unreplaced.
        assertFalse(categories, categories.contains("{PriceColor}") || categories.contains("{QuantityColor}"));
        String types = call("/data/generate-sales-by-type-report", today()).text();
        assertEquals(types, 1, types.split("<tr><td>Item Type</td><td>Tea</td></tr>").length - 1);
        assertTrue(types, types.contains("<tr><td>Item Type Total</td><td>5.00</td></tr>"));
        assertFalse(types, types.contains("{PriceColor}") || types.contains("{QuantityColor}"));
    }

    @Test
    public void theCustomerSalesSummaryShowsCashSalesWithTheirTaxes() throws Exception {
        Order sale = TestProgram.cashSale("WEB-TAX", "100", "WEB16", "Muffin", 2, 2.00);
        TaxAuthority city = new TaxAuthority("CITY", "City tax", 5);
        // Two muffins at 2.00 are 4.00, and the 5% CITY tax on it is the 0.20 set here.
        city.tax = 0.20;
        sale.taxAuthorities.add(city);
        sale.dateInvoiced = new Timestamp(System.currentTimeMillis());
        core.saveOrderAndReturnNumber(sale.toXml(), "ADMIN", "100");

        String report = call("/data/generate-sales-by-customer-summary-report", today()).text();
        // A sale without a customer is listed under the code Cash Sales.
        assertTrue(report, report.contains("<tr><td>Customer Code</td><td>Cash Sales</td></tr>"));
        // the transaction's tax rows take the place of its {TaxesBlock} tag, at the end of its taxes table
        assertTrue(report, report.matches("(?s).*<tr><td>CITY</td><td>0.20</td></tr>\\s*</table>.*"));
    }

    @Test
    public void compactAndRepairAsksTheManagePermission() throws Exception {
        ((ZenveRelWebServerNew) core.getWebServer()).addWebManagementUser("/127.0.0.1", "WEBTESTCLERK", new User("CLERK", "", "CLERK", 0, "100"));
        // A session for a CLERK-group user is refused 403 by compact-repair; the admin session
        // below succeeds.
        assertEquals(403, post("/data/compact-repair-db", "token", "WEBTESTCLERK").status);
        assertTrue(call("/data/compact-repair-db").json().getBoolean("success"));
    }

    @Test
    public void connectingToQuickBooksOnlineHandsTheBrowserTheClientIdButNotTheSecret() throws Exception {
        QBOAuth auth = core.getNewQBOAuth();
        auth.clientId = "QBOCLIENT";
        auth.clientSecret = "QBOSECRET";
        String reply = call("/data/connect-to-qbo").text();
        assertEquals("QBOCLIENT", new JSONObject(reply).getString("client_id"));
        // The id and secret joined by a colon and Base64-encoded, the HTTP Basic form of the pair,
        // must not appear anywhere in the answer.
        assertFalse(reply, reply.contains(java.util.Base64.getEncoder().encodeToString("QBOCLIENT:QBOSECRET".getBytes("UTF-8"))));
    }

    @Test
    public void theQuickBooksOnlineCallbackExchangesOnlyTheCodeOfTheConnectionStartedHere() throws Exception {
        core.getNewQBOAuth().clientId = "QBOCLIENT";
        // The state this connection was started with is answered to the browser, and the callback
        // below must carry it back.
        String state = call("/data/connect-to-qbo").json().getString("state");
        get("/qbo_accesstoken?code=FOREIGN&realmId=1&state=OTHER");
        // Intuit's token service can't be reached here: asking it leaves its name in the log.
        assertFalse(core.getMonitorInfo(), core.getMonitorInfo().contains("intuit"));
        get("/qbo_accesstoken?code=OWN&realmId=1&state=" + state);
        // Only the callback with this connection's state asked for a token, which leaves the token
        // service's name in the monitor log.
        assertTrue(core.getMonitorInfo(), core.getMonitorInfo().contains("intuit"));
    }

    @Test
    public void theSageLiveCallbackExchangesOnlyTheCodeOfTheAuthorizationStartedHere() throws Exception {
        ZenveRelWebServerNew web = (ZenveRelWebServerNew) core.getWebServer();
        // The handler's parameters, with a code and a state that no authorization started here
        // issued.
        Hashtable params = new Hashtable();
        params.put("code", "FOREIGN");
        params.put("state", "initial");
        // The socket is unconnected; a state the server never gave leads to no token request.
        new SageLiveRequestToken(web, core, new Socket(), "/sage_live_requesttoken", params).handle();
        assertFalse(core.getMonitorInfo(), core.getMonitorInfo().contains("Requesting access token from Sage"));

        String redirect = answer(socket -> new SageLiveAuthorization(web, core, socket, "/sage_live_authorization", new Hashtable()).handle());
        // The state is cut from the authorization's redirect, after &state= and up to the next &
        // or whitespace.
        params.put("state", redirect.replaceAll("(?s).*&state=([^&\\s]*).*", "$1"));
        new SageLiveRequestToken(web, core, new Socket(), "/sage_live_requesttoken", params).handle();
        // Now that the state is one the server issued, the token request is made and logged.
        assertTrue(core.getMonitorInfo(), core.getMonitorInfo().contains("Requesting access token from Sage"));
    }

    /** The parameters of an old page (QuameNix/Handlers): the pairs, and the session's token encrypted in the password field as they carry it. */
    Hashtable pageForm(String... pairs) throws Exception {
        Hashtable form = new Hashtable();
        // The token is encrypted with the core's second key and Base64-encoded into the password
        // field, where the old pages carry the session.
        form.put("password", Base64.encodeToString(core.encrypt(new String(core.getEncodedKey2(), "UTF-8"), TOKEN), Base64.DEFAULT));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    /**
     * Lets a lambda give a page handler the server end of a loopback connection.
     */
    interface Page {
        void handle(Socket socket) throws Exception;
    }

    /** What an old page handler sends back on the socket it is given. */
    static String answer(Page page) throws Exception {
        // Port 0 takes any free port; the browser socket connects to it and accept() gives the end
        // the handler writes to.
        try (ServerSocket listener = new ServerSocket(0); Socket browser = new Socket("127.0.0.1", listener.getLocalPort())) {
            // Closing the handler's end ends the stream, which is what lets readAllBytes below
            // return.
            try (Socket socket = listener.accept()) {
                page.handle(socket);
            }
            return new String(browser.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void anItemSavedFromItsDetailPageKeepsItsAlternateDescriptionAndTheItemPagesTakeADecimalWarningLevel() throws Exception {
        ZenveRelWebServerNew web = (ZenveRelWebServerNew) core.getWebServer();
        // The old pages' templates are not shipped: the detail page's alternate description field is enough here.
        File template = new File(web.userDir + "/ZenveRelHtml/item_detail.html");
        template.getParentFile().mkdirs();
        // A one-field template is enough for the handler to fill in the alternate description.
        Files.write(template.toPath(), "<input name=\"altDescription\" value=\"{altDescription}\">".getBytes("UTF-8"));
        Item item = new Item();
        item.code = "DET1";
        item.description = "Detail Widget";
        item.accountingCode = "4000-DET";
        item.alternateDescription = "Widget";
        // The item is saved through the core with an alternate description the page must show and
        // keep.
        core.saveNewItem(item);

        Hashtable opened = pageForm("editItemId", "DET1");
        // The value of the altDescription input is cut out of the page the handler sent.
        String shown = answer(socket -> new ItemDetail(web, core, socket, "/item_detail.html", opened).handle())
                .replaceAll("(?s).*name=\"altDescription\" value=\"([^\"]*)\".*", "$1");
        assertEquals("Widget", shown);

        // The form posted back as the page sends it, the alternate description untouched.
        Hashtable saved = pageForm("editItemId", "DET1", "submitAction", "saveNewItem", "itemCode", "DET1", "description", "Detail Widget",
                "altDescription", shown, "priceLevel1", "", "priceLevel2", "", "priceLevel3", "", "priceLevel4", "", "priceLevel5", "",
                "itemCost", "", "inactive", "0", "isStock", "0", "allowDiscount", "1", "noPartialQty", "0", "scale", "0", "serialized", "0",
                "trackAvailability", "WARN", "warnAvailableNumber", "2.5");
        answer(socket -> new ItemDetail(web, core, socket, "/item_detail.html", saved).handle());
        assertEquals("Widget", core.getItemByCode("DET1").alternateDescription);
        // The 2.5 typed is accepted and its whole part, 2, is kept; 3.5 and 4.5 below keep 3 and 4
        // the same way.
        assertEquals(2, core.getItemByCode("DET1").warnAvailableNumber);

        // The item list's advanced options and the multiple items edit take it the same way.
        Hashtable options = pageForm("advancedItemId", "DET1", "advancedOptions", "{\"warnAvailableNumber\":\"3.5\"}");
        // The item list's advanced options answer ends with the word Success.
        assertTrue(answer(socket -> new ItemList(web, core, socket, "/item_list.html", options).handle()).trim().endsWith("Success"));
        assertEquals(3, core.getItemByCode("DET1").warnAvailableNumber);
        // The optional column is named by its literal text, as the page shows it.
        Hashtable edited = pageForm("submitAction", "updateItems", "itemIds", "DET1", "optionalColumn", core.getLiteral("Warn Available Number"),
                "editOptionalInput", "4.5");
        answer(socket -> new EditMultipleItems(web, core, socket, "/item_detail.html", edited).handle());
        assertEquals(4, core.getItemByCode("DET1").warnAvailableNumber);
    }

    @Test
    public void aGetThatTheProxyServerForwardsIsSentAsAGet() throws Exception {
        // An array so the answering thread's lambda can write the request line it reads.
        String[] requestLine = new String[1];
        try (ServerSocket server = new ServerSocket(0)) {
            Thread answering = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // The first line the proxy sends is the request line, method and path, checked
                    // at the end.
                    requestLine[0] = in.readLine();
                    // Reads and drops header lines up to the blank line that ends the request's
                    // headers.
                    while (!in.readLine().isEmpty()) {
                    }
                    // A minimal HTTP answer, two bytes of body, so the proxy's request completes.
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                } catch (Exception e) {
                }
            });
            answering.start();
            WebSocketProxyClient proxy = new WebSocketProxyClient(new URI("ws://127.0.0.1:1"), core);
            // Requests the proxy forwards go to this port, the one the answering thread listens
            // on.
            proxy.setPort(server.getLocalPort());
            // The message gives the method, GET, and the path; the request it becomes must use
            // that method.
            proxy.onMessage("<ProxyServerIncomingRequest><requestHash>1</requestHash><method>GET</method>"
                    + "<data>/data/get-item-types</data></ProxyServerIncomingRequest>");
            // Waits up to 30 seconds for the one request; if none came, requestLine[0] stays null
            // and the check below fails.
            answering.join(30000);
        }
        assertEquals("GET /data/get-item-types HTTP/1.1", requestLine[0]);
    }

    @Test
    public void theQuickBooksOnlineAuthorizationLinkIsGivenBeforeAnyConnection() throws Exception {
        // The link is answered before any connection or session, with no token sent.
        String authUrl = get("/qbo_requesttoken").json().getString("authUrl");
        assertTrue(authUrl, authUrl.startsWith("https://appcenter.intuit.com/connect/oauth2?client_id="));
    }
}
