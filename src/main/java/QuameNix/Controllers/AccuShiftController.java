package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import MelneTro.BreakInfo;
import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.JSONString;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccuShift time clock and payroll: pay types, the pay period, break rules, employees' time cards
 * and sending the hours to payroll (the accounting integrator). Time cards are kept under the
 * employee's accounting id, as the time clock and the integrators keep them.
 */
public class AccuShiftController extends AbstractController {

    /**
     * Number of pay levels (paylevel1..paylevel20).
     */
    private static final int PAY_LEVELS = 20;

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    public AccuShiftController(ZenveRelWebServerNew webServer, ServerCore core, Socket mysocket, String path, Hashtable parameters) {
        super(webServer, core, mysocket, path, parameters);
    }

    /**
     * results: one {id, name} per named pay type; id is the pay level (1-20).
     */
    public void getPayTypes() {

        if (sessionTokenValid() == false) {
            return;
        }

        String[] payTypes = getPayTypesArray();
        JSONArray payTypeList = new JSONArray();

        for (int i = 0; i < PAY_LEVELS; i++) {
            if (payTypes[i] != null && payTypes[i].trim().isEmpty() == false) {
                JSONObject o = new JSONObject();
                try {
                    o.put("id", i + 1);
                    o.put("name", payTypes[i]);
                } catch (JSONException e) {
                }
                payTypeList.put(o);
            }
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(payTypeList).toString());
    }

    /**
     * Parameter payType: {id, name}. An id of 1-20 names that pay level; without one the name
     * takes the first free level.
     */
    public void savePayType() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        boolean saved = false;
        try {
            JSONObject payType = new JSONObject(decodeJsonString(parameters.get("payType")));
            String name = payType.optString("name", "").trim();
            int level = payType.optInt("id", 0);
            String[] payTypes = getPayTypesArray();

            if (level < 1 || level > PAY_LEVELS) {
                level = 0;
                for (int i = 0; i < PAY_LEVELS && level == 0; i++) {
                    if (payTypes[i] == null || payTypes[i].trim().isEmpty()) {
                        level = i + 1;
                    }
                }
            }

            if (level > 0 && name.isEmpty() == false) {
                payTypes[level - 1] = name;
                core.savePayTypes(payTypes);
                saved = true;
            }
        } catch (Exception e) {
            core.raiseException(e);
        }

        sendSuccess(saved);
    }

    /**
     * Parameter id: the pay level (1-20) whose name is cleared.
     */
    public void removePayType() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        boolean removed = false;
        int level = parseInt(decodeJsonString(parameters.get("id")), 0);
        if (level >= 1 && level <= PAY_LEVELS) {
            String[] payTypes = getPayTypesArray();
            payTypes[level - 1] = "";
            core.savePayTypes(payTypes);
            removed = true;
        }

        sendSuccess(removed);
    }

    /**
     * results: the pay periods that can be picked, newest first: the current one and those of
     * the year before it, each {periodStart, periodEnd}.
     */
    public void getPayPeriods() {

        if (sessionTokenValid() == false) {
            return;
        }

        JSONArray periods = new JSONArray();
        PayPeriodInfo info = core.getPayPeriodInfo();

        if (info != null && info.periodEnd != null && info.periodDuration > 0) {
            long duration = info.periodDuration * DAY_MILLIS;
            long end = info.periodEnd.getTime();
            long oldest = end - 365L * DAY_MILLIS;

            while (end > oldest) {
                JSONObject period = new JSONObject();
                try {
                    period.put("periodStart", new Timestamp(end - duration).toString());
                    period.put("periodEnd", new Timestamp(end).toString());
                } catch (JSONException e) {
                }
                periods.put(period);
                end -= duration;
            }
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(periods).toString());
    }

    /**
     * The pay period settings; periodStart is periodEnd less periodDuration days.
     */
    public void getPayPeriodInfo() {

        if (sessionTokenValid() == false) {
            return;
        }

        PayPeriodInfo info = core.getPayPeriodInfo();
        if (info == null) {
            info = new PayPeriodInfo();
        }
        if (info.periodEnd != null) {
            info.periodStart = new Timestamp(info.periodEnd.getTime() - info.periodDuration * DAY_MILLIS);
        }

        webServer.sendJsonResponse(socket, info.toJson().toString());
    }

    /**
     * Parameter payPeriodInfo: the settings as get-pay-period-info gives them.
     */
    public void savePayPeriod() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        boolean saved = false;
        String json = decodeJsonString(parameters.get("payPeriodInfo"));
        if (json.trim().isEmpty() == false) {
            try {
                PayPeriodInfo info = new PayPeriodInfo(new JSONString(json));
                core.savePayPeriod(info);
                saved = true;
            } catch (Exception e) {
                core.raiseException(e);
            }
        }

        sendSuccess(saved);
    }

    /**
     * Moves the pay period on by its duration: the new period starts where the current one ends.
     */
    public void advancePayPeriod() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        PayPeriodInfo info = core.getPayPeriodInfo();
        boolean advanced = false;

        if (info != null && info.periodEnd != null && info.periodDuration > 0) {
            info.periodEnd = new Timestamp(info.periodEnd.getTime() + info.periodDuration * DAY_MILLIS);
            core.savePayPeriod(info);
            advanced = true;
        }

        sendSuccess(advanced);
    }

    /**
     * results: the break rules.
     */
    public void getBreaks() {

        if (sessionTokenValid() == false) {
            return;
        }

        JSONArray breakList = new JSONArray();
        ArrayList breaks = core.getBreaks();
        if (breaks != null) {
            for (int i = 0; i < breaks.size(); i++) {
                breakList.put(((BreakInfo) breaks.get(i)).toJson());
            }
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(breakList).toString());
    }

    /**
     * Parameter break: one break rule as get-breaks gives it; an id of 0 adds a rule.
     */
    public void saveBreak() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        boolean saved = false;
        String json = decodeJsonString(parameters.get("break"));
        if (json.trim().isEmpty() == false) {
            try {
                BreakInfo breakInfo = new BreakInfo(new JSONString(json));
                ArrayList breaks = new ArrayList();
                breaks.add(breakInfo);
                core.updateBreaks(breaks);
                saved = true;
            } catch (Exception e) {
                core.raiseException(e);
            }
        }

        sendSuccess(saved);
    }

    /**
     * Parameter id: the break rule removed.
     */
    public void removeBreak() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        int breakId = parseInt(decodeJsonString(parameters.get("id")), 0);
        if (breakId > 0) {
            core.removeBreak(breakId);
        }

        sendSuccess(breakId > 0);
    }

    /**
     * Adds a time card. Parameters: employeeId, in, out (yyyy-MM-dd HH:mm[:ss], or milliseconds;
     * out may be empty for an open card), payLevel, breakTypeId.
     */
    public void addTimes() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        sendSuccess(saveTime(0));
    }

    /**
     * Changes the time card of parameter id; the other parameters as add-times.
     */
    public void editTime() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        long timeId = parseLong(decodeJsonString(parameters.get("id")), 0);
        sendSuccess(timeId > 0 && saveTime(timeId));
    }

    /**
     * Parameter id: the time card removed.
     */
    public void removeTime() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        long timeId = parseLong(decodeJsonString(parameters.get("id")), 0);
        if (timeId > 0) {
            core.deleteEmployeeTime(timeId);
        }

        sendSuccess(timeId > 0);
    }

    /**
     * Sends the hours not sent yet to payroll. Parameter employeeIds (optional, separated by
     * ","): only these employees.
     */
    public void sendTimesToPayroll() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        ArrayList employees = core.getEmployeesWithOpenDetail();
        if (employees == null) {
            employees = new ArrayList();
        }

        String ids = decodeJsonString(parameters.get("employeeIds"));
        if (ids.trim().isEmpty() == false) {
            ArrayList idList = new ArrayList(Arrays.asList(ids.split(",")));
            ArrayList selected = new ArrayList();
            for (int i = 0; i < employees.size(); i++) {
                Employee e = (Employee) employees.get(i);
                if (idList.contains(e.id)) {
                    selected.add(e);
                }
            }
            employees = selected;
        }

        sendExportResult(core.exportTimesRequest(employees));
    }

    /**
     * Sends a batch already sent once again. Parameter sent: the batch's sent time as
     * get-sent-times gives it.
     */
    public void resendTimesToPayroll() {

        if (sessionTokenValid() == false) {
            return;
        }
        if (hasAccess() == false) {
            return;
        }

        Timestamp sent = parseTime(decodeJsonString(parameters.get("sent")));
        if (sent == null) {
            sendSuccess(false);
            return;
        }

        ArrayList batch = new ArrayList();
        batch.add(sent);
        ArrayList employees = core.getEmployeeTimesSent(batch);
        if (employees == null) {
            employees = new ArrayList();
        }

        // The exporters send only cards not sent yet, so the batch's cards are marked unsent.
        for (int i = 0; i < employees.size(); i++) {
            Employee e = (Employee) employees.get(i);
            if (e.times == null) {
                continue;
            }
            for (int j = 0; j < e.times.size(); j++) {
                TimeDetail td = (TimeDetail) e.times.get(j);
                td.sent = null;
                core.updateEmployeeTime(e.accountingId, td);
            }
        }

        sendExportResult(core.exportTimesRequest(employees));
    }

    /**
     * results: the batches sent to payroll, newest first, each {sent, employees}; employees
     * lists who was in the batch with the hours sent (currentHours, milliseconds).
     */
    public void getSentTimes() {

        if (sessionTokenValid() == false) {
            return;
        }

        JSONArray batches = new JSONArray();
        ArrayList timesSent = core.getTimesSent();
        if (timesSent != null) {
            for (int i = 0; i < timesSent.size(); i++) {
                Timestamp sent = (Timestamp) timesSent.get(i);
                ArrayList batch = new ArrayList();
                batch.add(sent);
                ArrayList employees = core.getEmployeeTimesSent(batch);

                JSONArray employeeList = new JSONArray();
                if (employees != null) {
                    for (int j = 0; j < employees.size(); j++) {
                        Employee e = (Employee) employees.get(j);
                        JSONObject o = new JSONObject();
                        try {
                            o.put("id", e.id);
                            o.put("name", e.name);
                            o.put("currentHours", e.currentHours);
                        } catch (JSONException ex) {
                        }
                        employeeList.put(o);
                    }
                }

                JSONObject o = new JSONObject();
                try {
                    o.put("sent", sent.toString());
                    o.put("employees", employeeList);
                } catch (JSONException ex) {
                }
                batches.put(o);
            }
        }

        webServer.sendJsonResponse(socket, jsonObjectToResultsObject(batches).toString());
    }

    /**
     * Writes the time card timeId (0 adds one) from the request; false when the request does not
     * name an employee and a start time.
     */
    private boolean saveTime(long timeId) {

        Employee employee = findEmployee(decodeJsonString(parameters.get("employeeId")));
        Timestamp in = parseTime(decodeJsonString(parameters.get("in")));
        Timestamp out = parseTime(decodeJsonString(parameters.get("out")));

        if (employee == null || in == null || (out != null && out.before(in))) {
            return false;
        }

        TimeDetail td = new TimeDetail();
        td.id = timeId;
        td.in = in;
        td.out = out;
        td.payLevel = parseInt(decodeJsonString(parameters.get("payLevel")), 1);
        td.breakTypeId = parseInt(decodeJsonString(parameters.get("breakTypeId")), 0);
        td.total = (out == null) ? 0 : out.getTime() - in.getTime();

        // An edited card keeps its sent and canceled marks.
        if (timeId > 0 && employee.times != null) {
            for (int i = 0; i < employee.times.size(); i++) {
                TimeDetail existing = (TimeDetail) employee.times.get(i);
                if (existing.id == timeId) {
                    td.sent = existing.sent;
                    td.canceled = existing.canceled;
                    break;
                }
            }
        }

        core.updateEmployeeTime(employee.accountingId, td);
        return true;
    }

    /**
     * The employee (with the time cards of the period) whose id or accounting id is employeeId.
     */
    private Employee findEmployee(String employeeId) {

        if (employeeId.isEmpty()) {
            return null;
        }

        ArrayList employees = core.getEmployeesWithOpenDetail();
        if (employees == null) {
            return null;
        }
        for (int i = 0; i < employees.size(); i++) {
            Employee e = (Employee) employees.get(i);
            if (employeeId.equals(e.id) || employeeId.equals(e.accountingId)) {
                return e;
            }
        }
        return null;
    }

    private String[] getPayTypesArray() {

        String[] payTypes = new String[PAY_LEVELS];
        Arrays.fill(payTypes, "");

        String[] stored = core.getPayTypes();
        if (stored != null) {
            for (int i = 0; i < stored.length && i < PAY_LEVELS; i++) {
                payTypes[i] = (stored[i] == null) ? "" : stored[i];
            }
        }
        return payTypes;
    }

    /**
     * yyyy-MM-dd HH:mm:ss[.f], yyyy-MM-dd HH:mm or milliseconds; null for an empty or unknown
     * value.
     */
    private Timestamp parseTime(String value) {

        value = value.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            return new Timestamp(Long.parseLong(value));
        } catch (NumberFormatException e) {
        }
        try {
            return Timestamp.valueOf(value);
        } catch (IllegalArgumentException e) {
        }
        try {
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value).getTime());
        } catch (Exception e) {
        }
        return null;
    }

    private int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The integrator's reply counts as success when it holds "OK", as for import-employees.
     */
    private void sendExportResult(String response) {

        boolean success = response != null && response.contains("OK");
        JSONObject o = new JSONObject();
        try {
            o.put("success", success);
            if (success == false) {
                o.put("error", response == null ? "" : response);
            }
        } catch (JSONException e) {
        }
        webServer.sendJsonResponse(socket, o.toString(), success ? 200 : 500);
    }

    private void sendSuccess(boolean success) {

        JSONObject o = new JSONObject();
        try {
            o.put("success", success);
        } catch (JSONException e) {
        }
        webServer.sendJsonResponse(socket, o.toString(), success ? 200 : 500);
    }
}
