package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;

    /**
     * The request whose response status receives the unimported-item text in getItems.
     */
    private WebConnectorRequest currentRequest;

    /**
     * Parses Web Connector query responses into POS items, tax rates, vendors, payroll item names
     * and payment items. countryCode selects the VAT path for UK7 and CA7 and the plain sales tax
     * path for everything else.
     */
    public class QBDesktopHandler {
        String countryCode = "";
        String[] payrollItems = null;
        Hashtable taxRates = new Hashtable();
        boolean usesFullName = true;

        Hashtable paymentItemsList = null;
        // cache of vendors collected while reading items
        Hashtable vendors = null;
        private ServerCore core;

        class ItemQb extends Item {

            String taxTypeStr = "";

            /**
             * Every ItemQb starts marked as changed.
             */
            public ItemQb() {
                this.changed = true;
            }

        }

        // Store data of site and QB payment items
        public class QbPaymentItem {
            String paymentItemName;

            String paymentMethodId;

            String paymentMethodName;

            public QbPaymentItem() {
                this.paymentItemName = "";
                this.paymentMethodId = "";
                this.paymentMethodName = "";
            }

            public QbPaymentItem(String paymentItemName, String paymentMethodId, String paymentMethodName) {
                this.paymentItemName = paymentItemName;
                this.paymentMethodId = paymentMethodId;
                this.paymentMethodName = paymentMethodName;
            }
        }

        /**
         * Returns false only when a custom field check fails, and nothing is saved then. An error
         * response, a thrown exception and a normal run all return true.
         */
        public boolean getItems(String body) {
            String response = body;

            if (body.length() == 0) {
                handleResult("No Items exported.");
            }

            // Timestamp to reset all items to..
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // A fresh vendor cache on each call, so the vendors saved at the end come only from
            // this response.
            this.vendors = new Hashtable();
            // get error
            String error = getElement("error", response);

            // error data exists return it right away
            if (error != null && error.compareToIgnoreCase("Error") == 0) {
                // The text before the <error> tag is reported. With no tag in the body, the whole
                // body is reported.
                int pos = body.indexOf("<error>");
                String sumitErrorStr = pos > -1 ? body.substring(0, pos) : body;
                handleResult(sumitErrorStr + " Error report: ");
                // true means no necessary error to log
                return true;
            }

            try {
                POSDataContainer items = new POSDataContainer();
                POSDataContainer unimported = new POSDataContainer();
                // reset the taxRates hashtable
                this.taxRates = new Hashtable();
                // UK and Canada use VAT tax items, tax groups and tax codes
                if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0) {
                    // hashtable with list id and tax type and tax percent
                    // used to find tax group types, gst and hst
                    // key is list id, must be unique for all taxes
                    // hashtable contains item which contain tax type
                    // and tax rate in price1 or price2
                    Hashtable taxList = new Hashtable();

                    ArrayList taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxRet", response));
                    int taxCound = taxElements.size();
                    // export the sales taxes
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        // keep track of this names for sales tax groups
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);
                            String taxName = getElement("Name", taxRet);
                            String taxId = taxItem.code = getElement("ListID", taxRet);

                            // set Item type
                            taxItem.type = "VatTax";

                            // get piggyBackRate element and set to noDiscount
                            // noDiscount is false for piggyback rates and QST taxes
                            String piggyBackRate = getElement("IsPiggybackRate", taxRet);
                            piggyBackRate = Utility.fixString(piggyBackRate);
                            // if Quebec or piggy back in USA
                            boolean quebecTax = taxName.indexOf("QST") > -1 ? true : false;
                            // noDiscount is false when the name contains QST or the piggyback flag
                            // reads True, and true otherwise. For example "QST" gives false
                            // whatever the flag says, and "GST" with the flag False gives true.
                            taxItem.noDiscount = ((quebecTax ? "True" : piggyBackRate).compareToIgnoreCase("True") != 0);
                            // sub ind 1 (first tax cell) for GST and HST
                            // sub ind 0 (second tax cell) for other tax items
                            int subInd = taxName.indexOf("GST") > -1 ? 1 : 0;
                            // in Canada we have two taxes, GST and HST get here all taxes
                            if (taxName.indexOf("HST") > -1) {
                                subInd = 1;
                            }

                            // in UK all taxes go to the first tax cell.
                            if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                subInd = 1;
                            }

                            // Only the chosen cell is set; the other cell keeps the ItemQb
                            // default.
                            Double price = getBigDecimalElement("TaxRate", taxRet);

                            if (subInd != 0) {
                                taxItem.price1 = price;
                            } else {
                                taxItem.price2 = price;
                            }

                            // put tax item in list
                            taxList.put(taxId, taxItem);
                        }

                    }
                    // Sales tax groups take their rates from the sales tax items they reference.
                    // Factored in:
                    // 1. tax name
                    // 2. piggy back rate: is QST
                    // 3. tax rate
                    taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxGroupRet", response));
                    taxCound = taxElements.size();
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);
                            String taxName = getElement("Name", taxRet);
                            String code = getElement("ListID", taxRet);
                            taxItem.name = taxName;
                            taxItem.type = "VatTax";
                            boolean isQST = false;

                            ArrayList taxRetList = new ArrayList(Utility.getElementList("ItemSalesTaxRef", taxRet));
                            int refCount = taxRetList.size();
                            for (int j = 0; j < refCount; j++) {
                                String taxRetItem = (String) taxRetList.get(j);
                                String name = getElement("FullName", taxRetItem);

                                // Get "IsPiggybackRate" value
                                String piggyBackRate = getElement("IsPiggybackRate", taxRetItem);
                                piggyBackRate = Utility.fixString(piggyBackRate);
                                // if Quebec or piggy back in USA
                                isQST = (name.indexOf("QST") > -1 ? "True" : piggyBackRate).compareToIgnoreCase("True") == 0;

                                // get the tax rate
                                ItemQb temp = (ItemQb) taxList.get(getElement("ListID", taxRetItem));
                                // Check to be sure the tax code value exists in our hashtable. If not, skip it.
                                if (temp != null) {
                                    // sub ind 1 (first tax cell) for GST and HST
                                    // sub ind 0 (second tax cell) for other tax items
                                    int subInd = name.indexOf("GST") > -1 ? 1 : 0;
                                    // in Canada we have two taxes, GST and HST get here all taxes
                                    if (name.indexOf("HST") > -1) {
                                        subInd = 1;
                                    }

                                    // in UK all taxes go to the first tax cell.
                                    if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                        subInd = 1;
                                    }

                                    if (subInd != 0) {
                                        // A group has one rate per cell, so when several
                                        // referenced taxes land in the same cell the last one read
                                        // is kept. Under UK7, for example, every reference goes to
                                        // price1 and only the final rate remains.
                                        taxItem.price1 = temp.price1;
                                    } else {
                                        taxItem.price2 = temp.price2;
                                    }
                                }

                            } // eND for each tax code inside of the items group codes

                            // the last referenced tax decides noDiscount
                            taxItem.noDiscount = isQST ? false : true;

                            taxItem.code = code;
                            // Groups are stored in taxList under their own ListID beside the
                            // single taxes. A sales tax code read below may therefore point at
                            // either one, which is why the groups must be read before the codes.
                            taxList.put(code, taxItem);

                        }

                    }

                    // add the tax types
                    // Get the begining of the SalesTaxCodeRet
                    ArrayList taxCodeItemList = new ArrayList(Utility.getElementList("SalesTaxCodeRet", response));
                    int taxCodeItemCound = taxCodeItemList.size();

                    for (int i = 0; i < taxCodeItemCound; i++) {
                        String taxRetItem = (String) taxCodeItemList.get(i);
                        // check for valid data
                        if (taxRetItem.length() > 0) {
                            String codeName = getElement("Name", taxRetItem);
                            // Get the begining of the ItemSalesTaxRef node, so we can find the ListID for the Item
                            String itemTaxRef = getElement("ItemSalesTaxRef", taxRetItem);
                            // If there is no Reference to a Sales Tax, continue to the next one.
                            if(itemTaxRef == null || itemTaxRef.isEmpty()) {
                                this.core.input("Tax Code: " + codeName + " - Has No Sales Tax Reference - skipping\r\n");
                                // A skipped code gets no taxRates entry and no saved item.
                                continue;
                            }
                            // get the ListID, we now know we have a Sales Tax item
                            String itemId = getElement("ListID", itemTaxRef);
                            // get the FullName, we now know we have a Sales Tax item
                            String itemName = getElement("FullName", itemTaxRef);
                            double originalPrice;
                            // get the original item that the sales tax code refers to from the taxList hashtable.
                            ItemQb item = (ItemQb) taxList.get(itemId);

                            // Check to be sure the tax code value exists in our hashtable.
                            if (item == null) {

                                this.core.input("Tax Code: " + codeName + " - Has Missing Sales Tax Item for " + itemName + "\r\n");
                                this.core.input("Tax Code: " + codeName + " - Setting Tax Rate to zero\r\n");
                                // A code whose referenced tax is not in taxList still gets a
                                // taxRates entry, with rate 0.0.
                                originalPrice = 0.0;
                            } else {
                                // The value of subInd determines the tax category. 1 = first-tax-rate, 0 = second-tax-rate
                                int subInd = item.name.indexOf("GST") > -1 ? 1 : 0;
                                // in Canada we have two taxes, GST and HST get here all taxes
                                if (item.name.indexOf("HST") > -1) {
                                    subInd = 1;
                                }
                                // in UK all taxes go to the first tax cell.
                                if (countryCode.compareToIgnoreCase("UK7") == 0) {
                                    subInd = 1;
                                }
                                // if not 0 choose price1(rate1) else price2(rate2)
                                if (subInd != 0) {
                                    originalPrice = item.price1;
                                } else {
                                    originalPrice = item.price2;
                                }

                                // The tax item's code is replaced by the tax code name, so the
                                // saved VatTax carries the code name rather than its ListID. On
                                // this path a single tax or a group is saved only when a tax code
                                // refers to it.
                                item.code = codeName;
                                items.add(item);
                            }

                            // taxRates maps each tax code name to the chosen rate. For example,
                            // code "S" pointing at a tax with TaxRate 20 stores 20.0 under "S".
                            taxRates.put(codeName, originalPrice);
                        }
                    }
                } else {
                    // all other regions not CA
                    ArrayList taxElements = new ArrayList(Utility.getElementList("ItemSalesTaxRet", response));
                    int taxCound = taxElements.size();
                    // export the sales taxes
                    for (int i = 0; i < taxCound; i++) {
                        String taxRet = (String) taxElements.get(i);
                        ItemQb taxItem = new ItemQb();
                        // keep track of this names for sales tax groups
                        if (taxRet.length() > 0) {
                            getCommonElements(taxItem, taxRet);

                            // set Item type
                            taxItem.type = "SalesTax";

                            // Outside UK7 and CA7, every sales tax item is saved as SalesTax with
                            // its rate in price1 and no second rate.
                            taxItem.price1 = getBigDecimalElement("TaxRate", taxRet);
                            items.add(taxItem);
                        }

                    }
                }

                // add the tax types
                ArrayList taxElements = new ArrayList(Utility.getElementList("TaxCodeRet", response));
                int taxCound = taxElements.size();
                for (int i = 0; i < taxCound; i++) {
                    String taxRet = (String) taxElements.get(i);
                    Item taxItem = new Item();
                    // keep track of this names for sales tax groups
                    if (taxRet.length() > 0) {

                        taxItem.code = getElement("Name", taxRet);
                        taxItem.accountingRef = getElement("ListID", taxRet);
                        taxItem.description = getElement("Desc", taxRet);

                        // set Item type
                        taxItem.type = "VatTax";

                        // get Tax1Rate and 2 element
                        taxItem.price1 = getBigDecimalElement("Tax1Rate", taxRet);
                        taxItem.price2 = getBigDecimalElement("Tax2Rate", taxRet);

                        // get piggyBackRate element and set to noDiscount
                        String piggyBackRate = getElement("IsPiggybackRate", taxRet);
                        piggyBackRate = Utility.fixString(piggyBackRate);
                        // Here noDiscount follows only the piggyback flag, with no QST name check.
                        taxItem.noDiscount = (piggyBackRate.compareToIgnoreCase("True") != 0);
                        taxItem.inactive = false;

                        items.add(taxItem);
                    }

                }

                ArrayList elements = new ArrayList(Utility.getElementList("ItemInventoryAssemblyRet", response));

                int count = elements.size();

                // check for valid custom fields for the entire list
                boolean validCustomFields = true;

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    validCustomFields = this.validateCustomFields(itemRet);

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Assembly";

                        getCommonElements(inventoryItem, itemRet);

                        setPriceLevels(inventoryItem);

                        // set the item as as isStock
                        inventoryItem.isStock = true;

                        updateItemId(inventoryItem, itemRet);

                        // updateItemId decides the import. An accountingRef of NOT_IMPORTED sends
                        // the item to the emailed report instead of the save.
                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemInventoryRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Part";

                        getCommonElements(inventoryItem, itemRet);

                        setPriceLevels(inventoryItem);

                        // set the item as as isStock
                        inventoryItem.isStock = true;

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemNonInventoryRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "NonInventory";

                        getCommonElements(inventoryItem, itemRet);

                        String salesOrPurchase = getElement("SalesOrPurchase", itemRet);

                        if (salesOrPurchase != null && salesOrPurchase.length() > 0) {
                            setSalesOrPurchase(inventoryItem, salesOrPurchase, itemRet);
                        }

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemOtherChargeRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Other";

                        getCommonElements(inventoryItem, itemRet);

                        // set the item SalesOrPurchaseDesc
                        setSalesOrPurchase(inventoryItem, getElement("SalesOrPurchase", itemRet), itemRet);

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemDiscountRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }

                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {

                        getCommonElements(inventoryItem, itemRet);

                        // item discount to mark as discount type
                        inventoryItem.type = "Discount";

                        // discount items are stored with a negative item price
                        BigDecimal PositiveDiscountRate = new BigDecimal(getBigDecimalElement("DiscountRate", itemRet).doubleValue());
                        // Discounts are stored negated. For example, a DiscountRate of 10 becomes
                        // a price1 of -10.0, and setPriceLevels runs after the negation.
                        BigDecimal negativeDiscountRate = PositiveDiscountRate.negate();
                        inventoryItem.price1 = negativeDiscountRate.doubleValue();

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemServiceRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }
                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {
                        // set Item type
                        inventoryItem.type = "Service";

                        getCommonElements(inventoryItem, itemRet);

                        // set the item SalesOrPurchaseDesc
                        setSalesOrPurchase(inventoryItem, getElement("SalesOrPurchase", itemRet), itemRet);

                        // also check the SalesAndPurchase element
                        String str = getElement("SalesAndPurchase", itemRet);

                        if (str != null && str.length() > 0) {
                            // set the item SalesAndPurchaseDesc
                            setSalesOrPurchase(inventoryItem, str, itemRet);
                        }

                        setPriceLevels(inventoryItem);

                        updateItemId(inventoryItem, itemRet);

                        if (inventoryItem.accountingRef.equals("NOT_IMPORTED")) {
                            unimported.add(inventoryItem);
                        } else {
                            items.add(inventoryItem);
                        }
                    }

                }

                elements = new ArrayList(Utility.getElementList("ItemGroupRet", response));

                count = elements.size();

                for (int i = 0; i < count; i++) {
                    String itemRet = (String) elements.get(i);

                    // check for valid data
                    // items with duplicate custom field names are invalid.
                    if (validCustomFields) {
                        validCustomFields = this.validateCustomFields(itemRet);
                    }
                    ItemQb inventoryItem = new ItemQb();

                    if (itemRet.length() > 0) {

                        getCommonElements(inventoryItem, itemRet);

                        // set Item type
                        inventoryItem.type = "GRP";

                        inventoryItem.name = getElement("Name", itemRet);

                        // Groups skip setPriceLevels and updateItemId, so they are always saved
                        // and never reported as unimported.
                        inventoryItem.isGroup = true;

                        getElement("IsPrintItemsInGroup", itemRet);

                        // set the changed flag, to true.
                        inventoryItem.changed = true;
                        // Always import items.
                        inventoryItem.imported = true;
                        // stamp the item only when regional servers exist
                        if (this.core.hasRegionalServers()) {
                            // All group items get the one timestamp taken at the start of this
                            // call.
                            inventoryItem.lastChanged = timestamp;
                        }

                        items.add(inventoryItem);
                    }

                }

                // Save all if all fields are valid

                if (!validCustomFields) {
                    // A single failed record skips saving vendors and items and skips the
                    // unimported report for the whole response.
                    return false;
                }

                Hashtable vendors = this.vendors;
                if (vendors != null && vendors.size() > 0) {
                    POSDataContainer container = new POSDataContainer();
                    container.addAll(this.vendors.values());
                    // Vendors are saved before items.
                    core.saveAllVendors(container);
                }

                core.saveAllItems(items, true);

                // send an email for items that were not imported
                int count2 = unimported.size();

                if (count2 > 0) {
                    StringBuilder text = new StringBuilder();

                    for (int i = 0; i < count2; i++) {
                        Item item = (Item) unimported.get(i);

                        text.append(item.name + " - " + item.description + "<br>");
                    }

                    // The message key depends on usesFullName. The name and description of every
                    // unimported item are placed on the current request's status before the email
                    // is sent.
                    String idKey = this.usesFullName ? "ITEM_NOT_IMPORTED_LENGTH" : "ITEM_NOT_IMPORTED_EXISTING";
                    currentRequest.responseStatus.additionalInfo = text.toString();
                    sendEmail(idKey, "");

                }

            } catch (Exception e) {
                // Any exception while parsing or saving is reported, and the method still returns
                // true. Steps already done before the failure are not undone here.
                handleException(e);
                // don't let this crash the connector. return true.

            }
            return true;

        }

        // used to validate customer and item Data extention fields
        public boolean validateCustomFields(String xml) {

            // Returns false for null or empty xml, or when two DataExtRet entries share a
            // DataExtName, and logs the record's Name in that case. A non-empty record with no
            // custom fields passes.
            boolean canImport = false;

            // record is NOT empty
            boolean notEmpty = (xml != null && xml.length() != 0 ? true : false);

            // get list of fields
            ArrayList dataExtFields = new ArrayList(Utility.getElementList("DataExtRet", xml));

            // store names here to check for duplicate names
            Hashtable customFields = new Hashtable();

            // check for duplicate names
            checkDuplicateFields: {
                // check for no fields
                if (dataExtFields.size() > 0) {
                    // check for empty
                    if (notEmpty) {
                        int count = dataExtFields.size();

                        for (int i = 0; i < count; i++) {
                            String dataRecord = (String) dataExtFields.get(i);
                            // get the DataExtName
                            String name = Utility.getElement("DataExtName", dataRecord);

                            // check for duplicate field names
                            if (customFields.get(name) != null) {
                                // duplicate field names exist
                                // can't import
                                canImport = false;
                                // Leaving the labelled block keeps canImport false and skips the
                                // reset to notEmpty below.
                                break checkDuplicateFields;
                            } else {
                                customFields.put(name, name);
                            }
                        }

                        // passed the check so it should be ok
                        // reset to notEmpty
                        canImport = notEmpty;
                    } else {
                        canImport = notEmpty;
                    }

                } else {
                    canImport = notEmpty;
                }
            }

            if (!canImport) {
                String objectId = Utility.getElement("Name", xml);
                this.core.input("Item detected with invalid data. ItemId: " + objectId);
            }
            return canImport;
        }

        public void getPayrollItems(String body) {
            String response = body;
            // A new 21-slot array is made on each call, so names from earlier calls are dropped.
            // Slots with no matching wage item stay null.
            payrollItems = new String[21];

            ArrayList elements = new ArrayList(Utility.getElementList("PayrollItemWageRet", response));

            int count = elements.size();

            int i = 0;

            for (i = 0; i < count; i++) {
                String itemRet = (String) elements.get(i);

                String name = getElement("Name", itemRet);
                // find the numeric tag
                int i1 = name.indexOf('[');
                int i2 = name.indexOf(']');

                String num = "";

                if (i1 >= 0 && i2 > i1) {
                    // The text between the first '[' and the first ']' gives the slot. For
                    // example, "Overtime [3]" goes to slot 3. Names without a bracketed tag are
                    // ignored, and numbers above 20 are dropped.
                    num = name.substring(++i1, i2);

                    if (num.length() > 0) {
                        Integer n = new Integer(num);

                        if (n.intValue() <= 20) {
                            payrollItems[n.intValue()] = name;
                        }

                    }
                }

            }

        }

        /**
         * Updates the list of payment items from qb to store invoice/payments.
         */
        private void getSitePaymentItems(String body) {
            String response = body;

            ArrayList itemsList = new ArrayList(Utility.getElementList("ItemPaymentRet", response));

            int count = itemsList.size();

            // The list is replaced only when the response holds at least one ItemPaymentRet, so a
            // response with none keeps the previous list.
            if (count > 0) {

                // Populate the payment items list.
                paymentItemsList = new Hashtable();

                for (int i = 0; i < count; i++) {
                    String item = (String) itemsList.get(i);

                    // creates the site payment item.
                    String paymentItemName = getElement("Name", item);
                    String paymentMethodRef = getElement("PaymentMethodRef", item);
                    String paymentMethodId = getElement("ListID", paymentMethodRef);
                    String paymentMethodName = getElement("FullName", paymentMethodRef);

                    QbPaymentItem serverPaymentItem = new QbPaymentItem();
                    serverPaymentItem.paymentItemName = paymentItemName;
                    serverPaymentItem.paymentMethodId = paymentMethodId;
                    serverPaymentItem.paymentMethodName = paymentMethodName;

                    if (!paymentItemsList.contains(serverPaymentItem)) {
                        // Entries are keyed by payment item name, so a later item with the same
                        // name replaces the earlier one.
                        paymentItemsList.put(paymentItemName, serverPaymentItem);
                    }
                }
            }
        }

    }
}
