/*
 * Polls a remote ordering service over HTTPS and imports its pending orders into the POS core as
 * saved, tendered and, when fully paid, invoiced orders. initialize reads the settings, fetches a
 * session token and starts a Timer whose task calls getOpenOrders on a fixed period. getOpenOrders
 * lists today's pending orders, fetches each single or pool order and hands every sub-order to
 * createNewOrder, which maps dishes, choices, delivery and discount lines to LineItems, saves the
 * order, applies payments and an optional pre-tip, then calls tenderAdded. The token field is
 * shared by every request, and setOrderStatus reports status changes back using ids recovered by
 * getRemoteOrderId.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenBisDataHandler implements ServerObject, OnlineOrdersHandlerBase
{
	/**
	 * Set by initialize and dereferenced by nearly every method, so initialize must run before any
	 * other call.
	 */
	ServerCore core = null;
	
	/**
	 * Assigned a default inside initialize before the settings are read, so the optional "Url"
	 * setting can replace it.
	 */
	String baseUrl = null;
	String merchantId;
	String password;
	String user;
	
	/**
	 * Read and connect timeout in milliseconds; only setOrderStatus uses it, while the token and
	 * order fetches pass a fixed 30000.
	 */
	int timeOut = 10000;
	
	/**
	 * Till name stamped on saved orders and on dish and option line items; the "Till" setting
	 * overrides it.
	 */
	String till = "TenBis";
	
	/**
	 * debug makes output() also write to the core log; verbose makes sendHttpsRequest print each
	 * URL and raw response to standard output.
	 */
	boolean debug = false;
	boolean verbose = false;
	/**
	 * Poll period in minutes until initialize multiplies it into milliseconds for the Timer.
	 */
	int retryMinutes = 5;
	
    Timer ordersDownloadTimer = null;

	/**
	 * Empty until getToken succeeds. It is embedded in the path of every order URL, and
	 * sendHttpsRequest retries getToken whenever it is still empty.
	 */
	String token = "";
	/**
	 * User name stamped on imported orders, line items and tenders, and the user that
	 * isHandlerDataExists looks up.
	 */
	String posUser = "TenBis";
	/**
	 * Filled lazily by getPrimaryCashCode and reloaded only while it is still null.
	 */
	POSDataContainer tenderCodesList = null;
	
	/**
	 * When true, createNewOrder sends an "Accept" status for each order that reaches the tendering
	 * stage.
	 */
	boolean autoAcceptOrders = false;
	
	/**
	 * Each string setting is looked up under a lower-case key first and then a capitalised one
	 * where the code checks both. A missing merchantId, user or password logs a message and
	 * returns before the token request, the timer and core registration, so the handler stays
	 * inactive. Numeric settings that fail to parse fall back to 10000 ms and 5 minutes.
	 */
	public void initialize(ServerCore core, Hashtable settings)
	{
		this.core = core;
		
		try 
		{
			// Startup waits five seconds before reading settings; an interrupt is only logged and
			// startup continues.
			Thread.sleep(5000);
		} 
		catch (InterruptedException e) 
		{
			output(e.toString());
		}
		
		baseUrl = "https://www.10bis.co.il/api/reshome/v2/reshomeservice.svc";
		
		String s = (String) settings.get("merchantId");
		if ((s != null) && !s.isEmpty())
		{
			merchantId = s;
		}
		else
		{
			s = (String) settings.get("MerchantId");
			if ((s != null) && !s.isEmpty())
			{
				merchantId = s;
			}
			else
			{
				core.input(core.getLiteral("TenBis Data Handler: MerchantId not found.\n Terminating TenBis Data Handler!"));
				return;
			}
		}
		
		s = (String) settings.get("user");
		if ((s != null) && !s.isEmpty())
		{
			user = s;
		}
		else
		{
			s = (String) settings.get("User");
			if ((s != null) && !s.isEmpty())
			{
				user = s;
			}
			else
			{
				core.input(core.getLiteral("TenBis Data Handler: user not found.\n Terminating TenBis Data Handler!"));
				return;
			}
		}
		
		s = (String) settings.get("password");
		if ((s != null) && !s.isEmpty())
		{
			password = s;
		}
		else
		{
			s = (String) settings.get("Password");
			if ((s != null) && !s.isEmpty())
			{
				password = s;
			}
			else
			{
				core.input(core.getLiteral("TenBis Data Handler: password not found.\n Terminating TenBis Data Handler!"));
				return;
			}
		}
		
		// An unparseable TimeOut restores the 10000 ms default rather than keeping an earlier
		// value.
		s = (String) settings.get("TimeOut");
		if ((s != null) && !s.isEmpty())
		{
			try
			{
				timeOut = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				timeOut = 10000;
			}
		}
		
		s = (String) settings.get("AutoAcceptOrders");
		if ((s != null) && !s.isEmpty())
		{
			try
			{
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// non-empty text gives false.
				autoAcceptOrders = Boolean.parseBoolean(s);
			}
			catch (Exception e)
			{
				autoAcceptOrders = false;
			}
		}		
		
		s = (String) settings.get("Debug");
		if ((s != null) && !s.isEmpty())
		{
			try
			{
				debug = Boolean.parseBoolean(s);
			}
			catch (Exception e)
			{
				debug = false;
			}
		}
		
		s = (String) settings.get("Verbose");
		if ((s != null) && !s.isEmpty())
		{
			try
			{
				verbose = Boolean.parseBoolean(s);
			}
			catch (Exception e)
			{
				verbose = false;
			}
		}
		
		s = (String) settings.get("RetryMinutes");
		if ((s != null) && !s.isEmpty())
		{
			try
			{
				retryMinutes = Integer.parseInt(s);
			}
			catch (Exception e)
			{
				retryMinutes = 5;
			}
		}
		// Logged before the conversion below, so the message shows minutes, not milliseconds.
		core.input(core.getLiteral("TenBis Data Handler Retry set to ") + retryMinutes + " " + core.getLiteral("minutes"));
		
		s = (String) settings.get("Till");
		if ((s != null) && !s.isEmpty())
		{
			till = s;
		}		
		
		s = (String) settings.get("Url");
		if ((s != null) && !s.isEmpty())
		{
			baseUrl = s;
		}
		
		// The token is requested before the timer is scheduled so the first poll normally has one;
		// if the request fails, the token stays empty and sendHttpsRequest tries again on the next
		// non-login request.
		getToken();
		
		ordersDownloadTimer = new Timer();
		
		// Converts minutes to milliseconds: the default 5 becomes 300000. Timer.schedule requires
		// a positive period, so RetryMinutes must be at least 1.
		retryMinutes *= 60000;
		
		// The first poll runs 10000 ms after startup, then once per period on the Timer's own
		// background thread.
		ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, retryMinutes);
		
		// The handler registers with the core only after polling has been scheduled.
		core.setTenBisDataHandler(this);
		
		core.input(core.getLiteral("TenBis Data Handler Successfully Started"));
	}
	
	/**
	 * True only when the core holds the posUser user, tender code "TB", a till whose name equals
	 * the configured till, and the items "UndefinedChoice", "Undefined" and "Delivery", which are
	 * the fallback codes createNewOrder looks up.
	 */
	private boolean isHandlerDataExists()
	{
		boolean exists = core.getUser(posUser) != null
					   && core.getTenderCode("TB") != null;
		Till t = core.getTillByName(till);
		exists = exists && t != null
				&& t.name.equals(till)
				&& core.getItemByCode("UndefinedChoice") != null
				&& core.getItemByCode("Undefined") != null
				&& core.getItemByCode("Delivery") != null;
		
		return exists;
	}
	
	/**
	 * Checks a response envelope two ways: the echoed request id, read from "RequestId" or
	 * "requestId", must equal the decimal form of the id that was sent, and "Success" must be
	 * true. Both checks run so that both failures can be logged. A missing id leaves responseId
	 * empty, and the empty string never matches a number, so such a response is rejected.
	 */
	private boolean isResponseOk(JSONObject jsonObject, long requestId)
	{
		boolean success = true;
		
		String rId = String.valueOf(requestId);
		String responseId = "";
		
		try
		{
			if (jsonObject.has("RequestId"))
			{
				responseId = jsonObject.getString("RequestId");
			}
			else if (jsonObject.has("requestId"))
			{
				responseId = jsonObject.getString("requestId");
			}
		}
		catch (JSONException e)
		{
		}
		
		if (!responseId.equals(rId))
		{
			success = false;
			core.input("Error Requesting TenBis. RequestId: " + requestId
					+ " responseRequestId: " + responseId);
		}
		
		// optBoolean gives false when "Success" is missing or not a boolean, so that case counts
		// as a failure.
		boolean result = jsonObject.optBoolean("Success");
		if (!result)
		{
			success = false;
			try
			{
				// Only the first entry of "Errors" is logged; a missing or malformed array is
				// ignored, and the result is still false.
				JSONArray jsonArray = jsonObject.getJSONArray("Errors");
				JSONObject errorObj = jsonArray.getJSONObject(0);
				
				core.input("Error Requesting TenBis Open Orders."); 
				core.input(errorObj.getString("ErrorCode") + " : "
						+ errorObj.getString("ErrorDesc"));
			}
			catch (JSONException e)
			{
			}
		}
		
		return success;
	}
	
	/**
	 * Writes to standard output every time and copies the message to the core log only in debug
	 * mode.
	 */
	public void output(String message)
	{
		System.out.println(message);
		if (debug)
		{
			core.input(message);
		}
	}
	
	/**
	 * Puts a backslash before each double quote, for example a"b becomes a\"b; in the replacement
	 * string, \\ stands for a literal backslash.
	 */
	public String fixQuotes(String value)
	{
		value = value.replaceAll("\"", "\\\\\"");
		return value;
	}
	
	/**
	 * Builds the login URL from user, password, merchant id and the current epoch milliseconds. It
	 * logs a copy with the password replaced by ****. On success it stores Data.Token. If the
	 * response has no "Data", or if any exception occurs, the previous token is kept and the error
	 * is logged. The URL contains "login", so sendHttpsRequest does not call back into this
	 * method.
	 */
	private void getToken()
	{
		long time = (new Date()).getTime();
		String url = this.baseUrl + "/login/" + this.user + "/"
				 + this.password + "/" + this.merchantId + "/" + time;
		
		core.input("getting TenBis token");
		core.input("url: " + this.baseUrl + "/login/" + this.user + "/****/"
				 + this.merchantId + "/" + time);

		try
		{
			String data = sendHttpsRequest(url, 30000, "GET", null);
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.has("Data"))
			{
				JSONObject jsonDataObject = jsonObject.getJSONObject("Data");
				token = jsonDataObject.getString("Token");
				core.input("TenBis Token received");
			}
		} 
		catch (Exception e)
		{
			core.input("Error Requesting TenBis Token");
			if (debug)
			{
				output(e.toString());
			}
		}
	}
	
	/**
	 * Works in two phases: one listing request collects order and pool ids, then one fetch per id
	 * produces the sub-orders passed to createNewOrder. Duplicate imports across polls are
	 * filtered later by orderExists.
	 */
	public void getOpenOrders()
	{
		// The current time in milliseconds serves as the request id, which isResponseOk requires
		// the response to echo.
		long requestId = (new Date()).getTime();
		String url = this.baseUrl + "/GetTodaysOrders/" + token + "/Pending/" + requestId;
		String data = "";
		try
		{
			data = sendHttpsRequest(url, 30000, "GET", null);
			JSONObject jsonObject = new JSONObject(data);
			output("TenBis Get Open Orders Response Data: " + data);
			
			// A failed id or success check abandons this poll; the next timer tick tries again.
			if (!isResponseOk(jsonObject, requestId))
				return;
		} 
		catch (Exception e)
		{
			core.input("Error Requesting TenBis Open Orders");
			core.input("Exception:" + e.toString() + " " + data);
			return;
		}
		
		try
		{
			// Each listing entry with a positive OrderID becomes a single order; otherwise a
			// positive PoolID makes it a pool order, for example OrderID 0 and PoolID 7 gives pool
			// "7". Entries with neither are skipped.
			Vector<TenBisOrder> tenBisOrdersList = new Vector<TenBisOrder>();
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsonArray = jsonObject.getJSONArray("Data");
			
			int length = jsonArray.length();
			for (int i = 0; i < length; ++i)
			{
				long orderId = jsonArray.getJSONObject(i).getLong("OrderID");
				long poolId = jsonArray.getJSONObject(i).getLong("PoolID");
				if (orderId > 0)
				{
					TenBisOrder tenBisOrder = new TenBisOrder(String.valueOf(orderId), false);
					tenBisOrdersList.add(tenBisOrder);
				}
				else if (poolId > 0)
				{
					TenBisOrder tenBisOrder = new TenBisOrder(String.valueOf(poolId), true);
					tenBisOrdersList.add(tenBisOrder);
				}
			}
			
			length = tenBisOrdersList.size();
			for (int i = 0; i < length; ++i)
			{
				TenBisOrder tenBisOrder = tenBisOrdersList.get(i);
				
				String orderId = tenBisOrder.orderId;
				try
				{
					// A fresh request id for each fetch, so each response is matched against its
					// own request.
					requestId = new Date().getTime();
					boolean isPoolOrder = tenBisOrder.isPoolOrder;
					if (isPoolOrder)
					{
						// Pool and single orders use different endpoints and a different order of
						// path segments; the pool URL ends with a slash.
						url = baseUrl + "/GetPoolOrder/" + orderId + "/"
							+ token + "/" + requestId + "/";
					}
					else
					{
						url = baseUrl + "/GetSingleOrder/" + orderId + "/" 
							+ token + "/" + requestId;
					}
					data = sendHttpsRequest(url, 30000, "GET", null);
				}
				catch (Exception e)
				{
					core.input("Error Requesting TenBis Order No. " + orderId);
					core.input("Exception:" + e.toString() + " " + data);
					// A failed fetch skips only this order; the rest of the list is still
					// processed.
					continue;
				}
				
				// Parse errors and missing keys from here on are not caught per order. They reach
				// the outer catch and end processing of the remaining orders for this poll.
				jsonObject = new JSONObject(data);
				if (debug)
					output("TenBis Get Open Orders Response Data: " + data);
				
				if (!isResponseOk(jsonObject, requestId))
					continue;
				
				jsonObject = jsonObject.getJSONObject("Data");
				String poolPhone = jsonObject.optString("PoolOrderPhone");
				// Both response shapes are turned into one array: a pool supplies Data.Orders, and
				// a single order wraps Data itself. createNewOrder therefore always receives one
				// element together with its index and the array length.
				jsonArray = new JSONArray();
				if (tenBisOrder.isPoolOrder)
				{
					jsonArray = jsonObject.getJSONArray("Orders");	
				}
				else
				{
					jsonArray.put(jsonObject);
				}
				
				int lenJsonArray = jsonArray.length();
				for (int j = 0; j < lenJsonArray; ++j)
				{
					JSONObject jsonOrderObject = (JSONObject) jsonArray.get(j);
					// Sub-orders of one pool share the same TenBisOrder and the pool phone number
					// read above.
					createNewOrder(jsonOrderObject, lenJsonArray, j, tenBisOrder, poolPhone);
				}
			}
		}
		catch (Exception e)
		{
			// Errors here are only printed to the stack trace, and the completion message is still
			// written.
			e.printStackTrace();
		}
		
		output("TenBis Get Open Orders Completed");
	}
	
	/**
	 * Turns one sub-order into a saved POS order. The steps are: check for a duplicate id, build
	 * the customer, build line items for dishes, options, delivery and discounts, save, apply
	 * payments and a pre-tip, invoice, and optionally accept. A JSONException at any step abandons
	 * only this order.
	 */
	public void createNewOrder(JSONObject jsonOrder, int numOfSubOrders,
					int subOrderIndex, TenBisOrder tenBisOrder, String pooledOrderPhoneNumber)
	{
		try
		{
			JSONObject jsonObject = jsonOrder.getJSONObject("Order");
			String remoteOrderId = String.valueOf(jsonObject.getLong("OrderId"));
			// Pool sub-orders get the prefix "index/count | "; for example the second of three
			// with OrderId 555 becomes "2/3 | 555". setOrderStatus detects pools by the "|" and
			// getRemoteOrderId strips the prefix.
			if (tenBisOrder.isPoolOrder)
			{
				String prefix = subOrderIndex + 1 + "/" + numOfSubOrders;
				if (tenBisOrder.isPoolOrder)
				{
					remoteOrderId = prefix + " | " + remoteOrderId;
				}
			}
			// Each poll lists every pending order again, so this lookup stops an order from being
			// imported once per poll.
			if (orderExists(remoteOrderId))
			{
				output("Remote Order: " + remoteOrderId + " - has already been imported\r\n");
				return;
			}
			
			// Every key here except "address" is required; getJSONObject and getJSONArray throw
			// when a key is missing, and the catch at the end then abandons the order.
			JSONArray jsonDishList = jsonObject.getJSONArray("dishList");
			JSONObject jsonTimes = jsonObject.getJSONObject("Times");
			String orderRemarks = "";
			if (jsonObject.has("OrderRemarks"))
				orderRemarks = jsonObject.getString("OrderRemarks").replace("\n", " ");
			JSONObject jsonTimesEntered = jsonTimes.getJSONObject("entered");
			JSONObject jsonUser = jsonObject.getJSONObject("user");
			JSONObject jsonCompany = jsonObject.getJSONObject("company");
			int deliveryMethod = jsonObject.getInt("DeliveryMethod");
			JSONObject jsonAddressRoot = (jsonObject.has("address") ? 
					jsonObject.getJSONObject("address") : null);
			JSONObject jsonBillingInfo = jsonObject.getJSONObject("BillingInfo");
			
			if (debug)
				output("Processing Remote Order: " + remoteOrderId + "\r\n");
			
			Order order = new Order();
			order.orderId = remoteOrderId;
			
			// The entry time is parsed as dd/MM/yyyy HH:mm in the JVM default time zone; text that
			// cannot be parsed falls back to the current time.
			String createdAt = jsonTimesEntered.getString("localDateTime"); //entered
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Date date;
			try
			{
				date = format.parse(createdAt);
			} 
			catch (ParseException e)
			{
				date = new Date();
			}
			order.created = new Timestamp(date.getTime());
			
			// Starts at 1 and grows by one for each dish, option, delivery and discount line. It
			// is added to the current milliseconds so that line created values differ within the
			// order.
			order.nextLineNumber = 1;
			// DeliveryMethod 1 marks a delivery; any other value is treated as carry-out.
			if (deliveryMethod == 1)
			{
				order.carryOut = false;
				order.delivery = true;
			}
			else
			{
				order.carryOut = true;
				order.delivery = false;
			}
			
			order.displayOnRemote = true;
			
			// create customer record
			Customer customer = null;
			if (jsonUser != null)
			{
				customer = new Customer();
				String userFName = optString(jsonUser, "FirstName");
				String userLName = optString(jsonUser, "LastName");
				String userMail = optString(jsonUser, "Email");
				String userCellPhone = optString(jsonUser, "CellPhone");
				String userCompanyName = optString(jsonUser, "CompanyName");
				// For pool orders the company object's Name replaces the user's CompanyName. The
				// first name becomes company plus first name, so company X and first name Y give
				// "X Y".
				if (jsonCompany != null && tenBisOrder.isPoolOrder)
				{
					userCompanyName = jsonCompany.optString("Name");
				}
				customer.first = userCompanyName + " " + userFName;
				customer.companyName = userCompanyName;
				customer.last = userLName;
				customer.email = userMail;
				customer.phone = userCellPhone;
				if (tenBisOrder.isPoolOrder)
				{
					// The pool phone comes from optString, which returns "" when the key is
					// missing, so in that case the user's cell phone is kept.
					if (!pooledOrderPhoneNumber.isEmpty())
					{
						customer.phone = pooledOrderPhoneNumber;
					}
				}
				// getLong throws when the user has no ID, which abandons the whole order.
				customer.code = "" + jsonUser.getLong("ID");
			}

			if (jsonAddressRoot != null)
			{
				if (customer == null)
					customer = new Customer();
				
				// Address parts are optional and built up piece by piece. For example
				// ApartementNumber 4 and Floor 2 give "Apt 4 - Floor 2" (the labels are translated
				// by core.getLiteral), while Floor alone gives " - Floor 2".
				String cityName = jsonAddressRoot.has("CityName") ? 
						jsonAddressRoot.getString("CityName") : "";
				String street = jsonAddressRoot.has("StreetName") ? 
						jsonAddressRoot.getString("StreetName") : "";
				street = jsonAddressRoot.has("HouseNumber") ? 
						street + " " + jsonAddressRoot.getString("HouseNumber") : street;
				String zipCode = jsonAddressRoot.has("ZipCode") ? 
						jsonAddressRoot.getString("ZipCode") : "";
				String apartment = jsonAddressRoot.has("ApartementNumber")
						? core.getLiteral("Apt") + " " + jsonAddressRoot.getString("ApartementNumber") : "";
				apartment = jsonAddressRoot.has("Floor") ?
						apartment + " - " + core.getLiteral("Floor") + " " + jsonAddressRoot.getString("Floor") : apartment;
				apartment = jsonAddressRoot.has("Enterance") ?
						apartment + " - " + core.getLiteral("Entrance") + " " + jsonAddressRoot.getString("Enterance") : apartment;
				String remarks = jsonAddressRoot.has("Remarks") ? 
						jsonAddressRoot.getString("Remarks") : "";

				customer.address1 = street;
				customer.address2 = apartment;
				customer.city = cityName;
				customer.zip = zipCode;
				// Order remarks and address remarks are joined with CRLF, even when one of them is
				// empty.
				customer.deliveryNotes = orderRemarks + "\r\n" + remarks;
			}
			
			if ( customer != null )
			{
				// The customer is attached to the order only when it has a code and
				// core.updateCustomer reports that it was saved; a customer with no code is not
				// attached.
				boolean saved = false;
				if (customer.code != null && !customer.code.isEmpty())
				{
					saved = core.updateCustomer(customer);
				}
					
				if ( saved )
					order.customer = customer;
			}
			
			Vector<LineItem> lineItemsList = new Vector<LineItem>();   
			if (jsonDishList != null)
			{
				int len = jsonDishList.length();
				if (len > 0)
				{
					for (int i = 0; i < len; i++)
					{
						JSONObject dish = jsonDishList.getJSONObject(i);
						String catalogId = null;
						try
						{
							// A missing CatalogId is logged, and the dish falls back to the
							// "Undefined" item code.
							catalogId = dish.getString("CatalogId");
							core.input(remoteOrderId + " | " + catalogId + " | " +
									dish.getDouble("DishPrice"));
						}
						catch (Exception e)
						{
							output(core.getLiteral("Error Importing TenBis Open Order - #")
								  + remoteOrderId + " " +
								  core.getLiteral("Item Id not received - Setting to Undefined"));
							catalogId = "Undefined";
						}
						
						String dishName = dish.getString("DishName");
						double dishPrice = dish.getDouble("DishPrice");
						double dishQuantity = dish.getDouble("Quantity");
						// When "discountable" is missing it defaults to true, so noDiscount is
						// false.
						boolean disabledDiscount = !dish.optBoolean("discountable", true);

                        String kitchenNotes = "";
                        String dishRemarks = "";
                        // The notes are split on CRLF. Exactly two parts give kitchen notes then
                        // remarks, for example "K\r\nR" gives kitchen "K" and remarks "R". Any
                        // other count keeps the first part as remarks and drops the rest.
                        if (dish.has("DishNotes") && !dish.isNull("DishNotes"))
                        {
                            String DishNotes = dish.optString("DishNotes");
                            String[] tempSplitArr = DishNotes.split("\r\n");
                            if ((tempSplitArr != null))
                            {
                                if (tempSplitArr.length == 2)
                                {
                                    kitchenNotes = tempSplitArr[0];
                                    dishRemarks = tempSplitArr[1];
                                }
                                else
                                {
                                    dishRemarks = tempSplitArr[0];
                                    kitchenNotes = "";
                                }
                            }
                        }

						// An unknown catalog id falls back to the "Undefined" item. If that item
						// is also missing, the dish and all its choices are skipped.
						Item item = core.getItemByCode(catalogId);
						if (item == null)
						{
							output(core.getLiteral("Error Importing TenBis Open Order - #")
									+ remoteOrderId + " " +
									core.getLiteral("Item Id") + " "
									+ catalogId + " "
									+ core.getLiteral("not found - Setting to Undefined"));
							item = core.getItemByCode("Undefined");
							if (item == null)
							{
								output("Error Importing TenBis Open Order - #"
										+ remoteOrderId + " Item: "	+ catalogId + " not found");
								continue;
							}
							catalogId = "Undefined";
						}
						
						// Service prices include VAT. The core's carry-out tax code is used when
						// one is configured, otherwise the item's own VAT code, to strip the VAT.
						String carryOutTaxCode = core.getCarryOutTaxCode();
						if ((carryOutTaxCode == null) || carryOutTaxCode.isEmpty())
							carryOutTaxCode = item.vatCode;
						
						double priceNoVat
							= core.getPriceWithVatRemoved(dishPrice, carryOutTaxCode);

                        LineItem lineItem = new LineItem();
						lineItem.itemId = catalogId;
						lineItem.itemDescription = dishName;
						lineItem.price = dishPrice;
						lineItem.quantity = dishQuantity;
						lineItem.noDiscount = disabledDiscount;
						lineItem.displayOnRemote = true;
						
						lineItem.altDescription = item.alternateDescription;
						lineItem.list = item.list;
						lineItem.originalPrice = item.price;
						if (lineItem.tax == null)
							lineItem.tax = new Tax();
						lineItem.tax.taxable = item.taxable;
						lineItem.taxable = item.taxable;
						lineItem.isAppetizer = item.isAppetizer;
						lineItem.itemType = item.type;
						lineItem.noPartialQuantity = item.noPartialQuantity;
						lineItem.carryOut = !order.delivery;
						lineItem.userId = posUser;
												
						// Example: price 11.7, net 10 and quantity 2 give total 20, vatGross 23.4
						// and vatTax1 23.4 minus 20, which is 3.4, rounded to three decimals by
						// the next two lines.
						lineItem.total = lineItem.quantity * priceNoVat;
						lineItem.vatGross = lineItem.quantity * dishPrice;
						lineItem.vatTax1 = lineItem.vatGross - priceNoVat * 
								Math.abs(lineItem.quantity);
						lineItem.vatTax1 = Math.round(lineItem.vatTax1 * 1000);
						lineItem.vatTax1 = lineItem.vatTax1 / 1000;
						
						lineItem.created = (new Date()).getTime() + order.nextLineNumber;
						order.nextLineNumber++;
						
						// Every line built by this handler, including delivery and discount lines,
						// carries the "TenBis" marker in changedPrice.
						lineItem.changedPrice = "TenBis";
                        lineItem.till = till;

						JSONArray jsonChosenArray = dish.getJSONArray("Choices");
						Vector<ItemChoice> choices = new Vector<ItemChoice>();
                        // Remarks and kitchen notes become text-only choices, placed ahead of the
                        // options chosen on the service.
                        if (dishRemarks != null && !dishRemarks.isEmpty())
                        {
                            ItemChoice choice = new ItemChoice();
                            choice.text = dishRemarks;
                            choices.add(choice);
                        }

                        if (kitchenNotes != null && !kitchenNotes.isEmpty())
                        {
                            ItemChoice choice = new ItemChoice();
                            choice.text = kitchenNotes;
                            choices.add(choice);
                        }
                        Vector<LineItem> optionalItemsList = new Vector<LineItem>();
						if (jsonChosenArray != null)
						{
							int choicesLength = jsonChosenArray.length();
							if (choicesLength > 0)
							{
								for (int j = 0; j < choicesLength; j++)
								{
									JSONObject jsonArrayJ
										= jsonChosenArray.getJSONObject(j);
									// Each choice group holds SubsChosen. Each chosen sub always
									// adds a choice entry, and unless its catalog id contains
									// "Null" it also adds a priced optional line.
									JSONArray jsonSubArray = jsonArrayJ.getJSONArray("SubsChosen");
									
									int length = jsonSubArray.length();
									for (int k = 0; k < length; k++)
									{
										JSONObject sub = jsonSubArray.getJSONObject(k);

										String choiceCatalogId = null;
										try
										{
											choiceCatalogId = sub.getString("CatalogId");
										}
										catch (Exception e)
										{
											output(core.getLiteral("Error Importing TenBis Open Order - #")
													+ remoteOrderId + " " +
													core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
											choiceCatalogId = "UndefinedChoice";
										}

										String subName = sub.getString("Name");
										double subNameAdditionalChargePrice = sub.getDouble("Price");

										// Ids containing "Null" produce only a display choice
										// keeping that id, so their Price is not charged.
										if (choiceCatalogId.contains("Null"))
										{
											// Save as Choice
											ItemChoice choice = new ItemChoice();
											choice.itemCode = choiceCatalogId;
											choice.display = subName;
											choice.text = subName;
											choice.cr = true;
											choices.add(choice);
											continue;
										}

										// save as Optional Item
										ItemChoice choice = new ItemChoice();
										choice.itemCode = "";
										choice.display = subName;
										choice.text = subName;
										choice.cr = true;
										choices.add(choice);

										LineItem optionalLineItem = new LineItem();
										// This reuses the dish's item variable, which is safe
										// because the dish fields were already copied. An unknown
										// id falls back to "UndefinedChoice"; if that is missing
										// too, only the priced line is skipped and the choice
										// entry added above remains.
										item = core.getItemByCode(choiceCatalogId);
										if (item == null)
										{
											output(core.getLiteral("Error Importing TenBis Open Order - #")
													+ remoteOrderId + " " +
													core.getLiteral("Choice Item Id") + " "
													+ choiceCatalogId + " "
													+ core.getLiteral("not found - Setting to UndefinedChoice"));
											item = core.getItemByCode("UndefinedChoice");
											if (item == null)
											{
												output("Error Importing TenBis Open Order - #"
															+ remoteOrderId + " Optional Item: "
															+ choiceCatalogId + " not found");
												continue;
											}
											choiceCatalogId = "UndefinedChoice";
										}

										carryOutTaxCode = core.getCarryOutTaxCode();
										if ((carryOutTaxCode == null) || carryOutTaxCode.isEmpty())
											carryOutTaxCode = item.vatCode;

										priceNoVat
												= core.getPriceWithVatRemoved(subNameAdditionalChargePrice, carryOutTaxCode);

										optionalLineItem.itemId = choiceCatalogId;
										optionalLineItem.itemDescription = subName;
										optionalLineItem.price = subNameAdditionalChargePrice;
										// The option quantity follows the dish: two dishes with a
										// 5.0 option give a vatGross of 10.0.
										optionalLineItem.quantity = dishQuantity;
										optionalLineItem.noDiscount = false;
										optionalLineItem.doNotPrint = true;

										optionalLineItem.altDescription = item.alternateDescription;
										optionalLineItem.list = item.list;
										optionalLineItem.originalPrice = item.price;
										if (optionalLineItem.tax == null)
											optionalLineItem.tax = new Tax();
										optionalLineItem.tax.taxable = item.taxable;
										optionalLineItem.taxable = item.taxable;
										optionalLineItem.isAppetizer = item.isAppetizer;
										optionalLineItem.itemType = item.type;
										optionalLineItem.noPartialQuantity = item.noPartialQuantity;
										optionalLineItem.carryOut = !order.delivery;
										optionalLineItem.userId = posUser;

										optionalLineItem.total = optionalLineItem.quantity * priceNoVat;
										optionalLineItem.vatGross = optionalLineItem.quantity * subNameAdditionalChargePrice;
										optionalLineItem.vatTax1 = optionalLineItem.vatGross - priceNoVat *
												Math.abs(optionalLineItem.quantity);
										optionalLineItem.vatTax1 = Math.round(optionalLineItem.vatTax1 * 1000);
										optionalLineItem.vatTax1 = optionalLineItem.vatTax1 / 1000;

										optionalLineItem.created = (new Date()).getTime() + order.nextLineNumber;
										order.nextLineNumber++;

										optionalLineItem.changedPrice = "TenBis";
										optionalLineItem.till = till;

										optionalItemsList.add(optionalLineItem);
									}
								}
							}
						}
						
						lineItem.choices = choices;
						
						// Option lines are appended directly after their dish, so each dish is
						// followed by its priced options in the order.
						lineItemsList.add(lineItem);
						if (!optionalItemsList.isEmpty())
							lineItemsList.addAll(optionalItemsList);
					} 
				}
			}
			
			// Type 0 records the pre-tip amount, and when it appears more than once the last value
			// is kept. Type 3 becomes a delivery line; all other types are ignored.
			JSONArray jsonBillingLines = jsonBillingInfo.getJSONArray("BillingLines");
			int lenJsonBillingLines;
			double preTipAmount = 0;
			if (jsonBillingLines != null)
			{
				lenJsonBillingLines = jsonBillingLines.length();
				if (lenJsonBillingLines > 0)
				{
					for (int i = 0; i < lenJsonBillingLines; i++)
					{
						JSONObject dish = jsonBillingLines.getJSONObject(i);
						int type = dish.getInt("Type"); // 0=pretip, 3=delivery
						double amount = dish.getDouble("Amount");

						if (type == 0)
						{
							preTipAmount = amount;
						}
						else if (type == 3)
						{
							// The "Delivery" item falls back to "Undefined"; if neither exists,
							// the delivery charge is left out of the order.
							String deliveryCatalogId = "Delivery";
							Item item = core.getItemByCode(deliveryCatalogId);
							if (item == null)
							{
								output("Error Importing TenBis Open Order - #"
										+ remoteOrderId + " Item: "	+ deliveryCatalogId + " not found");
								deliveryCatalogId = "Undefined";
								item = core.getItemByCode(deliveryCatalogId);
								if (item == null)
								{
									output("Error Importing TenBis Open Order - #"
											+ remoteOrderId + " Item: "	+ deliveryCatalogId + " not found");
									continue;
								}
							}
							
							double dishQuantity = 1;
							LineItem lineItem = new LineItem();
							lineItem.itemId = item.code;
							String carryOutTaxCode = core.getCarryOutTaxCode();
							if ( (carryOutTaxCode == null) || carryOutTaxCode.isEmpty() )
								carryOutTaxCode = item.vatCode;
							double priceNoVat
								= core.getPriceWithVatRemoved(amount, carryOutTaxCode);
							lineItem.itemDescription = "";
							lineItem.price = amount;
							lineItem.quantity = dishQuantity;
							// Delivery lines are excluded from discounts, have an empty
							// description and always have quantity 1.
							lineItem.noDiscount = true;
							lineItem.displayOnRemote = true;
							
							lineItem.altDescription = item.alternateDescription;
							lineItem.list = item.list;
							lineItem.originalPrice = item.price;
							if ( lineItem.tax == null )
								lineItem.tax = new Tax();
							lineItem.tax.taxable = item.taxable;
							lineItem.taxable = item.taxable;
							lineItem.isAppetizer = item.isAppetizer;
							lineItem.itemType = item.type;
							lineItem.noPartialQuantity = item.noPartialQuantity;
							lineItem.carryOut = !order.delivery;
							lineItem.userId = posUser;
													
							lineItem.total = lineItem.quantity * priceNoVat;
							lineItem.vatGross = lineItem.quantity * amount;
							lineItem.vatTax1 = lineItem.vatGross - priceNoVat * 
									Math.abs(lineItem.quantity);
							lineItem.vatTax1 = Math.round(lineItem.vatTax1 * 1000);
							lineItem.vatTax1 = lineItem.vatTax1 / 1000;
							
							lineItem.created = (new Date()).getTime() + order.nextLineNumber;
							order.nextLineNumber++;
							
							lineItem.changedPrice = "TenBis";
							
							lineItemsList.add(lineItem);
						}
					}
				}
			}
			
			// Each discount entry becomes a "Discount" line (falling back to "Undefined") with the
			// caption as its description and the amount used as given, so the sign comes from the
			// service.
			JSONArray jsonDiscountLines
				= jsonBillingInfo.getJSONArray("DiscountBillingLines");
			int len = jsonDiscountLines.length();
			for (int i = 0; i < len; i++)
			{
				JSONObject dish = jsonDiscountLines.getJSONObject(i);
				double amount = dish.getDouble("Amount");
				String caption = dish.getString("Caption");
				
				String discountCatalogId = "Discount";
				Item item = core.getItemByCode(discountCatalogId);
				if (item == null)
				{
					output("Error Importing TenBis Open Order - #"
							+ remoteOrderId + " Item: "	+ discountCatalogId + " not found");
					discountCatalogId = "Undefined";
					item = core.getItemByCode(discountCatalogId);
					if (item == null)
					{
						output("Error Importing TenBis Open Order - #"
								+ remoteOrderId + " Item: "	+ discountCatalogId + " not found");
						continue;
					}
				}
				
				double dishQuantity = 1;
				LineItem lineItem = new LineItem();
				lineItem.itemId = item.code;
				String carryOutTaxCode = core.getCarryOutTaxCode();
				if ( (carryOutTaxCode == null) || carryOutTaxCode.isEmpty() )
					carryOutTaxCode = item.vatCode;
				double priceNoVat
					= core.getPriceWithVatRemoved(amount, carryOutTaxCode);
				lineItem.itemDescription = caption;
				lineItem.price = amount;
				lineItem.quantity = dishQuantity;
				lineItem.noDiscount = true;
				lineItem.displayOnRemote = true;
				
				lineItem.altDescription = item.alternateDescription;
				lineItem.list = item.list;
				lineItem.originalPrice = item.price;
				if ( lineItem.tax == null )
					lineItem.tax = new Tax();
				lineItem.tax.taxable = item.taxable;
				lineItem.taxable = item.taxable;
				lineItem.isAppetizer = item.isAppetizer;
				lineItem.itemType = item.type;
				lineItem.noPartialQuantity = item.noPartialQuantity;
				lineItem.carryOut = !order.delivery;
				lineItem.userId = posUser;
										
				lineItem.total = lineItem.quantity * priceNoVat;
				lineItem.vatGross = lineItem.quantity * amount;
				lineItem.vatTax1 = lineItem.vatGross - priceNoVat * 
						Math.abs(lineItem.quantity);
				lineItem.vatTax1 = Math.round(lineItem.vatTax1 * 1000);
				lineItem.vatTax1 = lineItem.vatTax1 / 1000;
				
				lineItem.created = (new Date()).getTime() + order.nextLineNumber;
				order.nextLineNumber++;
				
				lineItem.changedPrice = "TenBis";
				lineItemsList.add(lineItem);
			}

			order.lineItems = lineItemsList;
			order.user = posUser;
			
			// The order is saved first, and the returned XML is parsed back. Tenders are applied
			// to this saved version, whose created time is passed to processOtherTender.
			String orderXml
				= core.saveEMVOrder(order.user, till, order.toXml());
			Order modifiedOrder = new Order(orderXml,true);
			
			// PaymentMethod 4 adds a "TB" tender through processOtherTender and keeps its
			// response. Method 3 only saves the order again without a tender; other methods are
			// ignored. With several method-4 entries, each one tenders the same saved order and
			// only the last response is kept.
			JSONArray jsonPaymentInfo = jsonBillingInfo.getJSONArray("PaymentInfo");
			int lenJsonPaymentInfo = jsonPaymentInfo.length();
			String response;
			String saveOrderXml = "";
			Tender tender;
			for (int i = 0; i < lenJsonPaymentInfo; i++)
			{
				JSONObject dish = jsonPaymentInfo.getJSONObject(i);
				
				int paymentMethod = dish.getInt("PaymentMethod");
				double sum = dish.getDouble("Sum");
				tender = new Tender();
				tender.amount = sum;
				
				if (paymentMethod == 4)
				{
					tender.cardNumber = "";
					tender.description = core.getLiteral("TenBis");
					tender.approval = "";
					tender.newTender = true;
					tender.code = "TB";
					tender.user = posUser;
					response = core.processOtherTender("TenBis", till,
							modifiedOrder.toXml(), tender.code, tender.amount, "",
							modifiedOrder.created.getTime(), "");
					saveOrderXml = response;
				}
				else if (paymentMethod == 3)
				{
					core.saveOrder(modifiedOrder.toXml(), "TenBis", till);
				}
			}
			
			// Only a tender response containing an Order element continues, so orders paid only by
			// method 3 are neither invoiced nor auto-accepted here.
			response = saveOrderXml;
			String orderXmlFromResponse = Utility.getElement("Order", response);
			if (orderXmlFromResponse != null && !orderXmlFromResponse.isEmpty())
			{
				Order tendersOrder = new Order(orderXmlFromResponse, true);
				
				// A pre-tip is recorded as a negative tender of the primary cash code, linked
				// through masterId to the tender id the response reports; for example a pre-tip of
				// 10 adds a tender of -10. It is skipped when no tender code has type "P".
				if (preTipAmount > 0 && getPrimaryCashCode() != null)
				{
					int tenderId = Utility.getIntElement("NewTenderId", response);
					String tenderCode = "";
					for (int i = 0, size = tendersOrder.tenderings.size(); i < size; ++ i)
					{
						Tender t = (Tender)tendersOrder.tenderings.get(i);
						
						if (t.id == tenderId)
						{
							tenderCode = t.code;
							break;
						}
					}
					
					Date now = new Date();
					Tender tip = new Tender(getPrimaryCashCode().code, preTipAmount * -1);					
					tip.status = "T";
					tip.origin = "PreTip";
					tip.user = posUser;
					tip.masterId = tenderId;
					tip.created = (new Date()).getTime() + 1;
					tendersOrder.tenderings.add(tip);
					// The tip tender is saved under posUser before the three-second pause, then
					// the same in-memory order, which includes the tip, is checked for invoicing.
					core.saveOrder(tendersOrder.toXml(), posUser, till);
					
					try
					{
						Thread.currentThread().sleep(3000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				tenderAdded(tendersOrder);
				// Auto-accept sends the core's order number and id, including any pool prefix,
				// with the "Accept" status.
				if (autoAcceptOrders)
					core.setOnlineOrderStatus(tendersOrder.orderNumber,
										tendersOrder.orderId, posUser, "Accept");
			}
		}
		catch (JSONException e)
		{
			// For pool orders this logs the pool id from the listing, not the sub-order id; the
			// raw sub-order JSON follows it.
			String orderId = tenBisOrder.orderId;
			output("Error Invoicing TenBis Order (Json error) - Order Id:" + orderId);
			output(jsonOrder.toString());
		}
	}
	
	/**
	 * Invoices the order when the balance due, rounded to cents, is zero or the order is overpaid
	 * by at least one cent with a positive total. For example, total 50 with tenders 50 gives due
	 * 0 and is invoiced, 49 gives due 1 and is not, and 52 gives due -2 and is invoiced.
	 */
	public void tenderAdded(Order order)
	{
		double due = Math.round((order.total - getTenderTotal(order)) * 100);
		due = due / 100;
		
		boolean underTendered = (due < -0.009 &&  order.total > 0.0001);
		
		if ( ( (due > -0.0001) && (due < 0.0001) )
				|| ((due < 0.0001) && underTendered) )
		{
			if (!core.invoiceOrder(order.toXml(), order.user,
									order.shift, "", ""))
			{
				String orderId = order.orderId;
				output("Error Invoicing TenBis Order - Order Id:" + orderId);
			}
		}
	}
	
	/**
	 * Loads the tender code list on the first call and returns the last code whose tenderType is
	 * "P" in any letter case, or null when there is none.
	 */
	public TenderCode getPrimaryCashCode() 
	{
		TenderCode primaryCashCode = null;
		if (tenderCodesList == null)
		{
			tenderCodesList = core.getTenderCodesList();
		}
		
		if (tenderCodesList != null)
		{
			for (int i = 0, size = tenderCodesList.size(); i < size; ++ i)
			{
				TenderCode t = (TenderCode)tenderCodesList.get(i);
				if (t.tenderType.compareToIgnoreCase("P") == 0)
				{
					primaryCashCode = t;
				}
			}
		}
		
		return primaryCashCode;
	}
	
	/**
	 * Returns "" when the key is missing, null, or getString throws; the exception case also
	 * prints a stack trace.
	 */
	private String optString(JSONObject json, String key)
	{
		try
		{
			if (!json.isNull(key))
				return json.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Sums every tender amount, including negative ones such as a pre-tip; a null order or tender
	 * list gives 0.
	 */
	public double getTenderTotal(Order order)
	{
		double total = 0;
		
		if (order != null && order.tenderings != null)
		{
			for ( int i = 0, size = order.tenderings.size(); i < size; ++ i )
			{
				total += ((Tender) order.tenderings.get(i)).amount;
			}
		}
		
		return total;
	}
	
	/**
	 * Only status 2 is mapped, to "InProcess"; any other value leaves the status path segment
	 * empty. Pool orders are detected by the "|" prefix and addressed by their stripped id.
	 * Standard orders send a JSON body with EstimatedTimeToArrival 0. The return value is the
	 * isResponseOk result, or false after an exception.
	 */
	public boolean setOrderStatus(int orderStatus, String orderId)
	{
		boolean isPoolOrder = orderId.contains("|");
		long requestId = (new Date()).getTime();
		String status = "";
		String payload = "";
		
		if (orderStatus == 2)
		{
			status = "InProcess";
		}
		
		String url;
		if (isPoolOrder)
		{
			url = baseUrl + "/ChangePooledOrderStatus/" + getRemoteOrderId(orderId) + "/"
				+ status + "/" + token + "/" + requestId;
		}
		else
		{
			url = baseUrl + "/ChangeStandardOrderStatusAndSetMetadata/" + orderId + "/"
					+ status + "/" + token + "/" + requestId;
			// Pool orders keep the empty payload, which is still non-null, so sendHttpsRequest
			// opens an output stream for them as well.
			payload = "{ \"EstimatedTimeToArrival\": 0 }";
		}
		
		String response = "";
		boolean setOrderStatusSucess = true;
		try
		{
			response = sendHttpsRequest(url, timeOut, "POST", payload);
			if (debug)
			{
				output("TenBis Set Order Status Get Data: " + url);
				output("TenBis Set Order Status Response Data: " + response);
			}
			
			JSONObject jsonObject = new JSONObject(response);
			setOrderStatusSucess = isResponseOk(jsonObject, requestId);
		}
		catch (Exception e)
		{
			setOrderStatusSucess = false;
			core.input("TenBis - Error during Set Order Status for Order # " + orderId);
			
			response = "<Result>ERROR</Result><ErrorMessage>Error during Set Order Status</ErrorMessage>";
		}
		
		// A "Result" value that is present and not "0" only adds a log line; it does not change
		// the return value.
		String result = Utility.getJSONString(response, "Result");
		if ((result != null) && !result.isEmpty())
		{
			if (result.compareTo("0") != 0)
			{
				core.input("TenBis - Error during Set Order Status for Order # " + orderId);
			}
		}
		
		return setOrderStatusSucess;
	}
	
	/**
	 * Runs on the Timer thread and skips the poll while the core reports that login is blocked.
	 */
	class OrdersDownloadTimer extends TimerTask
    {
        public void run()
        {
            if (!core.isBlockLogin())
            {
            	getOpenOrders();
            }
        }
    }
	
	public boolean orderExists(String remoteOrderNumber)
	{
		// The import may go ahead only when the lookup returns an empty list.
		boolean exists = false;
		Vector ordersList = core.getOrdersByOrderId(remoteOrderNumber);
		
		// a failed lookup is treated as an existing order so it is not imported twice
		if ((ordersList == null) || !ordersList.isEmpty())
		{
			exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Fetches a token first when none is held, unless the URL is a login URL. Each call builds a
	 * fresh SSL context with the default key and trust managers and installs its factory as the
	 * process-wide HttpsURLConnection default. The same timeout applies to connect and read. A
	 * non-null payload is sent as a UTF-8 body. Exceptions propagate to the caller, and the reader
	 * is closed in the finally block.
	 */
	public String sendHttpsRequest(String url, int timeOut,
								   String method, String payload)
											throws IOException, NoSuchAlgorithmException,
											KeyManagementException
	{
		String response = "";
		if (verbose)
		{
			System.out.println("URL: " + url);
		}
		
		BufferedReader br = null;
		
		try
		{
			// The "login" check stops getToken, whose URL contains "/login/", from calling itself
			// through this method.
			if (!url.contains("login") && token.isEmpty())
			{
				getToken();
			}
			
			final SSLContext sslContext = SSLContext.getInstance ( "SSL" );
		    
		    sslContext.init ( null, null, new SecureRandom() );
		    final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		    HttpsURLConnection.setDefaultSSLSocketFactory ( sslSocketFactory );
		    
			URL obj = null;
			obj = new URL ( url );
			System.out.println ("Attempting to connect ");
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			System.out.println ("Connected ");
			con.setReadTimeout ( timeOut );
			con.setConnectTimeout ( timeOut );
			con.setDoInput ( true );
			con.setUseCaches ( false );
			con.setRequestMethod ( method );
			con.setRequestProperty("accept", "application/json");
			
			if (payload != null)
			{
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "text/json; charset=utf-8");
				
				OutputStream os = con.getOutputStream();
				os.write(payload.toString().getBytes("UTF-8"));
				os.close();
			}
			
			StringBuilder inBuffer = new StringBuilder();
			// HttpsURLConnection throws an IOException here for error HTTP statuses, so callers
			// see a failed request instead of an error body.
			br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			
			// Lines are joined without line breaks, which the JSON parsing does not need.
			String line;
			while ((line = br.readLine()) != null)
			{
				inBuffer.append(line);
			}
			
			response =	inBuffer.toString();		
			
			if (verbose)
			{
				System.out.println("Receive from host:\r\n" + response);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				} catch (Exception e)
				{
					//ignore
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Drops everything up to and including "| ", so "2/3 | 555" becomes "555". Ids without a pipe
	 * are returned unchanged. The +2 relies on exactly one space after the pipe, as createNewOrder
	 * writes it.
	 */
	public String getRemoteOrderId(String localOrderId)
	{
		String remoteOrderId = localOrderId;
		
		int index = localOrderId.indexOf("|");
		if (index >= 0)
		{
			int remoteOrderIdIndex = index + 2; // to remove space after pipe character
			remoteOrderId = localOrderId.substring(remoteOrderIdIndex,
					localOrderId.length());
		}
		
		return remoteOrderId;
	}
	
	/**
	 * Order notices from the core are ignored by this handler.
	 */
	@Override
	public void orderNotice(String s)
	{	
	}
	
	/**
	 * One listing entry: the order id or pool id as a string, plus a flag that selects the fetch
	 * endpoint and whether Data holds an Orders array.
	 */
	class TenBisOrder
	{
		public String orderId;
		public boolean isPoolOrder;
		
		public TenBisOrder(String orderId, boolean isPoolOrder)
		{
			this.orderId = orderId;
			this.isPoolOrder = isPoolOrder;
		}
	};
}
