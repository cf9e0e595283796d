/*
 * Records one field change on some object: the object's type and id, who changed it, when, which
 * field, and the old and new text. The String constructor reads the same tags toXml writes. The
 * time is stored as the millisecond count from Timestamp.getTime. Text is neither escaped nor
 * decoded.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class DataChange {

public String objectType = "";
public java.sql.Timestamp dateChanged = null;
public String changedBy = "";
public String fieldChanged = "";
public String changedFrom = "";
public String changedTo = "";
public String objectId = "";

public DataChange() {
}

public DataChange(String xml) {
        objectType = Utility.getElement("ObjectType", xml);
        // A Timestamp is always created, so dateChanged is never null after this constructor; a
        // value of 0 gives the epoch itself.
        dateChanged = new java.sql.Timestamp(Utility.getLongElement("DateChanged", xml));
        changedBy = Utility.getElement("ChangedBy", xml);
        fieldChanged = Utility.getElement("FieldChanged", xml);
        changedFrom = Utility.getElement("ChangedFrom", xml);
        changedTo = Utility.getElement("ChangedTo", xml);
        objectId = Utility.getElement("ObjectId", xml);
}

public String toXml() {
        StringBuffer buffer = new StringBuffer("<DataChange>");
        buffer.append("<ObjectType>" + objectType + "</ObjectType>");
        // getTime is called on dateChanged, so it must be set before toXml; the no-argument
        // constructor leaves it null, and toXml then throws NullPointerException.
        buffer.append("<DateChanged>" + dateChanged.getTime() + "</DateChanged>");
        buffer.append("<ChangedBy>" + changedBy + "</ChangedBy>");
        buffer.append("<FieldChanged>" + fieldChanged + "</FieldChanged>");
        buffer.append("<ChangedFrom>" + changedFrom + "</ChangedFrom>");
        buffer.append("<ChangedTo>" + changedTo + "</ChangedTo>");
        buffer.append("<ObjectId>" + objectId + "</ObjectId>");
        buffer.append("</DataChange>");
        return buffer.toString();
        }
      }
