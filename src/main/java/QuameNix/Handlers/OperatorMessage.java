/*
 * Runs an admin page for operator messages, which are kept one per item type. handle decrypts and
 * checks the password, applies an optional edit or delete action, reloads the data, renders the
 * template and writes the password back into the page in encrypted form. getMessages fills three
 * shared lists: itemTypes, messageItemTypes and messages. The last two are index-aligned, and the
 * row numbers and offsets that the form sends back are indexes into these lists. Because of that,
 * getMessages must run before editMessage or deleteMessage. Changes are stored through
 * core.saveOperatorMessage and core.setOperatorMessagesList.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

public class OperatorMessage 
{
 ZenveRelWebServerNew webServer = null;
 ServerCore core = null;
 Socket socket = null;
 String path = "";
 Hashtable parameters = null;
 POSDataContainer itemTypes = null;
 POSDataContainer messageItemTypes = null;
 POSDataContainer messages = null;
 
 public OperatorMessage(ZenveRelWebServerNew server, ServerCore sc, Socket s, String p, Hashtable params)
 {
  webServer = server;
   core = sc;
   socket = s;
   path = p;
   parameters = params;
 }
 
 public void handle()
 {
  String html;
  String errorMessage = "";
  String s = (String)parameters.get("password");
  String password = webServer.decryptData(s);
  if (webServer.validPassword(password))
  {
   s = (String)parameters.get("submitAction");
   if (s != null)
   {
    // The lists are loaded before the action so that the selectedRow and itemTypeSelected indexes
    // resolve against current data; both action methods read messageItemTypes and itemTypes by
    // index.
    getMessages();
    if (s.equalsIgnoreCase("editMessage"))
    {
     errorMessage = editMessage(parameters);
    } else
    if (s.equalsIgnoreCase("deleteMessage"))
    {
     errorMessage = deleteMessage(parameters);
    }
   }
   // The lists are reloaded only on success, or when no action was sent, so that the page shows
   // what was stored. On error the action returns before changing anything, so the lists loaded
   // above are still accurate.
   if (errorMessage.isEmpty())
   {
    getMessages();
   }
   html = getOperatorMessageHtml();
   // The password goes back into the page in encrypted form so the next request can carry it
   // again.
   s = webServer.encryptData(password);
   html = Utility.replaceDataTag(html, "Password", s);
   html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
   webServer.sendResponse(socket, html);
  } else
  {
   webServer.sendInvalidLoginPage(socket);
  }
 }
 
 private String getOperatorMessageHtml()
 {
  int i, count, itemTypeOffset;
  String itemType, message;
  String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
  StringBuilder messageBlock = new StringBuilder();
  String block = Utility.getDataBlockContents("MessageBlock", html);
  if (messages != null && !messages.isEmpty())
  {
   count = messages.size();
   for (i = 0; i < count; i++)
   {
    message = (String)messages.get(i);
    if (message != null)
    {
     // Element ids take the list index as a suffix; for index 2 they are operatorMessage2,
     // itemType2 and typeOffset2. editMessage and deleteMessage treat selectedRow as this same
     // index.
     String tmp = Utility.replaceDataTag(block, "operatorMessageId", ("operatorMessage" + i));
     tmp = Utility.replaceDataTag(tmp, "operatorMessage", escapeHtml(message));
     itemType = (String)messageItemTypes.get(i);
     tmp = Utility.replaceDataTag(tmp, "itemTypeId", ("itemType" + i));
     tmp = Utility.replaceDataTag(tmp, "itemType", escapeHtml(itemType));
     // This is the row's position in itemTypes, the checkbox list rendered below, or -1 when the
     // message's type is no longer among the non-blank item types.
     itemTypeOffset = getItemTypeOffset(itemType);
     tmp = Utility.replaceDataTag(tmp, "typeOffsetId", ("typeOffset" + i));
     tmp = Utility.replaceDataTag(tmp, "typeOffset", ("" + itemTypeOffset));
    
     messageBlock.append(tmp);
    }
   }
  }

  StringBuilder itemTypeBlock = new StringBuilder();
  block = Utility.getDataBlockContents("ItemTypeBlock", html);
  if (itemTypes != null && !itemTypes.isEmpty())
  {
   count = itemTypes.size();
   for (i = 0; i < count; i++)
   {
    ItemType iType = (ItemType)itemTypes.get(i);
  
    // The checkbox suffix i matches the offset that editMessage later reads from itemTypeSelected.
    String tmp = Utility.replaceDataTag(block, "editItemTypeId", ("editItemType" + i));
    tmp = Utility.replaceDataTag(tmp, "editItemType", escapeHtml(iType.itemType));
    tmp = Utility.replaceDataTag(tmp, "checkBoxId", ("checkBoxId" + i));
  
    itemTypeBlock.append(tmp);
   }
  }
  
  html = Utility.replaceBlock(html, "MessageBlock", messageBlock.toString());
  html = Utility.replaceBlock(html, "ItemTypeBlock", itemTypeBlock.toString());
  
  return html;
 }
 
 /**
  * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
  * &quot;c&quot;; null becomes "".
  */
 private static String escapeHtml(String text)
 {
  if (text == null)
  {
   return "";
  }
  StringBuilder sb = new StringBuilder(text.length());
  for (int i = 0; i < text.length(); i++)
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
 
 /**
  * Returns an error literal before changing anything if the message is blank or no item type is
  * selected, and "" otherwise. An absent or empty selectedRow stands for a new message whose
  * current type is "".
  */
 private String editMessage(Hashtable h)
 {
  String errorMessage = "";
  
  String operatorMessage = (String)h.get("editOperatorMessage");
  if (operatorMessage == null || operatorMessage.isEmpty())
  {
   return core.getLiteral("Operator Message is blank, please define a message.");
  }
  String itemType = "";
  String s = (String)h.get("selectedRow");
  if (s == null || s.isEmpty())
  {
   itemType = "";
  } else
  {
   // A non-numeric selectedRow throws NumberFormatException.
   int row = Integer.valueOf(s).intValue();
   itemType = (String)messageItemTypes.get(row);
  }
  
  s = (String)h.get("itemTypeSelected");
  if (s == null || s.isEmpty())
  {
   return core.getLiteral("Message Item Type not selected.");
  } else
  {
   int offset = Integer.valueOf(s).intValue();
   ItemType iType = (ItemType)itemTypes.get(offset);
   // getMessages drops item types with blank names, so "" from a new message never matches here,
   // and new messages always take the else branch.
   if (iType.itemType.equals(itemType))
   {
    core.saveOperatorMessage(itemType, operatorMessage);
   } else
   {
    // item type changed: clear the old entry and store the message under the new type
    core.saveOperatorMessage(itemType, "");
    messageItemTypes.remove(itemType);
    core.saveOperatorMessage(iType.itemType, operatorMessage);
    // The contains check keeps the list free of duplicates when the target type already has a
    // message; that message has just been overwritten by the save above.
    if (!messageItemTypes.contains(iType.itemType))
    {
     messageItemTypes.add(iType.itemType);
    }
    core.setOperatorMessagesList(messageItemTypes);
   }
  }
  
  return errorMessage;
 }

 /**
  * Clears the stored message for the selected row's type and removes that type from the stored
  * list. It always returns "", and selectedRow must be a numeric row index.
  */
 private String deleteMessage(Hashtable h)
 {
  String message = "";
  String itemType = "";
  String s = (String)h.get("selectedRow");
  int row = Integer.valueOf(s).intValue();
  itemType = (String)messageItemTypes.get(row);
  core.saveOperatorMessage(itemType, "");
  messageItemTypes.remove(itemType);
  core.setOperatorMessagesList(messageItemTypes);
  return message;
 }
 
 /**
  * Linear search that returns the first matching index, or -1 if there is no match or itemTypes is
  * null.
  */
 private int getItemTypeOffset(String itemType)
 {
  if (itemTypes != null)
  {
   int count = itemTypes.size();
   for (int i = 0; i < count; i++)
   {
    ItemType type = (ItemType)itemTypes.get(i);
    if (type.itemType.equals(itemType))
    {
     return i;
    }
   }
  }
  return -1;
 }
 
 private void getMessages()
 {
  int i, count;
  if (messages == null)
  {
   messages = new POSDataContainer();
  } else
  {
   messages.clear();
  }

  itemTypes = core.getAllItemTypes();
  if (itemTypes != null)
  {
   // drop item types with blank names
   for (i = itemTypes.size() - 1; i >= 0; i--)
   {
    ItemType iType = (ItemType)itemTypes.get(i);
    if (iType.itemType.trim().isEmpty())
    {
     itemTypes.remove(iType);
    }
   }
  }
  
  messageItemTypes = core.getOperatorMessagesList();
  if (messageItemTypes != null)
  {
   count = messageItemTypes.size();
   for (i = 0; i < count; i++)
   {
    String itemType = (String)messageItemTypes.get(i);
    String message = null;
    if (itemType != null)
    {
     message = core.getOperatorMessage(itemType);
    }
    // A null is kept in place so messages stays index-aligned with messageItemTypes; the page
    // skips such rows.
    messages.add(message);
   }
  }
 }
}
