/*
 * Manages flex groups keyed by a master item id. Each group holds a date range, a from/thru minute
 * pair, seven weekday flags and a set of detail rows. The handlers list all groups with their item
 * and detail data, create or update one group from URL-encoded JSON, delete a group, and delete
 * one detail. Each handler first returns if sessionTokenValid() is false, then reads request
 * parameters, calls ServerCore and replies in JSON; the three write handlers answer a success
 * flag, using status 500 when it is false. A save matches an existing group by exact masterItemId
 * and updates it, or adds a new one when there is no match.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.Item;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlexGroupsController extends AbstractController {

    public FlexGroupsController(ZenveRelWebServerNew webServer, ServerCore core, Socket mysocket, String path, Hashtable parameters) {
        super(webServer,core,mysocket,path,parameters);
    }

    public void getFlexGroups() {

        if(sessionTokenValid()==false) {
            return;
        }

        SimpleDateFormat dateFormatInput = new SimpleDateFormat("hh:mm a");

        JSONObject responseObject = new JSONObject();
        JSONArray groupsArray = new JSONArray();

        // With no groups the reply is an empty object without a flexGroups key.
        POSDataContainer pdc = core.getAllFlexGroups();
        if ((pdc != null) && (pdc.isEmpty() == false)) {
            try {
                int size = pdc.size();
                for (int i = 0; i < size; i++) {
                    FlexGroup flexGroup = (FlexGroup) pdc.get(i);
                    // Groups with a null or empty master item id are left out of the listing.
                    if ((flexGroup.masterItemId != null) && (flexGroup.masterItemId.isEmpty() == false)) {
                        JSONObject groupObject = new JSONObject();

                        groupObject.put("id", flexGroup.masterItemId);

                        // When no item has this code, itemDescription and itemPrice are omitted
                        // for the group.
                        Item newItem = core.findItemByCode(flexGroup.masterItemId);

                        if (newItem != null) {
                            groupObject.put("itemDescription", newItem.description);
                            groupObject.put("itemPrice", newItem.price1);
                        }
                        groupObject.put("startDate", flexGroup.startDate);
                        groupObject.put("endDate", flexGroup.endDate);
                        groupObject.put("fromMinutes", flexGroup.fromMinutes);
                        groupObject.put("thruMinutes", flexGroup.thruMinutes);
                        groupObject.put("sunday", flexGroup.sunday);
                        groupObject.put("monday", flexGroup.monday);
                        groupObject.put("tuesday", flexGroup.tuesday);
                        groupObject.put("wednesday", flexGroup.wednesday);
                        groupObject.put("thursday", flexGroup.thursday);
                        groupObject.put("friday", flexGroup.friday);
                        groupObject.put("saturday", flexGroup.saturday);

                        JSONArray detailsArray = new JSONArray();

                        // Each detail's null id or type is replaced with an empty string on the
                        // detail object before it is serialized.
                        POSDataContainer flxc = core.getFlexGroupDetail(flexGroup.masterItemId);
                        int flxcSize = flxc.size();
                        for (int j = 0; j < flxcSize; j++) {
                            FlexGroupDetail flexDetail = (FlexGroupDetail) flxc.get(j);
                            if (flexDetail.detailItemId == null) {
                                flexDetail.detailItemId = "";
                            }
                            if (flexDetail.detailType == null) {
                                flexDetail.detailType = "";
                            }
                            detailsArray.put(flexDetail.toJson());
                        }
                        groupObject.put("detailItems", detailsArray);
                        groupsArray.put(groupObject);
                    }
                }
                // The array is attached only after the whole loop. Any exception inside the loop
                // is swallowed, and the reply is an empty object with no partial list.
                responseObject.put("flexGroups", groupsArray);
            } catch (Exception e) {
            }
        }

        webServer.sendJsonResponse(socket,responseObject.toString());
    }

    public void saveFlexGroup() {
        if(sessionTokenValid()==false) {
            return;
        }

        SimpleDateFormat dateFormatInput = new SimpleDateFormat("hh:mm a");

        String flexGroupJson = parameters.get("flexGroup");
        //  The JSON arrives URL-encoded, so decode it here.
        try {
            // If decoding fails, the raw text is kept. A null parameter makes decode throw, which
            // is swallowed here, so flexGroupJson stays null.
            flexGroupJson = java.net.URLDecoder.decode(flexGroupJson, "UTF-8");
        }
        catch(Exception e) {

        }

        POSDataContainer pdc = core.getAllFlexGroups();

        // Each field is pulled straight from the decoded JSON text with the Utility helpers rather
        // than parsed into an object.
        String masterItemId = Utility.getJSONString(flexGroupJson,"id");

        String dateStr = Utility.getJSONString(flexGroupJson,"startDate");
        // Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d hh:mm:ss[.f…]. A date-only value
        // throws IllegalArgumentException, and nothing in this method catches it.
        Timestamp startDate = Timestamp.valueOf(dateStr);

        dateStr = Utility.getJSONString(flexGroupJson,"endDate");
        Timestamp endDate = Timestamp.valueOf(dateStr);

        int fromMinutes = Utility.getJSONInt(flexGroupJson, "fromMinutes");
        int thruMinutes = Utility.getJSONInt(flexGroupJson, "thruMinutes");

        boolean sunday = Utility.getJSONBoolean(flexGroupJson, "sunday");
        boolean monday = Utility.getJSONBoolean(flexGroupJson, "monday");
        boolean tuesday = Utility.getJSONBoolean(flexGroupJson, "tuesday");
        boolean wednesday = Utility.getJSONBoolean(flexGroupJson, "wednesday");
        boolean thursday = Utility.getJSONBoolean(flexGroupJson, "thursday");
        boolean friday = Utility.getJSONBoolean(flexGroupJson, "friday");
        boolean saturday = Utility.getJSONBoolean(flexGroupJson, "saturday");

        Vector detailList = Utility.getJSONElementList(flexGroupJson,"detailItems");

        // A save goes ahead only when at least one detail item is present; otherwise nothing is
        // written and the reply is 500.
        boolean couldDecode = (detailList != null) && (detailList.size() > 0);

        //  The Flex Group was set and the Detail items were set
        if (couldDecode == true) {
            boolean updateSuccess = true;
            try {
                boolean matchFound = false;
                int size = pdc.size();
                for (int i = 0; i < size; i++) {
                    FlexGroup existingGroup = (FlexGroup) pdc.get(i);
                    // The match is exact and case-sensitive. Only the first matching group is
                    // updated, because of the break.
                    if (existingGroup.masterItemId.equals(masterItemId)) {
                        existingGroup.masterItemId = masterItemId;
                        existingGroup.startDate = startDate;
                        existingGroup.endDate = endDate;
                        existingGroup.fromMinutes = fromMinutes;
                        existingGroup.thruMinutes = thruMinutes;
                        existingGroup.sunday = sunday;
                        existingGroup.monday = monday;
                        existingGroup.tuesday = tuesday;
                        existingGroup.wednesday = wednesday;
                        existingGroup.thursday = thursday;
                        existingGroup.friday = friday;
                        existingGroup.saturday = saturday;

                        //  Add the detail items flagged as additions; others are not applied.
                        for (int g = 0; g < detailList.size(); g++) {
                            FlexGroupDetail flexDetail = new FlexGroupDetail();

                            String detailItem = (String) detailList.get(g);

                            // Every detail is parsed, and a parse failure fails the whole save,
                            // but only those with isAdd true are written to core.
                            boolean isAdd = Utility.getJSONBoolean(detailItem,"isAdd");

                            FlexGroupDetail fgd = new FlexGroupDetail(new JSONString(detailItem));

                            if(isAdd==true) {
                                // The detail is rebuilt from the five parsed values, so only the
                                // master id, detail id, type, subgroup and price reach
                                // updateFlexGroupDetail.
                                fgd = new FlexGroupDetail(fgd.masterItemId,fgd.detailItemId,fgd.detailType,fgd.subGroup,fgd.flexDetailPrice);
                                core.updateFlexGroupDetail(fgd);
                            }
                        }
                        // Details are written before the group, so an exception while writing a
                        // detail leaves the group unchanged but keeps the details already written.
                        core.updateFlexGroup(existingGroup);
                        matchFound=true;
                        break;
                    }
                }

                // For a new group, every detail is written whatever its isAdd value, and the group
                // record is saved after its details.
                if (matchFound == false) {
                    FlexGroup newGroup = new FlexGroup();
                    newGroup.masterItemId = masterItemId;
                    newGroup.startDate = startDate;
                    newGroup.endDate = endDate;
                    newGroup.fromMinutes = fromMinutes;
                    newGroup.thruMinutes = thruMinutes;
                    newGroup.sunday = sunday;
                    newGroup.monday = monday;
                    newGroup.tuesday = tuesday;
                    newGroup.wednesday = wednesday;
                    newGroup.thursday = thursday;
                    newGroup.friday = friday;
                    newGroup.saturday = saturday;

                    for (int g = 0; g < detailList.size(); g++) {
                        FlexGroupDetail flexDetail = new FlexGroupDetail();

                        String detailItem = (String) detailList.get(g);
                        FlexGroupDetail fgd = new FlexGroupDetail(new JSONString(detailItem));
                        fgd = new FlexGroupDetail(fgd.masterItemId,fgd.detailItemId,fgd.detailType,fgd.subGroup,fgd.flexDetailPrice);
                        core.updateFlexGroupDetail(fgd);
                    }
                    core.updateFlexGroup(newGroup);
                }
            } catch (Exception e) {
                // Any failure in the update or insert path gives a reply of success false with
                // status 500.
                updateSuccess = false;
            }

            JSONObject o = new JSONObject();
            try {
                if (updateSuccess == true) {
                    o.put("success", true);
                    webServer.sendJsonResponse(socket, o.toString());
                } else {
                    o.put("success", false);
                    webServer.sendJsonResponse(socket, o.toString(), 500);
                }
            } catch (JSONException exc) {
            }
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("success", false);
            } catch (JSONException exc) {
            }
            webServer.sendJsonResponse(socket, o.toString(), 500);
        }
    }

    /**
     * Parses a yyyy-MM-dd string into a Timestamp at midnight in the default time zone, and
     * returns null when parsing fails.
     */
    private Timestamp stringToTimeStamp(String text) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = sdf.parse(text);
            java.sql.Timestamp ts = new java.sql.Timestamp(parsedDate.getTime());
            return ts;
        }
        catch(Exception e) {
        }
        return null;
    }

    public void deleteFlexGroup() {
        if(sessionTokenValid()==false) {
            return;
        }

        String masterItemId = parameters.get("masterItemId");
        masterItemId = decodeJsonString(masterItemId);

        boolean success = false;
        // A null or empty id skips the delete and gives the 500 reply.
        if((masterItemId != null) && (masterItemId.isEmpty() == false)) {
            try {
                // Success means only that this call did not throw.
                core.deleteFlexGroup(masterItemId);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        JSONObject o = new JSONObject();
        try {
            if (success == true) {
                o.put("success", true);
                webServer.sendJsonResponse(socket, o.toString());
            } else {
                o.put("success", false);
                webServer.sendJsonResponse(socket, o.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    public void deleteFlexGroupDetail() {
        if(sessionTokenValid()==false) {
            return;
        }

        JSONObject o = new JSONObject();

        String masterItemId = parameters.get("masterItemId");
        masterItemId = decodeJsonString(masterItemId);
        String detailItemId = parameters.get("detailItemId");
        detailItemId = decodeJsonString(detailItemId);
        String detailType = parameters.get("detailType");
        detailType = decodeJsonString(detailType);
        String subgroupStr = parameters.get("subgroup");
        subgroupStr = decodeJsonString(subgroupStr);

        try {
            // The master id, detail id and subgroup are required, but detailType may be null and
            // is passed on as is.
            if((masterItemId != null) && (detailItemId != null) && (subgroupStr != null)) {

                //  Delete the detail item associated with the master item
                FlexGroupDetail fgdel = new FlexGroupDetail();
                fgdel.masterItemId = masterItemId;
                fgdel.detailItemId = detailItemId;
                fgdel.detailType = detailType;
                // A non-numeric subgroup throws NumberFormatException, which is caught, so the
                // reply is 500 and no delete is attempted.
                fgdel.subGroup = Integer.parseInt(subgroupStr);

                core.deleteFlexGroupDetail(fgdel);

                o.put("success", true);
                webServer.sendJsonResponse(socket, o.toString());

                // This return stops the failure reply below from being sent as a second response.
                return;
            }
        } catch (Exception e) {
        }
        // This point is reached when a required value is missing or any step above threw.
        try {
            o.put("success", false);
        } catch (Exception e2) {
        }
        webServer.sendJsonResponse(socket, o.toString(), 500);
    }
}
