package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.UnitOfMeasure;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Prices are formatted to two decimals, e.g. 0 gives "0.00".
	 */
	private final DecimalFormat priceDecimalFormat = new DecimalFormat("0.00");

	private ServerCore core;
	private String zenverelPath;
	private QBDesktopHandler qbHandler;
	private String siteName;
	private boolean connectionOpen;
	private String qbxmlEncoding;

	
	class WebConnectorThread extends Thread {
				
		protected class RequestHandler extends Thread {
			
			String getItemsQBXML(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"12.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <ItemQueryRq requestID=\"" + request.requestId + "\" iterator=\"" + request.iterator + "\" ";
				
				// iteratorID is added only when continuing an iteration that is already open.
				if(!request.iteratorId.isEmpty())
					msg += "iteratorID=\"" + request.iteratorId + "\"";
				
				msg += ">\n";
				
				// Results come in pages of at most 250 records, fetched through the iterator.
				msg += "     <MaxReturned>250</MaxReturned>\n";
				
				// Without a date range, every record is requested.
				if (request.filterDateRange()) {					
					msg += "     <FromModifiedDate>" + request.getFromDate() + "</FromModifiedDate>\n";
					msg += "     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n";
				}
				
				msg += "\t <OwnerID>0</OwnerID>\n    </ItemQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getCustomersQBXML(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n     <CustomerQueryRq requestID=\"" + request.requestId + "\" ";
				
				msg += "iterator=\"" + request.iterator + "\" ";
				
				if(!request.iteratorId.isEmpty())
					msg += "iteratorID=\"" + request.iteratorId + "\"";
				
				msg += ">\n";
				
				msg += "     <MaxReturned>250</MaxReturned>\n";
				
				if (request.filterDateRange()) {
					msg += "     <FromModifiedDate>" + request.getFromDate() + "</FromModifiedDate>\n";
					msg += "     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n";
				}
				
				msg += "\t <OwnerID>0</OwnerID>\n";
				
				msg += "</CustomerQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getListDeletedObjectsQBXML(WebConnectorRequest request) {
				String msg = "";
				
				// Both branches must list the same ListDelType values. Only the deleted-date
				// filter differs.
				if (request.filterDateRange()) {
					msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n";
					msg += "<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n  <ListDeletedQueryRq>\n";
					msg += "     <ListDelType>Customer</ListDelType>\n";
					msg += "     <ListDelType>ItemDiscount</ListDelType>\n";
					msg += "     <ListDelType>ItemGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemInventoryAssembly</ListDelType>\n";
					msg += "     <ListDelType>ItemNonInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemOtherCharge</ListDelType>\n";
					msg += "     <ListDelType>ItemPayment</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTax</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTaxGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemService</ListDelType>\n";
					msg += "     <ListDelType>ItemSubtotal</ListDelType>\n";
					msg += "     <DeletedDateRangeFilter>\n";
					msg += "        <FromDeletedDate>" + request.getFromDate() + "</FromDeletedDate>\n"; 
					msg += "        <ToDeletedDate>" + request.getToDate() + "</ToDeletedDate>\n";
					msg += "     </DeletedDateRangeFilter>\n";							
				} else {
					msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"5.0\"?>\n";
					msg += "<QBXML>\n<QBXMLMsgsRq onError=\"continueOnError\">\n  <ListDeletedQueryRq>\n";
					msg += "     <ListDelType>Customer</ListDelType>\n";
					msg += "     <ListDelType>ItemDiscount</ListDelType>\n";
					msg += "     <ListDelType>ItemGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemInventoryAssembly</ListDelType>\n";
					msg += "     <ListDelType>ItemNonInventory</ListDelType>\n";
					msg += "     <ListDelType>ItemOtherCharge</ListDelType>\n";
					msg += "     <ListDelType>ItemPayment</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTax</ListDelType>\n";
					msg += "     <ListDelType>ItemSalesTaxGroup</ListDelType>\n";
					msg += "     <ListDelType>ItemService</ListDelType>\n";
					msg += "     <ListDelType>ItemSubtotal</ListDelType>\n";		
				}
					
				msg += "  </ListDeletedQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getEmployeesQBXML() {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <EmployeeQueryRq>\n    </EmployeeQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String getLiveAccountingInvoice(WebConnectorRequest request) {
				String msg = "";
				
				msg= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <InvoiceQueryRq requestID=\"" + request.requestId + "\">\n      <RefNumber>" + request.liveInvoiceInfo.getRefNumber() + "</RefNumber> \n    </InvoiceQueryRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String voidLiveAcountingInvoice(WebConnectorRequest request) {
				String msg = "";
				
				msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"11.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n    <TxnVoidRq>\n";
				msg += "      <!-- TxnVoidType may have one of the following values: ARRefundCreditCard, Bill, BillPaymentCheck, BillPaymentCreditCard, Charge, Check, CreditCardCharge, CreditCardCredit, CreditMemo, Deposit, InventoryAdjustment, Invoice, ItemReceipt, JournalEntry, SalesReceipt, VendorCredit -->";
				msg += "\n      <TxnVoidType>Invoice</TxnVoidType> <!-- required -->\n      <TxnID>" + request.liveInvoiceInfo.txnId + "</TxnID> <!-- required -->\n    </TxnVoidRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return msg;
			}
			
			String createLiveInvoice(WebConnectorRequest request) {
				String xml = "";
				
				core.getCompanySetup();
				
				StringBuilder newItemRequestsXML = new StringBuilder();
				// New-item requests go ahead of the invoice request in the same message set, so
				// the items exist before the invoice lines refer to them.
				qbHandler.addNewItems(request.liveInvoiceInfo.lineItems, newItemRequestsXML);	
				
				String deptClassRef = getGlDepartmentClassRef();
				
				Timestamp timeStampObject = new Timestamp(System.currentTimeMillis()); 
				String date = dateFormat.format(timeStampObject);
				
				// Invoice requests use the configured encoding, while the query requests are fixed
				// to utf-8.
				xml += "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n<?qbxml version=\"10.0\"?>\n<QBXML>\n  <QBXMLMsgsRq onError=\"continueOnError\">\n";
				xml += newItemRequestsXML.toString();
				// Every live invoice is booked to the CashSales customer.
				xml += "    <InvoiceAddRq requestID=\"" + request.requestId + "\">\n      <InvoiceAdd>\n        <CustomerRef>\n          <FullName>CashSales</FullName>\n        </CustomerRef>\n";
				if(!deptClassRef.isEmpty())
					xml += "         <ClassRef><ListID>" + deptClassRef + "</ListID></ClassRef>\n";
				xml += "        <TxnDate>" + date + "</TxnDate>\n";
				xml += "        <RefNumber>" + request.liveInvoiceInfo.getRefNumber() + "</RefNumber>\n";
				int count = request.liveInvoiceInfo.lineItems.size();
				for(int i = 0; i < count; i++) {
					LineItem li = (LineItem) request.liveInvoiceInfo.lineItems.get(i);
					setUnitOfMeasure(li);
					String itemDesc = li.itemDescription;
					itemDesc = itemDesc.replaceAll("&amp;", "&"); // Unescape first so existing entities are not escaped twice
					itemDesc = itemDesc.replaceAll("&", "&amp;"); // Escape for XML
					// Rate is always written as 0.00, so the invoice carries item quantities only
					// and adds no money to the account.
					xml += "        <InvoiceLineAdd>\n          <ItemRef>\n            <FullName>" + qbHandler.insertSpecial(li.itemName) + "</FullName>\n          </ItemRef>\n          <Desc>" + qbHandler.insertSpecial(itemDesc) + "</Desc>\n          <Quantity>" + li.quantity + "</Quantity>\n          <Rate>" + priceDecimalFormat.format(0.00) + "</Rate>\n" ;
					// A site is added only when one is configured and the line is a stock item.
					if(siteName != null && !siteName.isEmpty() && li.isStock) {
						xml += "          <InventorySiteRef>\n" + "<FullName>" + siteName + "</FullName>\n</InventorySiteRef>\n";
					}
					xml += "\t\t</InvoiceLineAdd>\n";
				}
				xml += "      </InvoiceAdd>\n    </InvoiceAddRq>\n  </QBXMLMsgsRq>\n</QBXML>";
				
				return xml;
			}
			
			/**
			 * Changes the line item in place. After the swap, itemId names the stocking item, so
			 * any later lookup by li.itemId in the same loop sees the stocking item, not the sold
			 * unit.
			 */
			void setUnitOfMeasure(LineItem li) {
				UnitOfMeasure uom = core.getUnitOfMeasure(li.itemId);
				// Skips a factor of zero or near zero, which would otherwise reduce the line
				// quantity to nothing.
				if(uom != null && !uom.code.isEmpty() && uom.quantity > 0.0001) {
					Item stockingItem = core.getItemByCode(uom.stockingItem);
					if(stockingItem != null) {
						li.itemId = stockingItem.code;
						if(stockingItem.name != null && !stockingItem.name.isEmpty())
							li.itemName = stockingItem.name;
						else
							li.itemName = stockingItem.code;
						// Converts to stocking units, e.g. 2 cases with a unit quantity of 12
						// become 24 of the stocking item.
						li.quantity = roundDoubleToFourPlaces(li.quantity * uom.quantity);
						li.itemDescription = stockingItem.description;
					}
				}
				
			}
			
			String editLiveInvoice(WebConnectorRequest request) {
				String xml = "";
				
				StringBuilder newItemRequestsXML = new StringBuilder();
				qbHandler.addNewItems(request.liveInvoiceInfo.lineItems, newItemRequestsXML);					
				String deptClassRef = getGlDepartmentClassRef();					
				xml = "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n<?qbxml version=\"10.0\"?>\n" +
						"<QBXML>\n" + "\t<QBXMLMsgsRq onError=\"continueOnError\">\n";
				xml += newItemRequestsXML.toString();
				// EditSequence must match the value QuickBooks currently holds for the invoice, or
				// the modify request is rejected.
				xml += "\t\t<InvoiceModRq requestID=\"" + request.requestId + "\">\n" + "\t\t\t<InvoiceMod>\n" +
						"\t\t\t\t<TxnID>" + request.liveInvoiceInfo.txnId + "</TxnID>\n" + "\t\t\t\t<EditSequence>" + request.liveInvoiceInfo.editSequence + "</EditSequence>\n";
				if(deptClassRef != null && !deptClassRef.isEmpty())
					xml += "\t\t\t\t\t<ClassRef><ListID>" + deptClassRef + "</ListID></ClassRef>\n";
				
				ArrayList invoiceItems = request.liveInvoiceInfo.lineItems;
				int count = invoiceItems.size();
				for(int i = 0; i < count; i++) {
					LineItem li = (LineItem) invoiceItems.get(i);
					setUnitOfMeasure(li);
					// A missing item falls back to the item coded ItemNotFound. That item must
					// exist, or item stays null and the accountingRef check below throws.
					Item item = core.getItemByCode(li.itemId);
					if(item == null) {
						item = core.getItemByCode("ItemNotFound");
					}
					String itemDesc = li.itemDescription;
					itemDesc = itemDesc.replaceAll("&amp;", "&"); // Unescape first so existing entities are not escaped twice
					itemDesc = itemDesc.replaceAll("&", "&amp;"); // Escape for XML
					String taxCode = "";
					// Only an explicit false gives the Non tax code. Every other line is sent as
					// Tax.
					if(li.taxable == false)
						taxCode = "Non";
					else
						taxCode = "Tax";					
					// A TxnLineID of -1 makes QuickBooks add each line as a new line.
					xml += "\t\t\t\t<InvoiceLineMod>\n" + "\t\t\t\t\t<TxnLineID>-1</TxnLineID>\n" + "\t\t\t\t\t<ItemRef>\n";
					// The QuickBooks ListID is preferred. The escaped name is used only when the
					// item has no accounting reference.
					if(item.accountingRef != null && !item.accountingRef.isEmpty())
						xml += "\t\t\t\t\t<ListID>" + item.accountingRef + "</ListID>\n";
					else
						xml += "\t\t\t\t<FullName>" + qbHandler.insertSpecial(li.itemName) + "</FullName>\n";
					xml += "\t\t\t\t\t</ItemRef>\n" + 
							"\t\t\t\t\t<Desc>" + qbHandler.insertSpecial(itemDesc) + "</Desc>\n" + 
							"\t\t\t\t\t<Quantity>" + li.quantity + "</Quantity>\n" + 
							"\t\t\t\t\t<Amount>" + priceDecimalFormat.format(0.00) + "</Amount>\n";
					if(siteName != null && !siteName.isEmpty() && li.isStock) {
						xml += "                              <InventorySiteRef>\n" + "<FullName>" + siteName + "</FullName>\n</InventorySiteRef>\n";
					}
					xml += "\t\t\t\t\t<SalesTaxCodeRef>\n" + 
							"\t\t\t\t\t\t<FullName>" + taxCode + "</FullName>\n" + 
							"\t\t\t\t\t</SalesTaxCodeRef>\n" + "\t\t\t\t\t<Other2></Other2>\n" + "                          </InvoiceLineMod>\n";
				}				
				xml += "\t\t\t</InvoiceMod>\n" + "\t\t</InvoiceModRq>\n" + "\t</QBXMLMsgsRq>\n" + "</QBXML>";
				
				return xml;
			}
			
			/**
			 * Adds to qbHandler.accounts in place and returns that same vector. A name seen again
			 * is added again, and remove drops only its first occurrence.
			 */
			private Vector getQbAccounts(String accountList) {
				Vector accounts = qbHandler.accounts;
				
				Vector accountsFromFile = Utility.getElementList("AccountRet", accountList); 
				int listSize = accountsFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) accountsFromFile.elementAt(i);
					String name = Utility.getElement("FullName", xml);
					accounts.add(name);
				}
				
				Vector accountRemovedFromFile = Utility.getElementList("ListDeletedRet", accountList); 
				listSize = accountRemovedFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) accountRemovedFromFile.elementAt(i);
					String name = Utility.getElement("FullName", xml);
					if(accounts.contains(name))
						accounts.remove(name);
				}
				
				return accounts;
			}
			
			String getGlDepartmentClassRef() {
				String deptClassRef = "";

				// Take QB Class Name from company setup
				String className = core.getCompanySetup().qbClassExports;
				// A class with no department mapping gives an empty string, so callers can test
				// with isEmpty.
				deptClassRef = (String) qbHandler.glDepartments.get(className);
				if(deptClassRef == null) {
					deptClassRef = "";
				}
				
				return deptClassRef;
			}
			
			/**
			 * Same in-place update as getQbAccounts, but keyed on Name instead of FullName.
			 */
			private Vector getQbOtherNames(String memList) {
				Vector otherNames = qbHandler.otherNames;
				
				Vector namesFromFile = Utility.getElementList("OtherNameRet", memList); 
				int listSize = namesFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) namesFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					otherNames.add(name);
				}
				
				Vector otherNamesRemovedFromFile = Utility.getElementList("ListDeletedRet", memList); 
				listSize = otherNamesRemovedFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) otherNamesRemovedFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					if(otherNames.contains(name))
						otherNames.remove(name);
				}
				
				return otherNames;
			}
			
			/**
			 * Only adds names to the shared list. Deleted entries are not removed here.
			 */
			private Vector getQbItemSalesTax(String memList) {
				Vector itemSalesTaxList = qbHandler.itemSalesTaxList;
				
				Vector namesFromFile = Utility.getElementList("ItemSalesTaxRet", memList); 
				int listSize = namesFromFile.size();
				for(int i = 0; i < listSize; i++) {
					String xml = (String) namesFromFile.elementAt(i);
					String name = Utility.getElement("Name", xml);
					itemSalesTaxList.add(name);
				}
				
				return itemSalesTaxList;
			}
						
			/**
			 * Customers are found by name but cleared only when their ListID also matches. Items
			 * are found by ListID alone.
			 */
			private void handleDeletedObjects(String deletedItemsXml) {
				// Clears the accounting references of customers and items deleted in QuickBooks
								
				Vector deletedAccounts = Utility.getElementList("ListDeletedRet", deletedItemsXml);
				int listSize = deletedAccounts.size();
				POSDataContainer customersList = new POSDataContainer();
				POSDataContainer itemsList = new POSDataContainer();					
				for(int i = 0; i < listSize; i++) {
					String deletedCust = (String) deletedAccounts.elementAt(i);
					String name = Utility.getElement("FullName", deletedCust);
					String listId = Utility.getElement("ListID", deletedCust);
					String listDelType = Utility.getElement("ListDelType", deletedCust);
					
					if(listDelType.equals("Customer")) {
						Customer c = core.getCustomerByCode(name);
						if(c != null && c.accountingRef != null && c.accountingRef.equals(listId)) {
							c.accountingRef = null;
							customersList.add(c);
						}
					} else if (listDelType.startsWith("Item")) {						
						Item item = null;
						// A failed item lookup is printed and that entry is skipped.
						try {
							item = core.getItemByAccountingRef(listId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(item != null) {
							item.accountingRef = null;
							item.changed = true;
							itemsList.add(item);
						}
					}
				}

				// Each list is saved in one batch, and an empty batch is not saved.
				if(customersList.size() > 0)
					core.saveAllCustomers(customersList);
				
				if(itemsList.size() > 0)
					core.saveAllItems(itemsList, true);
			}
			
			private class RequestTimeoutTask extends TimerTask {
				@Override
				public void run() {
					// The timeout email is sent only if the connection is still open when the
					// timer fires.
					if(connectionOpen) 
						sendEmail("CONNECTION_TIMEOUT_ERROR", "");
				}
				
			}
			
		}
		
	}
	
	class LiveInvoiceInfo {
		String txnId;
		String editSequence;
		int sequence;
		String till;
		ArrayList lineItems;
		
		/**
		 * Neither constructor sets lineItems. It must be assigned before createLiveInvoice or
		 * editLiveInvoice reads it.
		 */
		LiveInvoiceInfo(String till, int sequence) {
			this.txnId = "";
			this.till = till;
			this.sequence = sequence;
		}
		
		/**
		 * Sequence is taken from the XML, overriding the default of 1.
		 */
		LiveInvoiceInfo(String xml) {
			this.txnId = "";
			this.sequence = 1;
			this.till = Utility.getElement("Till", xml);
			this.txnId = Utility.getElement("TxnId", xml);
			this.editSequence = Utility.getElement("EditSequence", xml);
			this.sequence = Utility.getIntElement("Sequence", xml);
		}
		
		String getRefNumber() {
			// Joins till and sequence with no separator, e.g. till "T1" and sequence 42 give
			// "T142".
			return till + sequence;
		}
		
		/**
		 * The element names here must match the ones the XML constructor reads back: TxnId,
		 * EditSequence, Sequence and Till.
		 */
		String toXML() {
			String xml;
			xml = "        <LiveInvoiceInfo>\r\n";
			xml += "            <TxnId>" + txnId + "</TxnId>\r\n";
			xml += "            <EditSequence>" + editSequence + "</EditSequence>\r\n";
			xml += "            <Sequence>" + sequence + "</Sequence>\r\n";
			xml += "            <Till>" + till + "</Till>\r\n";
			xml += "        </LiveInvoiceInfo>\r\n";
			
			return xml;
		}
		
	}
	
	
	class ResponseStatus {
		public String requestID = "";
		/**
		 * -1 means no status code was parsed. With an empty or null response, statusOk stays
		 * false.
		 */
		public int statusCode = -1;
		public String statusSeverity = "";
		public String statusMessage = "";
		public String additionalInfo = "";
		public boolean statusOk = false;
		private Hashtable<String, String> params;
		
		public ResponseStatus(String response, String requestType) {
			params = new Hashtable<>();
			
			if(response != null && !response.isEmpty()) {
				String statusElement = requestType + "Rs";
				Vector allResponseStatus = getElementListWithParent(statusElement, response, new Vector());
				int size = allResponseStatus.size();
				for(int i = 0; i < size; i++) 					 {
					String statusData = (String) allResponseStatus.get(i);
					Utility.getElement(statusElement, statusData, params);
					requestID = getParam("requestID");
					
					try {
						String statusCodeStr = getParam("statusCode");
						if(!statusCodeStr.isEmpty())
							statusCode = Integer.valueOf(statusCodeStr);
					} catch (NumberFormatException n) {
						output(requestType, "Error", "", "Could not parse qb response status code. " + n.getMessage(), n);
					}
					
					statusSeverity = getParam("statusSeverity");	
					statusMessage = getParam("statusMessage");	
					
					// Codes above 500 or below 0 fail, except for InvoiceQuery, which is always
					// treated as OK. A code of exactly 500 passes here but still triggers the dump
					// below.
					if((statusCode > 500 || statusCode < 0) && !requestType.equals("InvoiceQuery")) {
						statusOk = false;
					} else {
						statusOk = true;
					}
					
					// Stops at the first failing status, so the fields describe that status. If
					// none fails, they describe the last one.
					if(!statusOk)
						break;
				}				
			}			
			
			// zenverelPath is joined to the file name directly, so it must end with a path
			// separator.
			if(statusCode >= 500) {
				try {
					Utility.writeXml(zenverelPath + "qbXML-last-error-response.xml", response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private String getParam(String key) {				
			String val = params.get(key);
			if(val != null) {
				// Strips the quotes around attribute values before unescaping.
				val = val.replaceAll("\"", "");
				return removeExcapeChars(val);
			} else {
				return "";
			}
		}
		
		@Override
		public String toString() {
			return "statusCode: " + statusCode + " statusSeverity: " + statusSeverity + " statusMessage: " + statusMessage;
		}
		
	}


}
