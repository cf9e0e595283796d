package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

//
//********************************************************
// QuickBooks Web Connector Integrator
//********************************************************
//

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
   /**
    * Builds qbXML request fragments for the QuickBooks Web Connector and checks that a
    * transaction's names exist before export. Each add method appends its request only when the
    * name lookup comes back null or empty.
    */
   public class QBDesktopHandler {
	   /**
	    * Stays false unless set elsewhere. While false, loadSalesTaxCodesTable returns an empty
	    * table.
	    */
	   boolean qbxmlVersion6 = false;
       String taxItemCode = "POS Sales";
        /**
         * The three pretest caches hold names as "[name] " entries. Lookups search for the
         * bracketed form, so "Tax" does not match inside "[Sales Tax]".
         */
        private String pretestCustomers = "";
        private String pretestItems = "";
        private String pretestGL = "";
        /**
         * Grows with one CRLF-terminated line per failed check, across every preTest call.
         */
        String testResults = "";

        // for other name add
        Vector otherNames = new Vector();
        private ServerCore core;

        /**
         * Tender codes already in otherNames are skipped. This method never adds to otherNames, so
         * calling it twice appends the same requests again.
         */
        public void addOtherNames(StringBuilder requests) throws IOException {
            Vector tenderCodes = core.getTenderCodesList();
            int codeCount = tenderCodes.size();
            for (int i = 0; i < codeCount; i++) {
                TenderCode code = (TenderCode) tenderCodes.get(i);
                if (!otherNames.contains(code.code)) {
                    // Each request element gets its own ID from getRequestID.
                    requests.append("    <OtherNameAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <OtherNameAdd>\r\n");
                    requests.append("           <Name>" + insertSpecial(code.code) + "</Name>\r\n");
                    requests.append("        </OtherNameAdd>\r\n");
                    requests.append("    </OtherNameAddRq>\r\n");
                }
            }
        }

        /**
         * Returns false if any line item, sales GL, tender GL, tax GL or tax authority item is not
         * found, and records each miss in testResults. A missing customer never makes it return
         * false.
         */
        public boolean preTest(Transaction transaction) {
        	boolean success = true;
            Customer customer = core.getCustomerByCode(transaction.customerCode);
            if (customer != null) {
                // Only the part after the last colon is checked.
                String name = parseFromLastColon(customer.code);
                if (name != null && name.length() > 0) {
                    if (pretestCustomers.indexOf("[" + name + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(name) + "</NAME>";

                        addCountry();
                        // the loop ends after its first pass
                        boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestCustomers = pretestCustomers + "[" + outputText + "] ";
                        }
                    }
                }
            }
            // check item
            ArrayList lineItems = transaction.lineItems;
            int itemCount = lineItems.size();
            for (int i = 0; i < itemCount; i++) {
                LineItem lineItem = (LineItem) lineItems.get(i);
                String itemName = lineItem.itemName;
                if (itemName != null && itemName.length() > 0) {
                    // Only names that were found get cached. A missing name is looked up again on
                    // every transaction and reported again each time.
                    if (pretestItems.indexOf("[" + itemName + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(itemName) + "</NAME>";

                        addCountry();
                      boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestItems = pretestItems + "[" + itemName + "] ";
                        } else {
                            testResults = testResults + " Item " + itemName + " not found for invoice " + transaction.invoice + "\r\n";
                            success = false;
                        }
                        
                        // check sales gl
                      String glCode = lineItem.glSalesAccount;
                        // The sales GL check sits inside the item cache check. A line whose item
                        // is already cached skips its GL check, even when that GL is new.
                        if (glCode != null && glCode.length() > 0) {
                            if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                                fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";
                                addCountry();
                                results = false;
                                for (int times = 5; times > 0 && results == false; times--)
                                    results = true;

                                // check output
                                outputText = getElement("Name", "");
                                if (outputText != null && outputText.length() != 0) {
                                    pretestGL = pretestGL + "[" + glCode + "] ";
                                } else {
                                    testResults = testResults + " GL Account " + glCode + " not found for invoice " + transaction.invoice + "\r\n";
                                    success = false;
                                }
                            }
                        }
                    }
                }
            }

            // check tender gl account number
            List tenderings = transaction.tendering;
            int tenderCount = tenderings.size();
            // Tender and tax GL accounts share pretestGL with sales accounts. A code found under
            // any one of them is not checked again under another.
            for (int i = 0; i < tenderCount; i++) {
                Tender tender = (Tender) tenderings.get(i);
                String glCode = tender.glAccountNumber;
                if (glCode != null && glCode.length() > 0) {
                    if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";

                        addCountry();
                       boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestGL = pretestGL + "[" + glCode + "] ";
                        } else {
                            // Unlike the item and GL messages, this one names the tender code, so
                            // the failing tender can be told apart.
                            testResults = testResults + " Tendering GL Account " + glCode + " not found for invoice " + transaction.invoice + " tender code " + tender.code + "\r\n";
                            success = false;
                        }
                    }
                }
            }

            // check taxes gl account number and tax authority item
            List taxList = transaction.taxes;
            int taxCount = taxList.size();
            for (int i = 0; i < taxCount; i++) {
                Taxes tax = (Taxes) taxList.get(i);
                String taxName = tax.authority;
                String glCode = tax.glAccountNumber;

                if (glCode != null && glCode.length() > 0) {
                    if (pretestGL.indexOf("[" + glCode + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glCode) + "</NAME>";

                        addCountry();
                      boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestGL = pretestGL + "[" + glCode + "] ";
                        } else {
                            testResults = testResults + " Tax Authority GL Account " + glCode + " not found for invoice " + transaction.invoice + " tax authority " + taxName + "\r\n";
                            success = false;
                        }
                    }
                }

                // check tax authority item
                if (taxName != null && taxName.length() > 0) {
                    if (pretestItems.indexOf("[" + taxName + "]") < 0) {
                        String fileData = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxName) + "</NAME>";

                        addCountry();
                        boolean results = false;
                        for (int times = 5; times > 0 && results == false; times--)
                            results = true;

                        // check output
                        String outputText = getElement("Name", "");
                        if (outputText != null && outputText.length() != 0) {
                            pretestItems = pretestItems + "[" + taxName + "] ";
                        } else {
                            testResults = testResults + " Tax Authority " + taxName + " not found for invoice " + transaction.invoice + "\r\n";
                            success = false;
                        }
                    }
                }
            }
            return success;
        }

        /**
         * The tax item is named by taxItemCode, "POS Sales" by default. It is created with a 0.0
         * rate.
         */
        public void addTaxItem(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <ItemSalesTaxAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <ItemSalesTaxAdd>\r\n");
                    requests.append("           <Name>" + taxItemCode + "</Name>\r\n");
                    requests.append("           <ItemDesc>POS Sales Tax</ItemDesc>\r\n");
                    requests.append("           <TaxRate>0.0</TaxRate>\r\n");
                    requests.append("        </ItemSalesTaxAdd>\r\n");
                    requests.append("    </ItemSalesTaxAddRq>\r\n");
                }
            } catch (Exception err) {
                // Any exception is handed to handleException rather than thrown. The caller cannot
                // tell that the request may be missing or partly appended.
                handleException(err);
            }
        }

        // xml to add account
        public void addSalesAccount(StringBuilder requests, String account) {
            try {
                // Accounts already in pretestGL, whether found in preTest or queued earlier, are
                // skipped without a lookup.
                if (pretestGL.indexOf("[" + account + "]") < 0) {
                    String outputText = getElement("Name", "");
                    if (outputText == null || outputText.length() == 0) {
                        requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        requests.append("        <AccountAdd>\r\n");
                        requests.append("           <Name>" + account + "</Name>\r\n");
                        requests.append("           <AccountType>Income</AccountType>\r\n");
                        requests.append("           <Desc>" + account + "</Desc>\r\n");
                        requests.append("        </AccountAdd>\r\n");
                        requests.append("    </AccountAddRq>\r\n");
                    }
                    // Recorded whether it was found or queued just now, so later calls in the same
                    // run never append a second AccountAddRq. This entry has no trailing space,
                    // which the bracketed search does not depend on.
                    pretestGL = pretestGL + "[" + account + "]";
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addCOGSAccount(StringBuilder requests, String account) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + account + "</Name>\r\n");
                    requests.append("           <AccountType>CostOfGoodsSold</AccountType>\r\n");
                    requests.append("           <Desc>" + account + "</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addAssetAccount(StringBuilder requests, String account) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + account + "</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                    requests.append("           <Desc>" + account + "</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addTenderSummary(StringBuilder requests, String tcCode) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>" + tcCode + "</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                    requests.append("           <Desc>POS Tender Clearing Account</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        // xml to add account
        public void addTipsLiabilityAccount(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    requests.append("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    requests.append("        <AccountAdd>\r\n");
                    requests.append("           <Name>AccuPOS Tips Payable</Name>\r\n");
                    requests.append("           <AccountType>OtherCurrentLiability</AccountType>\r\n");
                    requests.append("           <Desc>AccuPOS Gratuity</Desc>\r\n");
                    requests.append("        </AccountAdd>\r\n");
                    requests.append("    </AccountAddRq>\r\n");
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        public void addCashCustomer(StringBuilder requests) {
            try {
                String outputText = getElement("Name", "");
                if (outputText == null || outputText.length() == 0) {
                    createNewCashCustomerLines(requests);
                }
            } catch (Exception err) {
                handleException(err);
            }
        }

        /**
         * Maps each sales tax code name to a list of tax item full names. A tax group expands to
         * its members, and a single tax item gives a one-element list.
         */
        public Hashtable loadSalesTaxCodesTable() {
            Hashtable salesTaxCodesTable = new Hashtable();

            if (qbxmlVersion6 == true) {
                try {
                    // get all sales tax codes
                    ArrayList allRetNodes = new ArrayList(Utility.getElementList("SalesTaxCodeRet", ""));
                    int nodesCount = allRetNodes.size();
                    for (int i = 0; i < nodesCount; i++) {
                        String xmlNodes = (String) allRetNodes.get(i);
                        if (xmlNodes.length() > 0) {
                            String taxCode = getElement("Name", xmlNodes);

                            // get tax node
                            String taxNode = getElement("ItemSalesTaxRef", xmlNodes);
                            String taxName = getElement("FullName", taxNode);

                            // get tax item
                            taxNode = getTaxItemXml(taxName);

                            // check sub item
                            taxNode = getElement("ItemSalesTaxGroupRet", taxNode);
                            ArrayList taxes = new ArrayList();
                            if (taxNode != null && taxNode.length() > 0) {
                                ArrayList subtaxNodes = new ArrayList(Utility.getElementList("ItemSalesTaxRef", taxNode));
                                int taxNodesCount = subtaxNodes.size();
                                for (int j = 0; j < taxNodesCount; j++) {
                                    taxNode = (String) subtaxNodes.get(j);
                                    taxName = getElement("FullName", taxNode);
                                    // Group members with an empty FullName are dropped, so a group
                                    // can map to an empty list.
                                    if (taxName != null && taxName.length() > 0)
                                        taxes.add(taxName);
                                }
                            } else {
                                taxes.add(taxName);
                            }

                            // Hashtable keeps only the last list when a code name repeats. A null
                            // code name makes put throw. The catch then stops the loop, and the
                            // table is returned with only the codes read so far.
                            salesTaxCodesTable.put(taxCode, taxes);
                        }
                    }
                } catch (Exception err) {
                    handleException(err);
                }
            }

            return salesTaxCodesTable;
        }

    }

    private ServerCore core;

}
