/*
 * Defines the permission catalogue: a display string for each permission, four name lists and a
 * table of access bits, plus a small holder that pairs one permission's number and name with a
 * selection flag. The name lists and securityAccessValue are read together by index, so entry i of
 * any list names the permission whose bit is securityAccessValue[i]. Each of the four lists holds
 * 52 entries, with the same constants in the same order. The CF and FR lists use different strings
 * at indexes 1 and 17. Inserting an entry in the middle of one list shifts every later name
 * against its bit, so the lists and the bit table have to change together.
 */
package QuasaLix;

/**
 * One instance describes one permission row and its own selection state. The static tables below
 * are shared by every instance and by the rest of the program. Only the single-bit and string
 * constants are final, so any code can edit or replace the lists at run time.
 */
public class SecurityName {
    /**
     * This field is a long, which is wide enough for every securityAccessValue entry; the largest
     * entry, 0x20000000000000 at index 51, is 2^53 and would not fit in an int.
     */
    public long securityNumber;
    public String permissionName;
    /**
     * There is no setter, so after construction this flag changes only through direct writes to
     * the field.
     */
    public boolean selectedFlag;

    /**
     * Equals 2^35 (0x800000000). That is the value securityAccessValue holds at index 33, where
     * every list has IDS_ACCUSHIFT_MGMT, so the two must move together if either one changes.
     */
    public static final long ACCESS_ACCUSHIFT_MGMT = 34359738368L;

    /**
     * Display text for each permission. The lists below refer to these constants, so editing one
     * string changes that entry in every list that uses it.
     */
    public static final String IDS_X = "Read Cash Tills";
    public static final String IDS_Z = "Reset Cash Tills";
    public static final String IDS_ADJUST_INVENTORY = "Adjust Inventory";
    public static final String IDS_RECEIVE_INVENTORY = "Receive Inventory";
    public static final String IDS_ACCUSHIFT_MGMT = "AccuShift Management";
    public static final String IDS_ALLOW_SPLITTING_CHECKS = "Allow Splitting Checks";
    public static final String IDS_MODIFY_CUSTOMERS = "Change Customer Information";
    public static final String IDS_REPRINT_RECEIPTS = "Reprint Receipts";
    public static final String IDS_TENDER_CASH = "Tender Cash";

    public static final String IDS_CHANGE_PRICE = "Change Prices";
    /**
     * Used only by the CF and FR lists, at index 17 in place of IDS_CHANGE_PRICE. Those lists
     * therefore show a different label for the same access bit, 0x80000.
     */
    public static final String IDS_CHANGE_PRICE_CF = "Modifiez un Prix";

    public static final String IDS_USERS = "Add/Edit Users";
    public static final String IDS_GROUPS = "Add/Edit User Groups";
    public static final String IDS_TAXES = "Add/Edit Taxing Authorities";
    public static final String IDS_EXPORT = "Export Files";
    public static final String IDS_IMPORT = "Import Files";
    public static final String IDS_TILLS = "Add/Edit Cash Tills";
    public static final String IDS_CLEAR_FILES = "Clear Data Files";
    public static final String IDS_CLEAR = "Clear Cash Tills";
    public static final String IDS_SALE = "Make Sales";
    public static final String IDS_VOID = "Make Voids";

    /**
     * Used only by the CF and FR lists, at index 1 in place of IDS_VOID; the access bit at that
     * index is 0x2.
     */
    public static final String IDS_VOID_CF = "Annulez une Transaction";

    public static final String IDS_RETURN = "Make Returns";
    public static final String IDS_REFUND = "Make Refund";

    public static final String IDS_DELETE_TENDER_CODE = "Delete Tender Code";
    public static final String IDS_MANAGE = "Manage";
    public static final String IDS_SETTINGS = "Change System Settings";
    public static final String IDS_ADD_REMOVE_TAX = "Add/Remove Tax";

    public static final String IDS_MODIFY_ITEMS = "Change Items";
    public static final String IDS_NO_CANCEL_CURRENT_LINE = "Cancel/Void Current Line";
    public static final String IDS_NO_CHANGE_QTY = "Change Line Quantity";
    public static final String IDS_CANCEL_CURRENT_SALE = "Cancel Current Sale";
    public static final String IDS_QUIT = "Exit Point of Sale Program";

    public static final String IDS_ADD_DEL_ITEMS = "Add/Delete Items";
    public static final String IDS_ADD_NEW_CUSTOMER = "Add New Customer";

    public static final String IDS_SETTLE = "Settle (Close) Credit Card Batches";
    public static final String IDS_NOSALE = "No Sale";
    public static final String IDS_COMPS = "Food Service Comps";
    public static final String IDS_REOPEN = "Reopen closed sales";
    public static final String IDS_CANCEL_SALE = "Cancel sales";
    public static final String IDS_TILL_INUSE = "Log in till in use";
    public static final String IDS_LOAD_ALL_ORDERS = "Load All Orders";
    public static final String IDS_CHANGE_SERVER = "Change Server";
    public static final String IDS_Z_CURRENT_TILL = "Reset Current Till";
    public static final String IDS_CARDS_SETUP = "Cards/Merchant Setup";

    public static final String IDS_OVERRIDE_CREDIT_LIMIT  = "Override Credit Limit";

    public static final String IDS_EDIT_REOPENED_ORDER = "Edit Reopened Orders";

    public static final String IDS_CHANGE_SALES_REP = "Change Sales Rep";

    public static final String IDS_OVERRIDE_FORCE_GUEST_COUNT = "Override Required Guest Count";

    public static final String IDS_CHANGE_CONVERSION_RATE = "Change Currency Conversion Rate";

    public static final String IDS_CHANGE_ITEM_DESCRIPTIONS = "Change Item Descriptions";
    public static final String IDS_LORMEREX_DASHBOARD = "LormeRex Dashboard";
    public static final String IDS_CLOUD_REPORTING = "Cloud Reporting";

    public static final String IDS_BYPASS_OPENBY = "Bypass OpenBy";
    public static final String IDS_ZENVEREL_HOST_SETUP = "ZenveRel Host Setup";

    /**
     * The default list has 52 entries, one for each securityAccessValue entry. The bit table skips
     * 0x80 and 0x20000, so index and bit position drift apart: index 0 (IDS_SALE) pairs with 0x1,
     * index 7 (IDS_USERS) with 0x100, and index 16 (IDS_QUIT) with 0x40000.
     */
    public static String[] securityNames = { IDS_SALE,
            IDS_VOID,
            IDS_RETURN,
            IDS_MANAGE,
            IDS_X,
            IDS_Z,
            IDS_SETTINGS,
            IDS_USERS,
            IDS_GROUPS,
            IDS_TAXES,
            IDS_IMPORT,
            IDS_EXPORT,
            IDS_TILLS,
            IDS_CLEAR,
            IDS_CLEAR_FILES,
            IDS_MODIFY_ITEMS,
            IDS_QUIT,
            IDS_CHANGE_PRICE,
            IDS_ADD_DEL_ITEMS,
            IDS_MODIFY_CUSTOMERS,
            IDS_SETTLE,
            IDS_NOSALE,
            IDS_COMPS,
            IDS_REOPEN,
            IDS_CANCEL_SALE,
            IDS_TILL_INUSE,
            IDS_LOAD_ALL_ORDERS,
            IDS_CHANGE_SERVER,
            IDS_Z_CURRENT_TILL,
            IDS_REFUND,
            IDS_CARDS_SETUP,
            IDS_ADJUST_INVENTORY,
            IDS_RECEIVE_INVENTORY,
            IDS_ACCUSHIFT_MGMT,
            IDS_OVERRIDE_CREDIT_LIMIT,
            IDS_EDIT_REOPENED_ORDER,
            IDS_OVERRIDE_FORCE_GUEST_COUNT,
            IDS_CHANGE_CONVERSION_RATE,
            IDS_CHANGE_ITEM_DESCRIPTIONS,
            IDS_ALLOW_SPLITTING_CHECKS,
            IDS_LORMEREX_DASHBOARD,
            IDS_ADD_REMOVE_TAX,
            IDS_CLOUD_REPORTING,
            IDS_NO_CANCEL_CURRENT_LINE,
            IDS_NO_CHANGE_QTY,
            IDS_DELETE_TENDER_CODE,
            IDS_CANCEL_CURRENT_SALE,
            IDS_ADD_NEW_CUSTOMER,
            IDS_BYPASS_OPENBY,
            IDS_ZENVEREL_HOST_SETUP,
            IDS_REPRINT_RECEIPTS,
            IDS_TENDER_CASH
    };

    /**
     * Same order and length as securityNames. Only indexes 1 and 17 differ, holding IDS_VOID_CF
     * and IDS_CHANGE_PRICE_CF, so a lookup by index into securityAccessValue gives the same bit as
     * the default list does.
     */
    public static String[] securityNames_CF = { IDS_SALE,
            IDS_VOID_CF,
            IDS_RETURN,
            IDS_MANAGE,
            IDS_X,
            IDS_Z,
            IDS_SETTINGS,
            IDS_USERS,
            IDS_GROUPS,
            IDS_TAXES,
            IDS_IMPORT,
            IDS_EXPORT,
            IDS_TILLS,
            IDS_CLEAR,
            IDS_CLEAR_FILES,
            IDS_MODIFY_ITEMS,
            IDS_QUIT,
            IDS_CHANGE_PRICE_CF,
            IDS_ADD_DEL_ITEMS,
            IDS_MODIFY_CUSTOMERS,
            IDS_SETTLE,
            IDS_NOSALE,
            IDS_COMPS,
            IDS_REOPEN,
            IDS_CANCEL_SALE,
            IDS_TILL_INUSE,
            IDS_LOAD_ALL_ORDERS,
            IDS_CHANGE_SERVER,
            IDS_Z_CURRENT_TILL,
            IDS_REFUND,
            IDS_CARDS_SETUP,
            IDS_ADJUST_INVENTORY,
            IDS_RECEIVE_INVENTORY,
            IDS_ACCUSHIFT_MGMT,
            IDS_OVERRIDE_CREDIT_LIMIT,
            IDS_EDIT_REOPENED_ORDER,
            IDS_OVERRIDE_FORCE_GUEST_COUNT,
            IDS_CHANGE_CONVERSION_RATE,
            IDS_CHANGE_ITEM_DESCRIPTIONS,
            IDS_ALLOW_SPLITTING_CHECKS,
            IDS_LORMEREX_DASHBOARD,
            IDS_ADD_REMOVE_TAX,
            IDS_CLOUD_REPORTING,
            IDS_NO_CANCEL_CURRENT_LINE,
            IDS_NO_CHANGE_QTY,
            IDS_DELETE_TENDER_CODE,
            IDS_CANCEL_CURRENT_SALE,
            IDS_ADD_NEW_CUSTOMER,
            IDS_BYPASS_OPENBY,
            IDS_ZENVEREL_HOST_SETUP,
            IDS_REPRINT_RECEIPTS,
            IDS_TENDER_CASH
    };

    /**
     * Matches securityNames_CF entry for entry, including the two different strings at indexes 1
     * and 17.
     */
    public static String[] securityNames_FR = { IDS_SALE,
            IDS_VOID_CF,
            IDS_RETURN,
            IDS_MANAGE,
            IDS_X,
            IDS_Z,
            IDS_SETTINGS,
            IDS_USERS,
            IDS_GROUPS,
            IDS_TAXES,
            IDS_IMPORT,
            IDS_EXPORT,
            IDS_TILLS,
            IDS_CLEAR,
            IDS_CLEAR_FILES,
            IDS_MODIFY_ITEMS,
            IDS_QUIT,
            IDS_CHANGE_PRICE_CF,
            IDS_ADD_DEL_ITEMS,
            IDS_MODIFY_CUSTOMERS,
            IDS_SETTLE,
            IDS_NOSALE,
            IDS_COMPS,
            IDS_REOPEN,
            IDS_CANCEL_SALE,
            IDS_TILL_INUSE,
            IDS_LOAD_ALL_ORDERS,
            IDS_CHANGE_SERVER,
            IDS_Z_CURRENT_TILL,
            IDS_REFUND,
            IDS_CARDS_SETUP,
            IDS_ADJUST_INVENTORY,
            IDS_RECEIVE_INVENTORY,
            IDS_ACCUSHIFT_MGMT,
            IDS_OVERRIDE_CREDIT_LIMIT,
            IDS_EDIT_REOPENED_ORDER,
            IDS_OVERRIDE_FORCE_GUEST_COUNT,
            IDS_CHANGE_CONVERSION_RATE,
            IDS_CHANGE_ITEM_DESCRIPTIONS,
            IDS_ALLOW_SPLITTING_CHECKS,
            IDS_LORMEREX_DASHBOARD,
            IDS_ADD_REMOVE_TAX,
            IDS_CLOUD_REPORTING,
            IDS_NO_CANCEL_CURRENT_LINE,
            IDS_NO_CHANGE_QTY,
            IDS_DELETE_TENDER_CODE,
            IDS_CANCEL_CURRENT_SALE,
            IDS_ADD_NEW_CUSTOMER,
            IDS_BYPASS_OPENBY,
            IDS_ZENVEREL_HOST_SETUP,
            IDS_REPRINT_RECEIPTS,
            IDS_TENDER_CASH
    };

    /**
     * Matches securityNames entry for entry, with the same 52 constants in the same order.
     */
    public static String[] securityNames_IL = {
            IDS_SALE,
            IDS_VOID,
            IDS_RETURN,
            IDS_MANAGE,
            IDS_X,
            IDS_Z,
            IDS_SETTINGS,
            IDS_USERS,
            IDS_GROUPS,
            IDS_TAXES,
            IDS_IMPORT,
            IDS_EXPORT,
            IDS_TILLS,
            IDS_CLEAR,
            IDS_CLEAR_FILES,
            IDS_MODIFY_ITEMS,
            IDS_QUIT,
            IDS_CHANGE_PRICE,
            IDS_ADD_DEL_ITEMS,
            IDS_MODIFY_CUSTOMERS,
            IDS_SETTLE,
            IDS_NOSALE,
            IDS_COMPS,
            IDS_REOPEN,
            IDS_CANCEL_SALE,
            IDS_TILL_INUSE,
            IDS_LOAD_ALL_ORDERS,
            IDS_CHANGE_SERVER,
            IDS_Z_CURRENT_TILL,
            IDS_REFUND,
            IDS_CARDS_SETUP,
            IDS_ADJUST_INVENTORY,
            IDS_RECEIVE_INVENTORY,
            IDS_ACCUSHIFT_MGMT,
            IDS_OVERRIDE_CREDIT_LIMIT,
            IDS_EDIT_REOPENED_ORDER,
            IDS_OVERRIDE_FORCE_GUEST_COUNT,
            IDS_CHANGE_CONVERSION_RATE,
            IDS_CHANGE_ITEM_DESCRIPTIONS,
            IDS_ALLOW_SPLITTING_CHECKS,
            IDS_LORMEREX_DASHBOARD,
            IDS_ADD_REMOVE_TAX,
            IDS_CLOUD_REPORTING,
            IDS_NO_CANCEL_CURRENT_LINE,
            IDS_NO_CHANGE_QTY,
            IDS_DELETE_TENDER_CODE,
            IDS_CANCEL_CURRENT_SALE,
            IDS_ADD_NEW_CUSTOMER,
            IDS_BYPASS_OPENBY,
            IDS_ZENVEREL_HOST_SETUP,
            IDS_REPRINT_RECEIPTS,
            IDS_TENDER_CASH
    };

    // Access bit for each entry of the security name lists, by index
    public static long[] securityAccessValue = {
            0x00000001L, 0x00000002L, 0x00000004L, 0x00000008L, 0x00000010L, 0x00000020L, 0x00000040L,
            0x00000100L, 0x00000200L, 0x00000400L, 0x00000800L, 0x00001000L, 0x00002000L, 0x00004000L, 0x00008000L, 0x00010000L, 0x00040000L, 0x00080000L, 0x00100000L, 0x00200000L, 0x00400000L, 0x00800000L, 0x01000000L,
            0x02000000L, 0x04000000L, 0x08000000L, 0x10000000L, 0x20000000L, 0x40000000L, 0x80000000L,
            0x100000000L, 0x200000000L, 0x400000000L, 0x800000000L, 0x1000000000L, 0x2000000000L, 0x4000000000L, 0x8000000000L,
            0x10000000000L, 0x20000000000L, 0x40000000000L, 0x80000000000L, 0x100000000000L, 0x200000000000L, 0x400000000000L, 0x800000000000L,
            0x1000000000000L, 0x2000000000000L, 0x4000000000000L, 0x8000000000000L, 0x10000000000000L,
            0x20000000000000L};

    /**
     * Stores the three arguments unchanged. It does not check that securityNumber is one of the
     * securityAccessValue bits or that permissionName appears in any list, and a null name is kept
     * as null.
     */
    public SecurityName(long securityNumber, String permissionName, boolean selectedFlag ) {
        this.securityNumber = securityNumber;
        this.permissionName = permissionName;
        this.selectedFlag = selectedFlag;
    }


    /**
     * Returns the stored name as it is, which is null if the constructor was given null.
     */
    public String getPermissionName(){
        return this.permissionName;
    }
}
