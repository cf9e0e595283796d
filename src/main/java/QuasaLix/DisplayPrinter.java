/*
 * Describes one output device for orders, such as a printer, label printer or monitor. It holds
 * the device's address, page width, the item types and tills it serves, and a group exclusion
 * string. It can be built from bare defaults, from XML tags or from JSON text, and written back
 * out as XML or as a JSONObject. The item-type and till lists can be null depending on the
 * constructor and the input; toXml checks for that and toJson does not.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPrinter 
{
	public String name;
	public String address;
	/**
	 * The default of 600 holds only for the no-arg and name constructors; the XML and JSON
	 * constructors overwrite it with the parsed value.
	 */
	public int    pageWidth = 600;
	/**
	 * Raw lists whose entries are cast to String when written to XML.
	 */
	public ArrayList itemTypes;
	public ArrayList tills;
	public String templateName;
	public boolean isMonitor;
	public boolean isLabelPrinter;
	public String excludeGroup  = null;
	public boolean printLabelsForAllTypes;
	public boolean includeRecipeItems = false;
	
	public DisplayPrinter()
	{
        this.itemTypes = new ArrayList();
        this.tills     = new ArrayList();
	}
	
	/**
	 * Only itemTypes is created here; tills stays null, so toJson cannot run until tills is set.
	 */
	public DisplayPrinter(String name)
	{
		this.name = name;
		this.itemTypes = new ArrayList();
	}
	
	/**
	 * Each list is created only when at least one ItemType or TillName tag is found; with none, it
	 * stays null.
	 */
	public DisplayPrinter(String xml, boolean past4)
	{
		this.name = Utility.getElement("DisplayName", xml);
		this.address = Utility.getElement("DisplayAddress", xml);
		this.isMonitor = Utility.getBooleanElement("IsMonitor", xml);
		this.isLabelPrinter = Utility.getBooleanElement("IsLabelPrinter", xml);
		this.excludeGroup = Utility.getElement("ExcludeGroup", xml);
		this.templateName = Utility.getElement("TemplateName", xml);
		this.pageWidth = Utility.getIntElement("PageWidth", xml);
		Vector v = Utility.getElementList("ItemType", xml);
		int size = v.size();
		if (size > 0)
		{
		   this.itemTypes = new ArrayList();
		   for (int i = 0; i < size; i++)
		   {
			  String s = (String)v.get(i);
			  this.itemTypes.add(s);
		   }
		}
		Vector tv = Utility.getElementList("TillName", xml);
		int tsize = tv.size();
		if (tsize > 0)
		{
			this.tills = new ArrayList();
			for (int t = 0; t < tsize; t++)
			{
				String name = (String)tv.get(t);
				this.tills.add(name);
			}
		}
		this.includeRecipeItems = Utility.getBooleanElement("IncludeRecipeItems", xml);
	}
	
	/**
	 * The whole input is turned into a string with toString for every field lookup, and once more
	 * to build the root object for the two arrays.
	 */
	public DisplayPrinter(JSONString json) 
	{
		this.name = Utility.getJSONString(json.toString(), "name");
		this.address = Utility.getJSONString(json.toString(), "address");
		this.pageWidth = Utility.getJSONInt(json.toString(), "pageWidth");
		this.templateName = Utility.getJSONString(json.toString(), "templateName");
		this.isMonitor = Utility.getJSONBoolean(json.toString(), "isMonitor");
		this.isLabelPrinter = Utility.getJSONBoolean(json.toString(), "isLabelPrinter");
		this.excludeGroup = Utility.getJSONString(json.toString(), "excludeGroup");
		
		JSONArray sa = null;
		JSONArray tillsa = null;
		// getJSONArray throws when a key is missing or is not an array. Because itemTypes is read
		// first, a missing itemTypes leaves both arrays null, while a missing tills leaves only
		// tillsa null.
		try {
			JSONObject root = new JSONObject(json.toString());
			sa = root.getJSONArray("itemTypes");
			tillsa = root.getJSONArray("tills");
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		// either array may be missing if parsing failed above
		if (sa != null && sa.length() > 0) 
		{
			// Both lists are created only inside this branch, so an empty or absent itemTypes
			// array leaves tills null as well, even when tills is present in the JSON.
			this.itemTypes = new ArrayList();
			this.tills     = new ArrayList();
			for (int i = 0; i < sa.length(); i++) 
			{
				try 
				{
					// An entry that cannot be read as a string is logged and skipped, and the rest
					// still load.
					String s = sa.getString(i);
					this.itemTypes.add(s);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			if (tillsa != null)
			{
				for (int i = 0; i < tillsa.length(); i++) 
				{
					try 
					{
						String s = tillsa.getString(i);
						this.tills.add(s);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		this.includeRecipeItems = Utility.getJSONBoolean(json.toString(), "includeRecipeItems");
	}
	
	public void setExcludeGroup(String group)
	{
		// Groups accumulate, joined by two pipes, and an empty string counts as no group yet.
		// Starting from null, adding Bar and then Grill gives Bar||Grill.
		if (this.excludeGroup == null || this.excludeGroup.isEmpty())
		{
		   this.excludeGroup = group;
		}
		else
		   this.excludeGroup += ("||" + group);
	}
	
	public String toXml()
	{
		StringBuffer sb = new StringBuffer("<DisplayPrinter>");
		sb.append("<DisplayName>" + this.name + "</DisplayName>");
		sb.append("<DisplayAddress>" + this.address + "</DisplayAddress>");
		sb.append("<IsMonitor>" + this.isMonitor + "</IsMonitor>");
		sb.append("<IsLabelPrinter>" + this.isLabelPrinter + "</IsLabelPrinter>");
		sb.append("<ExcludeGroup>" + this.excludeGroup +  "</ExcludeGroup>");
		sb.append("<TemplateName>" + this.templateName + "</TemplateName>");
		sb.append("<PageWidth>" + this.pageWidth + "</PageWidth>");
		// Null lists are skipped, so a printer from the name constructor, whose tills is null,
		// still serializes.
		if (this.itemTypes != null)
		{
	       int size = this.itemTypes.size();
	       for (int i = 0; i < size; i++)
	       {
		      String s = (String)itemTypes.get(i);
		      sb.append("<ItemType>" + s + "</ItemType>");
	       }
		}
		if (this.tills != null)
		{
			int size = this.tills.size();
			for (int i = 0; i < size; i++)
			{
				String s = (String)this.tills.get(i);
				sb.append("<TillName>" + s + "</TillName>");
			}
		}
		sb.append("<IncludeRecipeItems>" + this.includeRecipeItems + "</IncludeRecipeItems>");
		sb.append("</DisplayPrinter>");
		return sb.toString();
	}
	
	public JSONObject toJson() 
	{
		JSONObject json = new JSONObject();
		try {
			JSONArray sa = new JSONArray();
			// Both loops call size on their lists, so itemTypes and tills must both be non-null
			// before toJson is called.
			for (int i = 0; i < this.itemTypes.size(); i++) {
				String s = (String) this.itemTypes.get(i);
				try {
					sa.put(s);
				} catch (Exception e) {
				}
			}
			JSONArray ta = new JSONArray();
			for (int i = 0; i < this.tills.size(); i++) {
				Object o = this.tills.get(i);
				try {
					ta.put(o);
				} catch (Exception e) {
				}
			}

			// Keys are added in order. If one put throws, the keys already added stay, and the
			// partial object is returned after the stack trace is printed.
			json.put("itemTypes", sa);
			json.put("tills", ta);
			json.put("name", name);
			json.put("address", address);
			json.put("isMonitor", isMonitor);
			json.put("isLabelPrinter", isLabelPrinter);
			json.put("excludeGroup", excludeGroup);
			json.put("templateName", templateName);
			json.put("pageWidth", pageWidth);
			json.put("includeRecipeItems", includeRecipeItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
