package VallaNor;

import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.SageAuth;
import QuasaLix.Transaction;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends adjustments and receipts to Sage Live as transactions and stock movements, imports
 * customers from it, and adds customers that are missing there. The Id, Outstanding_Amount and
 * success values are read from the query and insert responses.
 */
public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase {
	
	ServerCore core = null;
	private VallaNorLogger logger;
	private IntegratorStatusLogger statusLogger;
	private CompanySetupInfo companyInfo;
	private String locationRef;
	
    private String siteName;
    private SageAuth sageAuth;
    private String stockReceiptTypeRef;
    private String sageInsertEndpoint = "/services/data/v39.0/sobjects/";

    
	private Hashtable glDepartments = new Hashtable();
	private Hashtable taxTreatments = new Hashtable();
	private Hashtable priceBooks = new Hashtable();
	
	private boolean importingCustomers=false;
	private boolean exportingItems = false;
	
	//export inventory adjustments---------------------------------------------------------------------------------
	private class ExportItemAdjustmentsThread extends Thread{
		AdjustmentSession adjustmentSessions;
		
		public ExportItemAdjustmentsThread(AdjustmentSession adjustmentSessions) {
			this.adjustmentSessions = adjustmentSessions;
		}
		
		public void run() {
			try{
				prepareExportItemAdjustments(adjustmentSessions);
			}catch(Exception e){
				handleException(e);
			}
		}
	}
	
	//receiving
	private class ExportItemReceiptsThread extends Thread{
		Vector receivingSessions;
		
		public ExportItemReceiptsThread(Vector receivingSessions) {
			this.receivingSessions=receivingSessions;
		}
		
		public void run() {
			try{
				prepareExportItemReceipts(receivingSessions);
			}catch(Exception e){
				handleException(e);
			}
		}
	}
   
    
	/**
	 * Runs the export on its own thread and returns true at once. The real result is only logged.
	 */
	public boolean exportItemAdjustments(AdjustmentSession adjustmentSessions) {
		new ExportItemAdjustmentsThread(adjustmentSessions).start();
		return true;
	}
	
	/**
	 * Returns false only when Sage setup is incomplete or an item throws. A null or empty item
	 * list falls through and returns true.
	 */
	public boolean prepareExportItemAdjustments(AdjustmentSession adjustmentSessions){
		
		if(!checkSageSetupComplete())
			return false;
		
		// Location and company references are refreshed from company setup on every export.
		// siteName is taken from setup only while it is still empty, so later setup changes do not
		// replace it.
		CompanySetupInfo csi = core.getCompanySetup();
		companyInfo=csi;
		if(companyInfo!=null){
			if(companyInfo.qbClassExports!=null && !companyInfo.qbClassExports.isEmpty())
				setLocationRef(companyInfo.qbClassExports);
			if(siteName==null || siteName.isEmpty())
				setSiteName(companyInfo.siteName);
			setCompanyRef(siteName);
		}
		
		boolean allItemsExported = true;
		
		if(adjustmentSessions!=null && adjustmentSessions.itemList!=null && !adjustmentSessions.itemList.isEmpty()){
			
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting Inventory Adjustments"));
			
			int size=adjustmentSessions.itemList.size();
			if(size<=0)
				return false;
			
			for(int i=0;i<size;i++){
				
				InventoryItem adjustedItem = (InventoryItem)adjustmentSessions.itemList.get(i);
				
				// Items that are not found, not stock, or have no accounting code are skipped
				// silently and do not count as failures.
				Item itemFromDb = core.getItemByCode(adjustedItem.code);
				//if it is not a stock item then skip
				if(itemFromDb==null || !itemFromDb.isStock || itemFromDb.accountingCode.isEmpty())
					continue;
				
				try{
					
					//the item name holds "master product:stock item"
					String[] itemArray = itemFromDb.name.split(":");
					String masterProductName = itemArray[0];
					String stockItemName = itemArray[1];
					
					String masterProductRefId = getItemRefId(masterProductName);
					String stockItemRefId = getStockItemRefId(stockItemName);
					
					if(stockItemRefId==null || stockItemRefId.isEmpty())
						continue;

					String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + stockItemRefId + "'";
					
					String stockBalanceId="";
						String queryResult ="";
						// A failed balance query is only logged, and is then treated the same as
						// no balance found.
						try{
							queryResult = sendSageQuery(stockBalanceQuery);
						}catch(Exception e){
							core.input(e.toString());
						}
						if(queryResult!=null && !queryResult.isEmpty())
							stockBalanceId = Utility.getElement("Id", queryResult);
					
					// The movement must point at a stock balance. When none is found the item is
					// logged and skipped, but it still counts as exported.
					if(stockBalanceId!=null && !stockBalanceId.isEmpty()){
					
						//now add the stock movement for this adjustment
						SageStockMovement ssm = new SageStockMovement();
						ssm.locationRef=locationRef;
						ssm.productRef = masterProductRefId;
						ssm.stockUnitRef = stockItemRefId;
						ssm.movementDate = new Timestamp(new Date().getTime());
						ssm.quantity=adjustedItem.count;					
						// Adjustments send a "Set" movement carrying the counted quantity, whereas
						// receipts send "In" with the received quantity.
						ssm.movementType = "Set";
						ssm.price = adjustedItem.item.cost;
						ssm.balanceRef = stockBalanceId;
					
						String addMovementResponse=sendSageUpdate(sageInsertEndpoint, ssm.sageType, new StringBuffer(ssm.toXml()), false);
						boolean success=Utility.getBooleanElement("success", addMovementResponse);	
						// A rejected movement is only logged, and allItemsExported stays true.
						// Only exceptions make this method return false.
						if(!success){
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Adjustment. Item: ") + adjustedItem.item.description);
						}
					}else{
					
						//no stock balance to attach the movement to
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Adjustment. - Stock Balance not Found. Item: ") + adjustedItem.item.description);
					
					}
					
				}catch(Exception e){
					handleException(e);
					allItemsExported = false;
				}
				
			}
			
		}
		
		//report that the adjustment export has finished
		core.input(core.getLiteral("\nQuickBooks Online Integrator - Finished Exporting Inventory Adjustments"));
		
		return allItemsExported;
		
	}
	
	
	//receiving transactions------------------------------------------------------------------------------
	

	
	public boolean exportItemReceipts(Vector receivingSessions) {
		new ExportItemReceiptsThread(receivingSessions).start();
		return true;
	}
	
	public boolean prepareExportItemReceipts(Vector receivingSessions){
		
		if(!checkSageSetupComplete())
			return false;
		
		CompanySetupInfo csi = core.getCompanySetup();

		companyInfo=csi;
		if(companyInfo!=null){
			if(companyInfo.qbClassExports!=null && !companyInfo.qbClassExports.isEmpty())
				setLocationRef(companyInfo.qbClassExports);
			if(siteName==null || siteName.isEmpty())
				setSiteName(companyInfo.siteName);
			setCompanyRef(siteName);
		}
		
		glDepartments = new Hashtable();
		glDepartments = getGlDepartments();
		
		taxTreatments = new Hashtable();
		taxTreatments = getTaxTreatments();
		
		priceBooks = new Hashtable();
		priceBooks = getPriceBooks();
		
		boolean allItemsExported = true;
		// The stock receipt type id is cached in a field after the first successful lookup. If it
		// cannot be found, the whole export stops before any vendor or transaction is added.
		if(stockReceiptTypeRef == null || stockReceiptTypeRef.isEmpty()){
			
			String query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'StockReceipt_TD'";
			String response="";
			try{
				response = sendSageQuery(query);
			}catch(Exception e){
				core.input(e.toString());
			}
			
			if(!response.isEmpty()){
				stockReceiptTypeRef=Utility.getElement("Id", response);
			}
			if(stockReceiptTypeRef == null || stockReceiptTypeRef.isEmpty()){
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Stock Receipt Type Reference Found in Sage, Unable to Export Inventory Receipts"));

				return false;
			}
			
		}
		
		//get the reference id's 
		String infoVendorId = addVendor("Inventory Receipt");
		if(receivingSessions!=null && receivingSessions.size()>0){
			
			core.input(core.getLiteral("\nQuickBooks Online Integrator - Exporting Inventory Receipts"));

			int size=receivingSessions.size();
			for(int i=0;i<size;i++){
				
				ReceivingSession receiving = (ReceivingSession)receivingSessions.get(i);
				
				
				if(receiving.itemList==null || receiving.itemList.isEmpty())
					continue;
				
				
				
				//add the transaction - create a new bill for this order 
				SageTransaction st = new SageTransaction();
				String vendorRef;
				if(receiving.vendor!=null && receiving.vendor.name!=null && !receiving.vendor.name.isEmpty())
					vendorRef=addVendor(receiving.vendor.name);
				else
					vendorRef=infoVendorId;
				//set the vendor reference id
				st.accountRef=vendorRef;
				st.description = core.getLiteral("Inventory Receipts for Session: ") + receiving.vendor + core.getLiteral(" - PO Number:") + receiving.poNumber;
				st.documentNumber = receiving.vendor.name + " - " + receiving.poNumber;
				st.transactionType=stockReceiptTypeRef;
				// The document date comes from sentToAccounting, while its stock movements are
				// stamped with the current time.
				long dateInMillis=receiving.sentToAccounting.getTime();
				st.invoiceDate=new Timestamp(dateInMillis);		
				
				String addBillUrl = sageInsertEndpoint;
				String response = sendSageUpdate(addBillUrl, st.sageType, new StringBuffer(st.toXml()), false);
				boolean success=Utility.getBooleanElement("success", response);	
				// A rejected receipt header is only logged. Its lines are still sent, using
				// whatever id the response held.
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Receiving Transaction: ") + st.documentNumber);
				}
				String billRefId=Utility.getElement("id", response);
				
				//add order line
				int size2=receiving.itemList.size();
				for(int j=0;j<size2;j++){
					
					InventoryItem order = (InventoryItem)receiving.itemList.get(j);
					
					Item itemFromDb = core.getItemByCode(order.code);
					
					//if it is not a stock item then skip
					if(itemFromDb==null || !itemFromDb.isStock || itemFromDb.accountingCode.isEmpty())
						continue;
					
					try{
					
						String[] itemArray = itemFromDb.name.split(":");
						String masterProduct = itemArray[0];
						String stockItemName = itemArray[1];
						
						String productRefId = getItemRefId(masterProduct);
						String stockUnitRefId = getStockItemRefId(stockItemName);
						
						if(stockUnitRefId == null || stockUnitRefId.isEmpty())
							continue;
						
						//now add the line to the bill
						SageTransactionItem sti = new SageTransactionItem();
						sti.description=insertSpecial(order.item.description);
						// The total uses the line cost, e.g. 3 units at 2.50 give 7.50. The unit
						// price uses the line price, and cost uses the item's cost.
						sti.totalAmount=order.count * order.cost;
						sti.stockUnitRef=stockUnitRefId;
						if(locationRef!=null && !locationRef.isEmpty())
							sti.locationRef=locationRef;
						sti.productRef = productRefId;
						sti.quantity=order.count;
						sti.unitPrice=order.price;
						// Comes from the table loaded at the start of this export. It is null when
						// no "Standard" price book was returned.
						sti.priceBook=(String)priceBooks.get("Standard");
						
						sti.transactionRef=billRefId;
					
						sti.cost = order.item.cost;
						String addBillItemUrl = sageInsertEndpoint;
					
						String addItemResponse=sendSageUpdate(addBillItemUrl, sti.sageType, new StringBuffer(sti.toXml()), false);
						success=Utility.getBooleanElement("success", addItemResponse);	
						// A rejected line also skips its stock movement, and does not mark the
						// export incomplete.
						if(!success){
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Receipt Line: ") + st.documentNumber + " - Item: " + order.item.description);
							continue;
						}
						
						String billItemRefId=Utility.getElement("id", addItemResponse);

						//now add the stock movement
						
						//get the stock balance id
						String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + stockUnitRefId + "'";
						String stockBalanceId="";

						String queryResult ="";
						try{
							queryResult = sendSageQuery(stockBalanceQuery);
						}catch(Exception e){
							core.input(e.toString());
						}
						if(queryResult!=null && !queryResult.isEmpty())
							stockBalanceId = Utility.getElement("Id", queryResult);
						
						if(stockBalanceId!=null && !stockBalanceId.isEmpty()){
							
							SageStockMovement ssm = new SageStockMovement();
							ssm.movementType="In";
							ssm.locationRef=locationRef;
							ssm.productRef = productRefId;
							ssm.stockUnitRef = stockUnitRefId;
							ssm.movementDate = new Timestamp(new Date().getTime());
							ssm.quantity=order.count;
							ssm.price = order.item.cost;
							ssm.balanceRef = stockBalanceId;
							//get the transaction line ref id
							if(billItemRefId!=null && !billItemRefId.isEmpty())
								ssm.transactionRef=billItemRefId;
							
							
							String addMovementUrl = sageInsertEndpoint;
						
							String addMovementResponse=sendSageUpdate(addMovementUrl, ssm.sageType, new StringBuffer(ssm.toXml()), false);
							success=Utility.getBooleanElement("success", addMovementResponse);	
							if(!success){
								core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Receiving. Item: ") + order.item.description);
							}
						}else{
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement for Receiving. - Stock Balance not Found. Item: ") + order.item.description);
						}
					}catch(Exception e){
						handleException(e);
						allItemsExported = false;
					}
				}
			}
			
		}
		
		//report that the receipt export has finished
		core.input(core.getLiteral("\nQuickBooks Online Integrator - Finished Exporting Inventory Receipts"));
		
		return allItemsExported;
	}
	
	//import customers----------------------------------------------------------------------------------------
	
	public boolean importCustomers() {
		
		System.out.println("requesting Customers");
		
		logger.log("Requesting Customers");
		
		//do not start while another request is in process
		if(checkExistingRequest())
			return false;
		
		//Make sure we are not already importing customers
		if(importingCustomers)
			return false;
		
		// While this flag is set, further imports are refused. It is cleared only at the end of
		// updateCustomers.
		importingCustomers=true;

		getSageAuth();
		if(sageAuth == null){
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ImportCustomers"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, import aborted..."));

			return false;
		}
		
		if(!checkSageAuthExpiration())
			return false;
		
		
		
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Starting Customer Import"));
		new ImportCustomersThread().start();
		
		return true;
	}
	
	/**
	 * Each record costs one extra query for its unsubmitted outstanding amount. Customers are
	 * saved in blocks of 1000 with the rest saved at the end, e.g. 2500 records save as 1000,
	 * 1000, then 500. The final save runs even when nothing is left.
	 */
	private void updateCustomers(Vector customerXml){
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Saving Customers"));
		POSDataContainer customerContainer = new POSDataContainer();
		int customerSegmentCount=1;
		int customerCount = 0;	
		for(int i=0;i<customerXml.size();i++){

				String customerJson = (String)customerXml.get(i);	
				SageCustomer sageCustomer = new SageCustomer(customerJson);

				
				
				//load the outstanding balance of the customer's unsubmitted documents
				String outstandingBalanceQuery = "SELECT s2cor__Outstanding_Amount__c from s2cor__Sage_INV_Trade_Document__c WHERE s2cor__Account__c = '" + sageCustomer.recordId + "' AND s2cor__Status__c = 'Unsubmitted'";
				
				String balanceResponse = sendSageQuery(outstandingBalanceQuery);
				double amountOutstanding=0;

				// A missing or unparsable amount leaves the balance at 0.
				if(!balanceResponse.isEmpty()){

					String balanceString = Utility.getElement("s2cor__Outstanding_Amount__c", balanceResponse);
					if(!balanceString.isEmpty()){
						try{
							amountOutstanding=Double.parseDouble(balanceString);
						}catch(Exception e){
							//an unparsable amount leaves the balance at zero
						}
					}

				}
				
				// Records named CashSales in any letter case are not imported.
				if(sageCustomer.companyName.compareToIgnoreCase("CashSales")!=0){
				
					output("Sage Live - Saving Customer:  " + sageCustomer.phone);
				
					//transfer the object to a customer object
					Customer c = new Customer();
					// The account number becomes the local customer code, so records without one
					// are logged and skipped.
					if(sageCustomer.accountNumber!=null && !sageCustomer.accountNumber.isEmpty()){
						c.code=sageCustomer.accountNumber;
						c.companyName=translateSpecial(sageCustomer.companyName);
						c.contact = translateSpecial(sageCustomer.contact);
						c.first=translateSpecial(sageCustomer.first);
						c.last=translateSpecial(sageCustomer.last);	
						c.email=sageCustomer.email;	
						c.phone=sageCustomer.phone;				
						c.fax=sageCustomer.fax;
						c.address1=translateSpecial(sageCustomer.address1);
						c.address2=translateSpecial(sageCustomer.address2);
						c.city=translateSpecial(sageCustomer.city);
						c.state=translateSpecial(sageCustomer.state);
						c.zip=sageCustomer.zip;
						c.country=translateSpecial(sageCustomer.country);
						c.type=translateSpecial(sageCustomer.industry);
						c.balance=amountOutstanding;
						customerContainer.add(c);
						
						customerCount++;
						if(customerCount==1000){
							//save the customers in blocks of 1000
							core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - saving customer import batch " + customerSegmentCount));
							core.saveAllCustomers(customerContainer);
							customerContainer=new POSDataContainer();
							customerCount=0;
							customerSegmentCount++;
						}
					}else{
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Skipping Customer " + sageCustomer.companyName + core.getLiteral(" - No Customer Account Number was Defined")));
					}

				}
				
		}
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - saving customer import"));
		core.saveAllCustomers(customerContainer);
		importingCustomers=false;
		core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - customer import complete"));
		pause(1000);
		System.gc();
						
	}

	//new items
	

	public boolean exportNewItems(){
		
		System.out.println("Export New Items");
		logger.log("Exporting New Items");
		statusLogger.log(core.getLiteral("ExportNewItems"), "Started", core.getLiteral("Export New Items Started"));
		//do not start while another request is in process
		if(checkExistingRequest())
			return false;
		
		// Like importingCustomers, this flag refuses a second export while it is set.
		if(exportingItems)
			return false;
		
		exportingItems = true;
		
		getSageAuth();
		if(sageAuth == null){
			core.input(core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
			statusLogger.log(core.getLiteral("ExportNewItems"), "Failed", core.getLiteral("Unable to obtain SageAuth Credentials, export aborted..."));

			return false;
		}	
		
		new ExportNewItemsThread().start();
		return true;
		
	}
	
    public String addCustomer(Transaction t, boolean resetCashSalesAccount){
		
		// Here the match on "CashSales" is case-sensitive and also needs transaction 0, unlike the
		// customer import.
		if(t.transaction==0 && t.customerCode.compareTo("CashSales")==0){
			//this is a cash sales transaction
			output("Sage Live - Checking Cash Sales Customer");
		}else{
			output("Sage Live - Checking Customer for Transaction " + t.transaction + " Company Name: " + t.companyName + " Customer Code: " + t.customerCode);
		}
		
				
		//get the sage customer ref id
		String customerRefId=null;
		customerRefId = getCustomerRefId(t.customerCode, resetCashSalesAccount);
				
		if(customerRefId==null || customerRefId.isEmpty()){
			output("Sage Live - Customer for Transaction " + t.transaction + " Not Found - Adding ");
			//customer does not exist - add it
			try {

				SageCustomer sageCustomer = new SageCustomer();
				sageCustomer.accountNumber=t.customerCode;
				sageCustomer.companyName=t.companyName;
				sageCustomer.email=t.email;
				sageCustomer.address1=t.address1;
				sageCustomer.address2=t.address2;
				sageCustomer.city=t.city;
				sageCustomer.state=t.state;
				sageCustomer.zip=t.zip;
				sageCustomer.country=t.country;
				sageCustomer.type=t.customerType;
				sageCustomer.first=t.first;
				sageCustomer.last = t.last;
				sageCustomer.phone=t.phone;
				sageCustomer.fax=t.fax;
				
				//customer is a contact when a first name is given
				if(sageCustomer.first.isEmpty())
					sageCustomer.sageType = "Account";
				else
					sageCustomer.sageType = "Contact";
				
				String addCustUrl = sageInsertEndpoint;
				String response = sendSageUpdate(addCustUrl, sageCustomer.sageType, new StringBuffer(sageCustomer.toXml()), false);
				boolean success=Utility.getBooleanElement("success", response);
					
				if (!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Customer. Customer Code: ") + sageCustomer.accountNumber);
				}

				// The id is read even when success is false. If the insert throws, the caller gets
				// the lookup result instead.
				customerRefId = Utility.getElement("id", response);
			} catch (Exception e) {
				handleException(e);
			}
		}

		return customerRefId;
	}
	
	//general-------------------------------------------------------------------------------------------------
	
	double roundDoubleToPennies(double doubleValue){
   		
   		//more accurate rounding here
       long temp = Math.round(doubleValue * 100);
       // Math.round rounds halves toward positive infinity: 12.3456 becomes 12.35, and -0.125
       // becomes -0.12.
       return new Double(temp)/100;

       
   	}
    
	double roundDoubleToTenthsOfPennies(double doubleValue){
 		
    	//more accurate rounding here
        long temp = Math.round(doubleValue * 1000);
        // Example: 1.23456 times 1000 is 1234.56, which rounds to 1235, giving 1.235.
        return new Double(temp)/1000;

        
    }
	
	double roundDoubleToFourPlaces(double doubleValue){
		
    	//more accurate rounding here
        long temp = Math.round(doubleValue * 100000);
        // Scales by 100000, so five decimal places are kept: 1.234567 becomes 1.23457.
        return new Double(temp)/100000;

        
    }


}
