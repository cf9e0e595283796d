package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

/**
 * SnapEbt is the class which handles SnapEbt web requests.
 */
public class SnapEbt {
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    POSDataContainer itemTypes = null;
    POSDataContainer snapTypes = null;

    /**
     * Constructor.
     * @param webServer the web server.
     * @param core the server core.
     * @param socket the client socket.
     * @param path the directory path of the SnapEbt.html file.
     * @param parameters parameters passed in the query string or post data.
     */
    public SnapEbt(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle() {
        String password = (String)parameters.get("password");
        password = webServer.decryptData(password);
        if (webServer.validPassword(password)) {
            itemTypes = core.getAllItemTypes();
            snapTypes = core.getFoodStampTypes();

            String errorMessage = "";
            String exitPage = "false";
            String save = (String)parameters.get("save");

            if (save != null) {
                errorMessage = saveSnapEbt(parameters);
                if (errorMessage.isEmpty()) {
                    exitPage = "true";
                }
            }

            String html = getSnapEbtHtml();
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
            html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
            html = Utility.replaceDataTag(html, "exitPage", exitPage);

            webServer.sendResponse(socket, html);
        } else {
            webServer.sendInvalidLoginPage(socket);
        }
    }

    /**
     * This method retrieves the SnapEbt page and inserts the item type information
     * @return a String containing the SnapEbt page.
     */
    private String getSnapEbtHtml() {
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator+ "ZenveRelHtml" + path);
        ItemType itemType;

        // ItemTypes
        StringBuilder itemTypesSb = new StringBuilder();
        String itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);
        if (itemTypes != null && ! itemTypes.isEmpty()) {
            int size = itemTypes.size();
            for (int i = 0; i < size; i++) {
                itemType = (ItemType)itemTypes.get(i);
                if (itemType != null && ! itemType.itemType.trim().isEmpty()) {
                    String tempHtml = Utility.replaceDataTag(itemTypeBlock, "itemType", itemType.itemType);
                    tempHtml = Utility.replaceDataTag(tempHtml, "typeCheckBox", "typeCheckBox" + i);

                    if (snapTypes.indexOf(itemType.itemType) == -1) {
                        tempHtml = Utility.replaceDataTag(tempHtml, "typeChecked", "");
                    } else {
                        tempHtml = Utility.replaceDataTag(tempHtml, "typeChecked", "checked");
                    }
                    itemTypesSb.append(tempHtml);
                }
            }
        }
        html = Utility.replaceBlock(html, "ItemTypeBlock", itemTypesSb.toString());

        return html;
    }

    /**
     * This method uses the source data to save the SnapEbt settings.
     * @param source POST or Query string source data.
     * @return an error message if an error occurs.
     */
    private String saveSnapEbt(Hashtable source) {
        String errorMessage = "";
        String value;

        snapTypes.clear();
        if (itemTypes != null && !itemTypes.isEmpty()) {
            int size = itemTypes.size();
            for (int i = 0; i < size; i++) {
                value = (String) source.get("typeCheckBox" + i);
                if (value != null && value.equalsIgnoreCase("on")) {
                    ItemType itemType = (ItemType) itemTypes.get(i);
                    snapTypes.add(itemType.itemType);
                }
            }
        }
        core.updateFoodStampTypes(snapTypes);

        return errorMessage;
    }
}
