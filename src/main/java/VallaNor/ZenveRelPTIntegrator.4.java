package VallaNor;

import QuasaRen.AdjustmentSession;
import QuasaRen.InventoryItem;
import QuasaRen.ReceivingSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Till;
import QuasaLix.Transaction;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;
    private boolean debug = false;
    /**
     * This formatter is shared by the export methods. SimpleDateFormat is not thread-safe, so
     * those methods must not run concurrently on one instance.
     */
    private SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MM/dd/yy");
    private String site = "";

        public class PtHandler{
        private String customerCodes, testResults;
        private boolean pretest;
        
        public String defaultItemSalesAccount; // the account to sell stock items by default
        public Hashtable purchaseOrdersList = null;
        /**
         * Holds the till of the last transaction handled by exportSales. The next export reads it
         * before resetting it.
         */
        String till = null;
        long sequence = 0;
        private StringBuilder salesExportErrors = new StringBuilder();      
        public String inventoryAdjustmentsGlAccount = "";
         
        class PurchaseOrder {
            String poNumber;
            ArrayList lines = null;
            public PurchaseOrder(String number) {
                poNumber = number;
                lines = new ArrayList();
            }
            public void addLine(String itemCode, int line) {
                lines.add(new PurchaseOrderLine(itemCode, line));
            }
            /**
             * Returns -1 when no line matches; otherwise it returns the stored line number, not
             * the list position. Matching depends on PurchaseOrderLine equality.
             */
            public int getLineNumber(String itemCode) {
                int index = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
                int line = index;
                if (index > -1) {
                    PurchaseOrderLine poLine = (PurchaseOrderLine) lines.get(index);
                    if (poLine != null) {
                        line = poLine.line;
                    }
                }
                return line;
            }
            /**
             * Two orders are equal only when the candidate's class is exactly PurchaseOrder and
             * the numbers match ignoring case. A subclass instance never compares equal.
             */
            public boolean equals(Object candidate) {
                return (candidate.getClass() == PurchaseOrder.class &&
                    poNumber.compareToIgnoreCase(((PurchaseOrder)candidate).poNumber) == 0);
            }
        }
        
        public class TenderNode {
            public String code, glAccount, description;
            public GregorianCalendar date;
            public double total;
            
            public TenderNode(GregorianCalendar transaction, String paymentCode, double amount, 
                String account, String label) {
                code = paymentCode;
                total = amount;
                glAccount = account;
                date = transaction;
                description = label;
            }
            /**
             * This overloads rather than overrides equals(Object), so List.indexOf, contains and
             * Hashtable lookups never call it. Only a call whose argument has the static type
             * TenderNode does. Nodes match on code, description and GL account ignoring case, and
             * on the same calendar year and day; the time of day is ignored.
             */
            public boolean equals(TenderNode candidate) {
                boolean result = false;
                if (candidate != null && candidate.code != null && this.code != null) {
                    if (candidate.glAccount != null && this.glAccount != null &&
                        candidate.date != null && this.date != null && 
                        candidate.code.compareToIgnoreCase(this.code) == 0 &&
                        candidate.description.compareToIgnoreCase(this.description) == 0 &&
                        candidate.glAccount.compareToIgnoreCase(this.glAccount) == 0 &&
                        candidate.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) &&
                        candidate.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR)) {
                        result = true;
                    }
                }
                return result;
            }
            /**
             * Merging adds the totals only; this node keeps its own code, account, date and
             * description.
             */
            public void add(TenderNode anotherNode) {
                this.total += anotherNode.total;
            }
        }
        /**
         * Parses CSV whose first row holds column names. Each later row is one employee, and
         * columns are looked up by header name for every row.
         */
        public void getEmployees(String data) {
        // Import employees from peachTree
            CSVFileParser parser = new CSVFileParser();
            ArrayList bigList = new ArrayList();
            ArrayList lines = null, recordList = null, fields = null;
            String employeeId="", altEmployeeId="", inactive="", value="", type="";
            int count = 0, element = 0, index = -1;
            
            try {
                lines = parser.parse(data);
            } catch (Exception e) {
                handleException(e);
            }
            count = lines.size();
            if (count > 0) {
                recordList = (ArrayList) lines.get(element);
                for (int i = 1; i < count; i++) {
                    fields = (ArrayList) lines.get(i);
                    Employee employee = new Employee();
                // Find employee base index
                    index = getFieldPosition("Employee ID", recordList);
                    if (index >= 0) {
                        employeeId = (String) fields.get(index);
                        employee.accountingId = (String) fields.get(index);
                    }
                    // A non-blank ID column wins. Otherwise id falls back to the Employee ID,
                    // which stays empty when that column is missing.
                    index = getFieldPosition("ID", recordList);
                    if (index >= 0) {
                        altEmployeeId = (String) fields.get(index);
                        if (altEmployeeId != null && altEmployeeId.length() > 0) {
                            employee.id = (String) fields.get(index);
                        } else {
                            employee.id = employeeId;
                        }
                    } else {
                        employee.id = employeeId;
                    }
                    // With no Inactive column, inactive stays empty and no row is imported. Only
                    // rows whose Inactive field reads FALSE, in any case, are kept.
                    index = getFieldPosition("Inactive", recordList);
                    if (index >=0) {
                        inactive = (String) fields.get(index);
                    }
                    if (inactive.compareToIgnoreCase("FALSE") == 0) {
                        index = getFieldPosition("Employee Name", recordList);
                        if (index >=0) {
                            employee.name = (String) fields.get(index);
                        }
                    // look for manager flag
                        index = getFieldPosition("Employee Type", recordList);
                        if (index >= 0) {
                            type = (String) fields.get(index);
                            // This match is case-sensitive: a type containing "Manager" sets the
                            // flag, but "manager" does not.
                            if (type.indexOf("Manager") >= 0) {
                                employee.manager = true;
                            }
                        }
                    // go through possible wage levels
                        core.getPayTypes();
                        // Columns "Pay Info-Use Standard 1" to "20" map to payLevel1 to
                        // payLevel20. A level holds "True" when its column reads true in any case,
                        // and an empty string otherwise. A missing column leaves that level
                        // untouched.
                        for (int payTypeIndex = 0; payTypeIndex < 20; payTypeIndex++) {
                            index = getFieldPosition("Pay Info-Use Standard " + (payTypeIndex + 1), recordList);
                            if (index >= 0) {
                                String flag = "";
                                value = (String) fields.get(index);   
                                if (value.compareToIgnoreCase("True") == 0) {
                                    flag = "True";
                                }
                                switch (payTypeIndex) {
                                    case 0:
                                        employee.payLevel1 = flag;
                                        break;
                                    case 1:
                                        employee.payLevel2 = flag;
                                        break;
                                    case 2:
                                        employee.payLevel3 = flag;
                                        break;
                                    case 3:
                                        employee.payLevel4 = flag;
                                        break;
                                    case 4:
                                        employee.payLevel5 = flag;
                                        break;
                                    case 5:
                                        employee.payLevel6 = flag;
                                        break;
                                    case 6:
                                        employee.payLevel7 = flag;
                                        break;
                                    case 7:
                                        employee.payLevel8 = flag;
                                        break;
                                    case 8:
                                        employee.payLevel9 = flag;
                                        break;
                                    case 9:
                                        employee.payLevel10 = flag;
                                        break;
                                    case 10:
                                        employee.payLevel11 = flag;
                                        break;
                                    case 11:
                                        employee.payLevel12 = flag;
                                        break;
                                    case 12:
                                        employee.payLevel13 = flag;
                                        break;
                                    case 13:
                                        employee.payLevel14 = flag;
                                        break;
                                    case 14:
                                        employee.payLevel15 = flag;
                                        break;
                                    case 15:
                                        employee.payLevel16 = flag;
                                        break;
                                    case 16:
                                        employee.payLevel17 = flag;
                                        break;
                                    case 17:
                                        employee.payLevel18 = flag;
                                        break;
                                    case 18:
                                        employee.payLevel19 = flag;
                                        break;
                                    case 19:
                                        employee.payLevel20 = flag;
                                        break;
                                }                                   
                            }
                        }
                        bigList.add(employee);
                    }
                }
            }
            // Employees are sent to the core only when at least one row was kept.
            count = bigList.size();
            if (count > 0) {     
                core.updateEmployees(bigList, true);
                core.input(" Imported " +count + " Employees.");
            }
        }

        PurchaseOrder getPo(String poNumber) {
            // Looks up purchaseOrdersList by the exact PO number and returns null when it is
            // absent. Hashtable keys are case-sensitive, unlike PurchaseOrder.equals.
            return (PurchaseOrder) purchaseOrdersList.get(poNumber);
        }
        
        /**
         * The check only applies when pretest is set; otherwise every code passes. A null or empty
         * code appends a message to testResults and fails.
         */
        public boolean isGoodCustomer2(String code, String explanation) {
            boolean ret = true;
            if (pretest) {
                customerCodes.indexOf(code);
                if (code == null || code.length() == 0){
                    testResults += "Blank customer code " + explanation + "\r\n";
                    ret = false;
                }
            }
            return ret;
        }
        
        public String exportInventoryReceipts(Vector receipts) {
        // Build a Peachtree purchases XML document from the receiving sessions
            StringBuilder records = new StringBuilder();
            System.getProperty("user.dir");
            SimpleDateFormat billdateFormatter = new SimpleDateFormat("MM-dd-yy");
            SimpleDateFormat ponumFormatter = new SimpleDateFormat("yyyyMMdd");
            DecimalFormat totalFormatter = new DecimalFormat("######0.00");
            DecimalFormat productFormatter = new DecimalFormat("######0.0000");
            DecimalFormat HalfHour = new DecimalFormat("000");
            InventoryItem item;
            int i = 0;
            int j = 0;
            int itemCount = 0;
            Timestamp rightNow = new Timestamp(System.currentTimeMillis());
            
            try {
                int size = receipts.size();
                handleResult("preparing to post inventory item receipts");
                String header = "<PAW_Purchases xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
                String body = "";
                String poNumber = "";
               for (i=0; i < size; i++) {
                    ReceivingSession session = (ReceivingSession) receipts.get(i);
                    // One session without a vendor aborts the whole export and returns an empty
                    // string, even when earlier sessions were fine.
                    if (session.vendor.name.compareToIgnoreCase("NO VENDOR") == 0) {
                        core.input("\nPO " + session.poNumber + " needs a vendor before it can be sent to accounting");
                        return "";
                    }
                    header = header + "<PAW_Purchase xsi:type=\"paw:purchase\">\r\n";
                    header = header + "   <VendorID xsi:type=\"paw:id\">" + Utility.insertSpecial(session.vendor.code)+ "</VendorID>\r\n";
                    header = header + "   <WaitingOnBill>TRUE</WaitingOnBill>\r\n";
                    // Every purchase is dated at export time, not at the receiving date, in
                    // MM-dd-yy form.
                    header = header + "   <Date xsi:type=\"paw:date\">" + billdateFormatter.format(rightNow.getTime()) + "</Date>\r\n";
                    header = header + "   <AP_Account xsi:type=\"paw:id\">" + inventoryAdjustmentsGlAccount + "</AP_Account>\r\n";
                    itemCount = session.itemList.size();
                    body = body + "   <PurchaseLines>\r\n";
                    poNumber = session.poNumber;
                    getPoList(site, poNumber);
                    for(j=0;j<itemCount;j++){          
                        item = (InventoryItem)session.itemList.get(j);
                        double itemprice = 0.0;
                        itemprice =  item.cost;
                        // Amount is written unformatted, so cost 2.5 and count 4 give 10.0.
                        // Unit_Price uses two decimals and Quantity uses four.
                        double totalprice = itemprice * item.count;
                        body = body + "       <PurchaseLine>\r\n";
                        body = body + "           <Quantity>" + productFormatter.format(item.count) + "</Quantity>\r\n";
 // item number
                        Item realItem = core.getItemByCode(item.code);
                        String itemName = item.code;
                        body = body + "           <Item_ID xsi:type=\"paw:id\">" + Utility.insertSpecial(realItem.name) + "</Item_ID>\r\n";                            
                        body = body + "           <Description>" + Utility.insertSpecial(item.item.description) + "</Description>\r\n";
                        body = body + "           <GL_Account xsi:type=\"paw:id\">" + Utility.insertSpecial(item.item.inventoryAccount) + "</GL_Account>\r\n";
                        body = body + "           <Unit_Price>" + totalFormatter.format(item.cost) + "</Unit_Price>\r\n";
                        body = body + "           <Amount>" + totalprice + "</Amount>\r\n";
                        // poPosition stays -1 when no PO is found, and getLineNumber returns -1
                        // for an unmatched item. Only a positive line number ties the purchase
                        // line to the PO. The lookup uses the item code, while Item_ID uses the
                        // catalog name.
                        int poPosition = -1;
                        PurchaseOrder po = getPo(poNumber);
                        if (po != null) {
                            poPosition = po.getLineNumber(itemName);
                        }
                        if (poPosition > 0) { // assign it to this PO
                            body = body + "           <PO_DistNumber>" + poPosition + "</PO_DistNumber>\r\n";
                        }
                        body = body + "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";
                        if (poPosition > 0) {
                            body = body + "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
                        } else {
                            body = body + "           <AppliedToPO>FALSE</AppliedToPO>\r\n";
                        }
                        body = body + "           <PO_Number>" + Utility.insertSpecial(poNumber) + "</PO_Number>\r\n";                            
                        body = body + "       </PurchaseLine>\r\n";
                    }
                    body = body + "   </PurchaseLines>\r\n";
                    body = body + " </PAW_Purchase>\r\n";
                }
                body = body + "</PAW_Purchases>\r\n";
                header = header + "   <Number_of_Distributions>" + itemCount + "</Number_of_Distributions>\r\n";
                // records is only filled here, after every session has been processed, so any
                // exception returns an empty string.
                records.append(header + body);
            } catch (Exception e) {
                handleException(e);
            }
            return records.toString();
        }
        public String exportInventoryAdjustments(AdjustmentSession session) {
            Vector items;
            InventoryItem inventoryItem = null;
            double adjustment = 0,  total = 0, cost = 0;
            StringBuilder records = new StringBuilder();
            DecimalFormat quantityFormat = new DecimalFormat("######0.0000");
            DecimalFormat totalFormat = new DecimalFormat("######0.00");
            int itemCount = 0;
            Date date;
            
            try {          
                items = session.itemList;
                itemCount = items.size();
                date = new Date();
                handleResult("preparing to make adjustments");
                for (int i = 0; i < itemCount; i++) {
                    inventoryItem = (InventoryItem) items.get(i);
                    // Each row posts the count difference at the item's price, with the amount
                    // negated. A difference of -2 at price 3.5 writes quantity -2.0000 and amount
                    // 7.00. Each row ends with an empty field before CRLF.
                    adjustment = inventoryItem.getDifference();
                    cost = inventoryItem.price;
                    total = adjustment * cost;
                    Item realItem = core.getItemByCode(inventoryItem.code);

                    // Every row uses the shared MM/dd/yy date and the same
                    // inventoryAdjustmentsGlAccount.
                    records.append("\"" + Utility.translateSpecial(realItem.name) + "\"," 
                        + dateFormat.format(date.getTime()) + "," 
                        + "\"AccuCount adjustment\","
                        + "1,"
                        + inventoryAdjustmentsGlAccount + ","
                        + quantityFormat.format(adjustment) + "," 
                        + totalFormat.format(total * -1) + ","
                        + "\r\n");
                }
            } catch (Exception e) {
                // Rows appended before an exception are still returned.
                handleException(e);
            }
            return records.toString();
        }
        
        public void addNewItems(ArrayList lineItems, StringBuilder inventoryItems, StringBuilder incomeAccounts) 
            throws IOException {
        // Append an export record for each line item that fails the item check
            LineItem newItem;
            String code, incomeGl="", inventoryStr, taxable;
            String totalPrice;
            Item item;
            int count = 0, i = 0;
            boolean isStock = true;
            // Prices keep two to four decimals, so 1.5 becomes 1.50 and 1.23456 becomes 1.2346.
            // Negative values keep a leading minus.
            DecimalFormat format = new DecimalFormat("####0.00##;-####0.00##");
            String stockCode = "";
                                
            count = lineItems.size();
            for (i = 0; i < count; i++) {
                newItem = (LineItem) lineItems.get(i);
                stockCode = newItem.itemId;
                // Only line items that fail isGoodItem are exported, and blank item codes are
                // skipped.
                if (!isGoodItem(stockCode, "")) {
                    isStock = newItem.isStock;
                    code = stockCode;
                    if (code != null && code.length() > 0) {
                        inventoryStr = "0";
                        if (isStock) {
                            inventoryStr = "1";
                        }
                        // Taxable is written inverted: a taxable item gets 0 and a non-taxable one
                        // gets 1.
                        taxable = "1";
                        if (newItem.taxable) {
                            taxable = "0";
                        }
                        totalPrice = format.format(newItem.price);
                        incomeGl = newItem.glSalesAccount.trim();
                        // A blank sales account falls back to defaultItemSalesAccount, and an
                        // account that fails isGoodGl is queued into incomeAccounts.
                        if (incomeGl.isEmpty()) {
                            incomeGl = defaultItemSalesAccount;
                        }
                        if (!isGoodGl(incomeGl, "")) {
                            addGlCode(incomeGl, 21, incomeAccounts);
                        }
                        item = core.getItemByCode(newItem.itemId);
                        inventoryItems.append("\"" + stockCode + "\",\"" + item.description + "\"," 
                            + inventoryStr + ","
                            + "\"" + item.description + "\","
                            + totalPrice + ","
                            + "\"" + newItem.itemType + "\","
                            + "\"" + incomeGl + "\","
                            + taxable + ","
                            + "\"" + newItem.itemId + "\"\r\n");
                    }
                }
            }
        }

        public boolean importItems(StringBuilder output) {
            System.getProperty("user.dir");
            return true;
        }

    public boolean exportSales(POSDataContainer transactions, Hashtable files) {
        int i = 0, j = 0, summaryItemCount = 0;
        Transaction transaction = null;
        boolean validateResult = true;
        StringBuilder footer = new StringBuilder();
        StringBuilder cashJournal = new StringBuilder();
        StringBuilder invoiceSales = new StringBuilder();
        StringBuilder cashSales = new StringBuilder();
        StringBuilder customers = new StringBuilder();
        StringBuilder customersNoDate = new StringBuilder();
        StringBuilder glList = new StringBuilder();
        StringBuilder itemsIif = new StringBuilder();
        CompanySetupInfo setup = core.getCompanySetup();
        System.getProperty("user.dir");
        String taxCode = "";
        String qbClass = "";
        Till till2;
        String tenderSummaryAcct = "";
        TenderNode node;
        int tenderCount = 0;
        try {
            // The reference lists are imported before any isGood check in this export runs.
            importGlAccounts();
            importTaxCodes();
            importTaxAuthorities();
            salesExportErrors.setLength(0);
            // till is read here before it is reset below, so the department comes from whichever
            // till was current before this export started.
            till2 = core.getTillByName(till);
            qbClass = setup.qbClassExports;
            // A till's GL department overrides the company class. A null class becomes an empty
            // string so later concatenation never writes "null".
            if (till2.glDepartment != null && !till2.glDepartment.isEmpty()) {
                qbClass = till2.glDepartment;
            }
            if (qbClass == null){
                qbClass = "";
            }
            taxCode = setup.salesTaxCode;
            tenderSummaryAcct = setup.tenderSummaryAcct;
            int count = transactions.size();
            till = null;
            sequence = 0;

            cashSales = new StringBuilder();
            cashJournal = new StringBuilder();
            invoiceSales = new StringBuilder();
            footer = new StringBuilder();
            customers = new StringBuilder();
            customersNoDate = new StringBuilder();
            itemsIif = new StringBuilder();
            glList = new StringBuilder();
            // Buffers are registered in files before they are filled, so the caller sees whatever
            // was written even if an exception ends the export early.
            files.put("PtCashSales", cashSales);
            files.put("PtCashJournal", cashJournal);
            files.put("PtInvoiceSales", invoiceSales);
            files.put("PtNewItems", itemsIif);
            files.put("PtNewCustomers", customers);
            files.put("PtNewCustomersWithoutDateAdded", customersNoDate);
            files.put("PtSingleInvoiceSales", footer);
            files.put("PtNewGlAccounts", glList);
            boolean createResult = true;
           
            // The CashSales customer and the tender summary account are queued before any
            // transaction is processed.
            addCustomerCode("CashSales", customers);
            addGlCode(tenderSummaryAcct, 0, glList);
                            
            ArrayList saleSummaryCollection = new ArrayList();
            boolean isCashSale = false;
            SalesSummary cashSaleSummary = new SalesSummary();
            SalesSummary invoiceSaleSummary = new SalesSummary();
            // This caps the line items per summarized cash-sale invoice. Debug mode lowers it to 3
            // so that splitting shows up with little data.
            int maxInvoiceItems = 400;
            
            if (debug) {
                maxInvoiceItems = 3;
            }
            for (i = 0; i < count; i++) { 
                transaction = (Transaction) transactions.get(i);
                addNewItems(transaction.lineItems, itemsIif, glList);
                ArrayList tendering = (ArrayList) transaction.tendering;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
               long transactionNumber = transaction.invoice;;
                
               core.input("Working on invoice number " + transactionNumber + " ...");
                till = transaction.till;
                sequence = transaction.sequence;
                if (i == 0) {
                    handleResult("preparing to import till " + till + " sequence " + sequence);
                }
                
// Now we want to know whether this is a cash sale
                isCashSale = isCashSale(tendering);
                // Only cash sales without a matching customer record are summarized. A cash sale
                // for a known customer and every non-cash sale get their own invoice lines, and
                // their tendering accumulates in invoiceSaleSummary.
                if (isCashSale) {
                    if (customer == null) {
                        // When getIncludedItemCount for this transaction exceeds maxInvoiceItems,
                        // the current summary is closed into the collection and a fresh one takes
                        // this transaction.
                        if (cashSaleSummary.getIncludedItemCount(transaction) > maxInvoiceItems) {
                            saleSummaryCollection.add(cashSaleSummary);
                            cashSaleSummary = new SalesSummary();
                        }
                        cashSaleSummary.add(transaction, qbClass);
                    } else {
                        createResult = createCustomerInvoiceLines(transaction, footer, customers, customersNoDate,
                            cashSales, invoiceSaleSummary, tenderSummaryAcct, qbClass, taxCode);
                        if (!createResult) {
                            // A failed validation only clears validateResult. The export keeps
                            // going so every problem is recorded in one pass.
                            validateResult = false;
                        }
                    }
                } else {
                    createResult = createCustomerInvoiceLines(transaction, footer, customers, customersNoDate, 
                        cashSales, invoiceSaleSummary, tenderSummaryAcct, qbClass, taxCode);
                    if (!createResult) {
                        validateResult = false;
                    }
                }
            } // next transaction
            // The last summary is always added, even when it is empty. An empty summary has a
            // creditCount of 0 and writes no invoice lines.
            saleSummaryCollection.add(cashSaleSummary); // place the last cash sale in the collection of summaries
            count = saleSummaryCollection.size();
            DecimalFormat numberFormat = new DecimalFormat("######0.00");
            for (i = 0; i < count; i++) { // create a transaction for each cash sale summary
                SalesSummary summary = (SalesSummary) saleSummaryCollection.get(i);
                                
                // The cleanup runs before the counts are taken, so items and taxes removed here do
                // not count toward creditCount.
                summary.removeZeroItems();
                summary.fixZeroQuantityItems();
                summary.removeZeroTaxes();
                summaryItemCount = summary.getItemCount();
                int taxCount = summary.getTaxesCount();
                int creditCount = summaryItemCount + taxCount;
                
                if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized cash sales.")) {
                    validateResult = false;
                }
                // A summary without its own tax code falls back to the company sales tax code.
                // That code is only validated when the summary carries taxes.
                if (summary.taxCode == null || summary.taxCode.isEmpty()) {
                    summary.taxCode = taxCode;
                }
                if (taxCount > 0) {
                    if (!isGoodTaxCode(summary.taxCode, "Tax Code for summarized cash sales.")) {
                        validateResult = false;
                    }
                }
                if (creditCount > 0) {
                    if (!createCashCustomerInvoiceLines(till, sequence, i, invoiceSales, customers, cashSales, summary, tenderSummaryAcct)) {
                        validateResult = false;
                    }
                }
// prepare a tender journal for each sales summary
                tenderCount = summary.getTenderCount();
                for (j = 0; j < tenderCount; j++) {
                    node = (TenderNode) summary.tender.get(j);
                    if (!isGoodGl(node.glAccount, "Tender gl account for " + node.code)) {
                        validateResult = false;
                    }
                    if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized tendering.")) {                       
                        validateResult = false;
                    }
                    // A tender already posted to the summary cash account would net to zero, so no
                    // journal pair is written for it. Each pair moves the total from the tender
                    // account to the summary account. A node total of 125.5 writes 125.50 and
                    // -125.50, both referenced as till followed by sequence, so till "T1" and
                    // sequence 42 give "T142".
                    if (tenderSummaryAcct.compareToIgnoreCase(node.glAccount) != 0) {
                        cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                        + node.glAccount + "," + node.description + "," + numberFormat.format(node.total) + "\n");
                        cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                        + tenderSummaryAcct + "," + node.description + "," + numberFormat.format(node.total * -1) + "\n");
        
                    }
                }
            }
// prepare a tender journal for all invoices
            tenderCount = invoiceSaleSummary.getTenderCount();
            for (j = 0; j < tenderCount; j++) {
                node = (TenderNode) invoiceSaleSummary.tender.get(j);
                if (!isGoodGl(node.glAccount, "Tender gl account for " + node.code)) {
                    validateResult = false;
                }
                if (!isGoodGl(tenderSummaryAcct, "Cash account for summarized invoice tendering.")) {                       
                    validateResult = false;
                }
                // These are the same paired entries as for cash summaries, built from invoice
                // tendering. till and sequence are those of the last transaction processed, so
                // every pair in this export shares one reference.
                if (tenderSummaryAcct.compareToIgnoreCase(node.glAccount) != 0) {
                    cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                    + node.glAccount + "," + node.description + "," + new DecimalFormat("######0.00").format(node.total) + "\n");
                    cashJournal.append(dateFormat.format(node.date.getTime()) + "," + till + sequence + ",2," 
                    + tenderSummaryAcct + "," + node.description + "," + new DecimalFormat("######0.00").format((node.total) * -1) + "\n");
        
                }
            }
        } catch (Exception e) {
            handleException(e);
        }
        return validateResult;
    } // exportSales
  }
}
