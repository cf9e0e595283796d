/*
 * Imports open orders from a remote ordering service over HTTPS JSON posts and turns each one into
 * a POS order paid with a dedicated tender. initialize reads configuration, prepares the local
 * user, tender code, till and fallback items, logs in for a token, loads the server's auth-reject
 * codes and then schedules OrdersDownloadTimer, which calls getOpenOrders periodically on a Timer
 * thread. getOpenOrders builds Order and LineItem objects from each package's orders, saves them
 * through ServerCore, applies the tender and lets tenderAdded invoice the order once it is fully
 * paid. The token field is shared by every request, and any request that gets response code 171
 * asks getToken to refresh it. setOrderStatus reports status changes back using the package id
 * carried inside the local order id.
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
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the core through setCibusDataHandler only after a token was obtained, so a
 * handler whose startup failed is never handed to other code.
 */
public class CibusDataHandler implements ServerObject, OnlineOrdersHandlerBase
{	
	ServerCore core = null;
	/**
	 * Default endpoint; initialize replaces it with the test endpoint when Test is "true", and a
	 * non-empty Url setting overrides both.
	 */
	String url = "https://api.merchants.pluxee.co.il/api/a.py";
	/**
	 * Read from the TimeOut setting; every request in this class passes its own 30000 ms timeout
	 * to sendHttpsPost instead.
	 */
	int timeOut = 10000;
	String user = "YOUR_CIBUS_USER";
	String password = "YOUR_CIBUS_PASSWORD";
	/**
	 * Name of the till that imported orders are saved and tendered on; verifyHandlerData creates
	 * it if the core has no till by this name.
	 */
	String till = "Cibus";
	/**
	 * Local user name used as the order user, the line userId and the description of the CB tender
	 * code.
	 */
	String posUser = "Cibus";			
	boolean debug = false;
	boolean printRestName = false;
	/**
	 * Holds minutes while settings are read, then initialize multiplies it into milliseconds for
	 * the timer period, e.g. 5 becomes 300000.
	 */
	int retryMinutes = 5;
	String appId = "YOUR_APPLICATION_ID";
	Timer ordersDownloadTimer = null;
	/**
	 * Session token sent with every request after login; empty until getToken succeeds and
	 * replaced on each successful login.
	 */
	String token = "";
	/**
	 * Formats the requested delivery time as hours and minutes only, for the order's requested
	 * text.
	 */
	SimpleDateFormat timeFormrat = new SimpleDateFormat("HH:mm");
	/**
	 * Response codes that make getToken stop the download timer; starts with the constructor's
	 * defaults and is replaced by getErrorCodes when the server supplies an auth_reject list.
	 */
	Vector<Integer> authRejectCodesList;
	public CibusDataHandler() 
	{
		// Fallback codes used when the rp_init request fails or returns no auth_reject entry.
		Integer[] errorCodes = new Integer[] {172,173,174,175,176,177,179,171,310,311,315,102,109,105};
		List<Integer> errorCodesList = Arrays.asList(errorCodes);
		authRejectCodesList = new Vector<Integer>(errorCodesList);		
	}
	public void initialize(ServerCore core, java.util.Hashtable data) 
	{
		this.core = core;
		// Each setting is looked up under a capitalised key first and a lower-case key second, for
		// User and Password only.
		String str = (String)data.get("User");
		if(str == null)
		{
			str = (String)data.get("user");
		}
		String test = (String)data.get("Test");
		if(test != null )
		{
			if(test.equalsIgnoreCase("true"))
			{
				this.url = "https://api.mobile.tst.pluxee.co.il/api/main.py";
			}
		}
		// Checked after Test, so an explicit Url wins even when Test is "true".
		String nurl = (String)data.get("Url");
		if(nurl != null && !nurl.isEmpty())
		{
			this.url = nurl;
		}
		// Returning here leaves no timer scheduled and the handler unregistered, so a missing user
		// or password disables imports completely.
		if(str == null || str.isEmpty())			
		{
			core.input(core.getLiteral("Cibus Data Handler: user not found.\n Terminating Cibus Data Handler!"));
			return;
		}
		this.user = str;
		str = (String)data.get("Password");	
		if(str == null)
		{
			str = (String)data.get("password");
		}
		if(str == null || str.isEmpty())			
		{
			core.input(core.getLiteral("Cibus Data Handler: password not found.\n Terminating Cibus Data Handler!"));
			return;
		}
		this.password = str;		
		str = (String)data.get("TimeOut");
		if(str != null && !str.isEmpty()) 
		{
			try
			{
				timeOut = Integer.parseInt(str);
			}
			catch(NumberFormatException nfe)
			{
				timeOut = 10000;
			}
		}
		str = (String)data.get("Debug");
		if(str != null && !str.isEmpty())			
		{
			try
			{
				debug = Boolean.parseBoolean(str);
			}
			catch(Exception e)
			{
				debug = false;
			}
		}
		str = (String)data.get("PrintRestName");
		if(str != null && !str.isEmpty())			
		{
			try
			{
				printRestName = Boolean.parseBoolean(str);
			}
			catch(Exception e)
			{
				printRestName = false;
			}
		}				
		str = (String)data.get("RetryMinutes");
	    if((str != null) && (!str.isEmpty()))
	    {
	      try
	      {
	        retryMinutes = Integer.parseInt(str);
	      }
	      catch (Exception _exception)
	      {
	        retryMinutes = 5;
	      }
	    }
	    core.input(core.getLiteral("Cibus Data Handler Retry set to ") + this.retryMinutes + " " + core.getLiteral("minutes"));
		str = (String)data.get("Till");
		if(str != null && !str.isEmpty())			
		{
			till = str;;
		}
		// The timer exists before the login loop, so an auth-reject response during startup
		// reaches the cancel branch in getToken.
		ordersDownloadTimer = new Timer();
		retryMinutes = retryMinutes * 60 * 1000;
		boolean ret = false;
		// Runs before login, so the till, tender code and fallback items that getOpenOrders
		// depends on exist before any order can be imported.
		verifyHandlerData();
		// Two login attempts at most; each failure, including the last, sleeps 10 seconds, so a
		// total failure takes about 20 seconds before giving up.
		int retries = 2;		
		do
		{
			ret = getToken();
			if(!ret)
			{
				retries--;
				try {
					Thread.sleep(10000);
				}
				catch(InterruptedException io)
				{
					output(io.toString());
				}
			}
		}
		while(!ret && retries > 0);	
		if(!ret)
		{
			core.input(core.getLiteral("Cibus Data Handler could not retrieve token.\n Terminating Cibus Data Handler!"));
			return;
		}
		getErrorCodes();
		// A cancelled java.util.Timer cannot schedule new tasks, so a fresh one is created before
		// the periodic download is scheduled.
		ordersDownloadTimer.cancel();
		ordersDownloadTimer = new Timer();
		// First download runs 10 seconds after startup, then repeats every retryMinutes
		// milliseconds.
		ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, retryMinutes);
		core.setCibusDataHandler(this);
		core.input(core.getLiteral("Cibus Data Handler Successfully Started"));
	}
	/**
	 * Makes sure the local records imported orders rely on exist, creating any that are missing:
	 * the POS user, the CB tender code, the till and the items Undefined, UndefinedChoice and
	 * Delivery. Blocks until the core stops reporting isBlockLogin, polling once per second.
	 */
	private void verifyHandlerData()
	{		
		POSDataContainer cnt;
		while(core.isBlockLogin())
		{
			try 
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}				
		}
		User usr = core.getUser(posUser);
		if(usr == null)
		{
			Random rand = new Random();
			// nextInt(100000000) yields 0 to 99999999, so the added offset gives a numeric string
			// from 10000000 to 109999999, eight or nine digits long.
			int  n = rand.nextInt(100000000) + 10000000;				
			usr = new User(posUser, n + "", "ADMIN", 0, till);
			cnt = core.getUserList();
			cnt.add(usr);
			core.updateUsers(cnt);
		}
		TenderCode cb = core.getTenderCode("CB");
		if(cb == null)
		{
			cb = new TenderCode("CB", posUser, "H", "", posUser, false, 0, "", "", "", "");
			core.updateTenderCode(cb);
		}
		Till tll = core.getTillByName(till);
		// A till returned under a name that does not match exactly is treated as missing and a new
		// one is created.
		if(tll == null || !tll.name.equals(till))	
		{	
			tll = new Till();
			tll.active = true;
			tll.name = till;
			core.updateTill(tll);
		}
		// Collects only newly created items, so saveAllItems runs once at most and only when
		// something was added.
		cnt = new POSDataContainer();
		Item item = null;
		//verify UndefinedChoice item exists
		item = core.getItemByCode("UndefinedChoice");
		if(item == null)
		{
			item = new Item();
			item.code = "UndefinedChoice";
			item.description = "Undefined Choice";
			item.changed = true;
			cnt.add(item);
			core.updateItemsCache(item, false);
		}
		//verify Undefined item exists
		item = core.getItemByCode("Undefined");
		if(item == null)
		{
			item = new Item();
			item.code = "Undefined";
			item.description = "Undefined";
			item.changed = true;
			cnt.add(item);
			core.updateItemsCache(item, false);
		}
		//verify Delivery item exists
		item = core.getItemByCode("Delivery");
		if(item == null)
		{
			item = new Item();
			item.code = "Delivery";
			item.description = "Delivery";
			item.changed = true;
			cnt.add(item);
			core.updateItemsCache(item, false);
		}
		if(cnt.size() > 0)
		{
			core.saveAllItems(cnt, true);
		}
	}
	/**
	 * Sends rp_init with the current token and, on an ok reply, replaces authRejectCodesList with
	 * the code_list of the first error_types entry whose type is auth_reject. If the request fails
	 * or no such entry exists, the existing list is kept; exceptions are logged and never
	 * propagated.
	 */
	private void getErrorCodes()
	{
		try
		{
			JSONObject jReq = new JSONObject();
			jReq.put("type", "rp_init");
			jReq.put("token", token);
			String postStr = jReq.toString();
			JSONObject respData = sendHttpsPost(30000, false, postStr);
			if(respData != null && respData.has("msg") && respData.getString("msg").equalsIgnoreCase("ok"))
			{
				JSONObject cfg = respData.getJSONObject("init_cfg_dict");
				JSONArray errorTypes = cfg.getJSONArray("error_types");
				JSONObject errorType;
				String cmp;	
				String type = "auth_reject";
				int len = errorTypes.length();
				for(int i = 0; i < len; i++)
				{
					errorType = errorTypes.getJSONObject(i);					
					cmp = errorType.optString("type");
					if(cmp.equals(type))
					{	
						JSONArray codes = errorType.getJSONArray("code_list");
						// Cleared only after a matching entry is found, so a reply without
						// auth_reject codes keeps the defaults.
						authRejectCodesList.clear();
						int codesLen = codes.length();
						for(int j = 0; j < codesLen; j++)
						{
							authRejectCodesList.add(codes.getInt(j));
						}
						break;
					}
				}				
			}
		}
		catch(Exception ex)
		{
			core.input("Error Requesting Cibus !");
			if(debug)
			{
				core.input("Exception:" + ex.toString());
			}
		}			
	}
	/**
	 * Logs in with the configured user name and password and stores the returned token. Returns
	 * true only when msg equals ok, ignoring case, and the token is non-empty. A reply whose code
	 * is in authRejectCodesList cancels the download timer, so periodic imports stop until the
	 * handler is restarted. Any exception, including a non-string token, is logged and yields
	 * false.
	 */
	private boolean getToken()
	{
		String cmp;
		try
		{
			JSONObject jReq = new JSONObject();
			jReq.put("type", "rest_contact_login");
			jReq.put("user_login_pswd", password);
			jReq.put("user_login_name", user);
			JSONObject respData =  sendHttpsPost(30000, false, jReq.toString());
			if(respData != null)
			{
				cmp = "ok";
				if(respData.has("msg") && respData.getString("msg").equalsIgnoreCase(cmp))
				{
					token = (String)respData.get("token");
					return !token.isEmpty();								
				}
				else if(respData.has("code") && authRejectCodesList.contains(respData.getInt("code")))
				{
					if(respData.has("msg"))
					{
						output(respData.getString("msg"));
					}
					if(ordersDownloadTimer != null)
					{
						ordersDownloadTimer.cancel();
						core.input(core.getLiteral("Cibus Data Handler could not retrieve token.\n Terminating Cibus Data Handler!"));
					}
				}					
			}
		}	
		catch(Exception ex)
		{
			core.input("Error Requesting Cibus Token!");
			if(debug)
			{
				core.input("Exception:" + ex.toString());
			}
		}	
		return false;
	}
	/**
	 * Posts postData as UTF-8 JSON with the application-id header and parses the whole reply as
	 * one JSON object. The debug parameter, not the field, controls printing of the URL and the
	 * raw reply. Lines of the reply are joined without separators. Network, HTTP error status and
	 * JSON parse failures propagate to the caller as exceptions; the finally block closes the
	 * streams and disconnects, ignoring errors while closing.
	 */
	private JSONObject sendHttpsPost(int timeout, boolean debug, String postData) throws IOException, java.security.NoSuchAlgorithmException, KeyManagementException, JSONException	
	{
		HttpsURLConnection conn = null;
		OutputStream outputStream = null;
		BufferedReader respData = null;
		String value = null;
		JSONObject retJson = null;
	
		try
		{
			if(debug)
			{
				System.out.println("URL: " + url);
			}
		    SSLContext sc = SSLContext.getInstance("TLSv1.2");
		    sc.init(null, null, new java.security.SecureRandom());
			URL urlObj = new URL(url);
			System.out.println("Attempting to connect ");
			conn = (HttpsURLConnection)urlObj.openConnection();
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			conn.setDoInput (true);
			conn.setDoOutput(true);
			conn.setUseCaches (false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("application-id", appId);				

			// Closing the output stream before reading completes the request body; getInputStream
			// then throws IOException for HTTP error statuses.
			outputStream = conn.getOutputStream();
			outputStream.write((postData.toString()).getBytes("UTF-8"));
			outputStream.close();

			respData = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;
			while((line = respData.readLine()) != null)
			{
				response = response.append(line);
			}
			value = response.toString();
			if(debug)
			{
				System.out.println("Receive from host:\r\n" + value);
			}
			retJson = new JSONObject(value);
			// error responses are still returned so callers can react to their "code"
			if(!retJson.optString("msg").equals("OK") && !retJson.has("token"))		
			{
				output(retJson.toString());
			}
			return retJson;
		}				
		finally
		{
			try
			{
				if(outputStream != null)
				{
					outputStream.close();
				}
			}
			catch(Exception e)
			{
			}
			try
			{
				if(respData != null)
				{
					respData.close();
				}
				if(conn != null)
				{
					conn.disconnect();
				}
			}
			catch(Exception e)
			{				
			}
		}
	}
	
	/**
	 * Every message goes to standard output with a fixed prefix; the core only sees it when the
	 * debug field is true.
	 */
	public void output(String value)
	{
		value = "cibus online handler:" + value;
		System.out.println(value);
		if(debug)
		{
			core.input(value);
		}
	}
	/**
	 * Escapes each double quote with a backslash, e.g. say "hi" becomes say \"hi\"; the
	 * replacement string needs four backslashes because both the Java literal and the regex
	 * replacement treat backslash as an escape.
	 */
	public String fixQuotes(String value)
	{
		value = value.replaceAll("\"", "\\\\\"");
		return value;
	}		
	@SuppressWarnings("deprecation")
	public void getOpenOrders()
	{		
		JSONObject cibusData = new JSONObject();		
		JSONArray packages = new JSONArray();
		try
		{
			// Built by string concatenation, so the token is inserted as-is between quotes.
			String postData = "{\"type\":\"get_packages\",\"token\":\"" + token + "\",\"status\":\"1\", \"expand\":\"orders\"}";
			cibusData =  sendHttpsPost(30000, false, postData);	
			// On code 171 the token is refreshed but packages stays empty, so no orders are
			// imported until the next timer run.
			if(cibusData.has("code") && cibusData.getInt("code") == 171)
			{
				getToken();				
			}					
			else if(cibusData.has("packages"))
			{
				packages = cibusData.getJSONArray("packages");
				if(debug)
				{
					output("Cibus Get Open Orders Response Data: " + cibusData);									
				}
			}
		}
		catch(Exception e)
		{
			core.input("Error Requesting Cibus Open Orders");
			// Also covers a null reply or a reply that is not an object, which make the checks
			// above throw.
			core.input("Exception:" + e.toString() + " " + cibusData);
			return;
		}

		Order rOrder;
		JSONObject data;
		JSONObject order;
		JSONObject address;	
		JSONArray orders;
		JSONArray items;
		JSONArray optionals;
		String cmp = "";

		if(packages != null)
		{
			try {	  
				if(packages.length() > 0)
				{			
					int i = 0, len, ordersLen, itemsLen, optionalsLen, sideDishesLen;		
					long createdDate = 0;
					double dPrice = 0, dPriceNoTax = 0, optDPrice = 0, qty = 0, optQty = 0;
					String description = "", orderType = "";
					String street = "";
					String city = "";
					String remarks = "";		
					String deliveryNotes = "";
					String wStr = "";
					String creationTime = "";
					String compName = "";
					String commentLine1, commentLine2, commentLine3, commentStr;
					String taxCatalog = "RAT";    																	        	
					String restName;
					String tmpOrderId, packageId, itemId;

					len = packages.length();
					// Package-level fields (creation time, order type, company name, requested
					// time, restaurant name) are read once here and applied to each order inside
					// the package.
					for(i = 0; i < len; i++)
					{
						data = packages.getJSONObject(i);
						packageId = String.valueOf(data.getInt("ID"));
						// Replacing T with a space turns an ISO-style date-time into the form
						// Timestamp.valueOf accepts, e.g. 2020-01-02T10:30:00 becomes 2020-01-02
						// 10:30:00.
						creationTime = data.getString("creationTime").replace("T", " ");
						data.optString("toTime").replace("T", " ");
						orderType = String.valueOf(data.getInt("order_type"));
						compName = data.getString("cmpName");
						commentStr = data.optString("toTime");
						remarks = "";
						// An unparsable toTime only logs a message; the order is still imported
						// with empty requested text.
						if(!commentStr.isEmpty())
						{
							commentStr = commentStr.replace("T", " ");
							try
							{
								remarks = core.getLiteral("Requested Delivery Time:") + " " + 
										timeFormrat.format(Timestamp.valueOf(commentStr)); 
							}	
							catch(Exception e)
							{
								output("Failed to parse toTime | " + e.getMessage());	
							}
						}
						restName = data.optString("RestName");
						orders = data.getJSONArray("orders");		
						ordersLen = orders.length();
						core.input("Processing " + ordersLen + " Cibus Orders...");
						if(orders != null && ordersLen > 0)
						{		
							for(int orderIdx = 0; orderIdx < ordersLen; orderIdx++)
							{
								order = orders.getJSONObject(orderIdx);	
								tmpOrderId = String.valueOf(order.getInt("ID"));	
								tmpOrderId = tmpOrderId + " | "+ packageId ;
								if(printRestName)
								{
									tmpOrderId = tmpOrderId + ";" + restName;
									// When not on the mobile server, ids over 50 characters are
									// cut to their first 49, which may cut off part of the
									// restaurant name.
									if(!core.isMobileServer() && tmpOrderId.length() > 50)
									{
										tmpOrderId = tmpOrderId.substring(0, 49);
									}
								}
								// Skipping existing ids makes repeated timer runs import each
								// order once; it relies on the id being built the same way on
								// every run.
								if(orderExists(tmpOrderId))
								{
									output("Remote Order: " + tmpOrderId + " - has already been imported" + '\r' + '\n');																			
									continue;
								}	
								items = order.getJSONArray("requestedElements");	
								deliveryNotes = order.has("req_comment_text")? order.getString("req_comment_text") : "";
								deliveryNotes = deliveryNotes.replace("\n", " ");
								createdDate = order.has("modified")? order.getLong("modified") : 0;	
								address = order.has("address")? order.getJSONObject("address") : null;
								if(debug)
								{
									output("Processing Remote Order: " + tmpOrderId + '\r' + '\n');								
								}
								rOrder = new Order();
								rOrder.orderId = tmpOrderId;
								// Timestamp.valueOf throws IllegalArgumentException on a malformed
								// creationTime; that is not caught here and ends the whole run in
								// the timer task's handler.
								rOrder.created = Timestamp.valueOf(creationTime);
								// The value later passed to processOtherTender is therefore the
								// package creation time in milliseconds, not the order's modified
								// field.
								createdDate = rOrder.created.getTime();
								rOrder.nextLineNumber = 1;
								// Order types "1", "2" and "0" map to delivery, carry-out and
								// neither; any other value leaves the Order's own defaults.
								if(orderType.equals("1"))
								{
									rOrder.delivery = true;
									rOrder.carryOut = false;
								}
								else if(orderType.equals("2"))
								{
									rOrder.delivery = false;
									rOrder.carryOut = true;
								}
								else if(orderType.equals("0"))
								{
									rOrder.delivery = false;
									rOrder.carryOut = false;
								}
								rOrder.displayOnRemote = true;
								rOrder.requested = remarks;
								Customer customer = new Customer();
								String cmpName = order.getString("userName");
								description = order.getString("userPhone");
								// Customer first name is "userName | company name" when the
								// package has a company, e.g. Dana | Acme, otherwise just the user
								// name; the user name alone becomes the customer code.
								if(compName.isEmpty())
								{
									wStr = cmpName;
								}
								else
								{
									wStr = cmpName + " | "+ compName;
								}
								customer.first = wStr;							
								customer.phone = description;
								customer.code = cmpName;
								if(address != null)
								{
									city = address.has("city") && !address.isNull("city")? address.getString("city") : "";				
									if(address.has("street") && !address.isNull("street"))
									{
										street = address.getString("street");
										description = street;
									}
									else
									{
										description = "";
										street = "";
									}
									// A present num of 0, or one optInt cannot read as a number,
									// gives "*** street"; otherwise the address line is "num
									// street", e.g. "12 Main St".
									if(address.has("num") && !address.isNull("num"))
									{
										int num = address.optInt("num", 0);
										if(num == 0)
										{
											description = "*** " + street;
										}
										else
										{
											description = num + " " + street;
										}
									}
									customer.address1 = description;
									customer.address2 = "";
									customer.city = city;
									customer.zip = "";
									customer.deliveryNotes = deliveryNotes;
								}	
								boolean added = false;
								// The customer is stored only with a non-empty code and attached
								// to the order only when updateCustomer reports success.
								if(customer.code != null && !customer.code.isEmpty())
								{
									added = core.updateCustomer(customer);
								}
								if(added)
								{
									rOrder.customer = customer;
								}
								Vector lines = new Vector();
								LineItem rItem;
								if(items != null && items.length() > 0)
								{
									itemsLen = items.length();
									for(int itemIdx = 0; itemIdx < itemsLen; itemIdx++)
									{
										JSONObject itm = items.getJSONObject(itemIdx);	
										try
										{
											description = itm.optString("dishMakat");
										} 
										catch (Exception e) 
										{
											output(core.getLiteral("Error Importing Cibus Open Order - #") + tmpOrderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
											description = "Undefined";
										}
										wStr = itm.getString("dishName");
										dPrice = itm.getDouble("dishPrice");
										qty = itm.getDouble("dishQuantity");
										commentLine1 = "";
										commentLine2 = "";
										commentLine3 = "";
										// A comment of two CRLF-separated lines fills commentLine2
										// and commentLine3; one line, or three or more lines,
										// keeps only the first, in commentLine3.
										if(itm.has("comment"))
										{
											commentStr = itm.getString("comment");	
											String[] commentLines = commentStr.split("\r\n");
											if(commentLines != null)
											{
												if(commentLines.length == 2)
												{
													commentLine2 = commentLines[0];
													commentLine3 = commentLines[1];
												}
												else
												{
													commentLine3 = commentLines[0];
												}
											}
										}								
										// An unknown dish code falls back to Undefined; if even
										// that item is missing the line is skipped and the order
										// is saved without it.
										Item item = core.getItemByCode(description);
										if(item == null)
										{
											output(core.getLiteral("Error Importing Cibus Open Order - #") + " " + core.getLiteral("Item Id") + " " + description + " " + core.getLiteral("not found - Setting to Undefined"));
											item = core.getItemByCode("Undefined");
											if(item == null)
											{
												output("Error Importing Cibus Open Order - #" + tmpOrderId + " Item: " + description + " not found");
												continue;
											}
											description = "Undefined";
										}
										// A non-empty carry-out tax code from the core applies to
										// every line; otherwise the item's own VAT code is used.
										cmp = core.getCarryOutTaxCode();
										if(cmp != null && !cmp.isEmpty())
										{
											taxCatalog = cmp;
										}
										else
										{
											taxCatalog = item.vatCode;
										}
										double price = dPrice;
										dPriceNoTax = core.getPriceWithVatRemoved(price, taxCatalog);
										rItem = new LineItem();
										rItem.itemId = description;
										rItem.itemDescription = wStr;
										rItem.price = price;
										rItem.quantity = qty;
										rItem.displayOnRemote = true;
										rItem.altDescription = item.alternateDescription;
										rItem.list = item.list;
										rItem.originalPrice = item.price;
										if(rItem.tax == null)
										{
											rItem.tax = new Tax();
										}
										rItem.tax.taxable = item.taxable;
										rItem.taxable = item.taxable;
										rItem.isAppetizer = item.isAppetizer;
										rItem.itemType = item.type;
										rItem.noPartialQuantity = item.noPartialQuantity;
										rItem.carryOut = !rOrder.delivery;
										rItem.userId = posUser;
										rItem.total = rItem.quantity * dPriceNoTax;
										rItem.vatGross = rItem.quantity * price;	
										// Example: price 11.7, quantity 2 and a VAT-free price of
										// 10.0 give total 20.0, vatGross 23.4 and vatTax1 3.4,
										// rounded to three decimals.
										rItem.vatTax1 = Math.round((rItem.vatGross - (dPriceNoTax * Math.abs(rItem.quantity))) * 1000.0) / 1000.0;
										// Adding nextLineNumber gives each line built in the same
										// run a distinct creation value in line order.
										rItem.created = new Date().getTime() + rOrder.nextLineNumber;
										rOrder.nextLineNumber++;
										rItem.changedPrice = "Cibus";
										optionals = itm.getJSONArray("sideDishGroups");
										JSONObject sideDishGroup;
										JSONArray sideDishes;
										JSONObject sideDish;
										Vector combo = new Vector();
										// Comment lines become text-only choices, commentLine3
										// first and commentLine2 second, before any side-dish
										// choices.
										if(commentLine3 != null && !commentLine3.isEmpty())
										{
											ItemChoice ch = new ItemChoice();
											ch.text = commentLine3;						
											combo.add(ch);
										}
										if(commentLine2 != null && !commentLine2.isEmpty())
										{
											ItemChoice ch = new ItemChoice();
											ch.text = commentLine2;						
											combo.add(ch);
										}
										Vector optItems = new Vector();
										Item opt;
										LineItem sideDishLine;
										if(optionals != null && optionals.length() > 0)
										{
											optionalsLen = optionals.length();
											for(int j = 0; j < optionalsLen; j++)
											{
												sideDishGroup = optionals.getJSONObject(j);
												sideDishes = sideDishGroup.getJSONArray("sideDishes");
												wStr = sideDishGroup.getString("name");
												sideDishesLen = sideDishes.length();
												for(int k = 0; k < sideDishesLen; k++)
												{
													sideDish = sideDishes.getJSONObject(k);
													try
													{
														commentStr = sideDish.optString("sideDishMakat");
													} 
													catch (Exception e) 
													{
														output(core.getLiteral("Error Importing Cibus Open Order - #") 
																+ tmpOrderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
														commentStr = "UndefinedChoice";
													}
													commentLine1 = sideDish.getString("sideDishName");
													optDPrice = sideDish.optDouble("sideDishPrice");
													optQty = sideDish.getDouble("sideDishQuantity");
													// A free side dish becomes a choice carrying its
													// item code; a priced one becomes a display-only
													// choice plus its own LineItem placed right after
													// the main item.
													if(optDPrice == 0)
													{
														ItemChoice ch = new ItemChoice();
														ch.itemCode = commentStr;
														ch.display = commentLine1;
														ch.text = commentLine1;
														ch.cr = true;
														combo.add(ch);
													}
													else
													{
														ItemChoice ch = new ItemChoice();
														ch.itemCode = "";
														ch.display = commentLine1;
														ch.text = commentLine1;
														ch.cr = true;
														combo.add(ch);
														sideDishLine = new LineItem();
														itemId = commentStr;
														opt = core.getItemByCode(itemId);
														if(opt == null)
														{
															output(core.getLiteral("Error Importing Cibus Open Order - #") + " " + core.getLiteral("Choice Item Id") + " " + commentStr + " " + core.getLiteral("not found - Setting to UndefinedChoice"));
															opt = core.getItemByCode("UndefinedChoice");
															itemId = "UndefinedChoice";
														}
														if(opt == null)
														{
															output("Error Importing Cibus Open Order - #" + tmpOrderId + " Optional Item: " + commentStr + " not found");
															// Skips only this side dish's line; its choice text
															// was already added to the main item above.
															continue;
														}
														cmp = core.getCarryOutTaxCode();
														if(cmp != null && !cmp.isEmpty())
														{
															taxCatalog = cmp;
														}
														else
														{
															// Side dishes with no carry-out code take their own
															// item's VAT code.
															taxCatalog = opt.vatCode;
														}
														double optPrice = optDPrice;
														dPriceNoTax = core.getPriceWithVatRemoved(optPrice, taxCatalog);
														sideDishLine.itemId = itemId;
														sideDishLine.itemDescription = commentLine1;
														sideDishLine.price = optPrice;
														sideDishLine.quantity = optQty;
														sideDishLine.displayOnRemote = true;
														sideDishLine.altDescription = opt.alternateDescription;
														sideDishLine.list = opt.list;
														sideDishLine.originalPrice = opt.price;
														if(sideDishLine.tax == null)
														{
															sideDishLine.tax = new Tax();
														}
														sideDishLine.tax.taxable = opt.taxable;
														sideDishLine.taxable = opt.taxable;
														sideDishLine.isAppetizer = opt.isAppetizer;
														sideDishLine.itemType = opt.type;
														sideDishLine.noPartialQuantity = opt.noPartialQuantity;
														sideDishLine.carryOut = !rOrder.delivery;
														sideDishLine.userId = posUser;
														sideDishLine.total = sideDishLine.quantity * dPriceNoTax;
														sideDishLine.vatGross = sideDishLine.quantity * optPrice;
														sideDishLine.vatTax1 = Math.round((sideDishLine.vatGross - (dPriceNoTax * Math.abs(sideDishLine.quantity))) * 1000.0) / 1000.0;
														sideDishLine.created = new Date().getTime() + rOrder.nextLineNumber;
														rOrder.nextLineNumber++;
														sideDishLine.changedPrice = "Cibus";
														optItems.add(sideDishLine);
													}
												}
											}
										}
										rItem.choices = combo;
										lines.add(rItem);
										if(!optItems.isEmpty())
										{
											lines.addAll(optItems);
										}
									}
								}
								rOrder.lineItems = lines;
								rOrder.user = posUser;
								// saveEMVOrder returns the saved order as XML, which is parsed
								// back so the tender is applied to the order as the core stored
								// it.
								wStr = core.saveEMVOrder(rOrder.user, till, rOrder.toXml());
								Order cOrder = new Order(wStr, true);
								// The tender amount is the order's price field from the reply, not
								// the sum of the imported lines.
								dPrice = order.optDouble("price");
								Tender tender = new Tender();
								tender.amount = dPrice;
								tender.cardNumber = order.getString("userSCard");
								tender.description = core.getLiteral("Cibus");
								tender.approval = "";
								tender.newTender = true;
								tender.code = "CB";
								tender.user = posUser;
								// A non-empty Order element in the result means the tender was
								// recorded; tenderAdded then decides whether to invoice.
								String result = core.processOtherTender(posUser, till, cOrder.toXml(), tender.code, dPrice, "", createdDate, "");
								cmp = Utility.getElement("Order", result);
								if(cmp != null && !cmp.isEmpty())
								{
									tenderAdded(new Order(cmp, true), tmpOrderId);
								}
							}
						}
					}												 
				}				
			}
			catch (JSONException jsonExc) 
			{
				core.raiseException(jsonExc);
			}	
		}
		output("Cibus Get Open Orders Completed");		
	}
	public void orderNotice(String order)
	{

	}
	/**
	 * Invoices the order when the tenders cover its total: the remaining amount is rounded to
	 * cents and must be zero, or negative by more than 0.009 on an order with a positive total.
	 * Example: total 50.00 with 50.00 or 55.00 tendered invoices; with 30.00 tendered, 20.00
	 * remains and nothing happens. invoiceOrder is only called when that test passes, and its
	 * failure is logged.
	 */
	public void tenderAdded(Order order, String tmpOrderId)
	{
		double amountLeftToPay =  Math.round((order.total - getTenderTotal(order)) * 100.0) / 100.0;
		boolean prb = (amountLeftToPay < -0.009) && (order.total > .0001);
		if(((amountLeftToPay > -.0001 && amountLeftToPay < .0001) || (amountLeftToPay < .0001 && prb))
				&& !core.invoiceOrder(order.toXml(), order.user, order.shift, "", ""))
		{
			output("Error Invoicing Cibus Order - Order Id:" + order.orderId);	
		}
	}
	/**
	 * Sums the amount of every Tender in order.tenderings; returns 0 for a null order or a null
	 * tender list.
	 */
	public double getTenderTotal(Order order)
	{
		double retval = 0;
		if(order != null && order.tenderings != null)
		{	
			for(int index = 0, len = order.tenderings.size(); index < len; index++)
			{
				retval += ((Tender)order.tenderings.get(index)).amount;
			}
		}
		return retval;
	}
	@SuppressWarnings("deprecation")
	public boolean setOrderStatus(int toState, String orderId)
	{
		String packageId = getPackageId(orderId);
		if(packageId.isEmpty())
		{
			return false;
		}		
		boolean ret = false;		
		// package_id is inserted unquoted, so it must be the digits getPackageId extracts.
		String postData = "{\"type\":\"set_package\",\"token\":\"" + token + "\",\"status\": " + toState + ", \"package_id\": " + packageId + "}";	
		JSONObject respData = new JSONObject();
		try
		{
			if(debug)
			{
				// The token is masked before the post data is logged.
				output("Cibus Set Order Status Post Data: " + postData.replace("\"token\":\"" + token + "\"", "\"token\":\"***\""));
			}
			respData = sendHttpsPost(30000, false, postData);
			if(respData.optString("msg").equals("OK"))
			{
				ret = true;
			}
			else if(respData.has("code") && respData.getInt("code") == 171)
			{
				getToken();
				postData = "{\"type\":\"set_package\",\"token\":\"" + token + "\",\"status\": " + toState + ", \"package_id\": " + packageId + "}";
				respData = sendHttpsPost(30000, false, postData);
				if(respData.optString("msg").equals("OK"))
				{
					ret = true;
				}
			}
			if(debug)
			{
				output("Cibus Set Order Status Response Data: " + respData);
			}
		}
		catch(Exception io)
		{
			core.input("Cibus - Error during Set Order Status for Order # " + packageId);
		}
		return ret;
	}
	/**
	 * Extracts the package id from an id built by getOpenOrders. Example: "123 | 456;Rest" has the
	 * first | at 4 and ; at 9, so characters 6 to 8 give "456". Without ; the text runs to the
	 * end; without | the result is empty.
	 */
	public String getPackageId(String orderId)
	{
		int pos = orderId.indexOf(";");
		if(pos < 0)
		{
			pos = orderId.length();
		}
		int pos2 = orderId.indexOf("|");
		String retVal = "";
		if(pos2 >= 0)
		{
			pos2 += 2;
			retVal = orderId.substring(pos2, pos);
		}		
		return retVal.trim();
	}	
	/**
	 * Treats a null lookup result as existing, so the order is skipped rather than imported twice.
	 */
	public boolean orderExists(String tmpOrderId)
	{
		boolean ret = false;
		Vector prevResult = core.getOrdersByOrderId(tmpOrderId);
		if(prevResult == null || !prevResult.isEmpty())
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * Periodic task scheduled by initialize; it skips a run while the core blocks logins.
	 */
	class OrdersDownloadTimer extends TimerTask
	{		
		public void run()
		{
			if(!core.isBlockLogin())
			{
				try
				{
					getOpenOrders();
				}
				catch(RuntimeException e)
				{
					output("Cibus Get Open Orders failed | " + e.toString());
				}
			}
		}
	}
}
