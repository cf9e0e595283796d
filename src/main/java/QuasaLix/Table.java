/*
 * Holds a table record with an id, name, room, type, x and y position and a turn count, plus an
 * updated flag. A record is built from JSON, from a <Table> XML fragment or from a name and type,
 * and is written back out as XML or JSON. equals and hashCode use only name and type, so two
 * tables with the same name and type but different rooms or positions count as one entry in
 * hash-based collections.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Table {
    public int id;			            //Table Id
    public String name;		            //Table Name
    public String room; //Room Name from POS
    public String type;		            //Table type
    /**
     * x and y start at 1 in all four constructors; the JSON and XML constructors then overwrite
     * them with the parsed values.
     */
    public int x;
    public int y;
    /**
     * turn starts at 0. It is read only from XML, not from JSON, although toJson writes it.
     */
    public int turn;

    public boolean updated;	            //true: POS updated the table. false: POS has not updated the table.

    public Table() {
        id = 0;
        name = "";
        room = "";
        type = "";
        this.x = 1;
        this.y = 1;
        this.turn = 0;
        updated = false;
    }

    /**
     * updated is never read from either format or written by either output, so it is false after
     * every constructor.
     */
    public Table(JSONString sJSON) {
        id = 0;
        name = "";
        room = "";
        type = "";
        this.x = 1;
        this.y = 1;
        this.turn = 0;
        updated = false;

        // Each field is fetched by parsing the full JSON text again. The keys X and Y are
        // uppercase while the others are lowercase, matching toJson, and turn keeps its default of
        // 0.
        this.id = Utility.getJSONInt(sJSON.toString(), "id");
        this.name = Utility.getJSONString(sJSON.toString(), "name");
        this.room = Utility.getJSONString(sJSON.toString(), "room");
        this.type = Utility.getJSONString(sJSON.toString(), "type");
        this.x = Utility.getJSONInt(sJSON.toString(), "X");
        this.y = Utility.getJSONInt(sJSON.toString(), "Y");
    }

    public Table(String sXML) {
        id = 0;
        name = "";
        room = "";
        type = "";
        this.x = 1;
        this.y = 1;
        this.turn = 0;
        updated = false;

        // id is not read from XML and toXml does not write it, so it stays 0 for tables built
        // here.
        this.name = Utility.getElement("Name", sXML);
        this.room = Utility.getElement("RoomName", sXML);
        this.type = Utility.getElement("Type", sXML);
        this.x = Utility.getIntElement("X", sXML);
        this.y = Utility.getIntElement("Y", sXML);
        this.turn = Utility.getIntElement("Turn", sXML);
    }

    /**
     * id keeps the int default of 0 here, as in the no-argument constructor.
     */
    public Table(String name, String type) {
        this.name = name;
        this.room = "";
        this.type = type;
        this.x = 1;
        this.y = 1;
        this.turn = 0;
        this.updated = false;
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer("<Table>");

        sb.append("<Name>" + this.name + "</Name>");
        sb.append("<RoomName>" + this.room + "</RoomName>");
        sb.append("<Type>" + this.type + "</Type>");
        sb.append("<X>" + this.x + "</X>");
        sb.append("<Y>" + this.y + "</Y>");
        sb.append("<Turn>" + this.turn + "</Turn>");

        sb.append("</Table>");

        return sb.toString();
    }

    /**
     * Tables are equal when their name and type match.
     */
    public boolean equals(Object obj) {
        // getClass is compared rather than using instanceof, so an instance of a subclass never
        // equals a plain Table.
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        // object must be Table at this point
        Table table = (Table) obj;
        return ((this.name.equals(table.name)) && (this.type.equals(table.type)));
    }

    /**
     * Consistent with equals: built from name and type only.
     */
    public int hashCode() {
        int result = (name == null) ? 0 : name.hashCode();
        return 31 * result + ((type == null) ? 0 : type.hashCode());
    }

    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", this.id);
            jObj.put("name", this.name);
            jObj.put("room", this.room);
            jObj.put("type", this.type);
            jObj.put("X", this.x);
            jObj.put("Y", this.y);
            jObj.put("turn", this.turn);
        } catch (JSONException ignored) { }
        return jObj;
    }
}
