/*
 * Passes each core data call on to one of two handlers held in protected fields: store, menu,
 * customer, order, report and sync calls go to localData, and employee, break, clock-in, pay
 * period and times-sent calls go to accuShiftData. Nearly every method wraps its one call in a try
 * block, so a thrown exception goes to raiseException and the method falls back to a default
 * answer instead of throwing. Three methods, addGratuityItem, getExportSales and
 * getItemByAccountingRef, have no such wrapper and let exceptions reach the caller. Where the
 * handler's call returns nothing, a true answer only means that the call finished without
 * throwing. Calls that change choice keys or pages, tender codes, tills, users or user groups then
 * pass null to setChoicesList, setTenderCodesList, setTillsList or setUserList, and only after the
 * store call has returned normally.
 */
package MilaRa;

import MelneTro.Employee;
import POSBase.POSData;
import PriteNor.AccuShiftData;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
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
import QuasaRen.AdjustmentSession;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The part of the core that hands the data calls to the registered data handlers: the store's
 * database (POSData) and the time clock (AccuShiftData). A failing call is reported through
 * raiseException and answers false, zero or null.
 */
public abstract class ZenveRelCoreData implements ServerCore {
    /**
     * Handler for every call here except the time clock ones. It starts as null, and until it is
     * assigned each wrapped store call throws NullPointerException inside its try block and comes
     * back as its default answer, while addGratuityItem, getExportSales and getItemByAccountingRef
     * let that exception out to the caller.
     */
    protected POSData localData = null;
    /**
     * Handler for employees, breaks, clock-ins, pay periods, pay types and times sent. Like
     * localData it starts as null; every call made on it in this class sits inside a try block, so
     * an unassigned handler shows only as a raiseException report and a null, false, zero or empty
     * result.
     */
    protected AccuShiftData accuShiftData = null;

    /**
     * Returns the store's country text as it comes. A null answer can come from the store itself
     * or from a caught failure, and only the raiseException report tells the two apart.
     */
    @Override
    public String getCountry() {
        try {
            return localData.getCountry();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Unlike most calls here this one has no try block: a failure, including a
     * NullPointerException while localData is still null, reaches the caller through the declared
     * throws Exception and is never passed to raiseException.
     */
    @Override
    public void addGratuityItem() throws Exception {
        localData.addGratuityItem();
    }

    /**
     * The answer is the store's own boolean, so false has two sources: a false from the store and
     * an exception from it both reach the caller as false.
     */
    @Override
    public boolean changeItemPrice(String itemCode, double price) {
        try {
            return localData.changeItemPrice(itemCode, price);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Passes checkAll through and returns the store's count. The 0 given after a failure is the
     * same value as a count of none, so a caller cannot read an error from the number alone.
     */
    @Override
    public int checkStrongPswdCount(boolean checkAll) {
        try {
            return localData.checkStrongPswdCount(checkAll);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Void, so a caller learns of a failure only through raiseException; the method returns
     * normally either way.
     */
    @Override
    public void clearAllBarcodes() {
        try {
            localData.clearAllBarcodes();
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The store's copyMenuPage gives no answer, so the boolean this method returns is built here
     * rather than read from the store.
     */
    @Override
    public boolean copyMenuPage(String keySet, String page, String newKeySet, String newPage) {
        try {
            localData.copyMenuPage(keySet, page, newKeySet, newPage);
            // True here means only that the store call did not throw; no result from it is
            // checked.
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the code the store creates, or null when the call threw. No list is reset here,
     * unlike deleteTenderCode and updateTenderCode, which both pass null to setTenderCodesList.
     */
    @Override
    public String createTenderCode() {
        try {
            return localData.createTenderCode();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A bulk delete that answers true once the store call ends without throwing. If the store
     * throws part way, this method reports it and answers false, and nothing here undoes what the
     * store had already done.
     */
    @Override
    public boolean deleteAllCustomers() {
        try {
            localData.deleteAllCustomers();
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * includeMenuKeys is passed through unchanged; the answer is true on a normal return and false
     * after a caught failure.
     */
    @Override
    public boolean deleteAllItems(boolean includeMenuKeys) {
        try {
            localData.deleteAllItems(includeMenuKeys);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The device id goes straight to the store; the method is void, so the raiseException report
     * is the only sign of a failure.
     */
    @Override
    public void deleteAuthorizedDevice(String deviceId) {
        try {
            localData.deleteAuthorizedDevice(deviceId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The store delete runs first and setChoicesList(null) after it, so a delete that throws skips
     * the reset and the method answers false.
     */
    @Override
    public boolean deleteChoiceGroupPage(int page, String groupName) {
        try {
            localData.deleteChoiceGroupPage(page, groupName);
            // Null is passed to setChoicesList after every change to choice keys or pages in this
            // class: here, in deleteChoiceKey, insertChoiceGroupPage, updateChoiceKey and
            // updateChoiceKeys, each time only once the store call has returned.
            setChoicesList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Same order as deleteChoiceGroupPage: store delete, then setChoicesList(null), then true. An
     * exception at either step skips what follows and gives false, so a false does not say whether
     * the key itself was deleted.
     */
    @Override
    public boolean deleteChoiceKey(int keyId) {
        try {
            localData.deleteChoiceKey(keyId);
            setChoicesList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The Vector of reasons is handed over as it is; nothing here reads or checks its elements, so
     * their type is whatever the store expects.
     */
    @Override
    public boolean deleteCompReasons(Vector reasons) {
        try {
            localData.deleteCompReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's own answer rather than a built true, so a false may come from the store
     * as well as from a failure.
     */
    @Override
    public boolean deleteDeliveryAddress(DeliveryAddress address) {
        try {
            return localData.deleteDeliveryAddress(address);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Mirrors deleteCompReasons: a raw Vector in, true on a normal return, false after a caught
     * failure.
     */
    @Override
    public boolean deleteDiscountReasons(Vector reasons) {
        try {
            localData.deleteDiscountReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Goes to the time clock handler, not the store; the time entry is named by its long id and
     * nothing is returned.
     */
    @Override
    public void deleteEmployeeTime(long timeId) {
        try {
            accuShiftData.deleteEmployeeTime(timeId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Removes a flex group by its String id. Its detail rows have their own call,
     * deleteFlexGroupDetail, and nothing in this method calls it.
     */
    @Override
    public void deleteFlexGroup(String groupId) {
        try {
            localData.deleteFlexGroup(groupId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Takes the detail object itself rather than an id; being void, it reports a failure only
     * through raiseException.
     */
    @Override
    public void deleteFlexGroupDetail(FlexGroupDetail detail) {
        try {
            localData.deleteFlexGroupDetail(detail);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Returns the store's boolean for the attribute id; false also stands for a caught failure.
     */
    @Override
    public boolean deleteItemAttributes(int attributeId) {
        try {
            return localData.deleteItemAttributes(attributeId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The whole category object goes to the store and its boolean comes back unchanged.
     */
    @Override
    public boolean deleteItemCategory(ItemCategory category) {
        try {
            return localData.deleteItemCategory(category);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The program id is a String here, while product lines and sale prices are deleted by int ids.
     * True follows any normal return.
     */
    @Override
    public boolean deleteLoyaltyPointsProgram(String programId) {
        try {
            localData.deleteLoyaltyPointsProgram(programId);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Deletes one menu key by id. Unlike the choice key deletes, no list is reset afterwards.
     */
    @Override
    public boolean deleteMenuKey(int keyId) {
        try {
            localData.deleteMenuKey(keyId);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void delete by int id; the store decides what a missing product line means, since nothing
     * here checks it.
     */
    @Override
    public void deleteProductLine(int productLineId) {
        try {
            localData.deleteProductLine(productLineId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Void delete of a regional server by its String id, the same id type updateRegionalServer's
     * ServerLocation is saved under in the store.
     */
    @Override
    public void deleteRegionalServer(String serverId) {
        try {
            localData.deleteRegionalServer(serverId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * True means the store's delete returned without throwing; it does not report how many sale
     * prices were removed.
     */
    @Override
    public boolean deleteSalePrice(int salePriceId) {
        try {
            localData.deleteSalePrice(salePriceId);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The cut-off Timestamp goes through unchanged, and which records fall before it is decided by
     * the store. True only says the call did not throw.
     */
    @Override
    public boolean deleteSalesRecords(Timestamp beforeDate) {
        try {
            localData.deleteSalesRecords(beforeDate);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void delete of one sync schedule by int id, the counterpart of updateServerSyncSchedule.
     */
    @Override
    public void deleteServerSyncSchedule(int scheduleId) {
        try {
            localData.deleteServerSyncSchedule(scheduleId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * tableName is passed through unchanged; the answer is true after a normal return and false
     * after a caught failure.
     */
    @Override
    public boolean deleteTable(String tableName) {
        try {
            localData.deleteTable(tableName);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Deletes in the store, then passes null to setTenderCodesList. The same pair ends
     * updateTenderCode, so both changes to tender codes are followed by the same reset.
     */
    @Override
    public boolean deleteTenderCode(String code) {
        try {
            localData.deleteTenderCode(code);
            // Reached only after a delete that did not throw; a failed delete skips it and leaves
            // the tender code list as it was.
            setTenderCodesList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Same pattern for tills: store delete, setTillsList(null), then true. updateTill uses the
     * same order.
     */
    @Override
    public boolean deleteTill(String tillName) {
        try {
            localData.deleteTill(tillName);
            // Runs only after the store delete returned, so an exception from the delete never
            // reaches this reset.
            setTillsList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Answers true on any normal return, while updateUnitOfMeasure returns the store's own
     * boolean, so the two answers differ in what a true guarantees.
     */
    @Override
    public boolean deleteUnitOfMeasure(String code) {
        try {
            localData.deleteUnitOfMeasure(code);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * This and the many no-argument readers below return the store's container unchanged, or null
     * after a caught failure; a caller that walks the result must check it for null first.
     */
    @Override
    public POSDataContainer getAllCustomerLoyaltyPurchases() {
        try {
            return localData.getAllCustomerLoyaltyPurchases();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns the customer types container from the store as it is; null after a failure.
     */
    @Override
    public POSDataContainer getAllCustomerTypes() {
        try {
            return localData.getAllCustomerTypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Reads every flex group detail row in one call; getFlexGroupDetail narrows it to one group by
     * id.
     */
    @Override
    public POSDataContainer getAllFlexGroupDetail() {
        try {
            return localData.getAllFlexGroupDetail();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The list of flex groups, returned as the store builds it.
     */
    @Override
    public POSDataContainer getAllFlexGroups() {
        try {
            return localData.getAllFlexGroups();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllFollowOns() {
        try {
            return localData.getAllFollowOns();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllItemCategories() {
        try {
            return localData.getAllItemCategories();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Item types as a container; getAppetizerItemTypes reads a narrower set through its own store
     * call.
     */
    @Override
    public POSDataContainer getAllItemTypes() {
        try {
            return localData.getAllItemTypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Whole-store read of items sold with no date range; getItemSoldData takes codes, a report
     * type and a range instead.
     */
    @Override
    public POSDataContainer getAllItemsSold() {
        try {
            return localData.getAllItemsSold();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllLoyaltyPointsPrograms() {
        try {
            return localData.getAllLoyaltyPointsPrograms();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Every menu key in one container; getMenuKeysSync reads those changed since a given time
     * instead.
     */
    @Override
    public POSDataContainer getAllMenuKeys() {
        try {
            return localData.getAllMenuKeys();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllOperatorMessages() {
        try {
            return localData.getAllOperatorMessages();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Read counterpart of updateQualifyingQtyType, which saves one type at a time.
     */
    @Override
    public POSDataContainer getAllQualifyingQtyTypes() {
        try {
            return localData.getAllQualifyingQtyTypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * All sale prices at once; getSalePrice looks up one by item code and price level.
     */
    @Override
    public POSDataContainer getAllSalePrices() {
        try {
            return localData.getAllSalePrices();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * All tax authorities; updateAllTaxAuthorities and updateTaxAuthority write them back in bulk
     * or one at a time.
     */
    @Override
    public POSDataContainer getAllTaxAuthorities() {
        try {
            return localData.getAllTaxAuthorities();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllUnitOfMeasures() {
        try {
            return localData.getAllUnitOfMeasures();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAllVendors() {
        try {
            return localData.getAllVendors();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns the store's Vector of codes for one item; saveAlternateItemCodes writes such a
     * Vector back for the same item code.
     */
    @Override
    public Vector getAlternateItemCodes(String itemCode) {
        try {
            return localData.getAlternateItemCodes(itemCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A failure returns 0, which reads as version 0.0; a check such as getApVersion() >= 2.0
     * therefore gives false both for a lower version and for a failed read.
     */
    @Override
    public double getApVersion() {
        try {
            return localData.getApVersion();
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Read side of updateAppetizerItemTypes; the same container type goes each way.
     */
    @Override
    public POSDataContainer getAppetizerItemTypes() {
        try {
            return localData.getAppetizerItemTypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The store's size, or 0 after a failure; a stored size of 0 and a failed read give the same
     * answer.
     */
    @Override
    public int getAutoGratuitySize() {
        try {
            return localData.getAutoGratuitySize();
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * The backup settings object from the store, or null after a failure; updateBackupInfo saves
     * it back.
     */
    @Override
    public BackupInfo getBackupInfo() {
        try {
            return localData.getBackupInfo();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Read side of updateBarCodeSetup, returning the store's BarCodeInfo or null.
     */
    @Override
    public BarCodeInfo getBarCodeSetup() {
        try {
            return localData.getBarCodeSetup();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Reads the break list from the time clock handler as a raw ArrayList; updateBreaks writes
     * such a list back.
     */
    @Override
    public ArrayList getBreaks() {
        try {
            return accuShiftData.getBreaks();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The card digits, date, closed flag and till all go to the store as given; nothing here
     * checks that last4 holds four characters.
     */
    @Override
    public POSDataContainer getCardLast4Orders(String last4, Timestamp date, boolean closed, String till) {
        try {
            return localData.getCardLast4Orders(last4, date, closed, till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns the store's central info text unchanged, or null after a failure.
     */
    @Override
    public String getCentralInfo() {
        try {
            return localData.getCentralInfo();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * false after a failure matches a false from the store, so the boolean alone cannot separate
     * an unprinted check from a failed read.
     */
    @Override
    public boolean getCheckPrinted(int orderId) {
        try {
            return localData.getCheckPrinted(orderId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * One of several Sync readers that take a since Timestamp; each hands it straight to the
     * store, which picks the rows to return.
     */
    @Override
    public POSDataContainer getChoicesSync(Timestamp since) {
        try {
            return localData.getChoicesSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * 0 after a failure; whether 0 is also a real pay level is decided by the time clock data, so
     * the value alone does not prove a failure.
     */
    @Override
    public int getClockInPayLevel(String employeeId) {
        try {
            return accuShiftData.getClockInPayLevel(employeeId);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Looks up the clock-in for one employee at one pay level, so the level from
     * getClockInPayLevel can be passed here; null means no time came back or the call failed.
     */
    @Override
    public Timestamp getClockInTime(String employeeId, int payLevel) {
        try {
            return accuShiftData.getClockInTime(employeeId, payLevel);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The Vector of closed orders for one till, as the store builds it.
     */
    @Override
    public Vector getClosedOrders(String till) {
        try {
            return localData.getClosedOrders(till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Comp reasons come in three shapes: this container, getCompReasonsHashtable and
     * getCompReasonsTable, each through its own store call, so they are read separately and may
     * not match if changed in between.
     */
    @Override
    public POSDataContainer getCompReasons() {
        try {
            return localData.getCompReasons();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Hashtable getCompReasonsHashtable() {
        try {
            return localData.getCompReasonsHashtable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A second Hashtable reader next to getCompReasonsHashtable; the two call different store
     * methods and nothing here relates their contents.
     */
    @Override
    public Hashtable getCompReasonsTable() {
        try {
            return localData.getCompReasonsTable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The company setup object from the store; updateCompanySetup writes it back and answers true
     * on a normal return.
     */
    @Override
    public CompanySetupInfo getCompanySetup() {
        try {
            return localData.getCompanySetup();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * serverId and syncType go through unchanged to pick the history rows.
     */
    @Override
    public POSDataContainer getCompletedSyncHistory(String serverId, String syncType) {
        try {
            return localData.getCompletedSyncHistory(serverId, syncType);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Course names come as a container here and as a Hashtable from getCourseNamesHashtable;
     * updateCourseNames takes the Hashtable shape.
     */
    @Override
    public POSDataContainer getCourseNames() {
        try {
            return localData.getCourseNames();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Hashtable getCourseNamesHashtable() {
        try {
            return localData.getCourseNamesHashtable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns 0 after a failure, so a check such as 25.00 > threshold turns true for any positive
     * amount when the read fails.
     */
    @Override
    public double getCreditCardReceiptThreshhold() {
        try {
            return localData.getCreditCardReceiptThreshhold();
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Void, so any detail reaches the caller only through changes the time clock handler makes to
     * the Employee passed in; after a failure the object stays as the handler left it.
     */
    @Override
    public void getCurrentPeriodCompletedDetail(Employee employee) {
        try {
            accuShiftData.getCurrentPeriodCompletedDetail(employee);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Looks up one customer by code; a null from the store and a null after a failure look the
     * same to the caller.
     */
    @Override
    public Customer getCustomerByCode(String code) {
        try {
            return localData.getCustomerByCode(code);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getCustomerDiscounts() {
        try {
            return localData.getCustomerDiscounts();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns one LoyaltyPurchase for the customer code, while getAllCustomerLoyaltyPurchases
     * returns a container for all customers.
     */
    @Override
    public LoyaltyPurchase getCustomerLoyaltyPurchases(String customerCode) {
        try {
            return localData.getCustomerLoyaltyPurchases(customerCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getCustomerOrdersInvoiced(String customerCode) {
        try {
            return localData.getCustomerOrdersInvoiced(customerCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A Hashtable of customer statuses built by the store, or null after a failure.
     */
    @Override
    public Hashtable getCustomerStatusHashtable() {
        try {
            return localData.getCustomerStatusHashtable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getCustomerTerms() {
        try {
            return localData.getCustomerTerms();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Since-based read of customer terms; getCustomerTerms reads all of them without a time.
     */
    @Override
    public POSDataContainer getCustomerTermsSync(Timestamp since) {
        try {
            return localData.getCustomerTermsSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getCustomerTransactions(String customerCode) {
        try {
            return localData.getCustomerTransactions(customerCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Every customer in one container; getFilteredCustomers and getFilteredCustomersCount narrow
     * by a filter text.
     */
    @Override
    public POSDataContainer getCustomers() {
        try {
            return localData.getCustomers();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A Hashtable keyed as the store builds it, returned without change.
     */
    @Override
    public Hashtable getCustomersAccountingRefTable() {
        try {
            return localData.getCustomersAccountingRefTable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns the store's Connection as is; this class neither opens nor closes it, so whatever
     * the caller does with it is outside the failure handling here.
     */
    @Override
    public Connection getDatabaseConnection() {
        try {
            return localData.getDatabaseConnection();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The database host, name, path, password and user are each read by their own store call
     * below; a failure gives null for that one value only.
     */
    @Override
    public String getDatabaseHost() {
        try {
            return localData.getDatabaseHost();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getDatabaseName() {
        try {
            return localData.getDatabaseName();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getDatabasePath() {
        try {
            return localData.getDatabasePath();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getDatabasePswd() {
        try {
            return localData.getDatabasePswd();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Statistics text from the store, returned unchanged; null after a failure.
     */
    @Override
    public String getDatabaseStatistics() {
        try {
            return localData.getDatabaseStatistics();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getDatabaseUser() {
        try {
            return localData.getDatabaseUser();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The only method here that takes a Connection; it and the customer code go to the store as
     * given, and the Vector it builds comes back.
     */
    @Override
    public Vector getDeliveryAddresses(Connection connection, String customerCode) {
        try {
            return localData.getDeliveryAddresses(connection, customerCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Delivery orders for one till, as the store's container.
     */
    @Override
    public POSDataContainer getDeliveryOrders(String till) {
        try {
            return localData.getDeliveryOrders(till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getDiscountReasons() {
        try {
            return localData.getDiscountReasons();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Hashtable form of the discount reasons; getDiscountReasons gives the container form through
     * a separate store call.
     */
    @Override
    public Hashtable getDiscountReasonsHashtable() {
        try {
            return localData.getDiscountReasonsHashtable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * start and end bound the report, and discountType and comps are passed through unchanged; the
     * Hashtable is returned as the store builds it.
     */
    @Override
    public Hashtable getDiscountsReportByDiscountType(Timestamp start, Timestamp end, String discountType, boolean comps) {
        try {
            return localData.getDiscountsReportByDiscountType(start, end, discountType, comps);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The terminals container from the store; updateEConduitTerminals saves one back.
     */
    @Override
    public POSDataContainer getEConduitTerminals() {
        try {
            return localData.getEConduitTerminals();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One employee from the time clock handler by id, or null when none comes back or the call
     * fails.
     */
    @Override
    public Employee getEmployeeInfo(String employeeId) {
        try {
            return accuShiftData.getEmployeeInfo(employeeId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Void like getCurrentPeriodCompletedDetail: the detail can reach the caller only through the
     * Employee argument.
     */
    @Override
    public void getEmployeePeriodDetail(Employee employee) {
        try {
            accuShiftData.getEmployeePeriodDetail(employee);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Unlike getEmployeePeriodDetail this returns an Employee, whatever the time clock gives back
     * for the range start to end; null after a failure.
     */
    @Override
    public Employee getEmployeePeriodDetailFromTimeRange(Employee employee, Timestamp start, Timestamp end) {
        try {
            return accuShiftData.getEmployeePeriodDetailFromTimeRange(employee, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Two overloads share this name: this one takes a list and returns a list, and the Employee
     * overload below returns nothing.
     */
    @Override
    public ArrayList getEmployeeTimesSent(ArrayList employees) {
        try {
            return accuShiftData.getEmployeeTimesSent(employees);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Void, so the times sent for one employee can come back only through the Employee object
     * passed in.
     */
    @Override
    public void getEmployeeTimesSent(Employee employee) {
        try {
            accuShiftData.getEmployeeTimesSent(employee);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The full employee list from the time clock as a raw ArrayList; updateEmployees takes such a
     * list back with a replace flag.
     */
    @Override
    public ArrayList getEmployees() {
        try {
            return accuShiftData.getEmployees();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Every employee's time between start and end, as the time clock returns it.
     */
    @Override
    public ArrayList getEmployeesTimeFromDateRange(Timestamp start, Timestamp end) {
        try {
            return accuShiftData.getEmployeesTimeFromDateRange(start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * includeBreaks is handed on; the no-argument overload below calls the handler's own
     * no-argument form rather than choosing a value for includeBreaks here.
     */
    @Override
    public ArrayList getEmployeesWithOpenDetail(boolean includeBreaks) {
        try {
            return accuShiftData.getEmployeesWithOpenDetail(includeBreaks);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public ArrayList getEmployeesWithOpenDetail() {
        try {
            return accuShiftData.getEmployeesWithOpenDetail();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Range form of getEmployeesWithOpenDetail; start and end go through unchanged.
     */
    @Override
    public ArrayList getEmployeesWithOpenDetailFromTimeRange(Timestamp start, Timestamp end) {
        try {
            return accuShiftData.getEmployeesWithOpenDetailFromTimeRange(start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * No try block: a failure goes to the caller as an exception, so unlike most readers here it
     * never answers null because of one, and raiseException is not called.
     */
    @Override
    public POSDataContainer getExportSales(int exportType, String data) throws Exception {
        return localData.getExportSales(exportType, data);
    }

    /**
     * Two overloads: this one adds activeOnly, and the one below calls the store's one-argument
     * form, so no default for activeOnly is chosen in this class.
     */
    @Override
    public POSDataContainer getFilteredCustomers(String filter, boolean activeOnly) {
        try {
            return localData.getFilteredCustomers(filter, activeOnly);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getFilteredCustomers(String filter) {
        try {
            return localData.getFilteredCustomers(filter);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Count form of the customer filter; 0 after a failure is the same as a count of none.
     */
    @Override
    public int getFilteredCustomersCount(String filter) {
        try {
            return localData.getFilteredCustomersCount(filter);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * field, value, itemType and exact go to the store as given; getFilteredItemsCount takes the
     * same first three without exact.
     */
    @Override
    public POSDataContainer getFilteredItemsByField(String field, String value, String itemType, boolean exact) {
        try {
            return localData.getFilteredItemsByField(field, value, itemType, exact);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns the store's count for field, value and itemType, or 0 after a failure.
     */
    @Override
    public int getFilteredItemsCount(String field, String value, String itemType) {
        try {
            return localData.getFilteredItemsCount(field, value, itemType);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * filter, till, date and closed are passed in that order; the store picks the matching orders.
     */
    @Override
    public POSDataContainer getFilteredOrders(String filter, String till, Timestamp date, boolean closed) {
        try {
            return localData.getFilteredOrders(filter, till, date, closed);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Detail rows of one flex group; getAllFlexGroupDetail returns them for every group.
     */
    @Override
    public POSDataContainer getFlexGroupDetail(String groupId) {
        try {
            return localData.getFlexGroupDetail(groupId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Returns one FollowOn for the item code and type, or null.
     */
    @Override
    public FollowOn getFollowOns(String itemCode, String type) {
        try {
            return localData.getFollowOns(itemCode, type);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Read side of updateFoodStampTypes, which answers true on a normal save.
     */
    @Override
    public POSDataContainer getFoodStampTypes() {
        try {
            return localData.getFoodStampTypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The gratuity setup object from the store; updateGratuitySetup saves it back.
     */
    @Override
    public GratuitySetup getGratuitySetup() {
        try {
            return localData.getGratuitySetup();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The host sync control Hashtable as built by the store; updateHostSyncStatus writes status
     * values in its two overloads.
     */
    @Override
    public Hashtable getHostSyncControlData() {
        try {
            return localData.getHostSyncControlData();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Image sync control data as a Hashtable; updateImageSyncStatus writes the status side.
     */
    @Override
    public Hashtable getImagesSyncControlData() {
        try {
            return localData.getImagesSyncControlData();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The store's invoice number for the order id, or 0 after a failure, the same value as a store
     * answer of 0.
     */
    @Override
    public int getInvoiceNumber(int orderId) {
        try {
            return localData.getInvoiceNumber(orderId);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * All item attributes in one container; updateItemAttributes saves a container and
     * deleteItemAttributes removes one by id.
     */
    @Override
    public POSDataContainer getItemAttributes() {
        try {
            return localData.getItemAttributes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * No try block, like getExportSales: an exception from the store, or a NullPointerException
     * while localData is null, reaches the caller and raiseException is not called.
     */
    @Override
    public Item getItemByAccountingRef(String accountingRef) throws Exception {
        return localData.getItemByAccountingRef(accountingRef);
    }

    /**
     * Looks up one item by code; getItemByName does the same by name through its own store call.
     */
    @Override
    public Item getItemByCode(String code) {
        try {
            return localData.getItemByCode(code);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Item getItemByName(String name) {
        try {
            return localData.getItemByName(name);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A second item category reader next to getAllItemCategories; each calls a different store
     * method and nothing here relates their results.
     */
    @Override
    public POSDataContainer getItemCategories() {
        try {
            return localData.getItemCategories();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The items of one group by id, as the store's container.
     */
    @Override
    public POSDataContainer getItemGroup(String groupId) {
        try {
            return localData.getItemGroup(groupId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One filter text for the lookup, passed through unchanged.
     */
    @Override
    public POSDataContainer getItemLookup(String filter) {
        try {
            return localData.getItemLookup(filter);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Two overloads: the second adds a list of tills and calls the store's six-argument form,
     * while this one calls the five-argument form; neither calls the other.
     */
    @Override
    public POSDataContainer getItemSoldData(String itemCode, String itemType, int reportType, Timestamp start, Timestamp end) {
        try {
            return localData.getItemSoldData(itemCode, itemType, reportType, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getItemSoldData(String itemCode, String itemType, int reportType, Timestamp start, Timestamp end, ArrayList tills) {
        try {
            return localData.getItemSoldData(itemCode, itemType, reportType, start, end, tills);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Items changed since the given time, as decided by the store; updateSyncedItemsLastChanged
     * writes change marks for a Vector of items.
     */
    @Override
    public POSDataContainer getItemsSync(Timestamp since) {
        try {
            return localData.getItemsSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Key set names from the store; renameKeySet and removeKeySet change them by name.
     */
    @Override
    public POSDataContainer getKeySetNames() {
        try {
            return localData.getKeySetNames();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * null comes back both for a failed read and for a null from the store.
     */
    @Override
    public Timestamp getLastCloudSyncTime() {
        try {
            return localData.getLastCloudSyncTime();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Two overloads: this one adds the all flag, and the one below calls the store's one-argument
     * form.
     */
    @Override
    public POSDataContainer getLiveAccountingUpdateOrders(Timestamp since, boolean all) {
        try {
            return localData.getLiveAccountingUpdateOrders(since, all);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getLiveAccountingUpdateOrders(Timestamp since) {
        try {
            return localData.getLiveAccountingUpdateOrders(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Loyalty point programs for one Item object, as the store picks them.
     */
    @Override
    public POSDataContainer getLoyaltyPointsPrograms(Item item) {
        try {
            return localData.getLoyaltyPointsPrograms(item);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The single loyalty program object; updateLoyaltyProgram saves it and answers true on a
     * normal return.
     */
    @Override
    public LoyaltyProg getLoyaltyProgram() {
        try {
            return localData.getLoyaltyProgram();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getMenuKeysSync(Timestamp since) {
        try {
            return localData.getMenuKeysSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Menu pages from the store; copyMenuPage, removeMenuPage and renameMenuPage change them by
     * key set and page name.
     */
    @Override
    public POSDataContainer getMenuPages() {
        try {
            return localData.getMenuPages();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Read side of saveNoPartialQuantityItems; a since-based form follows below.
     */
    @Override
    public POSDataContainer getNoPartialQuantityItems() {
        try {
            return localData.getNoPartialQuantityItems();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getNoPartialQuantityItemsSync(Timestamp since) {
        try {
            return localData.getNoPartialQuantityItemsSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Open gratuity orders for one till and user, as a Vector.
     */
    @Override
    public Vector getOpenGratuityOrders(String till, String user) {
        try {
            return localData.getOpenGratuityOrders(till, user);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * A Vector of counts for one till, built by the store.
     */
    @Override
    public Vector getOpenOrderCounts(String till) {
        try {
            return localData.getOpenOrderCounts(till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Two overloads: this one passes till, user, table and all; the one below calls the store's
     * till-only form.
     */
    @Override
    public Vector getOpenOrders(String till, String user, String table, boolean all) {
        try {
            return localData.getOpenOrders(till, user, table, all);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Vector getOpenOrders(String till) {
        try {
            return localData.getOpenOrders(till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The message text for one id; saveOperatorMessage writes it and getAllOperatorMessages reads
     * them all.
     */
    @Override
    public String getOperatorMessage(String messageId) {
        try {
            return localData.getOperatorMessage(messageId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * lock is handed to the store unchanged; this method adds no locking of its own.
     */
    @Override
    public Order getOrder(int orderId, boolean lock) {
        try {
            return localData.getOrder(orderId, lock);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Looks an order up by invoice number; getInvoiceNumber goes the other way, from order id to
     * invoice number.
     */
    @Override
    public Order getOrderByInvNum(int invoiceNumber) {
        try {
            return localData.getOrderByInvNum(invoiceNumber);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Takes the order id as a String, unlike getOrder's int, and returns a Vector rather than one
     * Order.
     */
    @Override
    public Vector getOrdersByOrderId(String orderId) {
        try {
            return localData.getOrdersByOrderId(orderId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The options object goes to the store unchanged; the out-of-balance rows are its answer.
     */
    @Override
    public POSDataContainer getOutOfBalanceTransactionData(TransactionReportOptions options) {
        try {
            return localData.getOutOfBalanceTransactionData(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Outbound orders for one till as the store's container.
     */
    @Override
    public POSDataContainer getOutboundOrders(String till) {
        try {
            return localData.getOutboundOrders(till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Pay period settings from the time clock; savePayPeriod writes them back.
     */
    @Override
    public PayPeriodInfo getPayPeriodInfo() {
        try {
            return accuShiftData.getPayPeriodInfo();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * status is an int passed through to pick the post-auth records.
     */
    @Override
    public POSDataContainer getPostAuthRecords(int status) {
        try {
            return localData.getPostAuthRecords(status);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getPostAuthsCompleted() {
        try {
            return localData.getPostAuthsCompleted();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * All price level times; getPriceLevelTimesSync reads those changed since a time, and
     * updateAllPriceLevelTimes saves a whole container.
     */
    @Override
    public POSDataContainer getPriceLevelTimes() {
        try {
            return localData.getPriceLevelTimes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getPriceLevelTimesSync(Timestamp since) {
        try {
            return localData.getPriceLevelTimesSync(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The pricing setup object; updatePricingSetup saves it and answers true on a normal return.
     */
    @Override
    public PricingSetup getPricingSetup() {
        try {
            return localData.getPricingSetup();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One product line by int id, or null; updateProductLine and deleteProductLine change it.
     */
    @Override
    public ProductLine getProductLine(int productLineId) {
        try {
            return localData.getProductLine(productLineId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getProductLines() {
        try {
            return localData.getProductLines();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Receipt print settings; updateReceiptPrintSetup saves them back.
     */
    @Override
    public ReceiptPrintSetup getReceiptPrintSetup() {
        try {
            return localData.getReceiptPrintSetup();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The three flags are passed together, so a caller can ask for open, closed and exported
     * sessions in one read.
     */
    @Override
    public POSDataContainer getReceivingSessions(boolean open, boolean closed, boolean exported) {
        try {
            return localData.getReceivingSessions(open, closed, exported);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Remote displays container; updateRemoteDisplays saves a whole container and
     * updateRemoteDisplay one display.
     */
    @Override
    public POSDataContainer getRemoteDisplays() {
        try {
            return localData.getRemoteDisplays();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One Reset for a till and reset number; getResets reads them all.
     */
    @Override
    public Reset getReset(String till, int resetNumber) {
        try {
            return localData.getReset(till, resetNumber);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getResets() {
        try {
            return localData.getResets();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One sale price for the item code and price level, or null.
     */
    @Override
    public SalePrice getSalePrice(String itemCode, String priceLevel) {
        try {
            return localData.getSalePrice(itemCode, priceLevel);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getSalesAccounts() {
        try {
            return localData.getSalesAccounts();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Scheduled sync commands as the store's container, or null after a failure.
     */
    @Override
    public POSDataContainer getScheduledSyncCommands() {
        try {
            return localData.getScheduledSyncCommands();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The serial number text; updateSerialNumber writes it and returns the store's boolean.
     */
    @Override
    public String getSerialNumber() {
        try {
            return localData.getSerialNumber();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Sync controls for one server id; updateSyncControl and updateServerSyncSchedule save
     * SyncControl objects.
     */
    @Override
    public POSDataContainer getServerSyncControls(String serverId) {
        try {
            return localData.getServerSyncControls(serverId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The date range and the minAmount and maxAmount bounds go to the store in this order, which
     * picks the signature orders.
     */
    @Override
    public POSDataContainer getSignatureOrders(Timestamp start, Timestamp end, double minAmount, double maxAmount) {
        try {
            return localData.getSignatureOrders(start, end, minAmount, maxAmount);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Site name and site tax code come from two separate store calls; a failure in one leaves the
     * other unaffected.
     */
    @Override
    public String getSiteName() {
        try {
            return localData.getSiteName();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getSiteTaxCode() {
        try {
            return localData.getSiteTaxCode();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Orders changed since the given time, as the store decides.
     */
    @Override
    public POSDataContainer getSyncOrders(Timestamp since) {
        try {
            return localData.getSyncOrders(since);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The only String read from the time clock handler; null after a failure.
     */
    @Override
    public String getTCControlXml() {
        try {
            return accuShiftData.getTCControlXml();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getTaxCodes() {
        try {
            return localData.getTaxCodes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Tender descriptions and tender types come as two Hashtables from separate store calls.
     */
    @Override
    public Hashtable getTenderDescriptionsTable() {
        try {
            return localData.getTenderDescriptionsTable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One tender by int id, or null.
     */
    @Override
    public Tender getTenderDetail(int tenderId) {
        try {
            return localData.getTenderDetail(tenderId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Hashtable getTenderTypesTable() {
        try {
            return localData.getTenderTypesTable();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One till by name, or null; updateTill and deleteTill also reset the tills list afterwards.
     */
    @Override
    public Till getTillByName(String tillName) {
        try {
            return localData.getTillByName(tillName);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * false after a failure, the same as a false from the store, so the answer alone does not show
     * that the read worked.
     */
    @Override
    public boolean getTillsLoggedIn() {
        try {
            return localData.getTillsLoggedIn();
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public POSDataContainer getTillsWithOpenOrders() {
        try {
            return localData.getTillsWithOpenOrders();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Times sent for all employees from the time clock handler as a raw ArrayList.
     */
    @Override
    public ArrayList getTimesSent() {
        try {
            return accuShiftData.getTimesSent();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Four readers take the same TransactionReportOptions and each calls a different store method;
     * none of them changes the options here.
     */
    @Override
    public POSDataContainer getTransactionData(TransactionReportOptions options) {
        try {
            return localData.getTransactionData(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getTransactionDataWithFilters(TransactionReportOptions options) {
        try {
            return localData.getTransactionDataWithFilters(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getTransactionReportData(TransactionReportOptions options) {
        try {
            return localData.getTransactionReportData(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getTransactionReportDataEnhanced(TransactionReportOptions options) {
        try {
            return localData.getTransactionReportDataEnhanced(options);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * One unit of measure by code, or null; updateUnitOfMeasure and deleteUnitOfMeasure change it.
     */
    @Override
    public UnitOfMeasure getUnitOfMeasure(String code) {
        try {
            return localData.getUnitOfMeasure(code);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * User groups container; updateUserGroups saves it and then passes null to setUserList.
     */
    @Override
    public POSDataContainer getUserGroups() {
        try {
            return localData.getUserGroups();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The secure codes for one user id, or null; updateUserSecureCodes writes them and returns the
     * store's boolean.
     */
    @Override
    public UserSecureCodes getUserSecureCodes(String userId) {
        try {
            return localData.getUserSecureCodes(userId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The group name text for one user, or null.
     */
    @Override
    public String getUsersGroup(String userId) {
        try {
            return localData.getUsersGroup(userId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * VAT codes and VAT records are read by two separate store calls; updateVatRecords saves the
     * records.
     */
    @Override
    public POSDataContainer getVatCodes() {
        try {
            return localData.getVatCodes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getVatRecords() {
        try {
            return localData.getVatRecords();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * till, resetNumber, start and end go to the store unchanged; the Z-out readers below take the
     * same shape or a shorter one.
     */
    @Override
    public POSDataContainer getZOutItemTypeData(String till, int resetNumber, Timestamp start, Timestamp end) {
        try {
            return localData.getZOutItemTypeData(till, resetNumber, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Stock items for the Z-out with no arguments, as the store returns them.
     */
    @Override
    public POSDataContainer getZOutStockItems() {
        try {
            return localData.getZOutStockItems();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The options and the till name go to the store, which builds one DataSummary.
     */
    @Override
    public DataSummary getZOutSummaryDataObjectByTill(TransactionReportOptions options, String till) {
        try {
            return localData.getZOutSummaryDataObjectByTill(options, till);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getZOutTaxes(String till, int resetNumber, Timestamp start, Timestamp end) {
        try {
            return localData.getZOutTaxes(till, resetNumber, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getZOutTenderData(String till, int resetNumber, Timestamp start, Timestamp end) {
        try {
            return localData.getZOutTenderData(till, resetNumber, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Takes only till and resetNumber, without the time range the other Z-out readers use.
     */
    @Override
    public POSDataContainer getZOutTendering(String till, int resetNumber) {
        try {
            return localData.getZOutTendering(till, resetNumber);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Till data across all tills between start and end.
     */
    @Override
    public POSDataContainer getZOutTillData(Timestamp start, Timestamp end) {
        try {
            return localData.getZOutTillData(start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Inserts first, then passes null to setChoicesList; a failed insert skips both the reset and
     * the true.
     */
    @Override
    public boolean insertChoiceGroupPage(int page, int position, String groupName, String pageName) {
        try {
            localData.insertChoiceGroupPage(page, position, groupName, pageName);
            setChoicesList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The time clock's boolean, or false after a failure, so a false does not prove the employee
     * is off break.
     */
    @Override
    public boolean isClockedIntoBreak(String employeeId) {
        try {
            return accuShiftData.isClockedIntoBreak(employeeId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The store's answer for one item code; false after a failure as well.
     */
    @Override
    public boolean isMenuKeyItem(String itemCode) {
        try {
            return localData.isMenuKeyItem(itemCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's int for the given tills and 0 after a failure; a store answer of 3
     * reaches the caller as 3, and whatever the store did before throwing is not undone here.
     */
    @Override
    public int masterResetTills(POSDataContainer tills) {
        try {
            return localData.masterResetTills(tills);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Removes a break by int id in the time clock; void, so raiseException is the only failure
     * signal.
     */
    @Override
    public void removeBreak(int breakId) {
        try {
            accuShiftData.removeBreak(breakId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Removes one employee from the time clock by id; nothing else in this class is changed.
     */
    @Override
    public void removeEmployee(String employeeId) {
        try {
            accuShiftData.removeEmployee(employeeId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Key set and menu page changes below each build their own true after the store call returns;
     * none of them resets any list.
     */
    @Override
    public boolean removeKeySet(String keySet) {
        try {
            localData.removeKeySet(keySet);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean removeMenuPage(String keySet, String page) {
        try {
            localData.removeMenuPage(keySet, page);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * oldName and newName go through in that order; swapping them would ask the store for the
     * reverse rename.
     */
    @Override
    public boolean renameKeySet(String oldName, String newName) {
        try {
            localData.renameKeySet(oldName, newName);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Renames one page within a key set and sets its new title in the same store call.
     */
    @Override
    public boolean renameMenuPage(String keySet, String page, String newName, String newTitle) {
        try {
            localData.renameMenuPage(keySet, page, newName, newTitle);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * True after a normal save of the whole taxes container; false after a caught failure.
     */
    @Override
    public boolean saveAllAlternateTaxes(POSDataContainer taxes) {
        try {
            localData.saveAllAlternateTaxes(taxes);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void bulk save; a failure is reported and the method returns as if it had ended.
     */
    @Override
    public void saveAllCustomers(POSDataContainer customers) {
        try {
            localData.saveAllCustomers(customers);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * No try block of its own: it calls the three-argument saveAllItems with false as the third
     * argument, and that call decides how a failure is handled.
     */
    @Override
    public void saveAllItems(POSDataContainer items, boolean replace) {
        saveAllItems(items, replace, false);
    }

    /**
     * Returns the store's own boolean for the whole container, unlike most bulk saves here, which
     * build a true.
     */
    @Override
    public boolean saveAllMenuKeys(POSDataContainer menuKeys) {
        try {
            return localData.saveAllMenuKeys(menuKeys);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Pairs with getAlternateItemCodes: one item code and its Vector of codes, saved as given.
     */
    @Override
    public void saveAlternateItemCodes(String itemCode, Vector codes) {
        try {
            localData.saveAlternateItemCodes(itemCode, codes);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Saves one report's results text under its type and date.
     */
    @Override
    public void saveEODReportResults(String reportType, Timestamp date, String results) {
        try {
            localData.saveEODReportResults(reportType, date, results);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * items, replace and updateMenuKeys go to the store as given; the method is void, so a failure
     * shows only through raiseException.
     */
    @Override
    public void saveItemsBlock(POSDataContainer items, boolean replace, boolean updateMenuKeys) {
        try {
            localData.saveItemsBlock(items, replace, updateMenuKeys);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Returns the store's int for the new key, or 0 after a failure; a caller cannot tell a store
     * answer of 0 from a failure by the value.
     */
    @Override
    public int saveNewMenuKey(MenuKey menuKey) {
        try {
            return localData.saveNewMenuKey(menuKey);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * The store's boolean for the whole container, or false after a failure.
     */
    @Override
    public boolean saveNoPartialQuantityItems(POSDataContainer items) {
        try {
            return localData.saveNoPartialQuantityItems(items);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Writes one message by id and answers true on a normal return; getOperatorMessage reads it
     * back.
     */
    @Override
    public boolean saveOperatorMessage(String messageId, String message) {
        try {
            localData.saveOperatorMessage(messageId, message);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void save to the time clock; getPayPeriodInfo reads the same data.
     */
    @Override
    public void savePayPeriod(PayPeriodInfo payPeriod) {
        try {
            accuShiftData.savePayPeriod(payPeriod);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Takes a String array, while updatePayTypeNames takes a single String; both go to the time
     * clock handler.
     */
    @Override
    public void savePayTypes(String[] payTypes) {
        try {
            accuShiftData.savePayTypes(payTypes);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * objectType, filter and the time range go to the store; the Vector of changes is its answer.
     */
    @Override
    public Vector searchDataChanges(String objectType, String filter, Timestamp start, Timestamp end) {
        try {
            return localData.searchDataChanges(objectType, filter, start, end);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * field and filter go through unchanged; getFilteredItemsByField offers the same search with
     * item type and exact flags.
     */
    @Override
    public POSDataContainer searchItemsByFilter(String field, String filter) {
        try {
            return localData.searchItemsByFilter(field, filter);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Void store call for one order and course; the method gives no sign of how many lines it
     * touched.
     */
    @Override
    public void setCourseLinesFired(int orderId, String course) {
        try {
            localData.setCourseLinesFired(orderId, course);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * payLevel and breakId go to the time clock unchanged and its boolean comes back; false covers
     * both a refusal by the handler and a caught failure.
     */
    @Override
    public boolean setEmployeeClockIn(String employeeId, int payLevel, int breakId) {
        try {
            return accuShiftData.setEmployeeClockIn(employeeId, payLevel, breakId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The time clock's boolean for the clock-out, or false after a failure.
     */
    @Override
    public boolean setEmployeeClockOut(String employeeId) {
        try {
            return accuShiftData.setEmployeeClockOut(employeeId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Builds its own true after the store call, while setCourseLinesFired for the same order and
     * course is void.
     */
    @Override
    public boolean setOrderCurrentCourse(int orderId, String course) {
        try {
            localData.setOrderCurrentCourse(orderId, course);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The Till object is passed as a whole; the starting cash is whatever it holds.
     */
    @Override
    public void setTillStartingCash(Till till) {
        try {
            localData.setTillStartingCash(till);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * false after a failure, the same as a false from the store, so the boolean alone does not
     * show that the read worked.
     */
    @Override
    public boolean tenderHasOrders(String tenderCode) {
        try {
            return localData.tenderHasOrders(tenderCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The adjustment, price change and receiving session updates each return the store's int, or 0
     * after a failure.
     */
    @Override
    public int updateAdjustmentSession(AdjustmentSession session) {
        try {
            return localData.updateAdjustmentSession(session);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Bulk saves of price level times, tax authorities and tax codes below each answer true on a
     * normal return.
     */
    @Override
    public boolean updateAllPriceLevelTimes(POSDataContainer priceLevelTimes) {
        try {
            localData.updateAllPriceLevelTimes(priceLevelTimes);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateAllTaxAuthorities(POSDataContainer taxAuthorities) {
        try {
            localData.updateAllTaxAuthorities(taxAuthorities);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateAllTaxCodes(POSDataContainer taxCodes) {
        try {
            localData.updateAllTaxCodes(taxCodes);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void save of the appetizer item types, read back by getAppetizerItemTypes.
     */
    @Override
    public void updateAppetizerItemTypes(POSDataContainer itemTypes) {
        try {
            localData.updateAppetizerItemTypes(itemTypes);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The backup and bar code setup saves below build their true after the store call returns.
     */
    @Override
    public boolean updateBackupInfo(BackupInfo info) {
        try {
            localData.updateBackupInfo(info);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateBarCodeSetup(BarCodeInfo info) {
        try {
            localData.updateBarCodeSetup(info);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void save of the whole break list to the time clock, read back by getBreaks.
     */
    @Override
    public void updateBreaks(ArrayList breaks) {
        try {
            accuShiftData.updateBreaks(breaks);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The store's id is kept in a local before setChoicesList(null) runs, so the reset sits
     * between the save and the return; if the reset throws, the id is lost and 0 comes back.
     */
    @Override
    public int updateChoiceKey(int keyId, String groupName, Choice choice) {
        try {
            // Holding the id here lets the reset run before the return without losing the store's
            // answer.
            int id = localData.updateChoiceKey(keyId, groupName, choice);
            setChoicesList(null);
            // The id reaches the caller only when both the save and the reset ended without
            // throwing.
            return id;
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Same order as updateChoiceKey, with the store's boolean held in saved while
     * setChoicesList(null) runs.
     */
    @Override
    public boolean updateChoiceKeys(String groupName, Vector choices) {
        try {
            boolean saved = localData.updateChoiceKeys(groupName, choices);
            setChoicesList(null);
            return saved;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Two overloads, a Hashtable and a POSDataContainer, each to the matching store form; both
     * answer true on a normal return.
     */
    @Override
    public boolean updateCompReasons(Hashtable reasons) {
        try {
            localData.updateCompReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateCompReasons(POSDataContainer reasons) {
        try {
            localData.updateCompReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateCompanySetup(CompanySetupInfo setup) {
        try {
            localData.updateCompanySetup(setup);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's boolean for the Hashtable of course names rather than a built true.
     */
    @Override
    public boolean updateCourseNames(Hashtable courseNames) {
        try {
            return localData.updateCourseNames(courseNames);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The five values go to the store in this order; the method is void.
     */
    @Override
    public void updateCreditCardTender(boolean enabled, String tenderCode, int cardType, String description, String accountingRef) {
        try {
            localData.updateCreditCardTender(enabled, tenderCode, cardType, description, accountingRef);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * updateCustomer builds its true, while updateCustomerExtended below returns the store's own
     * boolean for one field and value.
     */
    @Override
    public boolean updateCustomer(Customer customer) {
        try {
            localData.updateCustomer(customer);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateCustomerExtended(String customerCode, String field, String value) {
        try {
            return localData.updateCustomerExtended(customerCode, field, value);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Saves the whole terms container and answers true on a normal return.
     */
    @Override
    public boolean updateCustomerTerms(POSDataContainer terms) {
        try {
            localData.updateCustomerTerms(terms);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's boolean, like deleteDeliveryAddress.
     */
    @Override
    public boolean updateDeliveryAddress(DeliveryAddress address) {
        try {
            return localData.updateDeliveryAddress(address);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Two overloads, Hashtable and POSDataContainer, as with the comp reasons; both answer true on
     * a normal return.
     */
    @Override
    public boolean updateDiscountReasons(Hashtable reasons) {
        try {
            localData.updateDiscountReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateDiscountReasons(POSDataContainer reasons) {
        try {
            localData.updateDiscountReasons(reasons);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void save of the terminals container read by getEConduitTerminals.
     */
    @Override
    public void updateEConduitTerminals(POSDataContainer terminals) {
        try {
            localData.updateEConduitTerminals(terminals);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The employee saves below all go to the time clock handler and return nothing.
     */
    @Override
    public void updateEmployee(Employee employee) {
        try {
            accuShiftData.updateEmployee(employee);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * One TimeDetail saved for the employee id; deleteEmployeeTime removes entries by their long
     * id.
     */
    @Override
    public void updateEmployeeTime(String employeeId, TimeDetail detail) {
        try {
            accuShiftData.updateEmployeeTime(employeeId, detail);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The replace flag is passed through with the list; what it changes is decided by the time
     * clock handler.
     */
    @Override
    public void updateEmployees(ArrayList employees, boolean replace) {
        try {
            accuShiftData.updateEmployees(employees, replace);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The flex group and flex group detail saves return the store's own boolean.
     */
    @Override
    public boolean updateFlexGroup(FlexGroup group) {
        try {
            return localData.updateFlexGroup(group);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateFlexGroupDetail(FlexGroupDetail detail) {
        try {
            return localData.updateFlexGroupDetail(detail);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Builds its true after the store call, unlike the flex group saves above.
     */
    @Override
    public boolean updateFoodStampTypes(POSDataContainer types) {
        try {
            localData.updateFoodStampTypes(types);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Saves the gratuity setup read by getGratuitySetup.
     */
    @Override
    public boolean updateGratuitySetup(GratuitySetup setup) {
        try {
            localData.updateGratuitySetup(setup);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Two overloads: this one adds an error flag, and the one below calls the store's two-argument
     * form.
     */
    @Override
    public void updateHostSyncStatus(String status, boolean active, boolean error) {
        try {
            localData.updateHostSyncStatus(status, active, error);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public void updateHostSyncStatus(String status, boolean active) {
        try {
            localData.updateHostSyncStatus(status, active);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Void write of the image sync status text and active flag.
     */
    @Override
    public void updateImageSyncStatus(String status, boolean active) {
        try {
            localData.updateImageSyncStatus(status, active);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Item attributes, barcode template name and item categories below each return the store's own
     * boolean.
     */
    @Override
    public boolean updateItemAttributes(POSDataContainer attributes) {
        try {
            return localData.updateItemAttributes(attributes);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateItemBarcodeTemplateName(Item item) {
        try {
            return localData.updateItemBarcodeTemplateName(item);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateItemCategories(POSDataContainer categories) {
        try {
            return localData.updateItemCategories(categories);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void status update for one line of one order; the line is named by its number within the
     * order.
     */
    @Override
    public void updateLineItemProcessStatus(int orderId, int lineNumber, String status) {
        try {
            localData.updateLineItemProcessStatus(orderId, lineNumber, status);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The live accounting and cloud timestamp updates each take an order id and a Timestamp and
     * return nothing.
     */
    @Override
    public void updateLiveAccountingTimeStamp(int orderId, Timestamp timeStamp) {
        try {
            localData.updateLiveAccountingTimeStamp(orderId, timeStamp);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Returns the store's boolean for the points program, while updateLoyaltyProgram below builds
     * its own true.
     */
    @Override
    public boolean updateLoyaltyPointsProgram(LoyaltyPointsProgram program) {
        try {
            return localData.updateLoyaltyPointsProgram(program);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateLoyaltyProgram(LoyaltyProg program) {
        try {
            localData.updateLoyaltyProgram(program);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Builds its true after the store call; saveNewMenuKey is the call that returns an id.
     */
    @Override
    public boolean updateMenuKey(MenuKey menuKey) {
        try {
            localData.updateMenuKey(menuKey);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public void updateOrderCloudTimeStamp(int orderId, Timestamp timeStamp) {
        try {
            localData.updateOrderCloudTimeStamp(orderId, timeStamp);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * status, message and order id go through unchanged.
     */
    @Override
    public void updateOrderProcessStatus(int orderId, int status, String message) {
        try {
            localData.updateOrderProcessStatus(orderId, status, message);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Void store call for one order id.
     */
    @Override
    public void updateOrderRemoteDisplay(int orderId) {
        try {
            localData.updateOrderRemoteDisplay(orderId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The Hashtable of stations is passed as it is; nothing here reads it.
     */
    @Override
    public void updatePOSStations(Hashtable stations) {
        try {
            localData.updatePOSStations(stations);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * A single String of names to the time clock, while savePayTypes takes a String array.
     */
    @Override
    public void updatePayTypeNames(String payTypeNames) {
        try {
            accuShiftData.updatePayTypeNames(payTypeNames);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The store's int for the session, or 0 after a failure.
     */
    @Override
    public int updatePriceChangeSession(PriceChangeSession session) {
        try {
            return localData.updatePriceChangeSession(session);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Saves the pricing setup read by getPricingSetup and answers true on a normal return.
     */
    @Override
    public boolean updatePricingSetup(PricingSetup setup) {
        try {
            localData.updatePricingSetup(setup);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Void save of one product line.
     */
    @Override
    public void updateProductLine(ProductLine productLine) {
        try {
            localData.updateProductLine(productLine);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Returns the store's boolean for one qualifying quantity type.
     */
    @Override
    public boolean updateQualifyingQtyType(QualifyingQtyType type) {
        try {
            return localData.updateQualifyingQtyType(type);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Saves the receipt print settings and answers true on a normal return.
     */
    @Override
    public boolean updateReceiptPrintSetup(ReceiptPrintSetup setup) {
        try {
            localData.updateReceiptPrintSetup(setup);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The store's int for the receiving session, or 0 after a failure.
     */
    @Override
    public int updateReceivingSession(ReceivingSession session) {
        try {
            return localData.updateReceivingSession(session);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * Void save of one ServerLocation; deleteRegionalServer removes one by String id.
     */
    @Override
    public void updateRegionalServer(ServerLocation server) {
        try {
            localData.updateRegionalServer(server);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * isNew is passed with the display, so the store decides whether this is an insert or an
     * update.
     */
    @Override
    public boolean updateRemoteDisplay(DisplayPrinter display, boolean isNew) {
        try {
            return localData.updateRemoteDisplay(display, isNew);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's boolean for the whole displays container.
     */
    @Override
    public boolean updateRemoteDisplays(POSDataContainer displays) {
        try {
            return localData.updateRemoteDisplays(displays);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * No arguments and no answer; a failure shows only through raiseException.
     */
    @Override
    public void updateResetsSentToAccounting() {
        try {
            localData.updateResetsSentToAccounting();
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Returns the store's boolean for the sale price, while deleteSalePrice builds its own true.
     */
    @Override
    public boolean updateSalePrice(SalePrice salePrice) {
        try {
            return localData.updateSalePrice(salePrice);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The store's boolean for the new serial number, or false after a failure.
     */
    @Override
    public boolean updateSerialNumber(String serialNumber) {
        try {
            return localData.updateSerialNumber(serialNumber);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Schedule and sync control saves both take a SyncControl and return nothing.
     */
    @Override
    public void updateServerSyncSchedule(SyncControl control) {
        try {
            localData.updateServerSyncSchedule(control);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public void updateSyncControl(SyncControl control) {
        try {
            localData.updateSyncControl(control);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The Vector of items is passed through as it is.
     */
    @Override
    public void updateSyncedItemsLastChanged(Vector items) {
        try {
            localData.updateSyncedItemsLastChanged(items);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Saves the tables container and answers true on a normal return.
     */
    @Override
    public boolean updateTables(POSDataContainer tables) {
        try {
            localData.updateTables(tables);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Tax authority and tax code saves build their true after the store call returns.
     */
    @Override
    public boolean updateTaxAuthority(TaxAuthority taxAuthority) {
        try {
            localData.updateTaxAuthority(taxAuthority);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateTaxCode(TaxCode taxCode) {
        try {
            localData.updateTaxCode(taxCode);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Saves in the store, then passes null to setTenderCodesList, the same order as
     * deleteTenderCode.
     */
    @Override
    public boolean updateTenderCode(TenderCode tenderCode) {
        try {
            localData.updateTenderCode(tenderCode);
            setTenderCodesList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Saves in the store, then passes null to setTillsList; a failed save skips the reset and
     * gives false.
     */
    @Override
    public boolean updateTill(Till till) {
        try {
            localData.updateTill(till);
            setTillsList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's boolean, while deleteUnitOfMeasure builds its own true.
     */
    @Override
    public boolean updateUnitOfMeasure(UnitOfMeasure unitOfMeasure) {
        try {
            return localData.updateUnitOfMeasure(unitOfMeasure);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean updateUserGroups(POSDataContainer groups) {
        try {
            localData.updateUserGroups(groups);
            // The users carry their group's access: the kept user list is read again.
            setUserList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Returns the store's boolean for the user id and codes; no list is reset, unlike updateUsers.
     */
    @Override
    public boolean updateUserSecureCodes(String userId, UserSecureCodes codes) {
        try {
            return localData.updateUserSecureCodes(userId, codes);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * After the store save, null goes to setUserList, as in updateUserGroups; a failed save skips
     * both the reset and the true.
     */
    @Override
    public boolean updateUsers(POSDataContainer users) {
        try {
            localData.updateUsers(users);
            setUserList(null);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * oldRate and newRate are passed in that order; swapping them would ask the store for the
     * reverse change.
     */
    @Override
    public void updateVatIncludedItemPrices(String taxCode, double oldRate, double newRate) {
        try {
            localData.updateVatIncludedItemPrices(taxCode, oldRate, newRate);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Saves the VAT records container and answers true on a normal return.
     */
    @Override
    public boolean updateVatRecords(POSDataContainer records) {
        try {
            localData.updateVatRecords(records);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * The store's int for the till and data text, or 0 after a failure, the same value as a store
     * answer of 0.
     */
    @Override
    public int updateZOutData(String till, String data) {
        try {
            return localData.updateZOutData(till, data);
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }
}
