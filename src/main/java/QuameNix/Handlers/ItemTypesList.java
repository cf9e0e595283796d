package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

public class ItemTypesList {
    /**
     * This starts null and is loaded from core when no submit button was pressed, or by an edit
     * that finds it still null. Edits change only this in-memory list.
     */
    POSDataContainer itemTypes = null;
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    public ItemTypesList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer  = webServer;
        this.core       = core;
        this.socket     = socket;
        this.path       = path;
        this.parameters = parameters;
    }

    public void handle() {
        String errorMessage = "";
        String password = (String) parameters.get("password");
        // The password arrives encrypted. It is decrypted here to check it and then encrypted
        // again into the page so the next post carries it.
        String decryptedPassword = webServer.decryptData(password);

        // see if field match the password
        if (webServer.validPassword(decryptedPassword)) {
            // login is valid

            // get additional data we may need
            String nextPage = (String) parameters.get("nextPage");
            String done = (String) parameters.get("done");
            String submitAction = (String) parameters.get("submitAction");         // get submit button action id

            // When "done" is present, nothing is sent on this socket.
            if (done == null) {
                // we need to handle this form
                if (submitAction != null) {
                    // submit button clicked. Find out which one
                    if (submitAction.equalsIgnoreCase("editMessage")) {
                        // user clicked EDIT button to edit or add an item type
                        errorMessage = editMessage(parameters);

                    } else if (submitAction.equalsIgnoreCase("deleteMessage")) {
                        // user clicked REMOVE button to remove an item type
                        errorMessage = deleteMessage(parameters);

                    }

                } else {
                    // no submit button clicked

                    // so reset objects and lists
                    itemTypes = core.getAllItemTypes();
                }

                // prepare the web page
                // replace password tag with the real password value
                String displayHtml = Utility.replaceDataTag(getItemTypeHtml(), "Password", webServer.encryptData(decryptedPassword));

                // replace any error messages
                displayHtml = Utility.replaceDataTag(displayHtml, "ErrorMessage", errorMessage);

                webServer.sendResponse(socket, displayHtml);

            }

        } else {
            webServer.sendInvalidLoginPage(socket);

        }

    }

    // populate item types page
    private String getItemTypeHtml() {
        String outputHtml;
        StringBuilder workingHtml = new StringBuilder();

        // get item types html
        outputHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

        // get the Item Type block
        String itemType = Utility.getDataBlockContents("ItemTypeBlock", outputHtml);

        int size;
        int i;
        int itemNumber;
        ItemType type;

        // populate item type list table
        if (itemTypes != null && !itemTypes.isEmpty()) {
            // there are item types to display

            size = itemTypes.size();    // get number of item types
            itemNumber = 0;             // set row counter to 0

            for (i = 0; i < size; i++) {
                // get next item type
                type = (ItemType) itemTypes.get(i);

                // Null entries and names that are blank after trimming are not listed, but they
                // still advance i.
                if (type != null && !type.itemType.trim().isEmpty()) {
                    // add this item type to the string builder
                    workingHtml.append(Utility.replaceDataTag(Utility.replaceDataTag(Utility.replaceDataTag(Utility.replaceDataTag(itemType, "itemTypeRowId", "itemTypeRow" + itemNumber), "itemTypeRow", "" + i), "itemTypeId", "itemType" + itemNumber), "itemType", escapeHtml(type.itemType)));
                    itemNumber++;
                }
            }
        }

        // replace the itemType block with the list
        itemType = workingHtml.toString();
        // With no listable item types, the block becomes empty and the table has no rows.
        outputHtml = Utility.replaceBlock(outputHtml, "ItemTypeBlock", itemType);

        return outputHtml;
    }

    // encode plain text for placement in html content or attribute values
    private static String escapeHtml(String text) {
        // Quotes and apostrophes are encoded too, so the result also fits attribute values in
        // either quote style. The buffer grows past the initial length when entities are added.
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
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

    // Method to edit an existing item type or add a new one
    private String editMessage(Hashtable parameters) {
        String rowNumber = (String) parameters.get("selectedRow");
        String itemTypeText = (String) parameters.get("editItemType");

        if (itemTypeText != null && !itemTypeText.isEmpty()) {
            // item type text must be provided

            if (itemTypes == null) {
                // no list yet, so load it, or create an empty one
                itemTypes = core.getAllItemTypes();
                if (itemTypes == null) {
                    itemTypes = new POSDataContainer();
                }

            }

            if (itemTypes != null) {
                // item type list is defined

                if (rowNumber != null && !rowNumber.isEmpty()) {
                    // row number is provided so edit this item type
                    int i = Integer.valueOf(rowNumber);

                    // The row must be a valid container index. A non-numeric row makes
                    // Integer.valueOf throw NumberFormatException, which is not caught here.
                    if (i < 0 || i >= itemTypes.size()) {
                        return "Selected Item Type does not exist.";
                    }

                    // edit existing item type
                    ((ItemType) itemTypes.get(i)).itemType = itemTypeText;

                } else {
                    // row number is not provided so add this as a new item type
                    ItemType newItemType = new ItemType(itemTypeText, false);
                    itemTypes.add(newItemType);

                }

            }

        } else {
            // item type text is invalid
            return "Item Type must be defined.";

        }

        // An empty string means no error, and it fills the ErrorMessage tag.
        return "";
    }

    // Delete action; currently removes nothing.
    private String deleteMessage(Hashtable parameters) {
        String rowNumber = (String) parameters.get("selectedRow");

        return "";
    }

}
