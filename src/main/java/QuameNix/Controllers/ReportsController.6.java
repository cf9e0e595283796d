package QuameNix.Controllers;

import QuasaRen.AdjustmentSession;
import MilaRa.RegionalDecimalFormat;
import MilaRa.UserReportObject;
import MilaRa.Utility;
import QuameNix.CompsByUser;
import QuameNix.ResetReport;
import MelneTro.Employee;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.User;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report and search endpoints. Each public handler returns at once when sessionTokenValid() is
 * false, and otherwise writes its own response to socket.
 */
public class ReportsController  extends AbstractController {


	/**
	 * Keeps float coordinates; GetIntX and GetIntY truncate toward zero, so 2.9 becomes 2 and -2.9
	 * becomes -2.
	 */
	public class Point {
		
		float x,y;
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		public int GetIntX() { return (int)x; }
		public int GetIntY() { return (int)y; }
	}
	
	/**
	 * Reads the SEGMENT element as a flat "x,y,x,y" list. An odd trailing value is dropped, e.g.
	 * "1.7,2.2,3" yields one point (1,2). An empty element yields an empty vector.
	 */
	public Vector getPointsFromXML(String xmlPerRow) {
		
	    Vector v = new Vector();

        String xCoord = Utility.getElement("SEGMENT",xmlPerRow);

        String[] splitted = xCoord.split(",");

        for(int i = 0; i < splitted.length-1; i=i+2) {
            
            float x = Float.parseFloat(splitted[i]);
            float y = Float.parseFloat(splitted[i+1]);

            // Coordinates are truncated to int before the Point is built, so fractional parts
            // never reach the Point.
            v.add(new Point((int)x, (int)y));
        }

        return v;
    }

	public void generateTransactionsWithCompByUser(){
		if(!sessionTokenValid())
			return;
		
		boolean exportToExcel = (null != parameters.get("exportToExcel")) && parameters.get("exportToExcel").equalsIgnoreCase("true")?true:false;

		String fromDateString = decodeJsonString(parameters.get("fromDate"));
		String toDateString = decodeJsonString(parameters.get("toDate"));
		String resetSequenceString = parameters.get("sequence");
		String tillString = decodeJsonString(parameters.get("till"));

		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		Timestamp fromDate;
		Timestamp toDate;

		boolean hasDateRange = (null != fromDateString && !fromDateString.trim().isEmpty() && null != toDateString && !toDateString.trim().isEmpty());
		// A reset lookup needs both sequence and till; a date range, when given, takes precedence
		// over it.
		boolean hasSequence = (null != resetSequenceString && !resetSequenceString.trim().isEmpty() && null != tillString && !tillString.trim().isEmpty()) ? true : false;

		UserReportObject compObj = new CompsByUser();
		compObj.setUserName("");
		String userName = parameters.get("selectedUserName");
		if(null != userName && !userName.isEmpty()){
			compObj.setUserName(userName);
		}

		compObj.initialize(core,socket,false);

		if(hasDateRange){

			if (null != fromDateString && null != toDateString) {
				try {
					// A parse failure leaves no range set, and the exception is swallowed, so
					// loadData still runs without dates.
					fromDate = new Timestamp(dtFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
					toDate = new Timestamp(dtFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());

					compObj.setByDates(fromDate, toDate);

				}
				catch (Exception e) {
				}
			} 
		}else if(hasSequence){
			// sequence must parse as an int; this parse is outside any try block.
			int resetSequence = Integer.parseInt(resetSequenceString);
			// Iterates a copy of the reset list. The first reset whose sequence and till
			// (case-insensitive) both match is used.
			ArrayList<Reset> myList = new ArrayList<>(core.getResets());

			if(!myList.isEmpty()){
				for(Reset reset : myList){
					if(reset.sequence == resetSequence && reset.till.equalsIgnoreCase(tillString)){
						compObj.setByReset(reset);
						break;
					}
				}
			}


		}

		compObj.loadData();

		if (!compObj.getReportHtml()) {
			String content = webServer.getHtml(webServer.getUserDir() + webServer.getPathSeparator() + "ZenveRelHtmlNew" + webServer.getPathSeparator() + "report_no_data.html");
			webServer.sendResponse(socket, content);
		}

		if (exportToExcel) {
			// Backslashes become '/' so the export path uses one separator style.
			String filename = compObj.getReportFileName().replace("\\", "/");
			webServer.sendHtmlExportFile(socket, filename, "IE");
		}
	}

	public void generateResetReport(){
		if(!sessionTokenValid())
			return;
		
		ResetReport resetReport = new ResetReport();
		boolean showGraph = (null != parameters.get("showGraphs")) && parameters.get("showGraphs").equalsIgnoreCase("true")?true:false;
		boolean exportToExcel = (null != parameters.get("exportToExcel")) && parameters.get("exportToExcel").equalsIgnoreCase("true")?true:false;
		String tillString = decodeJsonString(parameters.get("till"));
		String resetSequence = parameters.get("sequence");
		Reset reset = null;
		
		resetReport.setShowGraphs(showGraph);
		resetReport.initialize(core,socket,exportToExcel);

		// the reset can only be looked up when both till and sequence are given
		if (null != tillString && !tillString.isEmpty() && null != resetSequence && !resetSequence.isEmpty()){

			ArrayList<Reset> myList = new ArrayList<>(core.getResets());

			if(!myList.isEmpty()){
				for(Reset temp : myList){
					// The sequence is parsed for every reset, so a non-numeric value throws only
					// when at least one reset exists.
					if(temp.sequence == Integer.parseInt(resetSequence) && temp.till.equalsIgnoreCase(tillString)){
						reset = temp; // we have the correct one
						break;
					}
				}
			}
		}
		
		// The report is loaded only for a matching reset; the export branch below runs either way.
		if(reset != null) {

			resetReport.setByReset(reset);

			resetReport.loadData();
			resetReport.getReportHtml();
		}
		if(exportToExcel){
		 String fileName = resetReport.getReportFileName().replace("\\", "/");
		 webServer.sendHtmlExportFile(socket, fileName, "IE");
		}
	}

	public void getResetReports(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		ArrayList<Reset> availableResets = new ArrayList<>(core.getResets());
		ArrayList<Reset> filteredResets = new ArrayList<>();

		// An empty or blank search term returns an empty list, not every reset.
		if (null != searchToken && !searchToken.trim().isEmpty()) {

			for (Reset temp : availableResets) {
				// Matches a case-insensitive substring of the till or a substring of the sequence
				// digits, e.g. "12" matches sequences 112 and 1205.
				if (temp.till.toLowerCase().contains(searchToken.toLowerCase()) || Integer.toString(temp.sequence).contains(searchToken)) {
					filteredResets.add(temp);
				}
			}
		}

		// sort according to the sequence, highest first
		Collections.sort(filteredResets, new Comparator<Reset>() {
			@Override
			public int compare(Reset o1, Reset o2) {
				return o2.sequence - o1.sequence;
			}
		});

		JSONArray myJArray = new JSONArray();
		for (Reset temp : filteredResets) {
			myJArray.put(temp.toJson());
		}
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);

		webServer.sendJsonResponse(socket, resultObject.toString());
	}

	public void getSignatureByTenderId(){
		if(!sessionTokenValid())
			return;
		
		int tenderId = Integer.parseInt(parameters.get("tenderId"));

		// The JSON holds only the path returned for this tender; a failed put leaves an empty
		// object.
		String jpgFile = getSignatureFile(tenderId, "500");
		JSONObject object = new JSONObject();
		try {
			object.put("imagePath", jpgFile);
		} catch (JSONException e) {
		}

		String jsonResult = object.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	// return all order with signatures
	public void getOrdersWithSignatures(){
		if(!sessionTokenValid())
			return;
		
		JSONArray myJArray = new JSONArray();
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(webServer.getDateFormat());
		SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
		// Positive amounts get a "$ " prefix and negatives only a minus sign, e.g. 1234.5 gives "$
		// 1234.50" and -3 gives "-3.00".
		DecimalFormat dollarFormat = new DecimalFormat("$ ####0.00;-####0.00");

		String minTotalString = parameters.get("amountFrom");
		String maxTotalString = parameters.get("amountTo");
		String fromDateString = parameters.get("startingDate");
		String toDateString = parameters.get("endingDate");

		Timestamp startingDate = null, endingDate = null;
		double minTotalValue = 0, maxTotalValue = 0;

		// Both dates are required. A missing or unparsable date leaves them null, and the response
		// is then an empty result list.
		try {
			fromDateString = URLDecoder.decode(fromDateString, "UTF-8");
			toDateString = URLDecoder.decode(toDateString, "UTF-8");

			startingDate = new Timestamp(dtFormat.parse(fromDateString).getTime());
			endingDate = new Timestamp(dtFormat.parse(toDateString).getTime());

			// The amount filter is used only when both bounds are given; otherwise every signed
			// tender is returned.
			if (null != minTotalString && !minTotalString.isEmpty() && null != maxTotalString && !maxTotalString.isEmpty()) {
				RegionalDecimalFormat regionalDecimalFormat = new RegionalDecimalFormat("#.##");
				minTotalValue = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, minTotalString);
				maxTotalValue = regionalDecimalFormat.convertRegionalTextToDecimal(regionalDecimalFormat, maxTotalString);
			}


		} catch (Exception e) {
			startingDate = null;
			endingDate = null;
			minTotalValue = 0;
		}

		if (null != startingDate && null != endingDate) {

			Vector signatures = core.getSignatureOrders(startingDate, endingDate, minTotalValue, maxTotalValue);

			for (int row = 0; row < signatures.size(); row++) {
				Order record = (Order) signatures.get(row);
				// we first have to get the total amount for all Charges - Refunds / minus transactions for that order
				for (int i = 0; i < record.tenderings.size(); i++) {
					Tender tender = (Tender) record.tenderings.get(i);
					// Only tenders with a signature produce rows, so one order can yield several
					// rows or none.
					if (tender.signature.isEmpty()) {
						continue;
					}
					double total = tender.amount;
					int tenderId = tender.id;  // lets find out if we have refunds to substract
					double refunds = 0;

					// Net amount: every "T" tender whose masterId is this tender's id is negated
					// and added. A 50.00 charge with a 20.00 "T" tender gives 30.00.
					for (int n = 0; n < record.tenderings.size(); n++) {
						Tender tempRefund = (Tender) record.tenderings.get(n);
						//now lets search again - for refund amounts
						if (tempRefund.status.compareToIgnoreCase("T") == 0 && tempRefund.masterId == tenderId) {
							refunds += (tempRefund.amount * -1);
						}
					}
					//now substract refunds
					total += refunds;

					if (null != minTotalString && !minTotalString.isEmpty() && null != maxTotalString && !maxTotalString.isEmpty()) {
						// Bounds are inclusive and compare the net amount, not the original tender
						// amount.
						if (total < minTotalValue || total > maxTotalValue) {
							continue;
						}
					}


					// just for safety - check for possible null values
					if(null != record.dateInvoiced) {
						JSONObject object = new JSONObject();
						try {
							object.put("receiptDate", dateFormatter.format(record.dateInvoiced));
							object.put("receiptTime", timeFormatter.format(record.dateInvoiced));
							object.put("server", record.user.trim());
							object.put("orderNumber", record.orderNumber);
							object.put("receiptAmount", dollarFormat.format(total));
							object.put("reference", tender.reference);
							object.put("tenderId", "" + tender.id);
							// Row ids come from the order index, so all signed tenders of one
							// order share the same tenderRowId and receiptVoidedId.
							object.put("tenderRowId", "tenderRow" + row);
							object.put("receiptVoidedId", "receiptVoided" + row);
							// True only for tenders with status "V".
							object.put("receiptVoided",tender.status.equalsIgnoreCase("V"));
			
						} catch (JSONException e) {
						}
						myJArray.put(object);
					}
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	public void getItemTypesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		searchToken = searchToken.toLowerCase();
		Vector itemsList = core.getItemList();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < itemsList.size(); row++){
				Item item = (Item)itemsList.get(row);
				if(item.type.toLowerCase().contains(searchToken)){
					// Removes duplicates by exact string, so "Food" and "food" are both kept even
					// though the search ignores case.
					if(!myList.contains(item.type)){
						myList.add(item.type);
					}
				}
			}
		}
		
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}
	public void getItemCategoriesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		searchToken = searchToken.toLowerCase();
		Vector itemsList = core.getItemList();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < itemsList.size(); row++){
				Item item = (Item)itemsList.get(row);
				if(item.itemCategory.toLowerCase().contains(searchToken)){
					// Same exact-string duplicate rule as item types.
					if(!myList.contains(item.itemCategory)){
						myList.add(item.itemCategory);
					}
				}
			}
		}
		
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}

	public void getAdjustmentSessionBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		// This term is used without decodeJsonString, unlike the other searches.
		String searchToken = parameters.get("searchTerm");
		JSONArray myJSONArray = new JSONArray();
		searchToken = searchToken.toLowerCase();

		POSDataContainer sessionList = core.getAdjustmentSessions(true,false);

		if(null != searchToken && !searchToken.isEmpty() && !sessionList.isEmpty()) {
			for (int n = 0, size = sessionList.size(); n < size; n++) {
				AdjustmentSession session = (AdjustmentSession)sessionList.get(n);
				if(session.name.toLowerCase().contains(searchToken)){
					myJSONArray.put(session.toJson());
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myJSONArray);
		String jsonResult = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonResult);
	}

	public void getUsersBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		Vector users;
		String token = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myArray = new JSONArray();
		token = token.toLowerCase();
		users = core.getUserList();
		boolean hasToken = false;

		if(null != token && !token.isEmpty()){
			hasToken = true;
		}

		if(hasToken){
			int usersTotal;
			// The term is trimmed after the emptiness check, so a blank term becomes empty here
			// and the isEmpty() test below then matches every user.
			token = token.trim();
			usersTotal = users.size();
			User user = null;

			for(int n = 0; n < usersTotal; n++){
				user = (User)users.get(n);
				if(user.id.toLowerCase().contains(token) || user.group.toLowerCase().contains(token) || token.isEmpty()){
					JSONObject object = new JSONObject();
					try{
						object.put("id",user.id);
						// Display value has the form "id (Group: group)".
						object.put("value",String.format("%s (Group: %s)",user.id, user.group));
					}catch(JSONException e){}
					myArray.put(object);
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myArray);
		String jsonObject = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonObject);
	}

	public void getEmployeesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		ArrayList<Employee> users;
		String token = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myArray = new JSONArray();
		token = token.toLowerCase();
		users = core.getEmployees();
		boolean hasToken = false;

		if(null != token && !token.isEmpty()){
			hasToken = true;
		}

		if(hasToken){
			int usersTotal;
			// As with users, a blank term is trimmed to empty and then matches every employee.
			token = token.trim();
			usersTotal = users.size();
			Employee user = null;

			for(int n = 0; n < usersTotal; n++){
				user = (Employee)users.get(n);
				if(user.name.toLowerCase().contains(token) || user.accountingId.toLowerCase().contains(token) || token.isEmpty()){
					JSONObject object = new JSONObject();
					try{
						// Employees are keyed by accountingId, not by name.
						object.put("id",user.accountingId);
						object.put("value",user.name);
					}catch(JSONException e){}
					myArray.put(object);
				}
			}
		}

		JSONObject resultObject = jsonObjectToResultsObject(myArray);
		String jsonObject = resultObject.toString();

		webServer.sendJsonResponse(socket, jsonObject);
	}

	public void getCustomerTypesBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		// Used raw, without decodeJsonString.
		String searchToken = parameters.get("searchTerm");
		searchToken = searchToken.toLowerCase();
		Vector customerList = core.getCustomers();
		boolean hasSearchToken = false;
		ArrayList<String> myList = new ArrayList<String>();
		
		if (null != searchToken && !searchToken.isEmpty()) {
			hasSearchToken = true;
		} 
		
		
		if(hasSearchToken){
	
			for(int row = 0; row < customerList.size(); row++){
				Customer customer = (Customer)customerList.get(row);
				if(customer.type.toLowerCase().contains(searchToken)){
					if(!myList.contains(customer.type)){
						myList.add(customer.type);
					}
				}
			}
		}
		
		JSONArray myJArray = new JSONArray(myList);
		JSONObject resultObject = jsonObjectToResultsObject(myJArray);
		String jsonResult = resultObject.toString();
		
		webServer.sendJsonResponse(socket, jsonResult);
	}
	
	public void getCustomersBySearchTerm(){
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myJSONArray = new JSONArray();
		searchToken = searchToken.toLowerCase();
		Vector customerData = core.getCustomers();
		boolean hasToken = false;

		if(null != searchToken && !searchToken.isEmpty()){
			hasToken = true;
		}

		if(hasToken){

			int customerTotal = 0;
			Customer customer;

			// A blank term trims to empty, which every field contains, so the first ten customers
			// are returned.
			searchToken = searchToken.trim();

			for (int n = 0, size = customerData.size(); n < size; n++) {
				customer = (Customer)customerData.get(n);
				if(customer.code.toLowerCase().contains(searchToken) ||
						customer.first.toLowerCase().contains(searchToken) ||
						customer.last.toLowerCase().contains(searchToken) ||
						customer.phone.toLowerCase().contains(searchToken) ||
						customer.companyName.toLowerCase().contains(searchToken)){

					customerTotal++;
					// At most ten matches are sent; scanning stops at the eleventh match.
					if(customerTotal <= 10){
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("id",customer.code);
							jsonObject.put("name",customer.first + " " + customer.last);
							jsonObject.put("phone",customer.phone);
						}catch(Exception e){}

						myJSONArray.put(jsonObject);
					}else{
						break;
					}
				}
			}
		}
		JSONObject rObject = jsonObjectToResultsObject(myJSONArray);
		webServer.sendJsonResponse(socket, rObject.toString());
	}

	public void getSequenceTotalCount(){
		if(!sessionTokenValid())
			return;
		
		POSDataContainer resetList = core.getResets();

		// Counts every reset, with no till filter.
		int total = resetList.size();

		JSONObject object = new JSONObject();
		try{
			object.put("results",total);
		}catch(JSONException e){}

		String myJSON = object.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	public void getItemsBySearchTerm() {
		if(!sessionTokenValid())
			return;
		
		String searchToken = decodeJsonString(parameters.get("searchTerm"));
		JSONArray myJSONArray = new JSONArray();

		if (null != searchToken && !searchToken.isEmpty()) {

			searchToken = searchToken.toLowerCase();
			Vector items = core.getItemList();
			ArrayList<ItemSearchResults> itemsTempArray = new ArrayList<ItemSearchResults>();

			for (int n = 0, size = items.size(); n < size; ++n) {

				Item thisItem = (Item) items.get(n);
				// Inactive items and PAYOUT items are never offered.
				if (!thisItem.inactive && !thisItem.type.equalsIgnoreCase("PAYOUT")) {

					boolean match1 = thisItem.code.toLowerCase().contains(searchToken);
					boolean match2 = thisItem.description.toLowerCase().contains(searchToken);
					boolean match3 = thisItem.type.toLowerCase().contains(searchToken);
					boolean match4 = thisItem.itemCategory.toLowerCase().contains(searchToken);

					if (match1 || match2 || match3 || match4) {
						// Ranking is the first field that matched, in the order code 1,
						// description 2, type 3, category 4; an item matching both code and
						// description ranks 1.
						int ranking = 0;
						if (match1) {
							ranking = 1;
						} else if (match2) {
							ranking = 2;
						} else if (match3) {
							ranking = 3;
						} else if (match4) {
							ranking = 4;
						}
						itemsTempArray.add(new ItemSearchResults(thisItem.code, thisItem.description, thisItem.type, thisItem.itemCategory, thisItem.price,thisItem.onHand,thisItem.isStock,thisItem.cost,ranking));
					}
				}
			}

			ItemSearchResults[] itemsMatrix = itemsTempArray.toArray(new ItemSearchResults[itemsTempArray.size()]);
			// Sorting happens before truncation, so the ten kept are the first ten in
			// ItemSearchResults order.
			Arrays.sort(itemsMatrix, ItemSearchResultsComparator);
			itemsMatrix = Arrays.copyOfRange(itemsMatrix, 0, Math.min(10, itemsMatrix.length));

			for (ItemSearchResults results : itemsMatrix) {
				JSONObject object = new JSONObject();
				try {
					object.put("itemCode", results.itemCode);
					object.put("itemDescription", results.itemDescription);
					object.put("itemType", results.itemType);
					object.put("itemCategory",results.itemCategory);
					object.put("isStock",results.isStock);
					object.put("itemPrice",results.itemPrice);
					object.put("onHand",results.onHand);
					object.put("cost",results.cost);
					object.put("ranking",results.ranking);
				} catch (JSONException e) {
				}
				myJSONArray.put(object);
			}
		}

		// Wraps the array directly under "results" rather than through jsonObjectToResultsObject.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("results", myJSONArray);
		} catch (JSONException e) {
		}
		webServer.sendJsonResponse(socket, jsonObject.toString());
	}
	
	private static Comparator<ItemSearchResults> ItemSearchResultsComparator = new Comparator<ItemSearchResults>() {
		@Override
		public int compare(ItemSearchResults o1, ItemSearchResults o2) {
			//ascending order
			return o1.compareTo(o2);
		}

	};


	public void getSequences(){
		if(!sessionTokenValid())
			return;
		
		// Missing or non-numeric offset and pageNumber keep the defaults 12 and 1.
		int offset = 12, pageNumber = 1;
		String resetTill;
		try{
			offset = Integer.parseInt(parameters.get("offset"));
		}catch(Exception err){}

		try{
			pageNumber = Integer.parseInt(parameters.get("pageNumber"));
		}catch(Exception err){}

		try{
			resetTill = parameters.get("till");
		}catch(Exception err){
			resetTill = "";
		}

		POSDataContainer resetList = core.getResets();

		ArrayList<Reset> myList = new ArrayList<Reset>(resetList);

		// The till filter runs before paging, so pages count only resets of that till.
		if(null != resetTill && !resetTill.isEmpty()){
			myList = filterSequencesByTill(myList,resetTill);
		}

		myList = paginateVector(myList, offset, pageNumber);

		JSONArray myJSONArray = new JSONArray();

		for(int n = 0; n < myList.size(); n++){
			Reset temp = myList.get(n);
			JSONObject objReset = temp.toJson();
			myJSONArray.put(objReset);
		}


		JSONObject jsonObject = jsonObjectToResultsObject(myJSONArray);

		String myJSON = jsonObject.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	/**
	 * Returns every reset with no filtering or paging.
	 */
	public void getAllSequences(){
		if(!sessionTokenValid())
			return;
		
		POSDataContainer resetList = core.getResets();
		JSONArray myJSONArray = new JSONArray();

		for(int n = 0; n < resetList.size(); n++){
			Reset temp = (Reset)resetList.get(n);
			JSONObject objReset = temp.toJson();
			myJSONArray.put(objReset);
		}

		JSONObject jsonObject = jsonObjectToResultsObject(myJSONArray);

		String myJSON = jsonObject.toString();

		webServer.sendJsonResponse(socket, myJSON);
	}

	/**
	 * Keeps resets whose till equals the given one ignoring case, in their original order.
	 */
	private ArrayList filterSequencesByTill(ArrayList unFiltered, String till){
		ArrayList aResult = new ArrayList();
		for(int n = 0; n < unFiltered.size(); n++){
			Reset temp = (Reset)unFiltered.get(n);
			if(temp.till.equalsIgnoreCase(till)){
				aResult.add(unFiltered.get(n));
			}
		}
		return aResult;
	}	
	
}
