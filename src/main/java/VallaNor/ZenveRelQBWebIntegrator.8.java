package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Transaction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Integrator that builds the export requests for till sales, using the ServerCore it holds.
 */
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;
    private boolean isMultiLocationInventoryEnabled;



    /**
     * exportSales resets and refills these fields on every call, so one instance must not run two
     * exports at once. salesTaxCodesTable is the exception: it is loaded once and kept.
     */
    public class QBDesktopHandler {

        /**
         * Per-VAT-code accumulator holding the GST and PST item names and the running vat1 and
         * vat2 amounts.
         */
        class VatNode {
            String code;
            String gstItem;
            String pstItem;
            double amount1;
            double amount2;

            public VatNode(String code, String gstItem, String pstItem, double amount1, double amount2) {
                this.code = code;
                this.gstItem = gstItem;
                this.pstItem = pstItem;
                this.amount1 = amount1;
                this.amount2 = amount2;
            }

            @Override
            public boolean equals(Object other) {
                // other must be non-null. Nodes are equal when their codes match ignoring case,
                // whatever their amounts.
                if (other.getClass() != this.getClass()) {
                    return false;
                }

                return ((VatNode) other).code.compareToIgnoreCase(code) == 0;
            }
        }

        /**
         * One tax line of the summary, with its code, total, GL account and date.
         */
        public class TaxNode {

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;

            public TaxNode(GregorianCalendar inDate, String inCode, double inTotal, String inGlAccount) {
                code = inCode;
                total = inTotal;
                glAccount = inGlAccount;
                date = inDate;
            }

            /**
             * This overloads equals instead of overriding equals(Object), so collection methods
             * such as contains do not use it. It runs only when called with a TaxNode argument.
             */
            public boolean equals(TaxNode in) {
                return in.code.compareToIgnoreCase(code) == 0;
            }

            /**
             * Only the total is merged; the code, account and date stay this node's.
             */
            public void add(TaxNode in) {
                total += in.total;
            }
        }

        String userDir = null;
        String newItemAssetAccount = null;
        String newItemCOGSAccount = null;
        /**
         * Used as the ARAccountRef of credit memos and as the debit side of the credit memo
         * journal.
         */
        String defaultArAccount = "Accounts Receivable";
        String countryCode = "";
        /**
         * Written as the ItemSalesTaxRef of US batches.
         */
        String taxItemCode = "POS Sales";
        /**
         * Maps a class or department code to the ListID written in ClassRef.
         */
        Hashtable glDepartments = new Hashtable();
        /**
         * Maps a site code to the inventory site name used in InventorySiteRef.
         */
        public Hashtable sitesHashtable = new Hashtable();
        boolean summarizeAllCashSales = false;
        ArrayList newCustomers = null;
        String till = "";
        long sequence = 0;
        /**
         * Loaded on the first UK7 or CA7 line. It maps a VAT code to a list of GST item then PST
         * item.
         */
        Hashtable salesTaxCodesTable = null;
        /**
         * Per-export VAT totals keyed by VAT code, reset at the start of each exportSales call.
         */
        Hashtable vatTotals = new Hashtable();
        boolean usePaymentItems = false;
        String defaultSalesRep = "";
        boolean neverSummarize = false;
        boolean subtotalItems = false;
        String testResults = "";
        /**
         * Account names already present; any needed account missing from it gets an add request.
         */
        Vector accounts = new Vector();
        Vector itemSalesTaxList = new Vector();
        TenderCode tipsTenderCode = null;
        double autoGratuityTotal;
        double gratuityTotal;
        double cashTipsTotal;

        public boolean error;
        private ServerCore core;

        private boolean pretest;

        /**
         * Orders non-taxable items before taxable ones. Both arguments must be ItemNode; otherwise
         * both are cast to LineItem.
         */
        class LineItemSortOrder implements Comparator {

            @Override
            public int compare(Object o1, Object o2) {
                boolean newType1A;
                boolean newType2A;
                if (o1.getClass() == ItemNode.class && o2.getClass() == ItemNode.class) {
                    ItemNode node1 = (ItemNode) o1;
                    ItemNode node2 = (ItemNode) o2;
                    newType1A = node1.taxable;
                    newType2A = node2.taxable;
                } else {
                    LineItem node1 = (LineItem) o1;
                    LineItem node2 = (LineItem) o2;
                    newType1A = node1.taxable;
                    newType2A = node2.taxable;
                }

                if (newType1A && !newType2A) {
                    return 1;
                } else if (!newType1A && newType2A) {
                    return -1;
                }

                return 0;
            }
        }

        // Builds the request for one till sequence; returns null when a pretest fails
        public String exportSales(int sequenceNum, String tillName, String currentSiteCode) {
            StringBuilder sb = new StringBuilder();
            sequence = sequenceNum;
            till = tillName;

            boolean canada = false;
            // Only the exact codes CA and UK set these flags. UK7 and CA7 have their own checks
            // further down.
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                canada = true;
            }

            boolean uk = false;
            if (countryCode.compareToIgnoreCase("UK") == 0) {
                uk = true;
            }

            userDir = System.getProperty("user.dir");
            newCustomers = new ArrayList();
            vatTotals = new Hashtable();

            String siteCode;
            boolean haveSites = false;

            // Sites are used only when this site code maps to a non-empty name and multi-location
            // inventory is enabled. That choice also picks writeHeader10 over writeHeader6 and
            // adds InventorySiteRef to stock lines.
            String siteQBName = (String) sitesHashtable.get(currentSiteCode);
            if (siteQBName != null && siteQBName.length() > 0) {
                if (isMultiLocationInventoryEnabled) {
                    haveSites = true;
                    siteCode = siteQBName;
                    core.input("Setting Inventory Site " + siteQBName + "\r\n");

                } else {
                    siteCode = "";
                }
            } else {
                siteCode = "";
            }
            
            // Tip totals are reset for each export. Only positive totals are written later.
            tipsTenderCode = core.getTenderCode(core.getTipsTenderCode());
            
            autoGratuityTotal = 0.0;
            gratuityTotal = 0;
            cashTipsTotal = 0.0;

            try {
                POSDataContainer pc = core.getExportSales(sequenceNum, tillName);
                CompanySetupInfo csi = core.getCompanySetup();
                String salesTaxCode = csi.salesTaxCode;

                String tenderSummaryAcct = csi.tenderSummaryAcct;

                core.input("Checking default Accounts. . .");
                boolean defaultAccountsExist = this.pretestDefaults(tenderSummaryAcct, defaultArAccount);
                if (!defaultAccountsExist) {
                    core.input(testResults);                    
                    error = true;
                    return null;
                }

                SalesSummary summary;
                // Set Department
                String department = "";
                String qbClassCode = csi.qbClassExports;
                if (!qbClassCode.isEmpty()) {
                    department = (String) glDepartments.get(qbClassCode);
                }

                // A till department that is mapped in glDepartments overrides the company-wide
                // class.
                String tillDepartment = core.getTillByName(tillName).glDepartment;
                if (tillDepartment != null) {
                    if (tillDepartment.length() > 0) {
                        if (glDepartments.containsKey(tillDepartment)) {
                            department = (String) glDepartments.get(tillDepartment);
                        }
                    }
                }


                // glDepartments.get returns null for an unmapped class code. It is reset to ""
                // because later code calls department.length().
                if (department == null) {
                    department = "";
                }

                Transaction tn;
                String nextTenderCode;
                GregorianCalendar invoiceDate = null;

                int transactionCount = pc.size();

                if (haveSites) {
                    writeHeader10(sb);
                } else {
                    writeHeader6(sb);
                }

                // These add requests are placed ahead of every sales request in the same buffer,
                // so they come before any line that names those items, accounts or customers.
                if (isUS()) {
                    // If tax items don't already exist on server add them.
                    if (itemSalesTaxList.contains("POS Sales") == false) {
                        addTaxItem(sb);
                    }
                }


                if (this.core.getCustomerByCode("CashSales") == null) {
                    addCashCustomer(sb);
                }

                if (accounts.contains(tenderSummaryAcct) == false) {
                    addTenderSummary(sb, tenderSummaryAcct);
                }

                // Create new accounts if necessary

                summary = new SalesSummary();

                if (newItemAssetAccount != null && accounts.contains(newItemAssetAccount) == false) {
                    addAssetAccount(sb, newItemAssetAccount);
                }

                if (newItemCOGSAccount != null && accounts.contains(newItemCOGSAccount) == false) {
                    addCOGSAccount(sb, newItemCOGSAccount);
                }

                if (accounts.contains("Cash Payout") == false) {
                    addAssetAccount(sb, "Cash Payout");
                }

                if (accounts.contains("AccuPOS Tips Payable") == false) {
                    addTipsLiabilityAccount(sb);
                }

                if (this.core.getItemByCode("CASHBACK") == null) {
                    addCashBackItem(sb);
                }

                if (this.core.getItemByCode("AccuPOS Gratuity") == null) {
                    addGratuityItem(sb);
                }

                if (this.core.getItemByCode("AccuPOS Auto Gratuity") == null) {
                    addAutoGratuityItem(sb);
                }

                addOtherNames(sb);

                boolean preTestResults = true;
                // Here is start of a transaction
                String customerCode;
                Customer customer;
                Transaction firstTn = null;
                for (int i = 0; i < transactionCount; i++) {

                    tn = (Transaction) pc.get(i);
                    invoiceDate = new GregorianCalendar();
                    invoiceDate.setTime(tn.dateInvoiced);

                    // A failed pretest does not stop the loop, so every transaction is checked
                    // before the null return below discards everything built into sb.
                    if (pretest) {
                        boolean preTestResult = preTest(tn);
                        if (preTestResult == false) {
                            preTestResults = false;
                        }
                    }

                    addNewItems(tn.lineItems, sb);

                    customer = null;
                    customerCode = tn.customerCode;
                    if (customerCode.isEmpty() == false) {
                        customer = this.core.getCustomerByCode(customerCode);
                    }


                    // The progress message is sent once, for the first transaction; an empty
                    // export sends none.
                    if (firstTn == null) {
                        handleResult("preparing to import till " + tillName + " sequence " + sequenceNum);
                        core.input("preparing to import till " + tillName + " sequence " + sequenceNum);
                        firstTn = tn;
                    }

                    int tenderCount = tn.tendering.size();
                    // a transaction counts as a cash sale only if every tender is one
                    boolean doingCustomerCashSales = false;

                    // A transaction with no tenders leaves this false and is exported as an
                    // invoice.
                    for (int x = 0; x < tenderCount; x++) {
                        if (((Tender) tn.tendering.get(x)).cashSale) {
                            doingCustomerCashSales = true;
                        } else {
                            doingCustomerCashSales = false;
                            break;
                        }
                    }

                    // A known customer gets a separate cash sale unless summarizeAllCashSales is
                    // set. neverSummarize forces separate sales even without a customer. All other
                    // cash sales are folded into the CashSales summary with no customer.
                    if (doingCustomerCashSales) {
                        if (this.neverSummarize || (customer != null && this.summarizeAllCashSales == false)) {
                            this.createCustomerCashSaleLines(tn, tenderSummaryAcct, sb, sb, summary, department, currentSiteCode, doingCustomerCashSales);
                        } else {
                            summary.add(tn, null, invoiceDate);
                        }
                    } else {
                        this.createCustomerInvoiceLines(tn, tenderSummaryAcct, sb, sb, summary, department, currentSiteCode, doingCustomerCashSales);
                    }
                }

                // Returns null instead of a partial request, so none of the setup or sales
                // requests above are returned.
                if (preTestResults == false) {
                    core.input(testResults);
                    error = true;
                    return null;
                }
                // Cleanup runs before the counts and the items total are read, so the batch type
                // and the lines reflect the cleaned summary.
                summary.removeZeroItems();
                summary.fixZeroQuantityItems();
                summary.removeZeroTaxes();
                summary.addZeroTax();
                int i = 0;

                int taxCount = summary.getTaxesCount();
                int itemCount = summary.getItemCount();
                double summaryTotal = summary.getItemsTotal();

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                DecimalFormat decimalFormat = new DecimalFormat("######0.00");

                DecimalFormat sixDecimalFormatter = new DecimalFormat("######0.00000");
                TaxNode tn1;
                StringBuffer tempSb = new StringBuffer();
                boolean creditMemo = false;
                String batchName;
                // Any net items total below -0.0001 turns the whole batch into a CreditMemo. The
                // tolerance keeps rounding residue such as -0.00005 on a SalesReceipt. In
                // credit-memo mode the quantities and amounts below are negated, so the memo
                // carries positive figures.
                if (summaryTotal < -0.0001) {
                    batchName = "CreditMemo";
                    creditMemo = true;
                } else {
                    batchName = "SalesReceipt";
                }

                if (itemCount > 0) {
                    tempSb.append("    <" + batchName + "AddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    tempSb.append("       <" + batchName + "Add>\r\n");
                    tempSb.append("           <CustomerRef>\r\n");
                    tempSb.append("              <FullName>CashSales</FullName>\r\n");
                    tempSb.append("           </CustomerRef>\r\n");

                    if (department.length() > 0) {
                        tempSb.append("           <ClassRef>\r\n");
                        tempSb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        tempSb.append("           </ClassRef>\r\n");
                    }

                    if (creditMemo) {
                        tempSb.append("           <ARAccountRef>\r\n");
                        tempSb.append("               <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
                        tempSb.append("           </ARAccountRef>\r\n");
                    }

                    // TxnDate comes from the last summarized item, read before the taxable sort
                    // below. The journal entries use invoiceDate instead, which is the date of the
                    // last transaction in the loop.
                    GregorianCalendar lastDate = ((ItemNode) summary.items.get(itemCount - 1)).date;
                    tempSb.append("           <TxnDate>" + df.format(lastDate.getTime()) + "</TxnDate>\r\n");
                    // Till name and sequence are joined with no separator. Example: till "T1" and
                    // sequence 42 give "T142".
                    tempSb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");

                    if (defaultSalesRep.isEmpty() == false) {
                        tempSb.append("            <SalesRepRef>\r\n");
                        tempSb.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                        tempSb.append("            </SalesRepRef>\r\n");
                    }

                    if (isUS()) {
                        tempSb.append("            <ItemSalesTaxRef>\r\n");
                        tempSb.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                        tempSb.append("            </ItemSalesTaxRef>\r\n");

                        if (creditMemo) {
                            tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                        } else if (creditMemo == false) {
                            tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                        }

                        tempSb.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
                        tempSb.append("             <CustomerSalesTaxCodeRef>\r\n");
                        tempSb.append("                 <FullName>Tax</FullName>\r\n");
                        tempSb.append("             </CustomerSalesTaxCodeRef>\r\n");
                    } else {
                        tempSb.append("            <Memo>" + tillName + sequenceNum + "</Memo>\r\n");
                    }

                    // Sales receipts deposit to the tender summary account unless payment items
                    // carry the tenders. Credit memos use the AR account set above instead.
                    if (!creditMemo && usePaymentItems == false) {
                        tempSb.append("           <DepositToAccountRef>\r\n");
                        tempSb.append("                <FullName>" + insertSpecial(tenderSummaryAcct) + "</FullName>\r\n");
                        tempSb.append("           </DepositToAccountRef>\r\n");
                    }
                }

                int tenderCount = summary.getTenderCount();
                double itemSubtotal = 0.0;
                Boolean nextIsTaxable = null;
                ItemNode sn;
                String addon = "";
                boolean added = false;
                if (itemCount > 0) {
                    if (!canada && !uk && subtotalItems) {
                        // Puts non-taxable items first. Collections.sort is stable, so items keep
                        // their summary order within each group. The sort runs only when the
                        // country code is neither CA nor UK and subtotalItems is set.
                        Collections.sort(summary.items, new LineItemSortOrder());
                    }

                    for (i = 0; i < itemCount; i++) {
                        sn = (ItemNode) summary.items.get(i);
                        if (!canada && !uk) {
                            if (subtotalItems) {
                                // After the sort the taxable flag changes at most once, so one
                                // subtotal line goes between the groups and one more follows the
                                // loop. Example: items N, N, T give N, N, Subtotal, T, Subtotal.
                                if (nextIsTaxable != null) {
                                    if (sn.taxable != nextIsTaxable.booleanValue()) {
                                        nextIsTaxable = new Boolean(sn.taxable);
                                        sb.append("          <" + batchName + "LineAdd>\r\n");
                                        sb.append("             <ItemRef>\r\n");
                                        sb.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                        sb.append("             </ItemRef>\r\n");
                                        sb.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                        sb.append("          </" + batchName + "LineAdd>\r\n");
                                    }
                                } else {
                                    nextIsTaxable = new Boolean(sn.taxable);
                                }
                            }
                        }

                        VatNode node = null;
                        boolean taxable = sn.taxable;
                        boolean isGroup = sn.isGroup;
                        // Only non-group items produce a line below.
                        if (isGroup) {
                            addon = "Group";
                        } else {
                            addon = "";
                        }
                        if (!isGroup) {
                            // The header held in tempSb goes out only with the first item or tax
                            // line actually written. added records that, and the closing tags
                            // depend on it.
                            if (!added) {
                                sb.append(tempSb.toString());
                                added = true;
                            }

                            sb.append("          <" + batchName + "Line" + addon + "Add>\r\n");
                            sb.append("             <Item" + addon + "Ref>\r\n");
                            sb.append("                 <FullName>" + insertSpecial(sn.name) + "</FullName>\r\n");
                            sb.append("             </Item" + addon + "Ref>\r\n");
                            String lineItemDescription = sn.description;

                            String serial = sn.serialNumber;
                            if (serial != null) {
                                if (serial.trim().length() > 0) {
                                    lineItemDescription += "  " + serial;
                                }
                            }

                            if (!isGroup) {
                                sb.append("             <Desc>" + insertSpecial(lineItemDescription) + "</Desc>\r\n");
                            }


                            String qbItemType = sn.itemType;
                            qbItemType = Utility.fixString(qbItemType);

                            // Quantity is left out for zero quantities and for Discount items, so
                            // those lines carry only an amount.
                            if (sn.quantity != 0.0) {
                                if (qbItemType.compareToIgnoreCase("Discount") != 0) {

                                    if (creditMemo) {
                                        sb.append("             <Quantity>" + sixDecimalFormatter.format(sn.quantity * -1) + "</Quantity>\r\n");
                                    } else {
                                        sb.append("             <Quantity>" + sixDecimalFormatter.format(sn.quantity) + "</Quantity>\r\n");
                                    }
                                }
                            }

                            if (department.length() > 0) {
                                sb.append("           <ClassRef>\r\n");
                                sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                                sb.append("           </ClassRef>\r\n");
                            }

                            double amount = sn.total;
                            if (creditMemo) {
                                sb.append("             <Amount>" + decimalFormat.format(sn.total * -1.0) + "</Amount>\r\n");
                                // itemSubtotal is only built up for credit memos, so the AR
                                // journal entry at the end is written only for them. Example:
                                // items of -25.00 and tax of -2.00 give memo lines of 25.00 and
                                // 2.00 and an itemSubtotal of 27.00.
                                itemSubtotal += sn.total * -1.0;
                            } else {
                                sb.append("             <Amount>" + decimalFormat.format(sn.total) + "</Amount>\r\n");
                            }


                            if (haveSites && sn.isStock) {
                                sb.append("           <InventorySiteRef>\r\n");
                                sb.append("               <FullName>" + insertSpecial(siteCode) + "</FullName>\r\n");
                                sb.append("           </InventorySiteRef>\r\n");
                            }


                            boolean usa = isUS();


                            // US lines use the Tax or Non code and UK7 and CA7 lines use the
                            // item's VAT code. Every other country marks only non-taxable lines,
                            // with E.
                            if (usa) {
                                String taxString = "Non";
                                if (sn.taxable) {
                                    taxString = "Tax";
                                }


                                sb.append("             <SalesTaxCodeRef>\r\n");
                                sb.append("                 <FullName>" + insertSpecial(taxString) + "</FullName>\r\n");
                                sb.append("             </SalesTaxCodeRef>\r\n");
                            } else if (countryCode.compareToIgnoreCase("UK7") == 0 || this.countryCode.compareToIgnoreCase("CA7") == 0) {
                                if (this.salesTaxCodesTable == null) {
                                    salesTaxCodesTable = this.loadSalesTaxCodesTable();
                                }

                                // VAT amounts add up per VAT code across every line of this
                                // export. A code that is missing from salesTaxCodesTable, or that
                                // has an empty list, gets no node and no totals, but its
                                // SalesTaxCodeRef is still written.
                                node = (VatNode) vatTotals.get(sn.vatCode);
                                if (node == null) {
                                    ArrayList vatCodeList = (ArrayList) this.salesTaxCodesTable.get(sn.vatCode);
                                    if (vatCodeList != null && vatCodeList.size() > 0) {
                                        String gstItem;
                                        String pstItem;
                                        int count = vatCodeList.size();
                                        if (vatCodeList.size() > 0) {
                                            // The first entry of the code's list is taken as the
                                            // GST item. The second entry, if there is one, is the
                                            // PST item.
                                            gstItem = (String) vatCodeList.get(0);
                                        } else {
                                            gstItem = "";
                                        }

                                        count = vatCodeList.size();
                                        if (count > 1) {
                                            pstItem = (String) vatCodeList.get(1);
                                        } else {
                                            // only the second VAT amount is set: the single item is the PST item
                                            if (sn.vat1 < .001 && sn.vat1 > -0.001 && (sn.vat2 > .001 || sn.vat2 < -0.001)) {
                                                pstItem = gstItem;
                                                gstItem = "";
                                            } else {
                                                pstItem = "";
                                            }

                                        }
                                        node = new VatNode(sn.vatCode, gstItem, pstItem, sn.vat1, sn.vat2);
                                    }

                                } else {
                                    // An existing node keeps the GST and PST items chosen when it
                                    // was created; only the amounts add up.
                                    node.amount1 += sn.vat1;
                                    node.amount2 += sn.vat2;
                                }

                                if (node != null) {
                                    vatTotals.put(sn.vatCode, node);
                                }

                                sb.append("            <SalesTaxCodeRef>\r\n");
                                sb.append("                <FullName>" + sn.vatCode + "</FullName>\r\n");
                                sb.append("            </SalesTaxCodeRef>\r\n");
                            } else {
                                if (!sn.taxable) {
                                    sb.append("             <TaxCodeRef>\r\n");
                                    sb.append("                 <FullName>E</FullName>\r\n");
                                    sb.append("             </TaxCodeRef>\r\n");
                                }
                            }
                            if (isUS()
                                    || (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0)) {
                                // Other2 carries the site code passed in, not the mapped name used
                                // in InventorySiteRef.
                                sb.append("             <Other2>" + currentSiteCode + "</Other2>\r\n");
                            }

                            sb.append("          </" + batchName + "Line" + addon + "Add>\r\n");

                        }
                    }


                    if (!canada && !uk && (subtotalItems && nextIsTaxable != null)) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    if (isUS()) {
                        // Writes one line per summarized tax node. It also writes the batch header
                        // if no item line did.
                        for (i = 0; i < taxCount; i++) {

                            tn1 = (TaxNode) summary.taxes.get(i);
                            if (added == false) {
                                sb.append(tempSb.toString());
                                added = true;
                            }

                            sb.append("          <" + batchName + "LineAdd>\r\n");
                            sb.append("             <ItemRef>\r\n");
                            sb.append("                <FullName>" + insertSpecial(tn1.code) + "</FullName>\r\n");
                            sb.append("             </ItemRef>\r\n");
                            if (creditMemo) {
                                sb.append("             <Amount>" + decimalFormat.format(tn1.total * -1.0) + "</Amount>\r\n");
                                itemSubtotal += tn1.total * -1.0;
                            } else {
                                sb.append("             <Amount>" + decimalFormat.format(tn1.total) + "</Amount>\r\n");
                            }
                            double amount = tn1.total;
                            sb.append("          </" + batchName + "LineAdd>\r\n");
                        }
                    }

                    if (countryCode.compareToIgnoreCase("UK7") == 0 || this.countryCode.compareToIgnoreCase("CA7") == 0) {
                        Collection vatValues = vatTotals.values();
                        ArrayList vats = new ArrayList(vatValues);
                        int count = vats.size();
                        for (int x = 0; x < count; x++) {
                            VatNode node = (VatNode) vats.get(x);
                            // For UK7 and CA7 credit memos the VAT is added to itemSubtotal,
                            // negated like the item amounts, so the AR journal covers tax too.
                            if (creditMemo) {
                                itemSubtotal += (node.amount1 + node.amount2) * -1;
                            }
                        }
                    }

                    TenderNode tender;

                    int count;
                    if (usePaymentItems) {
                        count = summary.getTenderCount();
                        for (i = 0; i < count; i++) {
                            tender = (TenderNode) summary.tender.get(i);
                            nextTenderCode = tender.code;
                            // The sign is flipped in place, so summary.tender holds positive
                            // totals from here on. The journal loop below still reads these nodes
                            // but writes nothing while usePaymentItems is set.
                            if (tender.total < 0) {
                                tender.total *= -1;
                            }

                            sb.append("          <" + batchName + "LineAdd>\r\n");
                            sb.append("             <ItemRef>\r\n");
                            sb.append("                <FullName>" + insertSpecial(nextTenderCode) + "</FullName>\r\n");
                            sb.append("             </ItemRef>\r\n");
                            sb.append("             <Amount>" + decimalFormat.format(tender.total) + "</Amount>\r\n");
                            sb.append("          </" + batchName + "LineAdd>\r\n");
                            added = true;
                        }

                    }
                }

                // Closing tags are written only when the header was; summary.items must also be
                // non-empty.
                if (added && summary.items.size() > 0) {

                    // Gratuity lines go inside the batch, after any payment lines. Cash tips are
                    // posted separately below as a journal entry.
                    if (gratuityTotal > 0) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                <FullName>AccuPOS Gratuity</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Amount>" + decimalFormat.format(gratuityTotal) + "</Amount>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    if (autoGratuityTotal > 0) {
                        sb.append("          <" + batchName + "LineAdd>\r\n");
                        sb.append("             <ItemRef>\r\n");
                        sb.append("                <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                        sb.append("             </ItemRef>\r\n");
                        sb.append("             <Amount>" + decimalFormat.format(autoGratuityTotal) + "</Amount>\r\n");
                        sb.append("          </" + batchName + "LineAdd>\r\n");
                    }

                    // Tax totals are written only for the exact codes CA and UK. Tax2Total is
                    // written only for CA, while UK states instead that amounts exclude VAT.
                    if (canada || uk) {
                        sb.append("          <Tax1Total>" + decimalFormat.format(summary.getVat1Total()) + "</Tax1Total>\r\n");
                        if (uk == false) {
                            sb.append("          <Tax2Total>" + decimalFormat.format(summary.getVat2Total()) + "</Tax2Total>\r\n");
                        } else {
                            sb.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                        }

                    }
                    
                    sb.append("       </" + batchName + "Add>\r\n");
                    sb.append("    </" + batchName + "AddRq>\r\n");


                }


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


                TenderNode node;

                for (i = 0; i < tenderCount; i++) {
                    node = (TenderNode) summary.tender.get(i);

                    String tenderCodeGlAccount = ((TenderNode) node).glAccount;

                    String nextTenderGlAccount;
                    // A negative tender total reverses the entry: the summary account is debited,
                    // the tender's own account is credited, and the amount is made positive.
                    // Example: a tender total of -30.00 gives a debit of 30.00 to the summary and
                    // a credit of 30.00 to the tender account. Positive totals debit the tender
                    // account and credit the summary.
                    if (node.total < 0) {
                        nextTenderGlAccount = node.glAccount;
                        tenderCodeGlAccount = tenderSummaryAcct;
                        node.total *= -1;
                    } else {
                        nextTenderGlAccount = tenderSummaryAcct;
                    }

                    // No entry is written when usePaymentItems is set, or when both sides name the
                    // same account ignoring case, since that would debit and credit one account.
                    if (!usePaymentItems && tenderCodeGlAccount.compareToIgnoreCase(nextTenderGlAccount) != 0) {
                        sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                        sb.append("       <JournalEntryAdd>\r\n");
                        sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                        sb.append("           <RefNumber>" + tillName + sequenceNum + "</RefNumber>\r\n");
                        sb.append("           <JournalDebitLine>\r\n");
                        sb.append("               <AccountRef>\r\n");
                        sb.append("                  <FullName>" + insertSpecial(tenderCodeGlAccount) + "</FullName>\r\n");
                        sb.append("               </AccountRef>\r\n");
                        sb.append("               <Amount>" + decimalFormat.format(node.total) + "</Amount>\r\n");
                        sb.append("               <Memo>" + insertSpecial(node.code) + " " + insertSpecial(node.description) + "</Memo>\r\n");
                        sb.append("               <EntityRef>\r\n");
                        sb.append("                   <FullName>" + insertSpecial(node.code) + "</FullName>\r\n");
                        sb.append("               </EntityRef>\r\n");
                        if (department.length() > 0) {
                            sb.append("           <ClassRef>\r\n");
                            sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                            sb.append("           </ClassRef>\r\n");
                        }
                        sb.append("           </JournalDebitLine>\r\n");
                        sb.append("           <JournalCreditLine>\r\n");
                        sb.append("               <AccountRef>\r\n");
                        sb.append("                  <FullName>" + insertSpecial(nextTenderGlAccount) + "</FullName>\r\n");
                        sb.append("               </AccountRef>\r\n");
                        sb.append("               <Amount>" + decimalFormat.format(node.total) + "</Amount>\r\n");
                        sb.append("               <Memo>" + insertSpecial(node.code) + " " + insertSpecial(node.description) + "</Memo>\r\n");
                        if (department.length() > 0) {
                            sb.append("           <ClassRef>\r\n");
                            sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                            sb.append("           </ClassRef>\r\n");
                        }
                        sb.append("           </JournalCreditLine>\r\n");
                        sb.append("       </JournalEntryAdd>\r\n");
                        sb.append("    </JournalEntryAddRq>\r\n");
                    }
                }


                Item tipsItem = core.getItemByCode("AccuPOS Gratuity");

                // Cash tips debit the gratuity item's accounting code and credit the tender
                // summary account, with the CS entity on the credit side.
                if (cashTipsTotal > 0) {
                    sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    sb.append("       <JournalEntryAdd>\r\n");
                    sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                    sb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");
                    sb.append("           <JournalDebitLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + tipsItem.accountingCode + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(cashTipsTotal) + "</Amount>\r\n");
                    sb.append("               <Memo>AccuPOS Gratuity</Memo>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + department + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }

                    sb.append("           </JournalDebitLine>\r\n");
                    sb.append("           <JournalCreditLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + tenderSummaryAcct + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(cashTipsTotal) + "</Amount>\r\n");
                    sb.append("               <Memo>AccuPOS Gratuity</Memo>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + department + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalCreditLine>\r\n");
                    sb.append("       </JournalEntryAdd>\r\n");
                    sb.append("    </JournalEntryAddRq>\r\n");
                }


                // Moves the credit memo total from the AR account to the tender summary account
                // under CashSales. For sales receipts itemSubtotal stays 0, so nothing is written.
                if (itemSubtotal > .001) {
                    sb.append("    <JournalEntryAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
                    sb.append("       <JournalEntryAdd>\r\n");
                    sb.append("           <TxnDate>" + dateFormat.format(invoiceDate.getTime()) + "</TxnDate>\r\n");
                    sb.append("           <RefNumber>" + insertSpecial(tillName) + sequenceNum + "</RefNumber>\r\n");
                    sb.append("           <JournalDebitLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(itemSubtotal) + "</Amount>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CashSales") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");

                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalDebitLine>\r\n");
                    sb.append("           <JournalCreditLine>\r\n");
                    sb.append("               <AccountRef>\r\n");
                    sb.append("                  <FullName>" + insertSpecial(tenderSummaryAcct) + "</FullName>\r\n");
                    sb.append("               </AccountRef>\r\n");
                    sb.append("               <Amount>" + decimalFormat.format(itemSubtotal) + "</Amount>\r\n");
                    sb.append("               <EntityRef>\r\n");
                    sb.append("                   <FullName>" + insertSpecial("CashSales") + "</FullName>\r\n");
                    sb.append("               </EntityRef>\r\n");
                    if (department.length() > 0) {
                        sb.append("           <ClassRef>\r\n");
                        sb.append("               <ListID>" + insertSpecial(department) + "</ListID>\r\n");
                        sb.append("           </ClassRef>\r\n");
                    }
                    sb.append("           </JournalCreditLine>\r\n");
                    sb.append("       </JournalEntryAdd>\r\n");
                    sb.append("    </JournalEntryAddRq>\r\n");
                }

                this.writeFooter(sb);

            } catch (Exception exc) {
                // After handleException, whatever sb already holds is returned, not null.
                handleException(exc);
            }

            return sb.toString();
        }
    }
}
