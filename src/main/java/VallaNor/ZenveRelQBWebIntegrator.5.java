package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;
import QuasaLix.Customer;
import QuasaLix.POSDataContainer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {

    private ServerCore core;
    private String qbxmlEncoding;

    public class QBDesktopHandler {

        private ServerCore core;
        String userDir = null;
        String countryCode = "";
        Hashtable glDepartments = new Hashtable();
        String[] payrollItems = null;
        private String pretestGL = "";
        private Hashtable poReferenceTable = new Hashtable();

        public void getEmployees(String qbResult) {
            String safeResult = qbResult;
            System.getProperty("user.dir");
            if (qbResult.length() == 0) {
                handleResult("No employees exported from QuickBooks.");
            }

            // An error element reading "Error" in any case marks a failed request. The message
            // passed on is the text before the <error> tag, so "Connection
            // failed<error>Error</error>" reports "Connection failed".
            String isError = getElement("error", qbResult);
            if (isError.compareToIgnoreCase("Error") == 0) {
                String errorResult = safeResult;
                int len = errorResult.indexOf("<error>");
                if (len > -1) {
                    errorResult = errorResult.substring(0, len);
                }
                handleResult(errorResult);
                return;
            }

            boolean isCA7 = false;
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCA7 = true;
            }

            try {
                ArrayList elements = new ArrayList();
                // Unwraps QBXML and then QBXMLMsgsRs before reading the EmployeeQueryRs.
                qbResult = getElement("QBXMLMsgsRs", getElement("QBXML", qbResult));
                String empQueryRs = getQueryElement("EmployeeQueryRs", qbResult);

                ArrayList employees = new ArrayList(Utility.getElementList("EmployeeRet", empQueryRs));
                int len = employees.size();
                for (int i = 0; i < len; i++) {
                    String emp = (String) employees.get(i);

                    String listId;

                    Employee e = new Employee();
                    // Only records whose IsActive reads TRUE in any case are imported. Any other
                    // value skips the employee.
                    isError = getElement("IsActive", emp);
                    if (isError.compareToIgnoreCase("TRUE") != 0) {
                        continue;
                    }
                    listId = getElement("ListID", emp);
                    String acctNumber = getElement("AccountNumber", emp);

                    // The id prefers AccountNumber and falls back to ListID, while accountingId is
                    // always ListID.
                    if (acctNumber != null && acctNumber.length() > 0) {
                        e.id = insertSpecial(acctNumber);
                    } else {
                        e.id = insertSpecial(listId);
                    }
                    e.accountingId = insertSpecial(listId);
                    e.name = insertSpecial(getElement("Name", emp));

                    String payinfo = getElement("EmployeePayrollInfo", emp);
                    ArrayList payElements = new ArrayList(Utility.getElementList("Earnings", payinfo));
                    int payLen = payElements.size();
                    for (int index = 0; index < payLen; index++) {
                        String pay = (String) payElements.get(index);
                        pay = getElement("FullName", getElement("PayrollItemWageRef", pay));
                        int start, end;
                        start = pay.indexOf('[');
                        end = pay.indexOf(']');
                        if (start >= 0 && end > start) {
                            start++;
                            String number = pay.substring(start, end);
                            if (number.length() > 0) {
                                // A bracket holding anything other than digits, such as "Hourly
                                // [x]", throws NumberFormatException here, and the outer catch
                                // then drops the whole employee import. Levels outside 1 to 20
                                // match no case and set nothing.
                                int paylvl = new Integer(number);
                                switch (paylvl) {
                                    case 1:
                                        e.payLevel1 = "True";
                                        break;
                                    case 2:
                                        e.payLevel2 = "True";
                                        break;
                                    case 3:
                                        e.payLevel3 = "True";
                                        break;
                                    case 4:
                                        e.payLevel4 = "True";
                                        break;
                                    case 5:
                                        e.payLevel5 = "True";
                                        break;
                                    case 6:
                                        e.payLevel6 = "True";
                                        break;
                                    case 7:
                                        e.payLevel7 = "True";
                                        break;
                                    case 8:
                                        e.payLevel8 = "True";
                                        break;
                                    case 9:
                                        e.payLevel9 = "True";
                                        break;
                                    case 10:
                                        e.payLevel10 = "True";
                                        break;
                                    case 11:
                                        e.payLevel11 = "True";
                                        break;
                                    case 12:
                                        e.payLevel12 = "True";
                                        break;
                                    case 13:
                                        e.payLevel13 = "True";
                                        break;
                                    case 14:
                                        e.payLevel14 = "True";
                                        break;
                                    case 15:
                                        e.payLevel15 = "True";
                                        break;
                                    case 16:
                                        e.payLevel16 = "True";
                                        break;
                                    case 17:
                                        e.payLevel17 = "True";
                                        break;
                                    case 18:
                                        e.payLevel18 = "True";
                                        break;
                                    case 19:
                                        e.payLevel19 = "True";
                                        break;
                                    case 20:
                                        e.payLevel20 = "True";
                                        break;
                                }
                            }
                        }
                    }

                    ArrayList extensions = new ArrayList(Utility.getElementList("DataExtRet", emp));
                    e.manager = false;
                    int extLen = extensions.size();
                    for (int x = 0; x < extLen; x++) {
                        String dataRet = (String) extensions.get(x);
                        // The manager flag is set only by a data extension named "type" whose
                        // value is MANAGER, both in any case.
                        if (getElement("DataExtName", dataRet).compareToIgnoreCase("type") == 0) {
                            String value = getElement("DataExtValue", dataRet);
                            if (value.compareToIgnoreCase("MANAGER") == 0) {
                                e.manager = true;
                            }
                        }
                    }
                    e.employeeClass = getElement("FullName", getElement("ClassRef", emp));
                    elements.add(e);
                }

                // pay types are placed by the [n] number in their names
                payrollItems = new String[0];
                String[] pts = payrollItems;

                len = pts.length;
                String[] names = new String[len];
                for (int i = 0; i < payrollItems.length; i++) {
                    names[i] = "Empty";
                    if (payrollItems[i] != null) {
                        int start, end;
                        start = payrollItems[i].indexOf('[');
                        if (start > -1) {
                            start++;
                            end = payrollItems[i].indexOf(']', start);
                            if (end > start) {
                                String number = payrollItems[i].substring(start, end);
                                char[] buf1 = number.toCharArray();
                                boolean isnumber = true;
                                for (int x = 0; x < buf1.length; x++) {
                                    if (!Character.isDigit(buf1[x])) {
                                        isnumber = false;
                                    }
                                }
                                if (isnumber) {
                                    int ref = Integer.valueOf(number).intValue();
                                    if (start > 0) {
                                        start--;
                                    }
                                    end++;
                                    if (end > payrollItems[i].length()) {
                                        end = payrollItems[i].length() - 1;
                                    }
                                    // Strips the bracketed number and places the name by it.
                                    // "Overtime [2]" gives number 2, start 9, end 12, and names[1]
                                    // = "Overtime ". A bracket of 0, or one above the item count,
                                    // throws ArrayIndexOutOfBoundsException into the outer catch.
                                    names[ref - 1] = payrollItems[i].substring(0, start) + payrollItems[i].substring(end, payrollItems[i].length());
                                }
                            }
                        }
                    }
                }

                Vector realNames = new Vector();
                for (int i = 0; i < len; i++) {
                    if (names[i] != null && names[i].length() > 0) {
                        realNames.add(names[i]);
                    }
                }
                // Vector.toArray fills the given 19-slot array when the names fit. So 5 names give
                // a 19-long array with slots 5 to 18 null, and only more than 19 names give a
                // longer array.
                String[] types = (String[]) realNames.toArray(new String[19]);
                if (realNames.size() > 0) {
                    // Pay types are saved before employees are fetched and updated, so a failure
                    // after this point leaves them saved.
                    core.savePayTypes(types);
                }

                ArrayList currentEmp = core.getEmployees();
                // The list passed on holds the existing employees followed by the imported ones.
                // Nothing here removes duplicates.
                currentEmp.addAll(elements);
                core.updateEmployees(currentEmp, false);
            } catch (Exception e) {
                handleException(e);
            }
        }

        public void getCustomersDirect(String qbResult) {
            String safeResult = qbResult;
            userDir = System.getProperty("user.dir");
            if (qbResult.length() == 0) {
                handleResult("No customers exported from QuickBooks.");
            }

            String isError = getElement("error", qbResult);
            if (isError.compareToIgnoreCase("Error") == 0) {
                String errorResult = safeResult;
                int len = errorResult.indexOf("<error>");
                if (len > -1) {
                    errorResult = errorResult.substring(0, len);
                }
                handleResult(errorResult);
                return;
            }

            boolean isCA7 = false;
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCA7 = true;
            }

            try {
                POSDataContainer cList = new POSDataContainer();               // list of stored customers

                // The response may hold several QBXML documents, and each is searched for its own
                // CustomerQueryRs.
                ArrayList custset = new ArrayList(Utility.getElementList("QBXML", qbResult));
                for (int index = 0; index < custset.size(); index++) {
                    String qbResponse = (String) custset.get(index);
                    String custQueryRs = getElement("QBXMLMsgsRs", qbResponse);
                    qbResponse = getQueryElement("CustomerQueryRs", custQueryRs);
                    if (qbResponse.length() > 0) {
                        String custRet = getElement("CustomerRet", qbResponse);
                        // Each pass cuts the current record off the front of qbResponse by its
                        // content length plus both tags, so the record must start at offset 0 with
                        // a bare <CustomerRet> tag. For example, 100 characters of content skip
                        // 100 + 13 + 14 = 127 characters. The loop ends once the next record has 5
                        // characters or fewer.
                        while (custRet.length() > 5) {
                            int adjust = custRet.length() + "<CustomerRet>".length() + "</CustomerRet>".length();
                            qbResponse = qbResponse.substring(adjust);
                            Customer c = new Customer();
                            if (custRet.length() > 0) {
                                isError = getElement("IsActive", custRet);
                                // Only an explicit false skips a customer, so a record without
                                // IsActive is imported.
                                if (isError.compareToIgnoreCase("false") == 0) {
                                    // The next record has to be fetched before continue.
                                    // qbResponse has already been cut, and without this the loop
                                    // would see the same inactive record forever.
                                    custRet = getElement("CustomerRet", qbResponse);
                                    continue;
                                }

                                String code = getElement("FullName", custRet);
                                String accountingRef = getElement("ListID", custRet);
                                String company = getElement("CompanyName", custRet);
                                c.code = code;
                                c.accountingRef = accountingRef;

                                String first = getElement("FirstName", custRet);
                                c.first = first;
                                String middle = getElement("MiddleName", custRet);
                                c.middle = middle;
                                String last = getElement("LastName", custRet);
                                c.last = last;
                                String name = "";
                                if (middle != null && middle.length() > 0) {
                                    name = first + " " + middle;
                                }
                                c.contact = getElement("Contact", custRet);

                                c.companyName = company;
                                c.phone = getElement("Phone", custRet);
                                c.fax = getElement("Fax", custRet);
                                c.email = getElement("Email", custRet);

                                String balance = getElement("Balance", custRet);
                                // A missing or non-numeric Balance throws here, which ends the
                                // whole import in handleException before saveAllCustomers runs, so
                                // no customer is saved.
                                c.balance = new Double(balance);

                                // bill address
                                String billAddress = getElement("BillAddress", custRet);
                                String addr1 = getElement("Addr1", billAddress);
                                String addr2 = getElement("Addr2", billAddress);
                                String addr3 = getElement("Addr3", billAddress);
                                String addr4 = getElement("Addr4", billAddress);
                                String addr5 = getElement("Addr5", billAddress);

                                // skip address lines that hold the company or the contact name
                                int wantAddr;
                                // contains("") is true, so an empty first or last name does not
                                // stop a match. For company "Acme", addr1 "Acme" and addr2 "12
                                // Main St", wantAddr is 1, giving address1 "12 Main St" and
                                // address2 addr3. Addr5 is never used.
                                int chkValue = addr1.compareToIgnoreCase(company);
                                if (chkValue != 0 && ((first.length() <= 0 && last.length() <= 0)
                                        || !addr1.contains(first) || !addr1.contains(last))) {
                                    wantAddr = 0;
                                } else if (addr2.compareToIgnoreCase(company) != 0 && ((first.length() <= 0 && last.length() <= 0)
                                        || !addr2.contains(first) || !addr2.contains(last))) {
                                    wantAddr = 1;
                                } else {
                                    wantAddr = 2;
                                }

                                if (wantAddr == 0) {
                                    c.address1 = addr1;
                                    c.address2 = addr2;
                                }
                                if (wantAddr == 1) {
                                    c.address1 = addr2;
                                    c.address2 = addr3;
                                }
                                if (wantAddr == 2) {
                                    c.address1 = addr3;
                                    c.address2 = addr4;
                                }
                                c.city = getElement("City", billAddress);
                                // Canadian addresses use Province in place of State.
                                if (isCA7) {
                                    c.state = getElement("Province", billAddress);
                                } else {
                                    c.state = getElement("State", billAddress);
                                }
                                c.zip = getElement("PostalCode", billAddress);
                                c.country = getElement("Country", billAddress);

                                // credit limit
                                Double limit = getBigDecimalElement("CreditLimit", custRet);
                                c.creditLimit = limit;

                                // tax code
                                String taxCode = getElement("SalesTaxCodeRef", custRet).toUpperCase();
                                int taxLevel = taxCode.indexOf("NON");
                                boolean taxable = true;
                                if (taxLevel >= 0) {
                                    taxable = false;
                                }
                                // Codes containing 7, such as UK7 and CA7, and US take the
                                // FullName of the uppercased SalesTaxCodeRef.
                                if (countryCode.contains("7") || countryCode.equals("US")) {
                                    if (taxCode != null) {
                                        taxCode = getElement("FULLNAME", taxCode);
                                        c.taxCode = taxCode;
                                    }
                                }

                                // When isUS() holds, this replaces any tax code set just above.
                                if (isUS()) {
                                    // US: the tax code comes from the item sales tax reference
                                    taxCode = getElement("FULLNAME", getElement("ItemSalesTaxRef", custRet).toUpperCase());
                                    c.taxCode = taxCode;
                                }
                                c.taxable = taxable;
                                // Canadian customers take TaxCodeRef only when
                                // IsUsingCustomerTaxCode is true. This FullName is not uppercased,
                                // unlike the code above.
                                if (isCA7) {
                                    if (getElement("IsUsingCustomerTaxCode", custRet).compareToIgnoreCase("true") == 0) {
                                        taxCode = getElement("TaxCodeRef", custRet);
                                        if (taxCode != null) {
                                            c.taxCode = getElement("FullName", taxCode);
                                        }
                                    }
                                }

                                // customer type
                                String type = getElement("FullName", getElement("CustomerTypeRef", custRet));
                                c.type = type;

                                // customer terms
                                String terms = getElement("FullName", getElement("TermsRef", custRet));
                                c.terms = terms;

                                // customer pricelevel
                                String priceLevel = getElement("FullName", getElement("PriceLevelRef", custRet));
                                // A name without a marker gives level 1, and level 0 is left only
                                // when priceLevel is null. The later checks win, so "Wholesale
                                // (3)" gives 3 and a name holding both (2) and (5) gives 5.
                                int priceLvl = 0;
                                if (priceLevel != null) {
                                    int index1 = 2;
                                    if (priceLevel.indexOf("(2)") < 0) {
                                        index1 = 1;
                                    }
                                    priceLvl = index1;
                                    index1 = priceLevel.indexOf("(3)");
                                    if (index1 >= 0) {
                                        priceLvl = 3;
                                    }
                                    index1 = priceLevel.indexOf("(4)");
                                    if (index1 >= 0) {
                                        priceLvl = 4;
                                    }
                                    index1 = priceLevel.indexOf("(5)");
                                    if (index1 >= 0) {
                                        priceLvl = 5;
                                    }
                                }
                                c.priceLevel = priceLvl;

                                String discountItem = "";
                                int indx = custRet.indexOf("<DataExtRet>");
                                String dataExts = "";
                                if (indx > 0) {
                                    dataExts = custRet.substring(indx);
                                }

                                // Each DataExtRet is cut off the front by its content length plus
                                // both tags, the same offset-0 rule as for customers. When several
                                // extensions are named DISCOUNT, the last one wins.
                                boolean done = dataExts.length() == 0;
                                while (!done) {
                                    String dtext = getElement("DataExtRet", dataExts);
                                    if (dtext.length() > 1) {
                                        int indx1 = dtext.length()
                                                + "<DataExtRet>".length()
                                                + "</DataExtRet>".length();
                                        done = dtext.length() == 0;
                                        if (getElement("DataExtName", dtext).trim().compareToIgnoreCase("DISCOUNT") == 0) {
                                            discountItem = getElement("DataExtValue", dtext).trim();
                                        }
                                        dataExts = dataExts.substring(indx1);
                                    } else {
                                        done = true;
                                    }
                                }

                                if (discountItem.length() > 0) {
                                    c.discountItemId = discountItem;
                                }
                                cList.add(c);
                            }
                            custRet = getElement("CustomerRet", qbResponse);
                        }
                    }
                }

                // All customers are saved in one call at the end. Any exception before this point
                // saves none.
                core.saveAllCustomers(cList);
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * A new Random is created for each call, so ids are random rather than sequential.
         */
        String getRequestID() {
            Random r = new Random();
            int n = Math.abs(13 + r.nextInt());
            return "requestID_" + n;
        }

        public void writeHeader10(final StringBuilder sb) throws IOException {
            writeHeader10(sb, true);
        }

        public void writeHeader(final StringBuilder sb) throws java.io.IOException {
            String countryExt = countryCode;
            // A null code is treated as US. The US test is case-sensitive while UK7/CA7 are not,
            // so "us" would be written as "us3.0".
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            // qbxmlEncoding belongs to the enclosing integrator, which is why this handler is an
            // inner, non-static class.
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"6.0\"?>\r\n");
            } else {
                // Other codes prefix the version, so "CA" gives "CA3.0". UK7 and CA7 always get
                // 6.0.
                sb.append("<?qbxml version=\"" + countryExt + "3.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        public void writeHeader6(final StringBuilder sb) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"6.0\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "6.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        public void writeHeader10(final StringBuilder sb, boolean isContinuedOnError) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                sb.append("<?qbxml version=\"10.0\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "10.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            // True writes continueOnError and false writes stopOnError. The one-argument overload
            // always passes true.
            if (isContinuedOnError) {
                sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
            } else {
                sb.append(" <QBXMLMsgsRq onError=\"stopOnError\" >\r\n");
            }
        }

        public void writeHeader40(final StringBuilder sb, final String version) throws java.io.IOException {
            String countryExt = countryCode;
            if (countryExt == null || countryExt.compareTo("US") == 0) {
                countryExt = "";
            }
            sb.append("<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\r\n");
            if (countryExt.compareToIgnoreCase("UK7") == 0 || countryExt.compareToIgnoreCase("CA7") == 0) {
                // Only UK7 and CA7 use the caller's version. Every other code ignores it and gets
                // 4.0.
                sb.append("<?qbxml version=\"" + version + "\"?>\r\n");
            } else {
                sb.append("<?qbxml version=\"" + countryExt + "4.0\"?>\r\n");
            }
            sb.append("<QBXML>\r\n");
            sb.append(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");
        }

        /**
         * Closes exactly what the writeHeader variants open, so it must follow one of them in the
         * same builder.
         */
        public void writeFooter(final StringBuilder sb) throws java.io.IOException {
            sb.append(" </QBXMLMsgsRq>\r\n");
            sb.append("</QBXML>\r\n");
        }

        public Hashtable getGlDepartments(String qbResponse) {
            // Entries accumulate in the shared glDepartments table across calls, and the same
            // table object is returned. Keys are FullName and values are ListID.
            Hashtable hash = glDepartments;
            String qbResult = qbResponse;
            int len = 1;
            boolean done = false;
            // Reads the first ClassRet, then cuts past its closing tag. The loop stops when no
            // closing tag remains.
            while (!done) {
                String ret = getElement("ClassRet", qbResult);
                hash.put(getElement("FullName", ret), getElement("ListID", ret));
                len = qbResult.indexOf("</ClassRet>");
                done = len < 0;
                if (len > 0) {
                    len += "</ClassRet>".length();
                    qbResult = qbResult.substring(len);
                }
            }
            Vector deletes = Utility.getElementList("ListDeletedRet", qbResult);
            len = deletes.size();
            for (int x = 0; x < len; x++) {
                String delref = (String) deletes.elementAt(x);
                String fullname = Utility.getElement("FullName", delref);
                String listid = Utility.getElement("ListID", delref);
                // containsValue checks every entry, so a name is removed whenever its deleted
                // ListID belongs to any class, not only to that name. Deletions are read from what
                // remains after the ClassRet loop, so they must follow the last ClassRet.
                if (hash.containsKey(fullname) && hash.containsValue(listid)) {
                    hash.remove(fullname);
                }
            }
            return hash;
        }

        public void getPoReferenceList(String qbResult) {
            Vector pos = Utility.getElementList("PurchaseOrderRet", qbResult);
            int len = pos.size();
            for (int i = 0; i < len; i++) {
                String xml = (String) pos.get(i);
                String txnid = Utility.getElement("TxnID", xml);
                String refnum = Utility.getElement("RefNumber", xml);
                // Maps RefNumber to TxnID. A repeated RefNumber keeps the last TxnID, and entries
                // persist across calls.
                poReferenceTable.put(refnum, txnid);
            }
        }

        // purchase order RefNumber -> TxnId
        public String getPoReference(String ref) {
            String lookup = "<ACTION>EXPORT_PO</ACTION><NAME>" + ref + "</NAME>";

            addCountry();
            String qbResult = "";
            String txnId = getElement("TxnID", qbResult);

            if (txnId != null && txnId.length() > 0) {
                return txnId;
            }
            // Falls back to the reference number itself when no TxnID is found.
            return ref;
        }

        // purchase order RefNumber + ItemFulllname -> TxnId + Linereference + logicalPosition
        public String[] getPoLineReference(String ref, String itemId, double qty) {
            // ids[0] holds the TxnID, or ref when none is found. ids[1] holds the TxnLineID of the
            // first line whose item FullName matches itemId in any case, or "" otherwise. ids[2]
            // holds that line's zero-based position, and stays null when nothing matches.
            String[] ids = new String[3];
            ids[0] = ref;

            String lookup = "<ACTION>EXPORT_PO</ACTION><NAME>" + ref + "</NAME>";

            addCountry();
            String qbResult = "";
            String txnId = getElement("TxnID", qbResult);

            if (txnId != null && txnId.length() > 0) {
                ids[0] = txnId;
            }

            ids[1] = "";
            // A manually closed purchase order returns with no line, leaving ids[2] null.
            if (getElement("IsManuallyClosed", qbResult).compareToIgnoreCase("true") == 0) {
                return ids;
            }
            ArrayList items = new ArrayList(Utility.getElementList("PurchaseOrderLineRet", qbResult));
            int len = items.size();
            for (int x = 0; x < len; x++) {
                if (ids[1].length() > 0) {
                    break;
                }
                String txnLine = (String) items.get(x);
                String fullname = getElement("FullName", getElement("ItemRef", txnLine));
                txnId = getElement("TxnLineID", txnLine);
                if (fullname.compareToIgnoreCase(itemId) == 0) {
                    ids[1] = txnId;
                    ids[2] = "" + x;
                    break;
                }
            }
            return ids;
        }

        /**
         * The countryCode parameter hides the field of the same name. References already found are
         * kept in pretestGL as "[ref] " so they are looked up once. The result is always true.
         */
        public boolean pretestDefaults(String accountingRef, String countryCode) {
            if (accountingRef != null && accountingRef.length() > 0) {
                String sub = "[" + accountingRef + "]";
                int n = pretestGL.indexOf(sub);
                if (n < 0) {
                    String xml = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(accountingRef) + "</NAME>";
                    addCountry();
                    String result = "";
                    String acctRef = getElement("Name", result);
                    if (acctRef != null && acctRef.length() != 0) {
                        pretestGL += "["+ accountingRef + "] ";
                    }
                }
            }
            return true;
        }

        String getTaxItemXml(String accountingRef) {
            if (accountingRef == null || accountingRef.length() == 0) {
                return "";
            }
            boolean done = false;
            for (int i = 5; i > 0 && !done; i--) {
                String xml = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(accountingRef) + "</NAME>";

                String qbResult = addCountry();
                done = true;
            }
            return "";
        }
    }
}
