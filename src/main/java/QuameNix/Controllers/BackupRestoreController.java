/*
 * Lists, creates and restores database backups for web clients. Each handler checks the session
 * token first and returns at once if it fails. The core does the backup work, while this class
 * turns its results into JSON replies and keeps the stored backup info's lastBackupDate current.
 * Failures are answered with status 500.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.BackupInfo;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreController extends AbstractController {

    public BackupRestoreController(ZenveRelWebServerNew zenveRelWS, ServerCore serverCore, Socket socket, String uri, Hashtable parameters) {
        super(zenveRelWS, serverCore, socket, uri, parameters);
    }

    public void getBackupList() {
        if (sessionTokenValid()==false) return;

        BackupInfo bInfo = core.getBackupInfo();
        POSDataContainer fileListContainer = core.getBackupFileNames();
        // Sorted in place in natural String order, so the client receives the file names
        // alphabetically.
        if (fileListContainer != null) Collections.sort(fileListContainer);
        try {
            JSONArray fileList = new JSONArray();
            if (fileListContainer != null && fileListContainer.isEmpty() == false) {
                int size = fileListContainer.size();
                for (int i = 0; i < size; i++) {
                    String fileName = (String) fileListContainer.get(i);
                    JSONObject fileNameJson = new JSONObject();
                    fileNameJson.put("fileName", fileName);
                    fileList.put(fileNameJson);
                }
            }

            // The reply has the shape {"backupInfo": {...}, "fileList": [{"fileName": "..."},
            // ...]}, and the list is empty when the core returns null or no names.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("backupInfo", bInfo.toJson());
            jsonObject.put("fileList", fileList);
            
            String jsonString = jsonObject.toString();
            webServer.sendJsonResponse(socket, jsonString);
        } catch (Exception e) {
            webServer.sendJsonResponse(socket, "", 500);
        }

    }

    public void backupDatabase() {
        if (sessionTokenValid()==false) return;

        // The backup date is recorded only when the core reports that the backup file was created.
        boolean success = core.createBackupFile();
        if (success) {
            BackupInfo bkup = core.getBackupInfo();
            // The current local time is formatted as month abbreviation, day and year, then two
            // spaces and the 24-hour time.
            bkup.lastBackupDate = new SimpleDateFormat("MMM dd, yyyy  HH:mm").format(Long.valueOf((new Date()).getTime()));
            core.updateBackupInfo(bkup);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (success) {
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    public void restoreDatabase() {
        if (sessionTokenValid()==false) return;

        String fileName = parameters.get("fileName");
        boolean success = false;
        // A missing fileName skips the restore and is answered with success false and status 500.
        if (fileName != null) {
            try {
                // If decoding fails, the name is used as it was received.
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception ex) {
            }
            // The stored date is stamped before the restore is attempted, so it changes even when
            // restoreBackupFile fails.
            BackupInfo bkup = core.getBackupInfo();
            bkup.lastBackupDate = new SimpleDateFormat("MMM dd, yyyy  HH:mm").format(Long.valueOf((new Date()).getTime()));
            core.updateBackupInfo(bkup);
            success = core.restoreBackupFile(fileName);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (success) {
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }
    
}
