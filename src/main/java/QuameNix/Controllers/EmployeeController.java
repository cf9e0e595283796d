/*
 * Serves three employee requests over a socket: listing employees with their hours recounted for
 * the current pay period, saving one employee sent as URL-encoded JSON, and marking an employee
 * inactive. Each handler first checks sessionTokenValid(), and the two that change data also check
 * hasAccess(); when either is false the handler returns and does no more work. Input comes from
 * the request's parameters table and passes through ServerCore to read and write Employee records.
 * Output goes back as JSON through webServer.sendJsonResponse on the same socket, and the two
 * write handlers answer a success flag, using status 500 when it is false.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;

import QuasaLix.JSONString;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeController extends AbstractController {

    public EmployeeController(ZenveRelWebServerNew webServer, ServerCore core, Socket mysocket, String path, Hashtable parameters) {
        super(webServer,core,mysocket,path,parameters);
    }

    public void getEmployees() {

        if(sessionTokenValid() == false) {
            return;
        }

        // Only the text "true", in any letter case, turns the filter on; a missing parameter or
        // any other value lists every employee.
        String activeOnlyValue = parameters.get("activeOnly");
        boolean activeOnly = false;
        if((activeOnlyValue != null) && (activeOnlyValue.equalsIgnoreCase("true"))) {
            activeOnly = true;
        }

        // When the list is null or empty, an empty results array is sent before the pay period is
        // ever read.
        ArrayList aemp = core.getEmployeesWithOpenDetail();
        if((aemp == null) || (aemp.isEmpty())) {
            JSONArray employeeList = new JSONArray();
            String responseText = jsonObjectToResultsObject(employeeList).toString();
            webServer.sendJsonResponse(socket,responseText);
            return;
        }

        JSONArray employeeList = new JSONArray();

        Employee e;
        int size = aemp.size();
        PayPeriodInfo periodInfo = core.getPayPeriodInfo();
        // periodDuration is converted from days to milliseconds, so 14 gives 14 × 86,400,000 =
        // 1,209,600,000. The L suffixes keep the product in long arithmetic.
        long millis = periodInfo.periodDuration * 24L * 60L * 60L * 1000L;
        long newTime = periodInfo.periodEnd.getTime() - millis;
        // The start is recomputed as periodEnd minus the duration and written back into the
        // periodInfo object that core returned.
        periodInfo.periodStart = new Timestamp(newTime);

        for(int i=0;i<size;i++) {
            e = (Employee)aemp.get(i);

            // When activeOnly is false every employee passes; otherwise only those with isActive
            // set do.
            if ((activeOnly == false) || (e.isActive == true)) {

                //  Total the hours that fall within the current pay period.
                if (e.currentHours > 0) {
                    // The stored currentHours only decides whether to recount. When it is
                    // positive, it is replaced by the sum of the detail totals that pass the test
                    // below.
                    long newTotal = 0;
                    int tdsize = e.times.size();
                    for (int j = 0; j < tdsize; j++) {
                        boolean outInDate = false;
                        boolean outAfterStart = false;
                        TimeDetail td = (TimeDetail) e.times.get(j);
                        if (td.out != null) {
                            if (td.out.getTime() <= periodInfo.periodEnd.getTime()) {
                                outInDate = true;
                            }
                            if (td.out.getTime() >= periodInfo.periodStart.getTime()) {
                                outAfterStart = true;
                            }
                        }
                        // A detail counts when it is not canceled and either has no out time yet
                        // or has an out time inside periodStart..periodEnd, with both ends
                        // inclusive. An out time 1 ms after periodEnd is skipped.
                        if ((td.canceled == false) && ((td.out == null) || ((outInDate == true) && (outAfterStart == true)))) {
                            newTotal += td.total;
                        }
                    }
                    e.currentHours = newTotal;
                } else {
                    // Zero or negative hours are reported as 0 without reading the time details.
                    e.currentHours = 0;
                }
                // The recounted currentHours is stored on the Employee object from core before it
                // is serialized.
                employeeList.put(e.toJson());
            }
        }

        String responseText = jsonObjectToResultsObject(employeeList).toString();
        webServer.sendJsonResponse(socket,responseText);
    }

    public void saveEmployee() {

        if(sessionTokenValid()==false) {
            return;
        }
        if(hasAccess() == false) {
            return;
        }

        // This list is used only to check whether the incoming id matches a known employee.
        ArrayList aemp = core.getEmployees();

        Employee existingEmployee;

        String employeeJson = parameters.get("employee");
        // When the newPassword parameter is non-empty, its value becomes the employee's id, as the
        // loop below shows.
        String newId = parameters.get("newPassword");

        boolean couldDecode = true;
        // A missing or blank employee parameter skips the whole save and still answers success.
        if((employeeJson != null) && (employeeJson.trim().isEmpty() == false)) {
            try {
                // Any exception from decoding, parsing, lookup or the update sets couldDecode to
                // false, so the reply is success false with status 500.
                employeeJson = java.net.URLDecoder.decode(employeeJson, "UTF-8");
                Employee updatedEmployee = new Employee(new JSONString(employeeJson));

                // If this lookup returns null while the list below holds the id, the field copies
                // throw and the reply is 500.
                existingEmployee = core.getEmployeeInfo(updatedEmployee.id);

                int size = aemp.size();
                for (int i = 0; i < size; i++) {
                    Employee e = (Employee) aemp.get(i);
                    // Ids match here without regard to case. When no entry matches, nothing is
                    // copied.
                    if (e.id.equalsIgnoreCase(updatedEmployee.id)) {
                        //  Use the new ID when one was supplied.
                        if((newId != null) && (newId.isEmpty() == false)) {
                            existingEmployee.id = newId;
                        } else {
                            existingEmployee.id = updatedEmployee.id;
                        }
                        existingEmployee.accountingId = updatedEmployee.accountingId;
                        // The name is trimmed before it is stored; a null name throws and leads to
                        // the 500 reply.
                        existingEmployee.name = updatedEmployee.name.trim();
                        existingEmployee.payLevel1 = updatedEmployee.payLevel1;
                        existingEmployee.payLevel2 = updatedEmployee.payLevel2;
                        existingEmployee.payLevel3 = updatedEmployee.payLevel3;
                        existingEmployee.payLevel4 = updatedEmployee.payLevel4;
                        existingEmployee.payLevel5 = updatedEmployee.payLevel5;
                        existingEmployee.payLevel6 = updatedEmployee.payLevel6;
                        existingEmployee.payLevel7 = updatedEmployee.payLevel7;
                        existingEmployee.payLevel8 = updatedEmployee.payLevel8;
                        existingEmployee.payLevel9 = updatedEmployee.payLevel9;
                        existingEmployee.payLevel10 = updatedEmployee.payLevel10;
                        existingEmployee.payLevel11 = updatedEmployee.payLevel11;
                        existingEmployee.payLevel12 = updatedEmployee.payLevel12;
                        existingEmployee.payLevel13 = updatedEmployee.payLevel13;
                        existingEmployee.payLevel14 = updatedEmployee.payLevel14;
                        existingEmployee.payLevel15 = updatedEmployee.payLevel15;
                        existingEmployee.payLevel16 = updatedEmployee.payLevel16;
                        existingEmployee.payLevel17 = updatedEmployee.payLevel17;
                        existingEmployee.payLevel18 = updatedEmployee.payLevel18;
                        existingEmployee.payLevel19 = updatedEmployee.payLevel19;
                        existingEmployee.payLevel20 = updatedEmployee.payLevel20;
                        existingEmployee.manager = updatedEmployee.manager;
                        existingEmployee.isClockedIn = updatedEmployee.isClockedIn;
                        existingEmployee.payLevelNumber = updatedEmployee.payLevelNumber;
                        existingEmployee.employeeClass = updatedEmployee.employeeClass;
                        existingEmployee.overtimeOver8 = updatedEmployee.overtimeOver8;
                        existingEmployee.currentHours = updatedEmployee.currentHours;
                        existingEmployee.isActive = updatedEmployee.isActive;
                        break;
                    }
                }
                // When the lookup found no record, the parsed employee itself is passed to
                // updateEmployee.
                if(existingEmployee != null) {
                    core.updateEmployee(existingEmployee);
                } else {
                    core.updateEmployee(updatedEmployee);
                }
            } catch (Exception e) {
                couldDecode = false;
            }
        }
        JSONObject o = new JSONObject();
        try {
            if(couldDecode == true) {
                o.put("success",true);
                webServer.sendJsonResponse(socket,o.toString());
            } else {
                o.put("success",false);
                webServer.sendJsonResponse(socket,o.toString(),500);
            }
        } catch (JSONException exc) {
        }
    }

    public void removeEmployee() {

        if(sessionTokenValid()==false) {
            return;
        }
        if(hasAccess() == false) {
            return;
        }

        String employeeId = parameters.get("employeeId");

        ArrayList aemp = core.getEmployees();
        Employee e=null;

        int size = aemp.size();
        for (int i = 0; i < size; i++) {
            Employee candidate = (Employee) aemp.get(i);
            // This comparison is exact and case-sensitive, unlike the one in saveEmployee. A null
            // employeeId matches nothing, so the reply is 500.
            if (candidate.id.equals(employeeId)) {
                e = candidate;
                break;
            }
        }

        // Here the flag means that the employee was found and the update did not throw.
        boolean couldDecode = false;
        if (e != null) {
            try {
                // The record is kept and only flagged inactive, so getEmployees with
                // activeOnly=true leaves it out afterward.
                e.isActive = false;
                core.updateEmployee(e);
                couldDecode = true;
            } catch (Exception err) {
            }
        }
        JSONObject o = new JSONObject();
        try {
            if (couldDecode == true) {
                o.put("success", true);
                webServer.sendJsonResponse(socket, o.toString());
            } else {
                o.put("success", false);
                webServer.sendJsonResponse(socket, o.toString(), 500);
            }
        } catch (JSONException exc) {
        }
    }
}
