/*
 * Holds one order as shown on a display or ticket and converts it to and from XML text. The order
 * has header fields, a list of DisplayItem lines and optional timestamps. The String constructor
 * pulls each tag out with Utility, builds a DisplayItem from every Item inside Items and turns
 * positive millisecond values into Timestamps. toXml builds the items first and then writes the
 * same header tags back, leaving out any timestamp that is null. The two setters change server and
 * user group after construction.
 */
package QuasaLix;

import MilaRa.Utility;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

public class DisplayOrder implements Serializable
{
	
  public long number;  				 
  public String name;					 			
  public String request;				
  public String customerPhone;
  public String table;
  public String server;
  public String userGroup;
  public boolean carryOutOrder;
  public boolean fireOrder;
  public boolean delivery;
  public int guestCount;
  public String till;
  public boolean reprint;
  public Timestamp created;
 
  public String processStatus;
  
  public Timestamp dateRequested;
  public Timestamp dateCompleted;
  public int ticketNumber;
  public String currentCourse;
  /**
   * Raw list; the XML constructor and toXml treat every entry as a DisplayItem, so any other type
   * put here makes toXml fail on the cast.
   */
  public ArrayList items;
  
  /**
   * Leaves number, items and the text fields at their Java defaults, so items is null until it is
   * set, and toXml cannot be called before then because it calls size on it.
   */
  public DisplayOrder()
  {
	  this.fireOrder = false;
	  this.delivery = false;
	  this.reprint = false;
	  this.created = null;
	  this.processStatus = "";
	  this.dateCompleted = null;
	  this.dateRequested = null;
  }
  
  /**
   * The list is stored as passed, not copied, so later changes the caller makes to it show up in
   * this order.
   */
  public DisplayOrder(long number, 
		              ArrayList items, 
		              String name, 
		              String request, 
		              boolean carryOut, 
		              int guestCount)
  {
	  this.fireOrder = false;
	  this.delivery = false;
	  this.reprint = false;
	  this.created = null;
	  this.processStatus = "";
	  this.dateCompleted = null;
	  this.dateRequested = null;
	 this.number = number;
	 this.items = items;
	 this.name = name;
	 this.request = request;
     this.carryOutOrder = carryOut;
     this.guestCount = guestCount;
  }
  
  public DisplayOrder(String xml)
  {
	 this.fireOrder = false;
	 this.delivery = false;
	 this.reprint = false;
	 this.created = null;
	 this.processStatus = "";
	 this.dateCompleted = null;
	 this.dateRequested = null;
     this.number = Utility.getLongElement("Number", xml);
	 this.name = Utility.getElement("Name", xml);
	 this.customerPhone = Utility.getElement("CustomerPhone", xml);
	 this.request = Utility.getElement("Request", xml);
	 this.table = Utility.getElement("Table", xml);
	 this.server = Utility.getElement("Server", xml);
	 this.userGroup = Utility.getElement("UserGroup", xml);
     this.carryOutOrder = Utility.getBooleanElement("CarryOut", xml);
     this.guestCount = Utility.getIntElement("GuestCount", xml);
     
     this.delivery = Utility.getBooleanElement("Delivery", xml);
     this.till = Utility.getElement("Till", xml);
     
	 // The Items element is taken out as one block and the Item elements are then listed only from
	 // inside that block.
	 items = new ArrayList();
	 String list = Utility.getElement("Items", xml);
	 Vector v = Utility.getElementList("Item", list);
	 int size = v.size();
	 for (int i = 0; i < size; i++)
     {
		String itemXml = (String)v.get(i);
		DisplayItem item = new DisplayItem(itemXml);
		items.add(item);
     }
	 // A timestamp is kept only when its value is above zero. A value of 0 or below leaves the
	 // field null, and toXml then omits the tag. For example, Created 1000 becomes a Timestamp one
	 // second after the epoch.
	 long c = Utility.getLongElement("Created", xml);
	 if (c > 0)
       this.created = new Timestamp(c);
	 this.processStatus = Utility.getElement("OrderProcessStatus", xml);
	 this.ticketNumber = Utility.getIntElement("TicketNumber", xml);
	 this.currentCourse = Utility.getElement("CurrentCourse", xml);
	 long dc = Utility.getLongElement("DateCompleted", xml);
	 if (dc > 0)
		 this.dateCompleted = new Timestamp(dc);
	 
	 long dr = Utility.getLongElement("DateRequested", xml);
	 if (dr > 0)
		 this.dateRequested = new Timestamp(dr);

  }
 
 public void setUserGroup(String userGroup)
 {
	 this.userGroup = userGroup;
 }
 
 public void setServer(String server)
 {
	 this.server = server;
 }
 
  public String toXml()
  {
	  StringBuilder sb = new StringBuilder();
	  // The item XML is built into its own buffer first, so it can be placed between the Items
	  // tags below.
	  int size = this.items.size();
	  for (int i = 0; i < size; i++)
      {
		 DisplayItem item = (DisplayItem)items.get(i);
		 sb.append(item.toXml());
      }
	  
	  // Field values are concatenated straight into the tags, so a null String field is written as
	  // the four letters null.
	  StringBuilder xml = new StringBuilder("<Order>\r\n");
	  xml.append("  <Number>" + this.number + "</Number>\r\n");
	  xml.append("  <Name>" + this.name + "</Name>\r\n");
	  xml.append("  <CustomerPhone>" + this.customerPhone + "</CustomerPhone>\r\n");
	  xml.append("  <Request>" + this.request + "</Request>\r\n");
	  xml.append("  <Table>" + this.table + "</Table>\r\n");
	  xml.append("  <Server>" + this.server + "</Server>\r\n");
	  xml.append("  <UserGroup>" + this.userGroup + "</UserGroup>\r\n");
	  xml.append("  <Till>" + this.till + "</Till>\r\n");
	  xml.append("  <CarryOut>" + this.carryOutOrder + "</CarryOut>\r\n");
	  xml.append("  <GuestCount>" + this.guestCount + "</GuestCount>\r\n");
	  xml.append("  <Items>" + sb.toString() + "</Items>\r\n");
	  xml.append("  <FireOrder>" + this.fireOrder + "</FireOrder>\r\n");
	  xml.append("  <Delivery>" + this.delivery + "</Delivery>\r\n");
	  if (this.created != null)
        xml.append("  <Created>" + created.getTime() + "</Created>\r\n");
	  xml.append("  <OrderProcessStatus>" + this.processStatus + "</OrderProcessStatus>\r\n");
	  xml.append("  <TicketNumber>" + this.ticketNumber + "</TicketNumber>\r\n");
	  xml.append("  <CurrentCourse>" + this.currentCourse + "</CurrentCourse>\r\n");
	  // The two dates follow the same rule as Created: they are written as epoch milliseconds, and
	  // only when they are set.
	  if (this.dateCompleted != null)
	     xml.append("<DateCompleted>" + this.dateCompleted.getTime() +
			           "</DateCompleted>\r\n");
      if (this.dateRequested != null)
	     xml.append("<DateRequested>" + this.dateRequested.getTime() +
			           "</DateRequested>\r\n");		

	  xml.append("</Order>\r\n");
	  
	  return xml.toString();
  }
}
