/*
 * Connects the point-of-sale core to a WooCommerce store through its REST API. initialize reads
 * the site address, API key and secret, and flags from a parameter table. It then makes sure the
 * POS user, tender code, till and placeholder items it relies on exist, and starts a polling
 * timer. Each tick downloads the orders modified since midnight and passes each one to
 * saveNewOrder. That method maps product lines, add-on options, fees and shipping into an Order,
 * then either tenders and invoices it through tenderAdded or saves it open. Every HTTP call goes
 * through sendRequest, and the other methods push items, stock and VAT rates to the site or pull
 * its published products, with itemRefTable as the shared map from SKU to product id.
 */
package DataHandlers;

import MilaRa.OnlineOrdersHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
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
import QuasaLix.ValueAddedTax;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the connection settings and lookup state shared by the timer task and the import and
 * export methods. The instance registers itself with the core at the end of initialize.
 */
public class WooCommerceDataHandler implements ServerObject, OnlineOrdersHandlerBase {

    /**
     * Site root including its scheme; sendRequest appends endpoint paths such as
     * /wp-json/wc/v3/orders to it. It stays empty when SiteUrl is missing.
     */
    String baseURL = "";
    /**
     * Base64 of key:secret on a single line, sent as the HTTP Basic Authorization value on every
     * request.
     */
    private String authBase64;
    CompanySetupInfo companyInfo;
    /**
     * When true, output also echoes messages to the core. It is true unless a Debug parameter is
     * given; Boolean.parseBoolean yields false for any text other than a case-insensitive true.
     */
    boolean debug = true;
    private ServerCore core;
    /**
     * Formats prices with at least two and at most four decimals: 12.5 becomes 12.50, 3.14159
     * becomes 3.1416 and -2.5 becomes -2.50.
     */
    final DecimalFormat decimal = new DecimalFormat( "####0.00##;-####0.00##" );
    /**
     * Set from the core's remove-food-service flag. When set, the order poll drops its status
     * filter and asks for orders of every status.
     */
    boolean isFoodService;
    /**
     * Maps a POS item code, which doubles as the site SKU, to the site's integer product id.
     * exportItems and getAllItems fill it, and exportItems skips any code already present.
     */
    Hashtable itemRefTable = new Hashtable();
    /**
     * User, till and tender code names that imported orders are booked under. verifyHandlerData
     * creates each of them when the core lacks it.
     */
    String posUser = "WooCom";
    String till = "WooCom";
    String tenderCode = "WC";
    /**
     * Period of the order poll in milliseconds, set in initialize from WooRetryMinutes.
     */
    long retryMiliseconds;
    /**
     * Lower bound passed to the core when updateSiteStock collects the orders whose items it
     * pushes.
     */
    Timestamp startDate;
    Timer ordersDownloadTimer = null;
    /**
     * While false, initialize schedules the polling timer; otherwise ordersDownloadTimer stays
     * null.
     */
    boolean useWebhook = false;
    /**
     * When true, sendRequest builds its TLS context with a trust manager whose checks do nothing
     * and a host name verifier that always answers true.
     */
    boolean test = false;

    /**
     * Reads settings from parametersTable, whose values are cast to String, so each key must hold
     * a String or be absent. The steps run in a fixed order. Placeholders are created before the
     * timer starts, so the first import finds the Undefined, Fee and Delivery items. companyInfo
     * is read before the first tick, because saveNewOrder needs its tax code and country.
     */
    public void initialize(ServerCore core, Hashtable parametersTable)
    {

        this.core = core;
        String temp;

        temp = (String)parametersTable.get( "SiteUrl" );

        if( temp != null && !temp.isEmpty() )
        {
            if( !temp.startsWith( "http://" ) && !temp.startsWith( "https://" ) )
            {
                baseURL = "https://" + temp;
            }
            else
            {
                baseURL = temp;
            }
        }

        // A missing or empty ApiKey or ApiSecret becomes an empty string, so the concatenation
        // below never sees null.
        String consumerKey = (String)parametersTable.get( "ApiKey" );

        if( consumerKey == null || consumerKey.isEmpty() )
        {
            consumerKey = "";
        }

        String consumerSecret = (String)parametersTable.get( "ApiSecret" );
        if( consumerSecret == null || consumerSecret.isEmpty() )
        {
            consumerSecret = "";
        }

        // Joined as key:secret, the form that HTTP Basic authentication encodes.
        String credentials = consumerKey + ":" + consumerSecret;



        // NO_WRAP keeps the encoded value on one line, as a header value requires.
        authBase64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        temp = (String)parametersTable.get( "Debug" );
        if( temp != null && !temp.isEmpty() )
        {
            try
            {
                debug = Boolean.parseBoolean( temp );
            }
            catch( Exception ex )
            {
                debug = false;
            }
        }

        temp = (String)parametersTable.get( "Test" );
        if( temp != null && !temp.isEmpty() )
        {
            try
            {
                test = Boolean.parseBoolean( temp );
            }
            catch( Exception ex )
            {
                test = false;
            }
        }

        // check if the point of sale is a food service
        boolean removeFoodService = core.getRemoveFoodService();
        // Food service is the reverse of the core's remove flag. verifyHandlerData runs next and
        // blocks until the core allows logins.
        isFoodService = !removeFoodService;


        //get handler data
        verifyHandlerData();

        // Without a WooRetryMinutes entry the poll runs every minute. An entry that is present but
        // not a whole number falls back to five minutes, because minutes is set to 5 before the
        // parse that can fail.
        int minutes = 1;
        temp = (String)parametersTable.get("WooRetryMinutes");
        if(temp != null && !temp.isEmpty()) {
            minutes = 5;
            try {
                minutes = Integer.parseInt( temp );
            } catch( Exception ex1 ) {
                //invalid time
            }
        }

        // companyInfo supplies salesTaxCode and country to saveNewOrder, so it must be set before
        // the timer's first tick.
        companyInfo = core.getCompanySetup();
        // start downloading orders

            retryMiliseconds = minutes * 1000 * 60;
        // Example: WooRetryMinutes of 5 gives 5 × 1000 × 60 = 300000 ms. The first poll runs 10
        // seconds after scheduling and then once per period on the Timer's own thread.
        if( !useWebhook ) {
            ordersDownloadTimer = new Timer();
            ordersDownloadTimer.schedule( new OrdersDownloadTimer(), 10000, retryMiliseconds );
        }

        // Registers this instance with the core only after setup, so the user, tender code, till
        // and placeholder items already exist when the core reaches it.
        core.setWooCommerceDataHandler( this );
        core.input( core.getLiteral( "WooCommerce Data Handler Started..." ) );
    }

    /**
     * Fallback tax used when the site reports zero: the VAT code's vatTax1 taken as a percent of
     * amount. Example: a rate of 17 on 100.00 gives 17.0. The code must be present in the core's
     * VAT table.
     */
    private double calculateVatTax1( String vatCode, double amount ) {

        ValueAddedTax vat = (ValueAddedTax)core.getVatTable().get( vatCode );
        double percent = vat.vatTax1;
        return ( percent / 100 ) * amount;
    }

    /**
     * Creates, only where missing, the records that imported orders depend on: the POS user, the
     * tender code, the till, and the items UndefinedChoice, Undefined, Delivery and Fee.
     * saveNewOrder uses these items as fallbacks and for fee and shipping lines. Before any of
     * this it waits, checking once a second, while the core blocks logins.
     */
    private void verifyHandlerData() {

        while( true )
        {

            // Blocks the calling thread until logins are allowed. An interrupt is printed and the
            // wait continues.
            while( core.isBlockLogin() )
            {
                try
                {
                    Thread.sleep( 1000 );
                }
                catch( InterruptedException ex )
                {
                    ex.printStackTrace();
                }
            }

            if( core.getUser( posUser ) == null )
            {
                Random rand = new SecureRandom();
                // nextInt(100000000) gives 0 to 99,999,999, so adding 10,000,000 yields 10,000,000
                // to 109,999,999. The result is passed as the user's second constructor argument.
                int randomNum = rand.nextInt( 100000000 ) + 10000000;
                User newUser = new User( posUser, randomNum + "", "ADMIN", 0, till );
                POSDataContainer userList = core.getUserList();
                userList.add( newUser );
                core.updateUsers( userList );
            }

            if( core.getTenderCode( tenderCode ) == null )
            {
                // Creates the tender code with description WooCom and owner posUser; saveNewOrder
                // books paid orders under it.
                TenderCode newTenderCode = new TenderCode( tenderCode, "WooCom", "H", "", posUser, false, 0.0, "", "", "", "" );
                core.updateTenderCode( newTenderCode );
            }

            Till existingTill = core.getTillByName( till );
            // A till is created when the lookup finds none, or when it returns a till whose name
            // differs.
            if( existingTill == null || !existingTill.name.equals( till ) )
            {
                Till onlineTill = new Till();
                onlineTill.active = true;
                onlineTill.name = till;
                core.updateTill( onlineTill );
            }

            // Collects the newly created placeholder items so they are saved together in a single
            // saveAllItems call; each is also put in the item cache as it is created.
            POSDataContainer items = new POSDataContainer();

            // Each placeholder is added only when getItemByCode finds no item with that code, so
            // repeated starts create nothing new.
            if( core.getItemByCode( "UndefinedChoice" ) == null ) {

                // add undefined choice
                Item undefinedChoiceItem = new Item();
                undefinedChoiceItem.code = "UndefinedChoice";
                undefinedChoiceItem.description = core.getLiteral( "Undefined Choice" );
                undefinedChoiceItem.type = "General Item";
                undefinedChoiceItem.changed = true;
                items.add( undefinedChoiceItem );
                core.updateItemsCache( undefinedChoiceItem, false );
            }

            if( core.getItemByCode( "Undefined" ) == null ) {

                // add undefined
                Item undefinedItem = new Item();
                undefinedItem.code = "Undefined";
                undefinedItem.description = core.getLiteral( "Undefined" );
                undefinedItem.type = core.getLiteral( "General Item" );
                undefinedItem.changed = true;
                items.add( undefinedItem );
                core.updateItemsCache( undefinedItem, false );
            }

            // add delivery
            if( core.getItemByCode( "Delivery" ) == null ) {
                Item deliveryItem = new Item();
                deliveryItem.code = "Delivery";
                deliveryItem.description = core.getLiteral( "Delivery" );
                deliveryItem.type = core.getLiteral( "General Item" );
                deliveryItem.changed = true;
                items.add( deliveryItem );
                core.updateItemsCache( deliveryItem, false );
            }

            //add fee
            if( core.getItemByCode( "Fee" ) == null ) {
                Item feeItem = new Item();
                feeItem.code = "Fee";
                feeItem.description = core.getLiteral( "Fee" );
                feeItem.type = core.getLiteral( "General Item" );
                feeItem.changed = true;
                items.add( feeItem );
                core.updateItemsCache( feeItem, false );
            }

            // Nothing is saved when all four placeholders already existed.
            if( items.size() > 0 )
            {
                core.saveAllItems( items, true );
            }

            break;
        }
    }

    /**
     * Creates on the site, in one batch POST, every POS item whose code is not yet in
     * itemRefTable, then records the ids the site returns. Each product carries the item code as
     * SKU and the description as name and short description. It also gets the price formatted by
     * decimal, stock management when the item is stocked, tax status none when it is not taxable,
     * and the item type as its single category. Any exception, including an empty or unexpected
     * reply, is printed and ends the export.
     */
    void exportItems(){

        POSDataContainer items = core.getItemList();

        int size = items.size();

        JSONArray itemsJSONArray = new JSONArray();

        try{

            for( int i = 0; i < size; i++ ){

                Item item = (Item) items.get( i );

                // Codes already mapped to a site product id count as present on the site and are
                // left out of the batch.
                if( (Integer) itemRefTable.get( item.code ) == null ) {

                    JSONObject itemJSON = new JSONObject();

                    itemJSON.put( "sku", item.code );

                    itemJSON.put( "name", item.description );

                    if( item.itemExtended != null ){
                        itemJSON.put( "description", item.itemExtended.detailedDescription );
                    }

                    itemJSON.put( "short_description", item.description );
                    itemJSON.put( "regular_price", decimal.format( item.price ) );

                    if( item.isStock ){
                        itemJSON.put( "manage_stock", true );
                    }

                    if( !item.taxable ){
                        itemJSON.put( "tax_status", "none" );
                    }

                    JSONObject categoryObject = new JSONObject();
                    categoryObject.put( "name", item.type );
                    JSONArray itemCategoryArray = new JSONArray();
                    itemCategoryArray.put( categoryObject );

                    itemJSON.put( "categories", itemCategoryArray );

                    itemsJSONArray.put( itemJSON );
                }
            }

            JSONObject obj = new JSONObject();
            obj.put( "create", itemsJSONArray );

            // sendRequest wraps a single-object reply in an array, so the batch result is element
            // 0, and its create array lists the products the site made.
            JSONArray response = sendRequest( "/wp-json/wc/v3/products/batch", "POST", obj.toString() );

            JSONObject savedItems = response.getJSONObject( 0 );
            JSONArray itemsArray = savedItems.getJSONArray( "create" );

            int savedItemsSize = itemsArray.length();
            for( int x = 0; x < savedItemsSize; x++ ){

                JSONObject savedItem = itemsArray.getJSONObject( x );

                int webId = savedItem.getInt( "id" );
                String code = savedItem.getString( "sku" );

                // Only SKUs that still match a POS item code are mapped to the returned product
                // id.
                if( core.getItemByCode( code ) != null ) {
                    itemRefTable.put( code, webId );
                }
            }

        }  catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a batch update for the item behind every line of the orders the core reports as
     * changed since startDate. Products are identified by SKU only, and an item sold on several
     * lines is sent once per line. Lines whose item code no longer exists are skipped. The reply
     * is ignored and failures are printed.
     */
    void updateSiteStock() {

        JSONArray itemsJSONArray = new JSONArray();

        try{
            POSDataContainer orders = core.getLiveAccountingUpdateOrders( startDate );

            int size = orders.size();

            //For each line item of the updated orders, send its item to the site
            for( int i = 0; i < size; i++ ) {

                Order order = (Order) orders.get( i );

                int lineItemSize = order.lineItems.size();
                for( int x = 0; x < lineItemSize; x++ ) {

                    LineItem lineItem = (LineItem) order.lineItems.get( x );
                    Item item = core.getItemByCode( lineItem.itemId );
                    if( item == null ) {
                        continue;
                    }

                    JSONObject itemJSON = new JSONObject();

                    itemJSON.put( "sku", item.code );
                    itemJSON.put( "name", item.description );

                    if( item.itemExtended != null ){
                        itemJSON.put( "description", item.itemExtended.detailedDescription );
                    }

                    itemJSON.put( "short_description", item.description );
                    itemJSON.put( "price", decimal.format( item.price ) );

                    JSONObject categoryObject = new JSONObject();
                    categoryObject.put( "name", item.type );
                    JSONArray itemCategoryArray = new JSONArray();
                    itemCategoryArray.put( categoryObject );

                    itemJSON.put( "categories", itemCategoryArray );
                    itemsJSONArray.put( itemJSON );
                }
            }

            JSONObject obj = new JSONObject();
            obj.put( "update", itemsJSONArray );
            sendRequest( "/wp-json/wc/v3/products/batch", "POST", obj.toString() );

        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Pulls published products from the site and saves them as POS items in one call. Each product
     * with a non-empty SKU updates the POS item of that code or creates one. The item takes the
     * site name and price, copies that price to all five price tiers, and has its product id
     * stored in itemRefTable. A product for which a getter throws JSONException is skipped without
     * affecting the rest.
     */
    void getAllItems() {

        core.input("Getting all itmes from WooCommerce...");
        // The query asks only for published products, and the reply array is treated as the
        // product list.
        JSONArray wooItems = sendRequest( "/wp-json/wc/v3/products?status=publish", "GET", "" );
        int respSize = wooItems.length();

        POSDataContainer items = new POSDataContainer();

        for( int i = 0; i < respSize; i++ ){

            try {

                JSONObject obj = wooItems.getJSONObject( i );

                int webId = obj.getInt( "id" );
                String code = obj.getString( "sku" );
                if( code.isEmpty() ) {
                    output( "skipping item" );
                    continue;
                }
                Item item = core.getItemByCode( code );

                if( item == null ) {
                    item = new Item();
                    item.code = code;
                }

                item.description = obj.getString( "name" );
                String price = obj.getString( "price" );
                // An empty price string leaves item.price as it was, so an existing item keeps its
                // POS price.
                if( price != null && !price.isEmpty() ) {
                    item.price = Double.valueOf( price );
                }

                item.price1 = item.price;
                item.price2 = item.price;
                item.price3 = item.price;
                item.price4 = item.price;
                item.price5 = item.price;

                if( !code.isEmpty() ) {
                    itemRefTable.put( code, webId );
                }

                item.imported = true;
                item.changed = true;
                // Stamps the item as imported and changed, with the current time as its update
                // time.
                item.updated = new Timestamp( System.currentTimeMillis() );
                items.add( item );

            } catch( JSONException ex ) {
                output("skipping item" );
            }
        }

        if( items.size() > 0 ) {
            core.saveAllItems( items, true );
        }
    }

    /**
     * Creates one site tax rate per POS VAT code in a single batch POST. Each rate carries the POS
     * country, the code's rate, and the code as its name. A code that fails to convert is printed
     * and left out, and the reply is not read.
     */
    void exportVatCodes() {

        JSONArray vatcodesWoo = new JSONArray();
        POSDataContainer codes = core.getVatCodes();

        String country = core.getCountry();

        int size = codes.size();

        for( int i = 0; i < size; i++ ) {

            ValueAddedTax codeObj = (ValueAddedTax) codes.get( i );

            try{
                JSONObject obj = new JSONObject();
                obj.put( "country", country );
                obj.put( "rate", codeObj.rate );
                obj.put( "name", codeObj.code );

                vatcodesWoo.put( obj );
            } catch( JSONException j ){
                j.printStackTrace();
            }
        }

        JSONObject taxesObj = new JSONObject();
        try {
            taxesObj.put( "create", vatcodesWoo );

        } catch( JSONException ex ) {
            ex.printStackTrace();
        }
        sendRequest( "/wp-json/wc/v3/taxes/batch", "POST", taxesObj.toString() );
    }

    /**
     * Turns one site order into a POS order. It skips orders whose WC-prefixed number already
     * exists, decides delivery or carry-out, and saves a customer. It then builds the lines in
     * this order: each product line followed by its priced add-ons, then the fee lines, then the
     * first non-pickup shipping line. Orders paid by any method other than cod or none are
     * tendered and passed to tenderAdded; the rest are saved open. JSON and parse errors propagate
     * to the caller.
     */
    void saveNewOrder( JSONObject orderObj ) throws JSONException, ParseException {

        String createdStr = orderObj.getString( "date_created" );

        // Site order number 1052 becomes WC1052, the id used for the duplicate check below and
        // stored on the order.
        String orderId = "WC" + orderObj.getString( "number" );

        // Each poll fetches every order modified since midnight, so the same order comes back on
        // every tick; this check makes repeat downloads a no-op.
        if( orderExists( orderId ) ){
            core.input( "Remote Order: " + orderId + " - has already been imported" + "\r\n" );
            return;
        }

        JSONArray lineItems = orderObj.getJSONArray( "line_items" );
        // shipping must be present; otherwise getJSONObject throws JSONException and the caller
        // skips this order.
        JSONObject shippingObj = orderObj.getJSONObject( "shipping" );

        core.input( "Processing Remote Order: " + orderId + "\r\n" );

        Order order = new Order();
        order.taxCode = companyInfo.salesTaxCode;
        order.orderId = orderId;
        // Swapping the T between date and time for a space gives the yyyy-mm-dd hh:mm:ss form that
        // Timestamp.valueOf needs. Any other form throws IllegalArgumentException, which ends this
        // order's import.
        order.created = Timestamp.valueOf( createdStr.replace( "T", " " ) );
        order.nextLineNumber = 1;

        JSONArray shippingMetaArray = orderObj.getJSONArray( "shipping_lines" );

        //The shipping type may be received in Hebrew in the billing data; if it is missing, use the shipping lines
        JSONObject billingMetaObj = orderObj.getJSONObject( "billing" );

        String shippingType = null;
        // billing.shipping_type decides the mode when it is sent; shipping_lines are consulted
        // only when it is absent.
        if( billingMetaObj.has( "shipping_type" ) ) {
            shippingType = billingMetaObj.getString( "shipping_type" );
        }

        // Is order delivery or carryout?
        if( shippingType != null ) {

            // If method is in Hebrew
            if( shippingType.equals( "משלוח" ) ) {
                // The first Hebrew value marks delivery and the second carry-out. Any other value
                // leaves both flags at the Order defaults.
                order.delivery = true;
                order.carryOut = false;
            }
            else if( shippingType.equals( "איסוף" ) ) {
                order.delivery = false;
                order.carryOut = true;
            }

        }else if( shippingMetaArray.length() > 0 ) {
            // Method is in English

            JSONObject shippingObjMeta = shippingMetaArray.getJSONObject( 0 );

            String methodId = shippingObjMeta.optString( "method_id" );

            // Only the local_pickup method means carry-out. Any other method id means delivery,
            // including the empty one optString returns when method_id is missing. With neither
            // source, the flags keep their Order defaults.
            if( methodId.equals( "local_pickup" ) ){

                order.delivery = false;
                order.carryOut = true;
            }else{
                order.delivery = true;
                order.carryOut = false;
            }
        }

        // The order and each line built below are flagged for remote display.
        order.displayOnRemote = true;

        Customer newCustomer = new Customer();

        String firstName = shippingObj.getString( "first_name" );
        String lastName = shippingObj.getString( "last_name" );
        String companyName = shippingObj.getString( "company" );
        String email = billingMetaObj.getString( "email" );
        String phone = billingMetaObj.optString( "phone" );
        String address1 = shippingObj.optString( "address_1" );
        String address2 = shippingObj.optString( "address_2" );
        String state = shippingObj.optString( "state" );
        String country = shippingObj.optString( "country" );
        String city = shippingObj.optString( "city" );
        String zip = shippingObj.optString( "postcode" );

        // Phone becomes the customer code when present. Otherwise first and last names are joined
        // with no separator: first name A and last name B give AB.
        if( !phone.isEmpty() ) {
            newCustomer.code = phone;
        } else {
            newCustomer.code = firstName + lastName;
        }

        newCustomer.first = firstName;
        newCustomer.last = lastName;
        newCustomer.email = email;
        newCustomer.phone = phone;
        newCustomer.city = city;
        newCustomer.address1 = address1;
        newCustomer.address2 = address2;
        newCustomer.companyName = companyName;
        newCustomer.state = state;
        newCustomer.country = country;
        newCustomer.zip = zip;

        boolean saved = false;
        if( newCustomer.code != null && !newCustomer.code.isEmpty() ) {
            saved = core.updateCustomer( newCustomer );
        }

        // The customer is attached only when updateCustomer reports success, so a failed save
        // yields an order with no customer.
        if( saved ) {
            order.customer = newCustomer;
        }

        // options maps a parent line's id to the Vector of Option entries found in its meta data.
        // productIds records the product ids consumed as add-ons, so the second pass does not
        // import them again as standalone lines.
        Hashtable options = new Hashtable();
        Vector productIds = new Vector();

        // first get options to fill tables
        Vector orderLines = new Vector();
        if( lineItems != null && lineItems.length() > 0 ) {

            int lineItemsSize = lineItems.length();

            //Get all options and check if they are options or addons
            for( int i = 0; i < lineItemsSize; i++ ) {

                JSONObject lineItem = lineItems.getJSONObject( i );
                // Lines without an id cannot own options and are passed over.
                if( !lineItem.has( "id" ) ){
                    continue;
                }

                int id = lineItem.getInt( "id" );

                JSONArray metaDataArray = lineItem.getJSONArray( "meta_data" );

                int mSize = metaDataArray.length();

                for( int m = 0; m < mSize; m++ ) {

                    JSONObject metaObj = metaDataArray.getJSONObject( m );

                    if( !metaObj.has( "value" ) ) {
                        continue;
                    }

                    Object rawValue = metaObj.get( "value" );

                    // Only meta values that are JSON objects with a groups entry hold add-on data.
                    // A groups value that is an array is skipped.
                    if( !( rawValue instanceof JSONObject ) ) {
                        continue;
                    }

                    JSONObject value = (JSONObject)rawValue;

                    if( !value.has( "groups" ) ) {
                        continue;
                    }

                    Object groupsRawData = value.get( "groups" );

                    if( groupsRawData instanceof JSONArray ) {
                        continue;
                    }

                    JSONObject groups = value.getJSONObject( "groups" );

                    // groups is an object of objects: each outer key holds an object whose entries
                    // are the individual option groups, each carrying a type.
                    Iterator<String> it = groups.keys();

                    while( it.hasNext() ) {

                        JSONObject itemGroups = groups.getJSONObject( it.next() );
                        Iterator<String> it2 = itemGroups.keys();

                        while( it2.hasNext() ) {

                            JSONObject itemGroup = itemGroups.getJSONObject( it2.next() );

                            if( !itemGroup.has( "type" ) ) {
                                continue;
                            }

                            String type = itemGroup.getString( "type" );

                            // Product groups list add-on product ids as comma-separated text;
                            // 12,15 gives two options. Each id is matched to the order line with
                            // that product_id and a sku, whose price, name, totals and tax are
                            // copied. A non-numeric id throws NumberFormatException, and the whole
                            // order fails.
                            if( type.equals( "product-categories" ) || type.equals( "products" ) ) {

                                String optionProductIds = itemGroup.getString( "value" );
                                JSONObject child_products_quantities = itemGroup.getJSONObject( "child_products_quantities" );

                                String[] opt = optionProductIds.split( "," );
                                for( int b = 0; b < opt.length; b++ ) {

                                    Option option = new Option();
                                    option.parentLineItemId = id;
                                    option.productId = Integer.parseInt( opt[ b ] );

                                    //Get the price and name of the item from the products array
                                    for( int m1 = 0; m1 < lineItemsSize; m1++ ) {

                                        JSONObject lineItem1 = lineItems.getJSONObject( m1 );

                                        if( !lineItem1.has( "sku" ) ) {
                                            continue;
                                        }

                                        int itemId = lineItem1.getInt( "id" );
                                        String code = lineItem1.getString( "sku" );
                                        String name = lineItem1.getString( "name" );
                                        double price = lineItem1.getDouble( "price" );
                                        double total = lineItem1.getDouble( "total" );
                                        double tax = lineItem1.getDouble( "total_tax" );
                                        int quantity = lineItem1.getInt( "quantity" );

                                        int productId = lineItem1.getInt( "product_id" );

                                        if( productId == option.productId ){
                                            option.price = price;
                                            option.sku = code;
                                            option.name = name;
                                            option.total = total;
                                            // The ×100 factors in the next step cancel, so
                                            // per-unit tax is total_tax divided by quantity: 3.40
                                            // over 2 units gives 1.70.
                                            option.totalTax = tax;
                                            //tax per unit
                                            option.tax = tax * 100 /( quantity * 100 );
                                            // The add-on's quantity comes from
                                            // child_products_quantities, keyed by the product id
                                            // as text, not from the matched line's quantity.
                                            option.qty = child_products_quantities.getInt( "" + option.productId );

                                            Vector lineOptions = (Vector) options.get( id );
                                            if( lineOptions == null ) {
                                                lineOptions = new Vector();
                                            }

                                            lineOptions.add( option );
                                            options.put( id, lineOptions );

                                            // Recording the product id makes the import pass skip
                                            // the matching line, and break stops at the first line
                                            // with that product.
                                            productIds.add( productId );
                                            break;
                                        }
                                    }
                                }
                            } else if( type.equals( "checkbox" ) || type.equals( "text" ) ) {

                                // Checkbox groups contribute their label and text groups their
                                // entered value; an empty value adds nothing. These options have
                                // no SKU and a price of 0, so they become plain text choices.
                                String groupValue = itemGroup.getString( "label" );
                                if( type.equals( "text" ) ) {
                                    groupValue = itemGroup.getString( "value" );
                                }

                                if( groupValue.isEmpty() ) {
                                    continue;
                                }

                                Option option = new Option();
                                option.name = groupValue;

                                Vector lineOptions = (Vector) options.get( id );
                                if( lineOptions == null ) {
                                    lineOptions = new Vector();
                                }
                                lineOptions.add( option );
                                options.put( id, lineOptions );
                            }
                        }
                    }
                }
            }

            //import line items
            for( int i = 0; i < lineItemsSize; i++ ) {

                JSONObject lineItem = lineItems.getJSONObject( i );
                String itemNo;

                try{
                    // optString does not throw on a missing sku. It returns an empty string, which
                    // then goes through the same lookup and fallback.
                    itemNo = lineItem.optString( "sku" );
                }catch( Exception ex ){
                    core.input( core.getLiteral( "Error Importing WooCommerce Open Order - #" ) + orderId + " " + core.getLiteral( "Item Id not received - Setting to Undefined" ) );
                    itemNo = "Undefined";
                }

                //check if it was already imported as an option
                if( !productIds.contains( lineItem.getInt( "product_id" ) ) ){

                    // Reached only for lines that were not consumed as add-ons. contains compares
                    // boxed Integers by value.
                    String name = lineItem.getString( "name" );
                    double price = lineItem.getDouble( "price" );
                    double originalPrice = lineItem.getDouble( "subtotal" );
                    double total = lineItem.getDouble( "total" );
                    double tax = lineItem.getDouble( "total_tax" );
                    double quantity = lineItem.getDouble( "quantity" );
                    // An unknown SKU falls back to the Undefined item while keeping the site's
                    // name and price. If Undefined is also missing, the line is dropped and the
                    // order is still saved without it.
                    Item item = core.getItemByCode( itemNo );
                    if( item == null ) {
                        core.input( core.getLiteral( "Error Importing WooCommerce Open Order - #" ) + " " + core.getLiteral( "Item Id" ) + " " + itemNo + " " + core.getLiteral( "not found - Setting to Undefined" ) );
                        item = core.getItemByCode( "Undefined" );
                        if( item == null ) {
                            core.input( "Error Importing WooCommerce Open Order - #" + orderId + " Item: " + itemNo + " not found" );
                            continue;
                        }
                        //change item to undefined general item
                        itemNo = "Undefined";
                    }

                    String taxCode = core.getCarryOutTaxCode();

                    if( taxCode == null || taxCode.isEmpty() ) {
                        taxCode = item.vatCode;
                    }

                    LineItem lineItemObj = new LineItem();

                    lineItemObj.itemId = itemNo;
                    lineItemObj.itemDescription = name;
                    lineItemObj.price = price;
                    lineItemObj.quantity = quantity;
                    lineItemObj.displayOnRemote = true;
                    lineItemObj.altDescription = item.alternateDescription;
                    lineItemObj.list = item.list;
                    // Subtotal divided by quantity gives the unit figure: 20.00 over 2 gives
                    // 10.00.
                    lineItemObj.originalPrice = originalPrice / quantity;
                    if( lineItemObj.tax == null ) {
                        lineItemObj.tax = new Tax();
                    }
                    lineItemObj.tax.taxable = item.taxable;
                    lineItemObj.taxable = item.taxable;
                    lineItemObj.isAppetizer = item.isAppetizer;
                    lineItemObj.itemType = item.type;
                    lineItemObj.noPartialQuantity = item.noPartialQuantity;
                    // Every line is marked carry-out unless the order is a delivery.
                    lineItemObj.carryOut = !order.delivery;
                    lineItemObj.userId = posUser;

                    //add vat taxTax1 and price gross
                    if( !companyInfo.country.equals( "US" ) ) {
                        // Outside the US the line carries VAT figures. Gross is unit price times
                        // quantity, so 10.00 × 2 = 20.00. When the site reports zero tax, it is
                        // computed from the item's VAT rate on the line total.
                        lineItemObj.vatGross = lineItemObj.price * quantity;

                        if( tax == 0 ){
                            tax = calculateVatTax1( item.vatCode, total );
                        }
                        lineItemObj.vatTax1 = tax;
                    }

                    lineItemObj.total = total;

                    // Adding nextLineNumber to the current milliseconds keeps created values
                    // distinct and rising for lines built in the same millisecond: three lines get
                    // now+1, now+2 and now+3.
                    lineItemObj.created = new Date().getTime() + order.nextLineNumber;
                    order.nextLineNumber++;
                    lineItemObj.changedPrice = posUser;

                    Vector choices = new Vector();
                    // Options are looked up by this line's own id, the same key used when they
                    // were collected.
                    Vector choiceOptions = (Vector) options.get( lineItem.getInt( "id" ) );
                    Vector itemChoices = new Vector();

                    if( choiceOptions != null && choiceOptions.size() > 0 ) {

                        int size2 = choiceOptions.size();

                        for( int b = 0; b < size2; b++ ) {

                            Option option = (Option) choiceOptions.get( b );

                            String optionName = option.name;
                            double qty = option.qty;
                            String optionId;

                            try{
                                optionId = option.sku;
                            }catch( Exception ex ){
                                output( core.getLiteral( "Error Importing WooCommerce Open Order - #" ) + orderId + " " + core.getLiteral( "Choice Item Id not received - Setting to UndefinedChoice" ) );
                                optionId = "UndefinedChoice";
                            }

                            // A free option becomes only a text choice on the parent line, with
                            // its SKU as the item code; that code is null for checkbox and text
                            // options.
                            if( option.price == 0 ) {

                                ItemChoice choice = new ItemChoice();

                                choice.itemCode = optionId;
                                choice.display = optionName;
                                choice.text = optionName;
                                choice.cr = true;
                                choices.add( choice );

                            } else {

                                //add text line
                                ItemChoice choice = new ItemChoice();
                                // A priced option adds a text choice with an empty item code to
                                // the parent, plus a separate line item placed right after the
                                // parent in orderLines.
                                choice.itemCode = "";
                                choice.display = optionName;
                                choice.text = optionName;
                                choice.cr = true;
                                choices.add( choice );

                                //create item line
                                LineItem itemChoice = new LineItem();

                                Item choiceItem = core.getItemByCode( optionId );

                                // An unknown option SKU falls back to UndefinedChoice. If that is
                                // missing too, the text choice stays but its priced line is
                                // dropped.
                                if( choiceItem == null ) {
                                    output( core.getLiteral( "Error Importing WooCommerce Open Order - #" ) + " " + core.getLiteral( "Choice Item Id" ) + " " + optionId + " " + core.getLiteral( "not found - Setting to UndefinedChoice" ) );

                                    choiceItem = core.getItemByCode( "UndefinedChoice" );
                                    if( choiceItem == null ) {
                                        output( "Error Importing WooCommerce Open Order - #" + orderId + " Optional Item: " + optionId + " not found" );
                                        continue;
                                    }
                                    //change item to undefined general item
                                    optionId = "UndefinedChoice";
                                }

                                String choiceTaxCode = core.getCarryOutTaxCode();

                                if( choiceTaxCode == null || choiceTaxCode.isEmpty() ) {
                                    choiceTaxCode = choiceItem.vatCode;
                                }

                                itemChoice.itemId = optionId;
                                itemChoice.itemDescription = optionName;

                                // Unit price including tax, rounded to cents: price 4.00 plus
                                // per-unit tax 0.68 gives 4.68. It reuses the outer price
                                // variable, which the parent line has already read.
                                price = addNumbersPrecision( option.price, option.tax );
                                itemChoice.price = price;
                                itemChoice.quantity = qty;
                                itemChoice.displayOnRemote = true;
                                itemChoice.altDescription = choiceItem.alternateDescription;
                                itemChoice.list = choiceItem.list;
                                // originalPrice is the POS item's own price with VAT added by the
                                // core for choiceTaxCode. That code is the carry-out tax code when
                                // the core has one, and the item's VAT code otherwise.
                                itemChoice.originalPrice = core.getPriceWithVatIncluded( choiceItem.price, choiceTaxCode );
                                if( itemChoice.tax == null ) {
                                    itemChoice.tax = new Tax();
                                }
                                itemChoice.tax.taxable = choiceItem.taxable;
                                itemChoice.taxable = choiceItem.taxable;
                                itemChoice.isAppetizer = choiceItem.isAppetizer;
                                itemChoice.itemType = choiceItem.type;
                                itemChoice.noPartialQuantity = choiceItem.noPartialQuantity;
                                itemChoice.carryOut = !order.delivery;
                                itemChoice.userId = posUser;
                                itemChoice.total = option.total;

                                //add vat taxTax1 and price gross
                                if( !companyInfo.country.equals( "US" ) ) {
                                    // vatGross is unit price times the add-on quantity, and
                                    // vatTax1 takes the matched line's whole total_tax.
                                    itemChoice.vatGross = itemChoice.price * qty;
                                    itemChoice.vatTax1 = option.totalTax;
                                }

                                itemChoice.created = new Date().getTime() + order.nextLineNumber;
                                order.nextLineNumber++;
                                itemChoice.changedPrice = posUser;

                                itemChoices.add( itemChoice );
                            }
                        }
                    }
                    lineItemObj.choices = choices;
                    orderLines.add( lineItemObj );
                    if( !itemChoices.isEmpty() ) {
                        // Priced add-on lines follow their parent, so they stay grouped in line
                        // order.
                        orderLines.addAll( itemChoices );
                    }
                }
            }
        }

        // Each fee line becomes a quantity-1 line on the Fee item, or on Undefined when Fee is
        // missing. If both are missing, the method returns and the order is not saved.
        JSONArray lineItemsArray = orderObj.getJSONArray( "fee_lines" );

        int sizeFee = lineItemsArray.length();
        if( sizeFee > 0 ) {

            for( int i = 0; i < sizeFee; i++ ) {

                JSONObject lineItem = lineItemsArray.getJSONObject( i );

                double total = lineItem.getDouble( "total" );
                double tax = lineItem.getDouble( "total_tax" );
                String name = lineItem.getString( "name" );
                String taxStatus = lineItem.getString( "tax_status" );

                Item item = core.getItemByCode( "Fee" );

                if( item == null ) {
                    item = core.getItemByCode( "Undefined" );

                    if( item == null ) {
                        core.input( "Error Importing WooCommerce Open Order - #" + orderId + " Item: Fee not found" );
                        return;
                    }
                }

                LineItem lineItemObj = new LineItem();

                lineItemObj.itemId = item.code;

                String taxCodeS = core.getCarryOutTaxCode();

                if( taxCodeS == null || taxCodeS.isEmpty() ){
                    taxCodeS = item.vatCode;
                }

                lineItemObj.itemDescription = name;
                lineItemObj.quantity = 1;
                lineItemObj.noDiscount = true;
                lineItemObj.displayOnRemote = true;
                lineItemObj.altDescription = item.alternateDescription;
                lineItemObj.list = item.list;
                // originalPrice comes from the POS item's price, not from the fee amount.
                lineItemObj.originalPrice = core.getPriceWithVatIncluded( item.price, taxCodeS );
                if( lineItemObj.tax == null ) {
                    lineItemObj.tax = new Tax();
                }
                lineItemObj.tax.taxable = item.taxable;
                lineItemObj.isAppetizer = item.isAppetizer;
                lineItemObj.itemType = item.type;
                lineItemObj.noPartialQuantity = item.noPartialQuantity;
                lineItemObj.carryOut = !order.delivery;
                lineItemObj.userId = posUser;
                lineItemObj.total = total;

                //add vat tax1 and price gross
                if( !companyInfo.country.equals( "US" ) ) {
                    if( tax == 0 ){
                        tax = calculateVatTax1( item.vatCode, total );
                    }

                    lineItemObj.vatTax1 = tax;
                }

                // Price is total plus tax rounded to cents. It is computed after the non-US
                // branch, so any VAT computed there is included: total 5.00 with a computed tax of
                // 0.85 gives 5.85.
                lineItemObj.price = addNumbersPrecision( total, tax );
                if( !companyInfo.country.equals( "US" ) ) {
                    lineItemObj.vatGross = lineItemObj.price * 1;
                }

                lineItemObj.created = new Date().getTime() + order.nextLineNumber;
                order.nextLineNumber++;
                lineItemObj.changedPrice = posUser;

                orderLines.add( lineItemObj );
            }
        }

        // Only the first shipping line is read, and a local_pickup method adds no line.
        lineItemsArray = orderObj.getJSONArray( "shipping_lines" );

        if( lineItemsArray.length() > 0 ) {
            JSONObject lineItem = lineItemsArray.getJSONObject( 0 );

            String methodId = lineItem.getString( "method_id" );

            if( !methodId.equals( "local_pickup" ) ) {

                double total = lineItem.getDouble( "total" );
                double tax = lineItem.getDouble( "total_tax" );
                String methodTitle = lineItem.getString( "method_title" );

                // Delivery falls back to the Undefined item's attributes, but itemId stays
                // Delivery. If neither item exists, the order is not saved.
                Item item = core.getItemByCode( "Delivery" );

                if( item == null ) {
                    item = core.getItemByCode( "Undefined" );

                    if( item == null ) {
                        core.input( "Error Importing WooCommerce Open Order - #" + orderId + " Item: Delivery not found" );
                        return;
                    }
                }

                LineItem lineItemObj = new LineItem();

                lineItemObj.itemId = "Delivery";

                String taxCodeS = core.getCarryOutTaxCode();

                if( taxCodeS == null || taxCodeS.isEmpty() ) {
                    taxCodeS = item.vatCode;
                }

                lineItemObj.itemDescription = methodTitle;
                // Charge with tax, rounded to cents: total 15.00 and tax 2.55 give 17.55.
                lineItemObj.price = addNumbersPrecision( total, tax );
                lineItemObj.quantity = 1;
                lineItemObj.noDiscount = true;
                lineItemObj.displayOnRemote = true;
                lineItemObj.altDescription = item.alternateDescription;
                lineItemObj.list = item.list;
                lineItemObj.originalPrice = core.getPriceWithVatIncluded( item.price, taxCodeS );
                if( lineItemObj.tax == null ) {
                    lineItemObj.tax = new Tax();
                }
                lineItemObj.tax.taxable = item.taxable;
                lineItemObj.taxable = item.taxable;
                lineItemObj.isAppetizer = item.isAppetizer;
                lineItemObj.itemType = item.type;
                lineItemObj.noPartialQuantity = item.noPartialQuantity;
                lineItemObj.carryOut = !order.delivery;
                lineItemObj.userId = posUser;
                lineItemObj.total = total;

                //add vat taxTax1 and price gross
                if( !companyInfo.country.equals( "US" ) ) {
                    lineItemObj.vatGross = lineItemObj.price * 1;
                    if( tax == 0 ){
                        tax = calculateVatTax1( item.vatCode, total );
                    }
                    lineItemObj.vatTax1 = tax;
                }

                lineItemObj.created = new Date().getTime() + order.nextLineNumber;
                lineItemObj.changedPrice = posUser;

                orderLines.add( lineItemObj );
            }
        }

        // Replaces the order's lines with the built list, which is empty when no line could be
        // matched to an item.
        order.lineItems = orderLines;

        //add tendering
        order.user = posUser;

        String paymentMethod = orderObj.getString( "payment_method" );
        // optDouble gives NaN when total is missing or not numeric; the value becomes the tender
        // amount.
        double paid = orderObj.optDouble( "total" );
        Tender tender = new Tender();
        tender.amount = paid;

        // Any payment method except cod or none counts as paid: the order is tendered for its site
        // total under the WC tender code and then handed to tenderAdded.
        if( !paymentMethod.isEmpty() && !paymentMethod.equals( "cod" ) ) {

            TenderCode tenderCodeObNext = core.getTenderCode( tenderCode );

            if( tenderCodeObNext == null ) {
                // A missing tender code is only logged; the tender still goes through with code WC
                // and no description.
                core.input( "WooCommerce: error - tender code " + tenderCode + " not found!" );
            } else {
                tender.description = tenderCodeObNext.description;
            }

            tender.approval = "";
            tender.newTender = true;
            tender.code = tenderCode;
            tender.user = order.user;

            // The core applies the tender to the order XML, using the site's creation time, and
            // returns XML whose Order element holds the updated order. When that element is
            // missing or empty, nothing more is done.
            String returnedXml = core.processOtherTender( order.user, till, order.toXml(), tender.code, paid, "", order.created.getTime(), "" );
            String orderStr = Utility.getElement( "Order", returnedXml );

            if( orderStr != null && !orderStr.isEmpty() ) {
                Order paidOrder = new Order( orderStr, true );
                order.status = "Accepted";
                tenderAdded( paidOrder, orderId );
            }

        } else {
            // Unpaid orders are saved open under posUser on the WooCom till.
            core.saveOrder( order.toXml(), order.user, till );
        }
    }

    /**
     * Invoices the order when its tenderings cover the order total.
     *
     * @param order paid order
     * @param orderId remote order id
     */
    public void tenderAdded( Order order, String orderId ) {

        // min is the tolerance for treating a rounded difference as zero.
        double tenderings = getTenderTotal( order ), total = order.total, min = 0.0001;

        // The difference between total and tenders is rounded to cents: a total of 50.00 with
        // tenders of 49.996 gives 0.00.
        double rounded = Math.round( ( total - tenderings ) * 100.0 ) / 100.0;

        boolean overPaid = false, underPaid = false;

        // underPaid is set when the tenders exceed the total by at least a cent and the total is
        // positive: a total of 50.00 with tenders of 60.00 gives rounded -10.00.
        if( rounded < -0.009 && total > min ) {
            underPaid = true;
        }

        // Invoices when the rounded difference is zero, or when underPaid is set, since overPaid
        // stays false. A total above the tenders by a cent or more, such as 50.00 against 45.00,
        // leaves the order uninvoiced.
        if( rounded > -min && rounded < min || rounded < min && underPaid && !overPaid ) {
            // A failed invoice is only logged.
            boolean invoiced = core.invoiceOrder( order.toXml(), order.user, order.shift, "", "" );

            if( !invoiced ) {
                core.input( "Error Invoicing WooCommerce Order - Order Id:" + order.orderId );
            }
        }
    }

    /**
     * Get Tender Total :::
     * <p>
     * Sums the amounts of the order's tenderings.
     *
     * @param order Client Order
     * @return double
     */
    public double getTenderTotal( Order order ) {

        // A null order or a null tender list gives 0. Amounts are summed as doubles with no
        // rounding; tenderAdded rounds the difference afterwards.
        double result = 0;

        if( order != null && order.tenderings != null ) {

            int size = order.tenderings.size();

            for( int i = 0; i < size; i++ ) {
                result += ( (Tender) order.tenderings.get( i ) ).amount;
            }
        }

        return result;
    }

    /**
     * True when the core holds at least one order with this id; a null result counts as not found.
     */
    boolean orderExists( String orderId ) {

        Vector cOrder = core.getOrdersByOrderId( orderId );
        return cOrder != null && !cOrder.isEmpty();
    }

    /**
     * Sends one request to baseURL plus endPoint with Basic authentication and returns the reply
     * as a JSONArray. A 200 or 201 body that is a single object is wrapped as a one-element array,
     * so callers always read arrays. On a 401, any other status or an exception, the error is
     * logged and the array stays empty, so loops over the result do nothing. postData is sent only
     * for POST.
     */
    JSONArray sendRequest( String endPoint, String type, String postData ) {

        JSONArray resultsArray = new JSONArray();

        HttpsURLConnection con;

        String url = baseURL + endPoint;

        output( url );

        try {

            // --- in test mode, accept any certificate and host name

            SSLContext sc = null;
            // The context is limited to TLS 1.2. Outside test mode, init with nulls uses the
            // platform's default key and trust managers.
            sc = SSLContext.getInstance( "TLSv1.2" );
            HostnameVerifier hv = null;

            if( test ){

                TrustManager[] trustAllCerts = new TrustManager[] {

                        new X509TrustManager() {

                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }

                            public void checkClientTrusted( X509Certificate[] certs, String authType ) {
                            }

                            public void checkServerTrusted( X509Certificate[] certs, String authType ) {
                            }
                        }
                };

                sc.init( null, trustAllCerts, new java.security.SecureRandom() );

                hv = new HostnameVerifier() {
                    public boolean verify( String hostname, SSLSession session ) {
                        return true;
                    }
                };
            }else{
                sc.init( null, null, null );
            }

            // The same socket factory, and in test mode the same verifier, is set on every
            // connection the loop opens.
            SSLSocketFactory sf = sc.getSocketFactory();

            String inputLine = "";
            String response = "";
            boolean completed = false;

            // Each pass opens a fresh connection. The loop ends after a non-empty successful body,
            // a 401 or any other status; an exception leaves it through the outer catch.
            while( !completed ) {

                // Send JSON to URL and get JSON String back

                URL object = new URL( url );
                con = (HttpsURLConnection) object.openConnection();
                try {
                con.setSSLSocketFactory( sf );
                if( hv != null ) {
                    con.setHostnameVerifier( hv );
                }

                // The same Basic header is sent for GET and POST.
                con.setRequestProperty( "Authorization", "Basic " + authBase64 );

                if( type.equalsIgnoreCase( "POST" ) ) {
                    output( "Request:" );
                    output( postData );

                    con.setRequestMethod( "POST" );
                    con.setDoOutput( true );
                    con.setRequestProperty( "Accept", "*/*" );
                    con.setRequestProperty( "Content-Type", "application/json" );

                    // The body must be written before getResponseCode, which sends the request and
                    // reads the status.
                    OutputStream os = con.getOutputStream();
                    os.write( postData.getBytes( "UTF-8" ) );
                    os.close();

                } else if( type.equalsIgnoreCase( "GET" ) ) {

                    // Escape query
                    postData = postData.replace( " ", "%20" ).replace( "'", "%27" );

                    con.setRequestMethod( "GET" );
                    con.setRequestProperty( "Content-Type", "application/json" );
                }

                StringBuilder sb = new StringBuilder();
                int responseCode = con.getResponseCode();
                if( responseCode == 200 || responseCode == 201 ) {

                    BufferedReader br = new BufferedReader( new InputStreamReader( con.getInputStream(), "utf-8" ) );

                    while( ( inputLine = br.readLine() ) != null ) {
                        sb.append( inputLine + "\n" );
                    }

                    br.close();

                    response += sb.toString();

                    // response accumulates every body read. A leading brace marks a single object,
                    // which is bracketed so that new JSONArray accepts it: {"id":1} becomes
                    // [{"id":1}].
                    if( response.startsWith( "{" ) ) {
                        sb.insert( 0, "[" );
                        sb.append( "]" );
                    }

                    resultsArray = new JSONArray( sb.toString() );
                    output( sb.toString() );
                } else if( responseCode == 401 ) {
                    core.input( "WooCommerce: Credentials Invalid" );
                    completed = true;
                } else {
                    output( con.getResponseMessage() + "" );

                    // Bodies from other statuses come from the error stream; they are logged but
                    // not parsed.
                    BufferedReader br = new BufferedReader( new InputStreamReader( con.getErrorStream(), "utf-8" ) );

                    while( ( inputLine = br.readLine() ) != null ) {
                        sb.append( inputLine + "\n" );
                    }

                    output( sb.toString() );

                    br.close();

                    output( "" + sb.toString() );
                    completed = true;
                }
                } finally {
                    // disconnect runs whatever the status, including when reading throws.
                    con.disconnect();
                }

                if( response != null && !response.isEmpty() ) {
                    completed = true;
                }
            }

        } catch( Exception ex ) {
            ex.printStackTrace();
            output( ex.getMessage() );
        }

        return resultsArray;
    }

    /**
     * Always prints to standard output, and also passes the text to the core's input when debug is
     * on.
     */
    public void output( String error ) {
        if( debug ) {
            core.input( error );
        }
        System.out.println( error );
    }

    /**
     * Runs on the Timer thread once per period. It skips the tick while the core blocks logins,
     * and otherwise requests the orders modified since local midnight and imports each one. A
     * failure in one order is printed, and the rest still run.
     */
    class OrdersDownloadTimer extends TimerTask {

        @Override
        public void run() {

            if( core.isBlockLogin() ) {
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
            // Timestamp.toString begins with yyyy-mm-dd, so the first 10 characters plus 00:00:00
            // give today's midnight in local time.
            Timestamp fromData = Timestamp.valueOf( new Timestamp( System.currentTimeMillis() ).toString().substring( 0, 10 ) + " 00:00:00" );

            String statusFilter = "&status=processing,completed";

            // Food-service setups receive orders of every status; the others get only processing
            // and completed ones.
            if( isFoodService ) {
                statusFilter = "";
            }

            // The trailing & and millisecond count add a parameter that differs on every call, so
            // no two poll URLs are the same.
            String urlQueryInput = "?modified_after=" + sdf.format( fromData ) + statusFilter + "&" + System.currentTimeMillis();
            JSONArray data = sendRequest( "/wp-json/wc/v3/orders" + urlQueryInput, "GET", "" );

            int dataSize = data.length();

            for( int i = 0; i < dataSize; i++ ) {

                try {

                    JSONObject obj = data.getJSONObject( i );
                    saveNewOrder( obj );

                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * One add-on or free-text option found in a line's meta data. Product options fill every field
     * from the matching order line. Checkbox and text options set only name, leaving price at 0
     * and sku null.
     */
    class Option {
        String name;
        /**
         * Taken from child_products_quantities; it stays 0 for checkbox and text options.
         */
        int qty;
        double price;
        int productId;
        String sku;
        /**
         * Id of the line whose meta data listed this product; it is not set for checkbox or text
         * options.
         */
        int parentLineItemId;
        double total;
        /**
         * tax is per unit, total_tax over the line quantity; totalTax is the matched line's whole
         * total_tax.
         */
        double tax;
        double totalTax;
    }

    /**
     * Accepts notices without acting on them.
     */
    @Override
    public void orderNotice( String notice ) {

    }

    /**
     * Changes nothing and reports success for any order number and status.
     */
    @Override
    public boolean setOrderStatus( int orderNumber, String newOrderStatus ) {

        return true;
    }

    /**
     * Adds through BigDecimal values built from each double's shortest text form, then rounds half
     * up to two decimals. Example: 10.005 plus 1.7 gives 11.705, which rounds to 11.71, whereas
     * plain double addition could land just below the half and round down.
     */
    public double addNumbersPrecision(double amountOne, double amountTwo) {
        return BigDecimal.valueOf(amountOne).add( BigDecimal.valueOf(amountTwo) ).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
