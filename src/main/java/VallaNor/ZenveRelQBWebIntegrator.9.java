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
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

//=====================================================================================================
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase
{
//FIELDS ---------------------------------------------------------------------------------------------

    private ServerCore core;
    private boolean isMultiLocationInventoryEnabled = false;

/**
 * Builds qbXML request text for inventory receipts, inventory adjustments and customers. Each
 * export method returns the text and sends nothing itself.
 */
public class QBDesktopHandler
{
    String inventoryAdjustmentsGlAccount        = null;
    String countryCode                          = "";
    public Hashtable  sitesHashtable       = new Hashtable();
    ArrayList newCustomers                 = null;

    boolean noUpdateQbCustomers       = false;
    boolean alwaysAddCustomers        = false;
    private ServerCore core = null;

    /**
     * Duplicate marker for customers already written in this run. Two markers are equal when their
     * codes match ignoring case, which lets indexOf on newCustomers find "AB" when "ab" was
     * stored.
     */
    class NewCustomer
    {
        String code = "";
        public NewCustomer(String code)
        {
            this.code = code;
        }
        @Override
        public boolean equals(Object o)
        {
            // Only another NewCustomer can be equal; any other class compares unequal.
            if (o.getClass() != this.getClass())
                return false;
            return  (((NewCustomer)o).code.compareToIgnoreCase(code) == 0);
        }
    }

    /**
     * Writes one ItemReceiptAddRq per receiving session, all between a single header and footer.
     * If an exception is caught, the text built so far is returned as is.
     */
    public String exportInventoryReceipts(Vector receivingSessions)
    {
        CompanySetupInfo csi = core.getCompanySetup();

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat   sdf                = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat   refDateFormat      = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat      iif_df             = new DecimalFormat("######0.00");
        DecimalFormat      unitPriceFormat    = new DecimalFormat("######0.0000");
        DecimalFormat      refCountdf         = new DecimalFormat("000");

        boolean multiSite = false;
        // A site is used only when it is mapped for this server's site name and multi-location
        // inventory is enabled. Otherwise sitesName is blanked and no InventorySiteRef is written.
        String sitesName = (String)sitesHashtable.get(core.getSiteName());
        if (sitesName != null && sitesName.length() > 0)
            if (isMultiLocationInventoryEnabled)
            {
                multiSite = true;
                core.input("Setting Inventory Site " + sitesName + "\r\n");
            }
            else
                sitesName = "";

        try
        {
            String classField = csi.qbClassExports;

            int numSessions  = receivingSessions.size();

            Timestamp dateNow = new Timestamp(System.currentTimeMillis());

            //add header
            handleResult("preparing to post inventory item receipts");

            int start = 0;

            if (multiSite)
                writeHeader10(sb);
            else
                writeHeader40(sb, "6.0");

            // Sessions are taken in blocks of 100, all appended to the same builder. For 250
            // sessions the blocks are 0-100, 100-200 and 200-250.
            while (start < numSessions)
            {
                //sessions are written in blocks of 100
                int end = start+100;

                if (end > numSessions)
                    end = numSessions;

                for (int i=start; i < end; i++)
                {
                    ReceivingSession rs = (ReceivingSession)receivingSessions.get(i);

                    sb.append("    <ItemReceiptAddRq>\r\n");
                    sb.append("       <ItemReceiptAdd>\r\n");
                        sb.append("          <VendorRef>\r\n");
                        sb.append("               <FullName>" + insertSpecial( rs.vendor.name) + "</FullName>\r\n");
                        sb.append("          </VendorRef>\r\n");
                        // The receipt date is the export time, not a date taken from the session.
                        sb.append("          <TxnDate>" + sdf.format(dateNow.getTime()) + "</TxnDate>\r\n");

                    String poNumber = rs.poNumber;
                    String refNumber = getPoReference(poNumber);
                    // RefNumber is left out when the PO yields no reference.
                    if (!refNumber.isEmpty())
                    {
                        sb.append("          <RefNumber>" +  insertSpecial(refNumber) + "</RefNumber>\r\n");
                    }

                    List itemList = rs.itemList;
                    int numItems = itemList.size();

                    //look for any purchase order line numbers
                    String [] poLines = new String[500];
                    String unlinkedItems = "";

                    for (int t=0; t<numItems; t++)
                    {
                        StringBuffer sb1 = new StringBuffer();
                        InventoryItem ii = (InventoryItem)itemList.get(t);
                        String itemNo = ii.code;
                        Item item    = core.getItemByCode(itemNo);

                        double quantity = ii.count;

                        sb1.append("           <ItemLineAdd>\r\n");
                        // As used here, [0] is the PO transaction id, [1] the transaction line id
                        // and [2] the PO line number. An empty [1] means the item is not linked.
                        String [] poLineRef = getPoLineReference(poNumber, itemNo, quantity);
                        int poLineNum = 0;

                        String pl = poLineRef[2];
                        if (pl != null && pl.length() > 0)
                        {
                            try
                            {
                                poLineNum = Integer.parseInt(poLineRef[2]);
                                // A line number above 500 clears the link, so the item is written
                                // as an unlinked line with its own ItemRef.
                                if (poLineNum > 500)
                                {
                                     poLineRef[1] = "";
                                }
                            }
                            catch (NumberFormatException nfe)
                            {
                                //ignore, can't parse poLine
                            }
                        }

                        // Only unlinked lines name the item. A linked line carries a LinkToTxn
                        // reference instead.
                        if (poLineRef[1].length() == 0)
                        {
                            sb1.append("             <ItemRef>\r\n");
                            sb1.append("               <ListID>" +  insertSpecial(item.accountingRef) + "</ListID>\r\n");
                            sb1.append("             </ItemRef>\r\n");
                        }

                        if (multiSite)
                        {
                            sb1.append("           <InventorySiteRef>\r\n");
                            sb1.append("               <FullName>" + insertSpecial(sitesName) + "</FullName>\r\n");
                            sb1.append("           </InventorySiteRef>\r\n");
                        }

                            // Quantity is written with two decimals and cost with four, so 3
                            // becomes "3.00" and 1.23456 becomes "1.2346".
                            sb1.append("             <Quantity>" + iif_df.format(quantity) + "</Quantity>\r\n");
                            sb1.append("             <Cost>" + unitPriceFormat.format(ii.cost) + "</Cost>\r\n");

                        // ClassRef is written only when a class is set for exports in company
                        // setup.
                        if (classField.length() > 0)
                        {
                            sb1.append("             <ClassRef>\r\n");
                            sb1.append("                 <FullName>" + insertSpecial(classField) + "</FullName>\r\n");
                            sb1.append("             </ClassRef>\r\n");
                        }

                        if (poLineRef[1].length() > 0)
                        {
                            sb1.append("              <LinkToTxn>\r\n");
                            sb1.append("                 <TxnID>" + insertSpecial(poLineRef[0]) + "</TxnID>\r\n");
                            sb1.append("                 <TxnLineID>" + insertSpecial(poLineRef[1]) + "</TxnLineID>\r\n");
                            sb1.append("              </LinkToTxn>\r\n");
                        }

                        sb1.append("           </ItemLineAdd>\r\n");
                        // Unlinked lines are concatenated in item order. Linked lines go to their
                        // PO line slot.
                        if (poLineRef[1] == null || poLineRef[1].length() == 0)
                            unlinkedItems += sb1.toString();
                        else
                            poLines[poLineNum] = sb1.toString();
                    }

                    // Linked lines come first, by PO line number, then all unlinked lines follow.
                    for (int t=0; t<500; t++)
                    {
                        if (poLines[t] != null && poLines[t].length() > 0)
                        {
                            sb.append(poLines[t]);
                        }
                    }

                    sb.append(unlinkedItems);
                    sb.append("       </ItemReceiptAdd>\r\n");
                    sb.append("    </ItemReceiptAddRq>\r\n");
                }

                start = end;

            }

            writeFooter(sb);
        }
        catch (Exception ex8)
        {
            handleException(ex8);
        }
        return sb.toString();
    }
    /**
     * Builds a single InventoryAdjustmentAdd covering every item in the session. If an exception
     * is caught, the partial text is returned.
     */
    public String exportInventoryAdjustments(AdjustmentSession adjustmentSession)
    {
        CompanySetupInfo csi = core.getCompanySetup();

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat   sdf                = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat   refDateFormat      = new SimpleDateFormat("yyyyMMdd");
        DecimalFormat      iif_df             = new DecimalFormat("######0.00");
        DecimalFormat      refCountdf         = new DecimalFormat("000");

        boolean multiSite = false;
        String sitesName = (String)sitesHashtable.get(core.getSiteName());
        if (sitesName != null && sitesName.length() > 0)
            if (isMultiLocationInventoryEnabled)
            {
                multiSite = true;
                core.input("Setting Inventory Site " + sitesName + "\r\n");
            }
            else
            {
                sitesName = "";
            }

        try
        {
            int numItems  = adjustmentSession.itemList.size();

            Timestamp dateNow = new Timestamp(System.currentTimeMillis());

            //add header
            handleResult("preparing to make adjustments");
            // The multi-site header is used only when a site applies; otherwise the plain header
            // is used.
            if (multiSite)
                writeHeader10(sb);
            else
                writeHeader(sb);

            sb.append("    <InventoryAdjustmentAddRq requestID=\"" + getRequestID() + "\">\r\n");

            sb.append("       <InventoryAdjustmentAdd>\r\n");

            sb.append("          <AccountRef>\r\n");
            sb.append("               <FullName>" + insertSpecial(inventoryAdjustmentsGlAccount) + "</FullName>\r\n");
            sb.append("          </AccountRef>\r\n");
            sb.append("          <TxnDate>" + sdf.format(dateNow) + "</TxnDate>\r\n");
            // RefNumber is the eight-digit export date followed by "001". Every adjustment
            // exported on the same day therefore gets the same reference.
            sb.append("          <RefNumber>" + refDateFormat.format(dateNow) + refCountdf.format(1)  + "</RefNumber>\r\n");
            // Here the site is set once for the whole adjustment, whereas receipts set it on each
            // line.
            if (multiSite)
            {
                sb.append("           <InventorySiteRef>\r\n");
                sb.append("               <FullName>" + insertSpecial(sitesName) + "</FullName>\r\n");
                sb.append("           </InventorySiteRef>\r\n");
            }

            String restrictField = csi.qbClassExports;

            if (restrictField.length() > 0)
            {
                sb.append("          <ClassRef>\r\n");
                sb.append("               <FullName>" + insertSpecial(restrictField) + "</FullName>\r\n");
                sb.append("          </ClassRef>\r\n");
            }
            sb.append("          <Memo>AccuCount adjustment</Memo>\r\n");

            for (int t=0; t<numItems; t++)
            {
                InventoryItem ii = (InventoryItem)adjustmentSession.itemList.get(t);
                String itemNo = ii.code;
                Item item    = core.getItemByCode(itemNo);

                sb.append("          <InventoryAdjustmentLineAdd>\r\n");
                    sb.append("             <ItemRef>\r\n");
                    sb.append("               <ListID>" +  insertSpecial(item.accountingRef) + "</ListID>\r\n");
                    sb.append("             </ItemRef>\r\n");

                sb.append("             <QuantityAdjustment>\r\n");
                // The counted quantity is sent as the new on-hand quantity, not as a difference
                // from the current one.
                sb.append("               <NewQuantity>" + iif_df.format(ii.count) + "</NewQuantity>\r\n");
                sb.append("             </QuantityAdjustment>\r\n");
                sb.append("          </InventoryAdjustmentLineAdd>\r\n");
            }

            sb.append("       </InventoryAdjustmentAdd>\r\n");
            sb.append("    </InventoryAdjustmentAddRq>\r\n");

            //add terminator
            writeFooter(sb);
        }

        catch (Exception ex8)
        {
            handleException(ex8);
        }
        return sb.toString();
    }

    /**
     * Writes a CustomerAdd for "CashSales" only when no ListID or EditSequence is found. An
     * existing record is never modified here.
     */
    public void createNewCashCustomerLines(StringBuilder sb)
    {
        boolean isCanada = (countryCode.compareToIgnoreCase("CA") == 0);
        boolean isUkUS   = (countryCode.compareToIgnoreCase("UK") == 0);

        try
        {
            addCountry();

            String listId = getElement("ListID", "");
            String editSequence = getElement("EditSequence", "");

            // Either value missing or empty counts as "not found", so the customer is added.
            boolean add     = (listId == null || editSequence == null || listId.length() == 0 || editSequence.length() == 0);

            if (add)
            {
                sb.append("    <CustomerAddRq>\r\n");
                sb.append("       <CustomerAdd>\r\n");
                        sb.append("          <Name>CashSales</Name>\r\n");
                // The POS Sales tax item is attached only for US.
                if (isUS())
                {

                        sb.append("             <ItemSalesTaxRef>\r\n");
                        sb.append("               <FullName>POS Sales</FullName>\r\n");
                        sb.append("             </ItemSalesTaxRef>\r\n");
                }
                    sb.append("       </CustomerAdd>\r\n");
                    sb.append("    </CustomerAddRq>\r\n");
            }
        }
        catch (Exception excp)
        {
            handleException(excp);
        }
    }

    /**
     * Writes add or modify requests for one customer. A code holds at most one ':' separating
     * parent from child. For "A:B", a request for "A" is written first, then one for "B" with
     * ParentRef "A".
     */
    public void createNewCustomerLines(Customer customer, StringBuilder sb)
    {
        boolean isCanada = (countryCode.compareToIgnoreCase("CA") == 0);
        boolean isUkUS   = (countryCode.compareToIgnoreCase("UK") == 0);

        try
        {
            DecimalFormat iif_df                  = new DecimalFormat("######0.00");

            String taxable = customer.taxCode;
            Utility.fixString(taxable);

            boolean tax = (taxable.compareToIgnoreCase("Exempt") != 0);

            String name = customer.code;
            name = Utility.fixString(name);

            List cats = new ArrayList(Arrays.asList(name.split(":")));
            String cat = "";
            String child = "";
            boolean hasChild = false;
            // Three or more segments are logged and nothing is written for this customer.
            if (cats.size() > 2)
            {
                core.input("Customer - " + name + " contains more than two segments separated by a colon ':' which is not permitted by Quickbooks.\r\n");
                return;
            }
            else
            {
                if (cats.size() == 2)
                {
                    cat = (String) cats.get(0);
                    child   = (String)cats.get(1);
                    hasChild = true;
                }
                else cat = (String) cats.get(0);
            }

            // A name already written in this run is skipped. The check runs before the CashSales
            // test, so CashSales is recorded as seen too.
            if (newCustomers.indexOf(new NewCustomer(name)) > -1)
                        return;

            newCustomers.add(new NewCustomer(name));

            // CashSales is handled by createNewCashCustomerLines.
            if (name.compareToIgnoreCase("CashSales") == 0)
                return;

            for (int t=0; t < cats.size(); t++)
            {
                String exportName;
                if (hasChild && t ==1)
                    exportName = name;
                else exportName = "" + cat;

                // A customer is written only if it has no accounting reference, unless
                // alwaysAddCustomers is set.
                boolean addCustomer = (customer.accountingRef == null || customer.accountingRef.isEmpty());
                    // An empty first segment, as in ":B", writes nothing.
                    if (cat.length() > 0 && (alwaysAddCustomers || addCustomer))
                     {
                        String sql = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(exportName) + "</NAME>";

                        addCountry();

                        String listId = getElement("ListID", "");
                        String editSequence = getElement("EditSequence", "");

                        boolean add     = (listId == null || editSequence == null || listId.length() == 0 || editSequence.length() == 0);

                        String op = "CustomerMod";
                        if (add) op = "CustomerAdd";

                        // An existing record is left untouched when updates are turned off. Only
                        // this segment is skipped; the loop continues.
                        if (!add && noUpdateQbCustomers) { continue;}
                            sb.append("    <" + op + "Rq>\r\n");
                            sb.append("       <" + op + ">\r\n");
                                // A modify request identifies the record by ListID and
                                // EditSequence. A Name is sent only on add.
                                if (!add) sb.append("          <ListID>" + listId + "</ListID>\r\n");
                                if (!add) sb.append("          <EditSequence>" + editSequence + "</EditSequence>\r\n");

                                if (add)
                                {
                                    if (hasChild)
                                    {
                                        if (t ==1)
                                        {
                                            sb.append("          <Name>" + insertSpecial(child) + "</Name>\r\n");
                                            sb.append("          <ParentRef>\r\n");
                                            sb.append("             <FullName>" + insertSpecial(cat) + "</FullName>\r\n");
                                            sb.append("          </ParentRef>\r\n");
                                        }
                                        else sb.append("          <Name>" + insertSpecial(cat) + "</Name>\r\n");
                                    }
                                    else sb.append("          <Name>" + insertSpecial(cat) + "</Name>\r\n");
                                }

                                String company  = insertSpecial(customer.companyName);
                                // Company is cut to at most 40 characters.
                                if (company.length() > 40)
                                    company = company.substring(0, 40);

                                sb.append("          <CompanyName>" + insertSpecial(company) + "</CompanyName>\r\n");
                                sb.append("          <FirstName>" + insertSpecial(customer.first) + "</FirstName>\r\n");
                                sb.append("          <MiddleName>" + insertSpecial(customer.middle) + "</MiddleName>\r\n");
                                sb.append("          <LastName>" + insertSpecial(customer.last) + "</LastName>\r\n");

                                sb.append("          <BillAddress>\r\n");

                                // Address lines are packed into up to four slots in order:
                                // company, contact name, address1, address2. Empty slots are not
                                // written. With no company, Addr1 holds the name, Addr2 address1
                                // and Addr3 address2.
                                String [] address = new String [4];
                                address[0] = "";
                                address[1] = "";
                                address[2] = "";
                                address[3] = "";

                                int num = 0;

                                // A company of a single character is not used as an address line.
                                if (company.length() > 1)
                                {
                                    address[num++] = company;
                                }

                                String concat = insertSpecial(customer.first + " ");
                                String middle = customer.middle;
                                // The middle name is included only when it sorts above a single
                                // space, which excludes an empty string.
                                if (middle != null && middle.compareToIgnoreCase(" ") > 0)
                                    concat += insertSpecial(middle) + " ";

                                String contactName = concat + insertSpecial(customer.last);
                                contactName = contactName.trim();

                                if (contactName.length() > 0)
                                {
                                    address[num++] = contactName;
                                }

                                address[num++] = insertSpecial(customer.address1);
                                address[num] = insertSpecial( customer.address2);

                                if (address[0] != null && address[0].length() > 0) sb.append("              <Addr1>" + address[0] + "</Addr1>\r\n");
                                if (address[1] != null && address[1].length() > 0) sb.append("              <Addr2>" + address[1] + "</Addr2>\r\n");
                                if (address[2] != null && address[2].length() > 0) sb.append("              <Addr3>" + address[2] + "</Addr3>\r\n");
                                if (address[3] != null && address[3].length() > 0) sb.append("              <Addr4>" + address[3] + "</Addr4>\r\n");

                                sb.append("              <City>" + insertSpecial(customer.city) + "</City>\r\n");
                                // The region goes to Province for CA and to County for UK; the
                                // State element depends on isUS, isUK7 and isCA7.
                                if (isCanada) sb.append("              <Province>" + insertSpecial(customer.state) + "</Province>\r\n");
                                if (isUkUS)   sb.append("              <County>" + insertSpecial(customer.state) + "</County>\r\n");
                                if (isUS() || isUK7() || isCA7()) sb.append("              <State>" + insertSpecial(customer.state) + "</State>\r\n");
                                sb.append("              <PostalCode>" + insertSpecial(customer.zip) + "</PostalCode>\r\n");
                                sb.append("          </BillAddress>\r\n");
                                sb.append("          <Phone>" + insertSpecial(customer.phone) + "</Phone>\r\n");
                                sb.append("          <Fax>" + insertSpecial(customer.fax) + "</Fax>\r\n");
                                sb.append("          <Email>" + insertSpecial(customer.email) + "</Email>\r\n");
                                sb.append("          <Contact>" + insertSpecial(customer.contact) + "</Contact>\r\n");

                                String terms = customer.terms;
                                if (terms.length() > 0) sb.append("          <TermsRef><FullName>" + insertSpecial(terms) + "</FullName></TermsRef>\r\n");
                                String taxCode = "Tax";

                                // "Exempt" in any case maps to the "Non" sales tax code; every
                                // other value maps to "Tax".
                                if (customer.taxCode.compareToIgnoreCase("Exempt") == 0) taxCode = "Non";

                                // Sales tax references are sent only on add for US. A modify
                                // request never changes them.
                                if (add && isUS())
                                {
                                    sb.append("          <SalesTaxCodeRef>\r\n");
                                    sb.append("              <FullName>" + taxCode + "</FullName>\r\n");
                                    sb.append("          </SalesTaxCodeRef>\r\n");

                                    if (customer.taxCode != null && !customer.taxCode.isEmpty())
                                    {
                                        sb.append("          <ItemSalesTaxRef>\r\n"); //set the tax code on new customers
                                        sb.append("              <FullName>" + insertSpecial(customer.taxCode) + "</FullName>\r\n");
                                        sb.append("          </ItemSalesTaxRef>\r\n");
                                    }
                                }

                                // Credit limit is written with two decimals, so 500 becomes
                                // "500.00".
                                sb.append("          <CreditLimit>" + iif_df.format(customer.creditLimit) + "</CreditLimit>\r\n");
                            sb.append("       </" + op + ">\r\n");
                            sb.append("    </" + op + "Rq>\r\n");
                    }
            }
        }
        catch (Exception excp)
        {
            handleException(excp);
        }
    }
}
}
