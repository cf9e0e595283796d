package VallaNor;
import QuasaRen.Vendor;

import MilaRa.VallaNorBase;
import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.AccountingCompany;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.Till;

import android.util.Base64;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ZenveRelPTIntegrator implements ServerObject,VallaNorBase {

	private ServerCore core;
	private String odbcPassword;
	private PtHandler ptHandler;
	private IntegratorStatusLogger statusLogger;
	private String companyPath = "";
	private Vector companyInfoList = null;
	private boolean allowItemPriceUpdate = true;
	private String site = "";
	private SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private Hashtable requestsInProgress = new Hashtable();
	
	class Response {
		String action = "";
		String status = "";
		String statusCode = "";
		String message = "";
		String data = "";
		String requestXml = "";
		String additionalInfo = "";
		boolean ok;
		
		Response(String responseXml) {
			action = Utility.getElement("Action", responseXml);
			status = Utility.getElement("Status", responseXml);
			statusCode = Utility.getElement("StatusCode", responseXml);
			// Newlines become <br> so the message can go straight to the status log.
			message = Utility.getElement("Message", responseXml).replaceAll("\n", "<br>");
			data = Utility.getElement("Data", responseXml);
			// ok is true only for an exact "OK" status. The five-argument constructor leaves ok
			// false.
			ok = status.equals("OK");
		}
		
		public Response(String action, String status, String statusCode, String message, String data) {
			this.action = action;
			this.status = status;
			this.statusCode = statusCode;
			this.message = message;
			this.data = data;
		}
	}
	
	void importGlAccounts() {
		String requestXml = "<ApRequest><Action>GetGLAccounts</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		// The existing table is cleared only after a successful response, so a failed request
		// keeps the previous entries.
		if (response.ok) {
			ptHandler.glAccounts.clear();
			
			Vector accounts = Utility.getElementList("Account", response.data);
			int size = accounts.size();
			for (int i = 0; i < size; i++) {
				String accountData = (String)accounts.get(i);
				String accountID = Utility.getElement("AccountID", accountData);
				String accountDescription = Utility.getElement("AccountDescription", accountData);
				ptHandler.glAccounts.put(accountID,accountDescription);
			}
			System.out.println(" Imported GL accounts = " + size);
		}
	}
	
	void importTaxAuthorities() {
		String requestXml = "<ApRequest><Action>GetTaxAuthorities</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		// A failed response leaves the previous tax authorities in place.
		if (response.ok) {
			ptHandler.taxAuthorities.clear();
			
			Vector taxAuths = Utility.getElementList("TaxAuthority", response.data);
			int size = taxAuths.size();
			for (int i = 0; i < size; i++) {
				String taxAuthData = (String)taxAuths.get(i);
				String ID = Utility.getElement("ID", taxAuthData);
				String description = Utility.getElement("Description", taxAuthData);
				ptHandler.taxAuthorities.put(ID,description);
			}
		}
	}

	void importTaxCodes() {
		String requestXml = "<ApRequest><Action>GetTaxCodes</Action>";
		requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
		requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
		requestXml += "<Company>" + companyPath + "</Company>";
		requestXml += "</ApRequest>";
		
		System.out.println(requestXml);
		
		Response response = sendRequest(requestXml);
		// A failed response leaves the previous tax codes in place.
		if (response.ok) {
			ptHandler.taxCodes.clear();
			
			Vector taxCodes = Utility.getElementList("TaxCode", response.data);
			int size = taxCodes.size();
			for (int i = 0; i < size; i++) {
				String taxCodeData = (String)taxCodes.get(i);
				String ID = Utility.getElement("ID", taxCodeData);
				String description = Utility.getElement("Description", taxCodeData);
				ptHandler.taxCodes.put(ID,description);
			}
		}
	}
	
	Hashtable getTills() {
		Hashtable data = new Hashtable();
		POSDataContainer tlList = core.getTillsList();
		int size = tlList.size();
		for (int i = 0; i < size; i++) {
			Till tl = (Till)tlList.get(i);
			// Tills are keyed by name, so a later till with the same name replaces an earlier one.
			data.put(tl.name, tl);
		}
		return data;
	}
	
	@Override
	public void setSiteName(String name) {
		site = name;
	}
	
	@Override
	public boolean importEmployees(boolean performPartialImport) {
		boolean res = true;
		String testingName = "IMPORT_EMPLOYEES";
		// Marks the import as running so that a second call returns false instead of sending
		// another request.
		if (requestsInProgress.get(testingName) == null) {
			requestsInProgress.put(testingName,true);
		// get employees
			String requestXml = "<ApRequest><Action>GetEmployees</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<Company>" + companyPath + "</Company>";
			requestXml += "<Site>" + site + "</Site>";
			requestXml += "</ApRequest>";
			Response response = sendRequest(requestXml);
			ptHandler.getEmployees(response.data);
			res = response.ok;
			requestsInProgress.remove(testingName);
		} else {
			res = false;
		}
		return res;
	}
	
	@Override
	public boolean exportTimes(ArrayList data) {
		boolean res = false;
		String testingName = "EXPORT_TIMES";
		// The flag is cleared after the catch, so it is reset even when building or sending the
		// request throws.
		if (requestsInProgress.get(testingName) == null) {
			requestsInProgress.put("EXPORT_TIMES",true);
			try {
				String requestXml = ptHandler.exportEmployeeTimes(data);
				String req = "<ApRequest><Action>ImportEmployeeTimes</Action>";
				req += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
				req += "<Company>" + companyPath + "</Company>";
				req += "<Site>" + site + "</Site>";
				req += "<PtTimes>" + requestXml + "</PtTimes>";
				req += "</ApRequest>";
				Response response = sendRequest(req);
				res = response.ok;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			requestsInProgress.remove(testingName);
		}
		return res;
	}
	
	private String getApVersion() {
		// Pads to at least two integer digits and up to three decimals, for example 7.5 gives
		// "07.5" and 12.0 gives "12".
		DecimalFormat nf = new DecimalFormat("00.###");
		return nf.format(core.getApVersion());
	}
	
	boolean getCustomers() {
		return getCustomers(null,null);
	}
	
	private boolean getCustomers(Timestamp startDate, Timestamp endDate) {
		RegionalDecimalFormat nf = new RegionalDecimalFormat("#0.##");
		Response response = null;
		boolean res = false;
		int count = 0;
		try {
			String requestXml = "<ApRequest><Action>GetCustomers</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<Company>" + companyPath + "</Company>";
			// Both dates must be set to request only records saved in that range; otherwise a full
			// import is requested.
			if (startDate != null && endDate != null) {
				requestXml += "<LastSavedAt>";
				requestXml += "<StartDate>" + utcDateTimeFormat.format(startDate) + "</StartDate>";
				requestXml += "<EndDate>" + utcDateTimeFormat.format(endDate) + "</EndDate>";
				requestXml += "</LastSavedAt>";
			}
			requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			requestXml += "</ApRequest>";
			response = sendRequest(requestXml);
			boolean taxable;
			POSDataContainer container = new POSDataContainer();
			Vector list = Utility.getElementList("Customer", response.data);
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				Customer customer = new Customer();
				customer.uploaded = true;
				String customerData = (String)list.get(i);
				customer.code = Utility.getElement("CustomerID", customerData);
				customer.companyName = Utility.getElement("Customer_Bill_Name", customerData);
				customer.contact = Utility.getElement("Contact", customerData).trim();
				customer.address1 = Utility.getElement("AddressLine1", customerData);
				customer.address2 = Utility.getElement("AddressLine2", customerData);
				customer.city = Utility.getElement("City", customerData);
				customer.state = Utility.getElement("State", customerData);
				customer.zip = Utility.getElement("Zip", customerData);
				customer.country = Utility.getElement("Country", customerData);
				customer.type = Utility.getElement("Customer_Type", customerData);
				customer.phone = Utility.getElement("Phone_Number", customerData);
				customer.fax = Utility.getElement("FAX_Number", customerData);
				customer.email = Utility.getElement("eMail_Address", customerData);
				customer.balance = Utility.getDoubleElement("Balance", customerData);
				customer.creditLimit = Utility.getDoubleElement("Terms_CreditLimit", customerData);
				customer.dueDays = Utility.getIntElement("Terms_DueDays", customerData);
				customer.discountDays = Utility.getIntElement("Terms_DiscDays", customerData);
				customer.discountPercent = Utility.getDoubleElement("Terms_DiscountPcnt", customerData);
				customer.taxCode = Utility.getElement("TaxCode", customerData);
				// The source level is zero-based and the local one is one-based, for example 0
				// becomes 1.
				customer.priceLevel = 1 + Utility.getIntElement("PriceLevel", customerData);
				taxable = true;
				// Any tax code containing a "0" anywhere, such as "10", is treated as non-taxable,
				// as is an empty code.
				if (customer.taxCode.isEmpty() || customer.taxCode.contains("0")) taxable = false;
				customer.taxable = taxable;
				String guid = Utility.getElement("GUID", customerData);
				String terms = "";
				// For example, 2% with 10 discount days and 30 due days gives "2% 10 net 30". No
				// discount with 30 due days gives "net 30", and both zero give an empty string.
				if (customer.discountPercent > 0) {
					terms = nf.format(customer.discountPercent) + "% " + customer.discountDays + " net " + customer.dueDays;
				}else {
					if (customer.dueDays > 0) {
						terms = "net " + customer.dueDays;
					}
				}
				customer.terms = terms;
				customer.accountingRef = decodeGuid(guid);
				container.add(customer);
			}
			// An empty result saves nothing, so existing customers stay as they are.
			if (numbOfRecord > 0) core.saveAllCustomers(container);
			count = container.size();
			res = response.ok;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The count reflects the saved container, and it stays 0 when an exception occurs before
		// the save.
		if (response != null) {
			if (startDate != null && endDate != null) {
				response.message += "\r\n Imported " + count + " customers (edited or new)";
			}else {
				response.message += "\r\n Imported " + count + " customers (full import)";	
			}
		}
		statusLogger.log(response.action, response.status, response.statusCode, response.message);
		return res;
	}
	
	/**
	 * Builds a brace-wrapped hex string from the first 16 bytes of the Base64 text of the GUID,
	 * not from the GUID's own bytes. Bytes 0-3, 4-5 and 6-7 are written in reverse order and bytes
	 * 8-15 in order, giving 38 characters: two braces, four dashes and 32 hex digits. If the
	 * Base64 text is shorter than 16 bytes, the exception is caught and the partial result,
	 * without the closing brace, is returned.
	 */
	private String decodeGuid(String guid) {
		String res = "{";
		try {
			String b64 = Base64.encodeToString(guid.getBytes(), Base64.DEFAULT);
			byte bytes[] = b64.getBytes();
			for (int i = 3; i >= 0; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 5; i >= 4; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 7; i >= 6; i--) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 8; i <= 9; i++) {
				res += String.format("%02X", bytes[i]);
			}
			res += "-";
			for (int i = 10; i <= 15; i++) {
				res += String.format("%02X", bytes[i]);
			}
			res += "}";
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	
	private boolean getItems() {
		return getItems(null, null);
	}
	
	private boolean getItems(Timestamp startDate, Timestamp endDate) {
		Hashtable idMap = new Hashtable();
		String duplicates = "";
		boolean res = true;
		int count = 0;
		Response response = null;
		try {
			String requestXml = "<ApRequest><Action>GetItems</Action>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			requestXml += "<DBPassword>" + odbcPassword + "</DBPassword>";
			requestXml += "<Company>" + companyPath + "</Company>";
			requestXml += "<Site>" + site + "</Site>";
			if (startDate != null && endDate != null) {
				requestXml += "<LastSavedAt>";
				requestXml += "<StartDate>" + utcDateTimeFormat.format(startDate) + "</StartDate>";
				requestXml += "<EndDate>" + utcDateTimeFormat.format(endDate) + "</EndDate>";
				requestXml += "</LastSavedAt>";
			}
			requestXml += "</ApRequest>";
			response = sendRequest(requestXml);
			POSDataContainer container = new POSDataContainer();
			Vector list = Utility.getElementList("Item", response.data);
			// custom field names (lower case) mapped to their element names
			String cfData = Utility.getElement("CustomFields", response.data);
			Hashtable cfTable = new Hashtable();
			// Maps each of the five custom-field labels, lowercased, to its element name so
			// "choices" matches in any case. Blank labels all share the "" key, and the last one
			// wins.
			for (int i = 1; i <= 5; i++) {
				String nm = Utility.getElement("CustomField" + i, cfData).toLowerCase();
				cfTable.put(nm, "CustomField"+i);
			}
			POSDataContainer vendors = core.getAllVendors();
			Item item = null;
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				String itemData = (String)list.get(i);
				int itemIsInactive = Utility.getIntElement("ItemIsInactive", itemData);
				// Inactive items are skipped entirely and are never checked for duplicates.
				if (itemIsInactive == 1) continue;
				item = new Item();
				String itemID = Utility.getElement("ItemID", itemData);
				String guid = Utility.getElement("GUID", itemData);
				String accountingRef = decodeGuid(guid);
				int itemType = Utility.getIntElement("ItemClass", itemData);
				// Classes 1, 3 and 9 are marked as stock; every other class leaves isStock at its
				// default.
				if (itemType == 1 || itemType == 3 || itemType == 9) item.isStock = true;
				// Classes 2 and 8 keep the ItemID as the code and skip the UPC, description,
				// prices, accounts, vendor and choice group; only code, name, type and reference
				// are filled.
				boolean foundedByID = (itemType == 2 || itemType == 8);
				
				Item duplicate = null;
				try {
					duplicate = getItemByAccountingRef(accountingRef);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				item.code = itemID;
				item.accountingRef = accountingRef;
				item.name = itemID;
				item.accountingCode = itemID;
				item.type = stripSpecial(Utility.getElement("Type", itemData));
				String upc = Utility.getElement("UPC_SKU", itemData);

				if (!foundedByID) {
					if (upc.isEmpty() == false) {
						item.code = upc;
					}
					item.description = Utility.getElement("ItemDescription", itemData);
					item.alternateDescription = Utility.getElement("SalesDescription", itemData);
					// When price updates are off, an item already stored under the same accounting
					// reference keeps its five prices. New items still take prices from the
					// response.
					if (allowItemPriceUpdate == false && duplicate != null) {
						item.price1 = duplicate.price1;
						item.price2 = duplicate.price2;
						item.price3 = duplicate.price3;
						item.price4 = duplicate.price4;
						item.price5 = duplicate.price5;
					}else {
						item.price1 = Utility.getDoubleElement("PriceLevel1Amount", itemData);
						item.price2 = Utility.getDoubleElement("PriceLevel2Amount", itemData);
						item.price3 = Utility.getDoubleElement("PriceLevel3Amount", itemData);
						item.price4 = Utility.getDoubleElement("PriceLevel4Amount", itemData);
						item.price5 = Utility.getDoubleElement("PriceLevel5Amount", itemData);
					}
					item.cost = Utility.getDoubleElement("Cost", itemData);
					item.onHand = Utility.getDoubleElement("QtyOnHand", itemData);
					item.UOM = Utility.getElement("UnitOfMeasure", itemData);
					item.salesAccount = Utility.getElement("GLSaleAccount", itemData);
					item.inventoryAccount = Utility.getElement("GLInventoryAccount", itemData);
					item.cogsAccount = Utility.getElement("GLCogsAccount", itemData);
					item.serialized = (itemType == 10 || itemType == 11);
					// A TaxFlag of 0 means taxable.
					item.taxable = (Utility.getIntElement("TaxFlag", itemData) == 0);
					String choiceFld = (String)cfTable.get("choices");
					if (choiceFld != null) {
						item.choiceGroup = Utility.getElement(choiceFld, itemData);
					}
					String vendor = Utility.getElement("VendorID", itemData);
					if (vendor.isEmpty() == false) {
						Vendor vnd = new Vendor();
						vnd.code = vendor;
						vnd.name = Utility.getElement("VendorName", itemData);
						// The vendor is appended to the full vendor list from core, and that list
						// is saved only when at least one item was imported.
						vendors.add(vnd);
					}
				}
				// report item codes already imported in this run
				String id = (String)idMap.get(itemID);
				if (upc.isEmpty() == false) {
					String upcId = (String)idMap.get(upc);
					if (upcId != null) id = upcId;
				}
				if (id != null) {
					duplicates += item.code + ",";
				}
				idMap.put(item.code,item.code);
				item.changed = true;
				item.imported = true;
				container.add(item);
			}
			// Vendors are saved before the items, and the cache is refreshed per item only after
			// the block save.
			if (container.size() > 0) {
				core.saveAllVendors(vendors);
				core.saveItemsBlock(container,true,false);
				int numbOfItems = container.size();
				count = numbOfItems;
				for (int i = 0; i < numbOfItems; i++) {
					Item itm = (Item)container.get(i);
					core.updateItemsCache(itm, false);
				}
			}
			res = response.ok;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		if (response != null) {
			if (startDate != null && endDate != null) {
				response.message += " Imported " + count + " items (edited or new)";
			}else {
				response.message += " Imported " + count + " items (full import)";	
			}
			// The status code is replaced to mark conflicts, but status and res are left as they
			// were. The duplicate list keeps a trailing comma.
			if (duplicates.isEmpty() == false) {
				response.message += "\r\n Conflicting item codes found:" + duplicates;
				response.statusCode = "CONFLICTING_ITEM_CODES";
			}
			// Line breaks are turned into <br> for the status log.
			statusLogger.log(response.action, response.status, response.statusCode, response.message.replaceAll("\r\n", "<br>"));
		}
		return res;
	}
	
	/**
	 * Removes only the first "/D", then the first "/#", then the first "/S", in that order and
	 * ignoring case. For example, "Part/d/S" becomes "Part". A result of zero length becomes a
	 * single space, so the caller never receives an empty type.
	 */
	private String stripSpecial(String text) {
		int index = text.toUpperCase().indexOf("/D");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		index = text.toUpperCase().indexOf("/#");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		index = text.toUpperCase().indexOf("/S");
		if (index > -1) {
			if (index + 2 < text.length()) {
				text = text.substring(0,index) + text.substring(index + 2);
			} else {
				text = text.substring(0,index);
			}
		}
		if (text == null || text.length() == 0) text = " "; 
		return text;
	}
	
	/**
	 * Returns the first item in the current list whose reference matches, or null if none does.
	 */
	Item getItemByAccountingRef(String accountingRef) {
		POSDataContainer items = core.getItemList();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item item = (Item)items.get(i);
			if (item.accountingRef.equals(accountingRef)) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public Vector getCompanyInfoList() {
		Vector res = new Vector();
		try {
			String requestXml = "<ApRequest><Action>GetCompanyInfoList</Action>";
			requestXml += "</ApRequest>";
			requestXml += "<ZenveRelVer>" + core.getVersion() + "</ZenveRelVer>";
			Response response = sendRequest(requestXml);
			boolean ok = response.ok;
			Vector list = Utility.getElementList("Company", response.data);
			int numbOfRecord = list.size();
			for (int i = 0; i < numbOfRecord; i++) {
				String companyData = (String)list.get(i);
				String compName = Utility.getElement("CompanyName", companyData);
				String guid = Utility.getElement("Guid", companyData);
				String path = Utility.getElement("Path", companyData);
				String dbName = Utility.getElement("DatabaseName", companyData);
				AccountingCompany accountingCompany = new AccountingCompany(guid,compName,path,dbName);
				res.add(accountingCompany);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The result is cached even when the request fails, so a failure leaves an empty or
		// partial list.
		companyInfoList = res;
		return res;
	}
}
