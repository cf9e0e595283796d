/*
 * Pulls a new installation's setup data from a remote wizard service and writes it into the local
 * point-of-sale server: tables, user groups, users, receipt settings, product lines, items,
 * per-station configurations and the server configuration file. initialize() must run first to
 * read Host/Port and register with the core, then start() builds the socket connector that
 * createSetupData() relies on. createSetupData() runs a fixed sequence of fetches and writes, each
 * fetch setting the shared errorMsg on failure, and broadcasts progress from 10 to 100 along the
 * way. Station and server configurations are edited as raw text by a small set of string helpers
 * that find, add, remove and re-parameterize single module lines.
 */
package DataHandlers;

import MilaRa.ServerCore;
import MilaRa.SetupDataReceiverBase;
import MilaRa.Utility;

import AlleLix.WizardSocketConnector;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Table;
import QuasaLix.User;
import QuasaLix.UserGroupInfo;

import SetupData.CompanyDetailsData;
import SetupData.FoodServiceData;
import SetupData.ItemData;
import SetupData.ProductLineData;
import SetupData.ReceiptDetailsData;
import SetupData.RetailData;
import SetupData.RoomTableData;
import SetupData.StationData;
import SetupData.UserData;
import SetupData.UserGroupData;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the setup receiver contract; getSetupDataMessage() exposes the error text left by the
 * last createSetupData() run, empty meaning success.
 */
public class SetupDataReceiver implements SetupDataReceiverBase {
    /**
     * Server core supplied by initialize(); used for literals, broadcasts, persistence and
     * exception reporting, so every other method assumes it is set.
     */
    ServerCore core = null;
    /**
     * Socket client to the wizard, created only by start(); createSetupData() calls it without a
     * null check, so start() has to run before it.
     */
    WizardSocketConnector connector = null;
    /**
     * Last error text; reset to empty at the start of createSetupData(), and each failing fetch
     * overwrites it, so only the most recent failure is kept.
     */
    String errorMsg = "";
    /**
     * Defaults used when the configuration has no usable Host or Port entry.
     */
    String wizardHost = "localhost";
    int wizardPort = 9000;

    /**
     * Reads "Host" and "Port" from the config table, keeping the defaults when an entry is missing
     * or empty, then registers this object with the core as its setup data receiver.
     */
    @Override
    public void initialize(ServerCore _core, Hashtable configs) {
        core = _core;

        String host = (String) configs.get("Host");
        if ((host != null) && (!host.isEmpty())) {
            wizardHost  = host;
        }
        // A non-numeric port such as "90a0" makes Integer.valueOf throw, and the catch puts back
        // the default 9000 instead of leaving the field unchanged.
        String port = (String) configs.get("Port");
        if ((port != null) && (!port.isEmpty())) {
            try {
                wizardPort = Integer.valueOf(port);
            } catch (Exception e) {
                wizardPort = 9000;
            }
        }

        core.setSetupDataReceiver(this);
    }

    /**
     * Only builds the connector when initialize() has supplied a core; a null host is skipped,
     * although initialize() never sets it to null.
     */
    @Override
    public void start() {
        if (core != null) {
            core.input("\nSetupDataReceiver Starting...\n");
            if (wizardHost != null) {
                connector = new WizardSocketConnector(core, wizardHost, wizardPort);
            }
        }
    }

    @Override
    public String getSetupDataMessage() {
        return errorMsg;
    }

    /**
     * Pauses between progress broadcasts; an interruption is swallowed, so the pause may end early
     * but the setup keeps going.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the whole setup for one order: ping, fetch each data set, write it through the core,
     * and finally store the decoded serial number only when no step recorded an error.
     */
    @Override
    public void createSetupData(String orderId, String serial) {
        errorMsg = "";

        // The ping decides whether to go on: "OK" (any case) continues, an empty reply becomes
        // "ConnectError", and any other reply text becomes the error message, in both cases ending
        // the method before any data is touched.
        try {
            String result = connector.pingWizard(orderId, serial);
            if (!result.equalsIgnoreCase("OK")) {
                if (result.isEmpty()) {
                    errorMsg = "ConnectError";
                    return;
                } else {
                    errorMsg = result;
                    return;
                }
            }
        } catch (InterruptedException ie) {
            core.raiseException(ie);
        }

        // Get Setup data from the Wizard
        CompanyDetailsData companyDetails = getSetupCompanyDetails(orderId, serial);
        FoodServiceData foodService = null;
        RetailData retail = null;

        if (companyDetails != null) {
            // Sales type is matched case-insensitively: "fs" means food service, "rt" means
            // retail, "both" enables both branches, and any other value enables neither.
            boolean isFoodService = companyDetails.salesType.equalsIgnoreCase("fs");
            boolean isRetail = companyDetails.salesType.equalsIgnoreCase("rt");
            boolean isBoth = (isFoodService)? false : companyDetails.salesType.equalsIgnoreCase("both");

            if (isFoodService || isBoth) {
                foodService = getSetupFoodService(orderId, serial);

                // Room tables are only fetched when food service data arrived and says tables are
                // in use.
                if ((foodService != null) && (foodService.usingTables)) {
                    ArrayList roomTables = getSetupRoomTableData(orderId, serial);
                    createRoomTablesData(roomTables);
                }
            }

            // Each step is followed by a broadcast whose "Complete" extra carries the percentage
            // as a string, here 10, then 20 up to 100 in steps of 10, with a 250 ms pause after
            // each broadcast.
            Intent msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","10");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            if (isRetail || isBoth) {
                retail = getSetupRetailData(orderId, serial);
            }

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","20");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            ArrayList userGroups = getSetupUserGroups(orderId, serial);
            createUserGroups(userGroups);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","30");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            ArrayList users = getSetupUsers(orderId, serial);
            createUsers(users);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","40");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // Receipt details are written together with the company details because the receipt
            // print setup also takes the company name and address.
            ReceiptDetailsData receiptDetails = getSetupReceiptDetails(orderId, serial);
            createReceiptDetailsData(companyDetails, receiptDetails);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","50");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // Product lines are kept in memory after being saved because createItems() later looks
            // each item's product line up in this list by id.
            ArrayList productLines = getSetupProductLines(orderId, serial);
            createProductLines(productLines);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","60");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // Items are fetched here but only saved after the station and server configurations
            // are written.
            ArrayList itemsData = getSetupItems(orderId, serial);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","70");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // Station configs need the company country and the food service, retail and receipt
            // data fetched above; any of these except the company may be null, and their blocks
            // are then skipped.
            ArrayList stations = getSetupStationsData(orderId, serial);
            createStationConfigs(companyDetails, foodService, retail, receiptDetails, stations);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","80");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // The server configuration is rewritten only after all station configurations are
            // done.
            createZenveRelConfig(companyDetails, receiptDetails, stations);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","90");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);

            // Items are created last so the already-fetched product line list can supply their
            // category, discount, stock, scale, serialization and tax flags.
            createItems(itemsData, productLines);

            msg = new Intent("ZenveRel.Mobile.SETUP_PROGRESS");
            msg.putExtra("Complete","100");
            core.getServiceContext().sendBroadcast(msg);
            sleep(250);
        }

        // The order id is Base64 text; its decoded form is what the core stores as the serial
        // number, and only on a run that left errorMsg empty.
        if (errorMsg.isEmpty()) {
            // Update the client serial number
            String decoded = new String(Base64.decode(orderId, Base64.DEFAULT));
            core.updateSerialNumber(decoded);
        }
    }

    /**
     * Every fetch helper below follows the same reply shape: the reply must hold a "Status"
     * element equal to "OK" (any case) and a "Data" element whose text feeds the data class
     * constructor.
     */
    private CompanyDetailsData getSetupCompanyDetails(String orderId, String serial) {
        try {
            String dataReceived = connector.getSetupCompanyDetails(orderId, serial);

            // A null or empty reply returns null without setting errorMsg; a non-OK status or any
            // exception sets the localized error text, and exceptions are also passed to the core.
            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    return new CompanyDetailsData(dataItem);
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Company Details Data");
                    return null;
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Company Details Data");
            core.raiseException(e);
        }

        return null;
    }

    /**
     * Same reply handling as the company details fetch; returns null on any failure, which makes
     * createSetupData() skip tables and the food service station settings.
     */
    private FoodServiceData getSetupFoodService(String orderId, String serial) {
        try {
            String dataReceived = connector.getSetupFoodService(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    return new FoodServiceData(dataItem);
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Food Service Data");
                    return null;
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Food Service Data");
            core.raiseException(e);
        }

        return null;
    }

    /**
     * Returns an empty list rather than null on every failure path, so createRoomTablesData() can
     * be called without a null check; each "RoomTable" element becomes one RoomTableData.
     */
    private ArrayList getSetupRoomTableData(String orderId, String serial) {
        ArrayList roomTables = new ArrayList();

        try {
            String dataReceived = connector.getSetupRoomTableData(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("RoomTable", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;

                        int size = itemsList.size();
                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            roomTables.add(new RoomTableData(itemString));
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Room Tables Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Room Tables Data");
            core.raiseException(e);
        }

        return roomTables;
    }

    /**
     * Returns null on failure; createStationConfigs() then skips its retail settings block.
     */
    private RetailData getSetupRetailData(String orderId, String serial) {
        try {
            String dataReceived = connector.getSetupRetailData(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    return new RetailData(dataItem);
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Retail Data");
                    return null;
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Retail Data");
            core.raiseException(e);
        }

        return null;
    }

    /**
     * Parses each "UserGroup" element; groups named ADMIN, MANAGER, CLERK or SERVER (any case)
     * have their permissions replaced by fixed values, while other groups keep the permissions
     * sent by the wizard.
     */
    private ArrayList getSetupUserGroups(String orderId, String serial) {
        ArrayList userGroups = new ArrayList();

        try {
            String dataReceived = connector.getSetupUserGroups(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("UserGroup", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;
                        int size = itemsList.size();
                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            UserGroupData ugd = new UserGroupData(itemString);

                            // Check if it is a standard Group
                            if (ugd.groupName.compareToIgnoreCase("ADMIN") == 0) {
                                ugd.permissions = 1245003513727L;
                            } else if (ugd.groupName.compareToIgnoreCase("MANAGER") == 0) {
                                ugd.permissions = 3818203643959L;
                            } else if (ugd.groupName.compareToIgnoreCase("CLERK") == 0) {
                                ugd.permissions = 1237028782087L;
                            } else if (ugd.groupName.compareToIgnoreCase("SERVER") == 0) {
                                ugd.permissions = 1237487452160L;
                            }

                            userGroups.add(ugd);
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup User Groups Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup User Groups Data");
            core.raiseException(e);
        }

        return userGroups;
    }

    /**
     * Parses each "User" element; the group name is upper-cased before it is stored, so "Manager"
     * and "manager" both arrive as "MANAGER".
     */
    private ArrayList getSetupUsers(String orderId, String serial) {
        ArrayList users = new ArrayList();

        try {
            String dataReceived = connector.getSetupUsers(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("User", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;
                        int size = itemsList.size();
                        UserData ud;

                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            ud = new UserData(itemString);
                            // Assumes every user carries a group name; a null group here throws,
                            // which is caught below and records the users error.
                            ud.userGroup = ud.userGroup.toUpperCase();
                            users.add(ud);
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Users Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Users Data");
            core.raiseException(e);
        }

        return users;
    }

    /**
     * Returns null on failure; createReceiptDetailsData() then leaves the receipt print setup
     * untouched.
     */
    private ReceiptDetailsData getSetupReceiptDetails(String orderId, String serial) {
        try {
            String dataReceived = connector.getSetupReceiptDetails(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    return new ReceiptDetailsData(dataItem);
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Receipt Details Data");
                    return null;
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Receipt Details Data");
            core.raiseException(e);
        }

        return null;
    }

    /**
     * Returns an empty list on failure, in which case createStationConfigs() writes no station
     * files.
     */
    private ArrayList getSetupStationsData(String orderId, String serial) {
        ArrayList stations = new ArrayList();

        try {
            String dataReceived = connector.getSetupStationsData(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("Station", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;

                        int size = itemsList.size();
                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            stations.add(new StationData(itemString));
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Stations Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Stations Data");
            core.raiseException(e);
        }

        return stations;
    }

    /**
     * Each "ProductLine" element becomes one ProductLineData; an empty list means items keep their
     * own flags only.
     */
    private ArrayList getSetupProductLines(String orderId, String serial) {
        ArrayList productLines = new ArrayList();

        try {
            String dataReceived = connector.getSetupProductLines(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("ProductLine", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;

                        int size = itemsList.size();
                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            productLines.add(new ProductLineData(itemString));
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Product Lines Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Product Lines Data");
            core.raiseException(e);
        }

        return productLines;
    }

    /**
     * Item entries are read from "ItemData" elements, not "Item".
     */
    private ArrayList getSetupItems(String orderId, String serial) {
        ArrayList itemsArray = new ArrayList();

        try {
            String dataReceived = connector.getSetupItems(orderId, serial);

            if ((dataReceived != null) && (!dataReceived.isEmpty())) {
                String status = Utility.getElement("Status", dataReceived);
                if ((status != null) && (status.equalsIgnoreCase("OK"))) {
                    String dataItem = Utility.getElement("Data", dataReceived);
                    Vector itemsList = Utility.getElementList("ItemData", dataItem);

                    if ((itemsList != null) && (!itemsList.isEmpty())) {
                        String itemString;

                        int size = itemsList.size();
                        for (int i = 0; i < size; i++) {
                            itemString = (String) itemsList.get(i);
                            itemsArray.add(new ItemData(itemString));
                        }
                    }
                } else {
                    errorMsg = core.getLiteral("Error Getting Setup Items Data");
                }
            }
        } catch (Exception e) {
            errorMsg = core.getLiteral("Error Getting Setup Items Data");
            core.raiseException(e);
        }

        return itemsArray;
    }

    /**
     * Converts every room table entry into a Table marked as updated and sends them all to the
     * core in one batch; an empty or null list sends nothing.
     */
    private void createRoomTablesData(ArrayList roomTables) {
        if ((roomTables != null) && (!roomTables.isEmpty())) {
            RoomTableData rtd;
            POSDataContainer payload = new POSDataContainer();
            int size = roomTables.size();
            Table t;

            for (int i = 0; i < size; i++) {
                rtd = (RoomTableData) roomTables.get(i);
                t = new Table();
                t.room = rtd.roomName;
                t.name = rtd.tableName;
                t.type = rtd.tableType;
                t.x = rtd.xPosition;
                t.y = rtd.yPosition;
                t.updated = true;
                payload.add(t);
            }

            core.updateTables(payload);
        }
    }

    /**
     * Sends all groups in one batch, copying the name and the permission value (which may have
     * been replaced for standard groups) into the access field.
     */
    private void createUserGroups(ArrayList ugArray) {
        if ((ugArray != null) && (!ugArray.isEmpty())) {
            UserGroupData ugd;
            POSDataContainer payload = new POSDataContainer();
            int size = ugArray.size();
            UserGroupInfo ugi;

            for (int i = 0; i < size; i++) {
                ugd = (UserGroupData) ugArray.get(i);
                ugi = new UserGroupInfo();
                ugi.groupName = ugd.groupName;
                ugi.groupAccess = ugd.permissions;
                payload.add(ugi);
            }

            core.updateUserGroups(payload);
        }
    }

    /**
     * Builds one User per entry and sends all of them in one batch; the till string also decides
     * whether the user is limited to a single till.
     */
    private void createUsers(ArrayList uArray) {
        if ((uArray != null) && (!uArray.isEmpty())) {
            UserData ud;
            POSDataContainer payload = new POSDataContainer();
            int size = uArray.size();
            User u;
            int pos;

            for (int i = 0; i < size; i++) {
                ud = (UserData) uArray.get(i);
                // The constructor gets the raw till text; the till is overwritten just below once
                // the " Only" suffix is checked.
                u = new User(ud.name, ud.password, ud.userGroup, 0L, ud.till);

                // A till value such as "Till 2 Only" is cut at the first " Only" to "Till 2" and
                // marks the user as single-till; "Till 2" alone stays as is and the user may use
                // any till.
                pos = ud.till.indexOf(" Only");
                if (pos > -1) {
                    u.till = ud.till.substring(0,pos);  // Remove the " Only" part.
                    u.singleTill = true;
                } else {
                    u.till = ud.till;
                    u.singleTill = false;
                }

                u.isServer = ud.isServer;
                u.isDriver = ud.isDriver;
                u.logOutTime = ud.idleTimeout;

                payload.add(u);
            }

            core.updateUsers(payload);
        }
    }

    /**
     * Loads the current receipt print setup from the core, overlays company and receipt values on
     * it and writes it back; does nothing when the receipt details or the current setup are
     * missing.
     */
    private void createReceiptDetailsData(CompanyDetailsData companyDetails, ReceiptDetailsData receiptDetailsData) {
        if (receiptDetailsData != null) {
            ReceiptPrintSetup rps = core.getReceiptPrintSetup();

            if (rps != null) {
                // The company name always replaces the stored one, while each address part only
                // replaces its stored value when the wizard sent a non-empty string, so blank
                // fields keep existing data.
                rps.companyName = companyDetails.companyName;
                if ((companyDetails.address1 != null) && (!companyDetails.address1.isEmpty())) {
                    rps.companyAddress1 = companyDetails.address1;
                }
                if ((companyDetails.address2 != null) && (!companyDetails.address2.isEmpty())) {
                    rps.companyAddress2 = companyDetails.address2;
                }
                if ((companyDetails.city != null) && (!companyDetails.city.isEmpty())) {
                    rps.companyCity = companyDetails.city;
                }
                if ((companyDetails.state != null) && (!companyDetails.state.isEmpty())) {
                    rps.companyState = companyDetails.state;
                }
                if ((companyDetails.zip != null) && (!companyDetails.zip.isEmpty())) {
                    rps.companyZip = companyDetails.zip;
                }

                // Add receipt print values
                rps.printSKU = receiptDetailsData.printItemSku;
                // A single wizard flag drives all five company and customer print options
                // together.
                rps.printCompanyName = receiptDetailsData.printCustomerDetails;
                rps.printCustomerName = receiptDetailsData.printCustomerDetails;
                rps.printCustomerAddress = receiptDetailsData.printCustomerDetails;
                rps.printCustomerContact = receiptDetailsData.printCustomerDetails;
                rps.printCustomerPhone = receiptDetailsData.printCustomerDetails;
                rps.receiptCurrencyDecimalNumber = receiptDetailsData.currencyDecimalNumber;
                rps.receiptQuantityDecimalNumber = receiptDetailsData.quantityDecimalNumber;
                rps.receiptDateTimeFormat = receiptDetailsData.dateTimeFormat;

                // Now update emailing properties
                rps.receiptEmailFlag = receiptDetailsData.emailReceipts;
                rps.receiptEmailSMTPServer = receiptDetailsData.emailSMTPServer;
                rps.receiptEmailSMTPPort = receiptDetailsData.emailSMTPPort;
                rps.receiptEmailAccount = receiptDetailsData.emailAccount;
                rps.receiptEmailPassword = receiptDetailsData.emailPassword;
                rps.receiptEmailSubject = receiptDetailsData.emailSubject;

                rps.invoiceMessage = receiptDetailsData.receiptMessage;
                rps.savingsMessage = receiptDetailsData.savingsMessage;

                core.updateReceiptPrintSetup(rps);
            }
        }
    }

    /**
     * Saves each product line to the core one at a time; the wizard's allowDiscount is inverted
     * into noDiscount, so allowDiscount=true gives noDiscount=false.
     */
    private void createProductLines(ArrayList productLinesData) {
        if ((productLinesData != null) && (!productLinesData.isEmpty())) {
            int size = productLinesData.size();
            ProductLineData pld;
            ProductLine pl;

            for (int i = 0; i < size; i++) {
                pld = (ProductLineData) productLinesData.get(i);
                pl = new ProductLine();
                pl.description = pld.description;
                pl.itemType = pld.itemType;
                pl.noDiscount = pld.allowDiscount? false : true;
                pl.isStock = pld.isStock;
                pl.scale = pld.isScalable;
                pl.serialized = pld.isSerialized;
                pl.noPartialQuantity = pld.noPartialQuantity;
                pl.taxable = pld.isTaxable;

                core.updateProductLine(pl);
            }
        }
    }

    /**
     * Builds an Item per entry marked as changed, with the one wizard price copied into all six
     * price fields and the description into name, description and alternate description; all items
     * are saved in one call.
     */
    private void createItems(ArrayList itemsData, ArrayList productLinesData) {
        if ((itemsData != null) && (!itemsData.isEmpty())) {
            POSDataContainer pdc = new POSDataContainer();
            Item item;
            int size = itemsData.size();
            ItemData id;
            ProductLineData pld;

            for (int i = 0; i < size; i++) {
                id = (ItemData) itemsData.get(i);
                item = new Item();
                item.changed = true;
                item.code = id.itemCode;
                item.name = id.description;
                item.description = id.description;
                item.alternateDescription = id.description;
                item.type = id.itemType;
                item.price = id.price;
                item.price1 = id.price;
                item.price2 = id.price;
                item.price3 = id.price;
                item.price4 = id.price;
                item.price5 = id.price;

                // A product line id of -1 or lower means the item has no product line; an id that
                // is not in the list also leaves the line-based flags at their defaults.
                if (id.productLineId > -1) {
                    pld = getProductLine(productLinesData, id.productLineId);

                    if (pld != null) {
                        item.isStock = pld.isStock;
                        item.itemCategory = pld.menuPageName;
                        // Category comes from the product line's menu page name, and discount
                        // permission is inverted the same way as in createProductLines().
                        item.noDiscount = pld.allowDiscount? false : true;
                        item.isStock = pld.isStock;
                        item.scale = pld.isScalable;
                        item.serialized = pld.isSerialized;
                        item.noPartialQuantity = pld.noPartialQuantity;
                        item.taxable = pld.isTaxable;
                    }
                }

                pdc.add(item);
            }

            core.saveAllItems(pdc, true, false);

            // Menu keys are only rebuilt from the saved items when the core has auto-creation of
            // menu buttons turned on.
            if (core.isAutoCreateMenuButtons()) {
                core.saveReorderMenuKeys(pdc);
            }
        }
    }

    /**
     * Linear search by id; returns the first match, or null for an empty list or an unknown id.
     */
    private ProductLineData getProductLine(ArrayList productLines, int productLineId) {
        if ((productLines != null) && (!productLines.isEmpty())) {
            int size = productLines.size();
            ProductLineData pld;

            for (int i = 0; i < size; i++) {
                pld = (ProductLineData) productLines.get(i);

                if (pld.id == productLineId) {
                    return pld;
                }
            }
        }

        return null;
    }

    /**
     * Reads the server configuration file from external storage, edits the Settings, tax module
     * and email receipt entries as text, then hands the full text back to the core to save.
     */
    private void createZenveRelConfig(CompanyDetailsData company, ReceiptDetailsData receipt, ArrayList stations) {
        String serverConfig = Utility.getXml(Environment.getExternalStorageDirectory() + "/zenverel/zenverel.cfg");
        // The Module list is taken before any edit, so the tax check below compares against the
        // modules that were in the file when it was read.
        Vector modules = Utility.getElementList("Module", serverConfig);

        // Country is only written when the company record has one; the edit is skipped if the file
        // has no Settings element.
        if ((company.country != null) && (!company.country.isEmpty())) {
            serverConfig = editModuleLine(serverConfig, "Settings", "Country", company.country);
        }

        // "fs" and "both" clear RemoveFoodService, "rt" sets it, and any other sales type leaves
        // the current value.
        boolean isFoodService = company.salesType.equalsIgnoreCase("fs");
        if ((isFoodService) || (company.salesType.equalsIgnoreCase("both"))) {
            serverConfig = editModuleLine(serverConfig, "Settings", "RemoveFoodService", "false");
        } else if (company.salesType.equalsIgnoreCase("rt")) {
            serverConfig = editModuleLine(serverConfig, "Settings", "RemoveFoodService", "true");
        }

        // Picks one tax module from the tax type: "standardalt", "vat" and "vatincl" each map to
        // their own module, and any other non-empty value maps to the plain tax module.
        if ((company.taxType != null) && (!company.taxType.isEmpty())) {
            String taxModule;

            if (company.taxType.equalsIgnoreCase("standardalt")) {
                taxModule = "TorroRio.TorroRioWithAlternates";
            } else if (company.taxType.equalsIgnoreCase("vat")) {
                taxModule = "TorroRio.TorroRioWithVat2";
            } else if (company.taxType.equalsIgnoreCase("vatincl")) {
                taxModule = "TorroRio.TorroRioWithVatIncluded";
            } else {
                taxModule = "TorroRio.TorroRio";
            }

            // When the chosen module is not already listed, the other three tax modules are
            // removed first so only one tax module ends up in the file, then the chosen one is
            // appended as a bare Module line.
            if (!modules.contains(taxModule)) {
                // Make sure to remove any other tax modules from the config
                String[] taxModules = {"TorroRio.TorroRio",
                                       "TorroRio.TorroRioWithAlternates",
                                       "TorroRio.TorroRioWithVat2",
                                       "TorroRio.TorroRioWithVatIncluded"};
                for (int i = 0; i < 4; i++) {
                    if (!taxModules[i].equalsIgnoreCase(taxModule)) {
                        serverConfig = removeModuleLine(serverConfig, taxModules[i]);
                    }
                }
                serverConfig = addModuleLine(null, serverConfig, taxModule);
            }
        }

        // The email subject is only written when emailing is on and a subject was given, and only
        // takes effect if the email receipt output module is already present in the file.
        if ((receipt != null) && (receipt.emailReceipts) && (receipt.emailSubject != null) && (!receipt.emailSubject.isEmpty())) {
            serverConfig = editModuleLine(serverConfig, "Outputs.EmailReceipt", "EmailSubject", receipt.emailSubject);
        }

        core.updateZenveRelConfigFile(serverConfig);
        core.input("\nSetup ZenveRel Configuration Data updated ...\n");
    }

    /**
     * For each station, loads its client configuration by station name, applies company-wide food
     * service, retail and receipt settings and then the station's own options, and saves it back
     * under the same name.
     */
    private void createStationConfigs(CompanyDetailsData company, FoodServiceData foodService, RetailData retail, ReceiptDetailsData receipt, ArrayList stations) {
        if ((stations != null) && (!stations.isEmpty())) {
            int size = stations.size();
            StationData sd;
            String stationConfig;

            for (int i = 0; i < size; i++) {
                // The "PCModules" configuration serves as a template: modules added from it bring
                // their full line with its parameters, while modules added with a null source get
                // a bare line.
                String pcModules = core.getClientConfiguration("PCModules");
                sd = (StationData) stations.get(i);
                stationConfig = core.getClientConfiguration(sd.name);
                if (stationConfig == null) {
                    stationConfig = "";
                }

                // Capture menuConfig differences
                if (foodService != null) {
                    // Tables screen data
                    if ((foodService.usingTables) && (!stationConfig.contains("AccuPOSView.TablesView"))) {
                        stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.TablesView");
                    } else if (!foodService.usingTables) {
                        stationConfig = removeModuleLine(stationConfig, "AccuPOSView.TablesView");
                    }

                    // Settings page data
                    if (!stationConfig.contains("<Settings")) {
                        stationConfig = addModuleLine(null, stationConfig, "Settings");
                    }
                    stationConfig = editModuleLine(stationConfig, "Settings", "NoAutoGratuity", "" + !foodService.useAutoGratuity);
                    stationConfig = editModuleLine(stationConfig, "Settings", "HasSalesReps", "false");

                    // Payments page data
                    String paymentsModule = (company.country.equalsIgnoreCase("US") || (company.country.equalsIgnoreCase("CA")))? "AccuPOSView.PaymentsTabView" : "AccuPOSView.PaymentsTabView" + company.country;
                    stationConfig = addModuleLine(null, stationConfig, paymentsModule);
                    stationConfig = editModuleLine(stationConfig, paymentsModule, "AutoGratuity", foodService.showAutoGratuity + "");
                }

                // Capture retail Settings data
                if (retail != null) {
                    // Add retail settings data
                    if (!stationConfig.contains("<Settings")) {
                        stationConfig = addModuleLine(null, stationConfig, "Settings");
                    }
                    stationConfig = editModuleLine(stationConfig, "Settings", "NoAutoGratuity", "true");
                    stationConfig = editModuleLine(stationConfig, "Settings", "HasSalesReps", retail.hasSalesReps + "");
                    String retailOrderScreen = "AccuPOSView.DisplayRetailOrderView";
                    // Only US uses the base retail order screen; every other country, CA included,
                    // gets the country suffix.
                    if (!company.country.equalsIgnoreCase("US")) {
                        retailOrderScreen = "AccuPOSView.DisplayRetailOrderView" + company.country;
                    }
                    stationConfig = addModuleLine(null, stationConfig, retailOrderScreen);
                    stationConfig = editModuleLine(stationConfig, retailOrderScreen, "PriceDecimals", retail.priceDecimalNumber + "");
                    stationConfig = editModuleLine(stationConfig, retailOrderScreen, "QuantityDecimals", retail.quantityDecimalNumber + "");
                    stationConfig = editModuleLine(stationConfig, retailOrderScreen, "TotalDecimals", retail.totalDecimalNumber + "");
                }

                // Capture receipt Printer data
                if (receipt != null) {
                    stationConfig = editModuleLine(stationConfig, "Printer", "NoLogoPrint", "" + !receipt.printLogo);
                }

                // A food service station has all retail order views removed and gets the food
                // service order and menu views; a retail station has the food service views
                // removed and gets the retail order and buttons views, with the printers'
                // RemoveFoodService flag set to match.
                if (sd.isFoodService) {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.RetailButtonsView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayRetailOrderView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayRetailOrderViewCA");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayRetailOrderViewIL");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayRetailOrderViewUK");
                    stationConfig = addModuleLine(pcModules, stationConfig, company.country.equalsIgnoreCase("US")? "AccuPOSView.DisplayOrderView" : "AccuPOSView.DisplayOrderView" + company.country);
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.FoodServiceMenusView");
                    stationConfig = editModuleLine(stationConfig, "Printer", "RemoveFoodService", "false");
                    stationConfig = editModuleLine(stationConfig, "ShiftPrinter", "RemoveFoodService", "false");
                } else {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.FoodServiceMenusView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayOrderView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayOrderViewIL");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.DisplayOrderViewUK");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.TablesView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.SelectChoicesView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.CheckTabView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.CheckTabViewIL");
                    String orderScreen = "AccuPOSView.DisplayRetailOrderView";
                    if (!company.country.equalsIgnoreCase("US")) {
                        orderScreen = "AccuPOSView.DisplayRetailOrderView" + company.country;
                    }
                    stationConfig = addModuleLine(pcModules, stationConfig, orderScreen);
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.RetailButtonsView");
                    stationConfig = editModuleLine(stationConfig, "Printer", "RemoveFoodService", "true");
                    stationConfig = editModuleLine(stationConfig, "ShiftPrinter", "RemoveFoodService", "true");
                }
                stationConfig = editModuleLine(stationConfig, "Printer", "ReceiptPrintPrompt", "" + sd.askToPrintReceipt);

                // Capture Receipt Method Print options
                if ((sd.emailReceipts) && (!stationConfig.contains("AccuPOSView.ReceiptOptionsView"))) {
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.ReceiptOptionsView");
                } else if (!sd.emailReceipts) {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.ReceiptOptionsView");
                }

                // Only Israel uses a country-specific total view; all other countries share the
                // base one.
                String totalModule;
                if (company.country.equalsIgnoreCase("IL")) {
                    totalModule = "AccuPOSView.DisplayTotalView" + company.country;
                } else {
                    totalModule = "AccuPOSView.DisplayTotalView";
                }
                stationConfig = addModuleLine(null, stationConfig, totalModule);
                stationConfig = editModuleLine(stationConfig, totalModule, "Discount", "" + sd.showDiscountAmount);
                stationConfig = editModuleLine(stationConfig, totalModule, "Total", "" + sd.showTotalAmount);
                stationConfig = editModuleLine(stationConfig, totalModule, "Due", "" + sd.showAmountDue);
                stationConfig = addModuleLine(null, stationConfig, "AccuPOSView.EditOrderIdScreen");
                stationConfig = editModuleLine(stationConfig, "AccuPOSView.EditOrderIdScreen", "AlwaysGetId", "" + sd.forceOrderId);

                // Add Signature Capture Screen if needed
                int pos = stationConfig.indexOf("AccuPOSView.SignatureCaptureScreen");
                if ((sd.signatureCapture) && (pos < 0)) {
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.SignatureCaptureScreen");
                } else if ((!sd.signatureCapture) && (pos > -1)) {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.SignatureCaptureScreen");
                }

                String checkTabModule = "AccuPOSView.CheckTabView";
                if (company.country.equalsIgnoreCase("IL")) {
                    checkTabModule = "AccuPOSView.CheckTabView" + company.country;
                }
                // Order type default and forced guest count apply only to food service stations,
                // whose check tab module is added if missing before the edit.
                if (sd.isFoodService) {
                    stationConfig = addModuleLine(null, stationConfig, checkTabModule);
                    stationConfig = editModuleLine(stationConfig, checkTabModule, "OrderTypeDefault", sd.defaultOrderType);
                    stationConfig = editModuleLine(stationConfig, checkTabModule, "ForceGuestCount", sd.forceGuestCount);
                }

                String displayOrderModule = "AccuPOSView.DisplayOrderView";
                // Check if we need to add the Tables screen
                if ((sd.isFoodService) && (sd.usingTables)) {
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.TablesView");
                    stationConfig = editModuleLine(stationConfig, "AccuPOSView.TablesView", "MainScreen", sd.tablesMainScreen + "");
                } else {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.TablesView");
                }

                if (sd.isFoodService) {
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.SelectChoicesView");
                    stationConfig = editModuleLine(stationConfig, "AccuPOSView.SelectChoicesView", "ManualChoices", sd.enableManualChoices + "");
                }

                // NoAutoGratuity is written once more here from the station's tip setting, so it
                // replaces any value set by the food service or retail blocks above.
                if (!stationConfig.contains("<Settings")) {
                    stationConfig = addModuleLine(null, stationConfig, "Settings");
                }
                stationConfig = editModuleLine(stationConfig, "Settings", "NoAutoGratuity", "" + !sd.enableTips);

                // The display order module name is resolved here but only used for food service
                // stations, which get their Seats flag set on it.
                if (!company.country.equalsIgnoreCase("US")) {
                    displayOrderModule = "AccuPOSView.DisplayOrderView" + company.country;
                }
                if (sd.isFoodService) {
                    stationConfig = addModuleLine(null, stationConfig, displayOrderModule);
                    stationConfig = editModuleLine(stationConfig, displayOrderModule, "Seats", "" + sd.usingSeats);
                }

                String paymentsTabModule;
                if ((company.country.equalsIgnoreCase("US")) || (company.country.equalsIgnoreCase("CA"))) {
                    paymentsTabModule = "AccuPOSView.PaymentsTabView";
                } else {
                    paymentsTabModule = "AccuPOSView.PaymentsTabView" + company.country;
                }
                // AutoGratuity becomes true only for a food service station that shows it, false
                // whenever the station does not show it, and a retail station that shows it keeps
                // the value already in its configuration.
                stationConfig = addModuleLine(null, stationConfig, paymentsTabModule);
                if ((sd.isFoodService) && (sd.showAutoGratuity)) {
                    stationConfig = editModuleLine(stationConfig, paymentsTabModule, "AutoGratuity", "true");
                } else if (!sd.showAutoGratuity) {
                    stationConfig = editModuleLine(stationConfig, paymentsTabModule, "AutoGratuity", "false");
                }

                // Add Delivery Orders actions
                if ((sd.isFoodService) && (sd.hasDeliveryDrivers)) {
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.AssignDeliveryOrdersView");
                    stationConfig = addModuleLine(pcModules, stationConfig, "AccuPOSView.SelectDriverOrdersView");
                } else if (!sd.hasDeliveryDrivers) {
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.AssignDeliveryOrdersView");
                    stationConfig = removeModuleLine(stationConfig, "AccuPOSView.SelectDriverOrdersView");
                }

                // Handle Retail Order differences
                String retailOrderModule = "AccuPOSView.DisplayRetailOrderView";
                if (!company.country.equalsIgnoreCase("US")) {
                    retailOrderModule = "AccuPOSView.DisplayRetailOrderView" + company.country;
                }
                // Only retail stations get the retail order module with its item id and original
                // price display flags.
                if (!sd.isFoodService) {
                    stationConfig = addModuleLine(null, stationConfig, retailOrderModule);
                    stationConfig = editModuleLine(stationConfig, retailOrderModule, "ShowItemId", sd.showItemId + "");
                    stationConfig = editModuleLine(stationConfig, retailOrderModule, "ShowOriginalPrice", sd.showOriginalPrice + "");
                }

                // The edited text replaces the station's configuration under its station name.
                core.updateClientConfiguration(sd.name, stationConfig);

                core.input("\nSetup Stations Configuration Data created ... (" + sd.name + ".cfg)");
            }
        }
    }

    /**
     * This method adds the module line to the current configuration if it does not already exists.
     * @param sourceConfig The source configuration to get the module line to add from if it does not exist in the current configuration.
     * @param config The current configuration to check
     * @param moduleName The new module name that we wish to add to the config if it does not exist
     * @return The new or unedited configuration with the module added if it was not there.
     */
    private String addModuleLine(String sourceConfig, String config, String moduleName) {
        // The presence check is a plain substring test on the whole configuration, so a module
        // name that appears anywhere in the text counts as present.
        if (config.contains(moduleName)) {
            return config;
        } else {
            StringBuilder sb = new StringBuilder();

            sb.append(config);
            // The new line is taken whole from the source configuration when it is there, so it
            // keeps the parameters defined in that template.
            if ((sourceConfig != null) && (sourceConfig.contains(moduleName))) {
                sb.append("\r\n");
                sb.append(getModuleLine(sourceConfig, moduleName));
                sb.append("\r\n");
            } else if (moduleName.equalsIgnoreCase("Settings")) {
                sb.append("\r\n<Settings></Settings>\r\n");
            } else {
                sb.append("\r\n<Module>");
                sb.append(moduleName);
                sb.append("</Module>\r\n");
            }

            return sb.toString();
        }
    }

    /**
     * This method removes a module line from the configuration file data provided if it exists there.
     * @param config The configuration to check if the module line exists there
     * @param moduleName The module name to remove
     * @return The edited config if the module was there, or the original config if it was not.
     */
    private String removeModuleLine(String config, String moduleName) {
        // Uses the full line found by getModuleLine() and removes every identical occurrence of
        // it; the surrounding line breaks stay in the text.
        String line = getModuleLine(config, moduleName);

        if (!line.isEmpty()) {
            config = config.replace(line, "");
        }

        return config;
    }

    /**
     * This method edits the module line passed adding or changing the parameter tag to the value provided.
     * If the moduleName does not exists in the config, no changes are done.
     * @param config The current configuration to edit the tags
     * @param moduleName The name of the module to edit in the configuration
     * @param tag The tag name to find and update or add.
     * @param value The value of the tag to find, or set to add.
     * @return The edited config if the moduleName existed, or the original config if it did not.
     */
    private String editModuleLine(String config, String moduleName, String tag, String value) {
        // Does nothing when the module line is absent, so callers add the line first whenever the
        // value must always be written.
        String line = getModuleLine(config, moduleName);

        if (!line.isEmpty()) {
            config = setParameterTag(config, line, tag, value);
        }

        return config;
    }

    /**
     * This method finds the complete module line for the module name in the config data.
     * @param config The current configuration to check
     * @param moduleName The module name to find in the config
     * @return The complete module line or an empty string if it does not exists.
     */
    private String getModuleLine(String config, String moduleName) {
        // Settings, Printer and ShiftPrinter are matched by their closing tag; every other name is
        // matched as the text just before "</Module>", such as "Name</Module>".
        String line = "";
        int pos;

        String endTag = "";

        if (moduleName.compareToIgnoreCase("Settings") == 0) {
            endTag = "</Settings>";
        } else if (moduleName.compareToIgnoreCase("Printer") == 0) {
            endTag = "</Printer>";
        } else if (moduleName.compareToIgnoreCase("ShiftPrinter") == 0) {
            endTag = "</ShiftPrinter>";
        } else {
            endTag = moduleName + "</Module>";
        }

        pos = config.indexOf(endTag);
        while (pos > -1) {
            // Steps back from the match to the ">" ending the opening tag and then to its "<", so
            // for "<Module A=1>Name</Module>" the line runs from "<Module" to the end of
            // "</Module>".
            int start = config.lastIndexOf(">", pos);
            start = config.lastIndexOf("<", start);

            if (pos > start) {
                line = config.substring(start, pos + endTag.length());
            }

            // A candidate that does not start with one of the four known opening tags is discarded
            // and the search goes on from one character past the previous match.
            if ((line.startsWith("<Module")) || (line.startsWith("<Settings")) ||
                    (line.startsWith("<Printer")) || (line.startsWith("<ShiftPrinter"))) {
                break;
            } else {
                line = "";
            }

            pos = config.indexOf(endTag, pos + 1);
        }

        return line;
    }

    /**
     * Method to add and set the new or existing tagParameter and value.
     * If the tagParameter does not exits in the element passed, then an new parameter set is added with the value provided.
     * @param xml The xml string containing the element
     * @param element The element to check and find the tag or tag to add
     * @param tagParameter The name of the parameter tag to edit
     * @param value The value of the parameter to change
     * @return The xml with the element replaced by the edited element, or the original xml if tagParameter is empty
     */
    private String setParameterTag(String xml, String element, String tagParameter, String value) {
        // Works on the first tag of the element only: it finds "tag=", measures the old value
        // (words after it up to the next attribute), replaces it, removes it for an empty value,
        // or appends " tag=value" before the first ">" when the tag is absent.
        if (tagParameter.isEmpty()) {
            return xml;
        }

        StringBuilder sb = new StringBuilder(element);
        int pos = element.indexOf(tagParameter + "=");
        int endPos = element.indexOf(">");
        String parameterSet = "";
        boolean found = false;

        if (pos > -1) {
            String tagElement = element.substring(pos, endPos);
            // The attribute text is split on spaces; after the wanted tag is found, the next token
            // containing "=" marks the start of the following attribute and stops the scan.
            String[] tags = tagElement.split(" ");
            String newElement = "";

            for (int i = 0; i < tags.length; i++) {
                if ((found) && (tags[i].contains("="))) {
                    break;
                }

                String[] tagParts = tags[i].split("=");
                if ((!found) && (tagParts[0].compareToIgnoreCase(tagParameter) == 0)) {
                    found = true;
                }

                if (tagParts.length > 1) {
                    newElement = tagParts[0].trim() + "=" + tagParts[1];
                } else {
                    // A token without "=" is treated as part of the current value, so a value with
                    // spaces such as "Title=Thank you" spans two tokens.
                    newElement = newElement + " " + tagParts[0];
                }
            }

            if (found) {
                // For "<Settings NoAutoGratuity=true HasSalesReps=false>" and the tag
                // NoAutoGratuity, pos is 10 and the kept text "NoAutoGratuity=true" is 19 long, so
                // endPos becomes 29, just before the space.
                endPos = newElement.length() + pos;
            }
        }

        if ((pos > -1) && (endPos > pos)) {
            if (!value.isEmpty()) {
                parameterSet = tagParameter + "=" + value;
            } else if ((pos > 0) && ((element.substring(pos - 1, pos)).compareTo(" ") == 0)) {
                pos--;
            }

            // With the example above and value "false", characters 10 to 29 become
            // "NoAutoGratuity=false".
            sb.replace(pos, endPos, parameterSet);
        } else if ((value != null) && (!value.isEmpty())) {
            sb.insert(element.indexOf(">"), " " + tagParameter + "=" + value);
        }

        // The edited element replaces every identical copy of the original element text in the
        // configuration.
        return xml.replace(element, sb.toString());
    }

    /**
     * Text passed to this receiver is discarded.
     */
    @Override
    public void output(String txt) {
    }
}
