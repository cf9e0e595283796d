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
import java.util.Vector;

//-----------------------------------------------------------------------------
//
//		ZenveRel Integrator for Sage Live.
//		
//-----------------------------------------------------------------------------

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase {
	ServerCore core = null;
	/**
	 * Path prefix for every insert sent by sendSageUpdate. The object type is appended per record.
	 */
	private String sageInsertEndpoint = "/services/data/v39.0/sobjects/";

	// Company Info
	private String countryCode = "";
	private CompanySetupInfo companyInfo;

	private String cashCustomerId = "";

	private Hashtable itemsTable = new Hashtable();
	private Hashtable stockItemsTable = new Hashtable();
	private Hashtable glDepartments = new Hashtable(); // LedgerAccounts
	private Hashtable paymentMethods = new Hashtable(); // PaymentMethods
	private Hashtable paymentAdjustmentTypes = new Hashtable(); // PaymentAdjustmentTypes
	private Hashtable taxCodes = new Hashtable(); // List of Sage Tax Codes
	private Hashtable taxTreatments = new Hashtable(); // List of Sage Tax Treatments

	private Hashtable paymentList = new Hashtable();
	private String creditNoteTypeRef;
	private String posTax;
	private Hashtable priceBooks = new Hashtable(); // List of Sage Price Levels
	private String locationRef;
	private String taxableCode; // tax code key for taxable items
	private String nonTaxCode; // tax code key for non-taxable items
	private Hashtable vatCodes = new Hashtable(); // map accupos vat codes to sage vat codes
	private String taxTreatment; // the one and only tax treatment

	/**
	 * Must be assigned before addCreditMemo handles a note that is not summarized, because that
	 * path adds to it directly.
	 */
	Vector creditNotesList = null;

	private VallaNorLogger logger;

	/**
	 * Shared target for summarized cash sales. It stays null until assigned.
	 */
	SageTransaction summary = null;
	Vector summaryLineItems = new Vector();
	TransactionPayments summaryCredits = null;
	Hashtable invoiceLineItems = new Hashtable();
	
	/**
	 * When true, cash sales without a customer are merged into summary instead of becoming
	 * separate credit notes.
	 */
	private boolean summarizeAllCashSales = true;

	/**
	 * Holds the per-document payment totals, keyed by payment description with Double amounts.
	 */
	class TransactionPayments {
		String documentId;
		Hashtable paymentItems;

		public TransactionPayments() {
			paymentItems = new Hashtable();
		}

		public TransactionPayments(String documentId, Hashtable paymentItems) {
			this.documentId = documentId;
			this.paymentItems = paymentItems;
		}
	}

	/**
	 * This expects invoiceLineItems to hold items under the transaction's document number. Any
	 * failure stops the remaining items and goes to handleException.
	 */
	public void sendStockMovements(String transNumber, SageTransaction transaction) {
		String sageResult;
		String stockBalanceId = "";

		try {
			Vector transactionItems = (Vector)invoiceLineItems.get(transaction.documentNumber);
			int count = transactionItems.size();

			for (int i = 0; i < count; i++) {
				SageTransactionItem item = (SageTransactionItem)transactionItems.get(i);

				// Only lines resolved to a stock unit can move stock. Other lines are skipped.
				if (item.stockUnitRef == null || item.stockUnitRef.isEmpty())
					continue;

				// get Stock Balance
				String stockBalanceQuery = "Select Id from  s2cor__Sage_STK_Stock_Balance__c WHERE s2cor__Stock_Keeping_Unit__c = '" + item.stockUnitRef + "'";
				try {
					// A failed query is logged and treated as an empty result.
					sageResult = sendSageQuery(stockBalanceQuery);
				} catch(Exception soapE) {
					core.input(soapE.toString());
					sageResult = "";
				} 
				if (sageResult != null && !sageResult.isEmpty())
					stockBalanceId = Utility.getElement("Id", sageResult);
				else
					stockBalanceId = "";

				// A missing balance only skips this item, and the remaining items are still
				// processed.
				if (stockBalanceId == null || stockBalanceId.isEmpty()) {
					// can't adjust the stock because the balance is missing
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement - Stock Balance not Found. Item: ") + item.description);
					continue;
				}

				// contruct an adjustment for a given transaction item
				SageStockMovement stockMovement = new SageStockMovement();
				// Every movement is outbound and dated at send time, not at the invoice date.
				stockMovement.movementType = "Out";
				stockMovement.locationRef = this.locationRef;
				stockMovement.productRef = item.productRef;
				stockMovement.stockUnitRef = item.stockUnitRef;
				stockMovement.movementDate = new Timestamp((new Date()).getTime());
				stockMovement.quantity = item.quantity;
				stockMovement.price = item.cost;
				stockMovement.balanceRef = stockBalanceId;
				if (item.lineItemRef != null && !item.lineItemRef.isEmpty()) {
					stockMovement.transactionRef = item.lineItemRef;
				}

				// send it to Sage
				if (!Utility.getBooleanElement("success", sendSageUpdate(this.sageInsertEndpoint, stockMovement.sageType, new StringBuffer(stockMovement.toXml()), false)))
					core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Add Stock Movement. Invoice: ") + transaction.documentNumber);
			}
		} catch(Exception se) {
			handleException(se);
		}
	}

	public void addCreditMemo(Transaction t, Till till, int type, boolean checkidcheck) {
		Double paymentTotal;

		output("Sage Live - Adding Sales Credit Note for Transaction " + t.transaction);

		if (checkidcheck) {
			// Existence is checked by invoice number. A note that already exists is skipped
			// entirely, with no lines or payments.
			if (checkCreditMemoExists("" + t.invoice)) {
				String msg = core.getLiteral("Sage Live - Sales Credit Note ") + " " + t.invoice + " " +
				core.getLiteral("already exists in Sage Live - skipping");
				System.out.println(msg);
				core.input(msg);
				return;
			}

			output("Sage Live - Sales Credit Note " + t.invoice + " not found in Sage Live - continuing");
		}

		// Company setup is fetched only once and then reused.
		if (companyInfo == null)
			companyInfo = core.getCompanySetup();

		try {
			boolean cashSale = false;

			SageTransaction s = new SageTransaction();
			TransactionPayments tp = new TransactionPayments();

			String customerRef = "";
			if (t.customerCode != null && t.customerCode.length() > 0) {
				// transaction has customer information
				customerRef = addCustomer(t, false);
				if (customerRef != null && !customerRef.isEmpty())
					s.accountRef = customerRef;
			} else {
				customerRef = cashCustomerId;
				cashSale = true;
			}
			
			// With summarizing on, every cash sale writes into the shared summary and
			// summaryCredits objects instead of a new note. Both must be assigned before such a
			// sale arrives. Nothing for that sale is added to creditNotesList or paymentList here.
			if(cashSale && summarizeAllCashSales) {
				// The summary document number is the till name followed by the type, e.g. till
				// "T1" with type 2 gives "T12". Cash sales with the same till and type therefore
				// share one document.
				summary.documentNumber = till.name + type ;
				summary.accountRef = customerRef;
				s = summary;
				tp = summaryCredits;
			} else {
				s.description = "AccuPOS Sales Credit Note # " + t.invoice;
				s.documentNumber = "" + t.invoice;
				tp.documentId = "" + t.invoice;
				s.accountRef = customerRef;
			}

			String posLevel = "";
			// Price levels 0 and 1 both use the "Standard" book. Higher levels use "PriceBook"
			// plus the level, e.g. level 3 gives "PriceBook3". A missing book leaves posLevel
			// null.
			if (t.priceLevel < 2) {
				// standard price level
				posLevel = "Standard";
				posLevel = (String)priceBooks.get(posLevel);
			} else {
				posLevel = "PriceBook" + t.priceLevel;
				posLevel = (String)priceBooks.get(posLevel);
			}

			// taxTreatment
			if ((countryCode.compareToIgnoreCase("CA") == 0) || (countryCode.compareToIgnoreCase("UK") == 0)) {
				String sageTaxRate = (String)taxTreatments.get(this.taxTreatment);
				if (sageTaxRate == null) {
					logger.log("Sage Live - Problem TaxRate for Sales Credit Note " + t.invoice);
					output("Sage Live - Problem TaxRate for Sales Credit Note " + t.invoice);
				} else
					s.taxTreatmentRef = sageTaxRate;
			} else // use default USA tax account
				s.taxTreatmentRef = this.posTax;

			output("Sage Live - Adding Payments for Transaction " + t.transaction);
			ArrayList paymentItems = t.tendering;
			int tenderItemsSize = paymentItems.size();

			for (int i = 0; i < tenderItemsSize; i++) {
				Tender payment = (Tender)paymentItems.get(i);
				String description = "";
				core.getTenderCode(payment.code);

				// do not include gift cards in the deposit
				if (payment.status.contains("G"))
					continue;

				// getCardType here always returns "". Card tenders other than Food Stamp therefore
				// fall through to "Other".
				String cardType = getCardType(payment.code);

				if (payment.code.equalsIgnoreCase("CK")) {
					// Check
					description = "Check";
					String payAcctId = (String)paymentMethods.get(description);

				} else if (payment.code.equalsIgnoreCase("CS")) {
					// Cash
					description = "Cash";
					String payAcctId = (String)paymentMethods.get(description);

				} else {
					// Credit cards
					if (payment.description.equalsIgnoreCase("Food Stamp")) {
						// food stamp
						description = "Food Stamp";
						String payAcctId = (String)paymentMethods.get(description);

					} else {
						// MASTERCARD
						if (cardType.equalsIgnoreCase("Master Card")) {
							// MasterCard
							description = "MasterCard";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Visa")) {
							// Visa
							description = "Visa";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("American Express")) {
							// American Express
							description = "American Express";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Discover")) {
							// Discover
							description = "Discover";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("Diners Club")) {
							// Diners Club
							description = "Diners Club";
							String payAcctId = (String)paymentMethods.get(description);

						} else if (cardType.equalsIgnoreCase("JCB")) {
							// JCB
							description = "JCB";
							String payAcctId = (String)paymentMethods.get(description);

						} else {
							// any other card type
							description = "Other";
							String payAcctId = (String)paymentMethods.get(description);
						}
						// end of credit cards
					}
				}

				// Add payment
				paymentTotal = (Double)tp.paymentItems.get(description);
				if (paymentTotal == null)
					tp.paymentItems.put(description, payment.amount);
				else {
					paymentTotal = paymentTotal + payment.amount;
					tp.paymentItems.put(description, paymentTotal);
				}
			}

			// add transaction date/invoice
			String posItemName = "";
			String posItemProductRef = "";

			s.invoiceDate = new Timestamp((t.dateInvoiced).getTime());
			s.transactionType = this.creditNoteTypeRef;

			output("Sage Live - Adding Line Items for Transaction " + t.transaction);

			ArrayList lineItems = t.lineItems;
			int lineItemsSize = lineItems.size();
			LineItem lineItem;
			Vector transactionItems = new Vector();

			String stockGroupId = "";

			for (int i = 0; i < lineItemsSize; i++) {
				lineItem = (LineItem)lineItems.get(i);
				SageTransactionItem itm = new SageTransactionItem();

				posItemName = insertSpecial(lineItem.itemDescription);
				itm.description = posItemName;
				double total = lineItem.total;
                                // Credit note amounts go to Sage as positive values, e.g. a total
                                // of -12.50 becomes 12.50. The -0.0001 threshold leaves values
                                // within rounding noise of zero unchanged.
                                if (total < -0.0001)
					total = (-1.00) * total;
				itm.totalAmount = total;

				// get Item

				// by item name
				if (itemsTable != null)
					posItemProductRef = (String)itemsTable.get(lineItem.itemName);

				if (lineItem.isStock) {
					// component
					String[] semiColon = lineItem.itemName.split(":");
					String skuItem = semiColon[0];
					String skuStock = semiColon[1];

					// by item name
					if (itemsTable != null)
						posItemProductRef = (String)itemsTable.get(skuItem);

					// by stock item name
					if (stockItemsTable != null)
						stockGroupId = (String)stockItemsTable.get(skuStock);

					// Products are resolved in order: the cached itemsTable, then a Sage lookup,
					// then creating a new product. This way every line ends up with a product ref
					// when any step succeeds.
					if (posItemProductRef == null || posItemProductRef.isEmpty()) {
						// cannot find the item - try looking it up in Sage
						posItemProductRef = getItemRefId(skuItem);

						// if failed to find Item in Sage, add the new Item name to Products
						if (posItemProductRef == null || posItemProductRef.isEmpty()) {
							// add new Item  to Product Group
							posItemProductRef = addNewItem(lineItem);
						}
					}

					// A stock unit not found in the cache is queried from Sage. If that also
					// fails, the line is sent without a stockUnitRef and sendStockMovements skips
					// it.
					if (stockGroupId == null || stockGroupId.isEmpty()) {
						stockGroupId = getStockItemRefId(skuStock);
					}

					// stock item
					if (stockGroupId != null && !stockGroupId.isEmpty()) {
						itm.stockUnitRef = stockGroupId;
					}

					if (this.locationRef != null && !this.locationRef.isEmpty())
						itm.locationRef = this.locationRef;
				} else {
					// non-stk item
					// by item name
					if (itemsTable != null)
						posItemProductRef = (String)itemsTable.get(lineItem.itemName);

					if (posItemProductRef == null || posItemProductRef.isEmpty()) {
						// cannot find the item - try looking it up in Sage
						posItemProductRef = getItemRefId(lineItem.itemName);

						// if failed to find Item in Sage, add the new Item name to Products
						if (posItemProductRef == null || posItemProductRef.isEmpty()) {
							// add new Item  to Product Group
							posItemProductRef = addNewItem(lineItem);
						}
					}
				}

				// check for UOM and recalculate price and quantity if needed - changing to real stocking item
				UnitOfMeasure unit = core.getUnitOfMeasure(lineItem.itemId);
				String code = "";
				if (lineItem.itemName != null && !lineItem.itemName.isEmpty())
					code = lineItem.itemName;
				else
					code = lineItem.itemId;
				double qty = lineItem.quantity;
				double price = lineItem.price;

				if(unit != null && !unit.code.isEmpty() && (unit.quantity > 0.0001)) {
					// this posItem is on UOM - recalculate quantity and price
					Item realItem = core.getItemByCode(unit.stockingItem);
					if(realItem != null) {
						// use accounting code as Item ID
						if(realItem.accountingCode.isEmpty())
							code = realItem.code;
						else
							code = realItem.accountingCode;
						// recalculate quantity and price
						double quantity = roundDoubleToFourPlaces(lineItem.quantity * unit.quantity);
						price = roundDoubleToFourPlaces(lineItem.total / quantity);

						// This writes into the caller's LineItem, so the transaction keeps the
						// product ref, stocking code, quantity and price after this call.
						lineItem.itemId = posItemProductRef;
						lineItem.isStock = realItem.isStock;
						lineItem.glSalesAccount = realItem.salesAccount;


						// change code, qty and price of this UOM item to match the Stocking
						lineItem.itemName = code;
						lineItem.quantity = quantity;
						lineItem.price = price;
						lineItem.itemType = realItem.type;
					}
				}
				// glDepartments is keyed by ledger account Name, so glSalesAccount has to match
				// the Sage ledger name exactly.
				itm.accountRef = (String)glDepartments.get(lineItem.glSalesAccount);
				itm.productRef = posItemProductRef;
                                double quantity = lineItem.quantity;
                                if (quantity < -0.0001)
                                        quantity = (-1.00) * quantity;
				itm.quantity = quantity;
				itm.unitPrice = price;
				itm.priceBook = posLevel;
				// For CA and UK, the AccuPOS tax code is first mapped to a Sage UID through
				// vatCodes. That UID is then mapped to an Id through taxCodes, which getTaxCodes
				// keys by UID rather than by name.
				if ((countryCode.compareToIgnoreCase("CA") == 0) || (countryCode.compareToIgnoreCase("UK") == 0)) {
					String sageTaxRate = (String)taxTreatments.get(this.taxTreatment);
					if (sageTaxRate == null) {
						logger.log("Sage Live - Problem Tax Treatment for Item " + lineItem.itemId + " TaxCode " + t.taxcode);
						output("Sage Live - Problem Tax Treatment for Item " + lineItem.itemId + " TaxCode " + t.taxcode);
					} else
						itm.taxTreatmentRef = sageTaxRate;

					// CA / UK
					// lookup Tax Code
					String sageCode = (String)vatCodes.get(lineItem.taxCode);
					itm.taxCodeRef = (String)taxCodes.get(sageCode);
					
				} else {
					// USA tax Scheme is hard-coded
					// Use the default tax treatment
					itm.taxTreatmentRef = this.posTax;

					// add TaxCodes
					if (lineItem.taxable)
						itm.taxCodeRef = (String)taxCodes.get(this.taxableCode);
					else
						itm.taxCodeRef = (String)taxCodes.get(this.nonTaxCode);
				}

				System.out.println("item " + lineItem.itemId + " : " + posItemProductRef);
				
				if(cashSale && summarizeAllCashSales)
					summaryLineItems.add(itm); // add to summary
				else
					transactionItems.add(itm); // add to the credit note items
			}
			
			if(transactionItems.size() == 0) {
				// invoice is empty, for some reason
				output("Sage Live - No Line Items Exist for Transaction " + t.transaction);
			}
			
			// sendStockMovements reads line items from this table by document number, so only
			// notes stored here can produce stock movements.
			if(!summarizeAllCashSales)
				// add to multi-transaction list if the option wasnt enabled
				invoiceLineItems.put(s.documentNumber, transactionItems);

			if(!(cashSale && summarizeAllCashSales)) {
				// either we have a customer or our option wasnt enabled - in both cases commit the transaction as-is
				creditNotesList.add(s);
				
				// Payments are stored only when at least one non-gift tender was recorded, keyed
				// by the same document number as the note.
				if (tp.paymentItems != null && tp.paymentItems.size() > 0) {
					paymentList.put(s.documentNumber, tp);
				}
			}
		} catch (Exception e) {
			// The error is reported and then raised through core, so the caller sees the failure.
			core.input(core.getLiteral("Sales Credit Note Add Error " + e.getMessage()));
			core.raiseException(e);
		}
	}

	public Hashtable getGlDepartments() {
		String sageQS;

		Hashtable tempList = new Hashtable();

		String sageQueryResult = "";

		// get Ledger Accounts
		sageQS = "Select Id, Name from s2cor__Sage_ACC_Ledger_Account__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		try {
			// Each record maps Name to Id. When two ledgers share a name, the later record wins.
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Ledger_Account__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerName, ledgerID);
				}
			}
			// An empty result is reported but still returned, so callers get an empty table rather
			// than an error.
			if (tempList.isEmpty()) {
				core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Ledger Accounts Exported from Sage, Unable to Export Sales"));
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	// always returns an empty list
	public Hashtable getVendors() {
		Hashtable tempList = new Hashtable();
		return tempList;
	}

	// always returns an empty string
	public String getVendorRef(String vendorName) {
		return "";
	}

	public Hashtable getTaxTreatments() {
		String sageQS;
		String sageQueryResult = "";

		Hashtable tempList = new Hashtable();

		sageQS = "SELECT Name, Id from s2cor__Sage_TAX_Tax_Treatment__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		// An empty result is reported and an empty table is returned without parsing.
		if (sageQueryResult.isEmpty()) {
			// something is wrong with Tax Treatment in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Tax Treatments Exported from Sage, Unable to Export Sales"));
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_TAX_Tax_Treatment__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	public Hashtable getTaxCodes() {
		String sageQS;
		String sageQueryResult = "";

		Hashtable tempList = new Hashtable();

		sageQS = "SELECT Name, Id, s2cor__UID__c from s2cor__Sage_TAX_Tax_Code__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Tax Codes in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Tax Codes Exported from Sage, Unable to Export Sales"));
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_TAX_Tax_Code__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerID = Utility.getElement("Id", aSobject);
					String ledgerUID = Utility.getElement("s2cor__UID__c", aSobject);

					// Keyed by UID, not Name, because addCreditMemo looks codes up by UID.
					tempList.put(ledgerUID, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	// map a lookup hashtable: Id to Name
	public Hashtable getProductGroups() {
		String sageQS = "";

		Hashtable tempList = new Hashtable();

		String sageQueryResult = "";

		sageQS = "SELECT Name, Id from s2cor__Sage_STK_Product_Group__c";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		// An empty or failed query returns an empty table silently, with no message.
		if (sageQueryResult.isEmpty()){
			// nothing in Sage
			return tempList;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_STK_Product_Group__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject;

				int arraySize = records.size();
				for (int i = 0; i < arraySize; i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					tempList.put(ledgerID, ledgerName);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return tempList;
	}

	public Hashtable getPaymentMethods() {
		String sageQS;
		String sageQueryResult = "";

		// The field is replaced rather than cleared, so the lookups in addCreditMemo see only the
		// latest load.
		paymentMethods = new Hashtable();

		sageQS = "Select Id, Name from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'CustomerReceiptType'";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Payment Methods in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Methods Exported from Sage, Unable to Export Sales"));
			return paymentMethods;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Tag__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject = "";

				for (int i = 0; i < records.size(); i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					paymentMethods.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return paymentMethods;
	}

	public Hashtable getPaymentAdjustmentTypes() {
		String sageQS;
		String sageQueryResult = "";

		// The field is replaced on each call. Tags whose dimension is not PaymentAdjustmentType
		// are excluded by the query.
		paymentAdjustmentTypes = new Hashtable();

		sageQS = "Select Id, Name from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'PaymentAdjustmentType'";

		try {
			sageQueryResult = sendSageQuery(sageQS);
		} catch(Exception soapE) {
			core.input(soapE.toString());
			sageQueryResult = "";
		} 

		if (sageQueryResult.isEmpty()) {
			// something is wrong with Payment Adjustment Types in Sage
			core.input(core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Adjustment Types Exported from Sage, Unable to Export Sales"));
			return paymentAdjustmentTypes;	// return empty list
		}

		try {
			Vector records = getSageElementList("records type=\"s2cor__Sage_ACC_Tag__c\"",sageQueryResult);

			if (!records.isEmpty()) {
				String aSobject = "";

				for (int i = 0; i < records.size(); i++) {
					aSobject = (String)records.get(i);
					String ledgerName = Utility.getElement("Name", aSobject);
					String ledgerID = Utility.getElement("Id", aSobject);
					paymentAdjustmentTypes.put(ledgerName, ledgerID);
				}
			}
		} catch(Exception se) {
			handleException(se);
		}

		return paymentAdjustmentTypes;
	}

	public String getCardType(String paymentCode) {
		return "";
	}
}
