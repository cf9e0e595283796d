/*
 * Declares every operation a server core must offer. It has no fields, constants or default
 * bodies, so the interface holds no state and sets no call order itself. The signatures cover
 * order saving and tax calculation, item, menu, customer and employee data, several card and
 * tender paths, reports and Z-out data, sync and configuration exchange, and setters that take
 * handler objects. Data mostly crosses as Strings, including parameters named as XML, or as
 * POSDataContainer and raw Vector, ArrayList and Hashtable values. Orders are keyed by int in some
 * methods and by String in others, so callers convert between the two forms.
 */
package MilaRa;

import QuasaRen.AdjustmentSession;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;

import PriteNor.AccuShiftData;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import POSBase.POSData;

import QuasaLix.AdInfo;
import QuasaLix.BackupInfo;
import QuasaLix.BarCodeInfo;
import QuasaLix.Check;
import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.DataSummary;
import QuasaLix.DeliveryAddress;
import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.EConduitTerminal;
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
import QuasaLix.QBOAuth;
import QuasaLix.QualifyingQtyType;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.RoomChargeGuest;
import QuasaLix.SMTPCredentials;
import QuasaLix.SageAuth;
import QuasaLix.SalePrice;
import QuasaLix.SearchObject;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;
import QuasaLix.UnitOfMeasure;
import QuasaLix.User;
import QuasaLix.UserSecureCodes;
import QuasaLix.UserSession;

import android.content.Context;
import android.content.res.Resources;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Contract for the server core. Every member is implicitly public and abstract with no default
 * body. Any implementation must supply all of them, and adding a method here breaks every
 * implementing class until it does. Types such as ServerObject, CustomerPriceBase and
 * WebServerBase are used without an import, so they resolve from the MilaRa package;
 * moving this interface to another package means importing them. Collections are raw Vector,
 * ArrayList and Hashtable, so element types are unchecked and callers cast what they read.
 */
public interface ServerCore {

  /**
   * addAuthorizedDevice, isAuthorizedDevice and deleteAuthorizedDevice all take the same deviceId
   * String, and login also takes a deviceId as its last argument.
   */
  void addAuthorizedDevice(String deviceId);

  /**
   * Declares the broad checked Exception, so every caller must catch or rethrow Exception. It
   * takes no argument, unlike setGratuityItem, which takes an Item.
   */
  void addGratuityItem() throws Exception;

  /**
   * deleteMissingValueFile takes the same fileName and int type pair. No named constants for type
   * are declared here, so callers pass raw ints.
   */
  void addMissingValue(String fileName, String value, int type);

  /**
   * addToExceptions, addToOrderPrinters, addToOutputs, addToShiftPrinters and setLoginScreen all
   * take a ServerObject, so passing an object to the wrong one still compiles.
   */
  void addToExceptions(ServerObject exceptionHandler);

  /**
   * addToLog, debugLog, logText and logTransactionText each take one String and declare no checked
   * exception, so callers need no try block around them.
   */
  void addToLog(String text);

  void addToOrderPrinters(ServerObject printer);

  void addToOutputs(ServerObject output);

  void addToShiftPrinters(ServerObject printer);

  /**
   * Sessions are added as UserSession objects, but getUserSession looks one up by userId, while
   * updateUserSessionLastActive and userSessionIsValid take a sessionId. Two different keys
   * therefore appear across the session methods.
   */
  void addUserSession(UserSession session);

  String autoRegisterComoMember(String phone);

  /**
   * Money is returned as a double, and binary floating point cannot hold most decimal amounts
   * exactly. For example, 0.1 + 0.2 evaluates to 0.30000000000000004, so callers round before
   * displaying or comparing.
   */
  double calculateCashDiscount(Order order);

  /**
   * Turns a String argument into an Order result. The two-argument overload adds a long time
   * value.
   */
  Order calculateTaxes(String orderXml);

  /**
   * Any int or long second argument selects this overload, because an int widens to long. A
   * one-argument call selects the other overload.
   */
  Order calculateTaxes(String orderXml, long time);

  /**
   * The price arrives as a double and success comes back as a boolean, while updateItemPrice takes
   * an Item and an int price level and returns a double.
   */
  boolean changeItemPrice(String itemCode, double price);

  /**
   * The old and new passwords are adjacent Strings, so swapping them compiles. The result is a
   * String, not the boolean many other change methods return.
   */
  String changeMerchantPassword(String oldPassword, String newPassword);

  boolean checkExistingApRequest();

  boolean checkSerialNumberBlocked();

  /**
   * A single boolean goes in and an int count comes back.
   */
  int checkStrongPswdCount(boolean checkAll);

  void clearAllBarcodes();

  /**
   * closeBatch takes no arguments, while getBatchSummary needs both a terminal and a batch String.
   */
  String closeBatch();

  boolean compactRepairDatabase();

  boolean connectILTaxAccount(String code, String companyId);

  void convertAccuShiftConfigurationToNG();

  /**
   * Four Strings in a row, with the source key set and page first and the destination key set and
   * page after. Any ordering mistake compiles.
   */
  boolean copyMenuPage(String keySet, String page, String newKeySet, String newPage);

  boolean createBackupFile();

  /**
   * Takes two User values followed by two passcode Strings. Swapping either pair is not caught by
   * the compiler.
   */
  String createSecurePasscode(User user, User authorizer, String oldPasscode, String newPasscode);

  /**
   * Takes the industry and country as two adjacent Strings. setCountry and getCountry handle the
   * country separately.
   */
  void createSetupData(String industry, String country);

  String createTenderCode();

  /**
   * debugLog has the same signature as logText, and setDebugLogging takes the boolean switch.
   */
  void debugLog(String text);

  /**
   * decrypt takes the key as a String and the ciphertext as byte[], while encrypt takes a String
   * key and returns byte[]. Neither output feeds the other directly, so callers convert between
   * the two forms. Both throw the checked GeneralSecurityException, which callers must catch or
   * declare.
   */
  String decrypt(String key, byte[] cipherText) throws GeneralSecurityException;

  boolean deleteAllCustomers();

  /**
   * The boolean includeMenuKeys is the only argument, so a bare true or false at the call site is
   * easy to misread.
   */
  boolean deleteAllItems(boolean includeMenuKeys);

  void deleteAuthorizedDevice(String deviceId);

  /**
   * deleteChoiceGroupPage takes the page first and the group second, while insertChoiceGroupPage
   * puts two ints, page and position, before two Strings.
   */
  boolean deleteChoiceGroupPage(int page, String groupName);

  boolean deleteChoiceKey(int keyId);

  /**
   * Takes a raw Vector, while updateCompReasons takes a POSDataContainer or a Hashtable. Element
   * types are not checked at compile time.
   */
  boolean deleteCompReasons(Vector reasons);

  boolean deleteDeliveryAddress(DeliveryAddress address);

  boolean deleteDiscountReasons(Vector reasons);

  /**
   * Deletes by a long timeId, while updateEmployeeTime identifies the record through an employeeId
   * String plus a TimeDetail.
   */
  void deleteEmployeeTime(long timeId);

  void deleteFlexGroup(String groupId);

  void deleteFlexGroupDetail(FlexGroupDetail detail);

  boolean deleteItemAttributes(int attributeId);

  boolean deleteItemCategory(ItemCategory category);

  boolean deleteLoyaltyPointsProgram(String programId);

  boolean deleteMenuKey(int keyId);

  void deleteMissingValueFile(String fileName, int type);

  /**
   * Product lines are fetched and deleted by int id through getProductLine and deleteProductLine,
   * but updated by passing a whole ProductLine to the void updateProductLine.
   */
  void deleteProductLine(int productLineId);

  void deleteRegionalServer(String serverId);

  boolean deleteSalePrice(int salePriceId);

  /**
   * Takes a single Timestamp and returns a boolean.
   */
  boolean deleteSalesRecords(Timestamp beforeDate);

  void deleteServerSyncSchedule(int scheduleId);

  boolean deleteTable(String tableName);

  boolean deleteTenderCode(String code);

  /**
   * Tills are named by String here and in getTillByName and setTillInUse, while updateTill and
   * setTillStartingCash take a Till object.
   */
  boolean deleteTill(String tillName);

  boolean deleteUnitOfMeasure(String code);

  boolean disableCustomerBalance();

  /**
   * Host sync is controlled through disableHostSync, forceHostSync(boolean), hostSyncActive() and
   * setHostSyncActive. The setter takes a String status, although the getter returns a boolean.
   */
  void disableHostSync();

  /**
   * Email receipts take an Order object, while sendSMSReceipt takes an int orderId.
   */
  void emailReceipt(Order order, String emailAddress);

  String emailTestSetup(String emailAddress);

  byte[] encrypt(String key, String plainText) throws GeneralSecurityException;

  /**
   * The host String and the boolean secure flag are the only inputs. The client it relates to is
   * read back through getWebSocketProxyClient as a WebSocketClientBase.
   */
  void establishWebSocketClient(String host, boolean secure);

  /**
   * Adjustment export takes one AdjustmentSession, while receiving export on the next method takes
   * a raw Vector of sessions.
   */
  String exportItemAdjustmentsRequest(AdjustmentSession session);

  String exportItemReceivingRequest(Vector sessions);

  boolean exportNewItemsRequest();

  /**
   * Shares its first two parameters with the three-argument overload, which adds the resend
   * boolean. Both return a boolean.
   */
  boolean exportSalesRequest(int sequence, String till);

  boolean exportSalesRequest(int sequence, String till, boolean resend);

  /**
   * Takes a raw ArrayList and returns a String, while getEmployeeTimesSent(ArrayList) returns an
   * ArrayList.
   */
  String exportTimesRequest(ArrayList employees);

  /**
   * Four overloads share this name: (String), (String,long), (String,boolean) and
   * (String,boolean,boolean). A call such as findItemByCode(code, 0) resolves to the long form,
   * because an int widens to long but never converts to boolean.
   */
  Item findItemByCode(String code);

  Item findItemByCode(String code, long time);

  Item findItemByCode(String code, boolean checkAlternates);

  /**
   * checkAlternates and includeInactive are adjacent booleans, so swapping them compiles.
   */
  Item findItemByCode(String code, boolean checkAlternates, boolean includeInactive);

  /**
   * Has the same parameter and return types as findItemByCode(String) and getItemByCode, so the
   * compiler cannot catch a call to the wrong one.
   */
  Item findPOSItemByCode(String code);

  void finishZenveRelStartup();

  /**
   * The course is an int here, while setCourseLinesFired and setOrderCurrentCourse take the course
   * as a String.
   */
  void fireTableOrders(String tableName, int course);

  void forceHostSync(boolean fullSync);

  String generateClientConnectCode();

  /**
   * getAccuCountClientConfiguration, getAccuShiftClientConfiguration and getClientConfiguration
   * all map a clientId String to a String. Their update counterparts take the clientId and
   * configuration and return a boolean.
   */
  String getAccuCountClientConfiguration(String clientId);

  String getAccuPOSModuleConfigurations();

  String getZenveRelConfigFileContents();

  String getZenveRelLog();

  String getZenveRelModuleConfigurations();

  String getAccuShiftClientConfiguration(String clientId);

  POSDataContainer getAccuShiftConfigFiles();

  String getAccuShiftModuleConfigurations();

  /**
   * Returns a POSDataContainer, not an AdjustmentSession, although updateAdjustmentSession takes
   * an AdjustmentSession.
   */
  POSDataContainer getAdjustmentSessionById(String sessionId);

  POSDataContainer getAdjustmentSessions();

  /**
   * open and closed are adjacent booleans, so swapping them compiles. The no-argument overload
   * takes neither.
   */
  POSDataContainer getAdjustmentSessions(boolean open, boolean closed);

  POSDataContainer getAllCustomerLoyaltyPurchases();

  POSDataContainer getAllCustomerTypes();

  POSDataContainer getAllFlexGroupDetail();

  POSDataContainer getAllFlexGroups();

  POSDataContainer getAllFollowOns();

  POSDataContainer getAllItemCategories();

  POSDataContainer getAllItemTypes();

  POSDataContainer getAllItemsSold();

  POSDataContainer getAllLocations();

  POSDataContainer getAllLoyaltyPointsPrograms();

  POSDataContainer getAllMenuKeys();

  POSDataContainer getAllOperatorMessages();

  String getAllPOSStations();

  POSDataContainer getAllQualifyingQtyTypes();

  POSDataContainer getAllSalePrices();

  POSDataContainer getAllTables();

  POSDataContainer getAllTaxAuthorities();

  POSDataContainer getAllUnitOfMeasures();

  POSDataContainer getAllVendors();

  /**
   * Alternate codes are read as a raw Vector, saved per item with a Vector, set in bulk from a
   * Hashtable and reloaded by refreshAlternateItemCodes. That makes three collection types for one
   * kind of data.
   */
  Vector getAlternateItemCodes(String itemCode);

  POSDataContainer getAlternateTaxesList();

  /**
   * getAndroidDeviceId and getServerAndroidId are both no-argument String getters, so the compiler
   * will not catch one used in place of the other.
   */
  String getAndroidDeviceId();

  /**
   * The version is a double, so 1.10 and 1.1 are the same value, and only versions whose parts fit
   * a single decimal number can be told apart.
   */
  double getApVersion();

  POSDataContainer getAppetizerItemTypes();

  int getAutoGratuitySize();

  /**
   * Takes the whole Order and returns the tax as a double, while getAutoGratuitySize takes nothing
   * and returns an int.
   */
  double getAutoGratuityTax(Order order);

  POSDataContainer getBackupFileNames();

  BackupInfo getBackupInfo();

  BarCodeInfo getBarCodeSetup();

  String getBatchSummary(String terminal, String batch);

  /**
   * Breaks are read as a raw ArrayList, replaced through updateBreaks(ArrayList) and removed by
   * int breakId. setEmployeeClockIn also takes a breakId int.
   */
  ArrayList getBreaks();

  /**
   * The parameter order here is last4, date, closed, till, but getFilteredOrders takes filter,
   * till, date, closed, so the same values sit in different positions.
   */
  POSDataContainer getCardLast4Orders(String last4, Timestamp date, boolean closed, String till);

  /**
   * getCardType takes a card number, while getEMVCardTypeInfo and getEuroCardTypeInfo take card
   * data. All three accept a plain String.
   */
  String getCardType(String cardNumber);

  String getCardsSetup();

  String getCarryOutTaxCode();

  String getCentralInfo();

  /**
   * A get method that takes an int orderId and answers with a boolean.
   */
  boolean getCheckPrinted(int orderId);

  ChoiceGroup getChoiceGroup(String groupName);

  /**
   * Returns a long, while getChoicesSync and the other sync getters take a java.sql.Timestamp, so
   * handing this value to them needs a conversion.
   */
  long getChoicesCacheSyncTime();

  POSDataContainer getChoicesList();

  POSDataContainer getChoicesSync(Timestamp since);

  String getClientConfiguration(String clientId);

  String getClientVersions(String clientType);

  /**
   * Clock-in lookups are keyed by employeeId plus an int payLevel. getClockOutPrintData also needs
   * the clock-in Timestamp, which getClockInTime can supply.
   */
  int getClockInPayLevel(String employeeId);

  String getClockInPrintData(String employeeId, int payLevel);

  Timestamp getClockInTime(String employeeId, int payLevel);

  String getClockOutPrintData(String employeeId, int payLevel, Timestamp clockInTime);

  /**
   * Closed and open orders come back as raw Vectors, while delivery and outbound orders come back
   * as POSDataContainer.
   */
  Vector getClosedOrders(String till);

  String getCloudInfo();

  /**
   * Each cloud report method takes the location String first, and the report variants add a
   * TransactionReportOptions second.
   */
  POSDataContainer getCloudItemCategories(String location);

  POSDataContainer getCloudItemTypeSummaryData(String location, TransactionReportOptions options);

  POSDataContainer getCloudItemTypes(String location);

  POSDataContainer getCloudSalesByHour(String location, TransactionReportOptions options);

  POSDataContainer getCloudSalesByItem(String location, TransactionReportOptions options);

  POSDataContainer getCloudTenderSummaryData(String location, TransactionReportOptions options);

  POSDataContainer getCloudTransactionData(String location, TransactionReportOptions options);

  String getComoCustomer(String customerData);

  String getComoCustomerBenefits(Order order);

  String getComoInfo();

  POSDataContainer getCompReasons();

  /**
   * getCompReasonsHashtable and getCompReasonsTable have nearly the same name, no parameters and
   * the same return type, so a call to the wrong one compiles.
   */
  Hashtable getCompReasonsHashtable();

  Hashtable getCompReasonsTable();

  Company getCompany();

  Vector getCompanyInfoList();

  CompanySetupInfo getCompanySetup();

  POSDataContainer getCompletedSyncHistory(String serverId, String syncType);

  POSDataContainer getConfigFiles();

  String getCountry();

  POSDataContainer getCourseNames();

  Hashtable getCourseNamesHashtable();

  double getCreditCardReceiptThreshhold();

  /**
   * Declared void despite the get prefix, so any result can only reach the caller through the
   * Employee passed in or through other state. getEmployeePeriodDetail and
   * getEmployeeTimesSent(Employee) have the same shape.
   */
  void getCurrentPeriodCompletedDetail(Employee employee);

  Customer getCustomerByCode(String code);

  POSDataContainer getCustomerDiscounts();

  LoyaltyPurchase getCustomerLoyaltyPurchases(String customerCode);

  POSDataContainer getCustomerOrdersInvoiced(String customerCode);

  CustomerPriceBase getCustomerPriceHandler();

  Hashtable getCustomerStatusHashtable();

  POSDataContainer getCustomerTerms();

  POSDataContainer getCustomerTermsSync(Timestamp since);

  POSDataContainer getCustomerTransactions(String customerCode);

  POSDataContainer getCustomers();

  Hashtable getCustomersAccountingRefTable();

  /**
   * java.sql.Connection is AutoCloseable. Nothing in this interface states whether the caller or
   * the implementation closes the returned connection.
   */
  Connection getDatabaseConnection();

  String getDatabaseDriverName();

  String getDatabaseHost();

  String getDatabaseName();

  String getDatabasePath();

  String getDatabasePswd();

  String getDatabaseStatistics();

  String getDatabaseUser();

  /**
   * This is the only method here that takes a java.sql.Connection, so the caller provides the
   * connection, for example one from getDatabaseConnection.
   */
  Vector getDeliveryAddresses(Connection connection, String customerCode);

  POSDataContainer getDeliveryOrders(String till);

  POSDataContainer getDiscountReasons();

  Hashtable getDiscountReasonsHashtable();

  /**
   * Takes two adjacent Timestamps for the range, then the discount type and a comps boolean, and
   * returns a raw Hashtable.
   */
  Hashtable getDiscountsReportByDiscountType(Timestamp start, Timestamp end, String discountType, boolean comps);

  EConduitTerminal getEConduitTerminalById(String terminalId);

  EConduitTerminal getEConduitTerminalByName(String terminalName);

  POSDataContainer getEConduitTerminals();

  /**
   * Takes the amount, then the terminalId, apiKey and apiPassword trio shared by the other
   * eConduit methods, plus a raw Vector of tip percentages.
   */
  String getEConduitTip(double amount, String terminalId, String apiKey, String apiPassword, Vector tipPercentages);

  String getEMVCardTypeInfo(String cardData);

  POSDataContainer getEMVTerminals();

  /**
   * Despite the singular name, it returns a raw Vector. getEmployeeInfo returns an Employee for
   * the same kind of argument.
   */
  Vector getEmployeeById(String employeeId);

  Employee getEmployeeInfo(String employeeId);

  void getEmployeePeriodDetail(Employee employee);

  /**
   * Unlike getEmployeePeriodDetail, this range variant returns an Employee, so callers use the
   * returned value rather than the argument.
   */
  Employee getEmployeePeriodDetailFromTimeRange(Employee employee, Timestamp start, Timestamp end);

  /**
   * The ArrayList overload returns an ArrayList while the Employee overload returns void.
   * Overloads may differ in return type when their parameters differ.
   */
  ArrayList getEmployeeTimesSent(ArrayList employees);

  void getEmployeeTimesSent(Employee employee);

  ArrayList getEmployees();

  ArrayList getEmployeesTimeFromDateRange(Timestamp start, Timestamp end);

  ArrayList getEmployeesWithOpenDetail();

  /**
   * The no-argument and boolean overloads, plus the range variant below, all return raw
   * ArrayLists.
   */
  ArrayList getEmployeesWithOpenDetail(boolean includeBreaks);

  ArrayList getEmployeesWithOpenDetailFromTimeRange(Timestamp start, Timestamp end);

  byte[] getEncodedKey();

  byte[] getEncodedKey2();

  String getEuroCardTypeInfo(String cardData);

  /**
   * exportType is a raw int with no declared constants, and the method declares the broad checked
   * Exception.
   */
  POSDataContainer getExportSales(int exportType, String data) throws Exception;

  String getFTPInfo();

  /**
   * offset and length are ints, so the largest reachable offset is 2,147,483,647, about 2 GiB.
   * Larger files cannot be addressed past that point through this call.
   */
  byte[] getFileSegment(String fileName, int offset, int length);

  POSDataContainer getFilteredCustomers(String filter);

  /**
   * The single-argument overload has the same filter but no activeOnly flag.
   * getFilteredCustomersCount takes only the filter.
   */
  POSDataContainer getFilteredCustomers(String filter, boolean activeOnly);

  int getFilteredCustomersCount(String filter);

  POSDataContainer getFilteredItems(String filter, long time, Customer customer);

  /**
   * The price level is an int here and in updateItemPrice, but a String in getSalePrice.
   */
  POSDataContainer getFilteredItems(String filter, long time, Customer customer, int priceLevel);

  /**
   * The four-argument form takes field first and value second, while the three-argument form below
   * takes filter first and field second. Swapped Strings compile in both.
   */
  POSDataContainer getFilteredItemsByField(String field, String value, String itemType, boolean exact);

  POSDataContainer getFilteredItemsByField(String filter, String field, boolean exact);

  /**
   * The two-argument count takes filter then field, while the three-argument count takes field,
   * value, itemType. The first argument means a different thing in each.
   */
  int getFilteredItemsCount(String filter, String field);

  int getFilteredItemsCount(String field, String value, String itemType);

  /**
   * Takes filter, till, date, closed, a different order from getCardLast4Orders.
   */
  POSDataContainer getFilteredOrders(String filter, String till, Timestamp date, boolean closed);

  /**
   * The String overload returns a POSDataContainer, while the no-argument overload returns a
   * Hashtable. getFlexGroups likewise returns a Hashtable where getAllFlexGroups returns a
   * POSDataContainer.
   */
  POSDataContainer getFlexGroupDetail(String groupId);

  Hashtable getFlexGroupDetail();

  Hashtable getFlexGroups();

  /**
   * Returns a single FollowOn for an itemCode and type pair. saveFollowOns takes one FollowOn and
   * returns a String.
   */
  FollowOn getFollowOns(String itemCode, String type);

  String getFontNames();

  POSDataContainer getFoodStampTypes();

  Item getGratuityItem();

  GratuitySetup getGratuitySetup();

  /**
   * getHostReply and setHostReply both take a requestId String, which is the only link between the
   * two calls visible in this interface.
   */
  String getHostReply(String requestId);

  Hashtable getHostSyncControlData();

  /**
   * The int attempt sits between the Order and the reference String.
   */
  String getILInvoiceApprovalNumber(Order order, int attempt, String reference);

  Hashtable getILTaxLinkAccountStatus();

  /**
   * getImage returns a whole file as byte[], while getFileSegment returns a slice by offset and
   * length.
   */
  byte[] getImage(String fileName);

  Vector getImageFileNames();

  Hashtable getImagesSyncControlData();

  String getInstallFileInfo(String product, String version);

  String getIntegrationType();

  String getIntegratorLog();

  String getInvoiceMessage();

  /**
   * Both this method and getOrderByInvNum take a single int, so passing an order id where an
   * invoice number is expected compiles.
   */
  int getInvoiceNumber(int orderId);

  POSDataContainer getInvoicedItemDetailData(Timestamp start, Timestamp end);

  POSDataContainer getItemAttributes();

  /**
   * Unlike getItemByCode and getItemByName, this lookup declares the checked Exception, so callers
   * must handle it.
   */
  Item getItemByAccountingRef(String accountingRef) throws Exception;

  Item getItemByCode(String code);

  Item getItemByName(String name);

  POSDataContainer getItemCategories();

  POSDataContainer getItemGroup(String groupId);

  POSDataContainer getItemGroupMasterIds(boolean includeDetail);

  POSDataContainer getItemList();

  POSDataContainer getItemLookup(String filter);

  /**
   * Declared void, so any prices it produces can only reach the caller through the Item passed in.
   * updatePricesWithVatRemoved has the same shape.
   */
  void getItemPricesWithTax(Item item);

  POSDataContainer getItemReferenceData();

  /**
   * reportType is a raw int. The six-argument overload adds a raw ArrayList of tills after the two
   * Timestamps.
   */
  POSDataContainer getItemSoldData(String itemCode, String itemType, int reportType, Timestamp start, Timestamp end);

  POSDataContainer getItemSoldData(String itemCode, String itemType, int reportType, Timestamp start, Timestamp end, ArrayList tills);

  /**
   * searchCodes and searchNames are adjacent booleans, so swapping them compiles.
   */
  POSDataContainer getItemsBySearch(String text, boolean searchCodes, boolean searchNames);

  POSDataContainer getItemsSync(Timestamp since);

  POSDataContainer getKeySetNames();

  Timestamp getLastCloudSyncTime();

  String getLicenseFor(String module);

  /**
   * Literals are read one at a time by key or all together as a String, and written back as one
   * String through updateLiterals.
   */
  String getLiteral(String key);

  String getLiterals();

  POSDataContainer getLiveAccountingUpdateOrders(Timestamp since);

  /**
   * The boolean all is the only difference from the one-argument overload.
   * updateLiveAccountingTimeStamp writes an int orderId with a Timestamp.
   */
  POSDataContainer getLiveAccountingUpdateOrders(Timestamp since, boolean all);

  String getLogFile(String fileName);

  String getLoyaltyCompReason();

  double getLoyaltyOrderPoints(Order order);

  String getLoyaltyPlanBalance(String customerCode);

  /**
   * Declared void with a Customer argument, while getLoyaltyPlanBalance takes a customerCode and
   * returns a String.
   */
  void getLoyaltyPlanBalances(Customer customer);

  POSDataContainer getLoyaltyPointsPrograms(Item item);

  LoyaltyProg getLoyaltyProgram();

  POSDataContainer getMenuKeysList();

  POSDataContainer getMenuKeysSync(Timestamp since);

  POSDataContainer getMenuPages();

  String getMerchantCredentials();

  String getMessage();

  String getMonitorInfo();

  /**
   * getNewQBOAuth and getQBOAuth have the same signature, and setQBOAuthValues and
   * readQBOAuthValues take the values in and reload them.
   */
  QBOAuth getNewQBOAuth();

  int getNewsBannerInterval();

  AdInfo getNextAd(String station, String location);

  /**
   * Each next-number getter returns an int, so a number series is bounded by 2,147,483,647.
   */
  int getNextInvoiceAccountNumber();

  int getNextInvoiceNumber();

  int getNextInvoiceOrderNumber();

  int getNextInvoicePaymentNumber();

  int getNextReturnNumber();

  int getNextTransactionNumber();

  POSDataContainer getNoPartialQuantityItems();

  POSDataContainer getNoPartialQuantityItemsSync(Timestamp since);

  /**
   * Dates are Strings here, while searchDataChanges and most reports take java.sql.Timestamp
   * values.
   */
  Vector getObjectByDate(String objectType, String startDate, String endDate, String itemCodes);

  Vector getObjectList(SearchObject search);

  int getOldestOpenSaleDays();

  Vector getOpenGratuityOrders(String till, String user);

  Vector getOpenOrderCounts(String till);

  Vector getOpenOrders(String till);

  /**
   * The four-argument overload adds user, table and an all flag to the till. user and table are
   * adjacent Strings, so swapping them compiles.
   */
  Vector getOpenOrders(String till, String user, String table, boolean all);

  String getOperatorMessage(String messageId);

  POSDataContainer getOperatorMessagesList();

  /**
   * Orders are fetched by int id with a lock flag, while reopenOrder, getOrdersByOrderId and
   * updateOrderOpenBy identify orders by String.
   */
  Order getOrder(int orderId, boolean lock);

  String getOrderAndPrint(int orderId, String printer);

  Order getOrderByInvNum(int invoiceNumber);

  /**
   * Takes an Order and returns an Order. The interface does not state whether the result is the
   * same object.
   */
  Order getOrderWithServiceFee(Order order);

  Vector getOrdersByOrderId(String orderId);

  POSDataContainer getOutOfBalanceTransactionData(TransactionReportOptions options);

  POSDataContainer getOutboundOrders(String till);

  String getPOSStationName(String stationId);

  POSDataContainer getPOSStations();

  PayPeriodInfo getPayPeriodInfo();

  /**
   * Pay types go out and come back as String[], while updatePayTypeNames takes one String.
   */
  String[] getPayTypes();

  POSDataContainer getPayoutItemList();

  POSDataContainer getPostAuthRecords(int status);

  POSDataContainer getPostAuthsCompleted();

  POSDataContainer getPriceChangeSessions();

  POSDataContainer getPriceChangeSessions(boolean open);

  POSDataContainer getPriceLevelList();

  POSDataContainer getPriceLevelTimes();

  POSDataContainer getPriceLevelTimesSync(Timestamp since);

  /**
   * getPriceWithVatIncluded and getPriceWithVatRemoved have identical signatures (double, String)
   * returning double, so calling the wrong one compiles.
   */
  double getPriceWithVatIncluded(double price, String taxCode);

  double getPriceWithVatRemoved(double price, String taxCode);

  PricingSetup getPricingSetup();

  boolean getPrintReportsRTL();

  String getPrinterNames();

  /**
   * Takes a raw int printerType with no declared constants.
   */
  POSDataContainer getPrinterTypeNames(int printerType, String station);

  ProductLine getProductLine(int productLineId);

  POSDataContainer getProductLines();

  QBOAuth getQBOAuth();

  POSDataContainer getQualifyingQtyTypes();

  ReceiptPrintSetup getReceiptPrintSetup();

  POSDataContainer getReceivingSessionById(String sessionId);

  POSDataContainer getReceivingSessions();

  /**
   * Three adjacent booleans, open, closed and exported, are easy to misorder at the call site.
   */
  POSDataContainer getReceivingSessions(boolean open, boolean closed, boolean exported);

  POSDataContainer getRegionalServers();

  POSDataContainer getRemoteDisplayOrders(String displayName);

  POSDataContainer getRemoteDisplays();

  boolean getRemoveFoodService();

  /**
   * The (String till, int resetNumber) pair also identifies data in getZOutTendering and the other
   * Z-out methods.
   */
  Reset getReset(String till, int resetNumber);

  POSDataContainer getResets();

  String getResourceFile(String fileName);

  /**
   * Adds a language String after the fileName. Both overloads return the content as a String.
   */
  String getResourceFile(String fileName, String language);

  String getRoomChargeGuests(String roomNumber);

  SMTPCredentials getSMTPServiceCredentials();

  SageAuth getSageAuth();

  String getSageIntacctInfo();

  /**
   * Takes the price level as a String, unlike the int price level used by getFilteredItems and
   * updateItemPrice.
   */
  SalePrice getSalePrice(String itemCode, String priceLevel);

  POSDataContainer getSalesAccounts();

  Hashtable getSalesReportData(Timestamp start, Timestamp end);

  String getSavedRegistration();

  POSDataContainer getScheduledSyncCommands();

  String getSerialNumber();

  String getServerAndroidId();

  String getServerIP();

  int getServerPort();

  POSDataContainer getServerSyncControls(String serverId);

  String getServerUpdateYear();

  boolean getServerUpdatesAvailable();

  /**
   * getServiceContext and getServiceResources return Android types, which ties this contract to
   * the Android platform.
   */
  Context getServiceContext();

  Resources getServiceResources();

  String getSetupDataMessage();

  /**
   * minAmount and maxAmount are adjacent doubles after the two Timestamps, so swapping them
   * compiles.
   */
  POSDataContainer getSignatureOrders(Timestamp start, Timestamp end, double minAmount, double maxAmount);

  String getSiteName();

  String getSiteTaxCode();

  POSDataContainer getSyncOrders(Timestamp since);

  String getTCControlXml();

  POSDataContainer getTablesList();

  POSDataContainer getTaxAuthoritiesList();

  POSDataContainer getTaxCodeTaxAuthorities(String taxCode);

  POSDataContainer getTaxCodes();

  /**
   * Tender codes are created without arguments, fetched and deleted by code String, and updated by
   * passing a TenderCode.
   */
  TenderCode getTenderCode(String code);

  POSDataContainer getTenderCodesList();

  Hashtable getTenderDescriptionsTable();

  Tender getTenderDetail(int tenderId);

  Hashtable getTenderReportData(Timestamp start, Timestamp end);

  Hashtable getTenderTypesTable();

  String getTerminalIP(String terminalId);

  int getThreadCount();

  Till getTillByName(String tillName);

  POSDataContainer getTillsList();

  /**
   * The no-argument overload takes no includeInactive flag, and the interface does not say which
   * tills it includes.
   */
  POSDataContainer getTillsList(boolean includeInactive);

  boolean getTillsLoggedIn();

  POSDataContainer getTillsWithOpenOrders();

  String getTimeClockPassword();

  ArrayList getTimesSent();

  String getTipsTenderCode();

  /**
   * getTransactionData, getTransactionDataWithFilters, getTransactionReportData and
   * getTransactionReportDataEnhanced all take only a TransactionReportOptions and return a
   * POSDataContainer, so they are interchangeable to the compiler.
   */
  POSDataContainer getTransactionData(TransactionReportOptions options);

  POSDataContainer getTransactionDataWithFilters(TransactionReportOptions options);

  POSDataContainer getTransactionDetailData(Timestamp start, Timestamp end);

  POSDataContainer getTransactionReportData(TransactionReportOptions options);

  POSDataContainer getTransactionReportDataEnhanced(TransactionReportOptions options);

  UnitOfMeasure getUnitOfMeasure(String code);

  User getUser(String userId);

  User getUserFromReference(String reference);

  POSDataContainer getUserGroups();

  /**
   * getUserInput and getUserSelection end with the same terminalId, apiKey and apiPassword trio as
   * the eConduit methods.
   */
  String getUserInput(String title, String type, int maxLength, String terminalId, String apiKey, String apiPassword);

  POSDataContainer getUserList();

  UserSecureCodes getUserSecureCodes(String userId);

  String getUserSelection(String title, Vector choices, String terminalId, String apiKey, String apiPassword);

  UserSession getUserSession(String userId);

  String getUsersGroup(String userId);

  POSDataContainer getVatCodes();

  POSDataContainer getVatRecords();

  Hashtable getVatTable();

  String getVersion();

  WebServerBase getWebServer();

  WebSocketClientBase getWebSocketProxyClient();

  POSDataContainer getXReportData();

  /**
   * The Z-out methods take till and resetNumber, then start and end Timestamps. The adjacent
   * Timestamps can be swapped without a compile error.
   */
  POSDataContainer getZOutItemTypeData(String till, int resetNumber, Timestamp start, Timestamp end);

  POSDataContainer getZOutStockItems();

  String getZOutSummaryData(TransactionReportOptions options);

  /**
   * getZOutSummaryData returns a String, while this method and getZOutSummaryDataObjectByTill
   * return a DataSummary for the same options.
   */
  DataSummary getZOutSummaryDataObject(TransactionReportOptions options);

  DataSummary getZOutSummaryDataObjectByTill(TransactionReportOptions options, String till);

  POSDataContainer getZOutTaxes(String till, int resetNumber, Timestamp start, Timestamp end);

  POSDataContainer getZOutTenderData(String till, int resetNumber, Timestamp start, Timestamp end);

  POSDataContainer getZOutTendering(String till, int resetNumber);

  POSDataContainer getZOutTillData(Timestamp start, Timestamp end);

  String getZebraConfig(String fileName);

  POSDataContainer getZebraConfigFiles();

  boolean hasAccountingIntegration();

  boolean hasAccuShift();

  boolean hasAlternateTaxCalculator();

  boolean hasCloudDataAccess();

  boolean hasEConduitCardHandler();

  boolean hasIntegratedRemoteDisplay();

  /**
   * getLicenseFor returns a String for a module, and hasLicenseFor returns a boolean for the same
   * argument.
   */
  boolean hasLicenseFor(String module);

  boolean hasNetReportServer();

  boolean hasOntarioTaxCalculator();

  boolean hasQboIntegrator();

  boolean hasRegionalServers();

  boolean hasRemoteDisplay();

  boolean hasSageLiveIntegrator();

  boolean hasTriPOSCardHandler();

  boolean hasWithVat2TaxCalculator();

  boolean hasWithVatIncludedTaxCalculator();

  boolean hostSyncActive();

  boolean importCustomersRequest();

  /**
   * Returns a String, while the other import request methods return a boolean.
   */
  String importEmployeesRequest(boolean replace);

  boolean importInventoryRequest();

  void importReset();

  boolean importWizardData(String data);

  void input(String text);

  boolean insertChoiceGroupPage(int page, int position, String groupName, String pageName);

  /**
   * Five Strings in a row, starting with the order text. Misordering any of them compiles.
   */
  String invoiceFormatOrder(String orderXml, String customerCode, String station, String user, String printer);

  boolean invoiceOrder(String orderXml, String user, String till, String openCheckId, String otherIds);

  boolean isAuthorizedDevice(String deviceId);

  boolean isAutoCreateMenuButtons();

  boolean isBlockLogin();

  boolean isClockedIntoBreak(String employeeId);

  /**
   * The order id is a String here but an int in orderInvoiced and getInvoiceNumber.
   */
  boolean isInvoiceable(String orderId, String customerCode);

  boolean isMenuKeyItem(String itemCode);

  boolean isMobileServer();

  boolean isRegistered();

  boolean isServiceRestarting();

  boolean isValidEmail(String email);

  boolean isVatIncluded();

  boolean itemTypeExists(String itemType);

  POSDataContainer loadAllItems();

  void loadStartingTransactionNumbers();

  boolean loadTenderCodes();

  void logAuditTrail(String user, String action, String detail);

  void logText(String text);

  void logTransactionText(String text);

  /**
   * Password login takes userId, password, station and deviceId, while userLogin takes only a
   * passcode. logout needs userId and station.
   */
  User login(String userId, String password, String station, String deviceId);

  void logout(String userId, String station);

  /**
   * Takes the tills as a POSDataContainer and returns an int.
   */
  int masterResetTills(POSDataContainer tills);

  String modifyTriPOSTerminal(String laneId);

  String netInvoicedItemDetailRequest(Timestamp start, Timestamp end, String customerCode, String itemCode);

  String netSalesReportRequest(Timestamp start, Timestamp end);

  String netTenderReportRequest(Timestamp start, Timestamp end);

  /**
   * netTransactionDetailRequest takes till before user, while netUserDetailRequest below takes
   * user before till. Both are Strings, so mixing them up compiles.
   */
  String netTransactionDetailRequest(Timestamp start, Timestamp end, String till, String user);

  String netUserDetailRequest(Timestamp start, Timestamp end, String user, String till);

  String netXReportRequest();

  void orderInvoiced(int orderId);

  /**
   * Nine Strings in a row, so any misordering compiles.
   */
  String pairEConduitTerminal(String serialNumber, String name, String contactName, String address, String city, String state, String zip, String email, String phone);

  String pairTriPOSTerminal(String activationCode, String terminalId, String description);

  String parseGiftCardNumber(String cardData);

  void postMessage(String message);

  /**
   * printer comes last here, but right after the order id in getOrderAndPrint, printGiftReceipt
   * and printSummarizeReceipt.
   */
  String printCardSlip(String orderXml, int orderId, int tenderId, String printer);

  /**
   * The order id is a String here but an int in getOrderAndPrint and printGiftReceipt. The
   * five-argument overload adds a reprint flag.
   */
  String printClosedOrder(String orderId, String printer, String station, String user);

  String printClosedOrder(String orderId, String printer, String station, String user, boolean reprint);

  String printGiftOrderReceipt(Order order, String printer);

  String printGiftReceipt(int orderId, String printer, boolean allItems);

  void printOrder(Order order, String printer);

  /**
   * Unlike printCardSlip, this method takes no orderId, only the order text, a tenderId and the
   * printer.
   */
  String printPaymentReceipt(String orderXml, int tenderId, String printer);

  /**
   * The int resetNumber sits between till and printer, and station comes last.
   */
  String printShiftReport(String user, String till, int resetNumber, String printer, String station);

  String printSummarizeReceipt(int orderId, String printer, String summaryDescription, boolean printerLocal);

  /**
   * Despite the print prefix, it takes nothing and returns a boolean.
   */
  boolean printZeroFlexGroupItems();

  /**
   * processCheck takes a Check object, while processCheckVoid takes the check data as a String.
   */
  String processCheck(Check check, double amount, String orderId, String till, String station, String user, String reference, long transactionId);

  String processCheckVoid(String checkData, double amount, String orderId, String till, String station, String user);

  /**
   * Three overloads each add one trailing parameter: cvv in the second and a long transactionId in
   * the third.
   */
  String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped);

  String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped, String cvv);

  String processCreditCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped, String cvv, long transactionId);

  /**
   * Fourteen parameters. Here user follows expiration, but in processCreditCard user follows
   * station, and firstPayment and otherPayments are adjacent doubles.
   */
  String processCreditCardIL(String cardData, double amount, String orderId, String till, String station, int payments, double firstPayment, double otherPayments, String cvv, String idNumber, String expiration, String user, String reference, long transactionId);

  String processCreditCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user);

  /**
   * The IL void takes a reference, orderId, station and an int tenderId, a different shape from
   * processCreditCardVoid.
   */
  String processCreditCardVoidIL(String reference, String orderId, String station, int tenderId);

  /**
   * pinBlock and ksn are adjacent Strings right after cardData, so any swap among the three
   * compiles.
   */
  String processDebitCard(String cardData, String pinBlock, String ksn, double amount, String orderId, String till, String station, String user, boolean swiped,
      String reference, long transactionId);

  /**
   * Each eConduit method ends with terminalId, apiKey and apiPassword, and the void variant adds a
   * response String after them.
   */
  String processEConduitCapture(double amount, String reference, String terminalId, String apiKey, String apiPassword);

  String processEConduitPreAuth(double amount, String reference, String terminalId, String apiKey, String apiPassword);

  /**
   * amount and gratuity are adjacent doubles, and the same holds in processEConduitSale.
   */
  String processEConduitRefund(double amount, double gratuity, String reference, String terminalId, String apiKey, String apiPassword);

  String processEConduitSale(double amount, double gratuity, String reference, String terminalId, String apiKey, String apiPassword);

  String processEConduitTip(double gratuity, String reference, String terminalId, String apiKey, String apiPassword);

  String processEConduitVoid(double amount, String authCode, String terminalId, String apiKey, String apiPassword, String response);

  String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference,
      String user, long transactionId, String receiptData);

  /**
   * The same as the previous overload plus a trailing terminalId.
   */
  String processEMVTender(String tenderCode, String orderId, String till, String station, double amount, String cardType, String last4, String authCode, String reference,
      String user, long transactionId, String receiptData, String terminalId);

  String processEuroTender(String tenderCode, String orderId, String till, String station, double amount, String cardData, String reference, String user, long transactionId);

  String processGiftCard(String cardData, double amount, String orderId, String till, String station, String user, boolean swiped);

  /**
   * Gift card activation and increment take an Item and a long transactionId but no user, unlike
   * processGiftCard.
   */
  String processGiftCardActivate(String cardData, double amount, String orderId, String till, String station, Item item, long transactionId);

  String processGiftCardBalance(String cardData);

  String processGiftCardIncrement(String cardData, double amount, String orderId, String till, String station, Item item, long transactionId);

  /**
   * tip is a double and tenderId an int, placed between station and user.
   */
  String processGiftCardTip(String cardData, double tip, String orderId, String till, String station, int tenderId, String user, boolean swiped);

  String processGiftCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user);

  void processHostAccountingRequest(String requestType, String data);

  void processHostAccountingResponse(String responseType, String data);

  /**
   * cardType is an int here but a String in processMoneyCardBalance.
   */
  String processMoneyCard(String cardData, double amount, String orderId, String till, String station, String user, int cardType);

  String processMoneyCardBalance(String cardData, String cardType);

  String processMoneyCardVoid(String reference, String cardData, double amount, String orderId, String till, String station, String user);

  /**
   * user and till come first, unlike most tender methods, where till precedes station and user
   * comes later.
   */
  String processOtherTender(String user, String till, String orderXml, String tenderCode, double amount, String cardNumber, long created, String reference);

  String processPayWithComoBudget(Order order, String verificationCode, double amount);

  String processPayWithComoBudgetVoid(String paymentId, String verificationCode, double amount, String user, String till, String tenderRecord, String tenderCode);

  /**
   * transactionId is a boxed Long here, so it can receive null, and unboxing a null Long throws
   * NullPointerException. Other tender methods take a primitive long.
   */
  String processPreAuthCardTender(String tenderCode, String orderId, String till, double amount, String station, String user, Long transactionId);

  /**
   * Returns a boolean, while updatePriceChangeSession returns an int for the same
   * PriceChangeSession argument.
   */
  boolean processPriceChangeSession(PriceChangeSession session);

  String processRoomCharge(String tenderCode, String orderId, String till, String station, double amount, RoomChargeGuest guest, String user, String reference, long transactionId);

  String processTriPOSAuth(double amount, double serviceFee, String reference, String user, String till, String tenderRecord, String laneId, boolean foodService);

  /**
   * transactionId is a String here but a long in processCreditCard and the EMV methods. amount and
   * tip are adjacent doubles.
   */
  String processTriPOSAuthCompletion(int orderNumber, double amount, double tip, String transactionId, String laneId, String reference, boolean foodService);

  String processTriPOSAuthVoid(String reference, String transactionId, String laneId, boolean foodService, boolean isDebit, double amount);

  String processTriPOSCreateOmniTokenFromTransaction(String laneId, String transactionId, String customerCode);

  String processTriPOSReadCard(String laneId);

  String processTriPOSRefund(double amount, String reference, String laneId, boolean foodService);

  String processTriPOSReturn(double amount, String transactionId, String laneId, boolean foodService);

  /**
   * askGratuity and confirmAmount are adjacent booleans, so swapping them compiles. The same holds
   * for foodService and isDebit in the void methods below.
   */
  String processTriPOSSale(double amount, double serviceFee, boolean askGratuity, boolean confirmAmount, String chargeType, String reference, String laneId, boolean foodService, Vector tipPercentages,
      String token, String cardLogo, String networkId);

  String processTriPOSTokenSale(double amount, double serviceFee, boolean askGratuity, String chargeType, String reference, String laneId, boolean foodService, Vector tipPercentages, String token,
      String cardLogo, String expiryMonth, String expiryYear, String networkId);

  /**
   * Adds an ebtType String and moves amount to the end, unlike processTriPOSAuthVoid.
   */
  String processTriPOSVoid(String reference, String transactionId, String laneId, boolean foodService, boolean isDebit, String ebtType, double amount);

  void qboDisconnect();

  /**
   * The only method using org.json. It returns a JSONArray directly rather than a String or
   * POSDataContainer.
   */
  JSONArray queryTriPOSTerminals(boolean refresh);

  void raiseException(Exception exception);

  void reRegisterZenveRel();

  void readQBOAuthValues();

  void readSageAuthValues();

  String redeemComoGift(Order order, String giftAssetKey, String giftRedeemCode);

  void refreshAlternateItemCodes();

  boolean registerPOS(String registration);

  void registerPOSStation(String stationId, String stationName);

  /**
   * Terminals are registered with a terminalId and ipAddress but removed by ipAddress alone.
   */
  String registerTerminal(String terminalId, String ipAddress);

  boolean removeAccuShiftClientConfiguration(String clientId);

  void removeBreak(int breakId);

  boolean removeClientConfiguration(String clientId);

  /**
   * Takes a plain Object plus an objectType String, so the compiler checks neither.
   */
  void removeDataObject(Object dataObject, String objectType);

  void removeEmployee(String employeeId);

  boolean removeKeySet(String keySet);

  boolean removeMenuPage(String keySet, String page);

  void removePOS(String posId);

  void removePOSStation(String stationId);

  void removeTerminal(String ipAddress);

  boolean renameKeySet(String oldName, String newName);

  boolean renameMenuPage(String keySet, String page, String newName, String newTitle);

  Order reopenOrder(String orderId, String user, String till);

  String repeatLineItem(String orderId, int lineNumber);

  void reprintRemoteTicket(int orderId);

  void reprintTableTickets(String tableName);

  String resendComoSubmitPurchase(Order order);

  void restartZenveRel();

  boolean restoreBackupFile(String fileName);

  boolean saleWasCanceled(Order order);

  /**
   * Saves taxes and returns a boolean, while setAlternateTaxesList takes the same type and returns
   * void.
   */
  boolean saveAllAlternateTaxes(POSDataContainer taxes);

  void saveAllCustomers(POSDataContainer customers);

  /**
   * saveAllItems has a (String) overload and two POSDataContainer overloads, the longer one adding
   * updateMenuKeys.
   */
  void saveAllItems(POSDataContainer items, boolean replace);

  void saveAllItems(POSDataContainer items, boolean replace, boolean updateMenuKeys);

  void saveAllItems(String itemsXml);

  boolean saveAllMenuKeys(POSDataContainer menuKeys);

  /**
   * String and POSDataContainer are unrelated types, so saveAllMenuKeys(null) is an ambiguous call
   * and fails to compile without a cast.
   */
  boolean saveAllMenuKeys(String menuKeysXml);

  void saveAllVendors(POSDataContainer vendors);

  void saveAlternateItemCodes(String itemCode, Vector codes);

  void saveCardsMerchantId(String merchantId);

  void saveCardsSetup(String setup);

  String saveEMVOrder(String user, String station, String orderXml);

  void saveEODReportResults(String reportType, Timestamp date, String results);

  String saveFollowOns(FollowOn followOn);

  /**
   * Same parameter types as the three-argument saveAllItems, so the compiler cannot tell a call to
   * the wrong one apart.
   */
  void saveItemsBlock(POSDataContainer items, boolean replace, boolean updateMenuKeys);

  void saveLog();

  boolean saveNewItem(Item item);

  /**
   * Returns an int, while updateMenuKey returns a boolean.
   */
  int saveNewMenuKey(MenuKey menuKey);

  boolean saveNoPartialQuantityItems(POSDataContainer items);

  boolean saveNoPartialQuantityItems(POSDataContainer items, boolean replace);

  boolean saveOperatorMessage(String messageId, String message);

  void saveOrder(String orderXml, String user, String till);

  /**
   * Takes the same arguments as saveOrder and saveTableOrder but returns a String.
   */
  String saveOrderAndReturnNumber(String orderXml, String user, String till);

  void saveOrderCompleted(Order order);

  void savePayPeriod(PayPeriodInfo payPeriod);

  void savePayTypes(String[] payTypes);

  String savePrintFormatOrder(String orderXml, String printer, String station, String user);

  /**
   * Adds a reprint flag to the four-argument overload, in the same way printClosedOrder does.
   */
  String savePrintFormatOrder(String orderXml, String printer, String station, String user, boolean reprint);

  void savePrintOrder(String orderXml, String printer, String station, String user);

  void saveRegistrationReply(String reply);

  void saveReorderMenuKeys(POSDataContainer items);

  String saveTableOrder(String orderXml, String user, String till);

  Vector searchDataChanges(String objectType, String filter, Timestamp start, Timestamp end);

  POSDataContainer searchItemsByFilter(String field, String filter);

  void sendAdapterMessage(String message);

  void sendDisplayOrder(String displayName, DisplayOrder order);

  /**
   * Five Strings with body first and to second, so swapping them compiles.
   */
  void sendEmail(String body, String to, String subject, String attachmentPath, String attachmentName);

  boolean sendMessageToProxyServer(String message);

  /**
   * Overloads on String and byte[], so a bare null argument is ambiguous and needs a cast.
   */
  boolean sendMessageToProxyServer(byte[] message);

  String sendSMSMessage(String message, String phoneNumber);

  void sendSMSReceipt(int orderId, String phoneNumber);

  void sendToHost(String message);

  void setAd2POSClient(Ad2POSClientBase client);

  void setAlternateItemCodes(Hashtable codes);

  void setAlternateTaxesList(POSDataContainer taxes);

  void setAutoKeyCreate(boolean autoCreate);

  void setBiteDataHandler(OnlineOrdersHandlerBase handler);

  void setBlockLogin(boolean block);

  void setCardHandler(CardHandlerBase handler);

  void setCardPostAuthProcessor(CardPostAuthBase processor);

  void setChoicesList(POSDataContainer choices);

  void setCibusCardHandler(MoneyCardHandlerBase handler);

  void setCibusDataHandler(OnlineOrdersHandlerBase handler);

  void setClickEatDataHandler(OnlineOrdersHandlerBase handler);

  void setClockTicketPrinter(ClockTicketPrinter printer);

  void setCloudDataHandler(CloudDataBase handler);

  void setComoLoyaltyHandler(ComoLoyaltyHandlerBase handler);

  void setCompany(Company company);

  void setCountry(String country);

  /**
   * The course is a String here, while fireTableOrders takes an int course.
   */
  void setCourseLinesFired(int orderId, String course);

  void setCustomerPriceHandler(CustomerPriceBase handler);

  void setDebugLogging(boolean enabled);

  void setEConduitCardHandler(EConduitHandlerBase handler);

  /**
   * Both email setters take ZenveRelEmailBase, so the compiler will not catch a handler given to
   * the wrong one.
   */
  void setEmailExceptionHandler(ZenveRelEmailBase handler);

  void setEmailReceiptHandler(ZenveRelEmailBase handler);

  boolean setEmployeeClockIn(String employeeId, int payLevel, int breakId);

  /**
   * Adds a print flag to the three-argument overload. Clock-out takes only the employeeId.
   */
  boolean setEmployeeClockIn(String employeeId, int payLevel, int breakId, boolean print);

  boolean setEmployeeClockOut(String employeeId);

  void setFlexGroupDetail(POSDataContainer detail);

  void setFlexGroups(POSDataContainer groups);

  void setGiftCardHandler(GiftCardHandlerBase handler);

  void setGratuityItem(Item item);

  void setHostConnected(boolean connected);

  void setHostConnector(ZenveRelHostConnectorBase connector);

  void setHostReply(String requestId, String reply);

  void setHostSyncActive(String status);

  void setIntegratorHandler(VallaNorBase handler);

  void setInvoiceMessage(String message);

  void setItemList(POSDataContainer items);

  void setLocalDataHandler(AccuShiftData handler);

  /**
   * Overloaded on AccuShiftData and POSData. Unless one type extends the other, a bare null
   * argument is ambiguous.
   */
  void setLocalDataHandler(POSData handler);

  void setLoginScreen(ServerObject loginScreen);

  void setLoyaltyHandler(LoyaltyHandlerBase handler);

  void setLoyaltyRedeemable(Order order);

  void setMenuKeysList(POSDataContainer menuKeys);

  void setMishlohaDataHandler(OnlineOrdersHandlerBase handler);

  void setNetReportServerHandler(NetReportServerBase handler);

  /**
   * Takes both an int orderNumber and a String orderId.
   */
  boolean setOnlineOrderStatus(int orderNumber, String orderId, String user, String status);

  void setOperatorMessagesList(POSDataContainer messages);

  boolean setOrderCurrentCourse(int orderId, String course);

  void setPriceLevelList(POSDataContainer priceLevels);

  void setPrintReportsRTL(boolean rtl);

  /**
   * Two adjacent token Strings followed by two adjacent longs, so either pair can be swapped
   * without a compile error.
   */
  void setQBOAuthValues(String realmId, String accessToken, String refreshToken, long accessExpires, long refreshExpires);

  void setQualifyingQtyTypes(POSDataContainer types);

  void setRegionalSyncHandler(ZenveRelRegionalSyncBase handler);

  void setRemoteDisplayHandler(RemoteDisplayBase handler);

  void setRemoveFoodService(boolean remove);

  void setSMSHandler(ZenveRelSMSHandlerBase handler);

  /**
   * Four Strings in a row, so misordering compiles.
   */
  void setSageAuthValues(String accessToken, String refreshToken, String issuedAt, String instanceUrl);

  void setServerMonitor(ZenveRelMonitorBase monitor);

  void setServerPort(int port);

  void setSetupDataReceiver(SetupDataReceiverBase receiver);

  void setTablesList(POSDataContainer tables);

  void setTaxHandler(ZenveRelTaxBase handler);

  void setTenBisDataHandler(OnlineOrdersHandlerBase handler);

  void setTenbisCardHandler(MoneyCardHandlerBase handler);

  void setTenderCodesList(POSDataContainer tenderCodes);

  void setTillInUse(String tillName, boolean inUse);

  void setTillStartingCash(Till till);

  void setTillsList(POSDataContainer tills);

  void setTipsTenderCode(String code);

  void setTriPOSCardHandler(TriPOSHandlerBase handler);

  void setUserList(POSDataContainer users);

  void setUserSessionHandler(UserSecurityHandlerBase handler);

  void setWebServer(WebServerBase webServer);

  void setWebSocketHost(WebSocketHostBase host);

  void setWoltDataHandler(OnlineOrdersHandlerBase handler);

  void setWooCommerceDataHandler(OnlineOrdersHandlerBase handler);

  void showLoadingDataMessage(boolean show);

  void showWaitDialog(boolean show);

  void shutDownZenveRel();

  void stop();

  /**
   * stop() and stop(boolean restart) are both void.
   */
  void stop(boolean restart);

  boolean tenderHasOrders(String tenderCode);

  boolean unpairEConduitTerminal(String terminalId);

  String unpairTriPOSTerminal(String laneId);

  boolean updateAccuCountClientConfiguration(String clientId, String configuration);

  boolean updateZenveRelConfigFile(String contents);

  boolean updateAccuShiftClientConfiguration(String clientId, String configuration);

  int updateAdjustmentSession(AdjustmentSession session);

  boolean updateAllPriceLevelTimes(POSDataContainer priceLevelTimes);

  boolean updateAllTaxAuthorities(POSDataContainer taxAuthorities);

  boolean updateAllTaxCodes(POSDataContainer taxCodes);

  void updateAppetizerItemTypes(POSDataContainer itemTypes);

  boolean updateBackupInfo(BackupInfo info);

  boolean updateBarCodeSetup(BarCodeInfo info);

  void updateBreaks(ArrayList breaks);

  int updateChoiceKey(int keyId, String groupName, Choice choice);

  boolean updateChoiceKeys(String groupName, Vector choices);

  boolean updateClientConfiguration(String clientId, String configuration);

  boolean updateCompReasons(POSDataContainer reasons);

  /**
   * Overloaded on POSDataContainer and Hashtable, so a bare null needs a cast unless one type
   * extends the other.
   */
  boolean updateCompReasons(Hashtable reasons);

  String updateCompReasonsSync(String data);

  boolean updateCompanySetup(CompanySetupInfo setup);

  boolean updateCourseNames(Hashtable courseNames);

  void updateCreditCardTender(boolean enabled, String tenderCode, int cardType, String description, String accountingRef);

  boolean updateCustomer(Customer customer);

  boolean updateCustomerExtended(String customerCode, String field, String value);

  boolean updateCustomerTerms(POSDataContainer terms);

  String updateCustomerTermsSync(String data);

  void updateDataObjects(ArrayList dataObjects, String objectType);

  boolean updateDeliveryAddress(DeliveryAddress address);

  boolean updateDiscountReasons(POSDataContainer reasons);

  boolean updateDiscountReasons(Hashtable reasons);

  void updateEConduitTerminals(POSDataContainer terminals);

  void updateEmployee(Employee employee);

  void updateEmployeeTime(String employeeId, TimeDetail detail);

  void updateEmployees(ArrayList employees, boolean replace);

  boolean updateFlexGroup(FlexGroup group);

  boolean updateFlexGroupDetail(FlexGroupDetail detail);

  boolean updateFontNames(String fontNames);

  boolean updateFoodStampTypes(POSDataContainer types);

  boolean updateGratuitySetup(GratuitySetup setup);

  /**
   * The one-argument form takes a table name, while the other two take a status String, so the
   * first String means different things across the overloads.
   */
  void updateHostSyncStatus(String tableName);

  void updateHostSyncStatus(String status, boolean active);

  void updateHostSyncStatus(String status, boolean active, boolean error);

  void updateImageSyncStatus(String status, boolean active);

  void updateIntegratorParameters(Hashtable parameters);

  boolean updateItemAttributes(POSDataContainer attributes);

  boolean updateItemBarcodeTemplateName(Item item);

  boolean updateItemCategories(POSDataContainer categories);

  String updateItemGroup(String groupId, POSDataContainer items);

  /**
   * Returns a double rather than the boolean most update methods return.
   */
  double updateItemPrice(Item item, int priceLevel);

  void updateItemsCache(Item item, boolean remove);

  /**
   * Eight Strings in a row, so any misordering compiles.
   */
  String updateItemsSync(String itemsXml, String followOnsXml, String uomsXml, String itemGroupsXml, String salePricesXml, String flexGroupsXml, String flexGroupDetailsXml, String noPartialsXml);

  void updateLineItemProcessStatus(int orderId, int lineNumber, String status);

  boolean updateLiterals(String literals);

  void updateLiveAccountingTimeStamp(int orderId, Timestamp timeStamp);

  boolean updateLoyaltyPointsProgram(LoyaltyPointsProgram program);

  boolean updateLoyaltyProgram(LoyaltyProg program);

  boolean updateMenuKey(MenuKey menuKey);

  void updateMenuKeyCacheForItem(Item item);

  void updateMenuKeyCacheForItemList(POSDataContainer items);

  String updateMenuKeysSync(String menuKeysXml, String choicesXml, String itemsXml);

  /**
   * Byte counts are ints, capped at 2,147,483,647 per call.
   */
  void updateMonitorBytesIn(int bytes);

  void updateMonitorBytesOut(int bytes);

  void updateMonitorServerPort(int port);

  void updateOrderCloudTimeStamp(int orderId, Timestamp timeStamp);

  void updateOrderOpenBy(String orderId, String station);

  /**
   * The status is an int here, while updateLineItemProcessStatus takes a String status.
   */
  void updateOrderProcessStatus(int orderId, int status, String message);

  void updateOrderRemoteDisplay(int orderId);

  void updateOrderRemoteFired(int orderId);

  void updatePOSStations(Hashtable stations);

  void updatePayTypeNames(String payTypeNames);

  int updatePriceChangeSession(PriceChangeSession session);

  String updatePriceLevelsSync(String data);

  void updatePricesWithVatRemoved(Item item);

  boolean updatePricingSetup(PricingSetup setup);

  void updateProductLine(ProductLine productLine);

  boolean updateQualifyingQtyType(QualifyingQtyType type);

  boolean updateReceiptPrintSetup(ReceiptPrintSetup setup);

  int updateReceivingSession(ReceivingSession session);

  void updateRegionalServer(ServerLocation server);

  boolean updateRemoteDisplay(DisplayPrinter display, boolean isNew);

  boolean updateRemoteDisplays(POSDataContainer displays);

  String updateRemoteDisplaysSync(String data);

  void updateResetsSentToAccounting();

  boolean updateSalePrice(SalePrice salePrice);

  /**
   * Takes till, an int sequence and a sent flag, and returns void.
   */
  void updateSequenceSentToAccounting(String till, int sequence, boolean sent);

  boolean updateSerialNumber(String serialNumber);

  void updateSerialNumberBlocked(boolean blocked);

  void updateServerSyncSchedule(SyncControl control);

  void updateSyncControl(SyncControl control);

  void updateSyncedItemsLastChanged(Vector items);

  boolean updateTables(POSDataContainer tables);

  boolean updateTaxAuthority(TaxAuthority taxAuthority);

  boolean updateTaxCode(TaxCode taxCode);

  boolean updateTenderCode(TenderCode tenderCode);

  boolean updateTill(Till till);

  void updateTimeClockPassword(String password);

  boolean updateUnitOfMeasure(UnitOfMeasure unitOfMeasure);

  boolean updateUserGroups(POSDataContainer groups);

  String updateUserGroupsSync(String data);

  boolean updateUserSecureCodes(String userId, UserSecureCodes codes);

  void updateUserSessionLastActive(String sessionId);

  boolean updateUsers(POSDataContainer users);

  /**
   * oldRate and newRate are adjacent doubles, so swapping them compiles.
   */
  void updateVatIncludedItemPrices(String taxCode, double oldRate, double newRate);

  boolean updateVatRecords(POSDataContainer records);

  /**
   * Returns an int, while most update methods return a boolean or void.
   */
  int updateZOutData(String till, String data);

  /**
   * caseNumber and representorCompanyId are adjacent ints, so swapping them compiles.
   */
  String uploadILAduitFiles(Timestamp start, Timestamp end, int caseNumber, int representorCompanyId);

  void useAd(AdInfo ad);

  User userLogin(String passcode);

  /**
   * Takes a User object and a sessionId, while getUserSession looks up by userId.
   */
  boolean userSessionIsValid(User user, String sessionId);

  /**
   * validateClientConnectCode takes the code String that generateClientConnectCode returns.
   */
  boolean validateClientConnectCode(String code);

  /**
   * Takes a notice String, while setWoltDataHandler takes the handler as an
   * OnlineOrdersHandlerBase.
   */
  void woltOrderNotice(String notice);
}
