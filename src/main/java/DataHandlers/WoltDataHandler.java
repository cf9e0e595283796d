/*
 * Imports orders from a delivery service's merchant API into the POS core. Each purchase's JSON
 * becomes an Order with line items, option choices, priced child lines, an optional discount line
 * and a tender under code WO, and the order is then invoiced. initialize reads the settings, makes
 * sure the POS user, tender code, till and placeholder items exist, and registers the handler with
 * the core. Orders come in two ways: pushed through orderNotice, which fetches one order and hands
 * it to processWoltOrder, or, when UseOldApi is set, pulled by a timer task running getOpenOrders.
 * Both paths skip orders already imported within 30 days and send rejected or refunded ones to a
 * reject status.
 */
package DataHandlers;

import MilaRa.OnlineOrdersHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.ItemChoice;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Tax;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WoltDataHandler implements ServerObject, OnlineOrdersHandlerBase  {

    /**
     * Assigned by initialize; every other method dereferences it, so initialize must run before
     * any import or timer call.
     */
    ServerCore core = null;
    String url = "https://merchant-api.wolt.com/v2/purchases";
    /**
     * timeOut is in milliseconds and bounds both connecting and reading in the single-order fetch.
     * retryMinutes is read in minutes, but when polling is enabled initialize multiplies it into
     * milliseconds (5 becomes 300000). getOpenOrders and getLastModifed then use it as a
     * millisecond offset.
     */
    int timeOut = 10000, retryMinutes = 5;
    /**
     * till names the till that verifyHandlerData creates and that orders are saved and invoiced
     * against. token is the bearer credential for the purchase list endpoint and is required only
     * when useOldApi is set.
     */
    String till= "Wolt", token="";
    /**
     * Starts true so the first poll asks for the whole current day. It is cleared after the first
     * response that contains purchases, and later polls ask only for changes since the last check.
     */
    boolean isFullDayFetch = true;
    boolean debug = false;
    Timer ordersDownloadTimer=null;
    /**
     * Anchor for incremental polls. getLastModifed creates it lazily at the current time, and
     * getOpenOrders moves it forward one poll period after each successful incremental fetch.
     */
    Calendar lastTimeChecked = null;
    final TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
    /**
     * Writes and parses instants with a literal Z suffix. initialize sets its zone to UTC; without
     * that, local clock times would be written and read as if they were UTC.
     */
    final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * True selects the timer-driven polling path; otherwise orders enter only through orderNotice.
     */
    private boolean useOldApi = false;
    /**
     * Set while a poll runs so the timer task does not start a second getOpenOrders on top of a
     * running one.
     */
    private boolean inProgress = false;

    /**
     * Name used for the POS user, the tender code description, each line's userId and each order's
     * user.
     */
    String posUser = "Wolt";
    
    /**
     * Settings keep their field defaults when missing or empty, and numeric ones fall back to the
     * default when unparsable; for example TimeOut "abc" leaves 10000. Ends by registering the
     * handler with the core, which only happens if the token check below passes.
     */
    @Override
    public void initialize(ServerCore core, Hashtable initialSettings) {
        this.core = core;
        String setting = (String)initialSettings.get("TimeOut");
        if(setting != null && !setting.isEmpty()) {
            try {
                timeOut = Integer.parseInt(setting);
            } catch(NumberFormatException nfe) {
                timeOut = 10000;
            }
        }
        setting = (String)initialSettings.get("Debug");
        if(setting != null && !setting.isEmpty()) {
            try {
                // Any text other than "true", with case ignored, yields false.
                debug = Boolean.parseBoolean(setting);
            } catch(Exception ex) {
                debug = false;
            }
        }
        // Test=true points at the test host; an explicit Url setting, read next, overrides both
        // the default and the test host.
        setting = (String)initialSettings.get("Test");
        if(setting != null && !setting.isEmpty()) {
            if(setting.equalsIgnoreCase("true"))
                url = "https://merchant-api.creditornot.com/v2/purchases";
        }
        setting = (String)initialSettings.get("Url");
        if(setting != null && !setting.isEmpty())
            url = setting;
        setting = (String)initialSettings.get("RetryMinutes");
        if(setting != null && !setting.isEmpty()) {
            try {
                retryMinutes = Integer.parseInt(setting);
            } catch(Exception ex) {
                retryMinutes = 5;
            }
        }
        // Till must be read before verifyHandlerData, because that method creates the till under
        // this name and assigns the new user to it.
        setting = (String)initialSettings.get("Till");
        if(setting != null && !setting.isEmpty())
            till = setting;
        // Blocks until the core stops blocking logins, so initialize may not return promptly.
        verifyHandlerData();
        
        token = (String)initialSettings.get("Token");
        
        setting = (String)initialSettings.get("UseOldApi");
        if(setting != null && !setting.isEmpty()) {
            try {
                useOldApi = Boolean.parseBoolean(setting);
            } catch(Exception ex) {
                useOldApi = false;
            }
        }
        
        // Polling cannot authenticate without a token. Returning here skips both the timer and
        // core.setWoltDataHandler, so the handler is never registered.
        if(useOldApi && (token == null || token.isEmpty())) {
            core.input("Token not found.\nClosing Wolt Data Handler!");
            return;
        }
        
        if(useOldApi) {
            core.input(core.getLiteral("Wolt Data Handler Retry set to ") + retryMinutes + " " + core.getLiteral("minutes"));
            ordersDownloadTimer = new Timer();
            // Converts the period to milliseconds. The first poll runs 10 seconds after scheduling
            // and then once every period.
            retryMinutes *= (60 * 1000);
            ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, retryMinutes);
        }
        // Must be in place before any date is formatted or parsed. Every timestamp in the queries
        // and in created_at is treated as UTC.
        datetimeFormat.setTimeZone(utcTimezone);        
        core.setWoltDataHandler(this);
        core.input(core.getLiteral("Wolt Data Handler Successfully Started"));
    }
    
    /**
     * Each record is looked up first and created only when missing, so repeated starts add no
     * duplicates. Both import paths depend on these records: tender code WO, the till, and the
     * Undefined, UndefinedChoice and DISC items.
     */
    private void verifyHandlerData() {
        
        // Checks once a second while the core blocks logins; every lookup and update below waits
        // for that to end.
        while(core.isBlockLogin()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        User u = core.getUser(posUser);
        if(u == null) {
            // Gives a number from 10,000,000 to 109,999,999 for the newly created user.
            int userNumber = (new Random()).nextInt(100000000) + 10000000;
            u = new User(posUser, userNumber + "", "ADMIN", 0, till);
            POSDataContainer users = core.getUserList();
            users.add(u);
            core.updateUsers(users);
        }
        // Both import paths tender orders under this code.
        TenderCode tc = core.getTenderCode("WO");
        if(tc == null) {
            tc = new TenderCode("WO", posUser, "H", "", posUser, false, 0.00, "", "", "", "");
            core.updateTenderCode(tc);
        }
        Till tl = core.getTillByName(till);
        // Creates the till when the lookup misses or returns a till whose name differs from the
        // configured one.
        if(tl == null || !tl.name.equals(till)) {
            tl = new Till();
            tl.active = true;
            tl.name = till;
            core.updateTill(tl);
        }
        // Collects every placeholder that had to be created so they can be saved in one batch.
        // Each is also put into the item cache at once, so later lookups in the same run find it.
        POSDataContainer items = new POSDataContainer();
        // Fallback for option values whose value_pos_id matches no item.
        Item i = core.getItemByCode("UndefinedChoice");
        if(i == null) {
            i = new Item();
            i.code = "UndefinedChoice";
            i.description = "Undefined Choice";
            i.type = "";
            i.changed = true;
            items.add(i);
            core.updateItemsCache(i, false);
        }
        // Fallback for purchased items whose pos_id matches no item.
        i = core.getItemByCode("Undefined");
        if(i == null) {
            i = new Item();
            i.code = "Undefined";
            i.description = "Undefined";
            i.type = "";
            i.changed = true;
            items.add(i);
            core.updateItemsCache(i, false);
        }
        i = core.getItemByCode("Delivery");
        if(i == null) {
            i = new Item();
            i.code = "Delivery";
            i.description = "Delivery";
            i.type = "";
            i.changed = true;
            items.add(i);
            core.updateItemsCache(i, false);
        }
        // processWoltOrder books the basket-level discount on this item.
        i = core.getItemByCode("DISC");
        if(i == null) {
            i = new Item();
            i.code = "DISC";
            i.description = "Discount";
            i.type = "";
            i.changed = true;
            items.add(i);
            core.updateItemsCache(i, false);
        }
        // Saves only when at least one placeholder was created.
        if(items.size() > 0) {
            core.saveAllItems(items, true);
        }
    }
    
    /**
     * GETs the configured base URL plus the query path with a bearer token, reads the whole body
     * line by line and parses it as one JSON object. Lines are joined without separators, which
     * only drops whitespace between JSON tokens. All exceptions propagate to getOpenOrders.
     */
    private JSONObject sendHttpGet(int timeout, boolean debug, String path) throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException { 
        if(debug)
            System.out.println("URL: " + url + path);
        BufferedReader in = null; 
        try { 
                // Passing null key and trust managers uses the JDK defaults. The context is
                // installed as the default socket factory, so it also applies to every
                // HttpsURLConnection opened afterwards in the process.
                SSLContext sslcontext = SSLContext.getInstance("SSL"); 
                sslcontext.init(null, null, new SecureRandom()); 
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory()); 
                URL aURL = new URL(url + path); 
                System.out.println("Attempting to connect "); 
                HttpsURLConnection conn = (HttpsURLConnection)aURL.openConnection(); 
                System.out.println("Connected "); 
                // The timeout applies separately to connecting and to each read; getOpenOrders
                // passes 30000 rather than the TimeOut setting.
                conn.setReadTimeout( timeout );
                conn.setConnectTimeout(timeout);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                in = new BufferedReader( new InputStreamReader(conn.getInputStream(), "UTF-8")); 
                StringBuilder r = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) { 
                    r = r.append(line); 
                }

                String res = r.toString();
                if(debug)
                    System.out.println("Receive from host:\r\n" + res);
                // A body that is not a JSON object throws JSONException to the caller.
                return new JSONObject(res);
        } catch(NoSuchAlgorithmException nsa) { 
                throw(nsa); 
        } catch(IOException ioe) { 
                throw(ioe); 
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Fetches a single order from a full URL and authenticates with an API key header instead of a
     * bearer token. The url parameter shadows the field, so the configured base URL plays no part
     * here. Only a 200 response's body is parsed.
     */
    private JSONObject sendHttpGetOrder(int timeout, boolean debug, String url, String apiKey) throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException { 
        BufferedReader in = null; 
        try { 
                SSLContext sslcontext = SSLContext.getInstance("SSL"); 
                sslcontext.init(null, null, new SecureRandom()); 
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory()); 
                URL aURL = new URL(url); 
                System.out.println("Attempting to connect "); 
                HttpsURLConnection conn = (HttpsURLConnection)aURL.openConnection(); 
                System.out.println("Connected "); 
                conn.setReadTimeout( timeout );
                conn.setConnectTimeout(timeout);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("accept", "application/json");
                conn.setRequestProperty("WOLT-API-KEY", apiKey);
                String res = "";
                // For any other status res stays empty, and constructing a JSONObject from an
                // empty string throws JSONException. orderNotice catches it and logs it with the
                // notice data.
                int code = conn.getResponseCode();
                if(code == 200) {
                    in = new BufferedReader( new InputStreamReader(conn.getInputStream(), "UTF-8") );

                    // A missing Content-Length header gives 0, which makes the loop read until end
                    // of stream.
                    int contentLength = conn.getHeaderFieldInt("Content-Length", 0);
                    StringBuilder r = new StringBuilder();
                    // Example: against a length of 2500, reads returning 1024, 1024 and 452 chars
                    // bring totalRead to 2500, and the loop stops without waiting for end of
                    // stream.
                    int totalRead = 0;
                    int k;
                    // read up to Content-Length, or to the end of the stream when the length is unknown
                    do {
                        char cBuffer[] = new char[1024];
                        k = in.read(cBuffer);
                        if(k > 0) {
                            totalRead += k;
                            r.append(cBuffer, 0, k);
                        }
                    } while((totalRead < contentLength && k != -1) || (contentLength == 0 && k != -1));

                    res = r.toString();
                    if(debug)
                        System.out.println("Receive from host:\r\n" + res);
                }
                return new JSONObject(res);
        } catch(NoSuchAlgorithmException nsa) { 
                throw(nsa); 
        } catch(IOException ioe) { 
                throw(ioe); 
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Push-path entry. The Data element carries the notification JSON, and the WoltId element is
     * sent as the API key on the follow-up fetch. An empty Data element does nothing. Any failure
     * is logged together with the raw data and is not rethrown.
     */
    @Override
    public void orderNotice(String data) {
        try {
            String inData = Utility.getElement("Data", data);
            String orderId = Utility.getElement("WoltId", data);
            
            if(!inData.isEmpty()) {
                // Keeps only the text from the first '{' to the last '}', dropping anything around
                // the JSON. Without a '{' the index is -1, substring throws, and the catch below
                // logs the failure.
                inData = inData.substring(inData.indexOf("{"), inData.lastIndexOf("}") + 1);

                JSONObject orderJSON = new JSONObject(inData);
                JSONObject jobj = orderJSON.getJSONObject("order");

                String orderResource = jobj.getString("resource_url");

                // Adds the v2 path when it is missing, for example ".../orders/abc" becomes
                // ".../v2/orders/abc". processWoltOrder reads the v2 layout fields item_price,
                // price_breakdown and basket_price.
                if(!orderResource.contains("/v2/orders/"))
                    orderResource = orderResource.replace("/orders/", "/v2/orders/");

                JSONObject response = sendHttpGetOrder(timeOut, false, orderResource, orderId);

                processWoltOrder(response);
            }
        } catch(Exception ex) {
            core.logText("Could not receive Wolt order. \n" + ex.getMessage() + "\n" + data);
            output("Could not receive Wolt order. \n" + ex.getMessage() + "\n" + data);
        }
    }

    /**
     * Always prints to standard output, and echoes to the core's input only when debug is on.
     */
    @Override
    public void output(String msg) {
      System.out.println(msg);
      if(debug) {
          core.input(msg);
      }
    }
    
    /**
     * Escapes each double quote with a backslash, for example a"b becomes a\"b. In the replacement
     * string, \\ yields a literal backslash and \" a literal quote.
     */
    public String fixQuotes(String str) {
        return str.replaceAll("\"", "\\\\\"");
    }
    
    /**
     * Polling path in two phases. The first requests purchases and updates the fetch state; the
     * second imports each purchase by saving the order, adding the WO tender through the core and
     * invoicing it when tendered. A failed request stops the run before anything is imported.
     */
    public void getOpenOrders() {

      JSONArray recentPurchases =  new JSONArray();
      JSONObject response = new JSONObject();

      try {
        String query= "";
        if(isFullDayFetch) {
          // On the first poll the window spans local midnight to 23:59:59.999 today, expressed in
          // UTC, limited to four statuses.
          query = "?start_time=" + getStartOfThisDay() + "&end_time=" + getEndOfThisDay() + "&statuses=production,ready,delivered,rejected";
          output(query);
        } else {
          // Later polls ask only for purchases modified since one period plus one second before
          // the anchor.
          query = "?last_modified_at=" + getLastModifed() ;
          output(query);
        }

        response = sendHttpGet(30000, false, query);

        // Only a response containing purchases changes the fetch state; otherwise the next poll
        // repeats the same query. The full-day fetch leaves lastTimeChecked unset, so the first
        // incremental query creates the anchor at the current time.
        if(response.has("purchases")) {
          if(!isFullDayFetch) {
            lastTimeChecked.add(Calendar.MILLISECOND, retryMinutes);
          }
          isFullDayFetch = false;
          recentPurchases = response.getJSONArray("purchases");
        }

        output("Wolt Get Open Orders Response Data: " + response);
      
      }
      catch(Exception ex) {
        // Both messages go to the core. The early return leaves isFullDayFetch and lastTimeChecked
        // untouched.
        core.input("Error Requesting Wolt Open Orders");
        core.input("Exception:" + ex.toString() + " " + response);
        return ;
      }

      
      // Any exception inside this loop ends processing of the remaining purchases in this
      // response. Orders saved before the failure stay saved, and the exception is raised to the
      // core.
      try {
        if(recentPurchases != null && recentPurchases.length()> 0) {
          int recentPurchasesSize = recentPurchases.length();
          core.input("Processing " + recentPurchasesSize + " Wolt Orders...");
          for(int i =0;i<recentPurchasesSize;i++) {
              JSONObject innerJson = recentPurchases.getJSONObject(i);
              String timeSubString=innerJson.getString("created_at");
              // Drops fractional seconds so the pattern can parse the value, for example
              // "...T12:30:45.123Z" becomes "...T12:30:45Z".
              String time  = timeSubString.split("\\.")[0]+"Z";
              
              String deliveryType = innerJson.getJSONObject("delivery").getString("type");
              String status = innerJson.getString("order_status");
              String directions = "";
              if(innerJson.has("consumer_comment") && !innerJson.isNull("consumer_comment"))
                directions = innerJson.getString("consumer_comment").replace("\n", " ");
              
              Customer cus = new Customer();
              cus.code = cus.first = innerJson.getString("consumer_name");
              cus.deliveryNotes = directions;
              
              String orderId = "Wolt " + innerJson.getString("order_number");
              // An order found within 30 days for the same customer is skipped when it is still in
              // production, ready or delivered. When it was rejected or refunded, it is set to
              // Reject unless it is already Rejected. A purchase with no earlier order is imported
              // only in those first three statuses.
              Order order = getExistingOrder(orderId, cus.code);
              if(order != null) {
                if(status.equals("production") || status.equals("ready") || status.equals("delivered")) {
                    output("Remote Order: " + orderId + " - has already been imported\r\n");
                    continue ;
                } else if (status.equals("rejected") || status.equals("refunded")) {
                    if(!order.status.equals("Rejected")) {
                        core.setOnlineOrderStatus(order.orderNumber, orderId, posUser, "Reject");
                    }
                    continue ;
                }
                 
              } else if(!status.equals("production") && !status.equals("ready") && !status.equals("delivered")) {
                continue ;
              }

              JSONArray purchasedItems = innerJson.getJSONArray("items");              
              
              if(debug)
                output("Processing Remote Order: " + orderId + "\r\n");
              
              // Line numbering starts at 1 and increases for every parent and child line in this
              // order.
              order = new Order();
              order.orderId = orderId;
              long orderTime = datetimeFormat.parse(time).getTime();
              order.created = new Timestamp(orderTime);
              order.nextLineNumber = 1;
              // Maps the delivery type onto the two flags; any other type leaves the Order's own
              // defaults.
              if(deliveryType.equals("homedelivery")) {
                  order.delivery = true;
                  order.carryOut = false;
              } else if(deliveryType.equals("takeaway")) {
                  order.delivery = false;
                  order.carryOut = true;
              } else if(deliveryType.equals("eatin")) {
                  order.delivery = false;
                  order.carryOut = false;
              }
              order.displayOnRemote = true;
              
              boolean added = false;
              // The customer code is the consumer name. The customer is attached only when
              // core.updateCustomer reports success.
              if(cus.code != null && !cus.code.isEmpty()) {
                added = core.updateCustomer(cus);
              }
              if(added) {
                order.customer = cus;
              }
              
              Vector linelist = new Vector();
              
              if(purchasedItems != null && purchasedItems.length()>0) {
                    int purchaseItemsSize = purchasedItems.length();
                  for(int j =0;j < purchaseItemsSize ;j++) {
                      JSONObject jobj = purchasedItems.getJSONObject(j);
                      String itId = "";
                      try {
                        itId = jobj.optString("pos_id");
                      } catch (Exception e) {
                          output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                          itId = "Undefined";
                      }
                      String name = jobj.getString("name");
                      // Amounts arrive in minor units, for example 1250 becomes 12.50.
                      double price=jobj.getJSONObject("base_price").getInt("amount")/100.0;
                      double quantity=jobj.getDouble("count");
                      
                      // An unknown id falls back to the Undefined placeholder. If even that is
                      // missing, the line is skipped entirely and the order is still saved.
                      Item item = core.getItemByCode(itId);
                      if(item == null) {
                          output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Item Id") + " " + itId + " " + core.getLiteral("not found - Setting to Undefined"));
                          item = core.getItemByCode("Undefined");
                          if(item == null) {
                              output("Error Importing Wolt Open Order - #" + orderId + " Item: " + itId + " not found");
                              continue;
                          }
                          itId = "Undefined";
                      }

                      // The core's carry-out tax code wins when it is set; otherwise the item's
                      // own VAT code is used to strip VAT from the gross unit price.
                      String gstTaxCode = core.getCarryOutTaxCode();
                      if(gstTaxCode == null || gstTaxCode.isEmpty())
                          gstTaxCode = item.vatCode;
                      double gstPrice = core.getPriceWithVatRemoved(price, gstTaxCode);
                      
                      LineItem line = new LineItem();
                      line.itemId = itId;
                      line.itemDescription = name;
                      line.price = price;
                      line.quantity = quantity;
                      line.displayOnRemote = true;
                      line.altDescription = item.alternateDescription;
                      line.list = item.list;
                      line.originalPrice = item.price; 

                      if(line.tax == null) {
                          line.tax = new Tax();
                      }
                      line.tax.taxable = item.taxable;
                      line.taxable = item.taxable;
                      line.isAppetizer = item.isAppetizer;
                      line.itemType = item.type;
                      line.noPartialQuantity = item.noPartialQuantity;
                      line.carryOut = !order.delivery;
                      line.userId = posUser;
                      // total is the net amount, vatGross the gross amount, and vatTax1 their
                      // difference rounded to three decimals. Example: price 12.50, quantity 2 and
                      // a net unit price of 10.00 give total 20.00, vatGross 25.00 and vatTax1
                      // 5.0.
                      line.total = line.quantity * gstPrice;
                      line.vatGross = line.quantity * price;
                      line.vatTax1 = Math.round((line.vatGross - (gstPrice * Math.abs(line.quantity))) * 1000) / 1000.0;
                      // Adding the running line number keeps the created values distinct for lines
                      // built in the same millisecond.
                      line.created = (new Date()).getTime() + order.nextLineNumber;
                      order.nextLineNumber++;
                      line.changedPrice = "Wolt";
                      
                      // getJSONArray throws when the item has no options key, and the catch around
                      // the loop then ends this run.
                      JSONArray optionsArray = jobj.getJSONArray("options");
                      Vector choicelist = new Vector();
                      Vector lines2 = new Vector();
                      if(optionsArray!= null && optionsArray.length()>0) {
                          int optionsArraySize = optionsArray.length();
                          for(int k=0;k< optionsArraySize;k++) {
                              JSONObject jobj2 = optionsArray.getJSONObject(k);
                              String itId2 = "";
                              try {
                                itId2 = jobj2.optString("value_pos_id");
                              } catch (Exception e) {
                                  output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                  itId2 = "UndefinedChoice";
                              }
                              String name2= jobj2.getString("value");
                              double price2= jobj2.getJSONObject("price").optDouble("amount")/100.0;
                              double quantity2=jobj2.getDouble("count");
                              
                              // A free option becomes only a choice carrying its pos id. A priced
                              // option becomes a choice with an empty item code plus a separate
                              // child line that carries the charge.
                              if(price2 == 0){
                                  ItemChoice choice = new ItemChoice();
                                  choice.itemCode = itId2;
                                  choice.display = name2;
                                  choice.text = name2;
                                  choice.cr = true;
                                  choicelist.add(choice);
                              } else {
                                  ItemChoice choice = new ItemChoice();
                                  choice.itemCode = "";
                                  choice.display = name2;
                                  choice.text = name2;
                                  choice.cr = true;
                                  choicelist.add(choice);
                                  
                                  LineItem childLine = new LineItem();
                                  Item subItem = core.getItemByCode(itId2);
                                  if(subItem == null) {
                                      output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Choice Item Id") + " " + itId2 + " " + core.getLiteral("not found - Setting to UndefinedChoice"));
                                      // Unknown option ids fall back to the UndefinedChoice
                                      // placeholder. If that is missing, the child line is
                                      // dropped, but its choice text was already added above.
                                      subItem = core.getItemByCode("UndefinedChoice");
                                      if(subItem == null) {
                                          output("Error Importing Wolt Open Order - #" + orderId + " Optional Item: " + itId2 + " not found");
                                          continue;
                                      }
                                      itId2 = "UndefinedChoice";
                                  }

                                  String gstTaxCode2 = core.getCarryOutTaxCode();
                                  if(gstTaxCode2 == null || gstTaxCode2.isEmpty())
                                      gstTaxCode2 = subItem.vatCode;
                                  double gstPrice2 = core.getPriceWithVatRemoved(price2, gstTaxCode2);

                                  childLine.itemId = itId2;
                                  childLine.itemDescription = name2;
                                  childLine.price = price2;
                                  // The option count is multiplied by the parent count, for
                                  // example 1 extra on 2 burgers gives a child quantity of 2.
                                  childLine.quantity = quantity2 * quantity;
                                  childLine.displayOnRemote = true;
                                  childLine.altDescription = subItem.alternateDescription;
                                  childLine.list = subItem.list;
                                  childLine.originalPrice = subItem.price;

                                  if(childLine.tax == null) {
                                      childLine.tax = new Tax();
                                  }
                                  childLine.tax.taxable = subItem.taxable;
                                  childLine.taxable = subItem.taxable;
                                  childLine.isAppetizer = subItem.isAppetizer;
                                  childLine.itemType = subItem.type;
                                  childLine.noPartialQuantity = subItem.noPartialQuantity;
                                  childLine.carryOut = !order.delivery;
                                  childLine.userId = posUser;
                                  childLine.total = childLine.quantity * gstPrice2;
                                  childLine.vatGross = childLine.quantity * price2;
                                  childLine.vatTax1 = Math.round((childLine.vatGross - (gstPrice2 * Math.abs(childLine.quantity))) * 1000) / 1000.0;
                                  childLine.created = (new Date()).getTime() + order.nextLineNumber;
                                  order.nextLineNumber++;
                                  childLine.changedPrice = "Wolt";
                                  lines2.add(childLine);
                              }
                          }
                      }
                      
                      // Each parent line is followed directly by its priced child lines, in option
                      // order.
                      line.choices = choicelist;
                      linelist.add(line);
                      if(!lines2.isEmpty()) {
                        linelist.addAll(lines2);
                      }
                  }//for purchaseItemsSize
              }//if purchasedItems
              
              order.lineItems = linelist;
              order.user = posUser;
              
              if(debug) {
                String msg = "itemIds:";
                for(int j=0;j<linelist.size();j++) {
                  msg += " " + ((LineItem)linelist.get(j)).itemId;
                }
                output(msg);
              }
              
              // The core returns the saved order as XML; it is rebuilt so the tender is applied to
              // the stored order rather than to the local draft.
              String orderData = core.saveEMVOrder(order.user, till, order.toXml());
              Order ordr = new Order(orderData, true);
              
              // The full purchase price, converted from minor units, is tendered under WO at the
              // purchase's creation time.
              double totalPaid = innerJson.getJSONObject("price").optDouble("amount")/100.0;
              Tender t = new Tender();
              t.amount = totalPaid;
              t.description = "Wolt";
              t.approval = "";
              t.newTender = true;
              t.code = "WO";
              t.user = posUser;
              
              orderData = core.processOtherTender(posUser, till, ordr.toXml(), t.code, totalPaid, "", orderTime, "");
              
              String orderNode = Utility.getElement("Order", orderData);
              
              // Only when the core's reply contains an Order element is the order marked Accepted
              // and passed to tenderAdded, which invoices it once the tender covers the total.
              if(orderNode != null && !orderNode.isEmpty()) {
                ordr = new Order(orderNode, true);
                ordr.status = "Accepted";
                tenderAdded(ordr, orderId);
              }
          }
        }
      } catch(Exception ex) {
          output(ex.toString());
          ex.printStackTrace();
          core.raiseException(ex);
      }
      output("Wolt Get Open Orders Completed");
    }
    
    /**
     * Push-path import of one order in the v2 layout. Deduplication and line building follow
     * getOpenOrders, with three differences: amounts stay in minor units until each line divides
     * them by 100, the basket discount becomes its own DISC line, and the tender is attached to
     * the order and invoiced in a single core call.
     */
    public void processWoltOrder(JSONObject json) {
      // Both start with placeholders so the error message in the catch can report whatever was
      // read before a failure.
      String uniqueId = "";
      String orderId = "Wolt 0";
      try {
          core.input("Starting to Precess Wolt Order");
        uniqueId = json.getString("id");
        String time = json.getString("created_at");
        time  = time.split("\\.")[0]+"Z";

        String deliveryType = json.getJSONObject("delivery").getString("type");
        String status = json.getString("order_status");
        String directions = "";
        if(json.has("consumer_comment") && !json.isNull("consumer_comment"))
          directions = json.getString("consumer_comment").replace("\n", " ");

        Customer cus = new Customer();
        cus.code = cus.first = json.getString("consumer_name");
        cus.deliveryNotes = directions;
        
        orderId = "Wolt " + json.getString("order_number");
        Order order = getExistingOrder(orderId, cus.code);
        if(order != null) {
            if(status.equals("production") || status.equals("ready") || status.equals("delivered")) {
                output("Remote Order: " + orderId + " - has already been imported\r\n");
                return;
            } else if (status.equals("rejected") || status.equals("refunded")) {
                if(!order.status.equals("Rejected")) {
                    core.setOnlineOrderStatus(order.orderNumber, orderId, posUser, "Reject");
                }
                return;
            }
        } else if(!status.equals("production") && !status.equals("ready") && !status.equals("delivered")) {
            return;
        }
        
        JSONArray purchasedItems = json.getJSONArray("items");              

        if(debug)
          output("Processing Remote Order: " + orderId + "\r\n");

        order = new Order();
        order.orderId = orderId;
        long orderTime = datetimeFormat.parse(time).getTime();
        order.created = new Timestamp(orderTime);
        order.nextLineNumber = 1;
        if(deliveryType.equals("homedelivery")) {
            order.delivery = true;
            order.carryOut = false;
        } else if(deliveryType.equals("takeaway")) {
            order.delivery = false;
            order.carryOut = true;
        } else if(deliveryType.equals("eatin")) {
            order.delivery = false;
            order.carryOut = false;
        }
        order.displayOnRemote = true;

        boolean added = false;
        if(cus.code != null && !cus.code.isEmpty()) {
          added = core.updateCustomer(cus);
        }
        if(added) {
          order.customer = cus;
        }

        Vector linelist = new Vector();

        if(purchasedItems != null && purchasedItems.length()>0) {
              int purchaseItemsSize = purchasedItems.length();
            for(int j =0;j < purchaseItemsSize ;j++) {
                JSONObject jobj = purchasedItems.getJSONObject(j);
                String itId = "";
                try {
                  itId = jobj.optString("pos_id");
                } catch (Exception e) {
                    output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                    itId = "Undefined";
                }
                String name = jobj.getString("name");
                JSONObject itemPrice = jobj.getJSONObject("item_price");
                JSONObject basePrice = itemPrice.getJSONObject("base_price");
                JSONObject totalPrice = itemPrice.getJSONObject("total");
                JSONObject priceBreakdown = itemPrice.getJSONObject("price_breakdown");
                // The line is priced from base_price_before_discounts, so per-item discounts are
                // not subtracted here; the basket-level total_discounts is booked below as a
                // separate negative line.
                double basePriceBeforeDiscounts = priceBreakdown.getJSONObject("base_price_before_discounts").getInt("amount");
                double price = totalPrice.getInt("amount");
                double price2 = basePrice.getInt("amount");
                double quantity=jobj.getDouble("count");

                Item item = core.getItemByCode(itId);
                if(item == null) {
                    output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Item Id") + " " + itId + " " + core.getLiteral("not found - Setting to Undefined"));
                    item = core.getItemByCode("Undefined");
                    if(item == null) {
                        output("Error Importing Wolt Open Order - #" + orderId + " Item: " + itId + " not found");
                        continue;
                    }
                    itId = "Undefined";
                }

                String gstTaxCode = core.getCarryOutTaxCode();
                if(gstTaxCode == null || gstTaxCode.isEmpty())
                    gstTaxCode = item.vatCode;
                // VAT is removed from the minor-unit amount, and the results are divided by 100
                // afterwards. Example: 1250 at quantity 2 with 1000 net gives price 12.50, total
                // 20.00, vatGross 25.00 and vatTax1 5.00.
                double gstPrice = core.getPriceWithVatRemoved(basePriceBeforeDiscounts, gstTaxCode);

                LineItem line = new LineItem();
                line.itemId = itId;
                line.itemDescription = name;
                line.price =  basePriceBeforeDiscounts/100.00d;
                line.quantity = quantity;
                line.displayOnRemote = true;
                line.altDescription = item.alternateDescription;
                line.list = item.list;

                if(line.tax == null) {
                    line.tax = new Tax();
                }
                line.tax.taxable = item.taxable;
                line.taxable = item.taxable;
                line.isAppetizer = item.isAppetizer;
                line.itemType = item.type;
                line.noPartialQuantity = item.noPartialQuantity;
                line.carryOut = !order.delivery;
                line.userId = posUser;
                line.total = line.quantity * gstPrice/100;
                line.vatGross = line.quantity * (basePriceBeforeDiscounts) /100.00d;
                // Unlike the polling path, this tax amount is not rounded to three decimals.
                line.vatTax1 = ((basePriceBeforeDiscounts)-gstPrice)*line.quantity/100d;
                line.created = (new Date()).getTime() + order.nextLineNumber;
                order.nextLineNumber++;
                line.changedPrice = "Wolt";

                JSONArray optionsArray = jobj.getJSONArray("options");
                Vector choicelist = new Vector();
                Vector lines2 = new Vector();
                if(optionsArray!= null && optionsArray.length()>0) {
                    int optionsArraySize = optionsArray.length();
                    for(int k=0;k< optionsArraySize;k++) {
                        JSONObject jobj2 = optionsArray.getJSONObject(k);
                        String itId2 = "";
                        try {
                          itId2 = jobj2.optString("value_pos_id");
                        } catch (Exception e) {
                            output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                            itId2 = "UndefinedChoice";
                        }
                        String name2= jobj2.getString("value");
                        JSONObject optionPriceBreakdown = jobj2.getJSONObject("price_breakdown");
                        // The option's charge is read before discounts and in minor units; zero
                        // makes it a plain choice.
                        double price3 = optionPriceBreakdown.getJSONObject("price_before_discounts").getInt("amount");
                        
                        double quantity2= jobj2.getDouble("count");
                        
                        if(price3 == 0){
                            ItemChoice choice = new ItemChoice();
                            choice.itemCode = itId2;
                            choice.display = name2;
                            choice.text = name2;
                            choice.cr = true;
                            choicelist.add(choice);
                        } else {
                            ItemChoice choice = new ItemChoice();
                            choice.itemCode = "";
                            choice.display = name2;
                            choice.text = name2;
                            choice.cr = true;
                            choicelist.add(choice);

                            LineItem childLine = new LineItem();
                                Item subItem = core.getItemByCode(itId2);
                                if(subItem == null) {
                                  output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Choice Item Id") + " " + itId2 + " " + core.getLiteral("not found - Setting to UndefinedChoice"));
                                  subItem = core.getItemByCode("UndefinedChoice");
                                  if(subItem == null) {
                                    output("Error Importing Wolt Open Order - #" + orderId + " Optional Item: " + itId2 + " not found");
                                    continue;
                                  }
                                  itId2 = "UndefinedChoice";
                                }

                                String gstTaxCode2 = core.getCarryOutTaxCode();
                                if(gstTaxCode2 == null || gstTaxCode2.isEmpty())
                                  gstTaxCode2 = subItem.vatCode;
                                double gstPrice2 = core.getPriceWithVatRemoved(price3, gstTaxCode2);

                                childLine.itemId = itId2;                                  
                                childLine.itemDescription = name2;
                                childLine.price = (price3)/100.00d;
                                // Scaled by the parent count, as in the polling path.
                                childLine.quantity = quantity2*quantity;
                                childLine.displayOnRemote = true;
                                childLine.altDescription = subItem.alternateDescription;
                                childLine.list = subItem.list;
                                childLine.originalPrice = subItem.price;

                                if(childLine.tax == null) {
                                  childLine.tax = new Tax();
                                }
                                childLine.tax.taxable = subItem.taxable;
                                childLine.taxable = subItem.taxable;
                                childLine.isAppetizer = subItem.isAppetizer;
                                childLine.itemType = subItem.type;
                                childLine.noPartialQuantity = subItem.noPartialQuantity;
                                childLine.carryOut = !order.delivery;
                                childLine.userId = posUser;
                                childLine.total = childLine.quantity * gstPrice2/100;
                                childLine.vatGross = childLine.quantity * (price3)/100.00d;
                                childLine.vatTax1 = ((price3)-gstPrice2)*childLine.quantity/100d;
                                childLine.created = (new Date()).getTime() + order.nextLineNumber;
                                order.nextLineNumber++;
                                childLine.changedPrice = "Wolt";
                                lines2.add(childLine);
                        }                        
                    }
                }
                line.choices = choicelist;
                linelist.add(line);
                if(!lines2.isEmpty()) {
                  linelist.addAll(lines2);
                }
            }//for purchaseItemsSize
        }//if purchasedItems

        order.lineItems = linelist;
        order.user = posUser;

        if(debug) {
          String msg = "itemIds:";
          for(int j=0;j<linelist.size();j++) {
            msg += " " + ((LineItem)linelist.get(j)).itemId;
          }
          output(msg);
        }
        // A positive total_discounts amount is booked as one negative line on the DISC item, which
        // verifyHandlerData creates. Example: 300 becomes a price of -3.00 with vatGross -3.00.
        JSONObject basketPrice = json.getJSONObject("basket_price");
        double discount = basketPrice.getJSONObject("price_breakdown").getJSONObject("total_discounts").optDouble("amount");
        if(discount > 0) {
            double totalDiscount = discount*-1;
            Item discountItem = core.getItemByCode("DISC");
            double gstPrice2 = core.getPriceWithVatRemoved(totalDiscount, discountItem.vatCode);
            LineItem line3=new LineItem();
            line3.itemId = discountItem.code;
            line3.itemDescription = discountItem.description;
            line3.price = (totalDiscount)/100.00d;
            line3.quantity = 1d;
            line3.displayOnRemote = true;
            line3.altDescription = discountItem.alternateDescription;
            line3.originalPrice = 0;

            if(line3.tax == null) {
              line3.tax = new Tax();
            }
            line3.tax.taxable = discountItem.taxable;
            line3.taxable = discountItem.taxable;
            line3.isAppetizer = discountItem.isAppetizer;
            line3.itemType = discountItem.type;
            line3.noPartialQuantity = discountItem.noPartialQuantity;
            line3.carryOut = !order.delivery;
            line3.userId = posUser;
            // With quantity fixed at 1, the net total is the VAT-stripped discount divided by 100.
            line3.total = gstPrice2/100;
            line3.vatGross = line3.quantity * (totalDiscount) /100d;
            line3.vatTax1 = ((totalDiscount)-gstPrice2)*line3.quantity/100d;
            line3.created = (new Date()).getTime() + order.nextLineNumber;
            order.nextLineNumber++;
            line3.changedPrice = "Wolt";
            order.lineItems.add(line3);
        }
        // The basket total, converted from minor units, is the single tender amount.
        double totalPaid = basketPrice.getJSONObject("total").optDouble("amount")/100.0;
        Tender t = new Tender();
        t.amount = totalPaid;
        t.description = "Wolt";
        t.approval = "";
        t.newTender = true;
        t.code = "WO";
        t.user = posUser;
        // The tender travels inside the order XML, so one invoiceOrder call both tenders and
        // invoices. A failure is only reported, and the completion line is still logged.
        order.tenderings = new Vector();
        order.tenderings.add(t);
        boolean invoiced = core.invoiceOrder(order.toXml(), order.user, till, "", "");
        if(!invoiced) {
            output("Error Invoicing Wolt Order - Order Id:" + order.orderId);
        }
        core.logText(orderId + " Completed Processing.");
      } catch(Exception ex) {
          // Writes to both logs with the order number and the API's own id, then raises the
          // exception to the core.
          String msg = "Error Occoured While Processing " + orderId + "Order\nUnique order id: " + uniqueId;
          core.logText(msg);
          core.addToLog(msg);
          output(ex.toString());
          ex.printStackTrace();
          core.raiseException(ex);
      }
    }
    
    /**
     * The difference is rounded to cents. The order is invoiced when the tenders match the total
     * exactly, or exceed a positive total by at least a cent. Examples: 25.00 against 25.00 gives
     * 0 and invoices; 20.00 against 25.00 gives -5 and invoices; 25.00 against 20.00 gives 5 and
     * does not.
     */
    public void tenderAdded(Order o, String orderId) {
        double diff = o.total - getTenderTotal(o);
        diff = java.lang.Math.round(diff * 100) / 100.0;
        boolean overTendered = (diff < -0.009 && o.total > 0.0001);
        if((diff > -0.0001 && diff < 0.0001) || (diff < 0.0001 && overTendered)) {
            boolean invoiced = core.invoiceOrder(o.toXml(), o.user, o.shift, "", "");
            if(!invoiced) {
                output("Error Invoicing Wolt Order - Order Id:" + o.orderId);
            }
        }
    }
    
    /**
     * Sums the tender amounts; a null order or a null tender list gives 0.
     */
    public double getTenderTotal(Order o) {
        double t = 0;
        if(o != null && o.tenderings != null) {
            int tenderingsSize = o.tenderings.size();
            for(int i = 0;i < tenderingsSize;i++) {
                t += ((Tender)o.tenderings.get(i)).amount;
            }
        }
        return t;
    }
    
    /**
     * Runs a poll on each timer tick unless logins are blocked or a poll is already running.
     * Exceptions are handed to the core so the timer thread keeps running.
     */
    class OrdersDownloadTimer extends TimerTask {

        @Override
        public void run() {
            try {
                if(!core.isBlockLogin() && inProgress == false) {
                    inProgress = true;
                    getOpenOrders();
                }
            } catch(Exception ex) {
                core.raiseException(ex);
            } finally {
                // Resets the flag after every tick, including ticks that skipped the poll.
                inProgress = false;
            }
        }
    }

    
    /**
     * Accepts any status and reports success without doing anything.
     */
    @Override
    public boolean setOrderStatus(int orderNumber, String status) {
        return true;
    }
    
    /**
     * Returns the first order with this order id created within the last 30 days (2,592,000,000
     * ms) whose customer code equals cardex. Imports set that code to the consumer name. Returns
     * null when nothing matches.
     */
    Order getExistingOrder(String orderId, String cardex) {
        Vector pastOrders = core.getOrdersByOrderId(orderId);
        if(pastOrders != null && !pastOrders.isEmpty()) {
            int pastOrdersSize = pastOrders.size();
            long createdMinusaMonth = System.currentTimeMillis() - 2592000000L;
            for(int i = 0; i < pastOrdersSize; i++) {
                Order o = (Order)pastOrders.get(i);
                if(o.created.getTime() > createdMinusaMonth && o.customer.code.equals(cardex)) {
                    return o;
                }
            }
            return null;
        } else
            return null;
    }
    
    /**
     * Local end of today, written as a UTC instant.
     */
    private String getEndOfThisDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return datetimeFormat.format(calendar.getTime());
    }
    
    /**
     * Local midnight written in UTC, for example under a +02:00 zone it is 22:00:00Z on the
     * previous date.
     */
    private String getStartOfThisDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return datetimeFormat.format(calendar.getTime());
    }
    
    /**
     * Works on a clone, so computing the query bound never moves the anchor itself.
     */
    private String getLastModifed() {
        if(lastTimeChecked == null) {
          lastTimeChecked = Calendar.getInstance();
        }
        Calendar calendar = (Calendar) lastTimeChecked.clone();
        // retryMinutes holds milliseconds here, so with 5 minutes the bound is 300000 + 1000 =
        // 301000 ms before the anchor. Each window reaches back one period plus one second.
        calendar.add(Calendar.MILLISECOND, (retryMinutes + 1000) * -1);
        return datetimeFormat.format(calendar.getTime());
    }

}
