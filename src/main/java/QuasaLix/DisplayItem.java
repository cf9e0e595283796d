/*
 * Describes one item line: code, description, quantity, flags, seat, free-text choices and a list
 * of DisplayRecipeItem records. It can be built empty, from XML, or from a code, description,
 * quantity and type, and is written back to XML with toXml. addChoice and toXml expect choices and
 * recipeItems to be lists, and only the XML and four-argument constructors create both.
 */
package QuasaLix;

import MilaRa.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class DisplayItem implements Serializable {
	public String itemCode;
	public String description;
	public String itemType;
	/**
	 * Holds raw choice strings, one per Choice element or per line passed to addChoice.
	 */
	public ArrayList choices;
	public float quantity;
	public boolean displayed;
	public boolean carryOut;
	public boolean isAppetizer;
	public String seat;
	public long key;
	public String userGroup;
	public String processStatus;
	public boolean doNotPrint;
	public String lineStatus;
	public boolean isChoice;
	public String courseName;
	public boolean displayOnRemote;
	public ArrayList recipeItems;

	/**
	 * Leaves choices null and never assigns recipeItems, so both must be set before addChoice or
	 * toXml is called.
	 */
	public DisplayItem() {
		itemCode = "";
		description = "";
		itemType = "";
		choices = null;
		quantity = 0;
		displayed = false;
		carryOut = false;
		isAppetizer = false;
		seat = "";
		key = 0;
		userGroup = "";
		processStatus = "";
		doNotPrint = false;
		lineStatus = "";
		isChoice = false;
		courseName = "";
		displayOnRemote = false;
	}

	/**
	 * Resets the defaults first, then reads each element by name. displayOnRemote is not in the
	 * XML, so it stays false. Choice fragments are kept as strings, and RecipeItem fragments
	 * become DisplayRecipeItem objects in document order.
	 */
	public DisplayItem(String xml) {
		itemCode = "";
		description = "";
		itemType = "";
		choices = null;
		quantity = 0;
		displayed = false;
		carryOut = false;
		isAppetizer = false;
		seat = "";
		key = 0;
		userGroup = "";
		processStatus = "";
		doNotPrint = false;
		lineStatus = "";
		isChoice = false;
		courseName = "";
		displayOnRemote = false;

		String choicesXml;
		Vector choicelist;
		String tmpXml;
		DisplayRecipeItem displayRecipeItem;
		int i, dataListSize;
		this.itemCode = Utility.getElement("Code",xml);
		this.description = Utility.getElement("Description",xml);
		this.itemType = Utility.getElement("ItemType",xml);
		this.quantity = (float)Utility.getDoubleElement("Quantity",xml);
		this.displayed = Utility.getBooleanElement("Displayed",xml);
		this.carryOut = Utility.getBooleanElement("CarryOut",xml);
		this.isAppetizer = Utility.getBooleanElement("IsAppetizer",xml);
		this.seat = Utility.getElement("Seat",xml);
		this.key = Utility.getLongElement("Key",xml);
		this.userGroup = Utility.getElement("UserGroup",xml);
		choicesXml = Utility.getElement("Choices",xml);
		choicelist = Utility.getElementList("Choice",choicesXml);
		// The fragments are copied into a new ArrayList, so choices is a list that addChoice can
		// extend.
		this.choices = new ArrayList();
		this.choices.addAll(choicelist);
		this.processStatus = Utility.getElement("ProcessStatus",xml);
		this.doNotPrint = Utility.getBooleanElement("DoNotPrint",xml);
		this.lineStatus = Utility.getElement("LineStatus",xml);
		this.isChoice = Utility.getBooleanElement("IsChoice",xml);
		this.courseName = Utility.getElement("CourseName",xml);
		choicesXml = Utility.getElement("RecipeItems",xml);
		choicelist = Utility.getElementList("RecipeItem",choicesXml);
		dataListSize = choicelist.size();
		this.recipeItems = new ArrayList();
		for (i = 0; i < dataListSize; i++) {     
			tmpXml = (String)choicelist.get(i);
			displayRecipeItem = new DisplayRecipeItem(tmpXml);
			this.recipeItems.add(displayRecipeItem);
		}
	}

	/**
	 * Sets the given code, description, quantity and type, and creates empty choices and
	 * recipeItems so that addChoice and toXml can run.
	 */
	public DisplayItem(String code, String desc, float quantity, String itemType) {
		this.choices = null;
		this.displayed = false;
		this.carryOut = false;
		this.isAppetizer = false;
		this.seat = "";
		this.key = 0;
		this.userGroup = "";
		this.processStatus = "";
		this.doNotPrint = false;
		this.lineStatus = "";
		this.isChoice = false;
		this.courseName = "";
		this.displayOnRemote = false;
		this.description = desc;
		this.itemType = itemType;
		this.itemCode = code;
		this.quantity = quantity;
		this.choices = new ArrayList();
		this.recipeItems = new ArrayList();
	}

	public void setCarryOut() {
		this.carryOut = true;
	}

	/**
	 * Splits text on CRLF and appends each piece as a choice. For example, "Rare\r\nNo salt" adds
	 * "Rare" and "No salt", and a trailing CRLF adds nothing more. A CRLF at position 0 is not
	 * treated as a break, so from that point the whole remainder becomes one choice.
	 */
	public void addChoice(String text) {
		int i;
		String tmpChoice = "";

		while (text.length() > 0) {
			i = text.indexOf("\r\n");
			if (i > 0) {
				tmpChoice = text.substring(0, i);
				i += 2;
				text = text.substring(i);
			}
			else {
				tmpChoice = text;
				text = "";
			}
			this.choices.add(tmpChoice);
		}
	}

	/**
	 * Recipe items are rendered first into a separate builder so they can be placed inside
	 * RecipeItems near the end. Values are inserted without escaping. Element names match what the
	 * XML constructor reads, but displayOnRemote is not written.
	 */
	public String toXml() {
		StringBuilder xml = new StringBuilder();
		int i, dataListSize;
		DisplayRecipeItem displayRecipeItem;
		dataListSize = this.recipeItems.size();
		for (i = 0; i < dataListSize; i++) {
			displayRecipeItem = (DisplayRecipeItem)this.recipeItems.get(i);
			xml.append(displayRecipeItem.toXml());
		}

		StringBuilder builder = new StringBuilder(); 
		builder.append("<Item>\r\n");
		builder.append("  <Code>" + this.itemCode + "</Code>\r\n");
		builder.append("  <Description>" + this.description + "</Description>\r\n");
		builder.append("  <ItemType>" + this.itemType + "</ItemType>\r\n");
		// quantity is a float, so a quantity of 2 is written as 2.0.
		builder.append("  <Quantity>" + this.quantity + "</Quantity>\r\n");
		builder.append("  <Displayed>" + this.displayed + "</Displayed>\r\n");
		builder.append("  <CarryOut>" + this.carryOut + "</CarryOut>\r\n");
		builder.append("  <IsAppetizer>" + this.isAppetizer + "</IsAppetizer>\r\n");
		builder.append("  <Seat>" + this.seat + "</Seat>\r\n");
		builder.append("  <Key>" + this.key + "</Key>\r\n");
		builder.append("  <UserGroup>" + this.userGroup + "</UserGroup>\r\n");

		StringBuilder choicesXml = new StringBuilder();
		// A null or empty list still produces an empty Choices element.
		if ((this.choices != null) && (!this.choices.isEmpty())) {
			dataListSize = this.choices.size();
			for (i = 0; i < dataListSize; i++) {
				choicesXml.append("    <Choice>" + (String)this.choices.get(i) + "</Choice>\r\n");
			}
		}
		builder.append("  <Choices>\r\n" + choicesXml + "  </Choices>\r\n");
		builder.append("<ProcessStatus>" + this.processStatus + "</ProcessStatus>\r\n");
		builder.append("<DoNotPrint>" + this.doNotPrint + "</DoNotPrint>\r\n");
		builder.append("<LineStatus>" + this.lineStatus + "</LineStatus>\r\n");
		builder.append("<IsChoice>" + this.isChoice + "</IsChoice>");
		builder.append("<CourseName>" + this.courseName + "</CourseName>");
		builder.append("<RecipeItems>" + xml + "</RecipeItems>\r\n");
		builder.append("</Item>\r\n");
		return builder.toString();
	}
}
