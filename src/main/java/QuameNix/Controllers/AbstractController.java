package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.SecurityName;

import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the web back office controllers. The router builds one controller per request with the
 * request path and its parameters (query string and form body, not URL-decoded); each route method
 * writes its own reply to the socket.
 */
public abstract class AbstractController {

    /**
     * Permission each guarded route asks for in hasAccess(); a route not listed needs "Manage".
     */
    private static final Hashtable<String, String> routeAccess = new Hashtable<String, String>();

    static {
        routeAccess.put("/data/save-customer", SecurityName.IDS_MODIFY_CUSTOMERS);
        routeAccess.put("/data/delete-employee", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/save-employee", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/get-x-out-report", SecurityName.IDS_X);
        routeAccess.put("/data/get-z-out-report", SecurityName.IDS_Z);
        routeAccess.put("/data/get-master-z-report", SecurityName.IDS_Z);
        routeAccess.put("/data/clear-customers", SecurityName.IDS_CLEAR_FILES);
        routeAccess.put("/data/clear-items", SecurityName.IDS_CLEAR_FILES);
        routeAccess.put("/data/clear-sales", SecurityName.IDS_CLEAR_FILES);
        routeAccess.put("/data/save-items", SecurityName.IDS_MODIFY_ITEMS);
        routeAccess.put("/data/save-pos-user", SecurityName.IDS_USERS);
        routeAccess.put("/data/delete-pos-user", SecurityName.IDS_USERS);
        routeAccess.put("/data/save-till", SecurityName.IDS_TILLS);
        routeAccess.put("/data/delete-till", SecurityName.IDS_TILLS);
        routeAccess.put("/data/update-user-group", SecurityName.IDS_GROUPS);
        routeAccess.put("/data/delete-user-group", SecurityName.IDS_GROUPS);
        routeAccess.put("/data/get-lormerex-hash", SecurityName.IDS_LORMEREX_DASHBOARD);
        routeAccess.put("/data/save-pay-type", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/remove-pay-type", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/save-pay-period-info", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/advance-pay-period", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/save-breaks", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/remove-break", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/add-times", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/edit-time", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/remove-time", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/send-times-payroll", SecurityName.IDS_ACCUSHIFT_MGMT);
        routeAccess.put("/data/resend-times-payroll", SecurityName.IDS_ACCUSHIFT_MGMT);
    }

    protected ZenveRelWebServerNew webServer;
    protected ServerCore core;
    protected Socket socket;
    protected String path;
    protected Hashtable<String, String> parameters;

    @SuppressWarnings("unchecked")
    public AbstractController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * The request's "token" must be a session of this caller's address; when it is not, the
     * INVALID_SESSION reply is sent.
     */
    protected boolean sessionTokenValid() {
        return sessionTokenValid(true);
    }

    /**
     * With sendError false nothing is written, so the caller can still answer.
     */
    protected boolean sessionTokenValid(boolean sendError) {
        String token = (parameters == null) ? null : parameters.get("token");
        String sessionIP = getSessionIP();
        boolean valid = token != null && sessionIP != null && webServer.validateSessionToken(sessionIP, token);
        if (!valid && sendError) {
            sendErrorJsonResponse("INVALID_SESSION", 401);
        }
        return valid;
    }

    /**
     * Host part of the caller's address, as login stores it (cut at the last ':'); null without a
     * connected socket.
     */
    protected String getSessionIP() {
        if (socket == null) {
            return null;
        }
        SocketAddress address = socket.getRemoteSocketAddress();
        if (address == null) {
            return null;
        }
        String ret = address.toString();
        int endIndex = ret.lastIndexOf(":");
        return endIndex < 0 ? ret : ret.substring(0, endIndex);
    }

    /**
     * The session user must hold the permission of this route (routeAccess); when not, the
     * ACCESS_DENIED reply is sent.
     */
    protected boolean hasAccess() {
        String accessName = (path == null) ? null : routeAccess.get(path.toLowerCase());
        if (accessName == null) {
            accessName = SecurityName.IDS_MANAGE;
        }
        String token = (parameters == null) ? null : parameters.get("token");
        if (token != null && webServer.hasAccess(accessName, token)) {
            return true;
        }
        sendErrorJsonResponse("ACCESS_DENIED", 403);
        return false;
    }

    /**
     * URL-decoded (UTF-8) request value; "" for null, the value itself when it does not decode.
     */
    protected String decodeJsonString(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    protected boolean decodeJsonBoolean(String value) {
        return "true".equalsIgnoreCase(decodeJsonString(value).trim());
    }

    protected JSONObject jsonObjectToResultsObject(JSONArray results) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("results", results);
        } catch (JSONException e) {
            core.raiseException(e);
        }
        return jsonObject;
    }

    protected void sendErrorJsonResponse(String error) {
        sendErrorJsonResponse(error, 500);
    }

    private void sendErrorJsonResponse(String error, int responseCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", false);
            jsonObject.put("error", error);
        } catch (JSONException e) {
            core.raiseException(e);
        }
        webServer.sendJsonResponse(socket, jsonObject.toString(), responseCode);
    }

    /**
     * Page pageNumber (from 1) of pageSize entries; an empty list past the end.
     */
    protected <T> ArrayList<T> paginateVector(ArrayList<T> list, int pageSize, int pageNumber) {
        long from = (long) Math.max(pageNumber - 1, 0) * Math.max(pageSize, 0);
        long to = Math.min(from + Math.max(pageSize, 0), (long) list.size());
        if (from >= list.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList((int) from, (int) to));
    }

    /**
     * "Add/Delete Items" gives "addDeleteItems": words split at anything not a letter or digit.
     */
    protected String toCamelCase(String text) {
        StringBuilder sb = new StringBuilder();
        String[] words = text.split("[^\\p{L}\\p{N}]+");
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(word.substring(0, 1).toLowerCase()).append(word.substring(1));
            } else {
                sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
            }
        }
        return sb.toString();
    }
}
