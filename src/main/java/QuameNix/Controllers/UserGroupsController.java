/*
 * Lists, saves and deletes user groups, each of which pairs a group name with a bit mask of
 * granted permissions. initPermissions picks the management labels, the POS labels and the
 * security-name table for the country reported by ServerCore. A label's bit is found by matching
 * it case-insensitively in that table and reading SecurityName.securityAccessValue at the same
 * index. Listing turns each group's mask into an allowed flag per label, while saving ORs the bits
 * of every label marked allowed into a new mask, replaces the group's mask and refreshes access
 * for active sessions. The userGroups, securityNames and permission-array fields start null and
 * must be filled by core.getUserGroups and initPermissions before the helpers read them.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.SecurityName;
import QuasaLix.UserGroupInfo;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Groups (Security Names) and their permissions.
 */
public class UserGroupsController extends AbstractController {

    /**
     * Shared between the handlers and getGroupAccess: the helper reads this field rather than
     * loading it, so it sees whatever the calling handler loaded last.
     */
    private POSDataContainer userGroups = null;
    /**
     * Replaced by core.getCountry() in initPermissions; any value other than CF, FR or IL,
     * including US, keeps the US tables.
     */
    private String countryCode = "US";
    /**
     * Each of these three points at one of the tables below once initPermissions runs, and is null
     * before it, so the permission helpers depend on that call coming first.
     */
    private String[] mgmtPermissions = null;
    private String[] posPermissions = null;
    private String[] securityNames = null;

    /**
     * Management labels for the US default. Each is matched case-insensitively against the
     * country's security names, so a label with no match gets access value 0 and always reports
     * not allowed. Read Cash Tills, Reset Cash Tills, Reset Current Till and Change Customer
     * Information also appear in the POS list, so they map to the same bit in both sections.
     */
    String[] mgmtPermissionsUS = new String[]{
            "AccuShift Management",
            "Add/Delete Items",
            "Add/Edit Cash Tills",
            "Add/Edit Taxing Authorities",
            "Add/Edit User Groups",
            "Add/Edit Users",
            "Adjust Inventory",
            "Cards/Merchant Setup",
            "Change Currency Conversion Rate",
            "Change Customer Information",
            "Change Items",
            "Change System Settings",
            "Clear Cash Tills",
            "Clear Data Files",
            "Export Files",
            "Food Service Comps",
            "Import Files",
            "Manage",
            "Read Cash Tills",
            "Receive Inventory",
            "Reset Cash Tills",
            "Reset Current Till",
            "Settle (Close) Credit Card Batches",
            "LormeRex Dashboard",
            "Cloud Reporting",
            "Delete Tender Code",
            "ZenveRel Host Setup",
    };

    /**
     * POS labels for the US default, looked up by the same rule as the management list.
     */
    String[] posPermissionsUS = new String[]{
            "Allow Splitting Checks",
            "Cancel sales",
            "Change Item Descriptions",
            "Change Prices",
            "Change Server",
            "Change Sales Rep",
            "Edit Reopened Orders",
            "Exit Point of Sale Program",
            "Load All Orders",
            "Log in till in use",
            "Make Refund",
            "Make Returns",
            "Make Sales",
            "Make Voids",
            "No Sale",
            "Override Credit Limit",
            "Override Required Guest Count",
            "Read Cash Tills",
            "Reopen closed sales",
            "Reset Cash Tills",
            "Reset Current Till",
            "Add/Remove Tax",
            "Change Line Quantity",
            "Cancel/Void Current Line",
            "Change Customer Information",
            "Cancel Current Sale",
            "Add New Customer",
            "Bypass OpenBy",
            "Reprint Receipts",
    };

    /**
     * IL management labels; same entries as the US list, but matched against the IL security-name
     * table.
     */
    String[] mgmtPermissionsIL = new String[]{
            "AccuShift Management",
            "Add/Delete Items",
            "Add/Edit Cash Tills",
            "Add/Edit Taxing Authorities",
            "Add/Edit User Groups",
            "Add/Edit Users",
            "Adjust Inventory",
            "Cards/Merchant Setup",
            "Change Currency Conversion Rate",
            "Change Customer Information",
            "Change Items",
            "Change System Settings",
            "Clear Cash Tills",
            "Clear Data Files",
            "Export Files",
            "Food Service Comps",
            "Import Files",
            "Manage",
            "Read Cash Tills",
            "Receive Inventory",
            "Reset Cash Tills",
            "Reset Current Till",
            "Settle (Close) Credit Card Batches",
            "LormeRex Dashboard",
            "Cloud Reporting",
            "Delete Tender Code",
            "ZenveRel Host Setup",
    };

    /**
     * IL POS labels: the US list without Edit Reopened Orders.
     */
    String[] posPermissionsIL = new String[]{
            "Allow Splitting Checks",
            "Cancel sales",
            "Change Item Descriptions",
            "Change Prices",
            "Change Server",
            "Change Sales Rep",
            "Exit Point of Sale Program",
            "Load All Orders",
            "Log in till in use",
            "Make Refund",
            "Make Returns",
            "Make Sales",
            "Make Voids",
            "No Sale",
            "Override Credit Limit",
            "Override Required Guest Count",
            "Read Cash Tills",
            "Reopen closed sales",
            "Reset Cash Tills",
            "Reset Current Till",
            "Add/Remove Tax",
            "Change Line Quantity",
            "Cancel/Void Current Line",
            "Change Customer Information",
            "Cancel Current Sale",
            "Add New Customer",
            "Bypass OpenBy",
            "Reprint Receipts",
    };

    /**
     * CF management labels: unlike the US list they add Change Item Descriptions and leave out the
     * dashboard entry.
     */
    String[] mgmtPermissionsCF = new String[]{
            "AccuShift Management",
            "Add/Delete Items",
            "Add/Edit Cash Tills",
            "Add/Edit Taxing Authorities",
            "Add/Edit User Groups",
            "Add/Edit Users",
            "Adjust Inventory",
            "Cards/Merchant Setup",
            "Change Item Descriptions",
            "Change Currency Conversion Rate",
            "Change Customer Information",
            "Change Items",
            "Change System Settings",
            "Clear Cash Tills",
            "Clear Data Files",
            "Export Files",
            "Food Service Comps",
            "Import Files",
            "Manage",
            "Read Cash Tills",
            "Receive Inventory",
            "Reset Cash Tills",
            "Reset Current Till",
            "Settle (Close) Credit Card Batches",
            "Cloud Reporting",
            "Delete Tender Code",
            "ZenveRel Host Setup",
    };

    /**
     * CF POS labels: the US list with two entries given in French. These must match the CF
     * security-name table ignoring case, or their bits read as 0.
     */
    String[] posPermissionsCF = new String[]{
            "Allow Splitting Checks",
            "Cancel sales",
            "Change Item Descriptions",
            "Modifiez un Prix",
            "Change Server",
            "Change Sales Rep",
            "Edit Reopened Orders",
            "Exit Point of Sale Program",
            "Load All Orders",
            "Log in till in use",
            "Make Refund",
            "Make Returns",
            "Make Sales",
            "Annulez une Transaction",
            "No Sale",
            "Override Credit Limit",
            "Override Required Guest Count",
            "Read Cash Tills",
            "Reopen closed sales",
            "Reset Cash Tills",
            "Reset Current Till",
            "Add/Remove Tax",
            "Change Line Quantity",
            "Cancel/Void Current Line",
            "Change Customer Information",
            "Cancel Current Sale",
            "Add New Customer",
            "Bypass OpenBy",
            "Reprint Receipts",
    };

    /**
     * FR management labels: the US list without the dashboard entry.
     */
    String[] mgmtPermissionsFR = new String[]{
            "AccuShift Management",
            "Add/Delete Items",
            "Add/Edit Cash Tills",
            "Add/Edit Taxing Authorities",
            "Add/Edit User Groups",
            "Add/Edit Users",
            "Adjust Inventory",
            "Cards/Merchant Setup",
            "Change Currency Conversion Rate",
            "Change Customer Information",
            "Change Items",
            "Change System Settings",
            "Clear Cash Tills",
            "Clear Data Files",
            "Export Files",
            "Food Service Comps",
            "Import Files",
            "Manage",
            "Read Cash Tills",
            "Receive Inventory",
            "Reset Cash Tills",
            "Reset Current Till",
            "Settle (Close) Credit Card Batches",
            "Cloud Reporting",
            "Delete Tender Code",
            "ZenveRel Host Setup",
    };

    /**
     * FR POS labels: the CF POS list without Edit Reopened Orders.
     */
    String[] posPermissionsFR = new String[]{
            "Allow Splitting Checks",
            "Cancel sales",
            "Change Item Descriptions",
            "Modifiez un Prix",
            "Change Server",
            "Change Sales Rep",
            "Exit Point of Sale Program",
            "Load All Orders",
            "Log in till in use",
            "Make Refund",
            "Make Returns",
            "Make Sales",
            "Annulez une Transaction",
            "No Sale",
            "Override Credit Limit",
            "Override Required Guest Count",
            "Read Cash Tills",
            "Reopen closed sales",
            "Reset Cash Tills",
            "Reset Current Till",
            "Add/Remove Tax",
            "Change Line Quantity",
            "Cancel/Void Current Line",
            "Change Customer Information",
            "Cancel Current Sale",
            "Add New Customer",
            "Bypass OpenBy",
            "Reprint Receipts",

    };

    /**
     * Constructor for User Groups (Security Names)
     * @param myServer ZenveRelWebServerNew
     * @param posCore ServerCore
     * @param sock Socket
     * @param sessionToken String
     */
    public UserGroupsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        // Only passes the request context to AbstractController; the permission tables are chosen
        // later, on each request, by initPermissions.
        super(webServer, core, socket, path, parameters);
    }

    public void getUserGroups() {

        if (sessionTokenValid()) {

            // Loaded into the field before the loop because getGroupAccess, reached through
            // getPosPermissionsByGroupName, searches this same list.
            userGroups = core.getUserGroups();
            JSONObject obj;
            JSONObject posPermissionsObject;
            JSONObject mgmtPermissionsObject;
            UserGroupInfo userGroupInfo;
            JSONArray list = new JSONArray();
            // Must run before the per-group lookups, which read the permission arrays and
            // securityNames set here.
            initPermissions();

            for (int i = 0; i < userGroups.size(); i++) {
                userGroupInfo = (UserGroupInfo) userGroups.get(i);
                // One helper builds both sections; the second argument selects the POS or the
                // management label list.
                posPermissionsObject = getPosPermissionsByGroupName(userGroupInfo.groupName, "POS");
                mgmtPermissionsObject = getPosPermissionsByGroupName(userGroupInfo.groupName, "MGMT");
                obj = userGroupInfo.toJson();
                // A JSONException on these puts leaves that group out of the list without any
                // report.
                try {
                    // The group name doubles as the id, and saveUserGroup and deleteUserGroup
                    // receive it back to find the group.
                    obj.put("id", userGroupInfo.groupName);
                    obj.put("posPermissions", posPermissionsObject);
                    obj.put("managementPermissions", mgmtPermissionsObject);
                    list.put(obj);
                } catch (JSONException e) {
                }
            }

            // Will return an empty array if nothing is found.
            String jsonToSend = jsonObjectToResultsObject(list).toString();
            webServer.sendJsonResponse(socket, jsonToSend);
        }
    }

    /**
     * Returns an object keyed by each camel-cased label, each value holding the label and whether
     * the group's mask grants its bit, or null for a type other than POS or MGMT. An empty group
     * name yields an empty object, since both the mask lookup and the per-label body are skipped.
     */
    private JSONObject getPosPermissionsByGroupName(String groupName, String type) {

        long groupAccess = 0;

        if(!groupName.isEmpty()) {
            groupAccess = getGroupAccess(groupName);
        }

        JSONObject permissionObject = new JSONObject();
        String[] selectPermissions;
        String permission;
        int i;

        if (type.equals("POS")) {
            selectPermissions = posPermissions;
        } else if (type.equals("MGMT")) {
            selectPermissions = mgmtPermissions;
        } else {
            return null;
        }

        for (String item : selectPermissions) {
            permission = item;
            String camelCaseKey = toCamelCase(permission);

            if(!groupName.isEmpty()) {

                JSONObject permissionOptions = new JSONObject();
                long currentPermissionAccess = 0;
                boolean hasCurrentPermission;

                try {

                    // Finds the label's index in the country's security-name table; that index
                    // picks the bit from securityAccessValue, and a label with no match keeps 0.
                    for (i = 0; i < securityNames.length; i++) {
                        if (permission.equalsIgnoreCase(securityNames[i])) {
                            currentPermissionAccess = SecurityName.securityAccessValue[i]; // Checking the right permission
                            break;
                        }
                    }

                    permissionOptions.put("name", permission);

                    // Any shared bit counts as allowed: with a label worth 4, a mask of 6 gives 4
                    // & 6 = 4, so allowed, while a mask of 9 gives 0, so not allowed.
                    hasCurrentPermission = (currentPermissionAccess & groupAccess) != 0;
                    permissionOptions.put("allowed", hasCurrentPermission);

                    permissionObject.put(camelCaseKey, permissionOptions);

                } catch (JSONException e) {
                }
            }
        }

        return permissionObject;
    }

    /**
     * Needs both a valid session and hasAccess(). The new mask is built only from the request, so
     * any permission not sent as allowed is cleared rather than kept from the old mask.
     */
    @SuppressWarnings("all")
    public void saveUserGroup() {

        if (sessionTokenValid() && hasAccess()) {

            String groupName = parameters.get("id");
            String newGroupName = parameters.get("newId");
            String posPermissionsInput = parameters.get("posPermissions");
            String managementPermissionsInput = parameters.get("managementPermissions");

            // The new name goes through decodeJsonString, while the other three parameters are
            // URL-decoded as UTF-8 below, each only when present and not blank.
            newGroupName = decodeJsonString(newGroupName);

            try {
                if(groupName != null && !groupName.trim().isEmpty()) {
                    groupName = URLDecoder.decode(groupName, "UTF-8");
                }

                if(posPermissionsInput != null && !posPermissionsInput.trim().isEmpty()) {
                    posPermissionsInput = URLDecoder.decode(posPermissionsInput, "UTF-8");
                }

                if(managementPermissionsInput != null && !managementPermissionsInput.trim().isEmpty()) {
                    managementPermissionsInput = URLDecoder.decode(managementPermissionsInput, "UTF-8");
                }

            } catch (Exception e) {
                // Undecodable input ends the request with an error response
                webServer.sendJsonResponse(socket, "{\"success\":false}", 500);
                return;
            }

            JSONObject posPermissionObj;
            JSONObject mgmtPermissionObj;
            JSONObject currentPermissionObj;
            JSONObject jsonResponse = new JSONObject();

            boolean success = false;

            try {
                // If either permissions parameter does not parse as a JSON object, control lands
                // in the catch below and the response is a 500 failure.
                posPermissionObj = new JSONObject(posPermissionsInput);
                mgmtPermissionObj = new JSONObject(managementPermissionsInput);

                // Needed before getAccessValue, which searches the securityNames table chosen
                // here.
                initPermissions();

                long access = 0;
                String key;

                // Parsing POS Permissions
                if (posPermissionObj.length() > 0) {
                    Iterator elements = posPermissionObj.keys();
                    while (elements.hasNext()) {
                        key = (String) elements.next();
                        // A POS value that is not an object throws to the outer catch and fails
                        // the whole save, unlike in the management loop; in both loops an entry
                        // with no boolean allowed field does the same.
                        currentPermissionObj = posPermissionObj.getJSONObject(key);
                        if (currentPermissionObj != null && currentPermissionObj.getBoolean("allowed")) {
                            // Bits come from each entry's name field, not from its key. For
                            // example, allowed POS labels worth 1 and 2 plus a management label
                            // worth 8 give access 11, and a label sent in both sections just ORs
                            // in the same bit again.
                            access |= getAccessValue(currentPermissionObj.getString("name"));
                        }
                    }
                }

                // Parsing MGMT Permissions
                if (mgmtPermissionObj.length() > 0) {
                    Iterator elements = mgmtPermissionObj.keys();
                    while (elements.hasNext()) {
                        key = (String) elements.next();

                        try {
                            currentPermissionObj = mgmtPermissionObj.getJSONObject(key);
                        } catch (Exception e) {
                            // A management value that is not an object is passed to core.input and
                            // skipped, so the rest of that section still counts.
                            core.input("Error parsing JSONObject for " + key);
                            core.input(e.toString());
                            continue;
                        }

                        if (currentPermissionObj != null && currentPermissionObj.getBoolean("allowed")) {
                            access |= getAccessValue(currentPermissionObj.getString("name"));
                        }
                    }
                }

                // Pull all group security before finding the target group and updating access rights.
                userGroups = core.getUserGroups();

                // Find the current group name and update with the security codes
                if (userGroups != null) {
                    UserGroupInfo currentGroup;
                    boolean groupFound = false;
                    int userGroupsSize = userGroups.size();
                    for(int i = 0; i < userGroupsSize; i++) {
                        currentGroup = (UserGroupInfo)userGroups.get(i);
                        // Only the first case-insensitive match is changed, and its mask is
                        // replaced outright by the one built above.
                        if (currentGroup.groupName.equalsIgnoreCase(groupName)) {

                            // Update the groupAccess value key of the object
                            currentGroup.groupAccess = access;

                            // A rename needs a non-empty new name that differs ignoring case, so
                            // id Cashier with newId CASHIER keeps the name Cashier.
                            if(!newGroupName.isEmpty() && !newGroupName.equalsIgnoreCase(groupName)) {
                                // Update the groupName value key of the object
                                currentGroup.groupName = newGroupName;
                            }

                            userGroups.set(i, currentGroup);
                            groupFound = true;
                            break;
                        }
                    }

                    // An unmatched id creates a group under that id with the new mask; newId is
                    // not used on this path.
                    if (!groupFound) {
                        // Unknown group name, so add it as a new group
                        UserGroupInfo newGroup = new UserGroupInfo();
                        newGroup.groupName = groupName;
                        newGroup.groupAccess = access;
                        userGroups.add(newGroup);
                    }
                }

                // Save the updated group list
                core.updateUserGroups(userGroups);

                // Short pause before refreshing the session access rights.
                Thread.sleep(1000);

                // Refresh the group access of the active sessions.
                webServer.refreshSessionUsersGroupAccess();

                // Reached only once the save, the pause and the refresh finish; an interrupted
                // sleep or any earlier exception goes to the catch and gives the 500 response.
                success = true;

            } catch (Exception ex) {
                success = false;
                ex.printStackTrace();
            }

            try {
                if (success) {
                    jsonResponse.put("success", true);
                    webServer.sendJsonResponse(socket, jsonResponse.toString());
                } else {
                    jsonResponse.put("success", false);
                    webServer.sendJsonResponse(socket, jsonResponse.toString(), 500);
                }
            } catch (JSONException ex) {
                return;
            }
        }
    }

    public void deleteUserGroup() {
        if (sessionTokenValid() && hasAccess()) {
            String userGroupName = parameters.get("userGroupId");
            userGroupName = decodeJsonString(userGroupName);
            boolean nameFound = false;

            // A null or empty name, an empty or null store, or no case-insensitive match all leave
            // nameFound false and give a 500 failure response.
            if(userGroupName != null && !userGroupName.isEmpty()) {
                userGroups = core.getUserGroups();

                if(userGroups != null && !userGroups.isEmpty()) {

                    UserGroupInfo ui;
                    int userGroupsSize = userGroups.size();

                    for(int i = 0; i < userGroupsSize; i++){
                        ui = (UserGroupInfo)userGroups.get(i);
                        if(ui.groupName.equalsIgnoreCase(userGroupName)){
                            // Removes only the first matching group and saves at once; the break
                            // ends the loop right after the list shrinks, so the stale size bound
                            // is never reached.
                            userGroups.remove(ui);
                            core.updateUserGroups(userGroups);
                            nameFound = true;
                            break;
                        }
                    }
                }
            }

            JSONObject jsonResponse = new JSONObject();

            try {
                if(nameFound) {
                    jsonResponse.put("success", true);
                    webServer.sendJsonResponse(socket, jsonResponse.toString());
                } else {
                    jsonResponse.put("success", false);
                    webServer.sendJsonResponse(socket, jsonResponse.toString(), 500);
                }
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Returns the bit paired with the first case-insensitive match in securityNames, or 0 for an
     * unknown name, so unknown names add nothing to a mask. initPermissions must have run first,
     * since securityNames starts null.
     */
    private long getAccessValue(String permissionName) {
        for (int i = 0; i < securityNames.length; i++) {
            if (securityNames[i].equalsIgnoreCase(permissionName)) {
                return SecurityName.securityAccessValue[i];
            }
        }
        return 0;
    }

    /**
     * Sets the US tables first and overwrites them only for CF, FR or IL, matched ignoring case.
     * Each handler that reads the tables calls this, so a change of country takes effect on the
     * next request.
     */
    private void initPermissions() {
        mgmtPermissions = mgmtPermissionsUS;  // Defaults
        posPermissions = posPermissionsUS;    // Defaults
        securityNames = SecurityName.securityNames;  // All North American Permissions - Defaults
        countryCode = core.getCountry();
        if(countryCode.equalsIgnoreCase("CF")) {
            mgmtPermissions = mgmtPermissionsCF;
            posPermissions = posPermissionsCF;
            securityNames = SecurityName.securityNames_CF;
        } else if (countryCode.equalsIgnoreCase("FR")) {
            mgmtPermissions = mgmtPermissionsFR;
            posPermissions = posPermissionsFR;
            securityNames = SecurityName.securityNames_FR;
        } else if (countryCode.equalsIgnoreCase("IL")) {
            mgmtPermissions = mgmtPermissionsIL;
            posPermissions = posPermissionsIL;
            securityNames = SecurityName.securityNames_IL;
        }
    }

    /**
     * Searches the userGroups field as last loaded and takes the first match ignoring case. It
     * returns 0 when the field is null, empty or has no such group, which reads as no permissions
     * allowed.
     */
    private long getGroupAccess(String groupName) {
        UserGroupInfo currentUserGroupInfo;
        if (userGroups != null && !userGroups.isEmpty()) {
            int userGroupsSize = userGroups.size();
            for (int i = 0; i < userGroupsSize; i++) {
                currentUserGroupInfo = (UserGroupInfo) userGroups.get(i);
                if (currentUserGroupInfo.groupName.equalsIgnoreCase(groupName)) {
                    return currentUserGroupInfo.groupAccess;
                }
            }
        }
        return 0;
    }
}
