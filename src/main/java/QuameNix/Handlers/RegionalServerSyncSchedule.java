/*
 * Serves the sync schedule page, where scheduled syncs for regional servers are added, edited or
 * deleted. handle() validates the decrypted password and then runs the optional submitAction. An
 * update builds a SyncControl from the form's date, hour, minute and AM/PM fields; a delete
 * removes one by id. It then redraws a single page listing every sync that is Scheduled, Pending
 * Execution or Running. The listing splits each timestamp into separate date, hour, minute and
 * AM/PM values for the edit form, and adds a location dropdown from core.getRegionalServers().
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.ServerLocation;
import QuasaLix.SyncControl;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class RegionalServerSyncSchedule
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    
    Socket socket;
    String path;
    Hashtable parameters;
    
    /** Creates a new instance of RegionalServerSyncSchedule */
    public RegionalServerSyncSchedule(ZenveRelWebServerNew ws, ServerCore cr, Socket  sock, String p, Hashtable prms)
    {
        webServer = ws;
        core = cr;
        socket = sock;
        path = p;
        parameters = prms;
    }
    
    /**
     * Runs at most one schedule change and then always redraws the full page, so the reply
     * reflects the change.
     */
    public void handle()
    {
        String txtPwd = (String) parameters.get("password");
        txtPwd = webServer.decryptData(txtPwd);
        
        if (webServer.validPassword(txtPwd))
        {
            String txtSubmitAction = (String) parameters.get("submitAction");
            
            if (txtSubmitAction != null)
            {
                // Whether the id refers to an existing entry is left to
                // core.updateServerSyncSchedule; this method only fills in the object.
                if (txtSubmitAction.equalsIgnoreCase("updateSyncControl"))
                {
                    String syncControlId = (String)parameters.get("editSyncControlId");
                    String serverLocation = (String)parameters.get("editServerLocation");
                    String syncType = (String)parameters.get("syncTypes");
                    String syncDate = (String)parameters.get("syncDate");
                    String syncHour = (String)parameters.get("syncHourDisplay");
                    String syncMinute = (String)parameters.get("syncMinuteDisplay");
                    String syncAmPm = (String)parameters.get("syncAmPmDisplay");
                    
                    SyncControl syncControl = new SyncControl();
                    // The id must be numeric; Integer.valueOf throws NumberFormatException on null
                    // or other text, and the handler stops there.
                    syncControl.id = Integer.valueOf(syncControlId);
                    syncControl.locationName = serverLocation;
                    syncControl.syncType = syncType;
                    // The status is always set to Scheduled here, whatever the entry held before.
                    syncControl.syncStatus = "Scheduled";
                    
                    try
                    {
                        // The pattern must match the text built on the next line: the configured
                        // date, a space, hh:mm, a space and the AM/PM marker. For example, hour
                        // 02, minute 30 and PM give "<date> 02:30 PM", which parses to 14:30 on
                        // that date.
                        SimpleDateFormat datetime = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm a");
                        String txtDatetime = syncDate + " " + syncHour + ":" + syncMinute + " " + syncAmPm;

                        Date date = datetime.parse(txtDatetime);
                        syncControl.scheduledSync = new Timestamp(date.getTime());
                    }
                    catch (ParseException ex)
                    {
                        // On a parse error the exception is passed to core.raiseException, and the
                        // update below still runs without scheduledSync having been set here.
                        core.raiseException(ex);
                    }
            
                    core.updateServerSyncSchedule(syncControl);
                }
                else if (txtSubmitAction.equalsIgnoreCase("deleteSyncControl"))
                {
                    String syncControlId = (String)parameters.get("deleteSyncControlId");                    
                    // Deletion is by numeric id alone; the location is not needed.
                    core.deleteServerSyncSchedule(Integer.valueOf(syncControlId));
                }
            }
           
            String strPage = getRegionalServerScheduleHtml();
            strPage = Utility.replaceDataTag(strPage, "Password", webServer.encryptData(txtPwd)); 
            strPage = Utility.replaceDataTag(strPage, "ErrorMessage", "");
            
            webServer.sendResponse(socket, strPage);
        }
        else
        {
            webServer.sendInvalidLoginPage(socket);
        }
    }
    
    /**
     * Fills one RegionalServerBlock row per active sync, then sets the date picker format, today's
     * date and the location dropdown on the page.
     */
    private String getRegionalServerScheduleHtml()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat());
        SimpleDateFormat datetimeFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm a");
        // hh is the 12-hour clock, so the hour only makes sense together with the a field. For
        // example, 14:05 gives hour 02, minute 05 and PM, which the edit form sends back in the
        // same shape as the parser expects.
        SimpleDateFormat hourFormat = new SimpleDateFormat("hh");
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
        SimpleDateFormat sdfAmPm = new SimpleDateFormat("a");
            
        String strPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        StringBuilder strSyncControlHtml = new StringBuilder();

        String txtRegServerScheduleBlockHtml = Utility.getDataBlockContents("RegionalServerBlock", strPage);
        
        // Passing ALL asks the core for sync entries of every location rather than one.
        POSDataContainer syncControls = core.getServerSyncControls("ALL");
        
        if (syncControls != null && !syncControls.isEmpty())
        {
            int itemsCount = syncControls.size();

            for (int i=0; i<itemsCount; i++)
            {
                SyncControl syncControl = (SyncControl) syncControls.get(i);
                
                if (syncControl != null)
                {
                    // Only these three statuses are listed, and any other status is left out; a
                    // null status would throw NullPointerException here.
                    if (syncControl.syncStatus.equalsIgnoreCase("Scheduled") || 
                        syncControl.syncStatus.equalsIgnoreCase("Pending Execution") || 
                        syncControl.syncStatus.equalsIgnoreCase("Running"))
                    {
                        String strScheduleControlBlockHtml = txtRegServerScheduleBlockHtml;
                        // Ids use the list index i, so rows filtered out or null leave gaps, such
                        // as syncControl0 followed by syncControl2.
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncControlId", "syncControl" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncControl", syncControl.id + "");
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "serverLocationId", "serverLocation" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "serverLocation", escapeHtml(syncControl.locationName));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncTypeId", "syncType" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncType", escapeHtml(syncControl.syncType));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncStatus", escapeHtml(syncControl.syncStatus));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncDateTimeId", "syncDateTime" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncDateTime", datetimeFormat.format(syncControl.scheduledSync));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncDateId", "syncDate" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncDate", dateFormat.format(syncControl.scheduledSync));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncHourId", "syncHour" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncHour", hourFormat.format(syncControl.scheduledSync));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncMinuteId", "syncMinute" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncMinute", minuteFormat.format(syncControl.scheduledSync));
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncAmPmId", "syncAmPm" + i);
                        strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "syncAmPm", sdfAmPm.format(syncControl.scheduledSync));
                                                
                        // Only Scheduled rows get visible edit and delete buttons with indexed
                        // ids. Pending Execution and Running rows hide the button area with
                        // display: none.
                        if (syncControl.syncStatus.equalsIgnoreCase("Scheduled"))
                        {
                            strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "divButtonDisplay", "display: inline-block;");
                            strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "editButtonId", "editbutton" + i);
                            strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "deleteButtonId", "deletebutton" + i);
                        }
                        else
                            strScheduleControlBlockHtml = Utility.replaceDataTag(strScheduleControlBlockHtml, "divButtonDisplay", "display: none;");
                        
                        strSyncControlHtml.append(strScheduleControlBlockHtml);
                    }
                }
            }
        }
        
        strPage = Utility.replaceBlock(strPage, "RegionalServerBlock", strSyncControlHtml.toString());
        // The date picker is given its own format from the web server, alongside the Java pattern
        // used for parsing.
        strPage = Utility.replaceDataTag(strPage, "datePickerFormat", webServer.getDatePickerFormat());
        // Today's date uses the same date pattern as the syncDate fields, so the form's default
        // matches what the parser accepts.
        strPage = Utility.replaceDataTag(strPage, "todaysDate", dateFormat.format(new Date()));
        
        // The dropdown starts with an empty, preselected option, so no location is chosen by
        // default.
        StringBuilder strRegServerLocationHtml = new StringBuilder("<option value=\"\" selected></option>");
        
        POSDataContainer regionalServers = core.getRegionalServers();
        
        if (regionalServers != null && !regionalServers.isEmpty())
        {
            int itemsCount = regionalServers.size();

            for (int i=0; i<itemsCount; i++)
            {
                ServerLocation regionalServer = (ServerLocation) regionalServers.get(i);
                
                // The value attribute is single-quoted, which is why escapeHtml also escapes the
                // apostrophe.
                strRegServerLocationHtml.append("<option value='");
                strRegServerLocationHtml.append(escapeHtml(regionalServer.locationName));
                strRegServerLocationHtml.append("'>");
                strRegServerLocationHtml.append(escapeHtml(regionalServer.locationName));
                strRegServerLocationHtml.append("</option>");
            }
        }
        
        strPage = Utility.replaceDataTag(strPage, "serverLocations", strRegServerLocationHtml.toString()); 
        return strPage;
    }
    
    /**
     * Same single-pass escaping as in the list handler: the five HTML-special characters become
     * entities, and null stays null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        
        StringBuilder sb = new StringBuilder(text.length());
        
        for (int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            
            switch (c)
            {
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
}
