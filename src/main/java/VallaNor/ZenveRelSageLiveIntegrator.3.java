package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.CompanySetupInfo;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Transaction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ZenveRelSageLiveIntegrator implements ServerObject, VallaNorBase
{
    private String countryCode = "";

    private String sageInsertEndpoint = "/services/data/v39.0/sobjects/";

    ServerCore core = null;

    private CompanySetupInfo companyInfo;
    private Hashtable itemsTable = new Hashtable();
    private Hashtable stockItemsTable = new Hashtable();

    private boolean importingInventory = false;
    private boolean refreshingItemsTable = false;
    private boolean itemPriceUpdate = true;
    private String siteName;
    private String bankAccount;
    private String taxTreatment;

    private VallaNorLogger logger;
    private String taxableCode;
    private String nonTaxCode;
    private IntegratorStatusLogger statusLogger;

    /**
     * Pairs a stock keeping unit with its balance. sageStockBalance is null when no balance
     * matched the unit's product2Id.
     */
    public class SageStockItem
    {
        public SageStockKeepingUnit sageStockKeepingUnit = null;
        public SageStockBalance sageStockBalance = null;

        public SageStockItem()
        {
        }

        public SageStockItem( SageStockKeepingUnit inventorySKU, SageStockBalance inventoryBalance )
        {
            this.sageStockKeepingUnit = inventorySKU;
            this.sageStockBalance = inventoryBalance;
        }

        public String toXml()
        {
            StringBuffer buf = new StringBuffer("<SageStockItem>");

            buf.append( this.sageStockKeepingUnit.toXml())
               .append( this.sageStockBalance.toXml() );

            buf.append( "</SageStockItem>");

            return buf.toString();
        }
    }

    /**
     * CA and UK need a tax treatment. Every other country code needs the taxable and non-tax codes
     * instead. Site name, bank account and class exports are always needed. When any of these is
     * empty, a notice is written and false is returned.
     */
    public boolean checkSageSetupComplete()
    {
        boolean setupComplete = true;

        if( (this.countryCode.compareTo( "CA" ) == 0)
                || (this.countryCode.compareTo( "UK" ) == 0) )
        {
            if( this.siteName.isEmpty()
                    || this.bankAccount.isEmpty()
                    || this.taxTreatment.isEmpty()
                    || this.companyInfo.qbClassExports.isEmpty()
              )
            {
                setupComplete = false;
            }
        }
        else
        {
            if( this.siteName.isEmpty()
                    || this.bankAccount.isEmpty()
                    || this.companyInfo.qbClassExports.isEmpty()
                    || this.nonTaxCode.isEmpty()
                    || this.taxableCode.isEmpty()
              )
            {
                setupComplete = false;
            }
        }

        if( !setupComplete ) {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Sage Configuration not Completed" +
			         " - Unable to Import/Export") );
        }

        return setupComplete;
    }

    public static Vector getSageElementList( String backupString, String templateBook)
    {
        return getSageElementList( backupString, templateBook, false, "" );
    }

    // Collects the contents of every <templateBook ...>...</...> element found in backupString
    public static Vector getSageElementList( String backupString, String templateBook, boolean useTag2, String tag2)
    {
        Vector returnVector = new Vector();

        String templateEnd = templateBook;
        boolean done = false;
        int start = 0;
        int end = 0;

        while(!done)
        {
            start = backupString.indexOf("<" + templateBook, end);
            int bracketEndIdx = backupString.indexOf(">", start);
            int spaceIdx = templateBook.indexOf(" ");
            if(spaceIdx > 0) {
                templateEnd = templateBook.substring(0, spaceIdx);
            }

            if( !useTag2 )
                end = backupString.indexOf("</" + templateEnd + ">", start);
            else
                end = backupString.indexOf("</" + tag2 + ">", start);

            String tempString = "";

            // Stops at the first element without an opening tag, a closing bracket or a close tag
            // after it. An empty input gives an empty Vector.
            if (bracketEndIdx <= start || start < 0 || end <= start) {
                done = true;
            } else {
                bracketEndIdx++;
                tempString = backupString.substring(bracketEndIdx, end);
                returnVector.add(tempString);
            }
        }

        return returnVector;
    }

    /**
     * Flat lookup of one key in a JSON string. The value runs from after the colon to the first
     * comma, else the first closing brace, else the end of the string, and every double quote is
     * removed. For example, in {"id":"a1","success":true} the key "id" gives a1 and "success"
     * gives true. A missing key or an empty or null string gives "".
     */
    public String getJSONString( String pElement, String jsonString)
    {
        if( jsonString == null || jsonString.isEmpty() )
            return "";

        int startIdx = -1;
        int endIdx = -1;
        String tag = "\"" + pElement + "\":";

        startIdx = jsonString.indexOf( tag );
        if( startIdx == -1 )
            return "";

        startIdx += tag.length();
        endIdx = jsonString.indexOf(",", startIdx);
        if( endIdx == -1 )
            endIdx = jsonString.indexOf("}", startIdx);

        if( endIdx == -1 )
            endIdx = jsonString.length();

        String value = jsonString.substring(startIdx, endIdx);

        value = value.replaceAll( "\"", "" );

        return( value );
    }

    /*************************************************************************
     * Main Sage External Command Methods
     *************************************************************************/
    @Override
    public void setSiteName( String siteName )
    {
        this.siteName = siteName;
    }

    /**
     * Always returns true. The times are not read here; the method only logs.
     */
    public boolean prepareTimesExport( ArrayList times )
    {
        boolean exported = true;

        logger.log("exporting employee times...");

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Export Employee Times") );

        return exported;
    }

    private void updateInventory(Vector items, Vector stocks, Vector balances, Hashtable pricesTable, Hashtable itemGroups)
    {
        // Only prices are held back. The rest of the import still runs.
        if( this.itemPriceUpdate == false )
        {
            this.core.input("\nZenveRelSageLiveIntegrator - Item Price Updates disabled");
            statusLogger.log( this.core.getLiteral("ImportInventory"), "Status", this.core.getLiteral("Item Price Updates disabled") );
        }

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Updating Inventory") );
        logger.log("Updating Inventory");

        POSDataContainer importedItems = new POSDataContainer();
        Date date = new Date();
        Timestamp updated = new Timestamp(date.getTime());
        List<SageStockItem> sageStockItems = new Vector();
        Hashtable<String, SageStockBalance> balancesTable = new Hashtable();

        // One balance per product2Id. A later balance with the same product2Id replaces an earlier
        // one.
        if( balances != null && !balances.isEmpty() )
        {
            int balanceCount = balances.size();
            for( int idx = 0; idx < balanceCount; idx++ )
            {
                String balanceXml = (String) balances.get(idx);
                SageStockBalance sageStockBalance = new SageStockBalance( balanceXml );
                balancesTable.put(sageStockBalance.product2Id, sageStockBalance);
            }
        }

        if( stocks != null && !stocks.isEmpty() )
        {
            int stockKeepingUnitCount = stocks.size();
            for( int idx = 0; idx < stockKeepingUnitCount; idx++ )
            {
                String stockKeepingUnitXml = (String) stocks.get(idx);
                SageStockKeepingUnit sageStockKeepingUnit = new SageStockKeepingUnit( stockKeepingUnitXml );
                // The balance may be null when no balance shares this SKU's product2Id.
                SageStockBalance sageStockBalance = balancesTable.get(sageStockKeepingUnit.product2Id);
                sageStockItems.add( new SageStockItem(sageStockKeepingUnit, sageStockBalance) );
            }
        }

        int itemCount = items.size();
        for( int idx = 0; idx < itemCount; idx++ )
        {
            String itemXml = (String) items.get(idx);
            SageProduct sageProduct = new SageProduct( itemXml );
            String value = "";

            try
            {
                if( !sageProduct.active )
                    continue;

                Item importedItem = new Item();
                importedItem.taxable = true;

                // A set groupId takes the type from itemGroups, even if family is also set. Family
                // is used only when groupId is null or empty.
                if ((sageProduct.groupId != null) && (!sageProduct.groupId.isEmpty()))
                {
                    if ((itemGroups != null) && !itemGroups.isEmpty())
                        importedItem.type = ((String) itemGroups.get(sageProduct.groupId));
                }
                else if(( sageProduct.family != null ) && ( !sageProduct.family.isEmpty() ))
                    importedItem.type = sageProduct.family;
                if (importedItem.type == null)
                    importedItem.type = "";
                importedItem.location = "";
                importedItem.updated = updated;
                importedItem.changed = true;
                importedItem.imported = true;
                value = sageProduct.code;

                Item currentItem = (Item)this.core.getItemByCode( value );
                // Keeps local-only settings that the Sage record does not carry.
                if( currentItem != null )
                {
                    importedItem.scale = currentItem.scale;
                    importedItem.serialized = currentItem.serialized;
                    importedItem.noDiscount = currentItem.noDiscount;
                    importedItem.choiceGroup = currentItem.choiceGroup;
                }

                // Bring over Price when previously locked in Settings
                Vector prices = (Vector)pricesTable.get( value );
                // With price updates disabled, an existing item keeps all its local prices and
                // cost. A new item still takes the imported prices.
                if( !this.itemPriceUpdate && currentItem != null )
                {
                    if( currentItem != null )
                    {
                        importedItem.price  = currentItem.price;
                        importedItem.price1 = currentItem.price1;
                        importedItem.price2 = currentItem.price2;
                        importedItem.price3 = currentItem.price3;
                        importedItem.price4 = currentItem.price4;
                        importedItem.price5 = currentItem.price5;
                        importedItem.cost   = currentItem.cost;
                    }
                }
                else if( prices != null && prices.size() > 0 )
                {
                    importedItem.price  = ((Double)prices.get(0)).doubleValue();
                    importedItem.price1 = importedItem.price;
                    importedItem.price2 = ((Double)prices.get(1)).doubleValue();
                    importedItem.price3 = ((Double)prices.get(2)).doubleValue();
                    importedItem.price4 = ((Double)prices.get(3)).doubleValue();
                    importedItem.price5 = ((Double)prices.get(4)).doubleValue();
                    importedItem.cost   = ((Double)prices.get(5)).doubleValue();
                }
                else
                {
                    importedItem.price = importedItem.price1 = importedItem.price2 =
                        importedItem.price3 = importedItem.price4 = importedItem.price5 = importedItem.cost = 0.0;
                }

                // A non-stock product needs a code, because the code is used as the POS code,
                // accounting code and name.
                if( !sageProduct.isStock )
                {
                    if( value.length() <= 0 )
                    {
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Item: ") + sageProduct.name + this.core.getLiteral(" does not have a valid Product Code. Cannot be imported to AccuPOS") );
                        this.statusLogger.log( this.core.getLiteral("ImportInventory"), "Error", this.core.getLiteral("ZenveRelSageLiveIntegrator - Item: ") + sageProduct.description + this.core.getLiteral(" does not have a valid Item code. Cannot be imported to AccuPOS") );
                        continue;
                    }

                    importedItem.code = value;
                    importedItem.accountingCode = value;
                    importedItem.name = value;

                    String desc = sageProduct.description.trim();
                    importedItem.description = desc;
                    importedItem.alternateDescription = desc;

                    importedItems.add( importedItem );
                }
                else if(!sageStockItems.isEmpty()) {
                    int sageStockItemCount = sageStockItems.size();
                    for (int stockIdx = 0; stockIdx < sageStockItemCount; stockIdx++) {
                        SageStockItem stockItem = (SageStockItem) sageStockItems.get(stockIdx);

                        int matchResult = stockItem.sageStockKeepingUnit.product2Id.compareTo(sageProduct.recordId);
                        if (matchResult == 0) {
                            // Each SKU gets its own copy built from the base item's XML, so
                            // setting per-SKU fields does not touch importedItem or the other
                            // SKUs.
                            Item stockImportedItem = new Item(importedItem.toXml());
                            if (sageProduct.code != null && !sageProduct.code.isEmpty()) {
                                // The SKU id becomes the POS code. The accounting code joins the
                                // product code and the SKU name, e.g. "P100" and "Red" give
                                // "P100:Red".
                                stockImportedItem.code = stockItem.sageStockKeepingUnit.id;
                                stockImportedItem.accountingCode = sageProduct.code + ":" + stockItem.sageStockKeepingUnit.name;
                                stockImportedItem.name = importedItem.code;
                                String desc = stockItem.sageStockKeepingUnit.description.trim();
                                stockImportedItem.description = desc;
                                stockImportedItem.alternateDescription = desc;
                                // With no balance for the SKU, onHand is left as the copied base
                                // item had it.
                                if (stockItem.sageStockBalance != null)
                                    stockImportedItem.onHand = stockItem.sageStockBalance.quantity;
                                stockImportedItem.isStock = true;

                                importedItems.add(stockImportedItem);
                            } else {
                                this.core.input(this.core.getLiteral("\nZenveRelSageLiveIntegrator - Item: ") + stockItem.sageStockKeepingUnit +
			                                    this.core.getLiteral(" does not have a valid Product Code. Cannot be imported to AccuPOS"));
                                this.statusLogger.log( this.core.getLiteral("ImportInventory"), "Error",
				                       this.core.getLiteral("ZenveRelSageLiveIntegrator - Item: ") + sageProduct.description +
						       this.core.getLiteral(" does not have a valid Item code. Cannot be imported to AccuPOS") );
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                this.output("Sage Live - Exception Importing Item " + value);
                this.handleException(e);
            }
        }

        if( !importedItems.isEmpty() )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - saving inventory import") );
            this.core.input( this.core.getLiteral("Total Items Exported from Sage Live: ") + importedItems.size() );
            this.output("Sage Live - Number of Items to Save: " + importedItems.size() );
            statusLogger.log( this.core.getLiteral("ImportInventory"), "Completed", this.core.getLiteral("Completed, Total Items imported:") + " " + importedItems.size() );
            // Save only runs when at least one item was built.
            this.core.saveItemsBlock( importedItems, true, true );
            this.pause( 1000 );
        }

        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Finished Importing Inventory") );
        logger.log("Finished Importing Inventory");

        // Cleared only when the method runs to its end.
        this.importingInventory = false;
    } // updateInventory

    void loadItems(List objects) {
        int objectCount = objects.size();

        for(int objectIdx = 0; objectIdx < objectCount; objectIdx++)
        {
            String objectXml = (String)objects.get(objectIdx);
            SageProduct sageProduct = new ZenveRelSageLiveIntegrator.SageProduct(objectXml);

            // Keyed by product name. When two products share a name, the last one wins.
            this.itemsTable.put(sageProduct.name, sageProduct.recordId);
        }

        // Ends a refresh that was flagged through refreshingItemsTable.
        this.refreshingItemsTable = false;
    }

    void loadStockItems(List objects) {
        int objectCount = objects.size();

        for(int objectIdx = 0; objectIdx < objectCount; objectIdx++)
        {
            String objectXml = (String)objects.get(objectIdx);
            SageStockKeepingUnit sageStockKeepingUnit = new ZenveRelSageLiveIntegrator.SageStockKeepingUnit(objectXml);

            // Keyed by SKU name. When two SKUs share a name, the last one wins.
            this.stockItemsTable.put(sageStockKeepingUnit.name, sageStockKeepingUnit.recordId);
        }

        this.refreshingItemsTable = false;
    }

    private String addNewItem( LineItem lineItem )
    {
        String sageItemId = "";

        if( lineItem == null )
            return sageItemId;

        Hashtable priceBookTable = new Hashtable();

        priceBookTable = this.getPriceBooks();
        // No price books means nothing is exported and "" is returned.
        if( priceBookTable == null || priceBookTable.size() == 0 )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - No Pricebooks Exported from Sage, Unable to Export New Items") );
            return sageItemId;
        }

        List<SageItem> sageItemsToExport = new Vector();

        Item coreItem = this.core.getItemByCode( lineItem.itemName );

        // Only items that did not come from Sage are exported, and items missing from the core are
        // skipped.
        if( coreItem != null && coreItem.imported == false)
        {
            SageProduct sageProduct = new SageProduct();
            sageProduct.active = true;
            sageProduct.code = coreItem.code;
            sageProduct.description = coreItem.description;
            sageProduct.name = coreItem.name;
            sageProduct.family = coreItem.type;

            // Now add in Price Book Entries
            Vector priceBookEntries = new Vector();

            // Price books are found by the names "Standard" and "PriceBook2" through "PriceBook5".
            // Prices 2 to 5 are sent only when price1 is above zero. Otherwise price alone goes to
            // "Standard".
            if( coreItem.price1 > 0.00 )
            {
                String pb1Id = (String)priceBookTable.get( "Standard" );

                if( pb1Id.isEmpty() )
                    this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 1 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                else
                    priceBookEntries.add( new SagePriceBookEntry("", coreItem.price1, pb1Id ) );

                if( coreItem.price2 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook2" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 2 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price2, pb1Id ) );
                }

                if( coreItem.price3 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook3" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 3 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price3, pb1Id ) );
                }

                if( coreItem.price4 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook4" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 4 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price4, pb1Id ) );
                }

                if( coreItem.price5 > 0.00 )
                {
                    pb1Id = (String)priceBookTable.get( "PriceBook5" );

                    if( pb1Id.isEmpty() )
                        this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Pricebook 5 not defined in Sage, Unable to add price for Item: ") +  coreItem.code );
                    else
                        priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price5, pb1Id ) );
                }

            }
            else if( coreItem.price > 0.00 )
            {
                String pb1Id = (String)priceBookTable.get( "Standard" );
                priceBookEntries.add( new SagePriceBookEntry(coreItem.code, coreItem.price, pb1Id ) );
            }

            // Entries are built before the product exists in Sage. Each gets its productId only
            // after the Product2 insert returns an id.
            sageItemsToExport.add( new SageItem(sageProduct, priceBookEntries ) );
        }


        int itemCount = sageItemsToExport.size();

        if( itemCount > 0 )
        {
            this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Exporting New Items") );
            this.statusLogger.log( this.core.getLiteral("ExportNewItems"), "Completed", this.core.getLiteral("Completed, Exporting New Items Count:") + " " + itemCount );

            for( int idx = 0; idx < itemCount; idx++)
            {
                SageItem sageItem = (SageItem) sageItemsToExport.get(idx);

                String resultXml = this.sendSageUpdate(this.sageInsertEndpoint, "Product2", new StringBuffer(sageItem.sageProduct.toXml()), false);

                // A failed product insert skips its price book entries. A failed entry is logged
                // and does not change the returned id.
                boolean success = Utility.getBooleanElement("success", resultXml);
                if( success == false )
                {
                    this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export Item. Item Code: ") + sageItem.sageProduct.code );
                }
                else
                {
                    sageItemId = Utility.getElement("id", resultXml);

                    if( sageItem.priceBookEntries != null && sageItem.priceBookEntries.size() > 0 )
                    {
                        int priceEntryCount = sageItem.priceBookEntries.size();
                        for( int idx2 = 0; idx2 < priceEntryCount; idx2++)
                        {
                            SagePriceBookEntry sagePriceBookEntry = (SagePriceBookEntry) sageItem.priceBookEntries.get(idx2);

                            sagePriceBookEntry.productId = sageItemId;

                            resultXml = this.sendSageUpdate(this.sageInsertEndpoint, "PriceBookEntry", new StringBuffer(sagePriceBookEntry.toXml()), false);

                            success = Utility.getBooleanElement("success", resultXml);
                            if( success == false )
                            {
                                this.core.input( this.core.getLiteral("\nZenveRelSageLiveIntegrator - Unable to Export PriceBookEntry. Item Code: ") + sageItem.sageProduct.code );
                            }
                        }
                    }
                    // Add new Item Id on the fly
                    if( !sageItemId.isEmpty() )
                    {
                        if( itemsTable == null )
                            itemsTable = new Hashtable();
                        itemsTable.put( sageItem.sageProduct.name, sageItemId );
                    }
                }
            }
        }

        // The id of the last product inserted, or "" when none was exported or no price books
        // exist.
        return (sageItemId);
    } // addNewItem

    /*************************************************************************
     * Main Sage Public "Transaction" Methods
     *************************************************************************/
    public String addVendor(String code)
    {
        Transaction trans = new Transaction();

        trans.customerCode = code;
        trans.companyName = code;

        return this.addCustomer( trans, true);
    }

    public String addCashCustomer()
    {
        Transaction trans = new Transaction();

        // A fixed code, so all cash sales share one customer record.
        trans.customerCode = "CashSales";
        trans.companyName = "CashSales";

        return this.addCustomer( trans, true);
    }

} // ZenveRelSageLiveIntegrator
