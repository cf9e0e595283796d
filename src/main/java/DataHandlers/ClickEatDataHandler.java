/*
 * Polls a remote online-ordering service over HTTPS on a timer and turns each returned JSON order
 * into a point-of-sale Order, with customer, item, modifier and charge lines. It saves that order
 * through ServerCore, records its payments, and invoices it once the balance is settled.
 * initialize must run first: it sets core and the base URL and starts the Timer, whose task calls
 * getOpenOrders. getOpenOrders fetches the order array through sendHttpRequest and passes each
 * element to proccessOrder, which skips orders already stored, builds lines with addLineItem,
 * saves, applies tenders and calls tenderAdded. setOrderStatus reports a status back through the
 * same request helper, and the inProgress flag keeps one fetch from starting while another is
 * still marked running.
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
import QuasaLix.Tax;
import QuasaLix.Tender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both a server plug-in, started through initialize, and an online-orders handler,
 * through setOrderStatus and orderNotice; an instance hands itself to the core only when a RestId
 * is configured.
 */
public class ClickEatDataHandler implements ServerObject, OnlineOrdersHandlerBase {
	
	  /**
	   * The timer task sets this before each fetch and clears it in a finally block, so a fetch
	   * that throws never leaves polling blocked.
	   */
	  private boolean inProgress;

	  /**
	   * Taken from the RestId property; it forms the host prefix of url and decides whether
	   * polling starts at all.
	   */
	  private String restId;

	  ServerCore core = null;

 
	  String url = ".click-eat.co.il/accupos/";
	  
	  /**
	   * In milliseconds; used as both the connect and read timeout of each request and as the
	   * delay before the first timer run.
	   */
	  int timeOut=10000;
	  
	  /**
	   * Used as the table name when the order is saved and as the till when tenders or cash orders
	   * are recorded.
	   */
	  String till = "ClickEat";
 
 

	  /**
	   * User name written onto the order, every imported line and every tender.
	   */
	  String posUser = "ClickEat";
      boolean debug = false;
 
      

	  
	  /**
	   * Read in minutes, then multiplied by 60000 in initialize, so after startup it holds the
	   * polling period in milliseconds; for example 5 becomes 300000.
	   */
	  int retryMinutes = 5;
	  
	 

	 
	  
	  /**
	   * Created only when a RestId is present; its task is the only caller of getOpenOrders in
	   * this class.
	   */
	  Timer ordersDownloadTimer = null;

	    String token = "";
	  
	  /**
	   * Runs one fetch unless the core blocks login or a previous fetch is still marked in
	   * progress; exceptions are reported to the core instead of escaping, because an exception
	   * thrown out of a TimerTask ends the Timer's thread and stops all later runs.
	   */
	  class OrdersDownloadTimer extends TimerTask {
	    OrdersDownloadTimer() {}

	    public void run() {
	      try {
	        if ((!ClickEatDataHandler.this.core.isBlockLogin()) && (!ClickEatDataHandler.this.inProgress))
	        {
	          ClickEatDataHandler.this.inProgress = true;
	          ClickEatDataHandler.this.getOpenOrders(); 
	        } } catch (Exception ex) { if (ClickEatDataHandler.this.debug) ClickEatDataHandler.this.core.input("ClickEat Exception:" + ex.getMessage());
	        ClickEatDataHandler.this.core.raiseException(ex);
	      } finally {
	        ClickEatDataHandler.this.inProgress = false;
	      }
	    }
	  }

	  boolean isFullDayFetch = true;
	  Calendar lastTimeChecked = null;
	  
	  
	  public ClickEatDataHandler() {
	  }

	  /**
	   * Reads Debug, RetryMinutes, RestId and Url from props; a RetryMinutes value that is not an
	   * integer falls back to 5. Without a RestId nothing is scheduled, and the handler is neither
	   * started nor registered with the core.
	   */
	  public void initialize(ServerCore core, Hashtable props) {
	      
	      this.core = core;
	    
	    String prop = (String)props.get("Debug");
	    if ((prop != null) && (!prop.isEmpty())) {
	      try {
	        debug = Boolean.parseBoolean(prop);
	      } catch (Exception ex) {
	        debug = false;
	      }
	    }

	   
	    prop = (String)props.get("RetryMinutes");
	    if ((prop != null) && (!prop.isEmpty())) {
	      try {
	        retryMinutes = Integer.parseInt(prop);
	      } catch (Exception ex) {
	        retryMinutes = 5;
	      }
	    }

	    prop = (String)props.get("RestId");
	    
	    this.restId = prop;
	    
	    if ((this.restId != null) && (!this.restId.isEmpty())) {
	        
	        // Builds the default base URL from restId; a non-empty Url property overrides it
	        // entirely, so restId is then not part of the address.
	        this.url = "https://" + this.restId + this.url;  
	        prop = (String)props.get("Url");
	        if ((prop != null) && (!prop.isEmpty())) {
	          this.url = prop;
	        }
	      core.input(core.getLiteral("ClickEat Data Handler Retry set to ") + this.retryMinutes + " " + core.getLiteral("minutes"));
	      this.ordersDownloadTimer = new Timer();
	      // The conversion to milliseconds must come after the log line above, which prints the
	      // value in minutes, and before scheduling, which needs milliseconds.
	      this.retryMinutes *= 60000;

	      // The first run comes timeOut milliseconds after startup (10 seconds by default), then
	      // one every retryMinutes milliseconds.
	      this.ordersDownloadTimer.schedule(new OrdersDownloadTimer(), this.timeOut, this.retryMinutes);

	      core.setClickEatDataHandler(this);
	      core.input(core.getLiteral("ClickEat Data Handler Successfully Started"));
	    } else {
	      core.input(core.getLiteral("ClickEat Data Handler: RestId not found.\n Terminating ClickEat Data Handler!"));
	    }
	  }

	  /**
	   * Fetches the open orders as a JSON array and processes them in array order; a null result,
	   * from a non-200 status, an empty body or an unparsable body, means nothing is processed.
	   * Exceptions are printed and swallowed here, so the timer task's catch only sees failures
	   * outside this method.
	   */
	  private void getOpenOrders() {
	    try {
	 

	    	// The query parameters are constant; the restaurant is selected only by the host name
	    	// in url.
	    	String urlParameters  = "restId=1&posId=1";

	    	JSONArray serverRes = sendHttpRequest("orders?" + urlParameters,this.timeOut, true);
	 
	    		if(serverRes != null){
	    		  int toNumber = serverRes.length();
	    		  core.input("Proccecing " + toNumber + " ClickEat Orders...");
	    		  for (int i = 0; i < toNumber; i++) {
	    			  JSONObject orderObj = serverRes.getJSONObject(i);
	    			  // proccessOrder catches its own exceptions, so one malformed order does not
	    			  // stop the rest of the loop.
	    			  proccessOrder(orderObj);
	    	  }
	    		  
	      }

	    }
	    
	    
	    catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  
	  }
	  
	  
  
 

	/**
	 * Converts one remote order into a saved POS order: it reads the header, contact and address
	 * fields, builds the customer, skips duplicates, adds item and charge lines, saves the order
	 * and then walks the payments. Any required key that is missing makes getString, getInt or
	 * getJSONObject throw, which aborts the whole order through the final catch; that catch logs
	 * the error and reports it to the core.
	 */
	public void proccessOrder(JSONObject onlineOrderObj) {
		
		try {

	  		JSONArray lineItems = null;

	  		  String orderDate = onlineOrderObj.getString("formatCreateDate");
              int deliveryType = onlineOrderObj.getInt("deliveryType");
              int servingType = onlineOrderObj.getInt("servingType");
              // The value is discarded, but getInt still throws when branchId is missing or not a
              // number, which aborts this order.
              onlineOrderObj.getInt("branchId");
              String remark ="";
              // The customer comment is flattened to one line and later put in front of the
              // address comment with no separator; for example "ring bell" and "gate 2" give "ring
              // bellgate 2".
              if(onlineOrderObj.has("consumer_comment") && !onlineOrderObj.isNull("consumer_comment")) {
            	  remark = onlineOrderObj.getString("consumer_comment");
            	  remark = remark.replace("\n", " ");
              }
	  				
			//Read Customer Information
	  		Customer cust = new Customer();
	  		  JSONObject contactObj = onlineOrderObj.getJSONObject("contact");
	          String firstName = contactObj.getString("firstName");
	          String lastName = contactObj.getString("lastName");
	          String email = contactObj.getString("email");
	          String phone = contactObj.getString("phone");		
	  				
	    JSONObject addressObj = onlineOrderObj.getJSONObject("address");  				
	    // The value is discarded, but getString still throws when formatted is missing, aborting
	    // the order.
	    addressObj.getString("formatted");
		String city = addressObj.getString("city");
		String street = addressObj.getString("street");
		String number = addressObj.getString("number");
		// These three use optString, so they become empty strings when absent; the address2 pieces
		// below are added only when the key is present and not JSON null.
		String entrance = addressObj.optString("entrance");
		String floor = addressObj.optString("floor");
		String apt = addressObj.optString("apt");
		String comment = addressObj.getString("comment");
		comment = remark + comment;
	    cust.first = firstName;
	    cust.last = lastName;
	    cust.email = email;
	    cust.phone = phone;
	    cust.address1 = street + " " + number; 
	    // With apt "4" and floor "2" but no entrance, address2 becomes the Apt literal + " 4 - " +
	    // the Floor literal + " 2"; when only the floor is present the text starts with " - ".
	    if(!addressObj.isNull("apt"))
	    	cust.address2 = core.getLiteral("Apt") + " " + apt;
		
	    if(!addressObj.isNull("floor"))
	    	cust.address2 = (cust.address2 == null ? "" : cust.address2) + " - " + core.getLiteral("Floor") + " " + floor; 
		
	    if(!addressObj.isNull("entrance"))
	    	cust.address2 = (cust.address2 == null ? "" : cust.address2) + " - " + core.getLiteral("Enterance") + " " + entrance; 	    

	    cust.city = city;
	    cust.deliveryNotes = comment;
	    
	  	 
	  		
	  		 // The customer code is the phone, or the first name when the phone is empty; this
	  		 // code is both the duplicate-check key and the condition for saving the customer.
	  		 if(!phone.isEmpty())
	  			cust.code = phone;	
	  		 else
	  			cust.code = firstName;	
	  				  				
	            int orderId = onlineOrderObj.getInt("id");
	            // setOrderStatus strips this same prefix to recover the remote id, so the two
	            // formats must stay in step.
	            String externalId = "ClickEat " + String.valueOf(orderId);
				//Check if Order was Already received
	            Order existingOrdObj = getExistingOrder(externalId, cust.code);
				if(existingOrdObj != null){
					output("Remote Order: " + externalId + " - has already been imported\r\n");								
					return;					
				}
						  				
	            lineItems = onlineOrderObj.getJSONArray("items");
	  				
				 if(debug)
					 output("Processing Remote Order: " + externalId + "\r\n");			  				  					 
				
				
		  		Order ordObj = new Order();
		  		ordObj.orderId = externalId;
		  		// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
		  		// IllegalArgumentException otherwise, which aborts the order.
		  		Timestamp orderTime = Timestamp.valueOf(orderDate);
		  		ordObj.created = orderTime;
		  		// Line numbering starts at 1; both addLineItem and the charge loop below advance
		  		// this counter.
		  		ordObj.nextLineNumber = 1;

	            // servingType 0 means neither delivery nor carry-out whatever deliveryType says;
	            // otherwise deliveryType 0 is delivery, 1 is take-away, and any other value sets
	            // neither flag here.
	            if(servingType == 0){
					ordObj.delivery = false;				
					ordObj.carryOut = false;				
				}else{
					if(deliveryType == 0){
						ordObj.delivery = true;
						ordObj.carryOut = false;
					}else if(deliveryType == 1){ //Take_away
						ordObj.delivery = false;
						ordObj.carryOut = true;
					}				
				}
		  		
				ordObj.displayOnRemote = true;	//Show the message
				
				
				// The customer is attached only when core.updateCustomer reports success;
				// otherwise the order is saved without a customer.
				if((cust.code != null) && (!cust.code.isEmpty())){
                   if(core.updateCustomer(cust)){
                	   ordObj.customer = cust;
                
                   }			
				}					
	  
		  		ordObj.lineItems = new Vector<LineItem>();
		  		if(lineItems != null){					
		  		  	 
					if(lineItems.length()>0){
					   int toNumber = lineItems.length();
					   for (int i = 0; i < toNumber; i++) {
						   JSONObject lineObj  = lineItems.getJSONObject(i);
						   // addLineItem appends the item line followed by its priced modifier
						   // lines, and catches its own exceptions, so a failed item is simply
						   // left out while the order is still saved.
						   addLineItem(lineObj,ordObj);						   
					   }							
					}

					// Charge amounts are in hundredths. Type 0 is a discount entered as quantity
					// -1 at a positive price, and any other type is a delivery charge with
					// quantity 1; for example type 0 with amount 1500 gives price 15.0, quantity
					// -1 and vatGross -15.0.
					if(onlineOrderObj.has("charges") && !onlineOrderObj.isNull("charges")) {
	                    JSONArray chargesArr = onlineOrderObj.getJSONArray("charges");
	                    
	                    int toNumber = chargesArr.length();
				        for (int i = 0; i < toNumber; i++) {
					   	   JSONObject chargeObj = chargesArr.getJSONObject(i);
					   	   int type = chargeObj.getInt("type");
					   	   String description = chargeObj.getString("description");
		                   double amount = chargeObj.getDouble("amount");
		                   String chargeItemCode = "Discount";
		                   double price = amount / 100.0;
		                   double quantity = 1.0;
		                   if(type == 0){
		                	   chargeItemCode = "Discount";
		                	   quantity = -1.0;
		                	   price = amount / 100.0;
		                   }else{
		                	   chargeItemCode = "Delivery";
		                   }
		                   // Falls back to the "Undefined" item; if that is also missing, the
		                   // whole order is abandoned before saving and the lines built so far are
		                   // dropped.
		                   Item deliveryItem = core.getItemByCode(chargeItemCode);   
		           		   if(deliveryItem == null){               
			  					deliveryItem = core.getItemByCode("Undefined");  
			      				if(deliveryItem == null){
			      					output("Error Importing ClickEat Open Order - #" + externalId + " Item: " + chargeItemCode + " not found");
			  						return;               				 
			                    }               				 
			                };
			                
		                   LineItem cargeLineObj = new LineItem();
		                   cargeLineObj.itemId = chargeItemCode;
		                   // When the core has a carry-out tax code set, it overrides the item's
		                   // own VAT code for every imported line.
		                   String taxCode = core.getCarryOutTaxCode();
							if((taxCode == null) || (taxCode.isEmpty())){
								taxCode = deliveryItem.vatCode;
							}              		
		                	double priceNoVat = core.getPriceWithVatRemoved(price, taxCode);

		                    if((description != null) && (!description.isEmpty()))
		                    	cargeLineObj.itemDescription = description; 
		                    else
		                    	cargeLineObj.itemDescription = deliveryItem.description; 
	
		                    cargeLineObj.price = price;
		                    cargeLineObj.quantity = quantity;
							cargeLineObj.noDiscount= true;
			                             
			                             
			                  	cargeLineObj.displayOnRemote = true;	//Show the message
			                   cargeLineObj.altDescription = deliveryItem.alternateDescription;
			                   cargeLineObj.list = deliveryItem.list;
			                   cargeLineObj.originalPrice = deliveryItem.price;
			                   
			                	if(cargeLineObj.tax == null){
									cargeLineObj.tax = new Tax();
								}
								cargeLineObj.tax.taxable = deliveryItem.taxable;
								cargeLineObj.taxable = deliveryItem.taxable;
								
								cargeLineObj.isAppetizer = deliveryItem.isAppetizer;
								cargeLineObj.itemType = deliveryItem.type;
								cargeLineObj.noPartialQuantity = deliveryItem.noPartialQuantity;
								// Derived only from the delivery flag, so lines of an order with
								// servingType 0 are also marked carry-out.
								cargeLineObj.carryOut = !ordObj.delivery;
				
								cargeLineObj.userId = posUser;

				                // total holds the net amount, vatGross the gross amount, and
				                // vatTax1 the VAT part rounded to three decimals; if
				                // getPriceWithVatRemoved returns 10.0 for a price of 11.7 at
				                // quantity 2, then total is 20.0, vatGross is 23.4 and vatTax1 is
				                // 3.4.
				                cargeLineObj.total = cargeLineObj.quantity * priceNoVat;
				                cargeLineObj.vatGross = cargeLineObj.quantity * price;
				                cargeLineObj.vatTax1 = Math.round((cargeLineObj.vatGross - priceNoVat * Math.abs(cargeLineObj.quantity)) * 1000.0) / 1000.0;

								// Adding nextLineNumber keeps created values distinct between
								// lines; charge lines advance the counter too.
								cargeLineObj.created = (new Date().getTime() + ordObj.nextLineNumber );
								++ordObj.nextLineNumber;
								cargeLineObj.changedPrice = "ClickEat";
				                  
								ordObj.lineItems.add(cargeLineObj);
							
				               
						     
				        
					   }
	              }
					
					
					// Set before toXml below, so the serialized order carries the POS user.
					ordObj.user = posUser;
					
					if(debug){
						String itemIds = "itemIds:" ;
						for(int i=0;i<ordObj.lineItems.size();i++){		
							LineItem litem = (LineItem) ordObj.lineItems.get(i);
							itemIds += " " + litem.itemId;
						}
						output(itemIds);
					}
					
						
						
						 String table = till;			 
						 String resXML = ordObj.toXml();									
						 // The order is serialized and saved; the returned string is parsed into
						 // ord, and payments are applied to ord, not to ordObj.
						 String serverResult = core.saveEMVOrder(ordObj.user,table,resXML);			
						 Order ord = new Order(serverResult, true);
		
							// A missing payments key throws here, after the order has already been
							// saved, so the order stays stored without tenders.
							JSONArray payments = onlineOrderObj.getJSONArray("payments");
							
							String tenderResXML = "";
							 
							
						    int toNumber = payments.length();
						    for (int i = 0; i < toNumber; i++) {
						       	   JSONObject tenderObj = payments.getJSONObject(i);
						       	   String paymentName = tenderObj.getString("type");
						       	   
						       	   // The two named electronic payment types become tenders with
						       	   // their own codes and descriptions, with the amount in
						       	   // hundredths (4590 gives 45.9, and a missing amount gives NaN);
						       	   // cash saves the order again with no tender, and any other type
						       	   // is ignored.
						       	   if(paymentName.equalsIgnoreCase("payme") || paymentName.equalsIgnoreCase("tenbis")){
									    	                    	  
									    	            double tenderAmount = tenderObj.optDouble("amount");
									    	            tenderAmount = tenderAmount / 100.0;
									    	            Tender tnd = new Tender();
									    	            tnd.amount = tenderAmount;
									    	            if(paymentName.equalsIgnoreCase("tenbis")){
									    	  				tnd.description = "ClickEat Tenbis";								    	  					
									    	  				tnd.code = "TB";
									    	            }else if(paymentName.equalsIgnoreCase("payme")){
									    	  				tnd.description = "ClickEat";								    	  					
									    	  				tnd.code = "CE";								    	  				
									    	            }
									    	            
									    	            tnd.approval = "";
									    	            tnd.newTender = true;
									  				
									    	   	    tnd.user = posUser;								  
									    	   	    
									    	   	    // Each call starts from ord's XML, and tenderResXML
									    	   	    // is overwritten each time, so only the response of
									    	   	    // the last such payment is examined below.
									    	   	    tenderResXML = core.processOtherTender(posUser, till, ord.toXml(), tnd.code, tenderAmount, 
									    	   		    	"", orderTime.getTime(), "");					
									    	}else if(paymentName.equalsIgnoreCase("cash")){
									    		core.saveOrder(ord.toXml(),posUser, till);
									    	          
									    	}
						       	   
						    }
							
			
							 // When no electronic payment was processed, tenderResXML stays empty;
							 // otherwise its Order element, if present, is parsed and passed to
							 // tenderAdded, which decides whether to invoice.
							 String orderXML = Utility.getElement("Order", tenderResXML);
							 if((orderXML != null) && (!orderXML.isEmpty())){
								Order order = new Order(orderXML, true);
								tenderAdded(order,externalId);	
							}	
	  						 			
	  			
		  		}

		} catch (Exception ex) {
			output(ex.toString());
	        ex.printStackTrace();
	        core.raiseException(ex);
	    }
		
	}
 
	
 
	/**
	 * Builds one item line and its modifiers, with every price in hundredths. A non-empty line
	 * comment and each free modifier become ItemChoice entries on the item line. A priced modifier
	 * adds a choice entry plus a separate LineItem placed right after the item line. An unknown
	 * item id falls back to the "Undefined" item, and if that is also missing the item is skipped
	 * entirely.
	 */
	private void addLineItem(JSONObject lineObj, Order ordObj) {
			
		 	String itemId = "Undefined";
		 	
		 	Vector<ItemChoice> choices = new Vector<ItemChoice>();
		 	Vector<LineItem> choiceLineItems = new Vector<LineItem>();
		 	
		 	try {
		 		String receivedId;
				try {
					receivedId = lineObj.optString("id");
				} catch (Exception exItem) {
									
					try {
	    				String msg =  core.getLiteral("Error Importing Wolt Open Order - #") + ordObj.orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined");
						output(msg);									
						receivedId = "Undefined";
						
					} catch (Exception exItem2) {
						exItem2.printStackTrace();																
						return;
					}

				}
		 		
		 		String lineDescription = lineObj.getString("desc");			 						    		
		 		// The price is an integer in hundredths, so 1290 gives 12.9; count is read as a
		 		// double, which allows fractional quantities.
		 		double linePrice = lineObj.getInt("price") / 100.0;
		 		double qty = lineObj.getDouble("count");
				// The value is discarded; optBoolean never throws, so a missing key has no effect.
				lineObj.optBoolean("discountable");
				
				// The comment choice is added before any modifiers, so it comes first in the
				// item's choices list.
				if(lineObj.has("comment") && !lineObj.isNull("comment")) {
                    String remark = lineObj.getString("comment");
                    if(!remark.isEmpty()) {
                        ItemChoice choice = new ItemChoice();
                        choice.text =  remark;
                        choices.add(choice);
                    }

                }						 						    		
					
					Item item = core.getItemByCode(receivedId);            				
	   				if(item == null){
	   					String msg = core.getLiteral("Error Importing ClickEat Open Order - #");
	   					msg += " " + core.getLiteral("Item Id") + " " + receivedId + " " + core.getLiteral("not found - Setting to Undefined");
	  					output(msg);	   					
	  					item = core.getItemByCode("Undefined");  
	      				if(item == null){
	      					output("Error Importing ClickEat Open Order - #" + ordObj.orderId + " Item: " + receivedId + " not found");
	  						return;               				 
	                    }               				 
	                }else{	    						
	    				// itemId becomes receivedId only when that item exists; after a fallback
	    				// it stays "Undefined" while the description is still the remote one.
	    				itemId = receivedId;
	    			}			  					
					
	   				
	            				String taxCode = core.getCarryOutTaxCode();
								if((taxCode == null) || (taxCode.isEmpty())){
									taxCode = item.vatCode;
								}
		                    	double linePriceNoVat = core.getPriceWithVatRemoved(linePrice, taxCode);
								LineItem lineObj2 = new LineItem();
								lineObj2.itemId = itemId;
				                lineObj2.itemDescription = lineDescription; 
				                lineObj2.price = linePrice;
				                lineObj2.quantity = qty;
				                
				                lineObj2.displayOnRemote = true;	//Show the message
								lineObj2.altDescription = item.alternateDescription;
								lineObj2.list = item.list;
								lineObj2.originalPrice = item.price;
								
								if(lineObj2.tax == null){
									lineObj2.tax = new Tax();
								}
								lineObj2.tax.taxable = item.taxable;
								lineObj2.taxable = item.taxable;
								
								lineObj2.isAppetizer = item.isAppetizer;
								lineObj2.itemType = item.type;
								lineObj2.noPartialQuantity = item.noPartialQuantity;
								lineObj2.carryOut = !ordObj.delivery;
				
								lineObj2.userId = posUser;

				                lineObj2.total = lineObj2.quantity * linePriceNoVat;
				                lineObj2.vatGross = lineObj2.quantity * linePrice;
				                lineObj2.vatTax1 = Math.round((lineObj2.vatGross - (linePriceNoVat * Math.abs(lineObj2.quantity))) * 1000.0) / 1000.0;

								lineObj2.created = (new Date().getTime() + ordObj.nextLineNumber);
								++ordObj.nextLineNumber;
								lineObj2.changedPrice = "ClickEat";

								if (lineObj.has("variations") && !lineObj.isNull("variations")){
										JSONArray variations= lineObj.getJSONArray("variations");  
										
										if(variations != null){					
				  		  	 
											if(variations.length()>0){
											   int toNumber = variations.length();
											   for (int i = 0; i < toNumber; i++) {
												 // A failing variation is skipped; the remaining ones are still imported
												 try {
												   JSONObject variationObj  = variations.getJSONObject(i);
												   JSONArray items = variationObj.getJSONArray("items");
												   
												   if(items != null){					
										  		  	 
														if(items.length()>0){
														   int toNumber2 = items.length();
														   for (int j = 0; j < toNumber2; j++) {
															   JSONObject itemObj  = items.getJSONObject(j);
															   
															   
															   String modItemCode = "";															   
															   String display  = "";
															   double price = 0;
															   double quantity = 0.0;
														 		try {
																	modItemCode = itemObj.optString("id");
																} catch (Exception exItem) {
													    			String msg =  core.getLiteral("Error Importing ClickEat Open Order - #") + ordObj.orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice");
																	output(msg);									
																	modItemCode = "UndefinedChoice";
																}
																
																
																display  = itemObj.getString("desc");
																price = itemObj.optDouble("price");
																price = price / 100.0; 
																quantity = itemObj.getDouble("count");															   					   
															   
															   
						        								// A modifier with price 0 becomes only a choice
						        								// carrying its item code. A priced one, for example
						        								// 300 giving 3.0, becomes a choice with an empty
						        								// code plus its own LineItem priced 3.0.
						        								if(price == 0){
						        									ItemChoice choice = new ItemChoice();
						        									choice.itemCode = modItemCode;
						        									choice.display = display;
						        									choice.text = display;
						        									choice.cr = true;
						        									choices.add(choice);
						        								}else{
						        									
						        									ItemChoice choice = new ItemChoice();
						        									choice.itemCode = "";
						        									choice.display = display;
						        									choice.text = display;
						        									choice.cr = true;
						        									choices.add(choice);
						        									
						        	           		                LineItem lineChoiceObj = new LineItem();
						        	           		                
						        									double choicePriceNoVat = 0;
								        							Item item2 = core.getItemByCode(modItemCode);  
																	// An unknown modifier falls back to
																	// "UndefinedChoice"; if that is also missing, only
																	// this modifier's line is skipped, though its choice
																	// entry has already been added above.
																	if(item2 == null){
																		String msg = core.getLiteral("Error Importing ClickEat Open Order - #");
																		msg += " " + core.getLiteral("Choice Item Id") + " " + modItemCode + " " + core.getLiteral("not found - Setting to UndefinedChoice");
																		output(msg);	
																		item2 = core.getItemByCode("UndefinedChoice");   
																		if(item2 == null){
																			output("Error Importing ClickEat Open Order - #" + ordObj.orderId + " Optional Item: " + modItemCode + " not found");
																			continue;               				 
																		}               				 
																		
																		modItemCode = "UndefinedChoice";
																		
																	}              											
																	 taxCode = core.getCarryOutTaxCode();
																	  
																	// Modifier lines fall back to the modifier item's VAT
																	// code.
																	if((taxCode == null) || (taxCode.isEmpty())){
																		taxCode = item2.vatCode;
																	}
												                    choicePriceNoVat = core.getPriceWithVatRemoved(price, taxCode);


																	
																	lineChoiceObj.itemId = modItemCode;
														            lineChoiceObj.itemDescription = display; 
														            lineChoiceObj.price = price;
														            lineChoiceObj.quantity = quantity;
														            
														            
														            lineChoiceObj.displayOnRemote = true;	//Show the message
																	lineChoiceObj.altDescription = item2.alternateDescription;
																	lineChoiceObj.list = item2.list;
																	lineChoiceObj.originalPrice = item2.price;
																	if(lineChoiceObj.tax == null){
																		lineChoiceObj.tax = new Tax();
																	}
																	lineChoiceObj.tax.taxable = item2.taxable;
																	lineChoiceObj.taxable = item2.taxable;
																	
																	lineChoiceObj.isAppetizer = item2.isAppetizer;
																	lineChoiceObj.itemType = item2.type;
																	lineChoiceObj.noPartialQuantity = item2.noPartialQuantity;
																	lineChoiceObj.carryOut = !ordObj.delivery;
												
																	lineChoiceObj.userId = posUser;
																	
																	// Computed like the item line, but with the
																	// modifier's own count, which is not multiplied by
																	// the parent line's quantity.
																	lineChoiceObj.total = lineChoiceObj.quantity * choicePriceNoVat;
															        lineChoiceObj.vatGross = lineChoiceObj.quantity * price;
															        lineChoiceObj.vatTax1 = Math.round((lineChoiceObj.vatGross - (choicePriceNoVat * Math.abs(lineChoiceObj.quantity))) * 1000.0) / 1000.0;								        							
						        	           		            	// Modifier lines take their created values from the
						        	           		            	// same counter, so they number after the parent
						        	           		            	// line, whose value was set before the variations
						        	           		            	// loop.
						        	           		            	lineChoiceObj.created = (new Date().getTime() + ordObj.nextLineNumber);
										        	                ++ordObj.nextLineNumber;
						        										
						        										
																	lineChoiceObj.changedPrice = "ClickEat";
													                choiceLineItems.add(lineChoiceObj);						    									
						        									                                
						        								}
						 
														   }
														   
														}
														
													}
												 } catch (Exception exVariation) {
													 output("");
												 }
												
												}
		 		
									}
								}								
								
						}
						
						// The item line is added first and its priced modifier lines after it, so
						// modifiers directly follow their parent in ordObj.lineItems.
						if(lineObj2 != null){						
							lineObj2.choices = choices;						
							ordObj.lineItems.add(lineObj2);	
						    if(!choiceLineItems.isEmpty())
						    	ordObj.lineItems.addAll(choiceLineItems);
						}

							
						
		} catch (Exception ex) {
            ex.printStackTrace();
        }
    }
			
	  /**
	   * Sends a GET over TLS 1.2 and returns the parsed JSON array. A body of exactly "OK" gives a
	   * one-element array with status OK, and a non-200 status, an empty body or a body that fails
	   * to parse gives null, with the parse error sent to core.input. setDefaultSSLSocketFactory
	   * changes the factory for every HttpsURLConnection in the process, not just this one.
	   */
	  private JSONArray sendHttpRequest(String urlPostfix, int timeOut, boolean log)
			  throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException {

		  SSLContext sc = SSLContext.getInstance("TLSv1.2");
		  sc.init(null, null, new SecureRandom());
		  HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		  URL obj = new URL(this.url + urlPostfix);
		  System.out.println("Attempting to connect ");
		  HttpsURLConnection con = (HttpsURLConnection)obj.openConnection();
		  System.out.println("Connected ");
		  BufferedReader in = null;
		  con.setReadTimeout(timeOut);
		  con.setConnectTimeout(timeOut);
		  con.setUseCaches(false);
		  con.setRequestMethod("GET");
		  con.setRequestProperty("User-Agent", "Mozilla/5.0");
		  String responseBody = "";
		  int responseCode = con.getResponseCode();
		  if (responseCode == 200) {
		    try {
		      in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
		      int contentLength = con.getHeaderFieldInt("Content-Length", 0);
		      StringBuilder builder = new StringBuilder();
		      int toalreed = 0;
		      int reed;
		      // With a Content-Length header the loop stops once that many characters are read or
		      // the stream ends; for 2500 it reads 1024, 1024 and then 452. Without the header,
		      // getHeaderFieldInt returns 0 and the loop reads until the end of the stream.
		      do {
		        char[] buffer = new char[1024];
		        reed = in.read(buffer);
		        if (reed > 0) {
		          toalreed += reed;
		          builder.append(buffer, 0, reed);
		        }
		      }
		      while (((toalreed < contentLength) && (reed != -1)) || ((contentLength == 0) && (reed != -1)));
		      responseBody = builder.toString();
		      if(log)
		    	  System.out.println("Receive from host:" + "\r\n" + responseBody);
		    }finally{		    	
		      try
		      {
		        if (in != null) in.close();
		      }
		      catch (Exception e) {}
		    }
		   
		  }
		  else{
			   output("Http connection stauts code " + responseCode);
		  }
		    
		  JSONArray arr = null;
		    try
		    {
		      // The plain "OK" reply is wrapped so that setOrderStatus can read a status field the
		      // same way as a JSON reply.
		      if (responseBody.equals("OK")) {
		        arr = new JSONArray("[{\"status\": \"OK\"}]");
		      }
		      else if (!responseBody.isEmpty()) {
		        arr = new JSONArray(responseBody);
		      }
		    } catch (Exception ex) {
		      this.core.input(ex.getMessage());
		    }
		    return arr;

		  }
		  
		  /**
		   * amountTendered is the remaining balance rounded to cents. With a total of 45.9 and
		   * tenders of 45.9 it is 0 and the order is invoiced; tenders of 50.0 give -4.1, a change
		   * case for a positive total, which is also invoiced; tenders of 40.0 give 5.9, and the
		   * order is not invoiced.
		   */
		  public void tenderAdded(Order orderObj, String orderId) {			  			
				
	                double amountTendered = Math.round((orderObj.total - getTenderTotal(orderObj)) * 100.0) / 100.0;
	                boolean isChangeTender = false;
	                
	                if ((amountTendered < -0.009) && (orderObj.total > 0.0001)){
	                  isChangeTender = true;              
	                }              
					
					    if(((amountTendered > -0.0001) && (amountTendered < 0.0001)) 
	   						|| ((amountTendered < 0.0001) && (isChangeTender))){
												
									String orderXML = orderObj.toXml();
									String openCheckId = "";
									String otherIds = "";
					
									// The open check and other ids are passed empty; a failed
									// invoice is only logged.
									if(core.invoiceOrder( orderXML, orderObj.user, orderObj.shift, openCheckId, otherIds) == false){
										output("Error Invoicing ClickEat Order - Order Id:" + orderObj.orderId);
										return;
					
									}
										
					}				
				
			}
			
			/**
			 * Sums the amounts of all tenders on the order; a null order or a null tender list
			 * gives 0.
			 */
			public double getTenderTotal(Order orderObj){
				double total = 0d;
				
				 if ((orderObj != null) && (orderObj.tenderings != null)) {
					 
					 int toNumber = orderObj.tenderings.size();
					 for (int countercount= 0; countercount < toNumber; countercount++) {
					      Tender tender = (Tender)orderObj.tenderings.get(countercount);
					  
					      total += tender.amount;
					    }
					  
				  }
				
				return total;
			}

		  /**
		   * The value passed as phone is compared with the customer code, which may be a first
		   * name; the first order that matches is returned, and an order with no customer always
		   * counts as a match.
		   */
		  Order getExistingOrder(String remoteOrderId, String phone) {
		    Vector orders = this.core.getOrdersByOrderId(remoteOrderId);

		    if ((orders != null) && (!orders.isEmpty())) {
		      int toNumber = orders.size();

		      for (int i = 0; i < toNumber; i++) {
		        Order order = (Order)orders.get(i);

		        if ((order.customer == null) || order.customer.code.equals(phone)) {
		          return order;
		        }
		      }
		    }

		    return null;
		  }

		  /**
		   * Always prints to standard output, and also sends the message to the core when debug is
		   * on.
		   */
		  public void output(String message) {
		    System.out.println(message);

		    if (debug)
		      this.core.input(message); 
		  }

		  /**
		   * Sends the status with the prefix stripped from orderId and returns true only when the
		   * reply was exactly "OK". A null response, or a reply without a status field, throws
		   * inside the try and ends in false.
		   */
		  public boolean setOrderStatus(int orderStatus, String orderId) {
		      
		      String status = "";
              status = "status=" + orderStatus;
              JSONArray serverRes = null;
			try {
				serverRes = sendHttpRequest("setOrderStatus?shareToken=" + orderId.replace("ClickEat ", "") + "&" + status,this.timeOut, true);
				if(serverRes.getJSONObject(0).getString("status").equals("OK")){
  	    			  return true;
  	    		  }
			} catch (Exception e) {
				output(e.getMessage());
			}


		    return false;
		  }

		  /**
		   * Has an empty body, so notices passed here are ignored.
		   */
		  public void orderNotice(String message)
		  {
		  }


  }
