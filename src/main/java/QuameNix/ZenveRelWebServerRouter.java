/*
 * Dispatches web-server request paths to controller actions in two independent ways. A per-router
 * table maps each lowercased path to a Route, which pairs a controller class in the Controllers
 * package with a method name. hasRoute consults that table, and invokeRouteActionDynamically loads
 * the class by reflection, builds it and runs the named no-argument method. invokeRouteAction
 * ignores the table: it compares the lowercased path against literal strings and constructs the
 * matching controller directly. Each controller receives the server, core, client socket, path and
 * parameters through its constructor, and the access-token path alone is matched by prefix and
 * keeps its case.
 */
package QuameNix;

import MilaRa.ServerCore;

import QuameNix.Controllers.AccountingController;
import QuameNix.Controllers.AccuShiftController;
import QuameNix.Controllers.AlternativeTaxesController;
import QuameNix.Controllers.BackupRestoreController;
import QuameNix.Controllers.BarcodeController;
import QuameNix.Controllers.CardsMerchantSetupController;
import QuameNix.Controllers.ChoiceKeysController;
import QuameNix.Controllers.CompReasonsController;
import QuameNix.Controllers.CompanyInfoController;
import QuameNix.Controllers.CourseNamesController;
import QuameNix.Controllers.CustomersController;
import QuameNix.Controllers.DeliScaleController;
import QuameNix.Controllers.DiscountReasonsController;
import QuameNix.Controllers.EConduitTerminalController;
import QuameNix.Controllers.EmailReportController;
import QuameNix.Controllers.EmailSupportController;
import QuameNix.Controllers.EmployeeController;
import QuameNix.Controllers.FlexGroupsController;
import QuameNix.Controllers.FollowOnController;
import QuameNix.Controllers.GroupItemsController;
import QuameNix.Controllers.HomeController;
import QuameNix.Controllers.ILAuditDataController;
import QuameNix.Controllers.ILTaxAuthController;
import QuameNix.Controllers.ImportExportDataController;
import QuameNix.Controllers.InventoryController;
import QuameNix.Controllers.ItemAttributesController;
import QuameNix.Controllers.ItemsController;
import QuameNix.Controllers.LoginController;
import QuameNix.Controllers.MenuKeysController;
import QuameNix.Controllers.NoPartialQuantityController;
import QuameNix.Controllers.OperatorMessageController;
import QuameNix.Controllers.POSStationsController;
import QuameNix.Controllers.POSUsersController;
import QuameNix.Controllers.PriceLevelTimesController;
import QuameNix.Controllers.ProductLinesController;
import QuameNix.Controllers.QBOController;
import QuameNix.Controllers.ReceiptSettingsController;
import QuameNix.Controllers.RecipeController;
import QuameNix.Controllers.RemoteDisplayController;
import QuameNix.Controllers.ReportCloudController;
import QuameNix.Controllers.ReportsController;
import QuameNix.Controllers.RoomsTablesController;
import QuameNix.Controllers.SalePriceController;
import QuameNix.Controllers.SalesTaxesController;
import QuameNix.Controllers.ServerConfigurationController;
import QuameNix.Controllers.ServerInfoController;
import QuameNix.Controllers.SetupController;
import QuameNix.Controllers.SnapEBTController;
import QuameNix.Controllers.TenderTypesController;
import QuameNix.Controllers.TillsController;
import QuameNix.Controllers.TriPOSTerminalController;
import QuameNix.Controllers.UnitsOfMeasureController;
import QuameNix.Controllers.UserGroupsController;
import QuameNix.Controllers.VatTaxController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Each router owns its own route table, filled when the router is constructed, and after that its
 * methods only read it. The table and the literal comparisons in invokeRouteAction are kept apart,
 * so a path or action changed in one is not picked up by the other.
 */
public class ZenveRelWebServerRouter
{

    /**
     * Filled by an instance initializer inside an anonymous HashMap subclass, which runs once for
     * each router created. Keys must be written in lowercase, because both lookups lowercase the
     * incoming path first, so a key with a capital letter could never be found. If the same key is
     * put twice, HashMap keeps the value from the later put.
     */
    private final HashMap<String, Route> routes = new HashMap<String, Route>()
    {{
        // Each Route holds a controller class name, resolved inside the Controllers package, and a
        // method name. The name is matched exactly against the controller's declared methods that
        // take no parameters.
        put("/data/log-in", new Route("LoginController", "validatePassword"));
        // Keys are whole paths with no query string. A request path that still carries something
        // like '?a=1' matches no entry here. The access-token path is the one exception, because
        // hasRoute cuts it down before the lookup.
        put("/data/log-out", new Route("LoginController", "logout"));
        put("/data/check-token", new Route("LoginController", "isSessionValid"));
        put("/data/check-access", new Route("LoginController", "checkAccess"));
        // Controller names are resolved only when a request arrives, not when this table is built.
        // If no such class exists in QuameNix.Controllers, the request fails with the reflection
        // exception that invokeRouteActionDynamically rethrows. The same happens if the class has
        // no public constructor taking exactly the server, core, socket, path string and
        // Hashtable.
        put("/data/get-user-groups", new Route("UserGroupsController", "getUserGroups"));
        put("/data/update-user-group", new Route("UserGroupsController", "saveUserGroup"));
        put("/data/delete-user-group", new Route("UserGroupsController", "deleteUserGroup"));
        // Several paths can name the same controller class. Even so, each request builds a fresh
        // instance, so a controller object from one request is never reused for another.
        put("/data/get-product-lines", new Route("ProductLinesController", "getProductLines"));
        put("/data/delete-product-line", new Route("ProductLinesController", "deleteProductLine"));
        put("/data/update-product-line", new Route("ProductLinesController", "updateProductLine"));
        put("/data/get-menu-props", new Route("ProductLinesController", "getMenuProps"));
        // The method must be declared in the named class itself, because the lookup uses
        // getDeclaredMethods, which leaves out inherited methods. It may be private or
        // package-private, since setAccessible is called before it is invoked.
        put("/data/get-pos-users", new Route("POSUsersController", "getPosUsers"));
        put("/data/save-pos-user", new Route("POSUsersController", "savePosUser"));
        put("/data/delete-pos-user", new Route("POSUsersController", "deleteUser"));
        put("/data/get-tills", new Route("POSUsersController", "getTills"));
        put("/data/email-rest-passcode", new Route("POSUsersController", "emailRestPasscode"));
        put("/data/reset-password", new Route("POSUsersController", "resetPassword"));
        put("/data/validate-passcode", new Route("POSUsersController", "validatePasscode"));
        // These strings are not checked by the compiler. If a ReportsController method is renamed
        // without changing its entry here, hasRoute still finds the path, but the dispatcher then
        // finds no declared method with the old name and runs nothing.
        put("/data/get-sequences", new Route("ReportsController", "getSequences"));
        put("/data/get-all-sequences", new Route("ReportsController", "getAllSequences"));
        put("/data/get-reset-reports", new Route("ReportsController", "getResetReports"));
        put("/data/get-items-by-search-term", new Route("ReportsController", "getItemsBySearchTerm"));
        put("/data/get-users-by-search-term", new Route("ReportsController", "getUsersBySearchTerm"));
        put("/data/get-employees-by-search-term", new Route("ReportsController", "getEmployeesBySearchTerm"));
        put("/data/get-customers-by-search-term", new Route("ReportsController", "getCustomersBySearchTerm"));
        put("/data/get-item-types-by-search-term", new Route("ReportsController", "getItemTypesBySearchTerm"));
        put("/data/get-item-categories-by-search-term", new Route("ReportsController", "getItemCategoriesBySearchTerm"));
        put("/data/get-customer-types-by-search-term", new Route("ReportsController", "getCustomerTypesBySearchTerm"));
        put("/data/get-orders-with-signatures", new Route("ReportsController", "getOrdersWithSignatures"));
        put("/data/get-signature-by-tender-id", new Route("ReportsController", "getSignatureByTenderId"));
        put("/data/get-adjustment-sessions-by-search-term", new Route("ReportsController", "getAdjustmentSessionBySearchTerm"));
        // A path's wording and its method name need not correspond; only the method string has to
        // match a declaration exactly, including case. For example, 'generateTransactionReport'
        // would not reach generateTransactionReportWithFilters, because matching is by the whole
        // name.
        put("/data/generate-transaction-report", new Route("ReportsController", "generateTransactionReportWithFilters"));
        put("/data/generate-reset-report", new Route("ReportsController", "generateResetReport"));
        put("/data/generate-signature-receipt-report", new Route("ReportsController", "generateSignatureReceiptReport"));
        put("/data/generate-all-transactions-report", new Route("ReportsController", "generateAllTransactionsReport"));
        put("/data/generate-z-out-summary-report", new Route("ReportsController", "generateZOutSummaryReport"));
        put("/data/generate-z-out-cloud-summary-report", new Route("ReportsController", "generateZOutCloudSummaryReport"));
        put("/data/generate-all-transactions-report", new Route("ReportsController", "generateAllTransactionsReport"));
        put("/data/generate-transactions-with-voids-report", new Route("ReportsController", "generateTransactionsWithVoidsReport"));
        put("/data/generate-cancelled-transactions-report", new Route("ReportsController", "generateCancelledTransactionsReport"));
        put("/data/generate-transactions-with-discounts-report", new Route("ReportsController", "generateTransactionsWithDiscountsReport"));
        put("/data/generate-credit-card-transactions-report", new Route("ReportsController", "generateCreditCardTransactionsReport"));
        put("/data/generate-transactions-by-customer-report", new Route("ReportsController", "generateTransactionsByCustomerReport"));
        put("/data/generate-accounts-receivable-transactions-report", new Route("ReportsController", "generateAccountsReceivableTransactionsReport"));
        put("/data/generate-sales-by-item-summary-report", new Route("ReportsController", "generateSalesByItemSummaryReport"));
        put("/data/generate-gross-margin-report", new Route("ReportsController", "generateGrossMarginReport"));
        put("/data/generate-sales-by-type-report", new Route("ReportsController", "generateSalesByTypeReport"));
        put("/data/generate-sales-by-hour-report", new Route("ReportsController", "generateSalesByHourReport"));
        put("/data/generate-sales-by-hour-per-day-report", new Route("ReportsController", "generateSalesByHourPerDayReport"));
        put("/data/generate-sales-by-type-and-hour-report", new Route("ReportsController", "generateSalesByTypeAndHourReport"));
        put("/data/generate-sales-top-10-items-by-hour-report", new Route("ReportsController", "generateSalesTop10ItemsByHourReport"));
        put("/data/generate-employee-hour-report", new Route("ReportsController", "generateEmployeeHourReport"));
        put("/data/generate-sales-by-user-report", new Route("ReportsController", "generateSalesByUserReport"));
        put("/data/generate-sales-by-user-and-type-report", new Route("ReportsController", "generateSalesByUserAndTypeReport"));
        put("/data/generate-sales-server-summary-report", new Route("ReportsController", "generateSalesServerSummaryReport"));
        put("/data/generate-sales-driver-summary-report", new Route("ReportsController", "generateSalesDriverSummaryReport"));
        put("/data/generate-sales-by-customer-summary-report", new Route("ReportsController", "generateSalesByCustomerSummaryReport"));
        put("/data/generate-sales-by-customer-detailed-report", new Route("ReportsController", "generateSalesByCustomerDetailedReport"));
        put("/data/generate-sales-by-item-category-report", new Route("ReportsController", "generateSalesByItemCategoryReport"));
        put("/data/generate-sales-by-customer-type-report", new Route("ReportsController", "generateSalesByCustomerTypeReport"));
        put("/data/generate-customers-list-report", new Route("ReportsController", "generateCustomersListReport"));
        put("/data/generate-active-sale-prices-list-report", new Route("ReportsController", "generateActiveSalePricesListReport"));
        put("/data/generate-loyalty-program-list-report", new Route("ReportsController", "generateLoyaltyProgramListReport"));
        put("/data/generate-items-list-report", new Route("ReportsController", "generateItemsListReport"));
        put("/data/generate-items-value-report", new Route("ReportsController", "generateItemsValueReport"));
        put("/data/generate-stock-items-report", new Route("ReportsController", "generateStockItemsReport"));
        put("/data/generate-inventory-counts-report", new Route("ReportsController", "generateInventoryCountsReport"));
        put("/data/generate-inventory-adjustments-report", new Route("ReportsController", "generateInventoryAdjustmentsReport"));
        put("/data/generate-inventory-transaction-report", new Route("ReportsController", "generateInventoryTransactionReport"));
        put("/data/generate-gratuity-report", new Route("ReportsController", "generateGratuityReport"));
        // This path ends in 'sales-tax-report' while its method is generateSaleTaxReport. The
        // path's spelling plays no part in finding the method, only the second string does.
        put("/data/generate-sales-tax-report", new Route("ReportsController", "generateSaleTaxReport"));
        put("/data/generate-customer-loyalty-report", new Route("ReportsController", "generateCustomerLoyaltyReport"));
        put("/data/generate-comps-by-reason-report", new Route("ReportsController", "generateTransactionsWithCompReasons"));
        put("/data/generate-discounts-summary-report", new Route("ReportsController", "generateDiscountsSummaryReport"));
        put("/data/generate-transactions-with-comp-by-user", new Route("ReportsController", "generateTransactionsWithCompByUser"));
        put("/data/generate-customer-statement-report", new Route("ReportsController", "generateCustomerStatementReport"));
        put("/data/generate-account-receivables-by-date-range-report", new Route("ReportsController", "generateAccountReceivablesByDateRangeReport"));
        put("/data/generate-z-out-periodic-report", new Route("ReportsController", "generateZoutPeriodicReport"));
        put("/data/generate-out-of-balance-transactions-report", new Route("ReportsController", "generateOutOfBalanceTransactionsReport"));
        put("/data/generate-checks-report", new Route("ReportsController", "generateChecksReport"));
        put("/data/generate-movein-report", new Route("ReportsController", "generateMoveinReport"));
        put("/data/cloud-report", new Route("ReportCloudController", "generateCloudReport"));
        put("/data/get-locations", new Route("ReportCloudController", "getCloudLocations"));
        // The '/data/' prefix is part of each key, so the caller must pass the path with that
        // prefix intact. 'get-server-info' on its own finds nothing, while '/data/get-server-info'
        // finds this entry.
        put("/data/get-server-info", new Route("ServerInfoController", "getServerInfo"));
        put("/data/get-system-settings", new Route("ServerInfoController", "getXMLSettings"));
        put("/data/save-system-settings", new Route("ServerInfoController", "saveXMLSettings"));
        // removeKey is also the method for the choice-key removal path further down. The two never
        // collide, because the method is looked up only in the class that each Route names.
        put("/data/get-menu-keys", new Route("MenuKeysController", "getMenuKeys"));
        put("/data/get-menu-pages", new Route("MenuKeysController", "getMenuPages"));
        put("/data/get-menu-key-sets", new Route("MenuKeysController", "getMenuKeySets"));
        put("/data/remove-menu-key", new Route("MenuKeysController", "removeKey"));
        put("/data/add-pos-key", new Route("MenuKeysController", "addMenuKey"));
        put("/data/rename-page", new Route("MenuKeysController", "renamePage"));
        put("/data/remove-menu-page", new Route("MenuKeysController", "removePage"));
        put("/data/edit-pos-key", new Route("MenuKeysController", "saveMenuKey"));
        put("/data/save-all-pos-keys", new Route("MenuKeysController", "saveAllMenuKeys"));
        put("/data/get-item-discounts", new Route("MenuKeysController", "getSaleDiscountItems"));
        // Each of these paths runs against a new HomeController built for that one request.
        // Whatever the action needs comes from the constructor arguments, that is, the socket, the
        // path and the parameters table, and not from any other part of the router.
        put("/data/get-sales-data", new Route("HomeController", "getSalesData"));
        put("/data/get-date-range-sales-data", new Route("HomeController", "getDateRangeSalesData"));
        put("/data/get-date-range-sales-cloud-data", new Route("HomeController", "getDateRangeSalesCloudData"));
        put("/data/get-date-range-sales-by-hour-cloud-data", new Route("HomeController", "getCloudSalesByHour"));
        put("/data/get-date-range-sales-by-item-cloud-data", new Route("HomeController", "getCloudSalesByItem"));
        put("/data/get-date-range-sales-data-by-till", new Route("HomeController", "getDateRangeSalesDataFromTill"));
        put("/data/get-comp-reason-data", new Route("HomeController", "compReasonData"));
        put("/data/get-reset-report-data", new Route("HomeController", "getResetReportData"));
        put("/data/get-sales-by-category-data", new Route("HomeController", "salesByCategoryData"));
        put("/data/get-sales-by-type-data", new Route("HomeController", "salesByTypeData"));
        put("/data/get-sales-by-user-data", new Route("HomeController", "salesByUserData"));
        put("/data/get-sales-by-customer-data", new Route("HomeController", "salesByCustomerData"));
        put("/data/get-gratuity-data", new Route("HomeController", "getGratuityData"));
        put("/data/get-x-out-report", new Route("HomeController", "getXOutReport"));
        put("/data/get-z-out-report", new Route("HomeController", "getZOutReport"));

        put("/data/get-master-z-report", new Route("HomeController", "getMasterZReport"));
        put("/data/check-till-in-use", new Route("HomeController", "checkTillInUse"));
        put("/data/check-tills-in-use", new Route("HomeController", "checkTillsInUse"));
        put("/data/check-open-orders", new Route("HomeController", "checkOpenOrders"));
        put("/data/clear-customers", new Route("HomeController", "deleteAllCustomers"));
        put("/data/clear-items", new Route("HomeController", "deleteAllItems"));
        put("/data/clear-sales", new Route("HomeController", "clearSales"));
        put("/data/get-lormerex-hash", new Route("HomeController", "getLormeRexHash"));
        put("/data/compact-repair-db", new Route("HomeController", "compactRepairDB"));
        put("/data/get-employee-hour-data", new Route("HomeController", "getEmployeeHourData"));
        // The audit-data path sits among the home entries but resolves to ILAuditDataController.
        // Where an entry sits in this initializer has no effect on lookup, because the map is
        // keyed by path alone.
        put("/data/create-audit-data", new Route("ILAuditDataController", "createFile"));
        put("/data/get-sequence-total-count", new Route("ReportsController", "getSequenceTotalCount"));
        put("/data/get-tax-codes", new Route("CompanyInfoController", "getTaxCodes"));
        put("/data/get-company-info",  new Route("CompanyInfoController", "getCompanyInfo"));
        put("/data/save-company-info", new Route("CompanyInfoController", "saveCompanyInfo"));
        put("/data/re-register", new Route("CompanyInfoController", "reRegister"));
        put("/data/upload-logo-image", new Route("CompanyInfoController", "uploadLogoImage"));
        put("/data/get-receipt-settings", new Route("ReceiptSettingsController", "getReceiptSettings"));
        put("/data/save-receipt-settings", new Route("ReceiptSettingsController", "saveReceiptSettings"));
        put("/data/get-tills-list", new Route("TillsController", "getTillsList"));
        put("/data/save-till", new Route("TillsController", "saveTill"));
        put("/data/delete-till", new Route("TillsController", "deleteTill"));
        put("/data/get-items-by-type", new Route("ItemsController", "getItemsByType"));
        put("/data/get-item-types", new Route("ItemsController", "getItemTypes"));
        put("/data/get-choice-groups", new Route("ItemsController", "getChoiceGroups"));
        put("/data/get-category", new Route("ItemsController", "getCategories"));
        put("/data/get-sales-accounts", new Route("ItemsController", "getSalesAccounts"));
        put("/data/get-vat-codes", new Route("ItemsController", "getVatCodes"));
        put("/data/get-items", new Route("ItemsController", "getItems"));
        put("/data/get-items-full", new Route("ItemsController", "getItemsFull"));
        put("/data/get-items-total-count", new Route("ItemsController", "getItemsTotalCount"));
        put("/data/get-items-type-count", new Route("ItemsController", "getItemsTypeCount"));
        put("/data/save-items", new Route("ItemsController", "saveItem"));
        put("/data/bulk-update-items", new Route("ItemsController", "bulkUpdateItems"));
        put("/data/check-if-item-exists", new Route("ItemsController", "checkIfItemExists"));
        put("/data/search-items", new Route("ItemsController", "searchItems"));
        put("/data/get-item-by-id", new Route("ItemsController", "getItemById"));
        put("/data/upload-item-image", new Route("ItemsController", "uploadItemImage"));
        put("/data/get-tender-types", new Route("TenderTypesController", "getTenderTypes"));
        put("/data/save-tender-type", new Route("TenderTypesController", "saveTenderType"));
        put("/data/delete-tender-type", new Route("TenderTypesController", "deleteTenderType"));
        put("/data/get-payment-types", new Route("TenderTypesController", "getPaymentTypes"));
        put("/data/get-customer-by-code", new Route("CustomersController", "getCustomerByCode"));
        put("/data/get-customers", new Route("CustomersController", "getCustomers"));
        put("/data/get-customer-discounts", new Route("CustomersController", "getCustomerDiscounts"));
        put("/data/save-customer", new Route("CustomersController", "saveCustomer"));
        put("/data/get-customer-terms", new Route("CustomersController", "getCustomerTerms"));
        put("/data/save-customer-terms", new Route("CustomersController", "saveCustomerTerm"));
        put("/data/get-saleprice", new Route("SalePriceController", "getSalePrice"));
        put("/data/delete-saleprice", new Route("SalePriceController", "deleteSalePrice"));
        put("/data/save-saleprice", new Route("SalePriceController", "saveSalePrice"));
        put("/data/get-qualifying-qty-types", new Route("SalePriceController", "getQualifyingQtyTypes"));
        put("/data/save-qualifying-qty-type", new Route("SalePriceController", "saveQualifyingQtyType"));
        put("/data/delete-qualifying-qty-type", new Route("SalePriceController", "deleteQualifyingQtyType"));
        put("/data/get-backup-list", new Route("BackupRestoreController", "getBackupList"));
        put("/data/backup-database", new Route("BackupRestoreController", "backupDatabase"));
        put("/data/restore-database", new Route("BackupRestoreController", "restoreDatabase"));
        put("/data/get-groupitems", new Route("GroupItemsController", "getGroupItems"));
        put("/data/save-groupitem", new Route("GroupItemsController", "saveGroupItem"));
        put("/data/delete-groupitem", new Route("GroupItemsController", "deleteGroupItem"));
        put("/data/delete-group-detailitem", new Route("GroupItemsController", "deleteDetailItem"));
        put("/data/get-vat-list", new Route("VatTaxController", "getVatList"));
        put("/data/save-vat-code", new Route("VatTaxController", "saveVatCode"));
        put("/data/delete-vat-code", new Route("VatTaxController", "deleteVatCode"));
        put("/data/get-card-setup", new Route("CardsMerchantSetupController", "getCardsSetup"));
        put("/data/save-card-setup", new Route("CardsMerchantSetupController", "saveCardsSetup"));
        put("/data/get-integration-setup", new Route("IntegrationsController", "getIntegrationSettings"));
        put("/data/save-integration-setup", new Route("IntegrationsController", "saveIntegrationSettings"));
        // Both 'create' session paths point to methods whose names begin with 'get'. The verb in
        // the path and the method name are independent strings, and only the method name has to
        // exist on the controller.
        put("/data/create-receiving-session", new Route("InventoryController", "getReceivingSessions"));
        put("/data/save-receiving-session", new Route("InventoryController", "saveInventoryReceiving"));
        put("/data/close-receiving-session", new Route("InventoryController", "closeInventoryReceiving"));
        put("/data/create-adjustment-session", new Route("InventoryController", "getAdjustmentSessions"));
        put("/data/save-adjustment-session", new Route("InventoryController", "saveInventoryAdjustments"));
        put("/data/get-deli-scale-settings", new Route("DeliScaleController", "getDeliScaleSettings"));
        put("/data/save-deli-scale-settings", new Route("DeliScaleController", "saveDeliScaleSettings"));
        put("/data/get-comp-reasons", new Route("CompReasonsController", "getCompReasons"));
        put("/data/save-comp-reasons", new Route("CompReasonsController", "saveCompReasons"));
        put("/data/delete-comp-reasons", new Route("CompReasonsController", "deleteCompReasons"));
        put("/data/get-discount-reasons", new Route("DiscountReasonsController", "getDiscountReasons"));
        put("/data/save-discount-reasons", new Route("DiscountReasonsController", "saveDiscountReasons"));
        put("/data/delete-discount-reasons", new Route("DiscountReasonsController", "deleteDiscountReasons"));
        put("/data/get-course-names", new Route("CourseNamesController", "getCourseNames"));
        put("/data/save-course-names", new Route("CourseNamesController", "saveCourseNames"));
        // The method name matches the one on the company-info tax-code route above, but here it is
        // looked up on SalesTaxesController. The two paths therefore run methods of different
        // classes.
        put("/data/get-sales-taxes", new Route("SalesTaxesController", "getTaxCodes"));
        put("/data/save-sales-taxes", new Route("SalesTaxesController", "saveTaxCodes"));
        put("/data/delete-tax-code", new Route("SalesTaxesController", "deleteTaxCode"));
        put("/data/get-tax-authorities", new Route("SalesTaxesController", "getTaxAuthorities"));
        put("/data/save-tax-authority", new Route("SalesTaxesController", "saveTaxAuthority"));
        put("/data/delete-tax-authority", new Route("SalesTaxesController", "deleteTaxAuthority"));
        put("/data/save-alternative-tax", new Route("AlternativeTaxesController", "saveAlternativeTax"));
        put("/data/delete-alternative-tax", new Route("AlternativeTaxesController", "deleteAlternativeTax"));
        put("/data/get-alternative-taxes", new Route("AlternativeTaxesController", "getAlternativeTaxes"));
        put("/data/save-price-level-times", new Route("PriceLevelTimesController", "savePriceLevelTimes"));
        put("/data/delete-price-level-times", new Route("PriceLevelTimesController", "deletePriceLevelTimes"));
        put("/data/get-price-level-times", new Route("PriceLevelTimesController", "getPriceLevelTimes"));
        put("/data/save-follow-on", new Route("FollowOnController", "saveFollowOn"));
        put("/data/delete-follow-on", new Route("FollowOnController", "deleteFollowOn"));
        put("/data/get-follow-on-list", new Route("FollowOnController", "getFollowOnList"));
        put("/data/save-no-partial-quantities", new Route("NoPartialQuantityController", "savePartialQuantity"));
        put("/data/delete-no-partial-quantities", new Route("NoPartialQuantityController", "deletePartialQuantity"));
        put("/data/get-no-partial-quantities", new Route("NoPartialQuantityController", "getNoPartialQuantities"));
        put("/data/save-operator-message", new Route("OperatorMessageController", "saveOperatorMessage"));
        put("/data/delete-operator-message", new Route("OperatorMessageController", "deleteOperatorMessage"));
        put("/data/get-operator-messages", new Route("OperatorMessageController", "getOperatorMessages"));
        put("/data/import-customers", new Route("AccountingController", "importCustomers"));
        put("/data/import-employees", new Route("ImportExportController", "importEmployees"));
        put("/data/import-reset", new Route("ImportExportController", "importReset"));
        put("/data/import-items", new Route("AccountingController", "importItems"));
        put("/data/export-sales", new Route("AccountingController", "exportSales"));
        put("/data/get-integration-status-logs", new Route("AccountingController", "getIntegrationStatusLogs"));
        put("/data/get-gl-accounts", new Route("AccountingController", "getGlAccounts"));
        put("/data/get-accounting-companies", new Route("AccountingController", "getCompanyList"));
        put("/data/mark-sequence-exported", new Route("AccountingController", "markSequenceExported"));
        put("/data/get-snap-ebt", new Route("SnapEBTController", "getSnapEBT"));
        put("/data/save-snap-ebt", new Route("SnapEBTController", "saveSnapEBT"));
        put("/data/remove-snap-ebt", new Route("SnapEBTController", "removeSnapEBT"));
        put("/data/send-email", new Route("EmailSupportController", "emailSupport"));
        put("/data/get-units-of-measure", new Route("UnitsOfMeasureController", "getUnitsOfMeasure"));
        put("/data/save-units-of-measure", new Route("UnitsOfMeasureController", "saveUnitsOfMeasure"));
        put("/data/delete-units-of-measure", new Route("UnitsOfMeasureController", "deleteUnitsOfMeasure"));
        // Pay types, pay periods, breaks and time entries are separate entries. The router imposes
        // no order between them, so any sequence, such as adding times before advancing the pay
        // period, depends on the client and the controller and not on this table.
        put("/data/get-pay-types", new Route("AccuShiftController", "getPayTypes"));
        put("/data/save-pay-type", new Route("AccuShiftController", "savePayType"));
        put("/data/remove-pay-type", new Route("AccuShiftController", "removePayType"));
        put("/data/get-pay-period", new Route("AccuShiftController", "getPayPeriods"));
        put("/data/send-times-payroll", new Route("AccuShiftController", "sendTimesToPayroll"));
        put("/data/resend-times-payroll", new Route("AccuShiftController", "resendTimesToPayroll"));
        put("/data/get-sent-times", new Route("AccuShiftController", "getSentTimes"));
        put("/data/get-breaks", new Route("AccuShiftController", "getBreaks"));
        put("/data/save-breaks", new Route("AccuShiftController", "saveBreak"));
        put("/data/remove-break", new Route("AccuShiftController", "removeBreak"));
        put("/data/add-times", new Route("AccuShiftController", "addTimes"));
        put("/data/edit-time", new Route("AccuShiftController", "editTime"));
        put("/data/remove-time", new Route("AccuShiftController", "removeTime"));
        put("/data/advance-pay-period", new Route("AccuShiftController", "advancePayPeriod"));
        put("/data/save-pay-period-info", new Route("AccuShiftController", "savePayPeriod"));
        put("/data/get-pay-period-info", new Route("AccuShiftController", "getPayPeriodInfo"));
        put("/data/get-recipe-items", new Route("RecipeController", "getRecipes"));
        put("/data/save-recipe-item", new Route("RecipeController", "saveRecipeItem"));
        put("/data/delete-recipe-item", new Route("RecipeController", "deleteRecipeItem"));
        put("/data/delete-recipe-detailitem", new Route("RecipeController", "deleteRecipeDetailItem"));
        put("/data/get-flex-groups", new Route("FlexGroupsController", "getFlexGroups"));
        put("/data/save-flex-group", new Route("FlexGroupsController", "saveFlexGroup"));
        put("/data/delete-flex-group", new Route("FlexGroupsController", "deleteFlexGroup"));
        put("/data/delete-flex-group-detail-item", new Route("FlexGroupsController", "deleteFlexGroupDetail"));
        put("/data/get-tables", new Route("RoomsTablesController", "getRoomsTables"));
        put("/data/remove-room", new Route("RoomsTablesController", "removeRoom"));
        put("/data/rename-room", new Route("RoomsTablesController", "renameRoom"));
        put("/data/save-room", new Route("RoomsTablesController", "saveRoom"));
        put("/data/remove-table", new Route("RoomsTablesController", "removeTable"));
        put("/data/get-employees", new Route("EmployeeController", "getEmployees"));
        put("/data/save-employee", new Route("EmployeeController", "saveEmployee"));
        put("/data/delete-employee", new Route("EmployeeController", "removeEmployee"));
        put("/data/get-e-conduit-terminals", new Route("EConduitTerminalController", "getEConduitTerminals"));
        put("/data/add-e-conduit-terminal", new Route("EConduitTerminalController", "addEconduitTerminal"));
        put("/data/edit-e-conduit-terminal", new Route("EConduitTerminalController", "editEconduitTerminal"));
        put("/data/remove-e-conduit-terminal", new Route("EConduitTerminalController", "removeEConduitTerminal"));
        put("/data/get-tri-pos-terminals", new Route("TriPOSTerminalController", "getTriPOSTerminals"));
        put("/data/add-tripos-terminal", new Route("TriPOSTerminalController", "addTriPOSTerminal"));
        put("/data/remove-tripos-terminal", new Route("TriPOSTerminalController", "removeTriPOSTerminal"));
        put("/data/modify-tripos-terminal", new Route("TriPOSTerminalController", "modifyTriPOSTerminal"));
        put("/data/get-item-barcodes", new Route("BarcodeController", "getItemBarcodes"));
        put("/data/clear-barcode-counts", new Route("BarcodeController", "clearBarcodeCounts"));
        put("/data/save-barcode-count", new Route("BarcodeController", "saveBarcodeCount"));
        put("/data/get-choice-keys", new Route("ChoiceKeysController", "getChoiceKeys"));
        // This route names removeKey, like the menu-key removal route, but on
        // ChoiceKeysController. getDeclaredMethods is called on the class this Route names, so
        // only that class's own removeKey can run.
        put("/data/remove-choice-key", new Route("ChoiceKeysController", "removeKey"));
        put("/data/add-choice-key", new Route("ChoiceKeysController", "addChoiceKey"));
        put("/data/rename-choice-group", new Route("ChoiceKeysController", "renameChoiceGroup"));
        put("/data/update-choice-keys", new Route("ChoiceKeysController", "updateChoiceKeys"));
        put("/data/get-remote-display-devices", new Route("RemoteDisplayController", "getRemoteDisplayDevices"));
        put("/data/save-remote-display-device", new Route("RemoteDisplayController", "saveRemoteDisplayDevice"));
        put("/data/delete-remote-display-device", new Route("RemoteDisplayController", "deleteRemoteDisplayDevice"));
        put("/data/set-appetizers", new Route("RemoteDisplayController", "setAppetizers"));
        put("/data/delete-remote-display-item-type", new Route("RemoteDisplayController", "removeRemoteDisplayItemType"));
        put("/data/delete-remote-display-till", new Route("RemoteDisplayController", "removeRemoteDisplayTill"));
        put("/data/get-remote-display-settings", new Route("RemoteDisplayController", "getSettings"));
        put("/data/save-remote-display-settings", new Route("RemoteDisplayController", "saveSettings"));
        put("/data/connect-to-qbo", new Route("QBOController", "connectToQBO"));
        // In the table this key matches only in exactly this form once the path is lowercased.
        // invokeRouteAction also accepts it with a '.html' suffix.
        put("/qbo_requesttoken", new Route("QBOController", "requestTokenRedirect"));
        // This is the one key reached by prefix. hasRoute cuts any key containing it down to its
        // first 16 characters, which is exactly this key's length, so '/qbo_accesstoken?a=1'
        // resolves here. The cut assumes the path starts with this text; if anything comes before
        // it, the first 16 characters form a different string.
        put("/qbo_accesstoken", new Route("QBOController", "requestAccessToken"));
        put("/data/disconnect-qbo", new Route("QBOController", "disconnectQBO"));
        put("/data/check-qbo-status", new Route("QBOController", "checkQBOStatus"));
        // This key is not under '/data/' and includes the '.html' extension. After lowercasing,
        // the request path must match it exactly, extension included.
        put("/email_report.html", new Route("EmailReportController", "handle"));
        put("/data/send-email-from-report", new Route("EmailReportController", "sendEmailFromReport"));
        put("/data/get-scheduled-reports", new Route("EmailReportController", "getScheduledReports"));
        put("/data/save-scheduled-reports", new Route("EmailReportController", "saveScheduledReports"));
        put("/data/delete-scheduled-reports", new Route("EmailReportController", "deleteScheduledReport"));
        // The deli-scale category paths below go to ImportExportDataController, while the
        // deli-scale settings paths above go to DeliScaleController. The table fixes the
        // controller per path, not per subject.
        put("/data/import-export-data", new Route("ImportExportDataController", "importExportData"));
        put("/data/get-deli-scale-categories", new Route("ImportExportDataController", "getDeliScaleCategories"));
        put("/data/save-deli-scale-categories", new Route("ImportExportDataController", "setDeliScaleCategory"));
        put("/data/get-server-configuration", new Route("ServerConfigurationController", "getServerConfiguration"));
        put("/data/get-monitor-info", new Route("ServerConfigurationController", "getMonitorInfo"));
        put("/data/save-module", new Route("ServerConfigurationController", "saveModule"));
        put("/data/remove-module", new Route("ServerConfigurationController", "removeModule"));
        put("/data/restart-server", new Route("ServerConfigurationController", "restartServer"));
        put("/data/set-tips-tender-code", new Route("ServerConfigurationController", "setTipsTenderCode"));
        put("/data/get-item-attributes", new Route("ItemAttributesController", "getItemAttributes"));
        put("/data/save-item-attributes", new Route("ItemAttributesController", "saveItemAttributes"));
        put("/data/delete-item-attributes", new Route("ItemAttributesController", "deleteItemAttributes"));
        put("/data/get-pos-stations", new Route("POSStationsController", "getPOSStations"));
        put("/data/save-pos-station", new Route("POSStationsController", "updatePosStation"));
        put("/data/il-tax-login", new Route("ILTaxAuthController", "linkAccount"));
        put("/data/get-il-tax-link-status", new Route("IsraelTaxAuthorityHandler", "getStatus"));
        put("/data/get-il-tax-link-status", new Route("ILTaxAuthController", "getStatus"));
        put("/data/submit-il-audit-files", new Route("ILTaxAuthController", "uploadAuditFiles"));
    }};

    /**
     * Reports whether the table holds an entry for key, ignoring case. key must be non-null,
     * because contains is called on it straight away.
     */
    public boolean hasRoute(String key)
    {
        // The access-token test runs on key as given, before any lowercasing. A key such as
        // '/QBO_AccessToken?x' therefore skips this branch and is looked up whole, which finds
        // nothing. invokeRouteActionDynamically passes a key it has already lowercased, so for it
        // the branch does apply.
        if(key.contains("/qbo_accesstoken")){
            // A key that contains the 16-character string is at least 16 long, so substring(0, 16)
            // cannot throw. For example, '/qbo_accesstoken?a=1&b=2' becomes '/qbo_accesstoken',
            // which is a key. The query string is dropped only for this lookup.
            return routes.containsKey(key.substring(0, 16).toLowerCase());
        }
        // Every other path must equal a key exactly once lowercased. '/DATA/Get-Items' finds
        // '/data/get-items', but '/data/get-items/' and '/data/get-items?a=1' do not.
        return routes.containsKey(key.toLowerCase());
    }

    /**
     * Runs the action for routeKey through the table and reflection, or does nothing if the table
     * has no entry. The controller receives routeKey as given, with its case and any query string,
     * not the shortened lookup form. Exceptions raised while building the controller or running
     * the action reach the caller unwrapped.
     */
    public void invokeRouteActionDynamically(ZenveRelWebServerNew server, ServerCore core, Socket socket, String routeKey, Hashtable params) throws Exception, Throwable {
        // hasRoute lowercases the key again, which changes nothing at this point. A null routeKey
        // throws NullPointerException from toLowerCase here.
        if (this.hasRoute(routeKey.toLowerCase())) {

            // The lookup uses the same lowercased form that hasRoute just tested, including the
            // fixed-length head of the access-token path.
            String lookupKey = routeKey.toLowerCase();
            if (lookupKey.contains("/qbo_accesstoken")) {
                lookupKey = lookupKey.substring(0, 16);
            }
            // hasRoute was given this same lowercased string and made the same cut, so it tested
            // exactly this lookup key. get therefore finds the Route and does not return null
            // here.
            Route route = routes.get(lookupKey);

            try {
                // Loads the controller class by the package-qualified name the Route built. A
                // ClassNotFoundException goes through the generic catch below unchanged.
                Class controllerClass = Class.forName(route.getClassName());
                // getConstructor finds only a public constructor with exactly these five parameter
                // types, in this order; otherwise it throws NoSuchMethodException. If the
                // constructor itself throws, newInstance wraps that exception in
                // InvocationTargetException, which the catch below unwraps.
                Object controller = controllerClass.getConstructor(ZenveRelWebServerNew.class, ServerCore.class, Socket.class, String.class, Hashtable.class)
                        .newInstance(server, core, socket, routeKey, params);
                // getDeclaredMethods covers every access level but only methods declared in this
                // class, and it returns them in no particular order. The loop runs the first
                // method that matches.
                for (Method method : controllerClass.getDeclaredMethods()) {

                    // The match is by exact name among methods with no parameters, so a route for
                    // getItems never lands on getItemsFull or getItemsTotalCount. If nothing
                    // matches, no action runs and the method returns without error.
                    if (method.getName().equals(route.getMethod()) && method.getParameterTypes().length == 0) {
                        // The router is in package QuameNix and the controllers are in
                        // QuameNix.Controllers, so without this a private or package-private
                        // action could not be invoked from here.
                        method.setAccessible(true);
                        // The action is invoked with no arguments, as the match above requires. Any
                        // return value is discarded. Each controller already received everything
                        // it needs through its constructor.
                        method.invoke(controller);
                        // Returning at once means one request runs at most one action, even if
                        // more than one declared method would pass the test.
                        return;
                    }
                }
            }  catch (InvocationTargetException ex) {
                Throwable e = ex.getCause();
                // getCause can be null, and in that case the wrapper itself is rethrown. Throwing
                // a null would have turned into a NullPointerException and hidden the failure.
                throw e != null ? e : ex;
            } catch (Exception ex) {
                // Other failures, such as ClassNotFoundException, NoSuchMethodException or
                // InstantiationException, are rethrown unchanged. The method declares Throwable
                // because an unwrapped cause can be an Error or some other checked type.
                throw ex;
            }
        }
    }

    /**
     * Runs the action for key by comparing it against literal paths and calling the controller
     * directly, without using the route table. An unknown key runs nothing and the method returns
     * normally. An exception from a controller's constructor or action propagates to the caller
     * and ends the method, so the remaining checks do not run.
     */
    public void invokeRouteAction(ZenveRelWebServerNew server, ServerCore core, Socket socket, String key, Hashtable params) throws Exception
    {
        // Lowercasing makes matching case-insensitive. The access-token path keeps its case
        // because its query string is parsed into parameters further down, and lowercasing would
        // alter those values. The null test guards only this step: key must still be non-null,
        // since every comparison below calls key.equals.
        if(key != null  && !key.contains("/qbo_accesstoken")) {
            key = key.toLowerCase();
        }

        //POS Users
        if (key.equals("/data/log-in")) {
            // Each branch builds a new controller for this request from the five arguments and
            // calls one method on it; nothing is returned to the caller. The checks are separate
            // ifs, not else-if, so each one is still evaluated after an earlier one has matched.
            new LoginController(server, core, socket, key, params).loginUser();
        }

        // Unlike the table's method strings, these calls are checked by the compiler. A renamed
        // controller method therefore breaks the build here rather than doing nothing at request
        // time.
        if (key.equals("/data/log-out")) {
            new LoginController(server, core, socket, key, params).logout();
        }

        if (key.equals("/data/check-token")) {
            new LoginController(server, core, socket, key, params).isSessionValid();
        }

        if (key.equals("/data/check-access")) {
            new LoginController(server, core, socket, key, params).checkAccess();
        }

        // The controller receives the lowercased key, not the path exactly as the client sent it,
        // except on the access-token path.
        if (key.equals("/data/get-user-groups")) {
            new UserGroupsController(server, core, socket, key, params).getUserGroups();
        }

        if (key.equals("/data/update-user-group")) {
            new UserGroupsController(server, core, socket, key, params).saveUserGroup();
        }

        if (key.equals("/data/delete-user-group")) {
            new UserGroupsController(server, core, socket, key, params).deleteUserGroup();
        }

        if (key.equals("/data/get-product-lines")) {
            new ProductLinesController(server, core, socket, key, params).getProductLines();
        }

        if (key.equals("/data/delete-product-line")) {
            new ProductLinesController(server, core, socket, key, params).deleteProductLine();
        }

        if (key.equals("/data/update-product-line")) {
            new ProductLinesController(server, core, socket, key, params).updateProductLine();
        }

        if (key.equals("/data/get-pos-users")) {
            new POSUsersController(server, core, socket, key, params).getPosUsers();
        }

        if (key.equals("/data/save-pos-user")) {
            new POSUsersController(server, core, socket, key, params).savePosUser();
        }

        if (key.equals("/data/delete-pos-user")) {
            new POSUsersController(server, core, socket, key, params).deleteUser();
        }

        if (key.equals("/data/get-tills")) {
            new POSUsersController(server, core, socket, key, params).getTills();
        }

        if (key.equals("/data/email-rest-passcode")) {
            new POSUsersController(server, core, socket, key, params).emailRestPasscode();
        }

        if (key.equals("/data/reset-password")) {
            new POSUsersController(server, core, socket, key, params).resetPassword();
        }

        if (key.equals("/data/validate-passcode")) {
            new POSUsersController(server, core, socket, key, params).validatePasscode();
        }

        //Reports
        if (key.equals("/data/generate-transaction-report")) {
            new ReportsController(server, core, socket, key, params).generateTransactionReportWithFilters();
        }

        if (key.equals("/data/get-sequences")) {
            new ReportsController(server, core, socket, key, params).getSequences();
        }

        if (key.equals("/data/get-all-sequences")) {
            new ReportsController(server, core, socket, key, params).getAllSequences();
        }

        if (key.equals("/data/get-reset-reports")) {
            new ReportsController(server, core, socket, key, params).getResetReports();
        }

        if (key.equals("/data/get-items-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getItemsBySearchTerm();
        }

        if (key.equals("/data/get-users-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getUsersBySearchTerm();
        }

        if (key.equals("/data/get-employees-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getEmployeesBySearchTerm();
        }

        if (key.equals("/data/get-customers-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getCustomersBySearchTerm();
        }

        // This customer lookup sits among the report branches but builds CustomersController.
        // Moving it would change nothing, because each test compares the whole key and where a
        // branch sits does not affect which one runs.
        if (key.equals("/data/get-customer-by-code")) {
            new CustomersController(server, core, socket, key, params).getCustomerByCode();
        }

        if (key.equals("/data/get-item-types-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getItemTypesBySearchTerm();
        }

        if (key.equals("/data/get-item-categories-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getItemCategoriesBySearchTerm();
        }

        if (key.equals("/data/get-customer-types-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getCustomerTypesBySearchTerm();
        }

        if (key.equals("/data/get-adjustment-sessions-by-search-term")) {
            new ReportsController(server, core, socket, key, params).getAdjustmentSessionBySearchTerm();
        }

        if (key.equals("/data/get-orders-with-signatures")) {
            new ReportsController(server, core, socket, key, params).getOrdersWithSignatures();
        }

        if (key.equals("/data/get-signature-by-tender-id")) {
            new ReportsController(server, core, socket, key, params).getSignatureByTenderId();
        }

        if (key.equals("/data/generate-reset-report")) {
            new ReportsController(server, core, socket, key, params).generateResetReport();
        }

        if (key.equals("/data/generate-signature-receipt-report")) {
            new ReportsController(server, core, socket, key, params).generateSignatureReceiptReport();
        }

        if (key.equals("/data/generate-z-out-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateZOutSummaryReport();
        }

        if (key.equals("/data/generate-z-out-cloud-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateZOutCloudSummaryReport();
        }

        if (key.equals("/data/generate-all-transactions-report")) {
            new ReportsController(server, core, socket, key, params).generateAllTransactionsReport();
        }

        if (key.equals("/data/generate-transactions-with-voids-report")) {
            new ReportsController(server, core, socket, key, params).generateTransactionsWithVoidsReport();
        }

        if (key.equals("/data/generate-cancelled-transactions-report")) {
            new ReportsController(server, core, socket, key, params).generateCancelledTransactionsReport();
        }

        if (key.equals("/data/generate-transactions-with-discounts-report")) {
            new ReportsController(server, core, socket, key, params).generateTransactionsWithDiscountsReport();
        }

        if (key.equals("/data/generate-credit-card-transactions-report")) {
            new ReportsController(server, core, socket, key, params).generateCreditCardTransactionsReport();
        }

        if (key.equals("/data/generate-transactions-by-customer-report")) {
            new ReportsController(server, core, socket, key, params).generateTransactionsByCustomerReport();
        }

        if (key.equals("/data/generate-accounts-receivable-transactions-report")) {
            new ReportsController(server, core, socket, key, params).generateAccountsReceivableTransactionsReport();
        }

        if (key.equals("/data/generate-sales-by-item-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByItemSummaryReport();
        }

        if (key.equals("/data/generate-gross-margin-report")) {
            new ReportsController(server, core, socket, key, params).generateGrossMarginReport();
        }

        if (key.equals("/data/generate-sales-by-type-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByTypeSummaryReport();
        }

        if (key.equals("/data/generate-sales-by-hour-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByHourReport();
        }

        if (key.equals("/data/generate-sales-by-hour-per-day-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByHourPerDayReport();
        }

        if (key.equals("/data/generate-sales-by-type-and-hour-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByTypeAndHourReport();
        }

        if (key.equals("/data/generate-employee-hour-report")) {
            new ReportsController(server, core, socket, key, params).generateEmployeeHourReport();
        }

        if (key.equals("/data/generate-sales-top-10-items-by-hour-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesTop10ItemsByHourReport();
        }

        if (key.equals("/data/generate-sales-by-user-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByUserReport();
        }

        if (key.equals("/data/generate-sales-by-user-and-type-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByUserAndTypeReport();
        }

        if (key.equals("/data/generate-sales-server-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesServerSummaryReport();
        }

        if (key.equals("/data/generate-sales-driver-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesDriverSummaryReport();
        }

        if (key.equals("/data/generate-sales-by-customer-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByCustomerSummaryReport();
        }

        if (key.equals("/data/generate-sales-by-customer-detailed-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByCustomerDetailedReport();
        }

        if (key.equals("/data/generate-sales-by-item-category-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByItemCategoryReport();
        }

        if (key.equals("/data/generate-sales-by-customer-type-report")) {
            new ReportsController(server, core, socket, key, params).generateSalesByCustomerTypeReport();
        }

        if (key.equals("/data/generate-customers-list-report")) {
            new ReportsController(server, core, socket, key, params).generateCustomersListReport();
        }

        if (key.equals("/data/generate-active-sale-prices-list-report")) {
            new ReportsController(server, core, socket, key, params).generateActiveSalePricesListReport();
        }

        if (key.equals("/data/generate-loyalty-program-list-report")) {
            new ReportsController(server, core, socket, key, params).generateLoyaltyProgramListReport();
        }

        if (key.equals("/data/generate-items-list-report")) {
            new ReportsController(server, core, socket, key, params).generateItemsListReport();
        }

        if (key.equals("/data/generate-items-value-report")) {
            new ReportsController(server, core, socket, key, params).generateItemsValueReport();
        }

        if (key.equals("/data/generate-stock-items-report")) {
            new ReportsController(server, core, socket, key, params).generateStockItemsReport();
        }

        if (key.equals("/data/generate-inventory-counts-report")) {
            new ReportsController(server, core, socket, key, params).generateInventoryCountsReport();
        }

        if (key.equals("/data/generate-inventory-adjustments-report")) {
            new ReportsController(server, core, socket, key, params).generateInventoryAdjustmentsReport();
        }

        if (key.equals("/data/generate-inventory-transaction-report")) {
            new ReportsController(server, core, socket, key, params).generateInventoryTransactionReport();
        }

        if (key.equals("/data/generate-gratuity-report")) {
            new ReportsController(server, core, socket, key, params).generateGratuityReport();
        }

        if (key.equals("/data/generate-sales-tax-report")) {
            new ReportsController(server, core, socket, key, params).generateSaleTaxReport();
        }

        if (key.equals("/data/generate-customer-loyalty-report")) {
            new ReportsController(server, core, socket, key, params).generateCustomerLoyaltyReport();
        }

        if (key.equals("/data/generate-comps-by-reason-report")) {
            new ReportsController(server, core, socket, key, params).generateTransactionsWithCompReasons();
        }

        if (key.equals("/data/generate-discounts-summary-report")) {
            new ReportsController(server, core, socket, key, params).generateDiscountsSummaryReport();
        }

        if (key.equals("/data/generate-transactions-with-comp-by-user")) {
            new ReportsController(server, core, socket, key, params).generateTransactionsWithCompByUser();
        }

        if (key.equals("/data/generate-customer-statement-report")) {
            new ReportsController(server, core, socket, key, params).generateCustomerStatementReport();
        }

        if (key.equals("/data/generate-account-receivables-by-date-range-report")) {
            new ReportsController(server, core, socket, key, params).generateAccountReceivablesByDateRangeReport();
        }

        if (key.equals("/data/generate-z-out-periodic-report")) {
            new ReportsController(server, core, socket, key, params).generateZoutPeriodicReport();
        }

        if (key.equals("/data/generate-out-of-balance-transactions-report")) {
            new ReportsController(server, core, socket, key, params).generateOutOfBalanceTransactionsReport();
        }

        if (key.equals("/data/generate-checks-report")) {
            new ReportsController(server, core, socket, key, params).generateChecksReport();
        }

        if (key.equals("/data/generate-movein-report")){
            new ReportsController(server, core, socket, key, params).generateMoveinReport();
        }

        if (key.equals("/data/cloud-report")){
            new ReportCloudController(server, core, socket, key, params).generateCloudReport();
        }

        if (key.equals("/data/get-locations")){
            new ReportCloudController(server, core, socket, key, params).getCloudLocations();
        }

        if(key.equals("/data/get-server-info")){
            new ServerInfoController(server, core, socket, key, params).getServerInfo();
        }

        if(key.equals("/data/get-system-settings")){
            new ServerInfoController(server, core, socket, key, params).getXMLSettings();
        }

        if(key.equals("/data/save-system-settings")){
            new ServerInfoController(server, core, socket, key, params).saveXMLSettings();
        }

        if(key.equals("/data/get-menu-keys")){
            new MenuKeysController(server, core, socket, key, params).getMenuKeys();
        }

        if(key.equals("/data/get-menu-pages")){
            new MenuKeysController(server, core, socket, key, params).getMenuPages();
        }

        if(key.equals("/data/get-menu-key-sets")){
            new MenuKeysController(server, core, socket, key, params).getMenuKeySets();
        }

        if(key.equals("/data/remove-menu-key")){
            new MenuKeysController(server, core, socket, key, params).removeKey();
        }

        if(key.equals("/data/remove-menu-page")){
            new MenuKeysController(server, core, socket, key, params).removePage();
        }

        if(key.equals("/data/add-pos-key")){
            new MenuKeysController(server, core, socket, key, params).addMenuKey();
        }

        if(key.equals("/data/edit-pos-key")){
            new MenuKeysController(server, core, socket, key, params).saveMenuKey();
        }

        if(key.equals("/data/rename-page")){
            new MenuKeysController(server, core, socket, key, params).renamePage();
        }

        if(key.equals("/data/save-all-pos-keys")){
            new MenuKeysController(server, core, socket, key, params).saveAllMenuKeys();
        }

        if(key.equals("/data/get-item-discounts")){
            new MenuKeysController(server, core, socket, key, params).getSaleDiscountItems();
        }

        // This path and '/data/get-date-range-sales-data' below both call getDateRangeSalesData.
        // Only the key passed to the constructor differs between the two.
        if (key.equals("/data/get-sales-data")){
            new HomeController(server, core, socket, key, params).getDateRangeSalesData();
        }

        if (key.equals("/data/get-x-out-report")){
            new HomeController(server, core, socket, key, params).getXOutReport();
        }

        if (key.equals("/data/get-date-range-sales-data")){
            new HomeController(server, core, socket, key, params).getDateRangeSalesData();
        }

        if (key.equals("/data/get-date-range-sales-cloud-data")){
            new HomeController(server, core, socket, key, params).getDateRangeSalesCloudData();
        }

        if (key.equals("/data/get-date-range-sales-by-hour-cloud-data")){
            new HomeController(server, core, socket, key, params).getCloudSalesByHour();
        }

        if (key.equals("/data/get-date-range-sales-by-item-cloud-data")){
            new HomeController(server, core, socket, key, params).getCloudSalesByItem();
        }

        if(key.equals("/data/get-reset-report-data")){
            new HomeController(server, core, socket, key, params).getResetReportData();
        }

        if(key.equals("/data/get-sales-by-user-data")){
            new HomeController(server, core, socket, key, params).salesByUserData();
        }

        if(key.equals("/data/get-gratuity-data")){
            new HomeController(server, core, socket, key, params).getGratuityData();
        }

        if(key.equals("/data/get-sales-by-customer-data")){
            new HomeController(server, core, socket, key, params).salesByCustomerData();
        }

        if(key.equals("/data/get-date-range-sales-data-by-till")){
            new HomeController(server, core, socket, key, params).getDateRangeSalesDataFromTill();
        }

        if(key.equals("/data/get-comp-reason-data")){
            new HomeController(server, core, socket, key, params).compReasonData();
        }

        if(key.equals("/data/get-sales-by-category-data")){
            new HomeController(server, core, socket, key, params).salesByCategoryData();
        }

        if(key.equals("/data/get-employee-hour-data")){
            new HomeController(server, core, socket, key, params).getEmployeeHourData();
        }

        if(key.equals("/data/get-sales-by-type-data")){
            new HomeController(server, core, socket, key, params).salesByTypeData();
        }

        if(key.equals("/data/get-z-out-report")){
            new HomeController(server, core, socket, key, params).getZOutReport();
        }

        if(key.equals("/data/get-master-z-report")){
            new HomeController(server, core, socket, key, params).getMasterZReport();
        }

        if(key.equals("/data/check-tills-in-use")){
            new HomeController(server, core, socket, key, params).checkTillsInUse();
        }

        // One till or all: the in-use check covers every till.
        if(key.equals("/data/check-till-in-use")){
            new HomeController(server, core, socket, key, params).checkTillsInUse();
        }

        if(key.equals("/data/get-lormerex-hash")){
            new HomeController(server, core, socket, key, params).getLormeRexHash();
        }
        
        if(key.equals("/data/check-open-orders")){
            new HomeController(server, core, socket, key, params).checkOpenOrders();
        }

        if(key.equals("/data/clear-customers")){
            new HomeController(server, core, socket, key, params).deleteAllCustomers();
        }

        if(key.equals("/data/clear-items")){
            new HomeController(server, core, socket,key, params).deleteAllItems();
        }

        if(key.equals("/data/clear-sales")){
            new HomeController(server, core, socket,key, params).clearSales();
        }

        if(key.equals("/data/compact-repair-db")){
            new HomeController(server, core, socket,key, params).compactRepairDB();
        }

        if(key.equals("/data/get-sequence-total-count")){
            new ReportsController(server, core, socket,key, params).getSequenceTotalCount();
        }

        if(key.equals("/data/get-tax-codes")){
            new CompanyInfoController(server, core, socket,key, params).getTaxCodes();
        }

        if(key.equals("/data/get-company-info")){
            new CompanyInfoController(server, core, socket,key, params).getCompanyInfo();
        }

        if(key.equals("/data/save-company-info")){
            new CompanyInfoController(server, core, socket,key, params).saveCompanyInfo();
        }

        if(key.equals("/data/re-register")){
            new CompanyInfoController(server, core, socket,key, params).reRegister();
        }

        if(key.equals("/data/upload-logo-image")){
            new CompanyInfoController(server, core, socket,key, params).uploadLogoImage();
        }

        if(key.equals("/data/get-receipt-settings")){
            new ReceiptSettingsController(server, core, socket,key, params).getReceiptSettings();
        }

        if(key.equals("/data/save-receipt-settings")){
            new ReceiptSettingsController(server, core, socket,key, params).saveReceiptSettings();
        }


        if(key.equals("/data/get-tills-list")){
            new TillsController(server, core, socket,key, params).getTillsList();
        }

        if(key.equals("/data/save-till")){
            new TillsController(server, core, socket,key, params).saveTill();
        }

        if(key.equals("/data/delete-till")){
            new TillsController(server, core, socket,key, params).deleteTill();
        }

        if(key.equals("/data/get-item-types")){
            new ItemsController(server, core, socket,key, params).getItemTypes();
        }

        if(key.equals("/data/get-items-by-type")){
            new ItemsController(server, core, socket,key, params).getItemsByType();
        }

        if(key.equals("/data/get-choice-groups")){
            new ItemsController(server, core, socket,key, params).getChoiceGroups();
        }

        if(key.equals("/data/get-category")){
            new ItemsController(server, core, socket,key, params).getCategories();
        }

        if(key.equals("/data/get-sales-accounts")){
            new ItemsController(server, core, socket,key, params).getSalesAccounts();
        }

        if(key.equals("/data/get-vat-codes")){
            new ItemsController(server, core, socket,key, params).getVATCodes();
        }

        if(key.equals("/data/get-items")){
            new ItemsController(server, core, socket,key, params).getItems();
        }

        if(key.equals("/data/get-items-full")){
            new ItemsController(server, core, socket,key, params).getItemsFull();
        }

        if(key.equals("/data/get-items-total-count")){
            new ItemsController(server, core, socket,key, params).getItemsTotalCount();
        }

        if(key.equals("/data/get-items-type-count")){
            new ItemsController(server, core, socket,key, params).getItemsTypeCount();
        }

        if(key.equals("/data/save-items")){
            new ItemsController(server, core, socket,key, params).saveItem();
        }

        if(key.equals("/data/bulk-update-items")){
            new ItemsController(server, core, socket,key, params).bulkUpdateItems();
        }

        if(key.equals("/data/check-if-item-exists")){
            new ItemsController(server, core, socket,key, params).checkIfItemExists();
        }

        if(key.equals("/data/search-items")){
            new ItemsController(server, core, socket,key, params).searchItems();
        }

        if(key.equals("/data/get-item-by-id")){
            new ItemsController(server, core, socket,key, params).getItemById();
        }

        if(key.equals("/data/get-tender-types")){
            new TenderTypesController(server, core, socket,key, params).getTenderTypes();
        }

        if(key.equals("/data/save-tender-type")){
            new TenderTypesController(server, core, socket,key, params).saveTenderType();
        }

        if(key.equals("/data/delete-tender-type")){
            new TenderTypesController(server, core, socket,key, params).deleteTenderType();
        }

        if(key.equals("/data/get-payment-types")){
            new TenderTypesController(server, core, socket,key, params).getPaymentTypes();
        }

        if(key.equals("/data/get-menu-props")){
            new ProductLinesController(server, core, socket,key, params).getMenuProps();
        }

        if(key.equals("/data/get-customers")){
            new CustomersController(server, core, socket,key, params).getCustomers();
        }

        if(key.equals("/data/get-customer-discounts")){
            new CustomersController(server, core, socket,key, params).getCustomerDiscounts();
        }


        if(key.equals("/data/save-customer")){
            new CustomersController(server, core, socket,key, params).saveCustomer();
        }

        if(key.equals("/data/get-customer-terms")){
            new CustomersController(server, core, socket,key, params).getCustomerTerms();
        }

        if(key.equals("/data/save-customer-terms")){
            new CustomersController(server, core, socket,key, params).saveCustomerTerm();
        }

        if(key.equals("/data/get-saleprice")){
            new SalePriceController(server, core, socket,key, params).getSalesPrices();
        }

        if(key.equals("/data/delete-saleprice")){
            new SalePriceController(server, core, socket,key, params).deleteSalePrice();
        }

        if(key.equals("/data/save-saleprice")){
            new SalePriceController(server, core, socket,key, params).saveSalePrice();
        }

        if(key.equals("/data/get-qualifying-qty-types")){
            new SalePriceController(server, core, socket,key, params).getQualifyingQtyTypes();
        }

        if(key.equals("/data/save-qualifying-qty-type")){
            new SalePriceController(server, core, socket,key, params).saveQualifyingQtyType();
        }

        if(key.equals("/data/delete-qualifying-qty-type")){
            new SalePriceController(server, core, socket,key, params).deleteQualifyingQtyType();
        }

        if(key.equals("/data/get-backup-list")){
            new BackupRestoreController(server, core, socket,key, params).getBackupList();
        }

        if(key.equals("/data/backup-database")){
            new BackupRestoreController(server, core, socket,key, params).backupDatabase();
        }

        if(key.equals("/data/restore-database")) {
            new BackupRestoreController(server, core, socket, key, params).restoreDatabase();
        }

        if(key.equals("/data/get-groupitems")) {
            new GroupItemsController(server, core, socket, key, params).getItemGroups();
        }

        if(key.equals("/data/save-groupitem")) {
            new GroupItemsController(server, core, socket, key, params).saveGroupItem();
        }

        if(key.equals("/data/delete-groupitem")) {
            new GroupItemsController(server, core, socket, key, params).deleteGroupItem();
        }

        if(key.equals("/data/delete-group-detailitem")) {
            new GroupItemsController(server, core, socket, key, params).deleteDetailItem();
        }

        if(key.equals("/data/get-vat-list")) {
            new VatTaxController(server, core, socket, key, params).getVatList();
        }

        if(key.equals("/data/save-vat-code")) {
            new VatTaxController(server, core, socket, key, params).saveVatCode();
        }

        if(key.equals("/data/delete-vat-code")) {
            new VatTaxController(server, core, socket, key, params).deleteVatCode();
        }

        if(key.equals("/data/get-card-setup")) {
            new CardsMerchantSetupController(server, core, socket, key, params).getCardsSetup();
        }

        if(key.equals("/data/save-card-setup")) {
            new CardsMerchantSetupController(server, core, socket, key, params).saveCardsSetup();
        }

        if(key.equals("/data/get-integration-setup")) {
            new SetupController(server, core, socket, key, params).getIntegrationSettings();
        }

        if(key.equals("/data/save-integration-setup")) {
            new SetupController(server, core, socket, key, params).saveIntegrationSettings();
        }

        // The create-session paths call methods named as getters. In this chain, as in the table,
        // the path wording and the method called are independent.
        if(key.equals("/data/create-receiving-session")) {
            new InventoryController(server, core, socket, key, params).getReceivingSessions();
        }

        if(key.equals("/data/save-receiving-session")) {
            new InventoryController(server, core, socket, key, params).saveInventoryReceiving();
        }

        if(key.equals("/data/close-receiving-session")) {
            new InventoryController(server, core, socket, key, params).closeInventoryReceiving();
        }

        if(key.equals("/data/create-adjustment-session")) {
            new InventoryController(server, core, socket, key, params).getAdjustmentSessions();
        }

        if(key.equals("/data/save-adjustment-session")) {
            new InventoryController(server, core, socket, key, params).saveInventoryAdjustments();
        }

        if(key.equals("/data/get-deli-scale-settings")){
            new DeliScaleController(server, core, socket, key, params).getDeliScaleSettings();
        }

        if(key.equals("/data/save-deli-scale-settings")){
            new DeliScaleController(server, core, socket, key, params).saveDeliScaleSettings();
        }

        if(key.equals("/data/get-comp-reasons")){
            new CompReasonsController(server, core, socket, key, params).getCompReasons();
        }

        if(key.equals("/data/save-comp-reasons")){
            new CompReasonsController(server, core, socket, key, params).saveCompReasons();
        }

        if(key.equals("/data/delete-comp-reasons")){
            new CompReasonsController(server, core, socket, key, params).deleteCompReasons();
        }

        if(key.equals("/data/get-discount-reasons")){
            new DiscountReasonsController(server, core, socket, key, params).getDiscountReasons();
        }
        if(key.equals("/data/save-discount-reasons")){
            new DiscountReasonsController(server, core, socket, key, params).saveDiscountReasons();
        }
        if(key.equals("/data/delete-discount-reasons")){
            new DiscountReasonsController(server, core, socket, key, params).deleteDiscountReasons();
        }
        if(key.equals("/data/get-course-names")){
            new CourseNamesController(server, core, socket, key, params).getCouresNames();
        }
        if(key.equals("/data/save-course-names")){
            new CourseNamesController(server, core, socket, key, params).saveCourseNames();
        }

        if(key.equals("/data/get-sales-taxes")){
            new SalesTaxesController(server, core, socket, key, params).getTaxCodes();
        }
        if(key.equals("/data/save-sales-taxes")){
            new SalesTaxesController(server, core, socket, key, params).saveTaxCodes();
        }
        if(key.equals("/data/get-tax-authorities")){
            new SalesTaxesController(server, core, socket, key, params).getTaxAuthorities();
        }
        if(key.equals("/data/save-tax-authority")){
            new SalesTaxesController(server, core, socket, key, params).saveTaxAuthority();
        }
        if(key.equals("/data/delete-tax-authority")){
            new SalesTaxesController(server, core, socket, key, params).deleteTaxAuthority();
        }
        if(key.equals("/data/delete-tax-code")){
            new SalesTaxesController(server, core, socket, key, params).deleteTaxCode();
        }

        if(key.equals("/data/get-alternative-taxes")){
            new AlternativeTaxesController(server, core, socket, key, params).getAlternativeTaxes();
        }

        if(key.equals("/data/save-alternative-tax")){
            new AlternativeTaxesController(server, core, socket, key, params).saveAlternativeTax();
        }

        if(key.equals("/data/delete-alternative-tax")){
            new AlternativeTaxesController(server, core, socket, key, params).deleteAlternativeTax();
        }

        if(key.equals("/data/get-price-level-times")){
            new PriceLevelTimesController(server, core, socket, key, params).getPriceLevelTimes();
        }

        if(key.equals("/data/save-price-level-times")){
            new PriceLevelTimesController(server, core, socket, key, params).savePriceLevelTimes();
        }

        if(key.equals("/data/delete-price-level-times")){
            new PriceLevelTimesController(server, core, socket, key, params).deletePriceLevelTimes();
        }

        if(key.equals("/data/get-follow-on-list")){
            new FollowOnController(server, core, socket, key, params).getFollowOnList();
        }

        if(key.equals("/data/save-follow-on")){
            new FollowOnController(server, core, socket, key, params).saveFollowOn();
        }

        if(key.equals("/data/delete-follow-on")){
            new FollowOnController(server, core, socket, key, params).deleteFollowOn();
        }

        if(key.equals("/data/get-no-partial-quantities")){
            new NoPartialQuantityController(server, core, socket, key, params).getNoPartialQuantities();
        }

        if(key.equals("/data/save-no-partial-quantities")){
            new NoPartialQuantityController(server, core, socket, key, params).savePartialQuantity();
        }

        if(key.equals("/data/delete-no-partial-quantities")){
            new NoPartialQuantityController(server, core, socket, key, params).deletePartialQuantity();
        }


        if(key.equals("/data/get-operator-messages")){
            new OperatorMessageController(server, core, socket, key, params).getOperatorMessages();
        }
        if(key.equals("/data/save-operator-message")){
            new OperatorMessageController(server, core, socket, key, params).saveOperatorMessage();
        }
        if(key.equals("/data/delete-operator-message")){
            new OperatorMessageController(server, core, socket, key, params).deleteOperatorMessage();
        }

        if(key.equals("/data/import-customers")){
            new AccountingController(server, core, socket, key, params).importCustomers();
        }

        if(key.equals("/data/import-employees")){
            new AccountingController(server, core, socket, key, params).importEmployees();
        }

        if(key.equals("/data/import-reset")){
            new AccountingController(server, core, socket, key, params).importReset();
        }

        if(key.equals("/data/import-items")){
            new AccountingController(server, core, socket, key, params).importItems();
        }

        if(key.equals("/data/export-sales")){
            new AccountingController(server, core, socket, key, params).exportSales();
        }

        if(key.equals("/data/get-integration-status-logs")){
            new AccountingController(server, core, socket, key, params).getIntegrationStatusLogs();
        }

        if (key.equals("/data/get-gl-accounts")){
            new AccountingController(server, core, socket, key, params).getGlAccounts();
        }

        if (key.equals("/data/get-accounting-companies")){
            new AccountingController(server, core, socket, key, params).getCompanyList();
        }

        if(key.equals("/data/mark-sequence-exported")){
            new AccountingController(server, core, socket, key, params).markSequenceExported();
        }

        if(key.equals("/data/get-snap-ebt")){
            new SnapEBTController(server, core, socket, key, params).getSnapEBT();
        }

        if(key.equals("/data/save-snap-ebt")){
            new SnapEBTController(server, core, socket, key, params).saveSnapEBT();
        }

        if(key.equals("/data/remove-snap-ebt")){
            new SnapEBTController(server, core, socket, key, params).removeSnapEBT();
        }

        if(key.equals("/data/send-email")){
            new EmailSupportController(server, core, socket, key, params).emailSupport();
        }

        if(key.equals("/data/get-units-of-measure")){
            new UnitsOfMeasureController(server, core, socket, key, params).getUnitsOfMeasure();
        }

        if (key.equals("/data/save-units-of-measure")){
            new UnitsOfMeasureController(server, core, socket, key, params).saveUnitsOfMeasure();
        }

        if(key.equals("/data/delete-units-of-measure")){
            new UnitsOfMeasureController(server, core, socket, key, params).deleteUnitsOfMeasure();
        }

        // accu shift
        if(key.equals("/data/get-pay-types")){
            new AccuShiftController(server, core, socket, key, params).getPayTypes();
        }
        if(key.equals("/data/save-pay-type")){
            new AccuShiftController(server, core, socket, key, params).savePayType();
        }
        if(key.equals("/data/remove-pay-type")){
            new AccuShiftController(server, core, socket, key, params).removePayType();
        }
        if(key.equals("/data/send-times-payroll")){
            new AccuShiftController(server, core, socket, key, params).sendTimesToPayroll();
        }
        if(key.equals("/data/resend-times-payroll")){
            new AccuShiftController(server, core, socket, key, params).resendTimesToPayroll();
        }
        if(key.equals("/data/get-sent-times")){
            new AccuShiftController(server, core, socket, key, params).getSentTimes();
        }
        if(key.equals("/data/get-breaks")){
            new AccuShiftController(server, core, socket, key, params).getBreaks();
        }
        if(key.equals("/data/save-breaks")){
            new AccuShiftController(server, core, socket, key, params).saveBreak();
        }
        if(key.equals("/data/remove-break")){
            new AccuShiftController(server, core, socket, key, params).removeBreak();
        }
        if(key.equals("/data/get-pay-period")){
            new AccuShiftController(server, core, socket, key, params).getPayPeriods();
        }
        if(key.equals("/data/add-times")){
            new AccuShiftController(server, core, socket, key, params).addTimes();
        }
        if(key.equals("/data/edit-time")){
            new AccuShiftController(server, core, socket, key, params).editTime();
        }
        if(key.equals("/data/advance-pay-period")){
            new AccuShiftController(server, core, socket, key, params).advancePayPeriod();
        }
        if(key.equals("/data/remove-time")){
            new AccuShiftController(server, core, socket, key, params).removeTime();
        }
        if(key.equals("/data/save-pay-period-info")){
            new AccuShiftController(server, core, socket, key, params).savePayPeriod();
        }
        if(key.equals("/data/get-pay-period-info")){
            new AccuShiftController(server, core, socket, key, params).getPayPeriodInfo();
        }

        if(key.equals("/data/get-recipe-items")){
            new RecipeController(server, core, socket, key, params).getRecipes();
        }
        if(key.equals("/data/save-recipe-item")){
            new RecipeController(server, core, socket, key, params).saveRecipeItem();
        }
        if(key.equals("/data/delete-recipe-item")){
            new RecipeController(server, core, socket, key, params).deleteRecipeItem();
        }
        if(key.equals("/data/delete-recipe-detailitem")){
            new RecipeController(server, core, socket, key, params).deleteDetailItem();
        }

        if(key.equals("/data/get-flex-groups")){
            new FlexGroupsController(server, core, socket, key, params).getFlexGroups();
        }
        if(key.equals("/data/save-flex-group")){
            new FlexGroupsController(server, core, socket, key, params).saveFlexGroup();
        }
        if(key.equals("/data/delete-flex-group")){
            new FlexGroupsController(server, core, socket, key, params).deleteFlexGroup();
        }
        if(key.equals("/data/delete-flex-group-detail-item")){
            new FlexGroupsController(server, core, socket, key, params).deleteFlexGroupDetail();
        }

        if(key.equals("/data/get-tables")){
            new RoomsTablesController(server, core, socket, key, params).getRoomsTables();
        }
        if(key.equals("/data/remove-room")){
            new RoomsTablesController(server, core, socket, key, params).removeRoom();
        }
        if(key.equals("/data/rename-room")){
            new RoomsTablesController(server, core, socket, key, params).renameRoom();
        }
        if(key.equals("/data/save-room")){
            new RoomsTablesController(server, core, socket, key, params).saveRoom();
        }
        if(key.equals("/data/remove-table")){
            new RoomsTablesController(server, core, socket, key, params).removeTable();
        }

        if(key.equals("/data/get-employees")){
            new EmployeeController(server, core, socket, key, params).getEmployees();
        }
        if(key.equals("/data/save-employee")){
            new EmployeeController(server, core, socket, key, params).saveEmployee();
        }
        if(key.equals("/data/delete-employee")){
            new EmployeeController(server, core, socket, key, params).removeEmployee();
        }

        if (key.equals("/data/get-e-conduit-terminals")) {
            new EConduitTerminalController(server, core, socket, key, params).getEConduitTerminals();
        }
        if (key.equals("/data/add-e-conduit-terminal")) {
            new EConduitTerminalController(server, core, socket, key, params).addEconduitTerminal();
        }
        if (key.equals("/data/edit-e-conduit-terminal")) {
            new EConduitTerminalController(server, core, socket, key, params).editEconduitTerminal();
        }
        if (key.equals("/data/remove-e-conduit-terminal")) {
            new EConduitTerminalController(server, core, socket, key, params).removeEConduitTerminal();
        }

        if (key.equals("/data/get-tri-pos-terminals")) {
            new TriPOSTerminalController(server, core, socket, key, params).getTriPOSTerminals();
        }
        if (key.equals("/data/add-tripos-terminal")) {
            new TriPOSTerminalController(server, core, socket, key, params).addTriPOSTerminal();
        }
        if (key.equals("/data/remove-tripos-terminal")) {
            new TriPOSTerminalController(server, core, socket, key, params).removeTriPOSTerminal();
        }
        if(key.equals("/data/modify-tripos-terminal")){
            new TriPOSTerminalController(server, core, socket, key, params).modifyTriPOSTerminal();
        }

        if(key.equals("/data/get-item-barcodes")){
            new BarcodeController(server, core, socket, key, params).getItemBarcodes();
        }
        if(key.equals("/data/clear-barcode-counts")){
            new BarcodeController(server, core, socket, key, params).clearBarcodeCounts();
        }
        if(key.equals("/data/save-barcode-count")){
            new BarcodeController(server, core, socket, key, params).saveBarcodeCount();
        }

        if(key.equals("/data/get-choice-keys")){
            new ChoiceKeysController(server, core, socket, key, params).getChoiceKeys();
        }
        if(key.equals("/data/remove-choice-key")){
            new ChoiceKeysController(server, core, socket, key, params).removeKey();
        }
        if(key.equals("/data/add-choice-key")){
            new ChoiceKeysController(server, core, socket, key, params).addChoiceKey();
        }
        if(key.equals("/data/rename-choice-group")){
            new ChoiceKeysController(server, core, socket, key, params).renameChoiceGroup();
        }
        if(key.equals("/data/update-choice-keys")){
            new ChoiceKeysController(server, core, socket, key, params).updateChoiceKeys();
        }

        if(key.equals("/data/set-appetizers")){
            new RemoteDisplayController(server, core, socket, key, params).setAppetizers();
        }
        if(key.equals("/data/get-remote-display-devices")){
            new RemoteDisplayController(server, core, socket, key, params).getRemoteDisplayDevices();
        }
        if(key.equals("/data/save-remote-display-device")){
            new RemoteDisplayController(server, core, socket, key, params).saveRemoteDisplayDevice();
        }
        if(key.equals("/data/delete-remote-display-device")){
            new RemoteDisplayController(server, core, socket, key, params).deleteRemoteDisplayDevice();
        }
        if(key.equals("/data/delete-remote-display-item-type")){
            new RemoteDisplayController(server, core, socket, key, params).removeRemoteDisplayItemType();
        }
        if(key.equals("/data/delete-remote-display-till")){
            new RemoteDisplayController(server, core, socket, key, params).removeRemoteDisplayTill();
        }
        if(key.equals("/data/get-remote-display-settings")){
            new RemoteDisplayController(server, core, socket, key, params).getSettings();
        }
        if(key.equals("/data/save-remote-display-settings")){
            new RemoteDisplayController(server, core, socket, key, params).saveSettings();
        }

        //QBO
        if (key.equals("/data/connect-to-qbo")){ // Initiate QBO Request
            new QBOController(server, core, socket, key, params).connectToQBO();
        }

        // The key was already lowercased above, so equalsIgnoreCase adds nothing beyond a plain
        // comparison on it. This branch accepts the path both with and without the '.html' suffix.
        if (key.equalsIgnoreCase("/qbo_requesttoken") || key.equalsIgnoreCase("/qbo_requesttoken.html")){
            new QBOController(server, core, socket, key, params).requestTokenRedirect();
        }


        // Uses contains rather than equals because this key still carries its query string and
        // original case. For example, '/qbo_accesstoken?a=Ab1&b=9' reaches this branch and no
        // other.
        if (key.contains("/qbo_accesstoken")){
            // parameters arrive in the query string
            int index = key.indexOf("?");
            // indexOf finds the first '?'. In the example above it is at index 16, so
            // substring(17) gives 'a=Ab1&b=9'. With no '?', indexOf returns -1 and the incoming
            // params are used unchanged.
            if(index > -1){
                String urlParamStr = key.substring(index + 1);
                // The result of getPostValues replaces the whole params table for this request.
                // Anything the caller had put in params is therefore not passed to the controller.
                params = server.getPostValues(urlParamStr);
            }
            // The key handed to the controller still includes the '?' and the query string, with
            // their original case.
            new QBOController(server, core, socket, key, params).requestAccessToken();
        }

        if (key.equals("/data/disconnect-qbo")){
            new QBOController(server, core, socket, key, params).disconnectQBO();
        }

        if (key.equals("/data/check-qbo-status")){
            new QBOController(server, core, socket, key, params).checkQBOStatus();
        }

        // This path is matched with its '.html' extension and lies outside '/data/'. Because of
        // the lowercasing above, '/Email_Report.html' also matches.
        if (key.equals("/email_report.html")){
            new EmailReportController(server, core, socket, key, params).handle();
        }

        if(key.equals("/data/get-scheduled-reports")){
            new EmailReportController(server, core, socket, key, params).getScheduledReports();
        }
        if(key.equals("/data/save-scheduled-reports")){
            new EmailReportController(server, core, socket, key, params).saveScheduledReports();
        }
        if(key.equals("/data/delete-scheduled-reports")){
            new EmailReportController(server, core, socket, key, params).deleteScheduledReport();
        }

        if(key.equals("/data/create-audit-data")){
            new ILAuditDataController(server, core, socket, key, params).createFile();
        }

        if (key.equals("/data/send-email-from-report")){
            new EmailReportController(server, core, socket, key, params).sendEmailFromReport();
        }

        if(key.equals("/data/upload-item-image")){
            new ItemsController(server, core, socket, key, params).uploadItemImage();
        }

        if (key.equals("/data/import-export-data")) {
            new ImportExportDataController(server, core, socket, key, params).importExportData();
        }

        // The deli-scale category paths use ImportExportDataController here too, while the
        // settings paths earlier build DeliScaleController.
        if (key.equals("/data/get-deli-scale-categories")) {
            new ImportExportDataController(server, core, socket, key, params).getDeliScaleCategories();
        }

        if (key.equals("/data/save-deli-scale-categories")) {
            new ImportExportDataController(server, core, socket, key, params).setDeliScaleCategory();
        }

        if (key.equals("/data/get-server-configuration")) {
            new ServerConfigurationController(server, core, socket, key, params).getServerConfiguration();
        }
        if (key.equals("/data/get-monitor-info")) {
            new ServerConfigurationController(server, core, socket, key, params).getMonitorInfo();
        }
        if (key.equals("/data/save-module")) {
            new ServerConfigurationController(server, core, socket, key, params).saveModule();
        }
        if (key.equals("/data/remove-module")) {
            new ServerConfigurationController(server, core, socket, key, params).removeModule();
        }
        if (key.equals("/data/set-tips-tender-code")) {
            new ServerConfigurationController(server, core, socket, key, params).setTipsTenderCode();
        }
        if (key.equals("/data/restart-server")) {
            new ServerConfigurationController(server, core, socket, key, params).restartServer();
        }

        // item attributes
        if (key.equals("/data/get-item-attributes")) {
            new ItemAttributesController(server, core, socket, key, params).getItemAttributes();
        }
        if (key.equals("/data/save-item-attributes")) {
            new ItemAttributesController(server, core, socket, key, params).updateAttributes();
        }
        if (key.equals("/data/delete-item-attributes")) {
            new ItemAttributesController(server, core, socket, key, params).deleteItemAttributes();
        }

        // pos stations
        if (key.equals("/data/get-pos-stations")) {
            new POSStationsController(server, core, socket, key, params).getPOSStations();
        }
        if (key.equals("/data/save-pos-station")) {
            new POSStationsController(server, core, socket, key, params).updatePosStation();
        }

        // israel tax auth
        if (key.equals("/data/il-tax-login")) {
            new ILTaxAuthController(server, core, socket, key, params).linkAccount();
        }
        if (key.equals("/data/get-il-tax-link-status")) {

            //check if account is linked
            new ILTaxAuthController(server, core, socket, key, params).getStatus();
        }
        // This is the final check. If no branch has matched, the method simply ends and writes no
        // response of its own.
        if (key.equals("/data/submit-il-audit-files")) {
            new ILTaxAuthController(server, core, socket, key, params).uploadAuditFiles();
        }

    }

    /**
     * An immutable pair: a package-qualified controller class name and an action method name. It
     * is an inner class, not a static one, so each Route holds a reference to the router that
     * created it.
     */
    private class Route
    {
        /**
         * Field initializers run before the constructor body, so this prefix is already set when
         * the constructor builds the class name.
         */
        private final String controllersPackage = "QuameNix.Controllers";
        private final String controllerClass;
        private final String controllerMethod;

        public Route(String controllerName, String method)
        {
            // Builds the fully qualified name for Class.forName. For example, "LoginController"
            // becomes "QuameNix.Controllers.LoginController".
            this.controllerClass = String.format("%s.%s", controllersPackage, controllerName);
            // Stored as given. Nothing here checks that the class or the method exists, so a name
            // that matches nothing shows up only when a request reaches this route.
            this.controllerMethod = method;
        }

        /**
         * Returns the package-qualified name, ready to pass to Class.forName.
         */
        public String getClassName()
        {
            return this.controllerClass;
        }

        /**
         * Returns the stored method name. invokeRouteActionDynamically matches it as an exact
         * name.
         */
        public String getMethod()
        {
            return this.controllerMethod;
        }
    }
}
