package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.SageAuth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase {
	
    private String siteName;
    
    ServerCore core = null;
    private IntegratorStatusLogger statusLogger;
    private VallaNorLogger logger;
    
    private CompanySetupInfo companyInfo;
    private String countryCode = "";
    private String cashCustomerId = "";
    private boolean importingInventory = false;
    private boolean importingCustomers = false;
    private boolean importingEmployees = false;
    private boolean exportingSales = false;
    
    private boolean exportingItems = false;
    private boolean exportingTimes = false;
    private boolean refreshingItemsTable = false;
 

    private SageAuth sageAuth; 
    private String companyRef;
    private String locationRef;
    private String currencyRef;
    private String invoiceTypeRef;
    private String creditNoteTypeRef;
    private String invoiceDimensionTypeRef;
    private String creditNoteDimensionTypeRef;
    private String customerDimensionTypeRef;
    private String cashSalesCustomerDimensionRef;
    private String bankAccountDimensionTypeRef;
    private String paymentTypeDimensionRef;
    private String paymentAdjustmentTypeDimensionRef;
    private String customerReceiptJournalTypeRef;
    private String customerRefundJournalTypeRef;
    
    private boolean debug = false;

    public String sendSageRequest(String requestBody) {
        String fullResponse = "";
    	try {
    		this.output("");
        	// requestBody is appended to the versioned REST path as given. The caller must supply
        	// an already encoded path and query.
        	String urlString = this.sageAuth.getSageInstanceUrl() + "/services/data/v39.0/" + requestBody;
            URL url = new URL(urlString);
            this.output("URL to Sage:" + url);
            
            // SSLContext.setDefault changes the default context for every later TLS connection in
            // the JVM, not only this one.
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2"); 
            SSLContext.setDefault(sslcontext);
                      
            sslcontext.init(null, null, null); 
           
            SSLSocketFactory socketFactory = sslcontext.getSocketFactory(); 
            
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(socketFactory);
            connection.setRequestMethod("GET");
            // Responses are requested as XML, because callers pull values out with
            // Utility.getElement by element name.
            connection.setRequestProperty("Accept", "application/xml");
            connection.setRequestProperty("Content-Type", "application/json");     
            connection.setRequestProperty("Authorization", "Bearer " + this.sageAuth.token);  
            connection.setDoOutput(true); 
            
            StringBuilder response = new StringBuilder();
            // Any status other than 200 only logs the error body, so fullResponse stays empty.
            // Callers treat an empty string as "no data", whether the cause was an HTTP error or
            // an exception.
            if (connection.getResponseCode() == 200) {       
	            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
	            String responseLine;
	            while ((responseLine = in.readLine()) != null) {
	               response.append(responseLine + "\n");
	            }     
	            in.close();
	            fullResponse = response.toString();
	            this.output("Request Response from Sage:" + response.toString());
            } else {
            	this.output("" + connection.getResponseMessage());
            	BufferedReader ein = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                String line;
                while ((line = ein.readLine()) != null) {
                   response.append(line + "\n");
                }            	
                ein.close();
                this.output("" + response.toString());
            }
         
        } catch (Exception e) {               
            e.printStackTrace();
        } 
    	return fullResponse;
    }

    /**
     * Every message goes to stdout and the integrator log. It is also sent to core.input only in
     * debug mode.
     */
    public void output(String message) {
        System.out.println(message);
        this.logger.log(message);
        if (debug) {
            this.core.input(message);
        }
    }
    
    /**
     * True while any import, export or refresh flag is set.
     */
    public boolean checkExistingRequest() {
    	return this.importingInventory || this.importingCustomers || this.importingEmployees || this.exportingSales 
    		  || this.exportingItems || this.exportingTimes || this.refreshingItemsTable;
    }

    /**
     * Clears only the three import flags and exportingSales. The items, times and refresh flags
     * keep their values.
     */
    public void importReset() {
        this.importingInventory = false;
        this.importingCustomers = false;
        this.importingEmployees = false;
        this.exportingSales = false;
    }
    
    /**
     * Expects an exception that has a message, since getMessage is used without a null check.
     * Authentication failures are logged and shown to the user. Every other exception goes to
     * core.raiseException.
     */
    public void handleException(Exception e) {
		String message = e.getMessage();
	    if (message.contains("ApplicationAuthenticationFailed") || 
	    	message.contains("ERROR CODE:3200")) {
	    	this.logger.log(this.core.getLiteral("Sage Live Authentication Failed - Please Reconnect with Sage Live using ZenveRel Management"));
	        this.core.input(this.core.getLiteral("Sage Live Authentication Failed - Please Reconnect with Sage Live using ZenveRel Management"));
	    } else {
	        this.core.raiseException(e);
	    }
    }

    public boolean importInventory() {
        System.out.println("requesting inventory");
        this.logger.log("Requesting inventory"); 
        
        // The flag keeps a second inventory import from starting while one is running. It is set
        // before the credential and expiration checks.
        if (this.importingInventory)
            return false;   // already running
              
        this.importingInventory = true;
        
        this.getSageAuth();
        if (this.sageAuth != null) {
        	// If the expiration check fails, no import thread starts and false is returned.
        	boolean expiration = this.checkSageAuthExpiration();
        	if (!expiration) {
        		return false;
        	}
        	ImportInventoryThread importThread = new ImportInventoryThread();
        	importThread.start(); 
        	return true;
        } else {
            this.core.input(this.core.getLiteral("ZenveRelSageLiveIntegrator - Unable to obtain SageAuth Credentials"));
            this.statusLogger.log(this.core.getLiteral("ImportInventory"), "Failed", this.core.getLiteral("Unable to obtain SageAuth Credentials, import aborted..."));
        	return false;
        }
    }
    
    /**
     * Returns a map from product code to a six-slot Vector of prices. On an exception the map
     * built so far is returned.
     */
    private Hashtable parsePriceLevels(String inventoryRecord) {
        Hashtable priceLevels = new Hashtable();
        try {
        	Vector priceBooks = getSageElementList("records type=\"Pricebook2\"", inventoryRecord, true, "PricebookEntries");
            if (!priceBooks.isEmpty()) {
            	int priceBookCount = priceBooks.size();
            	for (int i = 0; i < priceBookCount; i++) {
	                String priceBook = (String)priceBooks.get(i);
	                String name = Utility.getElement("Name", priceBook);
	                
	                // the "(n)" suffix of the price book name selects the price level, cost goes last
	                int priceLevel;
	                // The "(n)" marker maps to slot n-1 and "Cost" to slot 5. Example: "Retail
	                // (3)" fills slot 2. indexOf must be above 0, so a name that starts with the
	                // marker matches nothing and falls to slot 0. When a name holds several
	                // markers, the first test that matches wins.
	                if (name.indexOf("(1)") > 0) {
	                	priceLevel = 0;
	                } else if (name.indexOf("(2)") > 0) {
	                	priceLevel = 1;
	                } else if (name.indexOf("(3)") > 0) {
	                	priceLevel = 2;
	                } else if (name.indexOf("(4)") > 0) {
	                	priceLevel = 3;
	                } else if (name.indexOf("(5)") > 0) {
	                	priceLevel = 4;
	                } else if (name.contains("Cost")) {
	                	priceLevel = 5;
	                } else {
	                	priceLevel = 0;
	                }
	                
	            	Vector entryElements = getSageElementList("records type=\"PricebookEntry\"", priceBook);
	            	int entryElementCount = entryElements.size();
	            	for (int j = 0; j < entryElementCount; j++) {
		                String entryElement = (String)entryElements.get(j);
		                String productCode = Utility.getElement("ProductCode", entryElement);
		                if (!productCode.isEmpty()) {
			                double unitPrice = Utility.getDoubleElement("UnitPrice", entryElement);
			                Vector unitPrices = (Vector)priceLevels.get(productCode);
			                if (unitPrices == null) {
			                	// Six slots hold levels 1 to 5 plus cost, and every slot starts at
			                	// zero. A product missing from a book therefore reads as a price
			                	// of 0 at that level, not as absent.
			                	unitPrices = new Vector(6);
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                	unitPrices.add(new Double(0));
			                }
			                // When the same product code appears twice for one level, the later
			                // entry overwrites the earlier one.
			                unitPrices.set(priceLevel, unitPrice);
			                priceLevels.put(productCode, unitPrices);
		                }
		            }	
            	}
            }
        } catch (Exception e) {
            handleException(e);
        }
        return priceLevels;
    }
    
    /**
     * Returns price book Ids keyed by "PriceBook1" to "PriceBook5", "Cost" or "Standard".
     */
    private Hashtable getPriceBooks() {
        // get the list of pricebooks and their ref numbers, price levels are determined by the keys
        Hashtable results = new Hashtable();
        
    	String response = "";
    	try {
	        String query = "SELECT Name, Id from Pricebook2";
	       
	        response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        // An empty response, including one from a failed query, yields an empty map.
        if (response.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Price Books Exported from Sage"));
            return results;
        }       
        
        try {    
	        Vector records = getSageElementList("records type=\"Pricebook2\"", response);
	        if (!records.isEmpty()) {
	            int priceBookCount = records.size();
	            for (int i = 0; i < priceBookCount; i++) {
	                String pricebook = (String)records.get(i);
	
	                String name = Utility.getElement("Name", pricebook);
	                String priceBookRef = Utility.getElement("Id", pricebook);
	               
	                int priceBookLevel = -1;
	                // These levels are 1-based and become the keys "PriceBook1" to "PriceBook5".
	                // parsePriceLevels uses 0-based slots for the same markers. Any book with no
	                // marker and no "Cost" in its name is stored as "Standard", so a later such
	                // book replaces an earlier one.
	                if (name.indexOf("(1)") > 0) {
	                	priceBookLevel = 1;
	                } else if (name.indexOf("(2)") > 0) {
	                	priceBookLevel = 2;
	                } else if (name.indexOf("(3)") > 0) {
	                	priceBookLevel = 3;
	                } else if (name.indexOf("(4)") > 0) {
	                	priceBookLevel = 4;
	                } else if (name.indexOf("(5)") > 0) {
	                	priceBookLevel = 5;
	                } 
	                
	                if (priceBookLevel > 0) {
	                	results.put("PriceBook" + priceBookLevel, priceBookRef);
	                } else if (name.contains("Cost")) {
	                	// add cost pricebook lookup	                
		                results.put("Cost", priceBookRef);
	                } else {
		                results.put("Standard", priceBookRef);	                	
	                }
	            }
	        } 
        } catch (Exception e) {
            handleException(e);
        }
        return results;
    }

    
    private void setCompanyRef(String locationCode) {
        // without a name the first company found is used
    	String response = "";
    	// Both refs are cleared first, so a failed lookup leaves them empty rather than holding a
    	// previous company's values.
    	companyRef = "";
    	currencyRef = "";
        
        String query = "Select Id, s2cor__Base_Currency__c from s2cor__Sage_COR_Company__c";
    	// With no location code the query has no WHERE clause and matches every company.
    	if (locationCode != null && !locationCode.isEmpty()) {
    		query += " WHERE NAME = '" + escapeSoqlValue(locationCode) + "'";
    	}
    	try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        if (!response.isEmpty()) {
	        companyRef = Utility.getElement("Id", response);
	        currencyRef = Utility.getElement("s2cor__Base_Currency__c", response);
        }
        if (companyRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Company Reference Found in Sage, Unable to Export Sales"));
        }
    }

    private void setLocationRef(String locationCode) {
    	String response = "";
    	locationRef = "";
    	
        // locationCode should be non-empty. A null value is concatenated as the text null inside
        // the quotes.
        String query = "Select Id from s2cor__Sage_STK_Location__c WHERE NAME = '" + escapeSoqlValue(locationCode) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
        } 
        if (!response.isEmpty()) {
            locationRef = Utility.getElement("Id", response);
        }
        if (locationRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Location Reference Found in Sage, Unable to Export Sales"));
        }
    }
    
    private String getInvoiceDimensionRef(String invoiceRef) {
    	String invoiceDimensionRef = "";
    	
    	String number = "";
    	String response = "";
    	// Two-step lookup: the trade document's number first, then the tag with that name under
    	// the SalesInvoiceNumber dimension. An empty string is returned when either step finds
    	// nothing.
    	String query = "Select s2cor__Document_Number__c from s2cor__Sage_INV_Trade_Document__c WHERE Id = '" + escapeSoqlValue(invoiceRef) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            number = Utility.getElement("s2cor__Document_Number__c", response);
        }
        if (number.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Reference Found in Sage, Unable to Export Sales"));
            return "";
        }
        
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(number) + "' AND s2cor__Dimension_UID__c = 'SalesInvoiceNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
        	invoiceDimensionRef = Utility.getElement("Id", response);
        }
    	return invoiceDimensionRef;
    }

    private String getCreditNoteDimensionRef(String invoiceRef) {
    	String creditNoteDimensionRef = "";
    	String number = "";
    	String response = "";
    	// Same two-step lookup as getInvoiceDimensionRef, but the tag is matched under the
    	// CreditNoteNumber dimension.
    	String query = "Select s2cor__Document_Number__c from s2cor__Sage_INV_Trade_Document__c WHERE Id = '" + escapeSoqlValue(invoiceRef) + "'";
       
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            number = Utility.getElement("s2cor__Document_Number__c", response);
        }
        if (number.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Reference Found in Sage, Unable to Export Sales"));
            return "";
        }
        
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(number) + "' AND s2cor__Dimension_UID__c = 'CreditNoteNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
        	creditNoteDimensionRef = Utility.getElement("Id", response);
        }
    	return creditNoteDimensionRef;
    }

    private String getCustomerDimensionRef(String customerRef) {
    	String customerDimensionRef = "";
    	String name = "";
    	// customerRef must not be null, since compareTo would throw. The cash customer's tag is
    	// reused once cached, but it is only cached below when the account name contains
    	// "CashSales".
    	if (customerRef.compareTo(cashCustomerId) == 0) {
    		// get the cash customer dimension
    		if (cashSalesCustomerDimensionRef != null && !cashSalesCustomerDimensionRef.isEmpty()) {
    			return cashSalesCustomerDimensionRef;
    		}
    	}
    	String response = "";
	   
    	String query = "Select name from Account WHERE Id = '" + escapeSoqlValue(customerRef) + "'";      
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());  
    		response = "";
        } 
        if (!response.isEmpty()) {
            name = Utility.getElement("Name", response);
        }
    
    	// The customer tag is found by account name, so two accounts with the same name resolve to
    	// the same tag.
    	query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE name = '" + escapeSoqlValue(name) + "' AND s2cor__Dimension_UID__c = 'Customer'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());
    		response = "";
        } 
        if (!response.isEmpty()) {
        	customerDimensionRef = Utility.getElement("Id", response);
        }
        if (name.contains("CashSales")) {
        	this.cashSalesCustomerDimensionRef = customerDimensionRef; 
        }
    	return customerDimensionRef;
    }


    /**
     * Returns an empty string when no BankAccount tag has the given name.
     */
    private String getBankAccountDimensionRef(String bankAccountName) {
    	String accountDimensionRef = "";
    	String response = "";
    	String query = "Select Id from  s2cor__Sage_ACC_Tag__c WHERE s2cor__Dimension_UID__c = 'BankAccount' and Name = '" + escapeSoqlValue(bankAccountName) + "'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
    		core.input(e.toString());
        } 
        if (!response.isEmpty()) {
        	accountDimensionRef = Utility.getElement("Id", response);
        }
    	return accountDimensionRef;
    	
    }
    
    private boolean getSageSetupInfo() {
    	// check for export to Sage Live
    	boolean result = this.checkSageSetupComplete();
    	if (!result) {
    		return false;
    	} 
    	
    	String response = "";
    	
        // Each lookup below only assigns its field when the response is non-empty, so a failed
        // query keeps whatever value the field already had. Missing refs are reported but do not
        // stop setup. The method returns true whenever checkSageSetupComplete passed.
        String query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'SalesInvoice_TD'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.invoiceTypeRef = Utility.getElement("Id", response);
        }
        if (this.invoiceTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_INV_Trade_Document_Type__c WHERE s2cor__UID__c = 'SalesCreditNote_TD'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.creditNoteTypeRef = Utility.getElement("Id", response);
        }
        if (this.creditNoteTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Credit Memo Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'SalesInvoiceNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.invoiceDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.invoiceDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Invoice Dimension Type Reference Found in Sage, Unable to Export Sales"));
        } 
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'CreditNoteNumber'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.creditNoteDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.creditNoteDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Credit Note Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'Customer'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'BankAccount'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.bankAccountDimensionTypeRef = Utility.getElement("Id", response);
        }
        if (this.bankAccountDimensionTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Bank Account Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'CustomerReceiptType'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.paymentTypeDimensionRef = Utility.getElement("Id", response);
        }
        if (this.paymentTypeDimensionRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Dimension__c WHERE s2cor__UID__c = 'PaymentAdjustmentType'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.paymentAdjustmentTypeDimensionRef = Utility.getElement("Id", response);
        }
        if (this.paymentAdjustmentTypeDimensionRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Payment Adjustment Dimension Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Journal_Type__c WHERE Name = 'Customer Receipts'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerReceiptJournalTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerReceiptJournalTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Receipt Journal Type Reference Found in Sage, Unable to Export Sales"));
        }
        
        query = "Select Id from s2cor__Sage_ACC_Journal_Type__c WHERE Name = 'Customer Refunds'";
        try {
            response = sendSageQuery(query);
    	} catch (Exception e) {
            this.core.input(e.toString());
            response = "";
        } 
        if (!response.isEmpty()) {
            this.customerRefundJournalTypeRef = Utility.getElement("Id", response);
        }
        if (this.customerRefundJournalTypeRef.isEmpty()) {
            this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Customer Refund Journal Type Reference Found in Sage, Unable to Export Sales"));
        }

        if (companyInfo != null) {
        	this.countryCode = companyInfo.country;
    		// The location ref is looked up only when a location code is configured.
    		if (companyInfo.qbClassExports != null && !companyInfo.qbClassExports.isEmpty()) {
    			// set the location ref
    			setLocationRef(companyInfo.qbClassExports);
    		}
    		// A site name that is already set is kept. The company setup value is used only when
    		// none is present.
    		if (this.siteName == null || siteName.isEmpty()) {
    			setSiteName(companyInfo.siteName);
    		}
    	}
        return true;
    }    

    // escapes a value placed between single quotes in a SOQL query
    private static String escapeSoqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be escaped before quotes, otherwise the backslash added in front of
        // each quote would itself be doubled. Example: O'Brien becomes O\'Brien, and a\b becomes
        // a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
