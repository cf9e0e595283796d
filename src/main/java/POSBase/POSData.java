/*
 * Declares POSData, one interface that puts the data operations of the POS layer behind a single
 * type, so callers depend on these method signatures and not on any implementing class. Results
 * come back in three shapes: POSDataContainer for sets of records, raw Hashtable or Vector
 * collections, and single objects from the QuasaLix and QuasaRen packages. Most methods declare a
 * checked Exception, so each call site must catch it or pass it on. The smaller group without a
 * throws clause can fail only with unchecked exceptions. The interface declares no shared state
 * and no required call order; both are left to the implementing class.
 */
package POSBase;

import QuasaRen.AdjustmentSession;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;

import QuasaLix.BackupInfo;
import QuasaLix.BarCodeInfo;
import QuasaLix.Choice;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.DataSummary;
import QuasaLix.DeliveryAddress;
import QuasaLix.DisplayPrinter;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.FollowOn;
import QuasaLix.GratuitySetup;
import QuasaLix.Item;
import QuasaLix.ItemCategory;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.LoyaltyProg;
import QuasaLix.LoyaltyPurchase;
import QuasaLix.MenuKey;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.PricingSetup;
import QuasaLix.ProductLine;
import QuasaLix.QualifyingQtyType;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.SalePrice;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;
import QuasaLix.UnitOfMeasure;
import QuasaLix.UserSecureCodes;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is implicitly public and abstract, so an implementing class must define each one,
 * overloads included, as a public method, or be declared abstract itself. Adding a method here
 * breaks every existing implementation unless the new method is given a default body.
 */
public interface POSData {
    /**
     * The method returns nothing, so the declared Exception and any unchecked exception are the
     * only failure signals a caller gets. A caller that swallows the exception cannot tell whether
     * the operation took effect.
     */
    void addGratuityItem() throws Exception;

    /**
     * There is no throws clause and the result is a boolean, so a caller can see a failure only as
     * a false result or as an unchecked exception, never as a checked one.
     */
    boolean backupDatabase();

    /**
     * localPrice is a double, so binary floating point rounding applies. For example, 0.1 + 0.2
     * evaluates to 0.30000000000000004, so comparing prices for exact equality can give surprising
     * results.
     */
    boolean changeItemPrice(String itemCode, double localPrice) throws Exception;

    void checkDatabase();

    String checkSerialNumberBlocked() throws Exception;

    int checkStrongPswdCount(boolean isTemp) throws Exception;

    void clearAllBarcodes() throws Exception;

    /**
     * All four parameters are Strings in from/to pairs, so the compiler cannot catch swapped
     * arguments. Every call must keep the order fromMenuKey, fromMenuName, toMenuKey, toMenuName.
     */
    void copyMenuPage(String fromMenuKey, String fromMenuName, String toMenuKey, String toMenuName) throws Exception;

    String createTenderCode() throws Exception;

    void deleteAllCustomers() throws Exception;

    void deleteAllItems(boolean includeActive) throws Exception;

    void deleteAuthorizedDevice(String deviceName) throws Exception;

    void deleteChoiceGroupPage(int menuKeyItemId, String menuPageName) throws Exception;

    void deleteChoiceKey(int choiceId) throws Exception;

    /**
     * The parameter is a raw Vector, so its element type is not checked at compile time. Callers
     * and the implementation must agree on what each element holds, and a mismatch shows up only
     * at run time as a ClassCastException when an element is cast.
     */
    void deleteCompReasons(Vector vectorOfCompReasonIds) throws Exception;

    boolean deleteDeliveryAddress(DeliveryAddress delAddress) throws Exception;

    void deleteDiscountReasons(Vector vectorOfDiscountReasonId) throws Exception;

    void deleteFlexGroup(String flexGroupName) throws Exception;

    void deleteFlexGroupDetail(FlexGroupDetail flexGroupDetail) throws Exception;

    boolean deleteItemAttributes(int idForItemAttributeBeingDeleted) throws Exception;

    boolean deleteItemCategory(ItemCategory itemCategory) throws Exception;

    void deleteLoyaltyPointsProgram(String name) throws Exception;

    void deleteMenuKey(int menuKeyItemId) throws Exception;

    void deletePOSStation(String posStationCode) throws Exception;

    void deleteProductLine(int productLineKey) throws Exception;

    void deleteQualifyingQtyType(String qualifyingQtyTypeCode) throws Exception;

    void deleteRegionalServer(String serverName) throws Exception;

    void deleteSalePrice(int idForQualifyingQTyTypeBeingDeleted) throws Exception;

    /**
     * Only one Timestamp is taken, so the call has a single cut-off instant and no lower bound.
     */
    void deleteSalesRecords(Timestamp olderThanDate) throws Exception;

    void deleteServerSyncSchedule(int idForScheduledSyncBeingDeleted) throws Exception;

    void deleteTable(String tableId) throws Exception;

    void deleteTenderCode(String tenderCodeToBeDeleted) throws Exception;

    void deleteTill(String tillName) throws Exception;

    void deleteUnitOfMeasure(String unitOfMeasureCode) throws Exception;

    /**
     * This report method and the four below it declare no checked exception, unlike most getters
     * in this interface. A database error therefore cannot reach callers as a checked exception.
     */
    POSDataContainer doItemSalesDetailData(Timestamp fromDate, Timestamp toDate);

    /**
     * The result is a raw Hashtable: its keys and values are typed as Object and must be cast by
     * the caller. Hashtable also throws NullPointerException on any null key or value, and its
     * methods are synchronized.
     */
    Hashtable doSalesReport(Timestamp fromDate, Timestamp toDate);

    Hashtable doTenderReport(Timestamp fromDate, Timestamp toDate);

    POSDataContainer doTransactionDetailData(Timestamp fromDate, Timestamp toDate);

    /**
     * Unlike the four report methods above, this one takes no date range, so any period it covers
     * is fixed by the implementation and not by the caller.
     */
    POSDataContainer doXReport();

    void fixILOrderTypes(String posName, String posIpAddress);

    void fixInteracOrders();

    void fixSaleDiscount();

    void forceHostSync();

    POSDataContainer getAdjustmentSessionById(int idOfSessionToBeRetrieved) throws Exception;

    POSDataContainer getAdjustmentSessions(boolean isOpenSession, boolean isClosedSession, boolean isCustomSession)
            throws Exception;

    POSDataContainer getAllCustomerLoyaltyPurchases() throws Exception;

    POSDataContainer getAllCustomerTypes() throws Exception;

    /**
     * This method and the boolean overload below are separate abstract methods, and both must be
     * implemented. The interface does not make one delegate to the other.
     */
    POSDataContainer getAllFlexGroupDetail() throws Exception;

    POSDataContainer getAllFlexGroupDetail(boolean activeRequested) throws Exception;

    POSDataContainer getAllFlexGroups() throws Exception;

    POSDataContainer getAllFollowOns() throws Exception;

    POSDataContainer getAllItemCategories() throws Exception;

    POSDataContainer getAllItemTypes() throws Exception;

    POSDataContainer getAllItems() throws Exception;

    POSDataContainer getAllItemsSold() throws Exception;

    POSDataContainer getAllLoyaltyPointsPrograms() throws Exception;

    POSDataContainer getAllMenuKeys() throws Exception;

    POSDataContainer getAllOperatorMessages() throws Exception;

    POSDataContainer getAllQualifyingQtyTypes() throws Exception;

    POSDataContainer getAllSalePrices() throws Exception;

    POSDataContainer getAllTaxAuthorities() throws Exception;

    POSDataContainer getAllUnitOfMeasures() throws Exception;

    POSDataContainer getAllUsers() throws Exception;

    POSDataContainer getAllVendors() throws Exception;

    /**
     * The two getAlternateItemCodes overloads differ in return type as well as parameters. Java
     * allows this only because the parameter lists differ. Callers get a Hashtable from the
     * no-argument form and a Vector from the one taking a primary code.
     */
    Hashtable getAlternateItemCodes() throws Exception;

    Vector getAlternateItemCodes(String primaryItemCode) throws Exception;

    POSDataContainer getAlternateTaxes() throws Exception;

    double getApVersion() throws Exception;

    POSDataContainer getAppetizerItemTypes() throws Exception;

    Hashtable getAuthorizedDevices() throws Exception;

    int getAutoGratuitySize() throws Exception;

    BackupInfo getBackupInfo() throws Exception;

    String getBackupPath();

    BarCodeInfo getBarCodeSetup() throws Exception;

    /**
     * Both the Timestamp limit and the useFastLogic flag are supplied by the caller, so every call
     * site decides which path it asks for.
     */
    POSDataContainer getCardLast4Orders(String currentCardLast4Digits, Timestamp oldTakeLimitDate,
                                        boolean useFastLogic,
                                        String tillName) throws Exception;

    String getCentralInfo() throws Exception;

    boolean getCheckPrinted(int orderId) throws Exception;

    POSDataContainer getChoiceGroups() throws Exception;

    POSDataContainer getChoicesSync(Timestamp choicesLastSync) throws Exception;

    POSDataContainer getClosedOrders(String fxReconcileTillName)
            throws Exception;

    POSDataContainer getCompReasons() throws Exception;

    /**
     * Both this method and getCompReasonsTable below return a raw Hashtable. Only this one
     * declares a checked Exception, so the two are not interchangeable at call sites that do not
     * handle Exception.
     */
    Hashtable getCompReasonsHashtable() throws Exception;

    Hashtable getCompReasonsTable();

    CompanySetupInfo getCompanySetup() throws Exception;

    /**
     * Unlike most date-ranged methods here, this one takes its bounds as Strings. The compiler
     * cannot check their format, and any parsing happens at run time.
     */
    POSDataContainer getCompletedSyncHistory(String fromDate, String toDate) throws Exception;

    String getCountry() throws Exception;

    POSDataContainer getCourseNames() throws Exception;

    Hashtable getCourseNamesHashtable() throws Exception;

    double getCreditCardReceiptThreshhold() throws Exception;

    Customer getCustomerByCode(String customerCode) throws Exception;

    POSDataContainer getCustomerDiscounts() throws Exception;

    LoyaltyPurchase getCustomerLoyaltyPurchases(String passkey) throws Exception;

    POSDataContainer getCustomerOrdersInvoiced(String lookupField) throws Exception;

    Hashtable getCustomerStatusHashtable();

    POSDataContainer getCustomerTerms() throws Exception;

    POSDataContainer getCustomerTermsSync(Timestamp customerTermsLastSync) throws Exception;

    POSDataContainer getCustomerTransactions(String customerCode) throws Exception;

    POSDataContainer getCustomers() throws Exception;

    Hashtable getCustomersAccountingRefTable() throws Exception;

    /**
     * The result is a live java.sql.Connection, which holds database resources until its close
     * method is called. Because Connection is AutoCloseable, it can be used in try-with-resources.
     */
    Connection getDatabaseConnection() throws Exception;

    String getDatabaseHost();

    String getDatabaseName();

    String getDatabasePath();

    String getDatabasePswd();

    String getDatabaseStatistics();

    String getDatabaseUser();

    /**
     * The caller supplies a Connection alongside the customer code, so the query can run on a
     * connection the caller already holds. The signature does not state whether the method closes
     * that connection.
     */
    Vector getDeliveryAddresses(Connection daConn, String customerCode) throws Exception;

    POSDataContainer getDeliveryOrders(String checkThisTillForDeliveryOrders) throws Exception;

    POSDataContainer getDiscountReasons() throws Exception;

    Hashtable getDiscountReasonsHashtable() throws Exception;

    /**
     * The boolean isOpenSale is part of the call's inputs, so the same date range and discount
     * code can yield different results depending on that flag.
     */
    Hashtable getDiscountsReportByDiscountType(Timestamp fromDate, Timestamp toDate, String currentDiscountCode,
                                               boolean isOpenSale) throws Exception;

    String getDriverName();

    POSDataContainer getEConduitTerminalById(String eConduitIdentifier) throws Exception;

    POSDataContainer getEConduitTerminalByName(String eConduitName) throws Exception;

    POSDataContainer getEConduitTerminals() throws Exception;

    POSDataContainer getExportSales(int exportOptions, String tillName) throws Exception;

    POSDataContainer getFilteredCustomers(String filterString) throws Exception;

    /**
     * This two-argument overload adds a boolean to the single-string form above. Both must be
     * implemented, and the count method below takes only the filter string.
     */
    POSDataContainer getFilteredCustomers(String filterString, boolean getOnlySavedCustomers) throws Exception;

    int getFilteredCustomersCount(String filterString) throws Exception;

    POSDataContainer getFilteredItems(String filterString) throws Exception;

    /**
     * useOrDelimiter is a plain boolean beside three Strings. The order fieldName, filterValue,
     * fieldOrderBy is checked only by type, and all three are Strings.
     */
    POSDataContainer getFilteredItemsByField(String fieldName, String filterValue, String fieldOrderBy,
                                             boolean useOrDelimiter) throws Exception;

    /**
     * This count method takes three Strings in an order that differs from the item search above,
     * so the arguments of the two calls do not line up position for position.
     */
    int getFilteredItemsCount(String filterField, String filterValue, String listOfFilteredItems) throws Exception;

    /**
     * The fully qualified java.sql.Timestamp here is the same type as the imported Timestamp used
     * elsewhere, so callers pass the same kind of value.
     */
    POSDataContainer getFilteredOrders(String retrieveActiveCustomers, String retrieveOrderForCustomerCode,
                                       java.sql.Timestamp lastCloudServerSync, boolean considerZout) throws Exception;

    POSDataContainer getFlexGroupDetail(String flexGroup) throws Exception;

    FollowOn getFollowOns(String orderId, String cardLast4Digits) throws Exception;

    POSDataContainer getFoodStampTypes() throws Exception;

    GratuitySetup getGratuitySetup() throws Exception;

    Hashtable getHostSyncControlData();

    Hashtable getImagesSyncControlData();

    POSDataContainer getInventoryCounts(int inventoryCountsKey) throws Exception;

    POSDataContainer getInventoryTransactionsByDate(Timestamp fromDate, Timestamp toDate,
                                                    String searchString) throws Exception;

    int getInvoiceNumber(int orderId) throws Exception;

    POSDataContainer getItemAttributes() throws Exception;

    Item getItemByAccountingRef(String accountingRef) throws Exception;

    Item getItemByCode(String menuItemCode) throws Exception;

    Item getItemByName(String itemName) throws Exception;

    POSDataContainer getItemCategories() throws Exception;

    POSDataContainer getItemGroup(String menuKeyname) throws Exception;

    Hashtable getItemGroupsTable() throws Exception;

    POSDataContainer getItemLookup(String lookupString) throws Exception;

    /**
     * The final modifiers on these parameters do not bind implementations. In an abstract
     * declaration, final on a parameter has no effect on overriding methods, which may declare
     * them non-final.
     */
    POSDataContainer getItemSoldData(final String menuKeyName, final String tillName, final int menuPageNumber,
                                     final java.sql.Timestamp fromDate, final java.sql.Timestamp toDate) throws Exception;

    /**
     * This overload adds a raw ArrayList after the same five parameters. Its element type is
     * unchecked, and whether the method reads or changes the list is not stated by the signature.
     */
    POSDataContainer getItemSoldData(final String menuKeyName, final String tillName, final int menuPageNumber,
                                     final java.sql.Timestamp fromDate, final java.sql.Timestamp toDate, ArrayList alreadySoldItemsList)
            throws Exception;

    POSDataContainer getItemsSync(Timestamp itemsLastSync) throws Exception;

    POSDataContainer getKeySetNames() throws Exception;

    Timestamp getLastCloudSyncTime();

    POSDataContainer getLiveAccountingUpdateOrders(Timestamp liveAccountingLastSync) throws Exception;

    /**
     * This overload adds a boolean to the single-Timestamp form above. The two are resolved at
     * compile time by argument count.
     */
    POSDataContainer getLiveAccountingUpdateOrders(Timestamp liveAccountingLastSync,
                                                   boolean liveSyncActiveServer)
            throws Exception;

    POSDataContainer getLoyaltyPointsPrograms(Item item) throws Exception;

    LoyaltyProg getLoyaltyProgram() throws Exception;

    POSDataContainer getMenuKeysSync(Timestamp menuKeysLastSync) throws Exception;

    POSDataContainer getMenuPages() throws Exception;

    String getMsAccessPath();

    POSDataContainer getNoPartialQuantityItems() throws Exception;

    POSDataContainer getNoPartialQuantityItemsSync(Timestamp partialQtyItemsLastSync) throws Exception;

    Timestamp getOldestOpenSaleDate() throws Exception;

    POSDataContainer getOpenGratuityOrders(String whichTillClient, String selectedTillName) throws Exception;

    POSDataContainer getOpenOrderCounts(String whichTillClientIsThis) throws Exception;

    /**
     * This four-argument form returns a POSDataContainer, while the one-String overload below
     * returns a Vector, so switching between them changes how results must be read.
     */
    POSDataContainer getOpenOrders(String searchForTillName, String searchForTableName, String searchForServerName,
                                   boolean singleTransaction) throws Exception;

    Vector getOpenOrders(String whichTillClient) throws Exception;

    String getOperatorMessage(String messageKey) throws Exception;

    /**
     * The boolean readLocked is passed straight in by the caller, so each call site chooses it and
     * must pass it explicitly.
     */
    Order getOrder(int orderId, boolean readLocked) throws Exception;

    Order getOrderByInvNum(int invoiceId) throws Exception;

    Vector getOrdersByOrderId(String erpOrderId) throws Exception;

    POSDataContainer getOutOfBalanceTransactionData(TransactionReportOptions tro) throws Exception;

    POSDataContainer getOutboundOrders(String tableTillName) throws Exception;

    String getPOSStation(String pathKey) throws Exception;

    Hashtable getPOSStations() throws Exception;

    boolean getPostAuthCompleted() throws Exception;

    POSDataContainer getPostAuthRecords(int orderId) throws Exception;

    POSDataContainer getPostAuthsCompleted() throws Exception;

    POSDataContainer getPriceChangeSessions(boolean allOpenSessions, boolean allClosedSessions)
            throws Exception;

    POSDataContainer getPriceLevelTimes() throws Exception;

    POSDataContainer getPriceLevelTimesSync(Timestamp lastPriceTimesUpdate) throws Exception;

    PricingSetup getPricingSetup() throws Exception;

    ProductLine getProductLine(int prodLineKey) throws Exception;

    POSDataContainer getProductLines() throws Exception;

    ReceiptPrintSetup getReceiptPrintSetup() throws Exception;

    POSDataContainer getReceivingSessionById(int idOfReceivingSessionBeingReturned) throws Exception;

    POSDataContainer getReceivingSessions(boolean allOpenSessions, boolean allClosedSessions, boolean allCancelled)
            throws Exception;

    POSDataContainer getReceivingSessions(boolean allOpenSessions, boolean allClosedSessions, boolean allCancelled,
                                          boolean onlyReceivingSessionWithQuantity) throws Exception;

    POSDataContainer getRemoteDisplayOrders() throws Exception;

    POSDataContainer getRemoteDisplays() throws Exception;

    Reset getReset(String tillName, int zOutKeyId) throws Exception;

    POSDataContainer getResets() throws Exception;

    SalePrice getSalePrice(String itemCode, String qtyTypeCode) throws Exception;

    POSDataContainer getSalesAccounts() throws Exception;

    POSDataContainer getScheduledSyncCommands() throws Exception;

    String getSerialNumber() throws Exception;

    POSDataContainer getServerLocations() throws Exception;

    POSDataContainer getServerSyncControls(String tableNameToSyncServers) throws Exception;

    /**
     * The two double thresholds are positionally adjacent and the same type, so swapping the
     * credit and debit values compiles without error.
     */
    POSDataContainer getSignatureOrders(Timestamp signatureQueryDate, Timestamp signatureSubmitDate, double creditCardSignatureThreshold, double debitCardSignatureThreshold) throws Exception;

    String getSiteName() throws Exception;

    String getSiteTaxCode() throws Exception;

    POSDataContainer getSyncOrders(Timestamp lastOrderSync) throws Exception;

    POSDataContainer getTables() throws Exception;

    POSDataContainer getTaxAuthorities() throws Exception;

    POSDataContainer getTaxAuthorities(String taxAuthorityCodeOfCode) throws Exception;

    POSDataContainer getTaxCodes() throws Exception;

    POSDataContainer getTenderCodes() throws Exception;

    Hashtable getTenderDescriptionsTable();

    /**
     * This method takes an int key and declares no exception, unlike most single-object lookups
     * here, which declare a checked Exception.
     */
    Tender getTenderDetail(int transTender);

    Hashtable getTenderTypesTable();

    Till getTillByName(String tillName) throws Exception;

    POSDataContainer getTills() throws Exception;

    POSDataContainer getTills(boolean moveUpdateToServer) throws Exception;

    boolean getTillsLoggedIn() throws Exception;

    POSDataContainer getTillsWithOpenOrders() throws Exception;

    POSDataContainer getTransactionData(TransactionReportOptions tro) throws Exception;

    POSDataContainer getTransactionDataWithFilters(TransactionReportOptions tro) throws Exception;

    POSDataContainer getTransactionReportData(TransactionReportOptions tro) throws Exception;

    POSDataContainer getTransactionReportDataEnhanced(TransactionReportOptions tro) throws Exception;

    UnitOfMeasure getUnitOfMeasure(String unitOfMeasureKey) throws Exception;

    POSDataContainer getUserGroups() throws Exception;

    UserSecureCodes getUserSecureCodes(String username) throws Exception;

    String getUsersGroup(String name) throws Exception;

    POSDataContainer getVatCodes() throws Exception;

    POSDataContainer getVatRecords() throws Exception;

    /**
     * The Z-out methods from here on share the parameter order till name, int key, from date, to
     * date. getZOutTaxes names its int zOutKey rather than zOutId, but the position and type are
     * the same.
     */
    POSDataContainer getZOutItemTypeData(String currentTillName, int zOutId, Timestamp fromDate, Timestamp toDate)
            throws Exception;

    POSDataContainer getZOutStockItems() throws Exception;

    DataSummary getZOutSummaryData(TransactionReportOptions tro) throws Exception;

    /**
     * This method takes the same TransactionReportOptions as getZOutSummaryData plus a till name,
     * and returns a single DataSummary rather than a container.
     */
    DataSummary getZOutSummaryDataObjectByTill(TransactionReportOptions tro, String soughtThisTill) throws Exception;

    POSDataContainer getZOutTaxes(String tillName, int zOutKey, Timestamp fromDate, Timestamp toDate) throws Exception;

    POSDataContainer getZOutTenderData(String currentTillName, int zOutId, Timestamp fromDate, Timestamp toDate)
            throws Exception;

    POSDataContainer getZOutTendering(String tillName, int zOutId) throws Exception;

    POSDataContainer getZOutTillData(Timestamp fromDate, Timestamp toDate) throws Exception;

    void incrementSMSCount(String whichSMSSetup) throws Exception;

    void insertChoiceGroupPage(int menuKeyItemId, int menuKeyPageId, String menuPageName, String choiceName)
            throws Exception;

    boolean isMenuKeyItem(String itemCode) throws Exception;

    /**
     * The parameter has the same name as the method and is a POSDataContainer. The int result is
     * returned to the caller; its meaning is not fixed by the signature.
     */
    int masterResetTills(POSDataContainer masterResetTills) throws Exception;

    void removeKeySet(String keySetName) throws Exception;

    void removeMenuPage(String keySetName, String menuPageName) throws Exception;

    void renameKeySet(String originalKeySetName, String newKeySetName) throws Exception;

    void renameMenuPage(String originalKeySetName, String menuPageName, String newKeySetName, String newMenuPageName)
            throws Exception;

    /**
     * The int result is the only value the caller gets back besides the exception. The Order
     * argument is passed by reference, so any changes the implementation makes to it are visible
     * to the caller.
     */
    int reopenOrder(Order orderToReopen, String cashierName, String tillName) throws Exception;

    /**
     * Like backupDatabase, this method declares no exception, so a failed restore is seen only as
     * false or as an unchecked exception.
     */
    boolean restoreDatabase(String backupFilePath);

    void resubmitComoOrders(Timestamp from, Timestamp to);

    void saveAllAlternateTaxes(POSDataContainer allAltTaxes) throws Exception;

    void saveAllCustomers(POSDataContainer allFilteredCustomers) throws Exception;

    /**
     * This overload and the one below must both be implemented. The final on itemsContainer has no
     * effect on implementations.
     */
    void saveAllItems(final POSDataContainer itemsContainer) throws Exception;

    void saveAllItems(final POSDataContainer itemsContainer, boolean isInsert) throws Exception;

    boolean saveAllMenuKeys(final POSDataContainer menuKeysContainer) throws Exception;

    void saveAlternateItemCodes(String primaryItemCode, Vector alternateItemCodes) throws Exception;

    void saveComoConfirmationCode(int orderId, String confirmationCode) throws Exception;

    void saveEODReportResults(String serverName, Timestamp logonTime, String eodReportResults) throws Exception;

    void saveFollowOns(FollowOn followOnsObject) throws Exception;

    /**
     * Unlike the saveAllItems overloads, this method declares no exception, so a failure inside it
     * cannot reach the caller as a checked exception. The two booleans are independent, so all
     * four combinations are legal calls.
     */
    void saveItemsBlock(POSDataContainer itemsContainer, boolean updateOnly, boolean insertOnly);

    int saveNewMenuKey(MenuKey newMenuKeyToBeSaved) throws Exception;

    boolean saveNoPartialQuantityItems(POSDataContainer partialQuantityItemsToBeUpdated) throws Exception;

    void saveOperatorMessage(String messageKey, String message) throws Exception;

    /**
     * This three-argument form and the four-argument form below both return int. The extra boolean
     * storeOrderOnly is the only difference the caller controls.
     */
    int saveOrder(Order order, String saveThislevel, String origTillName) throws Exception;

    int saveOrder(Order order, String saveThislevel, String origTillName, boolean storeOrderOnly) throws Exception;

    /**
     * The result is a raw Vector, so each element must be cast by the caller. The four arguments
     * are a table name, a key value and a Timestamp pair.
     */
    Vector searchDataChanges(String tableNameToSearch, String masterKeyValue, Timestamp fromDate, Timestamp toDate)
            throws Exception;

    POSDataContainer searchItemsByFilter(String field, String filter) throws Exception;

    void setCheckPrinted(int orderId) throws Exception;

    void setCommand(String command);

    void setCourseLinesFired(int orderId, String courseName) throws Exception;

    void setOrderCurrentCourse(int orderId, String courseName) throws Exception;

    void setOrderFired(int orderId) throws Exception;

    void setShiftIn(String userName, boolean sshiftIn) throws Exception;

    void setShiftZ(String userName, boolean shiftZ) throws Exception;

    void setTillStartingCash(Till loadTillStartingCash) throws Exception;

    void shutDown();

    boolean tenderHasOrders(String tenderCode) throws Exception;

    int updateAdjustmentSession(AdjustmentSession adjustmentSessionBeingUpdated) throws Exception;

    void updateAllPriceLevelTimes(POSDataContainer priceLevelsCorporateTimes) throws Exception;

    void updateAllTaxAuthorities(POSDataContainer taxAuthoritiesData) throws Exception;

    void updateAllTaxCodes(POSDataContainer taxCodesData) throws Exception;

    void updateAppetizerItemTypes(POSDataContainer appetizerItemTypesData) throws Exception;

    void updateAuthorizedDevice(String authorizeDeviceName) throws Exception;

    void updateBackupInfo(BackupInfo backupInfo) throws Exception;

    void updateBarCodeSetup(BarCodeInfo barCodeInfo) throws Exception;

    /**
     * The choice is identified twice, by the int choiceId and by the String choiceNumber, and both
     * are passed together with the Choice object.
     */
    int updateChoiceKey(int choiceId, String choiceNumber, Choice choiceData) throws Exception;

    boolean updateChoiceKeys(String choiceName, Vector labelsToBeSaved) throws Exception;

    /**
     * This overload and the Hashtable one below are chosen by the static type of the argument at
     * compile time. The same holds for the two updateDiscountReasons overloads further down.
     */
    void updateCompReasons(POSDataContainer compReasonsData) throws Exception;

    void updateCompReasons(Hashtable compReasons) throws Exception;

    void updateCompanySetup(CompanySetupInfo companySetupInfo) throws Exception;

    boolean updateCourseNames(Hashtable courseNames) throws Exception;

    /**
     * Three of the five parameters are Strings, and two of them (tenderCode and
     * forOriginalCardCode) sit either side of an int. Argument order is checked only by type.
     */
    void updateCreditCardTender(boolean fastUpdate, String tenderCode, int tenderKey, String forOriginalCardCode,
                                String newCardName) throws Exception;

    void updateCustomer(Customer customerDetails) throws Exception;

    boolean updateCustomerExtended(String customerCode, String loyaltyCardId, String driversLicenseNo) throws Exception;

    void updateCustomerTerms(POSDataContainer customerTermsData) throws Exception;

    boolean updateDeliveryAddress(DeliveryAddress delAddress) throws Exception;

    void updateDiscountReasons(POSDataContainer discountReasonsData) throws Exception;

    void updateDiscountReasons(Hashtable discountReasons) throws Exception;

    void updateEConduitTerminals(POSDataContainer xmlTerminalData) throws Exception;

    boolean updateFlexGroup(FlexGroup currentFlexCode) throws Exception;

    boolean updateFlexGroupDetail(FlexGroupDetail flexGroupDetail) throws Exception;

    void updateFoodStampTypes(POSDataContainer foodStampTypesData) throws Exception;

    void updateGratuitySetup(GratuitySetup gratuitySetup) throws Exception;

    /**
     * The three-argument overload below adds updateImmediately. Neither form declares a checked
     * exception, so a caller cannot tell from the signature whether the status change succeeded.
     */
    void updateHostSyncStatus(String syncTableName, boolean updateTable);

    void updateHostSyncStatus(String syncTableName, boolean updateTable, boolean updateImmediately);

    void updateImageSyncStatus(String syncTableName, boolean updateTable);

    boolean updateItemAttributes(POSDataContainer itemAttributes) throws Exception;

    boolean updateItemBarcodeTemplateName(Item currentmenuItem);

    boolean updateItemCategories(POSDataContainer itemCategoriesData) throws Exception;

    void updateItemGroup(String groupname, POSDataContainer itemList) throws Exception;

    void updateLineItemProcessStatus(int cloudServerOrderId, int lineItemId, String markAsPrinted) throws Exception;

    void updateLiveAccountingTimeStamp(int cloudServerOrderId, Timestamp newTimeStamp) throws Exception;

    boolean updateLoyaltyPointsProgram(LoyaltyPointsProgram loyaltyPointsProgram) throws Exception;

    void updateLoyaltyProgram(LoyaltyProg loyaltyProg) throws Exception;

    void updateMenuKey(MenuKey menuKey) throws Exception;

    void updateOrderCloudTimeStamp(int orderId, Timestamp timeStampOfOrder) throws Exception;

    void updateOrderProcessStatus(int orderId, int line, String status) throws Exception;

    void updateOrderRemoteDisplay(int remoteDisplayOrderId) throws Exception;

    void updatePOSStations(Hashtable posStationTable) throws Exception;

    int updatePriceChangeSession(PriceChangeSession priceChangeSessionData) throws Exception;

    void updatePricingSetup(PricingSetup inputPricingSetupData) throws Exception;

    void updateProductLine(ProductLine productLine) throws Exception;

    boolean updateQualifyingQtyType(QualifyingQtyType qualifyingQtyTypeToBeSaved) throws Exception;

    void updateReceiptPrintSetup(ReceiptPrintSetup rpSetup) throws Exception;

    int updateReceivingSession(ReceivingSession receivingSession) throws Exception;

    void updateRegionalServer(ServerLocation regionalServer) throws Exception;

    /**
     * The boolean showMessage is an input alongside the DisplayPrinter, and the boolean result is
     * returned separately. Both are plain booleans, which makes them easy to confuse at a call
     * site.
     */
    boolean updateRemoteDisplay(DisplayPrinter remoteDisplay, boolean showMessage) throws Exception;

    boolean updateRemoteDisplays(POSDataContainer remoteDisplayData) throws Exception;

    void updateResetsSentToAccounting() throws Exception;

    boolean updateSalePrice(SalePrice currentsalePrice) throws Exception;

    /**
     * The result is a Reset object and not a status value, so callers get back a record built from
     * the till name and the int reset number.
     */
    Reset updateSequenceSentToAccounting(String tillName, int updateThisReset, boolean isWeb) throws Exception;

    boolean updateSerialNumber(String inputVal) throws Exception;

    void updateSerialNumberBlocked(String inputVal) throws Exception;

    void updateServerSyncSchedule(SyncControl scheduledSync) throws Exception;

    void updateSyncControl(SyncControl syncData) throws Exception;

    void updateSyncedItemsLastChanged(Vector updatedItemCodes) throws Exception;

    void updateTables(POSDataContainer tablesData) throws Exception;

    void updateTaxAuthority(TaxAuthority taxAuthorityData) throws Exception;

    void updateTaxCode(TaxCode taxCode) throws Exception;

    void updateTenderCode(TenderCode tenderCodeBeingUpdated) throws Exception;

    void updateTill(Till tillChanges) throws Exception;

    boolean updateUnitOfMeasure(UnitOfMeasure unitOfMeasureVariable) throws Exception;

    void updateUserGroups(POSDataContainer userGroups) throws Exception;

    /**
     * This method returns a boolean and declares no exception, unlike most update methods here, so
     * a failure is seen only as false or as an unchecked exception.
     */
    boolean updateUserSecureCodes(String userName, UserSecureCodes currentUserSecureCodes);

    void updateUsers(POSDataContainer userData) throws Exception;

    /**
     * Both rates are doubles, so the rounding noted for changeItemPrice also applies to any price
     * worked out from them.
     */
    void updateVatIncludedItemPrices(String taxCode, double currentComboRate, double newVatRate)
            throws Exception;

    void updateVatRecords(POSDataContainer vatRecordsData) throws Exception;

    /**
     * The second argument is a number carried as a String, so it is not checked as numeric at
     * compile time. A value that is not a number can be rejected only at run time.
     */
    int updateZOutData(String purgeSalesRecordsBeforeTillName, String purgeSalesRecordsBeforeNumber) throws Exception;

    /**
     * The call takes an int transaction number and returns an int, so the result can be compared
     * directly with currTran by the caller.
     */
    int verifyCurrentTransactionNumber(int currTran) throws Exception;
}
