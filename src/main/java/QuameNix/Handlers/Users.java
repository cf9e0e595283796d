/*
 * Serves the user administration page: after the request's password checks out, it saves one user,
 * persists the whole list, deletes one user, or renders every user as an editable row. The
 * constructor only stores the request context. handle() loads the user, group and till lists from
 * the core into fields that getUsersHtml, saveUser, deleteUser and validateUser share, so those
 * lists are filled only after the password check. Saving and deleting change the list, pass it
 * back through setUserList and updateUsers, and answer with a plain status string rather than
 * HTML.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Till;
import QuasaLix.User;
import QuasaLix.UserGroupInfo;

import java.net.Socket;
import java.util.Hashtable;

public class Users {
    /**
     * These three lists are loaded by handle() only after the password is accepted and are null
     * before that. Every method below treats a null list and an empty one alike.
     */
    POSDataContainer users = null;
    POSDataContainer userGroups = null;
    POSDataContainer userTills = null;
    /**
     * These fields hold the request context passed to the constructor. socket is where each branch
     * of handle() writes its single response.
     */
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    /**
     * Request parameters are keyed by form field name and read as Strings. An absent field yields
     * null.
     */
    Hashtable parameters;

    /**
     * Only stores its arguments. Nothing is read, checked or sent until handle() is called.
     */
    public Users(ZenveRelWebServerNew _webServer,
            ServerCore _core,
            Socket _socket,
            String _path,
            Hashtable _parameters) {
        
        webServer = _webServer;
        core = _core;
        socket = _socket;
        path = _path;
        parameters = _parameters;
    }
    
    public void handle(){
        String result = null;
        // The page sends the password encrypted, so it is decrypted before validation. The
        // decrypted value is encrypted again into the rendered page so the next request can carry
        // it back.
        String password = (String)parameters.get("password");
        password = webServer.decryptData(password);

        if(webServer.validPassword(password)){
            // The lists are fetched afresh on each request, so each action works on the core's
            // current lists rather than on a copy kept from an earlier request.
            users = core.getUserList();
            userGroups = core.getUserGroups();
            userTills = core.getTillsList();
            String submitAction = (String)parameters.get("submitAction");

            // A recognised submitAction runs one action, sends a status string and returns early.
            // An absent or unrecognised action falls through to rendering the full page.
            if(submitAction != null){
                if(submitAction.equalsIgnoreCase("saveUser")){
                    result = saveUser();
                    webServer.sendResponse(socket, result);
                    return;
                }
                else if(submitAction.equalsIgnoreCase("saveAllUsers")){
                	// Persists the list exactly as loaded, applying no request parameters, and
                	// answers with an empty body.
                	core.updateUsers(users);
                	
                    webServer.sendResponse(socket, "");
                    return;
                }
                else if(submitAction.equalsIgnoreCase("deleteUser")){
                    result = deleteUser();
                    webServer.sendResponse(socket, result);
                    return;
                }
            }

            // Rendering fills the Password tag so follow-up requests stay authenticated. It also
            // blanks ErrorMessage so the placeholder does not appear as text.
            result = getUsersHtml();
            result = Utility.replaceDataTag(result, "Password", webServer.encryptData(password));
            result = Utility.replaceDataTag(result, "ErrorMessage", "");
            webServer.sendResponse(socket, result);
        }
        else
            webServer.sendInvalidLoginPage(socket);
    }
    
    /**
     * Builds the page from the HTML template at the request path. It adds one filled copy of the
     * UserBlock template per non-null user, then the shared edit-dialog option lists, the user
     * count, and the display toggles chosen by the food-service setting.
     */
    private String getUsersHtml(){
        StringBuilder content = new StringBuilder();
        StringBuilder dataBlockContent = null;
        StringBuilder str = null;
        User user = null;
        UserGroupInfo userGroup = null;
        Till till = null;
        String dataBlock = "UserBlock";
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        // The block template is read once and appended for each user. Tags are then replaced
        // across all the accumulated content, which works because earlier copies hold no tags any
        // more by the time the next copy is appended.
        dataBlockContent = new StringBuilder(Utility.getDataBlockContents(dataBlock, html));
        // Stays 0 when there are no users, so userCount renders as 0. Otherwise it is the list
        // size, counting any null entries that the loop skips.
        int size = 0;
        
        if(users != null && !users.isEmpty()){
            size = users.size();
            for(int i=0; i<size; i++){
                user = (User)users.get(i);
                if(user != null){
                    content.append(dataBlockContent);
                    // Each Id tag gets the list position appended, e.g. position 2 gives
                    // userChanged2 and userName2, so each row's fields have distinct ids. A null
                    // entry leaves a gap in the numbering.
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userChangedId", "userChanged" + i));
                    // Every row starts marked as unchanged.
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userChanged", "false"));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "previousUserNameId", "previousUserName" + i));
                    // The stored id is kept next to the editable name so that saveUser can find
                    // the existing record by previousUserName even after a rename.
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "previousUserName", escapeHtml(user.id)));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userNameId", "userName" + i));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userName", escapeHtml(user.id)));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userPasswordId", "userPassword" + i));
                    // The password goes into the row escaped, like every other text value placed
                    // in the template.
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userPassword", escapeHtml(user.password)));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userGroupId", "userGroup" + i));
                    
                    str = new StringBuilder();
                    // The group select lists every group and marks as selected the one whose name
                    // matches the user's group, ignoring case. A null or empty group list leaves
                    // the select with no options.
                    if(userGroups != null && !userGroups.isEmpty()){
                        int sizeGroup = userGroups.size();
                        for(int j=0; j<sizeGroup; j++){
                            userGroup = (UserGroupInfo)userGroups.get(j);
                            String groupName = escapeHtml(userGroup.groupName);
                            if(user.group.equalsIgnoreCase(userGroup.groupName)){
                                str.append("<option value='" + groupName + "' selected >" 
                                        + groupName + "</option>");
                            } else { 
                                str.append("<option value='" + groupName + "' >" 
                                        + groupName + "</option>");
                            }
                        }
                    }
                    // The finished option list replaces the userGroups tag, so a user whose group
                    // matches nothing shows the first option.
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                            "userGroups", str.toString()));
                    
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userTillId", "userTill" + i));
                    
                    // The till select starts with a blank option meaning no till. Each till then
                    // adds two options, its plain name and its name followed by " only"; saveUser
                    // later splits that suffix back into till and singleTill.
                    str = new StringBuilder();
                    str.append("<option value=\"\" ></option>");
                    
                    if(userTills != null && !userTills.isEmpty()){
                        int sizeTill = userTills.size();
                        for(int j=0; j<sizeTill; j++){
                            till = (Till)userTills.get(j);
                            String tillName = escapeHtml(till.name);
                            // For the user's own till, singleTill decides which of the two options
                            // is selected. E.g. till "Bar" with singleTill true selects "Bar
                            // only", and with it false selects "Bar".
                            if(user.till.equalsIgnoreCase(till.name)){
                                if(user.singleTill){
                                    str.append("<option value='" + tillName + "' >" 
                                            + tillName + "</option>");
                                    str.append("<option value='" + tillName + " only' selected >"
                                            + tillName + " only</option>");
                                } else {
                                    str.append("<option value='" + tillName + "' selected >" 
                                            + tillName + "</option>");
                                    str.append("<option value='" + tillName + " only' >"
                                            + tillName + " only</option>");
                                }
                            } else {
                                str.append("<option value='" + tillName + "' >" 
                                        + tillName + "</option>");
                                str.append("<option value='" + tillName + " only' >"
                                        + tillName + " only</option>");
                            }
                        }
                    }
                    
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "userTills", str.toString()));
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "isServerId", "isServer" + i));
                    
                    // Each Yes/No select is set by putting "selected" into exactly one of its two
                    // placeholders and an empty string into the other.
                    if(user.isServer){
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "serverYesSelected", "selected"));
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "serverNoSelected", ""));
                    } else {
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "serverYesSelected", ""));
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "serverNoSelected", "selected"));
                    }
                    
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(), "isDriverId", "isDriver" + i));
                    
                    if(user.isDriver){
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "driverYesSelected", "selected"));
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "driverNoSelected", ""));
                    } else {
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "driverYesSelected", ""));
                        content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                                "driverNoSelected", "selected"));
                    }
                    
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                            "idleTimeOutId", "idleTimeOut" + i));
                    
                    // The stored idle time is mapped to one of the offered choices: 0 gives Never,
                    // 1–9 gives 5 seconds, 10–19 gives 10, 20–49 gives 30, 50–119 gives 1 minute,
                    // and 120 or more gives 2 minutes. E.g. 45 selects 30 Seconds, and a negative
                    // value selects nothing.
                    str = new StringBuilder();
                    if(user.logOutTime == 0)
                        str.append("<option value=\"0\" selected>Never</option>");
                    else
                        str.append("<option value=\"0\">Never</option>");
                    
                    if(user.logOutTime >= 1 && user.logOutTime < 10)
                        str.append("<option value=\"5\" selected>5 Seconds</option>");
                    else
                        str.append("<option value=\"5\">5 Seconds</option>");
                    
                    if(user.logOutTime >= 10 && user.logOutTime < 20)
                        str.append("<option value=\"10\" selected>10 Seconds</option>");
                    else
                        str.append("<option value=\"10\">10 Seconds</option>");
                    
                    if(user.logOutTime >= 20 && user.logOutTime < 50)
                        str.append("<option value=\"30\" selected>30 Seconds</option>");
                    else
                        str.append("<option value=\"30\">30 Seconds</option>");

                    if(user.logOutTime >= 50 && user.logOutTime < 120)
                        str.append("<option value=\"60\" selected>1 Minute</option>");
                    else
                        str.append("<option value=\"60\">1 Minute</option>");
                    
                    if(user.logOutTime >= 120)
                        str.append("<option value=\"120\" selected>2 Minutes</option>");
                    else
                        str.append("<option value=\"120\">2 Minutes</option>");
                    
                    content = new StringBuilder(Utility.replaceDataTag(content.toString(),
                            "idleTimeOuts", str.toString()));
                }
            }
        }

        // Replaces the whole UserBlock template with the generated rows. With no users the block
        // becomes empty.
        html = Utility.replaceBlock(html, dataBlock, content.toString());
        
        // Builds the group and till options for the edit dialog with nothing preselected. The till
        // list has the same blank-plus-pairs shape as the per-row selects.
        str = new StringBuilder();
        if(userGroups != null && !userGroups.isEmpty()){
            int sizeGroup = userGroups.size();
            for(int j=0; j<sizeGroup; j++){
                userGroup = (UserGroupInfo)userGroups.get(j);
                String groupName = escapeHtml(userGroup.groupName);
                str.append("<option value='" + groupName + "' >" 
                        + groupName + "</option>");
            }
        }
        
        html = Utility.replaceDataTag(html, "editUserGroups", str.toString());
        
        str = new StringBuilder();
        str.append("<option value=\"\" ></option>");
        
        if(userTills != null && !userTills.isEmpty()){
            int sizeTill = userTills.size();
            for(int j=0; j<sizeTill; j++){
                till = (Till)userTills.get(j);
                String tillName = escapeHtml(till.name);
                str.append("<option value='" + tillName + "' >" 
                        + tillName + "</option>");
                str.append("<option value='" + tillName + " only' >"
                        + tillName + " only</option>");
            }
        }
        
        html = Utility.replaceDataTag(html, "editUserTills", str.toString());
        html = Utility.replaceDataTag(html, "userCount", "" + size);

        // When food service is removed, the server field is hidden and the sales-rep field is
        // shown in its place. The values are CSS display values.
        if (core.getRemoveFoodService()) {
            html = Utility.replaceDataTag(html, "displayIsServer", "none;");
            html = Utility.replaceDataTag(html, "displayIsSalesRep", "inline-block;");
        }
        else {
            html = Utility.replaceDataTag(html, "displayIsServer", "inline-block;");
            html = Utility.replaceDataTag(html, "displayIsSalesRep", "none;");
        }

        return html;
    }
    
    /**
     * Finds the user named by deleteUserName, ignoring case, and removes it unless it has open
     * orders, is the user identified by the request password, or is the ADMIN user. It returns
     * "Success" or a localised reason.
     */
    private String deleteUser(){
        User user = null;
        boolean found = false;
        String success = "Success";
        String errorMsg = "";
        String userName = (String)parameters.get("deleteUserName");

        if(users != null && !users.isEmpty()){
            int size = users.size();
            for(int i=0; i<size; i++){
                user = (User)users.get(i);
                if(user.id.equalsIgnoreCase(userName)){
                    found = true;
                    break;
                }
            }
        }

        // found is needed because after a search that finds nothing, user still holds the last
        // entry examined.
        if(found && user != null){
            if(user.openOrderCount > 0)
                errorMsg = core.getLiteral("User has Open Orders and cannot be removed.");
            else {
                String password = (String)parameters.get("password");
                password = webServer.decryptData(password);
                // Works out which user is making the request from the decrypted password, so that
                // this user cannot delete their own account.
                User enteredUser = webServer.getWebManagementUser(password);

                if(user.id.equalsIgnoreCase(enteredUser.id)){
                    errorMsg = core.getLiteral("User selected is the current logged in user and cannot be removed.");
                } else if (user.id.toUpperCase().equals(core.getLiteral("ADMIN"))) {
                    errorMsg = core.getLiteral("User selected is the ADMIN user and cannot be removed.");
                }
            }
            
            // Only the first failing reason is reported, and an open-orders refusal skips the
            // other checks. An empty errorMsg is what allows the removal.
            if(errorMsg.isEmpty()){
                // The list is changed in place, then handed back to the core and persisted.
                users.remove(user);
                core.setUserList(users);
                core.updateUsers(users);
                return success;
            } else 
                return errorMsg;
        } else
            return core.getLiteral("User Name not Found");
    }
    
    /**
     * Builds a new User from the form fields. It replaces the entry whose id matches
     * previousUserName, or appends the user when none matches, provided validateUser accepts it.
     * It returns "Success" or the validation message.
     */
    private String saveUser(){
        String previousUserName = (String)parameters.get("previousUserName");
        String userName = (String)parameters.get("userName");
        String userPassword = (String)parameters.get("userPassword");
        String userGroup = (String)parameters.get("userGroup");
        String userTill = (String)parameters.get("userTill");
        String isServer = (String)parameters.get("isServer");
        String isDriver = (String)parameters.get("isDriver");
        String isSalesRep = (String)parameters.get("isSalesRep");
        String idleTimeOut = (String)parameters.get("idleTimeOut");
        int index = -1;
        
        // A missing or empty previousUserName, or one that matches no id, leaves index at -1, so
        // the request is treated as an add.
        if(users != null && !users.isEmpty()) {
            if(previousUserName != null && !previousUserName.isEmpty()) {
                int size = users.size();
                for(int i=0; i<size; i++){
                    User user = (User)users.get(i);
                    if(user.id.equalsIgnoreCase(previousUserName)) {
                        index = i;
                        break;
                    }
                }
            }
        } else
            users = new POSDataContainer();
        
        // A new object replaces any stored one entirely, so fields not set below keep the
        // constructor's values rather than the old record's.
        User user = new User(userName, userPassword, userGroup, 0L, "");

        // Access rights are copied from the first group whose name matches, ignoring case. With no
        // match, access keeps whatever the constructor set.
        if(userGroups != null && !userGroups.isEmpty()){
            int sizeGroup = userGroups.size();
            for(int j=0; j<sizeGroup; j++){
                UserGroupInfo userGroupInfo = (UserGroupInfo)userGroups.get(j);
                if(userGroup.equalsIgnoreCase(userGroupInfo.groupName)){
                    user.access = userGroupInfo.groupAccess;
                    break;
                }
            }
        }
        
        // A value containing the " only" suffix from the till select marks a single-till user.
        // E.g. "Bar only" gives till "Bar" and singleTill true. A blank value leaves till and
        // singleTill at the constructor's values.
        if(!userTill.trim().isEmpty()) {
            if(!userTill.contains(" only")) {
                user.till = userTill;
                user.singleTill = false;
            } else {
                user.till = userTill.substring(0, userTill.indexOf(" only"));
                user.singleTill = true;
            }
        }

        // Only "Yes", in any letter case, sets a flag; any other value clears it.
        if(isServer.equalsIgnoreCase("Yes"))
            user.isServer = true;
        else
            user.isServer = false;

        if(isDriver.equalsIgnoreCase("Yes"))
            user.isDriver = true;
        else
            user.isDriver = false;

        // idleTimeOut must be an integer string, such as the option values 0, 5, 10, 30, 60 or
        // 120. Otherwise Integer.valueOf throws NumberFormatException.
        user.logOutTime = Integer.valueOf(idleTimeOut);

        // Update path: validation is told this is an edit, so the record being replaced does not
        // count as a clash with itself.
        if(index > -1){
            String errorMsg = validateUser(user, false);
            if(errorMsg.isEmpty()){
                users.set(index, user);
                core.setUserList(users);
                core.updateUsers(users);
                return "Success";
            } else
                return errorMsg;
        }
        else {
            // Add path: the user is appended only if no existing user shares its name or password.
            String errorMsg = validateUser(user, true);
            if(errorMsg.isEmpty()){
                users.add(user);
                core.setUserList(users);
                core.updateUsers(users);
                return "Success";
            } else
                return errorMsg;
        }
    }
    
    /**
     * Replaces &, <, >, double quote and single quote with entities, so values can sit in element
     * text or in attributes quoted either way. null is returned as null. E.g. O'Neil & Co becomes
     * O&#39;Neil &amp; Co.
     */
    private static String escapeHtml(String text){
        if(text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for(int i=0; i<text.length(); i++){
            char c = text.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns an empty string when enteredUser may be stored, or else the first localised reason.
     * It rewrites enteredUser.password, so the saved user gets the stripped value. When the list
     * is null or empty, no check runs and the result is empty.
     */
    private String validateUser(User enteredUser, boolean addUser){
        if(users != null && !users.isEmpty()){
            // Strip a leading ';' and trailing '?' wrapped around the entered password
            String enteredPassword = enteredUser.password;
            // E.g. ";1234?" becomes "1234". A value that has only one of the two markers is kept
            // unchanged.
            if(enteredPassword.startsWith(";") && enteredPassword.endsWith("?"))
                enteredUser.password = enteredPassword.substring(1, enteredPassword.length() - 1);

            if(enteredUser.password == null || enteredUser.password.trim().equals(""))
                return core.getLiteral("User Password cannot be blank");

            int size = users.size();
            for(int i=0; i<size; i++){
                User savedUser = (User)users.get(i);
                // In update mode the record matching previousUserName is the one being replaced,
                // so it is skipped. That lets a user keep its own name and password.
                if(!addUser && savedUser.id.equalsIgnoreCase((String)parameters.get("previousUserName")))
                    continue;
                if(enteredUser.id.equalsIgnoreCase(savedUser.id)) {
                    if(addUser)
                        return core.getLiteral("User Name already exists and User cannot be added");
                    else
                        return (core.getLiteral("User Name already exists and User") + " '" 
                                + enteredUser.id + "' " + core.getLiteral("cannot be updated"));
                }
                
                // Passwords must be unique across users and are compared case-sensitively. This is
                // needed because getWebManagementUser resolves a user from a password alone.
                if(enteredUser.password.equals(savedUser.password) && !enteredUser.id.equals(savedUser.id)){
                    if(addUser)
                        return core.getLiteral("User Password already exists and User cannot be added");
                    else
                        return (core.getLiteral("User Password already exists and User") + " '" 
                                + enteredUser.id + "' " + core.getLiteral("cannot be updated"));
                }
            }
        }
        return "";
    }
}
