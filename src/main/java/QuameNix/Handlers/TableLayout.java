/*
 * Serves a password-protected page for arranging restaurant tables by room. handle decrypts and
 * checks the posted password, loads every table from the server core, builds a sorted list of
 * distinct room names, and picks the current room. It then applies at most one submit action.
 * "save" parses the posted tables text, stores it and replies with the bare result string instead
 * of the page. "newRoom", "deleteRoom" and "renameRoom" change the room list, and for delete and
 * rename also the tables, before the page is rendered. The fields rooms, tables and currentRoom
 * are set in handle and read by the helpers, so handle must run before any of them.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Table;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * TableLayout is the class which handles TableLayout web requests.
 */
public class TableLayout {
    /**
     * Collaborators and request data given to the constructor; one instance serves one request.
     */
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;

    /**
     * Distinct room names taken from the tables, plus any room added by "newRoom" during this
     * request.
     */
    ArrayList rooms = new ArrayList();
    /**
     * The full table list from the core; a table's position in it is the tableId written to the
     * page and read back on save.
     */
    POSDataContainer tables = null;
    String currentRoom = "";

    /**
     * Constructor.
     * @param webServer the web server.
     * @param core the server core.
     * @param socket the client socket.
     * @param path the directory path of the TableLayout.html file.
     * @param parameters parameters passed in the query string or post data.
     */
    public TableLayout(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    public void handle() {
        String password = (String)parameters.get("password");
        // The password arrives encrypted; it is re-encrypted into the page at the end so the next
        // request can send it again.
        password = webServer.decryptData(password);
        if (webServer.validPassword(password)) {
            tables = core.getAllTables();

            if (tables != null && ! tables.isEmpty()) {
                // Rebuilt on every request; contains uses exact, case-sensitive matching and the
                // sort uses natural String order, so tables in "Patio", "Bar", "Patio" give
                // ["Bar", "Patio"].
                rooms = new ArrayList();
                int size = tables.size();
                for (int i = 0; i < size; i++) {
                    Table table = (Table)tables.get(i);
                    if (! rooms.contains(table.room)) {
                        rooms.add(table.room);
                    }
                }
                Collections.sort(rooms);
            }

            currentRoom = (String)parameters.get("roomName");
            // A missing or empty roomName falls back to the first sorted room, or to "" when there
            // are no tables.
            if (currentRoom == null || currentRoom.isEmpty()) {
                currentRoom = "";
                if (rooms != null && ! rooms.isEmpty()) {
                    currentRoom = (String)rooms.get(0);
                }
            }

            String submitValue = (String)parameters.get("submitAction");
            if (submitValue != null && ! submitValue.isEmpty()) {
                // Save answers with the error string, which is always "" here, and returns before
                // any page is built.
                if (submitValue.equals("save")) {
                    System.out.println("saveData");
                    String errorMessage = saveTableLayout();
                    webServer.sendResponse(socket, errorMessage);
                    return;
                } else if (submitValue.equals("newRoom")) {
                    String newRoomName = (String)parameters.get("newRoomName");
                    if (newRoomName != null && ! newRoomName.isEmpty()) {
                        // The core does not store the new room here; rooms are rebuilt from the
                        // tables on each request, so the name lasts only once tables saved in it
                        // exist.
                        rooms.add(newRoomName);
                        currentRoom = newRoomName;
                    }
                } else if (submitValue.equals("deleteRoom")) {
                    // Removes the room name, drops every table whose room matches it ignoring
                    // case, saves the tables, then falls back to the first remaining room.
                    rooms.remove(currentRoom);
                    deleteRoomTables(currentRoom);
                    core.updateTables(tables);
                    currentRoom = "";
                    if (rooms != null && ! rooms.isEmpty()) {
                        currentRoom = (String)rooms.get(0);
                    }
                } else if (submitValue.equals("renameRoom")) {
                    String newRoomName = (String)parameters.get("renameRoomName");
                    if (newRoomName != null && ! newRoomName.isEmpty()) {
                        // The new name is appended, not sorted, until the next request rebuilds
                        // the list.
                        rooms.remove(currentRoom);
                        rooms.add(newRoomName);
                        // Must run while currentRoom still holds the old name, because
                        // renameTableRoomName matches tables against it.
                        renameTableRoomName(newRoomName);
                        core.updateTables(tables);
                        currentRoom = newRoomName;
                    }
                }
            }

            String html = getTableLayoutHtml();
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
            html = Utility.replaceDataTag(html, "ErrorMessage", "");
            webServer.sendResponse(socket, html);
        } else {
            webServer.sendInvalidLoginPage(socket);
        }
    }

    /**
     * This method retrieves the TableLayout page and inserts the tables and rooms of the current room
     * @return a String containing the TableLayout page.
     */
    private String getTableLayoutHtml() {
        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        // The current room is HTML-escaped before going into the page as previousRoom.
        html = Utility.replaceDataTag(html, "previousRoom", escapeHtml(currentRoom));

        // Tables
        StringBuilder tablesSb = new StringBuilder();
        StringBuilder selectSb;
        String tableBlock = Utility.getDataBlockContents("TableBlock", html);
        // When tables is null, both loops are skipped and the roomOptions tag is left in the page
        // as it is.
        if (tables != null) {
            int size = tables.size();
            int count = 0;
            // Emits one block per table in the current room, matched ignoring case, separated by
            // commas; with tables Bar, Patio, Bar at indexes 0 to 2 and currentRoom "bar", blocks
            // with ids 0 and 2 are written.
            for (int i = 0; i < size; i++) {
                Table table = (Table)tables.get(i);

                if (table.room.equalsIgnoreCase(currentRoom)) {
                    if (count > 0) tablesSb.append(",");

                    String tempHtml = Utility.replaceDataTag(tableBlock, "tableId", "" + i);
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableRoom", "" + table.room);
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableName", "" + table.name);
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableType", "" + table.type);
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableX", "" + table.x);
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableY", "" + table.y);
                    // saveTableLayout acts only on posted entries whose updated value is "true".
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableDeleted", "false");
                    tempHtml = Utility.replaceDataTag(tempHtml, "tableUpdated", "false");
                    tablesSb.append(tempHtml);
                    count++;
                }
            }

            selectSb = new StringBuilder();
            size = rooms.size();
            for (int i = 0; i < size; i++) {
                String room = (String)rooms.get(i);
                selectSb.append("<option value='");
                selectSb.append(escapeHtml(room));
                if (room.equalsIgnoreCase(currentRoom)) {
                    selectSb.append("' selected>");
                } else {
                    selectSb.append("'>");
                }
                selectSb.append(escapeHtml(room));
                selectSb.append("</option>");
            }
            // A final option with the value "newRoom" is added, its label taken from the core's
            // getLiteral.
            selectSb.append("<option value=\"newRoom\">- " + core.getLiteral("Add a New Room") + " -</option>");
            html = Utility.replaceDataTag(html, "roomOptions", selectSb.toString());
        }
        html = Utility.replaceBlock(html, "TableBlock", tablesSb.toString());

        return html;
    }

    /**
     * This method uses the posted tables data to save the table layout.
     * @return an error message if an error occurs.
     */
    private String saveTableLayout() {
        ArrayList tableObjects = new ArrayList();
        String tablesString = (String)parameters.get("tables");

        if (tablesString != null) {
            tableObjects = getTableObjects(tablesString);
        }

        if (tableObjects != null && ! tableObjects.isEmpty() && tables != null) {
            boolean needsUpdated = false;
            int size = tableObjects.size();
            // Posted entries are handled from last to first.
            for (int i = size-1; i >= 0; i--) {
                RoomTable roomTable = (RoomTable)tableObjects.get(i);
                if (roomTable.updated.equalsIgnoreCase("true")) {
                    needsUpdated = true;
                    // Integer.valueOf throws NumberFormatException for a non-numeric id, x or y,
                    // including the default "" id, and that exception leaves this method.
                    int id = Integer.valueOf(roomTable.id);
                    if (roomTable.deleted.equalsIgnoreCase("true")) {
                        // The posted id is used directly as an index into the full tables list.
                        Table table = (Table)tables.get(id);
                        if (table != null) {
                            tables.remove(table);
                        }
                    } else {
                        Table table = new Table();
                        table.room = roomTable.room;
                        table.name = roomTable.name;
                        table.type = roomTable.type;
                        table.x = Integer.valueOf(roomTable.x);
                        table.y = Integer.valueOf(roomTable.y);
                        table.updated = true;

                        // contains relies on Table's equality; if it finds a match, the entry at
                        // the posted id is replaced, otherwise the table is appended.
                        if (tables.contains(table)) {
                            tables.set(id, table);
                        } else {
                            tables.add(table);
                        }
                    }
                }
            }
            // The core is updated only if at least one posted entry was marked updated.
            if (needsUpdated) {
                core.updateTables(tables);
            }
        }

        return "";
    }

    /**
     * This method splits the tables String data into separate table objects.
     * @param tablesString a String containing all of the tables data.
     * @return an ArrayList containing RoomTable objects.
     */
    private ArrayList getTableObjects(String tablesString) {
        // Each {...} chunk becomes one RoomTable; keys are matched ignoring case, unknown keys and
        // pairs without a colon are ignored, and missing keys keep their defaults.
        ArrayList tables = new ArrayList();
        ArrayList tablesList = getTableObjsList(tablesString);
        if (tablesList != null) {
            int size = tablesList.size();
            for (int i = 0; i < size; i++) {
                RoomTable roomTable = new RoomTable();
                // Quotes are stripped and the chunk is split on commas, so
                // {"id":"3","x":"120","updated":"true"} gives id "3", x "120" and updated "true".
                String[] tableObjects = ((String)tablesList.get(i)).replaceAll("\"", "").split(",");
                for (int j = 0; j < tableObjects.length; j++) {
                    // The limit of 2 splits at the first colon only, so a value may itself contain
                    // colons.
                    String[] tableData = tableObjects[j].split(":", 2);
                    if (tableData.length > 1) {
                        if (tableData[0].equalsIgnoreCase("id")) {
                            roomTable.id = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("room")) {
                            roomTable.room = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("name")) {
                            roomTable.name = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("type")) {
                            roomTable.type = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("x")) {
                            roomTable.x = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("y")) {
                            roomTable.y = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("deleted")) {
                            roomTable.deleted = tableData[1];
                        } else if (tableData[0].equalsIgnoreCase("updated")) {
                            roomTable.updated = tableData[1];
                        }
                    }
                }
                tables.add(roomTable);
            }
        }
        return tables;
    }

    /**
     * Returns "" for null and replaces the five HTML special characters, so "Bob's & Co" becomes
     * "Bob&#39;s &amp; Co".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    /**
     * Collects the text between each "{" and the next "}" after it; "[{a},{b}]" gives ["a", "b"],
     * and "{}" gives an empty string.
     */
    private ArrayList getTableObjsList(String tablesString) {
        ArrayList tableObjs = new ArrayList();
        String tableString;
        boolean done = false;
        int startIndex = 0;
        int endIndex = 0;
        while (! done) {
            startIndex = tablesString.indexOf("{", endIndex);
            endIndex = tablesString.indexOf("}", startIndex);

            // The scan ends when no further "{" exists, since startIndex is then -1, or when no
            // "}" follows it.
            if (endIndex > startIndex && startIndex >= 0) {
                tableString = tablesString.substring(startIndex+1, endIndex);
                tableObjs.add(tableString);
            } else {
                done = true;
            }
        }
        return tableObjs;
    }

    /**
     * Needs tables to be loaded; it walks backwards so that removing an index does not shift
     * entries not yet checked.
     */
    public void deleteRoomTables(String room) {
        for (int i = tables.size() - 1; i >= 0; i--) {
            Table table = (Table)tables.get(i);
            if (room.equalsIgnoreCase(table.room)) {
                tables.remove(i);
            }
        }
    }

    /**
     * Moves every table in currentRoom, matched ignoring case, to the new name and marks it
     * updated.
     */
    private void renameTableRoomName(String newRoomName) {
        int size = tables.size();
        for (int i = 0; i < size; i++) {
            Table table = (Table)tables.get(i);
            if (currentRoom.equalsIgnoreCase(table.room)) {
                table.room = newRoomName;
                table.updated = true;
            }
        }
    }

    /**
     * One posted table, with every field kept as a string.
     */
    private class RoomTable {
        public String id;
        public String room;
        public String name;
        public String type;
        public String x;
        public String y;
        public String deleted;
        public String updated;

        RoomTable() {
            id = "";
            room = "";
            name = "";
            type = "";
            // Defaults mean a missing key never leaves a field null: the position falls back to
            // 1,1 and an entry counts as neither deleted nor updated.
            x = "1";
            y = "1";
            deleted = "false";
            updated = "false";
        }
    }
}
