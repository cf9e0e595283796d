package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This integrator holds the server core and one QBDesktopHandler that builds qbXML requests as
 * plain text.
 */
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core = null;
    private QBDesktopHandler qbHandler = null;
    
    /**
     * This handler appends qbXML add requests for items and charge items into caller-owned
     * StringBuilders. Default account names live in its fields and are filled in on first use.
     */
    public class QBDesktopHandler {
        private ServerCore core = null;

        
        /**
         * These may start null or empty. The item methods replace an empty value with a default
         * and keep it.
         */
        String newItemAssetAccount = null;
        String newItemCOGSAccount = null;

        /**
         * When this is null or empty, sales accounts fall back to the literal "Sales".
         */
        private String defaultItemSalesAccount = null;


        /**
         *  add the new items that were sold
         */
        public void addNewItems(ArrayList itemsList, StringBuilder qbwebTransaction) {
            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            // The pattern keeps between two and four decimals: 12.5 gives "12.50", 3.14159 gives
            // "3.1416", and -2 gives "-2.00".
            DecimalFormat decimalFormat = new DecimalFormat(format);
            // if there are new items in the list that need to be added to QB, add them.
            int max = itemsList.size();
            Item itemDbItem = null;
            LineItem p = null;
            String theItem = "";

            for (int t = 0; t < max; t++) {
                // get the item
                p = (LineItem)itemsList.get(t);
                // Both a missing database record and an id that is literally "ItemNotFound" take
                // the fallback path.
                theItem = p.itemId;
                // check to see if item is in the database
                itemDbItem = core.getItemByCode(theItem);
                // if the item is not in the DB, then tell the user, and
                // use ItemNotFound instead
                if (itemDbItem == null || theItem.equals("ItemNotFound")) {
                    // alert the user that the item was not found in the database
                    core.input("item " + theItem + " not found! using ItemNotFound instead");

                    // switch item to ItemNotFound and retrieve from DB
                    core.getItemByCode("ItemNotFound");
                    // From here on the sold line is handled as the ItemNotFound item, and theItem
                    // is switched to that name below so the layers are built from it.
                    itemDbItem = core.getItemByCode("ItemNotFound");

                    // if ItemNotFound is not in the DB then add it.
                    if (itemDbItem == null) {
                        // create an item to add
                        itemDbItem = new Item("ItemNotFound", "ItemNotFound", "Item not found", "", 0.0, 0.0, true);
                        // create a temporary container to hold the item
                        POSDataContainer cont = new POSDataContainer();
                        cont.add(itemDbItem);
                        // save the item
                        core.saveAllItems(cont, true);
                        // update all the items that are in memory with the new values
                        core.updateItemsCache(itemDbItem, false);
                    } // end if we need to add the ItemNotFound item to the database

                    // switch back to the good identifier
                    theItem = "ItemNotFound";

                }

                // add the item only when its accounting reference is blank
                if (itemDbItem.accountingRef != null && !itemDbItem.accountingRef.equals("null") && (itemDbItem.accountingRef == null || itemDbItem.accountingRef.isEmpty())) {

                    // check layers
                    List<String> inputLayers = new ArrayList<String>(Arrays.asList(theItem.split(":")));
                    ArrayList layers = new ArrayList();
                    boolean multilevel = false;
                    if (inputLayers.size() > 1) {
                        String[] thislayer = new String[2];
                        int size = inputLayers.size();
                        String previousParent = "";
                        // This splits a colon path into parent/child pairs, where each parent is
                        // the full path built so far. For "A:B:C" the pairs are ["A","B"] and
                        // ["A:B","C"]. The root "A" only ever appears as a parent and never gets
                        // an add request of its own.
                        for (int n = 0; n < size - 1; n++) {
                            // set the parent portion of the layer
                            if (n == 0) {
                                // if n=0 parent = inputLayers[n]
                                thislayer[0] = inputLayers.get(n);
                            } else {
                                thislayer[0] = previousParent;

                            }
                            // now add the child portion to the layers array
                            thislayer[1] = inputLayers.get(n + 1);
                            // The pair is stored before the array is replaced below.
                            layers.add(thislayer);
                            // save the parent for the next lap
                            previousParent = thislayer[0] + ":" + thislayer[1];
                            // re-initialize thislayer to make it blank again
                            thislayer = new String[2];
                        }
                        multilevel = true;
                    } else {
                        // A name without colons becomes one pair with an empty parent, so "X"
                        // gives ["","X"]. An empty item id splits to [""], which yields a single
                        // blank layer that the loop below skips.
                        String[] nameOnlylayer = new String[2];
                        nameOnlylayer[0] = "";
                        nameOnlylayer[1] = inputLayers.get(0);
                        layers.add(nameOnlylayer);
                    }

                    // hang on to the parent for a sublevel to use later.
                    String parentName = "";

                    // this is the layers loop
                    for (int l = 0; l < layers.size(); l++) {
                        String[] currentLayer = (String[])layers.get(l);
                        String item = "";
                        String lookupName = "";
                        if (multilevel) {
                            parentName = currentLayer[0];
                            item = currentLayer[1];
                            lookupName = parentName + ":" + item;
                        } else {
                            item = currentLayer[1];
                            lookupName = item;
                        }
                        // check to see if item is in the DB (with it's parents:levels)
                        Item i = core.getItemByCode(lookupName);
                        // Every lookupName, including intermediate paths such as "A:B", must exist
                        // in the item database. isStock and taxable come from that record, not
                        // from the sold line.
                        boolean isStock = i.isStock;

                        // the sold item's own id, used for the SKU custom field
                        String theAccuPOSItem = p.itemId;

                        // skip blank layer names
                        if (item == null || item.length() <= 0) {
                            // A blank layer appends nothing, not even the log line below.
                            continue;
                        }
                        output("addNewItems", "Info", "", "item " + item + " not found - adding to QB");
                        String description = p.itemName;

                        // The fallback order is the line's GL sales account (trimmed), then
                        // defaultItemSalesAccount, then the literal "Sales".
                        String salesAccount = p.glSalesAccount;
                        if (salesAccount != null) {
                            salesAccount = salesAccount.trim();
                        }
                        if (salesAccount == null || salesAccount.length() == 0) {
                            // See if the default item sales account is set and if so use that...
                            salesAccount = defaultItemSalesAccount;

                            // If still can't find a good account, use "Sales" as a last resort
                            if (salesAccount == null || salesAccount.length() == 0) {
                                salesAccount = "Sales";
                            }

                        } // end if there was a sales account chosen

                        // The sales-account request is appended ahead of the item request that
                        // refers to it in IncomeAccountRef or AccountRef.
                        addSalesAccount(qbwebTransaction, salesAccount);

                        core.input("working on new item " + item);
                        String taxCategory = p.taxType;
                        boolean isVat = false;

                        // the tax code is read but not used yet
                        String taxCode = p.taxCode;
                        // VAT is flagged only outside the US and only when the tax code is
                        // non-empty.
                        if (!isUS()) {
                            if (taxCode != null) {
                                if (taxCode.length() > 0) {
                                    isVat = true;
                                }
                            } // end if there was a tax code and if it was not null
                        } // end if we are not USA

                        // The same isStock flag picks both this opening tag and the closing tag
                        // further down, so the two always match.
                        if (isStock) {
                            qbwebTransaction.append("    <ItemInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <ItemInventoryAdd>\r\n");
                        } else {
                            qbwebTransaction.append("    <ItemNonInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <ItemNonInventoryAdd>\r\n");
                        }
                        // add the name and simple details
                        qbwebTransaction.append("           <Name>" + insertSpecial(item) + "</Name>\r\n");
                        // add extra logic dealing with the parent
                        if (multilevel) {
                            // ParentRef uses the full parent path, e.g. "A:B" when the child is
                            // "C".
                            qbwebTransaction.append("           <ParentRef>\r\n");
                            qbwebTransaction.append("              <FullName>" + insertSpecial(parentName) + "</FullName>\r\n");
                            qbwebTransaction.append("           </ParentRef>\r\n");
                        }
                        qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                        // The tax code comes from the database item's taxable flag, not from the
                        // sale line.
                        if (i.taxable) {
                            qbwebTransaction.append("               <FullName>TAX</FullName>\r\n");
                        } else {
                            qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                        }
                        qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");

                        // add the details
                        // add the new values for item related accounts
                        if (isStock) {
                            // The fallback is written back into the field, so it stays in force
                            // for every later item and every later call on this handler.
                            if (newItemCOGSAccount == null || newItemCOGSAccount.length() == 0) {
                                newItemCOGSAccount = "Cost of Goods Sold";
                            }

                            // An empty asset account gets a default that depends on isUS(). Like
                            // the COGS default, it is stored in the field once chosen.
                            if (newItemAssetAccount == null || newItemAssetAccount.length() == 0) {
                                if (isUS()) {
                                    newItemAssetAccount = "Inventory Asset";
                                } else {
                                    newItemAssetAccount = "Inventory Part";
                                }
                            }

                            // if the item has a custom cogs account set then
                            // use that instead. 
                            String customCOGSAccount = i.cogsAccount.trim();
                            if (customCOGSAccount == null || customCOGSAccount.isEmpty()) {
                                customCOGSAccount = newItemCOGSAccount;
                            }

                            // Inventory items carry separate income, COGS and asset account
                            // references. Non-inventory items below take a single SalesOrPurchase
                            // block instead.
                            qbwebTransaction.append("           <SalesDesc>" + insertSpecial(p.itemDescription) + "</SalesDesc>\r\n");
                            qbwebTransaction.append("           <SalesPrice>" + decimalFormat.format(p.price) + "</SalesPrice>\r\n");
                            qbwebTransaction.append("           <IncomeAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </IncomeAccountRef>\r\n");

                            qbwebTransaction.append("           <COGSAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(customCOGSAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </COGSAccountRef>\r\n");
                            qbwebTransaction.append("           <AssetAccountRef>\r\n");
                            qbwebTransaction.append("               <FullName>" + insertSpecial(newItemAssetAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("           </AssetAccountRef>\r\n");

                        } else {
                            qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                            qbwebTransaction.append("               <Desc>" + insertSpecial(p.itemDescription) + "</Desc>\r\n");
                            qbwebTransaction.append("               <Price>" + decimalFormat.format(p.price) + "</Price>\r\n");
                            qbwebTransaction.append("               <AccountRef>\r\n");
                            qbwebTransaction.append("                  <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                            qbwebTransaction.append("               </AccountRef>\r\n");
                            qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                        }

                        if (isStock) {
                            qbwebTransaction.append("        </ItemInventoryAdd>\r\n");
                            qbwebTransaction.append("    </ItemInventoryAddRq>\r\n");
                        } else {
                            qbwebTransaction.append("        </ItemNonInventoryAdd>\r\n");
                            qbwebTransaction.append("    </ItemNonInventoryAddRq>\r\n");
                        }

                        // DataExtAdd implementation is for CHOICES field(s)
                        String itemChoiceGroup = p.choiceGroup;
                        // A null choice group is replaced before the length check, and a non-null
                        // one is trimmed.
                        if (itemChoiceGroup == null) {
                            itemChoiceGroup = " ";
                        } else {
                            itemChoiceGroup = itemChoiceGroup.trim();
                        }

                        // itemType must be non-null here because it is trimmed without a check.
                        String itemType = p.itemType.trim();

                        if (itemChoiceGroup != null && itemChoiceGroup.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>CHOICES</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                // For multilevel names the CHOICES target depends on the layer
                                // index. With "A:B:C", layer 0 writes "A" and layer 1 writes
                                // "A:B:C".
                                if (l == 1) {
                                    qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                                } else {
                                    qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + "</FullName>\r\n");
                                }
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(itemChoiceGroup) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }

                        // add the SKU if applicable
                        if (theAccuPOSItem != null && theAccuPOSItem.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>SKU</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                // SKU and TYPE always target the full parent:child path of the
                                // current layer. The SKU value is the sold line's whole id, colons
                                // included, while Name carries only the last segment.
                                qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(theAccuPOSItem) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }

                        // synch the ITEM TYPE field to QB custom fields for ITEM table
                        if (itemType != null && itemType.length() > 0) {
                            qbwebTransaction.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                            qbwebTransaction.append("        <DataExtAdd>\r\n");
                            qbwebTransaction.append("           <OwnerID>0</OwnerID>\r\n");
                            qbwebTransaction.append("           <DataExtName>TYPE</DataExtName>\r\n");
                            qbwebTransaction.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                            qbwebTransaction.append("           <ListObjRef>\r\n");
                            if (multilevel == false) {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(item) + "</FullName>\r\n");
                            } else {
                                qbwebTransaction.append("             <FullName>" + insertSpecial(parentName) + ":" + insertSpecial(item) + "</FullName>\r\n");
                            }
                            qbwebTransaction.append("           </ListObjRef>\r\n");
                            qbwebTransaction.append("           <DataExtValue>" + insertSpecial(itemType) + "</DataExtValue>\r\n");
                            qbwebTransaction.append("        </DataExtAdd>\r\n");
                            qbwebTransaction.append("    </DataExtAddRq>\r\n");
                        }
                        
                    } // end for each layer
              
                } // end if there was a missing item
               
            } // end entire for loop to process each item
            
        } // end method addNewItems

        /**
         * Builds the qbXML requests that add every item that has no accounting reference yet.
         * @return the qbXML requests
         */
        String getNewItemsQBXML() {
            // decimal formatter
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);
            // This walks the whole item list, not one sale. Only items whose accountingRef is null
            // are added.
            POSDataContainer pdc = core.getItemList();
            int max = pdc.size();
            Item item;
            String theItem, salesAccount, custom;

            StringBuilder newItemsSql = new StringBuilder();

            for (int t = 0; t < max; t++) {
                item = (Item)pdc.get(t);
                // if the item is not in QB already, add it
                if (item.accountingRef == null) {
                    theItem = item.vatCode;
                    custom = item.code;
                    // check for the DefaultIncomeAccountRef
                    salesAccount = item.salesAccount;
                    if (salesAccount != null) {
                        salesAccount = salesAccount.trim();
                    }
                    if (salesAccount == null || salesAccount.length() == 0) {
                        // See if the default item sales account is set and if so use that...
                        salesAccount = defaultItemSalesAccount;
                        // If still can't find a good account, use "Sales" as a last resort
                        if (salesAccount == null || salesAccount.length() == 0) {
                            salesAccount = "Sales";
                        }
                    } // end if there was a sales account chosen

                    if (item.isStock) {
                        // Request ids here come from the outer integrator's handler, while the SKU
                        // request below calls this handler's getRequestID().
                        newItemsSql.append("    <ItemInventoryAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <ItemInventoryAdd>\r\n");
                    } else {
                        newItemsSql.append("    <ItemNonInventoryAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <ItemNonInventoryAdd>\r\n");
                    }
                    // The item code is used whole as the Name, with no parent splitting, so a code
                    // like "A:B" goes out as a single name.
                    newItemsSql.append("           <Name>" + insertSpecial(item.code) + "</Name>\r\n");
                    newItemsSql.append("           <SalesTaxCodeRef>\r\n");
                    if (item.taxable) {
                        newItemsSql.append("               <FullName>TAX</FullName>\r\n");
                    } else {
                        newItemsSql.append("               <FullName>NON</FullName>\r\n");
                    }
                    newItemsSql.append("           </SalesTaxCodeRef>\r\n");
                    if (item.isStock) {

                        if (newItemCOGSAccount == null || newItemCOGSAccount.length() == 0) {
                            newItemCOGSAccount = "Cost of Goods Sold";
                        }

                        if (newItemAssetAccount == null || newItemAssetAccount.length() == 0) {
                            if (isUS()) {
                                newItemAssetAccount = "Inventory Asset";
                            } else {
                                newItemAssetAccount = "Inventory Part";
                            }
                        }
                        // if the item has a custom cogs account set then
                        // use that instead. 
                        String customCOGSAccount = item.cogsAccount.trim();
                        if (customCOGSAccount == null || customCOGSAccount.isEmpty()) {
                            customCOGSAccount = newItemCOGSAccount;
                        }

                        newItemsSql.append("           <SalesDesc>" + insertSpecial(item.description) + "</SalesDesc>\r\n");
                        newItemsSql.append("           <SalesPrice>" + decimalFormat.format(item.price) + "</SalesPrice>\r\n");
                        newItemsSql.append("           <IncomeAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </IncomeAccountRef>\r\n");
                        newItemsSql.append("           <COGSAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(customCOGSAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </COGSAccountRef>\r\n");
                        newItemsSql.append("           <AssetAccountRef>\r\n");
                        newItemsSql.append("               <FullName>" + insertSpecial(newItemAssetAccount) + "</FullName>\r\n");
                        newItemsSql.append("           </AssetAccountRef>\r\n");
                    } else {
                        newItemsSql.append("           <SalesOrPurchase>\r\n");
                        newItemsSql.append("               <Desc>" + insertSpecial(item.description) + "</Desc>\r\n");
                        newItemsSql.append("               <Price>" + decimalFormat.format(item.price) + "</Price>\r\n");
                        newItemsSql.append("               <AccountRef>\r\n");
                        newItemsSql.append("                  <FullName>" + insertSpecial(salesAccount) + "</FullName>\r\n");
                        newItemsSql.append("               </AccountRef>\r\n");
                        newItemsSql.append("           </SalesOrPurchase>\r\n");
                    }
                    if (item.isStock) {
                        newItemsSql.append("        </ItemInventoryAdd>\r\n");
                        newItemsSql.append("    </ItemInventoryAddRq>\r\n");
                    } else {
                        newItemsSql.append("        </ItemNonInventoryAdd>\r\n");
                        newItemsSql.append("    </ItemNonInventoryAddRq>\r\n");
                    }

                    // type must be non-null for this trim.
                    String itemType = item.type.trim();
                    // The SKU value is the item code itself. It is written whenever the code is
                    // non-empty.
                    if (custom != null && custom.length() > 0) {
                        newItemsSql.append("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        newItemsSql.append("        <DataExtAdd>\r\n");
                        newItemsSql.append("           <OwnerID>0</OwnerID>\r\n");
                        newItemsSql.append("           <DataExtName>SKU</DataExtName>\r\n");
                        newItemsSql.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                        newItemsSql.append("           <ListObjRef>\r\n");
                        newItemsSql.append("             <FullName>" + insertSpecial(item.code) + "</FullName>\r\n");
                        newItemsSql.append("           </ListObjRef>\r\n");
                        newItemsSql.append("           <DataExtValue>" + insertSpecial(custom) + "</DataExtValue>\r\n");
                        newItemsSql.append("        </DataExtAdd>\r\n");
                        newItemsSql.append("    </DataExtAddRq>\r\n");
                    }
                    // now support ITEM details -- TYPE
                    if (itemType != null && itemType.length() > 0) {
                        newItemsSql.append("    <DataExtAddRq requestID=\"" + ZenveRelQBWebIntegrator.this.qbHandler.getRequestID() + "\">\r\n");
                        newItemsSql.append("        <DataExtAdd>\r\n");
                        newItemsSql.append("           <OwnerID>0</OwnerID>\r\n");
                        newItemsSql.append("           <DataExtName>TYPE</DataExtName>\r\n");
                        newItemsSql.append("           <ListDataExtType>Item</ListDataExtType>\r\n");
                        newItemsSql.append("           <ListObjRef>\r\n");
                        newItemsSql.append("             <FullName>" + insertSpecial(item.code) + "</FullName>\r\n");
                        newItemsSql.append("           </ListObjRef>\r\n");
                        newItemsSql.append("           <DataExtValue>" + insertSpecial(itemType) + "</DataExtValue>\r\n");
                        newItemsSql.append("        </DataExtAdd>\r\n");
                        newItemsSql.append("    </DataExtAddRq>\r\n");
                    }
                } // end if there was a missing item
            } // end entire for loop to process each item

            // return the entire qbXML that was built
            return newItemsSql.toString();

        } // end getNewItemsQBXML

        /**
         * This adds the CASHBACK other-charge item, non-taxable and priced at zero, only when the
         * item lookup returns no Name.
         */
        public void addCashBackItem(StringBuilder qbwebTransaction) throws IOException {
            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            boolean found = false;
            // The response is checked at most five times, and the loop stops at the first
            // non-empty QBXML element. If none shows up, the method goes on anyway and the Name
            // lookup below decides.
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }

            } // end laps to try for a response
            // An empty Name means no matching item came back, so the CASHBACK charge item is
            // added. Otherwise nothing is appended.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "CASHBACK";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>Cash Back</Desc>\r\n");
                // The zero price formats as "0.00".
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                // The account name is a literal and, unlike the item name, is not passed through
                // insertSpecial.
                qbwebTransaction.append("                  <FullName>" + "Cash Payout" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

        /**
         * This adds the gratuity other-charge item under the same rule as the cash-back item.
         */
        public void addGratuityItem(StringBuilder qbwebTransaction) throws IOException {

            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            // The same five-try check as for the cash-back item applies here. Running out of tries
            // does not stop the method.
            boolean found = false;
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }
            } // end laps to try for a response
            // Only an empty Name leads to adding the gratuity item. A found name appends nothing.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "AccuPOS Gratuity";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>AccuPOS Gratuity</Desc>\r\n");
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                // Gratuity and auto gratuity both post to the same literal account.
                qbwebTransaction.append("                  <FullName>" + "AccuPOS Tips Payable" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

        /**
         * This adds the auto-gratuity other-charge item under the same rule as the cash-back item.
         */
        public void addAutoGratuityItem(StringBuilder qbwebTransaction) throws IOException {

            // decimal formatter for setting the price format:
            String format = "####0.00##;-####0.00##";
            DecimalFormat decimalFormat = new DecimalFormat(format);

            // get the item definition.
            addCountry();
            // check for the result a few times before giving up
            int lap = 5;

            // Same five-try response check as the other charge items.
            boolean found = false;
            while (lap > 0 && !found) {
                System.out.println("try " + lap + " ");
                lap--;
                if (getElement("QBXML", "").length() > 0) {
                    // we have a response
                    found = true;
                }
            } // end laps to try for a response
            // The auto-gratuity item is added only when no Name came back.
            String theItem = getElement("Name", "");

            // if no item name came back, add the item
            if (theItem == null || theItem.length() == 0) {

                theItem = "AccuPOS Auto Gratuity";
                core.input("working on new item " + theItem);

                qbwebTransaction.append("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
                qbwebTransaction.append("        <ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("           <Name>" + insertSpecial(theItem) + "</Name>\r\n");
                qbwebTransaction.append("           <SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("               <FullName>NON</FullName>\r\n");
                qbwebTransaction.append("           </SalesTaxCodeRef>\r\n");
                qbwebTransaction.append("           <SalesOrPurchase>\r\n");
                qbwebTransaction.append("               <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                qbwebTransaction.append("               <Price>" + decimalFormat.format(0.0) + "</Price>\r\n");
                qbwebTransaction.append("               <AccountRef>\r\n");
                qbwebTransaction.append("                  <FullName>" + "AccuPOS Tips Payable" + "</FullName>\r\n");
                qbwebTransaction.append("               </AccountRef>\r\n");
                qbwebTransaction.append("           </SalesOrPurchase>\r\n");
                qbwebTransaction.append("        </ItemOtherChargeAdd>\r\n");
                qbwebTransaction.append("    </ItemOtherChargeAddRq>\r\n");

            } // end if there was a missing item

        }

    
    }
    
}
