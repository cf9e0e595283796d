/*
 * Serves the remote display device page, which manages printers and monitors, the item types each
 * one handles, and the appetizer item types. handle() validates the decrypted password. It then
 * loads the item types without blank names, the appetizer types into a lookup table, and the user
 * groups, before running an optional delete, update or defineAppetizers action. defineAppetizers
 * answers with an empty body. The other paths load the device list and build the page from several
 * template blocks. That build uses the state stored in the fields, so handle() must fill them
 * before getRemoteDevicesHtml runs.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.DisplayPrinter;
import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;
import QuasaLix.UserGroupInfo;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class RemoteDisplayDevices
{
    ZenveRelWebServerNew webServer;
    ServerCore core;
    
    Socket socket;
    String path;
    Hashtable parameters;
    
    /**
     * Item types with non-blank names, loaded in handle and used for the dropdown and both
     * checkbox lists.
     */
    POSDataContainer itemTypes;
    POSDataContainer appetizerItemTypes;
    /**
     * Maps each appetizer type name to itself so checkbox rendering can test membership; it stays
     * null when the core returns no appetizer types.
     */
    Hashtable appetizerTypesTable;
    
    POSDataContainer userGroups = null;
    /**
     * Filled from core.getRemoteDisplays() just before rendering; the device rows read it from
     * here.
     */
    POSDataContainer remoteDevices = null;
    
    /** Creates a new instance of RemoteDisplayDevices */
    public RemoteDisplayDevices(ZenveRelWebServerNew ws, ServerCore cr, Socket sock, String p, Hashtable prms)
    {
        webServer = ws;
        core = cr;
        socket = sock;
        path = p;
        parameters = prms;
    }
    
    /**
     * The order matters: lookup data is loaded first, then the action runs, and the device list is
     * reloaded last so the rendered rows include any update or delete.
     */
    public void handle ()
    {
        String txtPwd = (String) parameters.get("password");
        txtPwd = webServer.decryptData(txtPwd);
        
        if (webServer.validPassword(txtPwd))
        {
            itemTypes = core.getAllItemTypes();
            
            if (itemTypes != null)
            {
                // Walking from the last index down means that removing an entry does not shift the
                // indices still to be visited.
                for (int i=itemTypes.size() - 1; i>=0; i--)
                {
                    ItemType itemType = (ItemType) itemTypes.get(i);
                    
                    // A blank or all-space type name is dropped; a null name would throw
                    // NullPointerException at trim().
                    if (itemType.itemType.trim().isEmpty())
                        itemTypes.remove(itemType);
                }
            }
         
            appetizerItemTypes = core.getAppetizerItemTypes();
            
            if (appetizerItemTypes != null && !appetizerItemTypes.isEmpty())
            {
                appetizerTypesTable = new Hashtable();
                int itemsCount = appetizerItemTypes.size();

                for (int i=0; i<itemsCount; i++)
                {
                    String apptype = (String) appetizerItemTypes.get(i);
                    appetizerTypesTable.put(apptype, apptype);
                }
            }
            
            userGroups = core.getUserGroups();
            
            String txtSubmitAction = (String) parameters.get("submitAction");
            
            // Unlike the other handlers, an empty action string is treated the same as none.
            if (txtSubmitAction != null && !txtSubmitAction.isEmpty())
            {
                if (txtSubmitAction.equalsIgnoreCase("deleteRemoteDevice"))
                {
                    String deviceName = (String) parameters.get("deleteRemoteDevice");
                    
                    // Deleting needs only the device name: a DisplayPrinter carrying just the name
                    // is passed to updateRemoteDisplay with true as the second argument.
                    DisplayPrinter device = new DisplayPrinter(deviceName);
                    core.updateRemoteDisplay(device, true);
                }
                else if (txtSubmitAction.equalsIgnoreCase("updateRemoteDevice"))
                {
                    String deviceName = (String) parameters.get("editDeviceName");
                    String deviceType = (String) parameters.get("editDeviceType");
                    String deviceAddress = (String) parameters.get("editDeviceAddress");
                    String devicePageWidth = (String) parameters.get("editPageWidth");
                    String deviceTemplate = (String) parameters.get("editTemplateFile");
                    String deviceExcludeGroup = (String) parameters.get("editExcludeUserGroup");
                    String deviceItemTypesFields = (String) parameters.get("editItemTypes");
                    
                    DisplayPrinter device = null;
                    
                    // Stays -1 unless an existing device with the same name, matched
                    // case-insensitively, is found in remoteDevices.
                    int deviceIndex = -1;
                    
                    if (remoteDevices != null && !remoteDevices.isEmpty())
                    {
                        int deviceCount = remoteDevices.size();

                        for (int i=0; i<deviceCount; i++)
                        {
                            device = (DisplayPrinter) remoteDevices.get(i);
                            
                            if (device != null)
                            {
                                if (device.name.equalsIgnoreCase(deviceName))
                                {
                                    deviceIndex = i;
                                    break;
                                }
                            }
                        }
                    }
                    
                    // Without a match a new DisplayPrinter is made. This also replaces whatever
                    // entry the search loop left in device after running out without a match.
                    if (deviceIndex == -1)
                    {
                        device = new DisplayPrinter();
                    }
                    
                    device.name = deviceName;
                    // Only the type Monitor, in any case, sets isMonitor; every other value counts
                    // as a printer. A missing editDeviceType throws NullPointerException.
                    device.isMonitor = deviceType.equalsIgnoreCase("Monitor")? true: false;
                    // Missing optional fields are stored as empty strings, so rendering never sees
                    // null for address, template or excluded group.
                    device.address = deviceAddress == null? "": deviceAddress;
                    // The page width must be numeric; otherwise Integer.valueOf throws and the
                    // device is not saved.
                    device.pageWidth = Integer.valueOf(devicePageWidth);
                    device.templateName = deviceTemplate == null? "": deviceTemplate;
                    device.excludeGroup = deviceExcludeGroup == null? "": deviceExcludeGroup;
                    
                    // The form joins item types with semicolons, and split drops trailing empty
                    // strings: "Drinks;Desserts;" gives two types, while ";" gives zero, which
                    // leaves the device's itemTypes unchanged.
                    String[] types = deviceItemTypesFields.split(";");
                    
                    if (types.length > 0)
                        device.itemTypes = new ArrayList<String>(Arrays.asList(types));
                    
                    core.updateRemoteDisplay(device, false);
                }
                else if (txtSubmitAction.equalsIgnoreCase("defineAppetizers"))
                {
                    String appetizersItemTypes = (String) parameters.get("appetizerTypes");
                    
                    if (appetizersItemTypes != null && !appetizersItemTypes.isEmpty())
                    {
                        // The existing container is reused or created, then cleared, so the stored
                        // appetizer list becomes exactly the posted set.
                        if (appetizerItemTypes == null)
                            appetizerItemTypes = new POSDataContainer();
                        
                        appetizerItemTypes.clear();
                        
                        String[] types = appetizersItemTypes.split(";");
                            
                        for (int i=0; i<types.length; i++)
                            appetizerItemTypes.add(types[i]);
                        
                        core.updateAppetizerItemTypes(appetizerItemTypes);
                    }
                    
                    // This action is answered with an empty body and returns early, so no page is
                    // rendered; an empty or missing appetizerTypes saves nothing.
                    webServer.sendResponse(socket, "");
                    return;
                }
            }
           
            remoteDevices = core.getRemoteDisplays();
            
            String strPage = getRemoteDevicesHtml();
            strPage = Utility.replaceDataTag(strPage, "Password", webServer.encryptData(txtPwd)); 
            strPage = Utility.replaceDataTag(strPage, "ErrorMessage", "");
            
            webServer.sendResponse(socket, strPage);
        }
        else
        {
            webServer.sendInvalidLoginPage(socket);
        }
    }
    
    private String getRemoteDevicesHtml()
    {
        String strPage = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        // Device rows are built from the unmodified template and put in place before the other
        // tags are filled.
        strPage = Utility.replaceBlock(strPage, "RemoteDeviceBlock", getRemoteDeviceBlockHtml(strPage));
        
        StringBuilder strItemTypes = new StringBuilder();
        // The item type dropdown starts with an empty-value option whose label comes from
        // core.getLiteral, so it can be localized.
        strItemTypes.append( "<option value=\"\" >" + core.getLiteral("Choose...") + "</option>");
                
        if (itemTypes != null && !itemTypes.isEmpty())
        {
            int itemTypesCount = itemTypes.size();

            for (int i=0; i<itemTypesCount; i++)
            {
                ItemType itemType = (ItemType) itemTypes.get(i);
                String itemTypeDesc = escapeHtml(itemType.itemType);
                strItemTypes.append("<option value='");
                strItemTypes.append(itemTypeDesc);
                strItemTypes.append("'>");
                strItemTypes.append(itemTypeDesc);
                strItemTypes.append("</option>");
            }
        }
        
        strPage = Utility.replaceDataTag(strPage, "itemTypes", strItemTypes.toString());
        
        // The user group dropdown starts with an option whose value and label are a single space.
        StringBuilder strUserGroups = new StringBuilder("<option value=\" \" > </option>");
                
        if (userGroups != null && !userGroups.isEmpty())
        {
            int userGroupsCount = userGroups.size();

            for (int i=0; i<userGroupsCount; i++)
            {
                UserGroupInfo userGroup = (UserGroupInfo) userGroups.get(i);
                
                strUserGroups.append("<option value='");
                strUserGroups.append(escapeHtml(userGroup.groupName));
                strUserGroups.append("'>");
                strUserGroups.append(escapeHtml(userGroup.groupName));
                strUserGroups.append("</option>");
            }
        }
        
        strPage = Utility.replaceDataTag(strPage, "userGroups", strUserGroups.toString());
        
        StringBuilder stritemTypesBlock = new StringBuilder();
        
        String txtItemTypeBlockHtml = Utility.getDataBlockContents("ItemTypeBlock", strPage);
                
        if (itemTypes != null && !itemTypes.isEmpty())
        {
            int itemTypesCount = itemTypes.size();

            for (int i=0; i<itemTypesCount; i++)
            {
                ItemType itemType = (ItemType) itemTypes.get(i);
                String strItemType = txtItemTypeBlockHtml;
                strItemType = Utility.replaceDataTag(strItemType, "itemTypeId", "itemType" + i);
                strItemType = Utility.replaceDataTag(strItemType, "itemTypeDesc", escapeHtml(itemType.itemType));
                
                // A checkbox is marked checked when its type name is a key in appetizerTypesTable.
                // For example, if the stored appetizers are Soups and Salads, only those two types
                // get "checked".
                String isChecked = appetizerTypesTable != null && !appetizerTypesTable.isEmpty() && 
                        appetizerTypesTable.containsKey(itemType.itemType)? "checked": "";
                strItemType = Utility.replaceDataTag(strItemType, "itemTypeChecked", isChecked);
                // Checkbox ids carry the index, such as typeCheckBox0 and typeCheckBox1, so each
                // checkbox can be told apart.
                stritemTypesBlock.append(Utility.replaceDataTag(strItemType, "typeCheckBox", "typeCheckBox" + i));
            }
        }
        
        strPage = Utility.replaceBlock(strPage, "ItemTypeBlock", stritemTypesBlock.toString());
        
        StringBuilder stritemTypesDeviceBlock = new StringBuilder();
        
        // A second checkbox list over the same item types, with its own ids, used for choosing a
        // device's item types.
        String txtItemTypeDeviceBlockHtml = Utility.getDataBlockContents("DeviceItemTypeBlock", strPage);
        
        if (itemTypes != null && !itemTypes.isEmpty())
        {
            int itemTypesCount = itemTypes.size();

            for (int i=0; i<itemTypesCount; i++)
            {
                ItemType itemType = (ItemType) itemTypes.get(i);
                String strItemType = txtItemTypeDeviceBlockHtml;
                strItemType = Utility.replaceDataTag(strItemType, "deviceItemTypeId", "deviceItemType" + i);
                strItemType = Utility.replaceDataTag(strItemType, "deviceItemTypeDesc", escapeHtml(itemType.itemType));
                stritemTypesDeviceBlock.append(Utility.replaceDataTag(strItemType, "deviceItemTypeCheckBox", "deviceItemTypeCheckBox" + i));
            }
        }
        
        strPage = Utility.replaceBlock(strPage, "DeviceItemTypeBlock", stritemTypesDeviceBlock.toString());
        return strPage;
    }
    
    /**
     * Builds one RemoteDeviceBlock row per non-null device and returns only the joined rows; the
     * caller places them in the page.
     */
    private String getRemoteDeviceBlockHtml(String strHtml)
    {
        StringBuilder strDeviceBlockHtml = new StringBuilder();
        String remoteDeviceBlockHtml = Utility.getDataBlockContents("RemoteDeviceBlock", strHtml);
        
        if (remoteDevices != null && !remoteDevices.isEmpty())
        {
            int deviceCount = remoteDevices.size();
            
            for (int i=0; i<deviceCount; i++)
            {
                DisplayPrinter remoteDevice = (DisplayPrinter) remoteDevices.get(i);
                
                if (remoteDevice != null)
                {
                    String strDeviceBlock = remoteDeviceBlockHtml;
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceNameId", "deviceName" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceName", escapeHtml(remoteDevice.name));

                    // The shown type is chosen in order: the monitor flag wins; otherwise an
                    // address containing the text USB (case-sensitive) shows USB Printer; anything
                    // else shows IP(Lan) Printer.
                    String deviceType = core.getLiteral("IP(Lan) Printer");
                    
                    if (remoteDevice.isMonitor)
                        deviceType = core.getLiteral("Monitor");
                    else if (remoteDevice.address.contains("USB"))
                        deviceType = core.getLiteral("USB Printer");
                    
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceTypeId", "deviceType" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceType", deviceType);

                    // The summary shows the type name only when exactly one is assigned; both zero
                    // and several types show the Multiple literal.
                    String deviceItems = !remoteDevice.itemTypes.isEmpty() && remoteDevice.itemTypes.size() == 1? (String) remoteDevice.itemTypes.get(0): core.getLiteral("Multiple");

                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceItemsId", "deviceItems" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceItems", escapeHtml(deviceItems));

                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "excludeUserGroupId", "excludeUserGroup" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "excludeUserGroup", escapeHtml(remoteDevice.excludeGroup));

                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceAddressId", "deviceAddress" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceAddress", escapeHtml(remoteDevice.address));

                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "devicePageWidthId", "devicePageWidth" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "devicePageWidth", "" + remoteDevice.pageWidth);

                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceTemplateId", "deviceTemplate" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceTemplate", escapeHtml(remoteDevice.templateName));
                        
                    // Item types are joined with a trailing semicolon, such as "Drinks;Desserts;",
                    // which is the form that the update action splits back into a list.
                    StringBuilder strItemTypes = new StringBuilder();
                     
                    if (!remoteDevice.itemTypes.isEmpty())
                    {
                        int itemTypesCount = remoteDevice.itemTypes.size();

                        for (int j=0; j<itemTypesCount; j++)
                        {
                            strItemTypes.append((String) remoteDevice.itemTypes.get(j));
                            strItemTypes.append(";");                           
                        }
                    }
                    
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceItemTypesId", "deviceItemTypes" + i);
                    strDeviceBlock = Utility.replaceDataTag(strDeviceBlock, "deviceItemTypes", escapeHtml(strItemTypes.toString()));
                        
                    strDeviceBlockHtml.append(strDeviceBlock);
                }
            }
        }
        
        return strDeviceBlockHtml.toString();
    }
    
    /**
     * Same escaping as the other handlers: the single-quoted option values and the device fields
     * rely on it, and null stays null.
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
