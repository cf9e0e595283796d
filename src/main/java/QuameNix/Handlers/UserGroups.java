/*
 * Serves the user-group administration page over a socket: handle() checks the decrypted password,
 * picks the permission label lists and security-name table for the core's country code, then
 * either answers a partial request or renders the full page. Pages are built from an HTML template
 * read from disk, with one repeated block per group and per permission label. A label maps to an
 * access bit by finding the same text, ignoring case, in the chosen security-name array and taking
 * the value at that index from SecurityName.securityAccessValue. A group's access is the OR of
 * those bits, and every add, delete or permission update is written back through the core.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.SecurityName;
import QuasaLix.UserGroupInfo;

import java.net.Socket;
import java.util.Hashtable;

/**
 * One instance serves one request: the constructor stores the request context and handle() fills
 * the remaining fields before any private helper reads them.
 */
public class UserGroups 
{
   ZenveRelWebServerNew webServer = null;
   ServerCore core = null;
   Socket socket = null;
   /**
    * Template path relative to the ZenveRelHtml folder; every helper rereads the template from it.
    */
   String path = "";
   Hashtable parameters = null;
   /**
    * Overwritten in handle() by the core's country before it is used.
    */
   String countryCode = "US";
   
   /**
    * Group list loaded from the core on each handle() call; null or empty means no groups are
    * defined.
    */
   POSDataContainer userGroups = null;
   
   /**
    * Active label and security-name arrays for the current country, chosen in handle(). The
    * position of a label here is the index the page posts back, so the order must match the page
    * that was rendered.
    */
   String mgmtPermissions[] = null;
   String posPermissions[] = null;   
   String securityNames[] = null;
   
   /**
    * Labels shown under management permissions for the default (US) country. They are instance
    * arrays, so renaming an entry in handle() affects only this request.
    */
   String mgmtPermissionsUS[] = 
   {
      "AccuShift Management",
      "Add/Delete Items",
      "Add/Edit Cash Tills",
      "Add/Edit Taxing Authorities",
      "Add/Edit User Groups",
      "Add/Edit Users",
      "Adjust Inventory",
      "Cards/Merchant Setup",
      "Change Currency Conversion Rate",
      "Change Customer Information",
      "Change Items",
      "Change Prices",
      "Change Server",
      "Change System Settings",
      "Clear Cash Tills",
      "Clear Data Files",
      "Export Files",
      "Food Service Comps",
      "Import Files",
      "Manage", 
      "Read Cash Tills", 
      "Receive Inventory", 
      "Reset Cash Tills", 
      "Reset Current Till", 
      "Settle (Close) Credit Card Batches"
   };
   
   /**
    * Point-of-sale labels for the default country; labels with no matching security name map to
    * bit 0 and can never be checked.
    */
   String posPermissionsUS[] = 
   {
      "AccuShift Management", 
      "Allow Splitting Checks", 
      "Cancel sales", 
      "Change Customer Information", 
      "Change Item Descriptions", 
      "Change Prices", 
      "Change Server",
      "Edit Reopened Orders", 
      "Exit Point of Sale Program", 
      "Load All Orders", 
      "Log in till in use", 
      "Make Refund", 
      "Make Returns", 
      "Make Sales", 
      "Make Voids", 
      "No Sale", 
      "Override Credit Limit", 
      "Override Required Guest Count", 
      "Read Cash Tills", 
      "Reopen closed sales", 
      "Reset Cash Tills", 
      "Reset Current Till",
      "Add/Remove Tax"
   };
   
   
   /**
    * Management labels for CF; some labels differ in text from the US list so that they match the
    * CF security-name table.
    */
   String mgmtPermissionsCF[] = 
   {
      "AccuShift Management",
      "Add/Delete Items",
      "Add/Edit Cash Tills",
      "Add/Edit Taxing Authorities",
      "Add/Edit User Groups",
      "Add/Edit Users",
      "Adjust Inventory",
      "Cards/Merchant Setup",
      "Change Item Descriptions",
      "Change Currency Conversion Rate",
      "Change Customer Information",
      "Change Items",
      "Modifiez un Prix",
      "Change Server",
      "Change System Settings",
      "Clear Cash Tills",
      "Clear Data Files",
      "Export Files",
      "Food Service Comps",
      "Import Files",
      "Manage", 
      "Read Cash Tills", 
      "Receive Inventory", 
      "Reset Cash Tills", 
      "Reset Current Till", 
      "Settle (Close) Credit Card Batches"
   };
   
   /**
    * POS labels for CF, in the same order as the US list apart from the translated entries.
    */
   String posPermissionsCF[] = 
   {
      "AccuShift Management", 
      "Allow Splitting Checks", 
      "Cancel sales", 
      "Change Customer Information", 
      "Change Item Descriptions", 
      "Modifiez un Prix", 
      "Change Server",
      "Edit Reopened Orders", 
      "Exit Point of Sale Program", 
      "Load All Orders", 
      "Log in till in use", 
      "Make Refund", 
      "Make Returns", 
      "Make Sales", 
      "Annulez une Transaction", 
      "No Sale", 
      "Override Credit Limit", 
      "Override Required Guest Count", 
      "Read Cash Tills", 
      "Reopen closed sales", 
      "Reset Cash Tills", 
      "Reset Current Till",
      "Add/Remove Tax"
   };   
   
   String mgmtPermissionsFR[] = 
   {
      "AccuShift Management",
      "Add/Delete Items",
      "Add/Edit Cash Tills",
      "Add/Edit Taxing Authorities",
      "Add/Edit User Groups",
      "Add/Edit Users",
      "Adjust Inventory",
      "Cards/Merchant Setup",
      "Change Currency Conversion Rate",
      "Change Customer Information",
      "Change Items",
      "Modifiez un Prix",
      "Change Server",
      "Change System Settings",
      "Clear Cash Tills",
      "Clear Data Files",
      "Export Files",
      "Food Service Comps",
      "Import Files",
      "Manage", 
      "Read Cash Tills", 
      "Receive Inventory", 
      "Reset Cash Tills", 
      "Reset Current Till", 
      "Settle (Close) Credit Card Batches"
   };
   
   /**
    * POS labels for FR, which has no "Edit Reopened Orders" entry, so the posted indices after
    * "Change Server" refer to different labels than in the other lists.
    */
   String posPermissionsFR[] = 
   {
      "AccuShift Management", 
      "Allow Splitting Checks", 
      "Cancel sales", 
      "Change Customer Information", 
      "Change Item Descriptions", 
      "Modifiez un Prix", 
      "Change Server", 
      "Exit Point of Sale Program", 
      "Load All Orders", 
      "Log in till in use", 
      "Make Refund", 
      "Make Returns", 
      "Make Sales", 
      "Annulez une Transaction", 
      "No Sale", 
      "Override Credit Limit", 
      "Override Required Guest Count", 
      "Read Cash Tills", 
      "Reopen closed sales", 
      "Reset Cash Tills", 
      "Reset Current Till",
      "Add/Remove Tax"
   };   
   
   

   /**
    * Only stores the request context; no parameters are read and nothing is sent until handle()
    * runs.
    */
   public UserGroups(
      ZenveRelWebServerNew     webServer,
      ServerCore              core,
      Socket                  socket, 
      String                  path,
      Hashtable               parameters)
   {
      this.webServer   = webServer;
      this.core        = core;
      this.socket      = socket;
      this.path        = path;
      this.parameters  = parameters;
   }
   
   
   /**
    * Entry point for the request; every branch that gets past the password check ends with a
    * single sendResponse on the socket.
    */
   public void handle()
   {
      String encryptedPassword = (String)parameters.get("password");
      // The password arrives encrypted in the "password" parameter and is decrypted before
      // checking.
      String password = webServer.decryptData(encryptedPassword);
      
      
      // A failed check returns before any group data is loaded or changed.
      if (!webServer.validPassword(password))
      {
         webServer.sendInvalidLoginPage(socket);
         return;
      }
      
      // Any country code other than CF or FR (case-insensitive) keeps these US defaults.
      mgmtPermissions = mgmtPermissionsUS;
      posPermissions = posPermissionsUS;
      securityNames = SecurityName.securityNames;
      
      countryCode = core.getCountry();
      
      if (countryCode.equalsIgnoreCase("CF"))
      {
         mgmtPermissions = mgmtPermissionsCF;
         posPermissions = posPermissionsCF;
         securityNames = SecurityName.securityNames_CF;
      }
      else if (countryCode.equalsIgnoreCase("FR"))
      {
         mgmtPermissions = mgmtPermissionsFR;
         posPermissions = posPermissionsFR;
         securityNames = SecurityName.securityNames_FR;
      }
      
      // Check for Change Sales Rep verification
      for (int x = 0; x < mgmtPermissions.length; x++)
      {
         // Aligns the label with the food-service flag in either direction, so turning the flag
         // back on restores "Change Server"; the break means only the first matching entry is
         // renamed.
         if (core.getRemoveFoodService() && mgmtPermissions[x].equalsIgnoreCase("Change Server"))
         {
            mgmtPermissions[x] = "Change Sales Rep";
            break;
         }
         else if (!core.getRemoveFoodService() && mgmtPermissions[x].equalsIgnoreCase("Change Sales Rep"))
         {
            mgmtPermissions[x] = "Change Server";
            break;
         }
      }
      
      for (int x = 0; x < posPermissions.length; x++)
      {
         if (core.getRemoveFoodService() && posPermissions[x].equalsIgnoreCase("Change Server"))
         {
            posPermissions[x] = "Change Sales Rep";
            break;
         }
         else if (!core.getRemoveFoodService() && posPermissions[x].equalsIgnoreCase("Change Sales Rep"))
         {
            posPermissions[x] = "Change Server";
            break;
         }
      }      
      
      // securityNames refers to a SecurityName static array, so this rename is written into that
      // shared array and stays for later requests; renaming it too keeps label and security-name
      // lookups matching.
      for (int x = 0; x < securityNames.length; x++)
      {
         if (core.getRemoveFoodService() && securityNames[x].equalsIgnoreCase("Change Server"))
         {
            securityNames[x] = "Change Sales Rep";
            break;
         }
         else if (!core.getRemoveFoodService() && securityNames[x].equalsIgnoreCase("Change Sales Rep"))
         {
            securityNames[x] = "Change Server";
            break;
         }
      }            
           
      // Loaded after the country setup so that every branch below sees the current groups.
      userGroups = core.getUserGroups();
      
      // No submitAction means a plain page load that renders the full page.
      String submitAction = (String)parameters.get("submitAction");
      
      if (submitAction != null)
      {
         // Partial requests return only the permission fragment for the named group, without the
         // password or error tags.
         if (submitAction.equalsIgnoreCase("getMgmtPermissions"))
         {
            String requestedUserGroup = (String)parameters.get("selectedUserGroup");
            String pageData = getMgmtPermissionsHtml(requestedUserGroup);
            
            webServer.sendResponse(socket, pageData);            
            
            return;
         }
         else if (submitAction.equalsIgnoreCase("getPosPermissions"))
         {
            String requestedUserGroup = (String)parameters.get("selectedUserGroup");
            String pageData = getPosPermissionsHtml(requestedUserGroup);
            
            webServer.sendResponse(socket, pageData);            
            
            return;            
         }
         else if (submitAction.equalsIgnoreCase("updatePermissions"))
         {
            // The browser gets an empty body; it already has the checkbox state it posted.
            updatePermissions();
            
            webServer.sendResponse(socket, "");
            
            return;
         }
         else if (submitAction.equalsIgnoreCase("addUserGroup"))
         {            
            String newUserGroup = (String)parameters.get("newUserGroup");
            
            // A missing or blank name adds nothing but still falls through to render the page.
            if (newUserGroup != null && !newUserGroup.isEmpty())
            {
               // New groups start with access 0 (nothing checked); names are not checked for
               // duplicates, and later lookups act on the first match.
               UserGroupInfo userGroupInfo = new UserGroupInfo(newUserGroup, 0);
               
               if (userGroups == null)
               {
                  // Creates the container when the core has none yet, so the first group can be
                  // stored.
                  userGroups = new POSDataContainer();
               }         

               userGroups.add(userGroupInfo);
               
               core.updateUserGroups(userGroups);
            }
         }
         else if (submitAction.equalsIgnoreCase("deleteUserGroup"))
         {            
            // Like add, this falls through to rebuild the full page with the changed list.
            deleteUserGroup();
         }
      }
      
      // Full page render for a plain load and after add or delete.
      String pageData = getUserGroupsHtml();
      // The password is re-encrypted into the page so the next submission from it can pass the
      // check again.
      pageData = Utility.replaceDataTag(pageData, "Password", webServer.encryptData(password));
      pageData = Utility.replaceDataTag(pageData, "ErrorMessage", "");
      
      webServer.sendResponse(socket, pageData);
   }
   
   
   /**
    * Builds the full page: one UserGroupBlock copy per group, then both permission sections with
    * nothing checked, plus the counts the page's script needs.
    */
   private String getUserGroupsHtml()
   {
      String path = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path;
      String pageData = webServer.getHtml(path);
      
      StringBuilder builder = new StringBuilder();
      String blockTag = "UserGroupBlock";
      String data = Utility.getDataBlockContents(blockTag, pageData);
      
      if (this.userGroups != null && !this.userGroups.isEmpty()) 
      {
         int count = this.userGroups.size();
         
         for (int x = 0; x < count; x++)
         {
            UserGroupInfo userGroupInfo = (UserGroupInfo)this.userGroups.get(x);
            
            if (userGroupInfo != null)
            {
               String contents = data;

               // Element ids carry the group's position in the container, e.g. "userGroup2" for
               // the third entry.
               contents = Utility.replaceDataTag(contents, "userGroupId", "userGroup" + x);
               // Group names come from user input, so they are escaped before being placed into
               // the HTML.
               contents = Utility.replaceDataTag(contents, "userGroup", escapeHtml(userGroupInfo.groupName));
               contents = Utility.replaceDataTag(contents, "userGroupAccessId", "userGroupAccess" + x);
               // The raw access bitmask is written into the page as a decimal number.
               contents = Utility.replaceDataTag(contents, "userGroupAccess", "" + userGroupInfo.groupAccess);
               builder.append(contents);
            }
         }
         
         // The count includes null entries too. With no groups the tag is set to 0 below.
         pageData = Utility.replaceDataTag(pageData, "userGroupCount", "" + count);
      }
      else
      {
         pageData = Utility.replaceDataTag(pageData, "userGroupCount", "0");
      }
      
      String replacement = builder.toString();
      pageData = Utility.replaceBlock(pageData, blockTag, replacement);
      
      // //////////////////////////////////////////////////
      // Replace Mgmt ////////////////////////////////////
      // //////////////////////////////////////////////////
      replacement = getMgmtPermissionsHtml("");
      
      blockTag = "DivMgmtBlock";
      pageData = Utility.replaceBlock(pageData, blockTag, replacement);
      
      // The count is the length of the active list, so it matches the number of rows generated.
      int mgmtCount = mgmtPermissions.length;
      pageData = Utility.replaceDataTag(pageData, "mgmtPermissionCount", "" + mgmtCount);
      
      // //////////////////////////////////////////////////
      // Replace POS ////////////////////////////////////
      // //////////////////////////////////////////////////
      replacement = getPosPermissionsHtml("");
      
      blockTag = "DivPosBlock";
      pageData = Utility.replaceBlock(pageData, blockTag, replacement);
      
      int posCount = posPermissions.length;
      pageData = Utility.replaceDataTag(pageData, "posPermissionCount", "" + posCount);
      
      return pageData;
   }
   
   
   /**
    * Returns only the contents of DivMgmtBlock, with MgmtPermissionBlock repeated once per label;
    * the template is reread from disk on each call. An empty group name skips the lookup and
    * leaves every box unchecked.
    */
   private String getMgmtPermissionsHtml(String userGroup)
   {
      long groupAccess = 0;
      
      if (!userGroup.isEmpty())
      { 
         // An unknown group name yields 0 from getGroupAccess, so its boxes all render unchecked.
         groupAccess = getGroupAccess(userGroup);
      }
      
      String path = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path;
      String pageData = webServer.getHtml(path);
      
      String blockTag = "DivMgmtBlock";
      String document = Utility.getDataBlockContents(blockTag, pageData);
      
      StringBuilder builder = new StringBuilder();
      blockTag = "MgmtPermissionBlock";
      String data = Utility.getDataBlockContents(blockTag, document);     
      
      for (int x = 0; x < mgmtPermissions.length; x++)
      {
         String contents = data;

         // Ids use the label's index in mgmtPermissions, which is the value updatePermissions
         // later uses to find the label again.
         contents = Utility.replaceDataTag(contents, "mgmtPermissionId", "mgmtPermission" + x);
         contents = Utility.replaceDataTag(contents, "mgmtPermission", mgmtPermissions[x]);
         contents = Utility.replaceDataTag(contents, "mgmtCheckboxId", "mgmtCheckbox" + x);
         
         if (!userGroup.isEmpty())
         {
            long accessValue = 0;

            // Linear, case-insensitive search; a label missing from securityNames keeps
            // accessValue 0.
            for (int y = 0; y < securityNames.length; y++)
            {
               if (mgmtPermissions[x].equalsIgnoreCase(securityNames[y]))
               {
                  accessValue = SecurityName.securityAccessValue[y];
                  break;
               }
            }
            
            // With a bit value of 4 and group access 6 (binary 110), 4 & 6 = 4, so the box is
            // checked; with value 1, 1 & 6 = 0, so it is left unchecked.
            if ((accessValue & groupAccess) != 0)
            {
               contents = Utility.replaceDataTag(contents, "mgmtPermissionChecked", "checked");
            }
            else
            {
               contents = Utility.replaceDataTag(contents, "mgmtPermissionChecked", "");
            }
         }
         else
         {
            contents = Utility.replaceDataTag(contents, "mgmtPermissionChecked", "");
         }
         
         builder.append(contents);
      }

      String replacement = builder.toString();
      blockTag = "MgmtPermissionBlock";
      document = Utility.replaceBlock(document, blockTag, replacement);
      
      return document;
   }
   
   
   /**
    * Same as the management version but for posPermissions and the POS tags; the row template here
    * is taken from the whole page rather than from the DivPosBlock contents.
    */
   private String getPosPermissionsHtml(String userGroup)
   {
      long groupAccess = 0;
      
      if (!userGroup.isEmpty())
      { 
         groupAccess = getGroupAccess(userGroup);
      }
      
      String path = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + this.path;
      String pageData = webServer.getHtml(path);
      
      String blockTag = "DivPosBlock";
      String document = Utility.getDataBlockContents(blockTag, pageData);
      
      StringBuilder builder = new StringBuilder();
      blockTag = "POSPermissionBlock";
      String data = Utility.getDataBlockContents(blockTag, pageData);
      
      int posCount = posPermissions.length;
      
      for (int x = 0; x < posCount; x++)
      {
         String contents = data;

         contents = Utility.replaceDataTag(contents, "posPermissionId", "posPermission" + x);
         contents = Utility.replaceDataTag(contents, "posPermission", posPermissions[x]);
         contents = Utility.replaceDataTag(contents, "posCheckboxId", "posCheckbox" + x);
         
         if (!userGroup.isEmpty())
         {
            long accessValue = 0;

            for (int y = 0; y < securityNames.length; y++)
            {
               if (posPermissions[x].equalsIgnoreCase(securityNames[y]))
               {
                  accessValue = SecurityName.securityAccessValue[y];
                  break;
               }
            }

            if ((accessValue & groupAccess) != 0)
            {
               contents = Utility.replaceDataTag(contents, "posPermissionChecked", "checked");
            }
            else
            {
               contents = Utility.replaceDataTag(contents, "posPermissionChecked", "");
            }
         }
         else
         {
            contents = Utility.replaceDataTag(contents, "posPermissionChecked", "");
         }
         
         builder.append(contents);
      }

      String replacement = builder.toString();
      blockTag = "POSPermissionBlock";
      document = Utility.replaceBlock(document, blockTag, replacement);
      
      return document;
   }
   
   
   /**
    * Returns the access bits of the first group whose name matches ignoring case, or 0 when the
    * list is empty or nothing matches.
    */
   private long getGroupAccess(String userGroup)
   {
      if (userGroups != null && !userGroups.isEmpty()) 
      {
         int count = this.userGroups.size();

         for (int x = 0; x < count; x++)
         {
            UserGroupInfo userGroupInfo = (UserGroupInfo)this.userGroups.get(x);
            
            if (userGroupInfo.groupName.equalsIgnoreCase(userGroup))
            {
               return userGroupInfo.groupAccess;
            }
         }
      }
      
      return 0;
   }
   
   /**
    * Rebuilds the selected group's access from the posted checkbox indices and replaces the old
    * value entirely, so any box not posted ends up cleared.
    */
   private void updatePermissions()
   {
      String userGroup = (String)parameters.get("selectedUserGroup");
      String selectedItems = (String)parameters.get("mgmtPermissions");
      long newPermissions = 0;
      
      if (selectedItems != null && !selectedItems.isEmpty())
      {
         // The parameter holds comma-separated indices, e.g. "0,3" selects the first and fourth
         // management labels.
         String tmp[] = selectedItems.split(",");
         
         for (int x = 0; x < tmp.length; x++)
         {
            String permission = tmp[x];
            // The index is resolved against the same country list that rendered the page.
            int index = Integer.valueOf(permission);
            
            String currentPermission = mgmtPermissions[index];
            long value = getAccessValue(currentPermission);
            // Both lists OR into one mask through the same securityNames lookup, so a label
            // present in both (e.g. "Change Prices") sets its bit if checked in either list.
            newPermissions |= value;
         }
      }
      
      selectedItems = (String)parameters.get("posPermissions");
      
      if (selectedItems != null && !selectedItems.isEmpty())
      {
         String tmp[] = selectedItems.split(",");
         
         for (int x = 0; x < tmp.length; x++)
         {
            String permission = tmp[x];
            int index = Integer.valueOf(permission);
            
            String currentPermission = posPermissions[index];
            long value = getAccessValue(currentPermission);
            newPermissions |= value;
         }
      }
      
      if (userGroups != null && !userGroups.isEmpty()) 
      {
         int count = this.userGroups.size();

         for (int x = 0; x < count; x++)
         {
            UserGroupInfo userGroupInfo = (UserGroupInfo)this.userGroups.get(x);
            
            // Only the first case-insensitive name match is updated.
            if (userGroupInfo.groupName.equalsIgnoreCase(userGroup))
            {
               userGroupInfo.groupAccess = newPermissions;
               this.userGroups.set(x, userGroupInfo);
               break;
            }
         }
      }      
      
      // Saved even when no group matched, in which case the list is written back unchanged.
      core.updateUserGroups(userGroups);
   }
   
   /**
    * Escapes the five HTML-special characters, e.g. "A&B" becomes "A&amp;B"; null gives an empty
    * string.
    */
   private static String escapeHtml(String text)
   {
      if (text == null)
      {
         return "";
      }
      
      StringBuilder builder = new StringBuilder(text.length());
      
      for (int x = 0; x < text.length(); x++)
      {
         char c = text.charAt(x);
         
         switch (c)
         {
            case '&':  builder.append("&amp;");  break;
            case '<':  builder.append("&lt;");   break;
            case '>':  builder.append("&gt;");   break;
            case '"':  builder.append("&quot;"); break;
            case '\'': builder.append("&#39;");  break;
            default:   builder.append(c);
         }
      }
      
      return builder.toString();
   }
   
   /**
    * Maps a label to its access bit by case-insensitive search; unknown labels give 0 and so add
    * no permission.
    */
   private long getAccessValue(String permission)
   {
      for (int y = 0; y < securityNames.length; y++)
      {
         if (securityNames[y].equalsIgnoreCase(permission))
         {
            return SecurityName.securityAccessValue[y];
         }
      }

      return 0;
   }
   
   /**
    * Removes the first group whose name matches the "deleteUserGroup" parameter ignoring case, and
    * saves only when a group was removed.
    */
   private void deleteUserGroup()
   {
      String userGroupName = (String)parameters.get("deleteUserGroup");
      
      if (userGroupName != null && !userGroupName.isEmpty() && userGroups != null && !userGroups.isEmpty())
      {
         int count = this.userGroups.size();

         for (int x = 0; x < count; x++)
         {
            UserGroupInfo userGroupInfo = (UserGroupInfo)this.userGroups.get(x);
            
            if (userGroupInfo.groupName.equalsIgnoreCase(userGroupName))
            {
               // The break right after the removal matters, because count still holds the old size
               // and the loop would otherwise read past the shortened list.
               userGroups.remove(userGroupInfo);
               core.updateUserGroups(userGroups);
               break;
            }
         }
      }
   }

}
