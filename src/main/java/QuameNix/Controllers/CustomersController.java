/*
 * Serves customer records, customer discount infos and customer payment terms as JSON over the
 * request socket, and saves edits posted as URL-encoded JSON. Each public method first checks the
 * session token through the base class and returns without replying if it fails; saveCustomer also
 * requires hasAccess. Reads come from core and are wrapped by jsonObjectToResultsObject before
 * webServer.sendJsonResponse writes them. Saves copy the posted fields onto the object core
 * already holds, persist it through core and answer with a success flag, using status 500 on
 * failure. Saving a customer that has a discount item id also creates or reprices the matching
 * discount item.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Customer;
import QuasaLix.CustomerDiscountInfo;
import QuasaLix.CustomerFiltered;
import QuasaLix.CustomerTerm;
import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Deals with customers management
 *   
 */
public class CustomersController extends AbstractController {
	
	public CustomersController (ZenveRelWebServerNew server, ServerCore core, Socket socket, String url, Hashtable<String, String> parameters) {
		super(server,core,socket,url,parameters);
	}
	
	/**
	 * Narrows the customers core returns for the search text down to the field named in
	 * searchField. It then looks up each match's full record and keeps it only when its active
	 * flag fits inactiveOnly.
	 */
	public void getCustomers(){
		if (!this.sessionTokenValid()) return;
		
		JSONObject jsonResult;
		try {
			String searchField = parameters.get("searchField");
			String searchText = parameters.get("searchText");
			// Any value other than "true" (case ignored), including a missing one, selects active
			// customers.
			boolean inactiveOnly = "true".equalsIgnoreCase(parameters.get("inactiveOnly"));
			searchText = URLDecoder.decode(searchText, "UTF-8");
			// The list from core is narrowed further by the loop below, which matches on one
			// chosen field.
			ArrayList<CustomerFiltered> customers = new ArrayList<CustomerFiltered>(core.getFilteredCustomers(searchText));
			// fields are compared in lower case, so the search text must be too
			String lowerSearchText = searchText.toLowerCase();
			JSONArray itemsJsonArray = new JSONArray();
			for (CustomerFiltered customer:customers){
				boolean match = false;
				// 'all' keeps every customer core returned; other values are matched with
				// contains. The branches are tested in order, so a value containing "name" picks
				// contactName even if it also contains "company". A field value that fits no
				// branch matches nothing.
				if (searchField.equals("all")) match = true;
				else
					if (searchField.equals("code")){
						match = customer.code.toLowerCase().contains(lowerSearchText);
					}
					else if (searchField.contains("name")){
						match = customer.contactName.toLowerCase().contains(lowerSearchText);
					}
					else if (searchField.contains("phone")){
						match = customer.phone.toLowerCase().contains(lowerSearchText);
					}
					else if (searchField.contains("company")){
						match = customer.companyName.toLowerCase().contains(lowerSearchText);
					}
					if (match){
					Customer fullCustomer = core.getCustomerByCode(customer.code);
					// inactiveOnly true keeps customers whose isActive is false, and false keeps
					// the active ones. The full record, not the filtered summary, is what gets
					// serialized.
					if (inactiveOnly!=fullCustomer.isActive)
						itemsJsonArray.put(fullCustomer.toJson());
				}
			}
			jsonResult = this.jsonObjectToResultsObject(itemsJsonArray);
		} catch (UnsupportedEncodingException e1) {
			try {
				// A decode failure answers with a bare success-false object instead of the results
				// wrapper.
				jsonResult = new JSONObject("{success: false}");
			} catch (JSONException e) {
				jsonResult = null;
			}
		}
		
		
		this.webServer.sendJsonResponse(this.socket, jsonResult.toString());
	}

	/**
	 * Returns every discount info core holds, unfiltered, in the shared results wrapper.
	 */
	public void getCustomerDiscounts(){
		if (!this.sessionTokenValid()) return;
		ArrayList<CustomerDiscountInfo> discounts = new ArrayList<CustomerDiscountInfo>(core.getCustomerDiscounts());
		JSONArray itemsJsonArray = new JSONArray();
		for (CustomerDiscountInfo discount:discounts){
			itemsJsonArray.put(discount.toJson());
		}
		JSONObject jsonResult = this.jsonObjectToResultsObject(itemsJsonArray);
		this.webServer.sendJsonResponse(this.socket, jsonResult.toString());
	}

	/**
	 * Inserts or updates one customer from the "customer" parameter, then keeps its discount item
	 * in step. A missing or blank parameter, or any exception, gives success false with status
	 * 500.
	 */
	public void saveCustomer(){
		if (!this.sessionTokenValid() || !this.hasAccess()) return;

		boolean saveResult = false;
		String customerJsonStr = parameters.get("customer");
		// Read before the customer is saved; the loop below searches this container for the posted
		// discount item id.
		POSDataContainer storedDiscounts = core.getCustomerDiscounts();

		if (customerJsonStr != null && !customerJsonStr.trim().isEmpty()){
			try {
				customerJsonStr = URLDecoder.decode(customerJsonStr, "UTF-8");
				//Convert request parameters into a customer object
				Customer customer = new Customer(new JSONObject(customerJsonStr));
				// For an existing code, the stored customer is updated field by field, so fields
				// not copied here keep their stored values. An unknown code saves the posted
				// object as a new customer.
				Customer customerToSave = core.getCustomerByCode(customer.code);
				if (customerToSave!=null){
					customerToSave.code = customer.code;
					customerToSave.companyName = customer.companyName;
					customerToSave.first = customer.first;
					customerToSave.middle = customer.middle;
					customerToSave.last = customer.last;
					customerToSave.address1 = customer.address1;
					customerToSave.address2 = customer.address2;
					customerToSave.city = customer.city;
					customerToSave.state = customer.state;
					customerToSave.zip = customer.zip;
					customerToSave.taxable = customer.taxable;
					customerToSave.email = customer.email;
					customerToSave.phone = customer.phone;
					customerToSave.fax = customer.fax;
					customerToSave.priceLevel = customer.priceLevel;
					customerToSave.creditLimit = customer.creditLimit;
					customerToSave.balance = customer.balance;
					customerToSave.discountPercent = customer.discountPercent;
					customerToSave.discountItemId = customer.discountItemId;
					customerToSave.taxCode = customer.taxCode;
					customerToSave.type = customer.type;
					customerToSave.note = customer.note;
					customerToSave.isActive = customer.isActive;
					customerToSave.taxId = customer.taxId;
					core.updateCustomer(customerToSave);
				}
				else	{
					//Save customer as a new customer
					core.updateCustomer(customer);
				}
				//handle discount item
				if (!customer.discountItemId.equals("")){
					// Index of the stored discount whose itemId equals the posted discountItemId,
					// or -1 if there is none.
					int idx = -1;
					//Check if there is already a discount item with this Item ID
					for ( int i = 0 ; i < storedDiscounts.size() ; i++ ) {
						CustomerDiscountInfo info = (CustomerDiscountInfo) storedDiscounts.get( i );
						if (info.itemId.equals(customer.discountItemId))	{
							idx = i;
							break;
						}
					}
					// For a known discount item, prices are rewritten only when there is no
					// accounting integration; otherwise nothing changes here.
					if (idx>-1){
						if (!core.hasAccountingIntegration()){
							Item discountItem = core.getItemByCode(customer.discountItemId);
							discountItem.changed = true;
							// The percent is stored as a fraction on every price level, e.g. a
							// discountPercent of 15 becomes 0.15.
							discountItem.price1 = customer.discountPercent/100.0;
							discountItem.price2 = customer.discountPercent/100.0;
							discountItem.price3 = customer.discountPercent/100.0;
							discountItem.price4 = customer.discountPercent/100.0;
							discountItem.price5 = customer.discountPercent/100.0;
							discountItem.price = customer.discountPercent/100.0;
							POSDataContainer dataContainer = new POSDataContainer();
							dataContainer.add(discountItem);
							// The item is saved through a one-item container, and then its cache
							// entry is refreshed.
							core.saveAllItems(dataContainer, true);
							core.updateItemsCache(discountItem, false);
						}
					}
					else{
						//There is no discount item info yet. Add a discount item
						//to the database
						Item discountItem = new Item();
						// A new discount item takes the customer's discountItemId as its code. It
						// is non-taxable and active, and uses the same percent/100 price on all
						// levels.
						discountItem.description = "Customer Discount";
						discountItem.code = customer.discountItemId;
						discountItem.type = "discount";
						discountItem.price1 = customer.discountPercent/100.0;
						discountItem.price2 = customer.discountPercent/100.0;
						discountItem.price3 = customer.discountPercent/100.0;
						discountItem.price4 = customer.discountPercent/100.0;
						discountItem.price5 = customer.discountPercent/100.0;
						discountItem.price = customer.discountPercent/100.0;
						discountItem.changed = true;
						discountItem.taxable = false;
						discountItem.inactive = false;
						// lastChanged is set only when regional servers are in use.
						if (core.hasRegionalServers())
							discountItem.lastChanged = new Timestamp(System.currentTimeMillis());
						core.saveNewItem(discountItem);
					}
				}
				saveResult = true;
			} catch (Exception e) {
				saveResult = false;
			}
		}
		JSONObject json = new JSONObject();
		try {
			if ( saveResult ) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {

		}
	}	
	
	/**
	 * Lists all non-null terms; a null or empty container gives an empty results array.
	 */
	public void getCustomerTerms() {
		if (!this.sessionTokenValid()) return;
		POSDataContainer terms = core.getCustomerTerms();
		JSONArray itemsJsonArray = new JSONArray();
		if (terms != null && !terms.isEmpty()) {
			int size = terms.size();
			for (int i = 0;i < size;i++) {
				CustomerTerm term = (CustomerTerm)terms.get(i);
				if (term != null) {
					itemsJsonArray.put(term.toJson());
				}
			}
		}
		String result = this.jsonObjectToResultsObject(itemsJsonArray).toString();
		this.webServer.sendJsonResponse(this.socket, result);
	}
	
	/**
	 * The term is read from the "customer" parameter. Only an existing term with the posted id is
	 * updated, and then the whole container goes to core. If no term matches, saved stays false
	 * and the reply is 500.
	 */
	public void saveCustomerTerm(){
		if (!this.sessionTokenValid()) return;

		boolean saved = false;

		POSDataContainer terms = core.getCustomerTerms();
		String customerTermsJSONS = parameters.get("customer");
		if (customerTermsJSONS != null && !customerTermsJSONS.trim().isEmpty()) {
			try {
				customerTermsJSONS = URLDecoder.decode(customerTermsJSONS,"UTF-8");
				CustomerTerm ct = new CustomerTerm(new JSONString(customerTermsJSONS));
				for (int i=0;i<terms.size();i++) {
					CustomerTerm termsObj = (CustomerTerm)terms.get(i);
					if (ct.id == termsObj.id) {
						termsObj.discountDays = ct.discountDays;
						termsObj.discountPercent = ct.discountPercent;
						termsObj.terms = ct.terms;
						termsObj.daysUntilDue = ct.daysUntilDue;
						termsObj.dueDayOfMonth = ct.dueDayOfMonth;
						terms.set(i,termsObj);
						// The return value of updateCustomerTerms decides the reply status.
						saved = core.updateCustomerTerms(terms);
						break;
					}
				}
			} catch (Exception e) {
				saved = false;
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (saved) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch(JSONException je) {

		}
	}

	/**
	 * Always replies without an error status. The customer field holds the record or JSON null,
	 * and success is true only when the record was found. Decode errors are printed and treated as
	 * not found.
	 */
	public void getCustomerByCode(){
		if (!this.sessionTokenValid()) return;
		boolean success = false;
		String customerCode =  parameters.get("customerCode");
		JSONObject result = null;
		
		if (customerCode != null && !customerCode.trim().isEmpty()){
			
			try {
				customerCode = URLDecoder.decode(customerCode,"UTF-8");
				Customer customer = core.getCustomerByCode(customerCode);
				if (customer != null) 
				{
					result = customer.toJson();
					success = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		JSONObject json = new JSONObject();
		try {
			if ( result == null ) {
				// JSONObject.NULL keeps the customer key present when there is no record.
				json.put("customer", JSONObject.NULL);
			} else {
				json.put("customer", result);
			}
			json.put("success", success);
			this.webServer.sendJsonResponse(this.socket, json.toString());
		} catch(JSONException je) {

	}
	
	}
}
