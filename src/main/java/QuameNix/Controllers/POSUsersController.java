/*
 * Serves web requests about tills and POS users. It lists tills and users, saves and deletes
 * users, and runs a password reset that emails a temporary passcode, checks it and then sets a new
 * password. User changes follow one sequence: fetch the list from the core, edit it in place, then
 * pass the whole list to setUserList and updateUsers. The three reset handlers check no session
 * token; the others require one, and save and delete also require hasAccess. Passcodes and new
 * passwords arrive URL-encoded and encrypted, and decryptPassword turns them back into text.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;
import QuasaLix.Till;
import QuasaLix.User;

import android.util.Base64;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSUsersController extends AbstractController {

    public POSUsersController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * Adds three things to each till's JSON. The first is the ids of users whose till matches its
     * name, ignoring case. The second is ready, false when the till is among those with open
     * orders. The third is hasOrders, taken from the till's z field. The user list is rescanned
     * for every till. A JSONException drops that till from the reply.
     */
    public void getTills() {
        if (this.sessionTokenValid() == false) {
            return;
        }
        
        POSDataContainer con = this.core.getTillsList();
        JSONArray jsonArr = new JSONArray();
        POSDataContainer users = this.core.getUserList();
        User u;
        Till t;

        POSDataContainer con2 = this.core.getTillsWithOpenOrders();
        for (int i = 0; i < con.size(); i++) {
            t = (Till) con.get(i);
            ArrayList al = new ArrayList();
            for (int ii = 0; ii < users.size(); ii++) {
                u = (User) users.get(ii);
                if (u.till.equalsIgnoreCase(t.name)) {
                    al.add(u.id);
                }
            }

            JSONObject json = t.toJson();
            try {
                json.put("ready", !con2.contains(t.name));
                json.put("users", new JSONArray(al));
                json.put("hasOrders", t.z);
                
                jsonArr.put(json);
            } catch (JSONException e) {
            } 
        }

        JSONObject tillsObj = jsonObjectToResultsObject(jsonArr);
        String tillsJson = tillsObj.toString();
        this.webServer.sendJsonResponse(this.socket, tillsJson);
    }

    /**
     * A user is labelled MGMT only when the password passes isStrongPassword and the user has
     * Manage access; otherwise POS. For example, a manager with a weak password is reported as
     * POS. For MGMT users, isDriver and isServer are forced to false only in the reply; the stored
     * user is unchanged.
     */
    public void getPosUsers() {
        if (this.sessionTokenValid() == false) {
            return;
        }
        
        POSDataContainer con = this.core.getUserList();

        JSONArray jsonArr = new JSONArray();
        User u;
        for (int i = 0; i < con.size(); i++) {
            u = (User) con.get(i);
            
            JSONObject userJson = u.toJson();
            
            boolean isStrongPassword = this.webServer.isStrongPassword(u.password);
            boolean isMgmt = this.webServer.hasAccess("Manage", u);
            
            String userType;
            if (isStrongPassword && isMgmt) {
                userType = "MGMT";
            }else{
                userType = "POS";
            }
            
            try {
                userJson.put("userType", userType);
                
                if(userType.equals("MGMT")){
                    userJson.put("isDriver", false);
                    userJson.put("isServer", false);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            
            jsonArr.put(userJson);
        }

        JSONObject jsonObj = jsonObjectToResultsObject(jsonArr);
        String json = jsonObj.toString();
        this.webServer.sendJsonResponse(this.socket, json);
    }

    /**
     * Expects user as URL-encoded JSON and originalPosUserId as the id before editing, so a
     * changed id can still find the old record. A missing originalPosUserId makes
     * URLDecoder.decode throw. That exception, like any other, goes to raiseException and the
     * reply is success false with status 500.
     */
    public void savePosUser() {
        if( this.sessionTokenValid() == false){
            
            return;
        }
        
        if (this.hasAccess() == false) {
            return;
        }

        String userJsonStr = this.parameters.get("user");
        boolean success = false;
        if (userJsonStr != null && !userJsonStr.trim().isEmpty()) {
            try {                
                userJsonStr = URLDecoder.decode(userJsonStr, "UTF-8");
                String originalPosUserId = this.parameters.get("originalPosUserId");
                originalPosUserId = URLDecoder.decode(originalPosUserId, "UTF-8");
                
                User pUser = new User(new JSONString(userJsonStr));
                success = this.savePOSUser(pUser, originalPosUserId);
            } catch (Exception e) {
                this.core.raiseException(e);
            }
        }
        JSONObject json = new JSONObject();
        try {
            if (success) {
                json.put("success", true);
                this.webServer.sendJsonResponse(this.socket, json.toString());
            } else {
                json.put("success", false);
                this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
            }
        } catch (JSONException e) {
        }

    }
    
    /**
     * When a user exists under originalPosUserId, the listed fields are copied onto it, so
     * unlisted fields keep their stored values. That object is then saved. The list entry is found
     * by pUser.id after copying, ignoring case. A match is replaced at its index; otherwise the
     * user is appended, which is how new users are added. Returns true on every path.
     */
    public boolean savePOSUser( User pUser, String originalPosUserId) {
        User originalUser = this.core.getUser(originalPosUserId);
        if(originalUser != null){
            originalUser.id = pUser.id;
            originalUser.userName = pUser.userName;
            originalUser.employeeId = pUser.employeeId;
            originalUser.group = pUser.group;
            originalUser.isDriver = pUser.isDriver;
            originalUser.isServer = pUser.isServer;
            originalUser.logOutTime = pUser.logOutTime;
            originalUser.loginAttempts = pUser.loginAttempts;
            originalUser.openOrderCount = pUser.openOrderCount;
            originalUser.password = pUser.password;
            originalUser.serverId = pUser.serverId;
            originalUser.singleTill = pUser.singleTill;
            originalUser.till = pUser.till;
            
            pUser = originalUser;
        }
        
        POSDataContainer users = this.core.getUserList();
        int index = -1;
        boolean found = false;
        if (users != null && users.isEmpty() == false) {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                User u = (User) users.get(i);
                if (u.id.equalsIgnoreCase(pUser.id)) {
                    found = true;
                    index = i;
                    break;
                }
            }
        } else {
            // A null or empty list becomes a new container, so the user is simply appended.
            users = new POSDataContainer();
        }
        
        if (found) {
            users.set(index, pUser);
            this.core.setUserList(users);
            this.core.updateUsers(users);
        } else {
            users.add(pUser);
            this.core.setUserList(users);
            this.core.updateUsers(users);
        }
        
        return true;
    }

    /**
     * Finds the user by id, ignoring case, and removes it only when openOrderCount is zero. A
     * positive count replies with a localized message. An unknown id or a negative count fails
     * with an empty message. Each failure uses status 500.
     */
    public void deleteUser() {
        if( this.sessionTokenValid() == false){
            
            return;
        }
        
        if (this.hasAccess() == false) {
            return;
        }

        String posUserId = this.parameters.get("posUserId");
        posUserId = decodeJsonString(posUserId);

        boolean success = false;

        POSDataContainer users = this.core.getUserList();
        // u keeps the last user checked, so it is the match only when found is true.
        User u = null;
        boolean found = false;
        if (users != null && users.isEmpty() == false) {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                u = (User) users.get(i);
                if (u.id.equalsIgnoreCase(posUserId)) {
                    found = true;
                    break;
                }
            }
        }
        
        String errorMsg = "";
        if (found) {
            if (u.openOrderCount == 0) {
                users.remove(u);
                this.core.setUserList(users);
                this.core.updateUsers(users);
                success = true;
            } else {
                if (u.openOrderCount > 0) {
                    errorMsg = this.core.getLiteral("Can't delete user with open orders");
                }
            }
        }

        JSONObject json = new JSONObject();
        try {
            if (success) {
                json.put("success", true);
                this.webServer.sendJsonResponse(this.socket, json.toString());
            } else {
                json.put("success", false);
                json.put("message", errorMsg);
                this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Sends a temporary passcode only when the requested address equals the configured company
     * email, ignoring case. It checks no session token. The body comes from a country template;
     * for example, country "CA" loads reset_password_email_CA.tmpl. If loading it throws, the US
     * template is used. The Passcode tag is then replaced with the new code. The reply always uses
     * status 200 and carries an error text on failure.
     */
    public void emailRestPasscode() {
        String email = this.parameters.get("email");
        email = decodeJsonString(email);
        
        boolean success = false;
        String errorMsg = "";
        
        String srcEmail = core.getReceiptPrintSetup().companyEmail;
        if(srcEmail!=null && !srcEmail.isEmpty()){
            if(srcEmail.equalsIgnoreCase(email)){
                String passcode = this.webServer.getNewTempPasscode();
                String subject = this.core.getLiteral("Reset Password for AccuPOS Management");
                
                String country = this.core.getCountry();
                String resetPasswordTmplt = "reset_password_email_" + country + ".tmpl";
                String emailBody;
                try{
                    emailBody = this.core.getWebServer().getTemplateHtml(resetPasswordTmplt);
                }catch(Exception e){
                    resetPasswordTmplt = "reset_password_email_US.tmpl";
                    emailBody = this.core.getWebServer().getTemplateHtml(resetPasswordTmplt);
                }
                
                emailBody = Utility.replaceDataTag(emailBody, "Passcode", passcode);
                
                core.sendEmail(emailBody, srcEmail, subject, "", "");
                success = true;
            }else{
                errorMsg = core.getLiteral("Unrecognized company email");
            }
        }else{
            errorMsg = core.getLiteral("Company email is missing");
        }
        
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            if (!success) {
                json.put("error", errorMsg);
            }
            
            this.webServer.sendJsonResponse(this.socket, json.toString(), 200);
        } catch (JSONException e) {
        }
    }
    
    /**
     * Decrypts the URL-decoded passcode. If the web server accepts it as a current temporary
     * passcode, the reply lists the ids of users whose password is strong and is not the fixed
     * literal. The passcode is not removed here, so it stays usable for resetPassword. The reply
     * uses status 200 in either case.
     */
    public void validatePasscode() {
        String passcode = this.parameters.get("passcode");

        try {
            passcode = URLDecoder.decode(passcode, "UTF-8");
        }catch(Exception e){
            passcode = "";
        }
        
        passcode = decryptPassword(passcode);
        boolean isVaild = this.webServer.isTempPasscodeValid(passcode);
        
        JSONArray jsonArr = new JSONArray();
        if(isVaild){
            User u;
            POSDataContainer users = this.core.getUserList();
            int size = users.size();
            for (int i = 0; i < size; i++) {
                u = (User) users.get(i);
                if (!u.password.equals("DEFAULT_PASSWORD_PLACEHOLDER") && this.webServer.isStrongPassword(u.password)) {
                    jsonArr.put(u.id);
                }
            }
        }
        
        JSONObject json = new JSONObject();
        try {
            json.put("success", isVaild);
            json.put("users", jsonArr);
            
            this.webServer.sendJsonResponse(this.socket, json.toString(), 200);
        } catch (JSONException e) {
        }
    }
    
    /**
     * Needs passcode, newPassword and user. A missing one makes URLDecoder.decode throw, which
     * empties all three, and the reply is success false with no error text. With a valid passcode,
     * the password of the user fetched by the user parameter is replaced and the passcode is
     * removed, so each passcode resets once. An invalid passcode adds the localized expiry
     * message. An empty decrypted password leaves the user unchanged.
     */
    public void resetPassword() {
        String passcode = this.parameters.get("passcode");
        String password = this.parameters.get("newPassword");
        String sPOSUser = this.parameters.get("user");
        
        try {
            passcode = URLDecoder.decode(passcode, "UTF-8");
            password = URLDecoder.decode(password, "UTF-8");
            sPOSUser = URLDecoder.decode(sPOSUser, "UTF-8");
        }catch(Exception e){
            passcode = "";
            password = "";
            sPOSUser = "";
        }
        
        JSONObject json = new JSONObject();
        boolean ret = false;
        if(!passcode.isEmpty() && !password.isEmpty() && !sPOSUser.isEmpty()) {
            String decryptedPasscode = decryptPassword(passcode);
            String decryptedPassword = decryptPassword(password);
            
            boolean isVaild = false;
            if(!passcode.isEmpty()){
                isVaild = this.webServer.isTempPasscodeValid(decryptedPasscode);
            }
            
            if (isVaild) {
                User pUser = this.core.getUser(sPOSUser);
                if (pUser != null && !decryptedPassword.isEmpty()) {
                    pUser.password = decryptedPassword;
                    
                    // userName is passed as the original id. Whether getUser finds a stored user
                    // by that value decides if fields are copied, and the list entry is then
                    // matched by pUser.id.
                    this.savePOSUser(pUser, pUser.userName);
                    
                    this.webServer.removeTempPasscode(decryptedPasscode);
                    
                    ret = true;
                }
            }else{
                try {
                    json.put("error", this.core.getLiteral("Passcode expired"));
                } catch (JSONException e) {
                }
            }
        }
        
        try {
            json.put("success", ret);
            
            this.webServer.sendJsonResponse(this.socket, json.toString(), 200);
        } catch (JSONException e) {
        }
    }
    
    /**
     * Base64-decodes the text and decrypts it with AES in CBC mode with PKCS5 padding, using a
     * fixed key and IV given as Base64. The result is read as UTF-8. Any failure, such as bad
     * Base64, bad padding or a wrong block length, goes to raiseException and returns an empty
     * string.
     */
    private String decryptPassword(String text){
        try {
            String keyUtf8 = "u/Gu5posvwDsXUnV5Zaq4g==";
            String ivUtf8 = "5D9r9ZVzEYYgha93/aUK2w==";
            
            SecretKeySpec skeySpec = new SecretKeySpec(Base64.decode(keyUtf8, Base64.DEFAULT), "UTF-8");
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(ivUtf8, Base64.DEFAULT));
            
            byte[] encData = Base64.decode(text, Base64.DEFAULT);
            
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] decrypted = cipher.doFinal(encData);
            
            return new String(decrypted, "UTF-8");
        } catch (Exception ex) {
            this.core.raiseException(ex);
            return "";
        }
    }
}
