package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Tender;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.UnitOfMeasure;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase {

	private VallaNorLogger logger;
	private CompanySetupInfo companyInfo;
	ServerCore core = null;
	private String invoiceTypeRef;
	private String customerReceiptJournalTypeRef;
	private String customerRefundJournalTypeRef;
	private String sageInsertEndpoint="/services/data/v39.0/sobjects/";
	private String sageJournalPostEndpoint="/services/apexrest/s2cor/api/1.0/journal/post";
	private String locationRef;
	private String posTax;
	private String taxableCode;
	private String nonTaxCode;
	private String countryCode = "";
	private String cashCustomerId = "";
	private String  taxTreatment;
	
	private Hashtable itemsTable = new Hashtable();  //items table 
	private Hashtable stockItemsTable = new Hashtable(); //stock items table
	private Hashtable glDepartments = new Hashtable(); //glaccounts
	private Hashtable paymentMethods = new Hashtable(); //payment methods
	private Hashtable paymentAdjustmentTypes = new Hashtable(); //payment Adjustment Types
	private Hashtable taxCodes = new Hashtable(); //tax codes
	private Hashtable taxTreatments = new Hashtable(); //tax treatments
	
	private Hashtable paymentList = new Hashtable();
	private Hashtable priceBooks = new Hashtable();
	private Hashtable vatCodes = new Hashtable();
	
	Vector invoicesList = null;
	SageTransaction summary = null;
	Vector summaryLineItems= new Vector();
	TransactionPayments summaryPayments = null;
	Hashtable invoiceLineItems = new Hashtable();
	private String paymentTypeDimensionRef;
	private String paymentAdjustmentTypeDimensionRef;
	private String bankAccount;
	private String invoiceDimensionTypeRef;
	private String creditNoteDimensionTypeRef;
	private String customerDimensionTypeRef;
	private String bankAccountDimensionTypeRef;

	private boolean summarizeAllCashSales = true;
	
	/**
	 * Payment totals for one document, keyed by payment type name with Double amounts.
	 */
	class TransactionPayments {
		String documentId;
		Hashtable paymentItems;
		public TransactionPayments() {
			super();
			paymentItems = new Hashtable();
		}
		public TransactionPayments(String documentId, Hashtable paymentItems) {
			super();
			this.documentId = documentId;
			this.paymentItems = paymentItems;
		}
		
		
	}
	
	public class SageJournalTag {
		public String journalRef="";
		public String dimensionTypeRef=null;
		public String dimensionTagRef="";
		public String sageType = "s2cor__Sage_ACC_Journal_Tag__c";
		
		/**
		 * Values are concatenated as is, so they must already be valid XML text. An unset
		 * dimensionTypeRef renders as the text null.
		 */
		public String toXml() {
			StringBuffer buf = new StringBuffer("<s2cor__Sage_ACC_Journal_Tag__c>");
			buf.append("<s2cor__Journal__c>" + journalRef + "</s2cor__Journal__c>");
			buf.append("<s2cor__Dimension__c>" + dimensionTypeRef + "</s2cor__Dimension__c>");
			buf.append("<s2cor__Tag__c>" + dimensionTagRef + "</s2cor__Tag__c>");
			buf.append("</s2cor__Sage_ACC_Journal_Tag__c>");

			output("Sage ACC_Journal_Tag XML: " + buf.toString());
			return buf.toString();
		}
	}
	
	/**
	 * Builds one customer receipt or refund journal for an invoice's recorded payments. Each
	 * non-zero payment type adds bank, payment type and, for receipts, adjustment tags, plus one
	 * journal item tagged with the document and customer.
	 */
	public void sendPayments(String invoiceNumber, SageTransaction invoice, String invoiceDimRef, boolean sendAsCreditNote){
		
		try {
			String dimensionTagRef = "";
			
			if(sendAsCreditNote){
				dimensionTagRef = getCreditNoteDimensionRef(invoiceNumber);
			}else{
				dimensionTagRef = getInvoiceDimensionRef(invoiceNumber);
			}
			
			String customerDimensionTagRef = getCustomerDimensionRef(invoice.accountRef);
			// The adjustment tag is looked up by this literal name and is only attached on the
			// receipt path.
			String creditNoteAdjustmentTypeDimensionTagRef = (String)paymentAdjustmentTypes.get("None (partial payment)");
			
			String bankAccountDimensionTagRef = "";
			bankAccountDimensionTagRef = getBankAccountDimensionRef(bankAccount);
				
			TransactionPayments paymentStuff = (TransactionPayments)paymentList.get(invoice.documentNumber);
		
			// The dimension lookups above run even when there are no payments. With nothing
			// recorded, the method returns before any journal is created.
			if(paymentStuff == null || paymentStuff.paymentItems == null || paymentStuff.paymentItems.isEmpty()){
				return;
			}
			
			SageJournal journalRecord = new SageJournal();
			Iterator payTypes = paymentStuff.paymentItems.keySet().iterator();
			String journalId = "";
			String paymentTypeString = "";
			String paymentTypeNameString = "";
			boolean allSuccessful = true;
			
			while(payTypes.hasNext()){
				String payType = (String)payTypes.next();
				// Values are Double totals from addInvoice. A type whose tenders net to zero adds
				// no journal item.
				double payAmount = (double)paymentStuff.paymentItems.get(payType);
				if(payAmount== 0d){
					continue;
				}
				// The journal is created once, on the first non-zero payment type, and every later
				// type adds its tags and item to that same journalId. paymentTypeString and
				// journalRecord.paymentType are set only here, so they come from that first type.
				if(journalId.isEmpty()){
					//create Journal
					if(sendAsCreditNote){
						paymentTypeNameString = "Credit Note"; 
					}else{
						paymentTypeNameString = "Payment";
					}
					
					journalRecord.name = paymentTypeNameString + " for " + invoice.description;
					
					if(sendAsCreditNote){
						journalRecord.journalTypeRef = customerRefundJournalTypeRef;
					}else{
						journalRecord.journalTypeRef = customerReceiptJournalTypeRef;
					}
					
					journalRecord.isPosting = false;
					journalRecord.journalDate = new Timestamp(new Date().getTime());
					journalRecord.description = paymentTypeNameString + " for " + invoice.description;
					paymentTypeString = (String)paymentMethods.get(payType);
					journalRecord.paymentType = payType;
					
					String result = sendSageUpdate(this.sageInsertEndpoint, journalRecord.sageType, new StringBuffer(journalRecord.toXml()), false);
					boolean success = Utility.getBooleanElement("success", result);
					
					// A failed journal insert is logged but does not clear allSuccessful;
					// journalId is still read from the result and used by the tags and items.
					if(!success){
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal. Invoice: ") + invoice.documentNumber);
					}
					
					journalId = Utility.getElement("id", result);
				}
				
				//add journal tag for bank Account
				SageJournalTag jTag = new SageJournalTag();
				jTag.dimensionTagRef = bankAccountDimensionTagRef;
				jTag.dimensionTypeRef = this.bankAccountDimensionTypeRef;
				jTag.journalRef = journalId;
				
				String result = sendSageUpdate(this.sageInsertEndpoint, jTag.sageType, new StringBuffer(jTag.toXml()), false);
				boolean success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Bank Account Journal Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				//add journal tag for creditNoteAdjustmentType
				if(!sendAsCreditNote){
					SageJournalTag jPaymentTag = new SageJournalTag();
					jPaymentTag.dimensionTagRef = creditNoteAdjustmentTypeDimensionTagRef;
					jPaymentTag.dimensionTypeRef = this.paymentAdjustmentTypeDimensionRef;
					jPaymentTag.journalRef = journalId;
					
					result = sendSageUpdate(this.sageInsertEndpoint, jPaymentTag.sageType, new StringBuffer(jPaymentTag.toXml()), false);
					success = Utility.getBooleanElement("success", result);
					
					if(!success){
						core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Pay Adjustment Type Journal Item Tag. Invoice: ") + invoice.documentNumber);
						allSuccessful = false;
					}
				}
				
				//add journal tag for payment type
				SageJournalTag jPTag = new SageJournalTag();
				jPTag.dimensionTagRef = paymentTypeString;
				jPTag.dimensionTypeRef = this.paymentTypeDimensionRef;
				jPTag.journalRef = journalId;
				
				result = sendSageUpdate(this.sageInsertEndpoint, jPTag.sageType, new StringBuffer(jPTag.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Payment Type Journal Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				SageJournalItem jitem = new SageJournalItem();
				jitem.name = paymentTypeNameString + " Item for " + invoice.description + " for " + payType;
				jitem.description = paymentTypeNameString + " Item for " + invoice.description + " for " + payType;
				// Credit notes send the negated amount with isCredit true (a 25.00 refund becomes
				// -25.00). Receipts send the positive amount with isCredit false.
				double val = -1 * payAmount;
				
				if(sendAsCreditNote){
					jitem.amount = val; 
				}else{
					jitem.amount = payAmount;
				}
				
				if(sendAsCreditNote){
					jitem.isCredit = true;
				}else{
					jitem.isCredit = false;
				}
				
				jitem.isPosting = false;
				jitem.journalDate = new Timestamp(new Date().getTime());
				jitem.journalRef = journalId;
				
				if(sendAsCreditNote){
					jitem.journalTypeRef = customerRefundJournalTypeRef;
				}else{
					jitem.journalTypeRef = customerReceiptJournalTypeRef;
				}
				
				result = sendSageUpdate(this.sageInsertEndpoint, jitem.sageType, new StringBuffer(jitem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				// The item id is read even when the insert failed, and both item tags reference
				// it.
				String jItemId = Utility.getElement("id", result);
				
				//add Journal Item tag
				SageJournalItemTag jTagItem = new SageJournalItemTag();
				jTagItem.dimensionTagRef = dimensionTagRef;
				
				if(sendAsCreditNote){
					jTagItem.dimensionTypeRef = this.creditNoteDimensionTypeRef;
				}else{
					jTagItem.dimensionTypeRef = this.invoiceDimensionTypeRef;
				}
				
				jTagItem.journalItemRef = jItemId;
				// The invoice or credit note tag is required; the customer tag below is not.
				jTagItem.required = true;
				
				result = sendSageUpdate(this.sageInsertEndpoint, jTagItem.sageType, new StringBuffer(jTagItem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
				
				//add Journal Item customer tag
				SageJournalItemTag cTagItem = new SageJournalItemTag();
				cTagItem.dimensionTagRef = customerDimensionTagRef;
				
				cTagItem.dimensionTypeRef = this.customerDimensionTypeRef;
				
				cTagItem.journalItemRef = jItemId;
				cTagItem.required = false;
				
				result = sendSageUpdate(this.sageInsertEndpoint, cTagItem.sageType, new StringBuffer(cTagItem.toXml()), false);
				success = Utility.getBooleanElement("success", result);
				
				if(!success){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Journal Item Customer Tag. Invoice: ") + invoice.documentNumber);
					allSuccessful = false;
				}
			}
			
			// The journal is posted only if every tag and item insert reported success. Otherwise
			// it stays unposted, with only the per-step messages logged.
			if(allSuccessful){
				//post the Journal
				journalRecord.isPosting = true;
				journalRecord.id = journalId;
				String result = sendSageUpdate(this.sageJournalPostEndpoint, "", new StringBuffer(journalRecord.toXml()), true);
				
				// The post endpoint answers in JSON, so success is read from the "Successful"
				// field rather than the XML success element. Null, empty or anything parseBoolean
				// does not read as true counts as failure.
				String transactionId = getJSONString("Successful", result);
				
				if(transactionId == null || transactionId.isEmpty() || (!Boolean.parseBoolean(transactionId))){
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Post Journal. Invoice: ") + invoice.documentNumber);
					return;
				}
			}

		}catch(Exception ex) {
			// Exceptions are handed to handleException and not rethrown.
			handleException(ex);
		}
		
	}

	/**
	 * Converts a POS transaction into a queued SageTransaction plus payment totals. Customer sales
	 * go to invoicesList and paymentList; cash sales are folded into the summary while summarizing
	 * is on.
	 */
	public void addInvoice(Transaction trans, Till till, int transNum, boolean performCheck) {
		
		output("Sage Live - Adding Invoice for Transaction " + trans.transaction);

		// When checking is requested, an invoice number already in Sage Live is skipped before
		// anything else is built.
		if (performCheck){
			if (checkInvoiceExists("" + trans.invoice)){
				String msg= core.getLiteral("Sage Live - Invoice") + " " + trans.invoice + " " + core.getLiteral("already exists in Sage Live - skipping");				
				System.out.println(msg);
				core.input(msg);
				return;
			}else{
				output("Sage Live - Invoice " + trans.invoice + " not found in Sage Live - continuing");
			}
				
		}
		
		// Company setup is loaded once and then kept.
		if (companyInfo == null) {
			companyInfo = core.getCompanySetup();
		}
		
		boolean customerExistsInDB = false;

		try{
			SageTransaction invoice = new SageTransaction();
			TransactionPayments stuffToPay = new TransactionPayments();
			
			boolean isCashSale = false;
			String returnValue = "";
			// A customer code makes this a customer sale. If addCustomer returns nothing,
			// customerExistsInDB ends up false and accountRef becomes that empty value.
			if (trans.customerCode!=null && trans.customerCode.length()>0) {
				customerExistsInDB = true;
				returnValue = addCustomer(trans, false);
				if (returnValue!=null && !returnValue.isEmpty()){
					invoice.accountRef = returnValue;
					customerExistsInDB = true;
				}else{
					customerExistsInDB = false;
				}
			}else{
				// Without a customer code the sale is billed to the configured cash customer.
				isCashSale = true;
				returnValue = this.cashCustomerId;
			}
			
			// Cash sales reuse the shared summary and summaryPayments objects, which must already
			// be non-null. Each call overwrites documentNumber with till name plus transNum (till
			// "T1", transNum 42 gives "T142") and adds tenders to the running totals.
			if (isCashSale && summarizeAllCashSales){
				invoice = summary;
				invoice.documentNumber = till.name  + transNum;
				invoice.accountRef = returnValue;
				
				stuffToPay = summaryPayments;
			}else{
				invoice.description = "AccuPOS Invoice # " + trans.invoice;
				invoice.documentNumber = "" + trans.invoice;
				stuffToPay.documentId = "" + trans.invoice;
				invoice.accountRef = returnValue;
			}
			
			String priceBookRef = "";
			// Price levels below 2 use the Standard book. Higher levels use "PriceBook" plus the
			// level, so level 3 looks up "PriceBook3".
			if(trans.priceLevel < 2){
				priceBookRef = (String)this.priceBooks.get("Standard");
			}else{
				String priceBookString = "PriceBook" + trans.priceLevel;
				priceBookRef = (String)this.priceBooks.get(priceBookString);
			}
			
			// CA and UK resolve the configured tax treatment name to a ref. Other countries use
			// posTax directly. A missing treatment is logged, and the invoice continues without
			// one.
			if(this.countryCode.compareToIgnoreCase("CA") == 0 || this.countryCode.compareToIgnoreCase("UK") == 0){
				String treatmentRefId = (String)this.taxTreatments.get(this.taxTreatment);
				if(treatmentRefId==null){
					logger.log("Sage Live - Problem Tax Treatment for Invoice " + trans.invoice); 
					output("Sage Live - Problem Tax Treatment for Invoice " + trans.invoice); 
				}else{
					invoice.taxTreatmentRef = treatmentRefId;
				}
			}else{
				invoice.taxTreatmentRef = posTax;
			}
			
			String paymentMethodRef="";
			//add payment information
			output("Sage Live - Adding Payments for Transaction " + trans.transaction);
			//----------------------------------------------------------------------------
			ArrayList tenderItems = trans.tendering;
			for(int k=0; k<tenderItems.size(); k++) {
				String paymentTypeName = "";
				Tender tend = (Tender)tenderItems.get(k);
				core.getTenderCode(tend.code);
				// Tenders whose status contains "G" add nothing to the payment totals.
				if(tend.status.contains("G")){ 
					// skip tenders flagged G
					continue;
				}
				
				// Branch order decides the type: tender codes CK and CS first, then the Food Stamp
				// description, then the card type, and Other for anything left.
				String scardType = getCardType(tend.code);
				if (tend.code.equalsIgnoreCase("CK")){
					paymentTypeName = "Check";
					paymentMethodRef = (String)this.paymentMethods.get("Check");
				}else if (tend.code.equalsIgnoreCase("CS")){
					paymentTypeName = "Cash";
					paymentMethodRef = (String)this.paymentMethods.get("Cash");
				}else if (tend.description.equalsIgnoreCase("Food Stamp")){
					paymentMethodRef = (String)this.paymentMethods.get("Food Stamp");
					paymentTypeName = "Food Stamp";
				}else if (scardType.equalsIgnoreCase("Master Card") ){
					paymentTypeName = "MasterCard";
					paymentMethodRef = (String)this.paymentMethods.get("MasterCard");
				}else if (scardType.equalsIgnoreCase("Visa")){
					paymentMethodRef = (String)this.paymentMethods.get("Visa");
					paymentTypeName = "Visa";
				}else if (scardType.equalsIgnoreCase("American Express")){
					paymentTypeName = "American Express";
					paymentMethodRef = (String)this.paymentMethods.get("American Express");
				}else if (scardType.equalsIgnoreCase("Discover")){
					paymentMethodRef = (String)this.paymentMethods.get("Discover");
					paymentTypeName = "Discover";
				}else if (scardType.equalsIgnoreCase("Diners Club")){
					paymentTypeName = "Diners Club";
					paymentMethodRef = (String)this.paymentMethods.get("Diners Club");
				}else if (scardType.equalsIgnoreCase("JCB")){
					paymentTypeName = "JCB";
					paymentMethodRef = (String)this.paymentMethods.get("JCB");
				}else{
					paymentMethodRef = (String)this.paymentMethods.get("Other");
					paymentTypeName = "Other";
				}
				
				//first check to see if I've got the payment type in the hashtable already
				Double amt = (Double)stuffToPay.paymentItems.get(paymentTypeName);
				
				if(amt == null){
					//no, so add it
					stuffToPay.paymentItems.put(paymentTypeName, tend.amount);
				}else{
					//yes, so increase it
					Double addTogether = tend.amount + amt;
					stuffToPay.paymentItems.put(paymentTypeName, addTogether);
				}
				
			}
			
			invoice.invoiceDate = new Timestamp(trans.dateInvoiced.getTime());
			invoice.transactionType = this.invoiceTypeRef;
			//add lineItems information
			output("Sage Live - Adding Line Items for Transaction " + trans.transaction);
			ArrayList tItems = trans.lineItems;
			int limit = tItems.size();

			String productRefId = "";
			String stockUnitRefId="";
			Vector lineItems = new Vector();
			
			for(int i=0; i<limit; i++) { 
				LineItem li = (LineItem)tItems.get(i);
				SageTransactionItem lineItem = new SageTransactionItem();
				lineItem.description = insertSpecial(li.itemDescription);
				lineItem.totalAmount = li.total;
			
				if(this.itemsTable != null){
					productRefId = (String)this.itemsTable.get(li.itemName);
				}
				
				//send in stock unit if it exists
				if(li.isStock){
					// Stock item names must have the form "itemId:stockUnitId". A name without a
					// colon throws here, and the outer catch then drops the whole transaction.
					String[] lookForStock = li.itemName.split(":");
					String itemId = lookForStock[0];
					String stockUnitId = lookForStock[1];
					
					if(this.itemsTable != null){
						productRefId = (String)this.itemsTable.get(itemId);
					}
					
					if(this.stockItemsTable != null){
						stockUnitRefId = (String)this.stockItemsTable.get(stockUnitId);
					}
					
					// A product ref is resolved from the local table first, then by lookup, and
					// only then is a new item added.
					if(productRefId == null || productRefId.isEmpty()){
						productRefId = getItemRefId(itemId);
						if(productRefId == null || productRefId.isEmpty()){
							//need to add the item
							productRefId = addNewItem(li);
						}
					}
					
					if(stockUnitRefId == null || stockUnitRefId.isEmpty()){
						stockUnitRefId = getStockItemRefId(stockUnitId);
					}
					
					if(stockUnitRefId != null && !stockUnitRefId.isEmpty()){
						lineItem.stockUnitRef = stockUnitRefId;
					}
					
					if(this.locationRef != null && !this.locationRef.isEmpty()){
						lineItem.locationRef = this.locationRef;
					}
				}else{
					// check to see if item is in itemsTable
					if(this.itemsTable != null){
						productRefId = (String)this.itemsTable.get(li.itemName);
					}
					
					if(productRefId == null || productRefId.isEmpty()){
						productRefId = getItemRefId(li.itemName);
						if(productRefId == null || productRefId.isEmpty()){
							//need to add the item
							productRefId = addNewItem(li);
						}
					}
				}
				
				UnitOfMeasure uom = core.getUnitOfMeasure(li.itemId);
				String itemDescription = li.itemName;
				if(itemDescription == null || itemDescription.isEmpty()){
					itemDescription = li.itemId;
				}
				
				double quantity = li.quantity;
				double currentPrice = li.price;
				
				// A unit of measure with a code and a factor above 0.0001 converts the line to
				// stocking units. For example, 2 cases at 12 per case with a total of 30.00 gives
				// quantity 24 and price 1.25, both rounded to four places.
				if(uom != null){
					if(!uom.code.isEmpty() && uom.quantity > .0001){
						Item thisItem = core.getItemByCode(uom.stockingItem);
						if(thisItem != null){
							
							String accountingCodeId = thisItem.accountingCode.isEmpty()?thisItem.code:thisItem.accountingCode;
							double qval = li.quantity * uom.quantity;
							quantity = roundDoubleToFourPlaces(qval);
							double totalVal = li.total/quantity;
							currentPrice = roundDoubleToFourPlaces(totalVal);
							
							 // From here li.itemId holds the Sage product ref, not the POS code,
							 // so the cost lookup below uses that ref; itemName, quantity and
							 // price also now describe the stocking item.
							 li.itemId= productRefId;
							 li.isStock= thisItem.isStock;
							 li.glSalesAccount= thisItem.salesAccount;
							 li.itemName= accountingCodeId;
							 li.quantity= quantity;
							 li.price= currentPrice;
							 li.itemType = thisItem.type;
						}
					}
				}
				

				// The GL sales account, possibly the stocking item's after conversion, selects the
				// account ref; an unknown account leaves it null.
				String accountKey = li.glSalesAccount;
				
				String departmentRefId = (String)this.glDepartments.get(accountKey);
				
				
				lineItem.accountRef = departmentRefId;
				lineItem.productRef = productRefId;
				lineItem.quantity = quantity;
				lineItem.unitPrice = currentPrice;
				lineItem.priceBook = priceBookRef;
				
				//set the cost 
				Item currentItem = core.getItemByCode(li.itemId);
				if(currentItem != null){
					lineItem.cost = currentItem.cost; 
				}
				
				if(this.countryCode.compareToIgnoreCase("CA") == 0 || this.countryCode.compareToIgnoreCase("UK") == 0){
					String treatmentRefId = (String)this.taxTreatments.get(this.taxTreatment);
					
					if(treatmentRefId==null){
						logger.log("Sage Live - Problem Tax Treatment for Item " + li.itemId + " TaxCode " + trans.taxcode); 
						output("Sage Live - Problem Tax Treatment for Item " + li.itemId + " TaxCode " + trans.taxcode);
					}else{
						lineItem.taxTreatmentRef = treatmentRefId;
					}
					
					// For CA and UK the tax code takes two lookups: the line tax code gives a VAT
					// name, and that name gives the Sage tax code ref.
					String vatRefString1 = (String)this.vatCodes.get(li.taxCode);
					String taxCodeRefId = (String)this.taxCodes.get(vatRefString1);
					
					lineItem.taxCodeRef = taxCodeRefId;
					
				}else{
					lineItem.taxTreatmentRef = this.posTax;
					//set the taxCode
					//this will add the taxable code or non taxable
					if(li.taxable){
						lineItem.taxCodeRef = (String)this.taxCodes.get(this.taxableCode);
					}else{
						lineItem.taxCodeRef = (String)this.taxCodes.get(this.nonTaxCode);
					}
				}
				
				System.out.println("item " + li.itemId + " : " + productRefId);
				// Cash sale lines go to the shared summaryLineItems only while summarizing. Cash
				// sales never set customerExistsInDB, so the test comes down to cash sale plus
				// summarizing.
				if(!customerExistsInDB && isCashSale && this.summarizeAllCashSales){
					summaryLineItems.add(lineItem);
				}else{
					lineItems.add(lineItem);
				}
				
			}

			if(lineItems.size() == 0){
				output("Sage Live - No Line Items Exist for Transaction " + trans.transaction);
			}			
			// Line lists are stored by document number only when summarizing is off.
			if(!this.summarizeAllCashSales){
				invoiceLineItems.put(invoice.documentNumber, lineItems);
			}
			
			if(!customerExistsInDB && isCashSale && this.summarizeAllCashSales){
				// cash sale goes into the summary
			}else{
				invoicesList.add(invoice);
				
				// Payments are stored only if at least one tender survived, because sendPayments
				// returns early when none are stored.
				if(stuffToPay.paymentItems != null && stuffToPay.paymentItems.size() > 0 ){
					paymentList.put(invoice.documentNumber, stuffToPay);
				}
			}


		}catch(Exception ex) {
			// Nothing is queued on failure, because the invoice and its payments are only added at
			// the end of the try.
			core.input(core.getLiteral("Invoice Add Error " + ex.getMessage()));
			core.raiseException(ex);
		}
				
		
	}

}
