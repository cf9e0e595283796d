/*
 * Handles web requests that read and save course names, each an integer course number mapped to a
 * name, passing them between the request parameters and ServerCore. Both handlers return at once
 * when sessionTokenValid() is false. The read answers with an array of {number, name} objects
 * wrapped by jsonObjectToResultsObject, and the save answers with {"success": ...}.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseNamesController extends AbstractController {

    public CourseNamesController(
            ZenveRelWebServerNew webServer,
            ServerCore core,
            Socket socket,
            String path,
            Hashtable paramHashTable) {
        super(webServer, core, socket, path, paramHashTable);
    }

    public void getCouresNames() {
        if (!sessionTokenValid()) return;

        JSONArray jsonArray = new JSONArray();
        try {
            Hashtable courseNamesHashTable = core.getCourseNamesHashtable();

            if(courseNamesHashTable != null && !courseNamesHashTable.isEmpty()) {
                // Hashtable keys come back in no fixed order, so courses are not sorted by number;
                // a null or empty table gives an empty array.
                Enumeration enumeration = courseNamesHashTable.keys();
                while (enumeration.hasMoreElements()) {
                    Integer courseNumInteger = (Integer) enumeration.nextElement();
                    int courseNum = courseNumInteger;
                    String courseName = (String) courseNamesHashTable.get(courseNumInteger);
                    if (courseName != null ) {
                        JSONObject courseObject = new JSONObject();
                        courseObject.put("number", courseNum );
                        courseObject.put("name", courseName);
                        jsonArray.put(courseObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = jsonObjectToResultsObject(jsonArray);
        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    public void saveCourseNames() {
        if (!sessionTokenValid()) return;

        int result = 0;

        try {
            Hashtable courseNames = new Hashtable();
            // Expects a URL-encoded JSON array such as
            // [{"number":1,"name":"Starters"},{"number":1,"name":"Mains"}]; a repeated number
            // overwrites the earlier entry, so this gives {1: "Mains"}.
            String paramCourseNames = parameters.get("courseNames");
            paramCourseNames = URLDecoder.decode(paramCourseNames, "UTF-8");

            JSONArray courseNameArray = new JSONArray(paramCourseNames);
            int size = courseNameArray.length();
            for (int index = 0; index < size; index++) {
                JSONObject jsonObject = courseNameArray.getJSONObject(index);
                int courseNum = jsonObject.getInt("number");
                String courseName = jsonObject.getString("name");
                courseNames.put(courseNum, courseName);
            }

            // The whole table is built before this call, so a malformed entry or a missing
            // parameter throws first and nothing is passed to the core; the reply is then success
            // false with status 500.
            core.updateCourseNames(courseNames);
            result = 1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jsonStatus = new JSONObject();
        try {
            if (result != 0) {
                jsonStatus.put("success", true);
                webServer.sendJsonResponse(socket, jsonStatus.toString());
            } else {
                jsonStatus.put("success", false);
                webServer.sendJsonResponse(socket, jsonStatus.toString(), 500);
            }

        } catch (JSONException je) {
        }
    }



}
