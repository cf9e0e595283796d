/*
 * Polls a remote online-ordering API on a timer and imports each open purchase into the
 * point-of-sale core. initialize reads the settings and makes sure the user, tender code, till and
 * placeholder items that imports rely on exist. It then takes a snapshot of the tender codes and
 * starts a Timer whose task calls getOpenOrders whenever login is not blocked. getOpenOrders
 * fetches purchases through sendHttpGet and skips ones already stored, only reporting those as
 * accepted. Each new purchase becomes an Order with a customer, item lines, option lines and a
 * delivery-fee line; it is saved through the core, its payments are applied as tenders,
 * tenderAdded invoices it once the tenders cover the total, and the purchase is reported as
 * accepted. The fields set in initialize (core, restId, posId, timeOut, debug, acceptedPayCodes)
 * are read by all later calls, so initialize must run first.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiteDataHandler implements ServerObject,OnlineOrdersHandlerBase
{
    /**
     * Codes of the tender codes the core held when initialize ran; during import any pay code not
     * in this list is replaced by "VI".
     */
    List acceptedPayCodes;
    ServerCore core=null;
    /**
     * Default endpoint prefix, replaced by the Url setting; sendHttpGet appends the method name
     * directly, so the prefix must end where a method name can follow.
     */
    String baseURL="https://api.bite-tech.co.il/AccuposCashregister/";
    /**
     * Milliseconds, used for both the connect and the read timeout of every request.
     */
    int timeOut=10000;
    /**
     * restId and posId are sent as query parameters on every request; till and posUser name the
     * till, the user and the tender description created in verifyHandlerData, and the user that
     * imported lines and tenders are recorded under.
     */
    String restId,posId,till="Bite",posUser="Bite";
    boolean debug=false;
    /**
     * Holds minutes as read from settings, but initialize multiplies it in place, so afterwards it
     * holds milliseconds.
     */
    int retryMinutes=5;
    Timer ordersDownloadTimer=null;
    boolean isFullDayFetch=true;
    Calendar lastTimeChecked=null;
    
    final SimpleDateFormat datetimeFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Parses optional settings with fallbacks, requires RestId and PosId, prepares POS records,
     * then starts polling. If either id is missing it returns early, so no timer is started and
     * the handler is not registered with the core.
     */
    public void initialize(ServerCore _core, Hashtable settings)
    {
        core=_core;
        
        // A missing, empty or non-numeric TimeOut leaves or resets the value to 10000 ms.
        String timeOutS=(String)settings.get("TimeOut");
        if(timeOutS!=null&&!timeOutS.isEmpty())
        {
            try
            {
               timeOut=Integer.parseInt(timeOutS);
            }
            catch(NumberFormatException e)
            {
                timeOut=10000;
            }
        }
        
        String debugSetting=(String)settings.get("Debug");
        if(debugSetting!=null&&!debugSetting.isEmpty())
        {
            try
            {
               // Boolean.parseBoolean does not throw; any text other than "true" (in any letter
               // case) gives false.
               debug=Boolean.parseBoolean(debugSetting);
            }
            catch(Exception e)
            {
                debug=false;
            }
        }
        
        String nurl=(String)settings.get("Url");
        if(nurl!=null&&!nurl.isEmpty())
        {
            baseURL=nurl;
        }
        
        String rmi=(String)settings.get("RetryMinutes");
        if(rmi!=null&&!rmi.isEmpty())
        {
            try
            {
               retryMinutes=Integer.parseInt(rmi);
            }
            catch(Exception e)
            {
                retryMinutes=5;
            }
        }
        // Logged before the conversion below, so the message still shows minutes.
        core.input(core.getLiteral("Bite Data Handler Retry set to ")+retryMinutes+" "+core.getLiteral("minutes"));
        
        
        // Both ids are required because sendHttpGet puts them into every request's query string.
        restId=(String)settings.get("RestId");
        if(restId==null||restId.isEmpty())
        {
            core.input("RestId not found.\nClosing Bite Data Handler!");
            return;
        }
        posId=(String)settings.get("PosId");
        if(posId==null||posId.isEmpty())
        {
            core.input("PosId not found.\nClosing Bite Data Handler!");
            return;
        }
        
        // Runs before the tender-code snapshot and the timer, so polling never starts before the
        // required user, till, tender code and placeholder items have been checked.
        verifyHandlerData();
        
        // Taken once here; tender codes added to the core later are not in the list, and their
        // payments are imported as "VI".
        acceptedPayCodes=new ArrayList();
        POSDataContainer tenderCodes=core.getTenderCodesList();
        int size=tenderCodes.size();
        for(int i=0;i<size;i++)
        {
            TenderCode tc=(TenderCode)tenderCodes.get(i);
            acceptedPayCodes.add(tc.code);
        }
        
        ordersDownloadTimer=new Timer();
        // Converts minutes to milliseconds, e.g. 5 becomes 300000; the field keeps this
        // millisecond value from now on.
        retryMinutes=retryMinutes*60000;
        // The first poll runs 10 seconds after start, then repeats with a fixed delay of
        // retryMinutes; all runs happen on this Timer's single thread, so two polls never overlap.
        ordersDownloadTimer.schedule(new OrdersDownloadTimer(),10000,retryMinutes);
        
        // Registers this instance with the core only after setup has fully succeeded.
        core.setBiteDataHandler(this);
        
        core.input(core.getLiteral("Bite Data Handler Successfully Started"));
    }
    
    /**
     * Creates any missing record that imports depend on, after waiting for the core to stop
     * blocking login.
     */
    private void verifyHandlerData()
    {
        // Checks once a second; an interruption is only printed and the wait continues.
        while(core.isBlockLogin())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
        
        
        User u=core.getUser(posUser);
        if(u==null)
        {
            // nextInt(100000000) gives 0 to 99999999, and adding 10000000 shifts the range to
            // 10000000 to 109999999, so the value always has eight or nine digits.
            int r=new SecureRandom().nextInt(100000000);
            r+=10000000;
            User nUser=new User(posUser,""+r,"ADMIN",0,till);
            POSDataContainer users=core.getUserList();
            users.add(nUser);
            core.updateUsers(users);
        }
        
        // Tender code "BI" is created with the posUser value as its description when it does not
        // exist.
        TenderCode tc=core.getTenderCode("BI");
        if(tc==null)
        {
            tc=new TenderCode("BI",posUser,"H","",posUser,false,0,"","","","");
            core.updateTenderCode(tc);
        }
        
        Till gt2=core.getTillByName(till);
        // A till is also created when the lookup returns a till whose name differs from the
        // expected one.
        if(gt2==null||!gt2.name.equals(till))
        {
            Till nTill=new Till();
            nTill.active=true;
            nTill.name=till;
            core.updateTill(nTill);
        }
        
        // Undefined and UndefinedChoice are the fallbacks getOpenOrders uses when an item or
        // option code is unknown, and Delivery is used for the fee line; each missing one is added
        // to the cache at once and collected here for a single save.
        POSDataContainer newItems=new POSDataContainer();
        
        Item item2=core.getItemByCode("UndefinedChoice");
        if(item2==null)
        {
            Item nItem=new Item();
            nItem.code="UndefinedChoice";
            nItem.description="Undefined Choice";
            nItem.type="";
            nItem.changed=true;
            newItems.add(nItem);
            core.updateItemsCache(nItem,false);
        }
        
        Item item3=core.getItemByCode("Undefined");
        if(item3==null)
        {
            Item nItem=new Item();
            nItem.code="Undefined";
            nItem.description="Undefined";
            nItem.type="";
            nItem.changed=true;
            newItems.add(nItem);
            core.updateItemsCache(nItem,false);
        }
        
        Item item4=core.getItemByCode("Delivery");
        if(item4==null)
        {
            Item nItem=new Item();
            nItem.code="Delivery";
            nItem.description="Delivery";
            nItem.type="";
            nItem.changed=true;
            newItems.add(nItem);
            core.updateItemsCache(nItem,false);
        }
        
        // The save runs only when at least one placeholder item had to be created.
        if(newItems.size()>0)
        {
            core.saveAllItems(newItems,true);
        }
    }
    
    /**
     * Builds the URL as base + method + "?restId=...&posId=..." and appends "&" + data as given,
     * without encoding. For example, method setOrderStatus with data "orderId=42&status=accepted"
     * requests base + "setOrderStatus?restId=R&posId=P&orderId=42&status=accepted". Returns the
     * parsed JSON object, or null for setOrderStatus; an HTTP error status makes getInputStream
     * throw IOException to the caller.
     */
    private JSONObject sendHttpGet(String url,String data,int timeout) throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException
    {
        BufferedReader reader=null;
        JSONObject jo=null;
        try
        {
            String urlParameters="?restId="+restId+"&posId="+posId;
            
            String requestUrl=baseURL+url+urlParameters;
            
            if(data!=null&&!data.isEmpty())
            {
                requestUrl=requestUrl+"&"+data;
            }
            
            if(debug)System.out.println("URL: "+requestUrl);
            
            StringBuilder response=new StringBuilder();
            
            // A fresh SSLContext with the default key and trust managers is built on each call,
            // and its socket factory is installed as the HttpsURLConnection default before the
            // connection is opened.
            SSLContext sc=SSLContext.getInstance("SSL");
            sc.init(null,null,new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            URL urlObject=new URL(requestUrl);
            System.out.println("Attempting to connect ");
            HttpsURLConnection connection=(HttpsURLConnection)urlObject.openConnection();
           System.out.println("Connected ");
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept","application/json");
            
            // The body is read as UTF-8 and its lines are joined without separators, which does
            // not change a JSON document's meaning.
            reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
            String line;
            while((line=reader.readLine())!=null)
            {
                response=response.append(line);
            }
            
            String recvData=response.toString();

            if(debug)System.out.println("Receive from host:\r\n"+recvData);
            
            // The status update response is not parsed
            if(url.equalsIgnoreCase("setOrderStatus"))return null;
            
            // The body must be a JSON object; an empty body or a top-level array throws
            // JSONException to the caller.
            jo=new JSONObject(recvData);
            
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw ex;
        }
        catch(final IOException ex)
        {
            throw ex;
        }
        finally
        {
            // Closing errors are ignored so they do not hide the result or the original exception.
            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception ex)
                {
                }
            }
        }
        return jo;
    }
    
    /**
     * Always prints to standard output; the message reaches the core's log only when debug is on.
     */
    public void output(String message)
    {
        System.out.println(message);
        if(debug)
        {
            core.input(message);
        }
    }
    
    /**
     * Escapes each double quote with a backslash, e.g. say "hi" becomes say \"hi\"; the
     * replacement string has four backslashes because replaceAll treats a backslash in the
     * replacement as an escape.
     */
    public String fixQuotes(String s)
    {
        return s.replaceAll("\"","\\\\\"");
    }
    
    /**
     * Runs one poll: fetch the open purchases, then import each one not yet stored. A fetch
     * failure ends the run before any purchase is touched, and any later exception stops the
     * remaining purchases of this run.
     */
    public void getOpenOrders()
    {
        JSONArray purchases=new JSONArray();
        JSONObject purchaseJO=new JSONObject();
        try
        {
            purchaseJO=sendHttpGet("getOpenOrders",null,timeOut);
            // A response without "purchases" leaves the empty array, so the run processes nothing.
            if(purchaseJO.has("purchases"))
            {
                purchases=purchaseJO.getJSONArray("purchases");
            }
            output("Bite Get Open Orders Response Data: "+purchaseJO);
        }
        catch(Exception e)
        {
            core.input("Error Requesting Bite Open Orders");
            core.input("Exception:"+e.toString()+" "+purchaseJO);
            return;
        }
        
        try
        {
            if(purchases!=null&&purchases.length()>0)
            {
                int nPurchases=purchases.length();
                core.input("Proccecing "+nPurchases+" Bite Orders...");
                for(int i=0;i<nPurchases;i++)
                {
                    JSONObject purchase=purchases.getJSONObject(i);
         
                    // These keys are required; getString and getJSONObject throw when one is
                    // missing, which ends the whole run in the outer catch.
                    String created_at=purchase.getString("created_at");
                    JSONObject delivery=purchase.getJSONObject("delivery");
                    String deliveryType=delivery.getString("type");
                    String orderNumber=purchase.getString("order_number");
                    
                    // Matches on order_number, which is stored as orderId below; a match is only
                    // reported as accepted again and never imported twice.
                    boolean orderExists=orderExists(orderNumber);
                    
                    if(orderExists)
                    {
                        sendHttpGet("setOrderStatus","orderId="+orderNumber+"&status=accepted",timeOut);
                        output("Remote Order: "+orderNumber+" - has already been imported\r\n");
                    }
                    else
                    {
                        JSONArray items=purchase.getJSONArray("items");
                        String notes="";
                        if(purchase.has("consumer_comment"))
                        {
                            notes=purchase.getString("consumer_comment");
                            notes=notes.replace("\n"," ");
                        }
                        long locked=0;
                        if(purchase.has("modified"))locked=purchase.getLong("modified");
                        JSONObject customerJO=purchase.getJSONObject("delivery_address");
                        
                        if(debug)output("Processing Remote Order: "+orderNumber+"\r\n");
                        
                        Order order=new Order();
                        order.orderId=orderNumber;
                        // The order's creation time is the import time, not created_at; the same
                        // timestamp is later passed to processOtherTender.
                        long timestamp=System.currentTimeMillis();
                        order.created=new Timestamp(timestamp);
                        order.nextLineNumber=1;
                        
                        // Any other delivery type leaves delivery and carryOut at their Order
                        // defaults.
                        if(deliveryType.equals("homedelivery"))
                        {
                            order.delivery=true;
                            order.carryOut=false;
                        }
                        else if(deliveryType.equals("takeaway"))
                        {
                            order.delivery=false;
                            order.carryOut=true;
                        }
                        else if(deliveryType.equals("eatin"))
                        {
                            order.delivery=false;
                            order.carryOut=false;
                        }
                        
                        order.displayOnRemote=true;
                        
                        Customer customer=new Customer();
                        String name=purchase.getString("consumer_name");
                        String phone=purchase.optString("customer_phone");
                        String city=customerJO.optString("city");
                        String street=customerJO.optString("street");
                        String apt=customerJO.optString("apartement");
                        String floor=customerJO.optString("floor");
                        String entrance=customerJO.optString("entrance");
                        
                        // The phone is the customer key when present, otherwise the consumer name;
                        // if both are empty the customer is not saved.
                        if(!phone.isEmpty())
                        {
                            customer.code=phone;
                        }
                        else
                        {
                            customer.code=name;
                        }
                        
                        customer.first=name;
                        if(deliveryType.equals("eatin"))
                        {
                            // For eat-in, the notes with pipes removed are appended to the first
                            // name, e.g. notes "Table 4|" gives name + " Table 4".
                            customer.first=customer.first+" "+notes.replace("|","").trim();
                        }
                        customer.phone=phone;
                        customer.city=city;
                        customer.address1=street;
                        // The apartment label is always added, even when apt is empty, while floor
                        // and entrance are added only when present, giving for instance "Apt 3 -
                        // Floor 2 - Entrance B" with labels from getLiteral.
                        customer.address2=core.getLiteral("Apt")+" "+apt;
                        if(!floor.isEmpty())
                        {
                            customer.address2=customer.address2+" - "+core.getLiteral("Floor")+" "+floor;
                        }
                        if(!entrance.isEmpty())
                        {
                            customer.address2=customer.address2+" - "+core.getLiteral("Entrance")+" "+entrance;
                        }
                        customer.deliveryNotes=notes;
                        
                        boolean success=false;
                        if(customer.code!=null&&!customer.code.isEmpty())
                        {
                            success=core.updateCustomer(customer);
                        }
                        // The customer is attached only when the core saved it; otherwise the
                        // order is imported without a customer.
                        if(success)
                        {
                            order.customer=customer;
                        }
                        
                        // Lines end up in this order: each item followed by its priced option
                        // lines, then the delivery-fee line.
                        Vector lineItemList=new Vector();
                        
                        if(items!=null&&items.length()>0)
                        {
                            int nItems=items.length();
                            for(int j=0;j<nItems;j++)
                            {
                                JSONObject orderItem=items.getJSONObject(j);
                                String sku;
                                try
                                {
                                    sku=orderItem.optString("pos_id");
                                }
                                catch(Exception e)
                                {
                                    output(core.getLiteral("Error Importing Bite Open Order - #")+orderNumber+" "+core.getLiteral("Item Id not received - Setting to Undefined"));
                                    sku="Undefined";
                                }
                                String itemDesc=orderItem.getString("name");
                                JSONObject pricesJO=orderItem.getJSONObject("base_price");
                                // The service sends money in hundredths; getInt requires an
                                // integer, e.g. 1250 becomes 12.50.
                                double price=pricesJO.getInt("amount")/100.0;
                                double quantity=orderItem.getDouble("count");
                                String comment="";
                                String itemNotes="";
                                // A comment is split on CRLF: with exactly two parts the first
                                // becomes itemNotes and the second the comment, e.g. "no
                                // onion\r\nextra sauce"; with any other count only the first part
                                // is kept as the comment.
                                if(orderItem.has("comment"))
                                {
                                    comment=orderItem.getString("comment");
                                    String[] commentArray=comment.split("\r\n");
                                    if(commentArray!=null)
                                    {
                                        if(commentArray.length==2)
                                        {
                                            itemNotes=commentArray[0];
                                            comment=commentArray[1];
                                        }
                                        else
                                        {
                                            comment=commentArray[0];
                                            itemNotes="";
                                        }
                                    }
                                    else
                                    {
                                        comment="";
                                        itemNotes="";
                                    }
                                }
                                else
                                {
                                    comment="";
                                    itemNotes="";
                                }
                                // An unknown code falls back to the Undefined item; if that is
                                // missing too, this item and all its options are skipped without a
                                // line.
                                Item item=core.getItemByCode(sku);
                                if(item==null)
                                {
                                    output(core.getLiteral("Error Importing Bite Open Order - #")+" "+core.getLiteral("Item Id")+" "+sku+" "+core.getLiteral("not found - Setting to Undefined"));
                                    item=core.getItemByCode("Undefined");
                                    if(item==null)
                                    {
                                        output("Error Importing Bite Open Order - #"+orderNumber+" Item: "+sku+" not found");
                                        continue;
                                    }
                                    sku="Undefined";
                                }
                                // A non-empty carry-out tax code from the core overrides the
                                // item's own VAT code for every imported line.
                                String vatCode=core.getCarryOutTaxCode();
                                if(vatCode==null||vatCode.isEmpty())
                                {
                                    vatCode=item.vatCode;
                                }
                                // amount is the unit price with VAT taken out by the core, while
                                // price stays the gross unit price from the service.
                                double amount=core.getPriceWithVatRemoved(price,vatCode);
                                
                                LineItem lt=new LineItem();
                                lt.itemId=sku;
                                lt.itemDescription=itemDesc;
                                lt.price=price;
                                lt.quantity=quantity;
                                lt.displayOnRemote=true;
                                 
                                lt.altDescription=item.alternateDescription;
                                lt.list=item.list;
                                // originalPrice records the catalogue price, so any difference
                                // from the imported price stays visible.
                                lt.originalPrice=item.price;
                                if(lt.tax==null)
                                {
                                    lt.tax=new Tax();
                                }
                                lt.tax.taxable=item.taxable;
                                lt.taxable=item.taxable;
                                lt.isAppetizer=item.isAppetizer;
                                lt.itemType=item.type;
                                lt.noPartialQuantity=item.noPartialQuantity;
                                lt.carryOut=!order.delivery;
                                lt.userId=posUser;
                                
                                // Example: price 11.70, quantity 2 and a net amount of 10.00 give
                                // total 20.00, vatGross 23.40 and vatTax1 round(3.40*1000)/1000 =
                                // 3.4, i.e. VAT rounded to three decimals.
                                lt.total=lt.quantity*amount;
                                lt.vatGross=lt.quantity*price;
                                lt.vatTax1=Math.round((lt.vatGross-(amount*Math.abs(lt.quantity)))*1000)/1000.0;
                                // Adding the running line number to the current time makes created
                                // values increase from line to line within one order, even when
                                // lines are built in the same millisecond.
                                lt.created=new Date().getTime()+order.nextLineNumber;
                                order.nextLineNumber++;
                                lt.changedPrice="Bite";
                                
                                // "options" is required; getJSONArray throws when the key is
                                // missing, which ends the run.
                                JSONArray optionalItems=orderItem.getJSONArray("options");
                                
                                Vector choices=new Vector();
                                
                                // The comment and the notes become text-only choices on the item,
                                // comment first.
                                if(comment!=null&&!comment.isEmpty())
                                {
                                    ItemChoice choice=new ItemChoice();
                                    choice.text=comment;
                                    choices.add(choice);
                                }
                                if(itemNotes!=null&&!itemNotes.isEmpty())
                                {
                                    ItemChoice choice=new ItemChoice();
                                    choice.text=itemNotes;
                                    choices.add(choice);
                                }
                                
                                Vector optionalLineItemList=new Vector();
                                
                                if(optionalItems!=null&&optionalItems.length()>0)
                                {
                                    int option=optionalItems.length();
                                    for(int k=0;k<option;k++)
                                    {
                                        JSONObject optionItem=optionalItems.getJSONObject(k);
                                        String optionText=optionItem.optString("name");
                                        double choiceQuantity=optionItem.getDouble("count");
                                        
                                        // An option is dropped only when it has no name and a zero
                                        // count; a named option with zero count is still kept.
                                        if(optionItem.isNull("name")&&choiceQuantity==0)
                                        {
                                            continue;
                                        }
                                        
                                        String sku2;
                                        try
                                        {
                                            sku2=optionItem.optString("value_pos_id");
                                        }
                                        catch(Exception e)
                                        {
                                            output(core.getLiteral("Error Importing Bite Open Order - #")+orderNumber+" "+core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                            sku2="UndefinedChoice";
                                        }
                                        JSONObject optionPriceJO=optionItem.getJSONObject("price");
                                        // Option prices are in hundredths too, e.g. 300 becomes
                                        // 3.00.
                                        double optionPrice=optionPriceJO.optDouble("amount")/100.0;
                                        // A free option becomes only a choice carrying its item
                                        // code; a priced option becomes a choice with an empty
                                        // code plus its own line item, so its price is charged on
                                        // a separate line.
                                        if(optionPrice==0)
                                        {
                                            ItemChoice choice=new ItemChoice();
                                            choice.itemCode=sku2;
                                            choice.display=optionText;
                                            choice.text=optionText;
                                            choice.cr=true;
                                            choices.add(choice);
                                        }
                                        else
                                        {
                                            ItemChoice choice=new ItemChoice();
                                            choice.itemCode="";
                                            choice.display=optionText;
                                            choice.text=optionText;
                                            choice.cr=true;
                                            choices.add(choice);
                                            
                                            LineItem lt2=new LineItem();
                                            Item item2=core.getItemByCode(sku2);
                                            if(item2==null)
                                            {
                                                output(core.getLiteral("Error Importing Bite Open Order - #")+" "+core.getLiteral("Choice Item Id")+" "+sku2+" "+core.getLiteral("not found - Setting to UndefinedChoice"));
                                                item2=core.getItemByCode("UndefinedChoice");
                                                if(item2==null)
                                                {
                                                    output("Error Importing Bite Open Order - #"+orderNumber+" Optional Item: "+sku2+" not found");
                                                    // Skips only this option's line; its choice text has
                                                    // already been added to the parent item.
                                                    continue;
                                                }
                                                sku2="UndefinedChoice";
                                            }
                                            String vatCode2=core.getCarryOutTaxCode();
                                            if(vatCode2==null||vatCode2.isEmpty())
                                            {
                                                vatCode2=item2.vatCode;
                                            }
                                            double amount2=core.getPriceWithVatRemoved(optionPrice,vatCode2);
                                            lt2.itemId=sku2;
                                            lt2.itemDescription=optionText;
                                            lt2.price=optionPrice;
                                            // The option count is multiplied by the item count,
                                            // e.g. 2 of an option on 3 items gives a line quantity
                                            // of 6.
                                            lt2.quantity=choiceQuantity*quantity;
                                            lt2.displayOnRemote=true;
                                            lt2.altDescription=item2.alternateDescription;
                                            lt2.list=item2.list;
                                            lt2.originalPrice=item2.price;
                                            if(lt2.tax==null)
                                            {
                                                lt2.tax=new Tax();
                                            }
                                            lt2.tax.taxable=item2.taxable;
                                            lt2.taxable=item2.taxable;
                                            lt2.isAppetizer=item2.isAppetizer;
                                            lt2.itemType=item2.type;
                                            lt2.noPartialQuantity=item2.noPartialQuantity;
                                            lt2.carryOut=!order.delivery;
                                            lt2.userId=posUser;
                                            lt2.total=lt2.quantity*amount2;
                                            lt2.vatGross=lt2.quantity*optionPrice;
                                            lt2.vatTax1=Math.round((lt2.vatGross-(amount2*Math.abs(lt2.quantity)))*1000)/1000.0;
                                            lt2.created=new Date().getTime()+order.nextLineNumber;
                                            order.nextLineNumber++;
                                            lt2.changedPrice="Bite";
                                            optionalLineItemList.add(lt2);
                                        }
                                    }
                                }
                                lt.choices=choices;
                                lineItemList.add(lt);
                                if(!optionalLineItemList.isEmpty())
                                {
                                    // Priced option lines are placed right after their parent item
                                    // line.
                                    lineItemList.addAll(optionalLineItemList);
                                }
                            }
                        }
                        
                        // A fee object that is present and not null adds one undiscountable line,
                        // e.g. an amount of 1500 becomes a 15.00 line with quantity 1.
                        if(!delivery.isNull("fee"))
                        {
                            JSONObject feeJO=delivery.getJSONObject("fee");
                            double fee=feeJO.getDouble("amount")/100.0;
                            Item deliveryItem=core.getItemByCode("Delivery");
                            if(deliveryItem==null)
                            {
                                deliveryItem=core.getItemByCode("Undefined");
                                if(deliveryItem==null)
                                {
                                    output("Error Importing Bite Open Order - #"+orderNumber+" Item: Delivery not found");
                                    // This continue skips the whole purchase, so the order is
                                    // neither saved nor reported as accepted in this run.
                                    continue;
                                }
                            }
                            
                            LineItem lt=new LineItem();
                            String sku="Delivery";
                            lt.itemId=sku;
                            String vatCode=core.getCarryOutTaxCode();
                            if(vatCode==null||vatCode.isEmpty())
                            {
                                vatCode=deliveryItem.vatCode;
                            }
                            double amount=core.getPriceWithVatRemoved(fee,vatCode);
                            lt.itemDescription=deliveryItem.description;
                            lt.price=fee;
                            lt.quantity=1;
                            lt.noDiscount=true;
                            lt.displayOnRemote=true;
                            lt.altDescription=deliveryItem.alternateDescription;
                            lt.list=deliveryItem.list;
                            lt.originalPrice=deliveryItem.price;
                            if(lt.tax==null)
                            {
                                lt.tax=new Tax();
                            }
                            lt.tax.taxable=deliveryItem.taxable;
                            lt.taxable=deliveryItem.taxable;
                            lt.isAppetizer=deliveryItem.isAppetizer;
                            lt.itemType=deliveryItem.type;
                            lt.noPartialQuantity=deliveryItem.noPartialQuantity;
                            lt.carryOut=!order.delivery;
                            lt.userId=posUser;
                            lt.total=lt.quantity*amount;
                            lt.vatGross=lt.quantity*fee;
                            lt.vatTax1=Math.round((lt.vatGross-(amount*Math.abs(lt.quantity)))*1000)/1000.0;
                            // Uses the current line number without incrementing it; this is the
                            // last line of the order, so created still increases.
                            lt.created=new Date().getTime()+order.nextLineNumber;
                            lt.changedPrice="Bite";
                            lineItemList.add(lt);
                        }
                        
                        order.lineItems=lineItemList;
                        order.user=posUser;
                        
                        if(debug)
                        {
                            String itemIds="itemIds:";
                            for(int j=0;j<lineItemList.size();j++)
                            {
                                LineItem lt=(LineItem)lineItemList.get(j);
                                itemIds=itemIds+" "+lt.itemId;
                            }
                            output(itemIds);
                        }
                        
                        // The order is saved first and the XML returned by the core is parsed into
                        // order2, which every payment below is applied to.
                        String emvOrder=core.saveEMVOrder(order.user,till,order.toXml());
                        Order order2=new Order(emvOrder,true);
                        
                        JSONArray payments;
                        // Without a payments array, the purchase's price object becomes the single
                        // payment, so it must carry pay_code and an amount in hundredths.
                        if(purchase.has("payments"))
                        {
                            payments=purchase.getJSONArray("payments");
                        }
                        else
                        {
                            payments=new JSONArray();
                            JSONObject priceJO=purchase.getJSONObject("price");
                            payments.put(priceJO);
                        }
                        int nPayments=payments.length();
                        for(int j=0;j<nPayments;j++)
                        {
                            JSONObject payment=payments.getJSONObject(j);
                            boolean paid=payment.optBoolean("paid");
                            double paymentAmount=payment.optDouble("amount")/100.0;
                            String payCode=payment.getString("pay_code");
                            String paymentApprovalNumber=payment.optString("approvalNum","");
                            String paymentCreditCardNumber=payment.optString("creditNum","");

                            Tender tender=new Tender();
                            tender.amount=paymentAmount;

                            // Unknown pay codes are imported as "VI" so the tender can still be
                            // processed.
                            if(!acceptedPayCodes.contains(payCode))
                            {
                                payCode="VI";
                            }

                            // Unpaid cash orders are saved open without a tender
                            if(payCode.equals("CS"))
                            {
                                // A paid cash payment falls through to the same tender processing
                                // as any other code.
                                if(payCode.equals("CS")&&paid)
                                {
                                    
                                }
                                else
                                {
                                    // Each unpaid cash payment saves order2 again and adds no
                                    // tender, so such an order stays uninvoiced.
                                    core.saveOrder(order2.toXml(),posUser,till);
                                    continue;
                                }
                            }

                            TenderCode ct=core.getTenderCode(payCode);
                            // A missing tender code is only logged; the tender is still processed,
                            // without a description.
                            if(ct==null)
                            {
                                core.input("Bite: error - tender code "+payCode+" not found!");
                            }
                            else
                            {
                                tender.description=ct.description;
                            }

                            tender.cardNumber=paymentCreditCardNumber;
                            tender.approval=paymentApprovalNumber;
                            tender.newTender=true;
                            tender.code=payCode;
                            tender.user=posUser;

                            // The core applies the payment to order2's XML and returns a result in
                            // which the saved order sits in an "Order" element; when that element
                            // is missing or empty, no invoicing is attempted.
                            String otResult=core.processOtherTender(posUser,till,order2.toXml(),tender.code,paymentAmount,"",timestamp,"");
                            String savedOrderXml=Utility.getElement("Order",otResult);
                            if(savedOrderXml!=null&&!savedOrderXml.isEmpty())
                            {
                                Order orderResult=new Order(savedOrderXml,true);
                                orderResult.status="Accepted";
                                // Invoices the order once its tenders cover the total.
                                tenderAdded(orderResult,orderNumber);
                            }
                        }
                        // The purchase is reported as accepted after all payments are handled,
                        // whatever the tender results were.
                        sendHttpGet("setOrderStatus","orderId="+orderNumber+"&status=accepted",timeOut);
                        
                        // Pauses two seconds between imported orders; an interruption here ends
                        // the run through the outer catch.
                        Thread.sleep(2000);
                    }
                }
            }
        }
        catch(Exception e)
        {
            output(e.toString());
            core.logText(till);
            core.raiseException(e);
        }
        output("Bite Get Open Orders Completed");
    }
    
    /**
     * Invoices the order when the amount due, rounded to cents, is zero, or when the tenders
     * exceed a positive total by at least a cent. Example: total 50.00 with tenders of 50.00 gives
     * due 0 and is invoiced; tenders of 55.00 give due -5.00 and are invoiced; tenders of 49.50
     * give due 0.50 and are not. A failed invoice is only logged.
     */
    public void tenderAdded(Order order,String orderId)
    {
        double due=Math.round((order.total-getTenderTotal(order))*100)/100.0;
        
        boolean paidInFull=false;
        if(due<-0.009&&order.total>0.0001)
        {
            paidInFull=true;
        }
        if((due>-0.0001&&due<0.0001)||(due<0.0001&&paidInFull))
        {
            boolean succeeded=core.invoiceOrder(order.toXml(),order.user,order.shift,"","");
            if(!succeeded)
            {
                output("Error Invoicing Bite Order - Order Id:"+order.orderId);
            }
        }
    }
    
    /**
     * Sums the amounts of all tenders; a null order or a null tender list gives 0.
     */
    public double getTenderTotal(Order order)
    {
        double total=0;
        if(order!=null&&order.tenderings!=null)
        {
            int size=order.tenderings.size();
            for(int i=0;i<size;i++)
            {
                Tender tender=(Tender)order.tenderings.get(i);
                total+=tender.amount;
            }
        }
        return total;
    }
    
    /**
     * Counts the order as existing when the core returns any matching order, and also when it
     * returns null, so in that case the purchase is not imported.
     */
    public boolean orderExists(String id)
    {
        boolean orderExists=false;
        Vector v=core.getOrdersByOrderId(id);
        if(v==null||!v.isEmpty())orderExists=true;
        return orderExists;
    }
    
    /**
     * Ignores its arguments and always reports success.
     */
    public boolean setOrderStatus(final int mode,final String param)
    {
        return true;
    }
    
    public void orderNotice(String message){}
    
    /**
     * Timer task for the periodic poll; a run is skipped while login is blocked, and the next
     * attempt comes at the following period.
     */
    class OrdersDownloadTimer extends TimerTask 
    {
        public void run(){
            if(!core.isBlockLogin())
            {
                getOpenOrders();
            }
        }
    }
}
