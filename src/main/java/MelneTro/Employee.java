/*
 * Models one employee record with up to twenty named pay-level slots and moves it between XML,
 * JSON and plain field form. The XML and JSONString constructors read the tags and keys that toXml
 * and toJson write, except for the times list, which neither constructor reads back, so it stays
 * null after parsing. The static helpers treat an empty pay-level string as an unused slot:
 * getEmployeePayLevels lists the filled slots in slot order, while getPayLevelNumber maps a name
 * back to its slot number. toXml expects times to hold TimeDetail objects.
 */
package MelneTro;

import MilaRa.Utility;

import QuasaLix.JSONString;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee
{
	public String id="";
	public String accountingId = "";
	public String name="";
	/**
	 * Pay-level slots 1 to 20. Each slot must be non-null before the static helpers run, because
	 * they call length() on every slot.
	 */
	public String payLevel1="";
	public String payLevel2="";
	public String payLevel3="";
	public String payLevel4="";
	public String payLevel5="";
	public String payLevel6="";
	public String payLevel7="";
	public String payLevel8="";
	public String payLevel9="";
	public String payLevel10="";
	public String payLevel11="";
	public String payLevel12="";
	public String payLevel13="";
	public String payLevel14="";
	public String payLevel15="";
	public String payLevel16="";
	public String payLevel17="";
	public String payLevel18="";
	public String payLevel19="";
	public String payLevel20="";
	public String employeeClass = "";
	public boolean overtimeOver8 = false;
	/**
	 * Raw list that toXml casts element by element to TimeDetail. It may be null, and toXml then
	 * writes an empty Times element.
	 */
	public ArrayList times=null;
	public String holidayGroup = "";
	/**
	 * Defaults to true, so an Employee built by the no-argument or the field constructor counts as
	 * active unless it is changed.
	 */
	public boolean isActive=true;
	/**
	 * Both formats read and write this value, but no method here derives it from the slot strings.
	 */
	public int payLevelNumber;
	
	public long currentHours;
	public boolean manager;
	public boolean isClockedIn;
	
	public Employee()
	{
		
	}
	
	/**
	 * Each field comes from a separate Utility lookup of one tag. What an absent tag yields is
	 * therefore up to Utility; for example, isActive's default of true is overwritten either way.
	 */
	public Employee(String empXml)
	{
		id = Utility.getElement("EmployeeId",empXml);
		accountingId = Utility.getElement("AccountingId", empXml);
		name = Utility.getElement("EmployeeName",empXml);
		payLevelNumber = Utility.getIntElement("PayLevelNumber",empXml);
		payLevel1 = Utility.getElement("PayLevel1",empXml);
		payLevel2 = Utility.getElement("PayLevel2",empXml);
		payLevel3 = Utility.getElement("PayLevel3",empXml);
		payLevel4 = Utility.getElement("PayLevel4",empXml);
		payLevel5 = Utility.getElement("PayLevel5",empXml);
		payLevel6 = Utility.getElement("PayLevel6",empXml);
		payLevel7 = Utility.getElement("PayLevel7",empXml);
		payLevel8 = Utility.getElement("PayLevel8",empXml);
		payLevel9 = Utility.getElement("PayLevel9",empXml);
		payLevel10 = Utility.getElement("PayLevel10",empXml);
		payLevel11 = Utility.getElement("PayLevel11",empXml);
		payLevel12 = Utility.getElement("PayLevel12",empXml);
		payLevel13 = Utility.getElement("PayLevel13",empXml);
		payLevel14 = Utility.getElement("PayLevel14",empXml);
		payLevel15 = Utility.getElement("PayLevel15",empXml);
		payLevel16 = Utility.getElement("PayLevel16",empXml);
		payLevel17 = Utility.getElement("PayLevel17",empXml);
		payLevel18 = Utility.getElement("PayLevel18",empXml);
		payLevel19 = Utility.getElement("PayLevel19",empXml);
		payLevel20 = Utility.getElement("PayLevel20",empXml);
		employeeClass =Utility.getElement("EmployeeClass",empXml);
		manager=Utility.getBooleanElement("Manager",empXml);
		isClockedIn=Utility.getBooleanElement("IsClockedIn",empXml);
		overtimeOver8 = Utility.getBooleanElement("OvertimeOver8", empXml);
		
		currentHours=Utility.getLongElement("CurrentHours",empXml);
		holidayGroup = Utility.getElement("HolidayGroup", empXml);
		isActive = Utility.getBooleanElement("IsActive", empXml);
		
	}
	
	/**
	 * Turns the JSONString into text once and pulls each key from it with Utility, using the key
	 * names toJson writes. Like the XML form, it overwrites every default, including isActive.
	 */
	public Employee(JSONString empStr)
	{
		String empJson = empStr.toString();
		id = Utility.getJSONString(empJson, "id");
		accountingId = Utility.getJSONString(empJson ,"accountingId");
		name = Utility.getJSONString(empJson, "name");
		payLevel1 = Utility.getJSONString(empJson, "payLevel1");
		payLevel2 = Utility.getJSONString(empJson, "payLevel2");
		payLevel3 = Utility.getJSONString(empJson, "payLevel3");
		payLevel4 = Utility.getJSONString(empJson, "payLevel4");
		payLevel5 = Utility.getJSONString(empJson, "payLevel5");
		payLevel6 = Utility.getJSONString(empJson, "payLevel6");
		payLevel7 = Utility.getJSONString(empJson, "payLevel7");
		payLevel8 = Utility.getJSONString(empJson, "payLevel8");
		payLevel9 = Utility.getJSONString(empJson, "payLevel9");
		payLevel10 = Utility.getJSONString(empJson, "payLevel10");
		payLevel11 = Utility.getJSONString(empJson, "payLevel11");
		payLevel12 = Utility.getJSONString(empJson, "payLevel12");
		payLevel13 = Utility.getJSONString(empJson, "payLevel13");
		payLevel14 = Utility.getJSONString(empJson, "payLevel14");
		payLevel15 = Utility.getJSONString(empJson, "payLevel15");
		payLevel16 = Utility.getJSONString(empJson, "payLevel16");
		payLevel17 = Utility.getJSONString(empJson, "payLevel17");
		payLevel18 = Utility.getJSONString(empJson, "payLevel18");
		payLevel19 = Utility.getJSONString(empJson, "payLevel19");
		payLevel20 = Utility.getJSONString(empJson, "payLevel20");
		payLevelNumber = Utility.getJSONInt(empJson, "payLevelNumber");
		employeeClass = Utility.getJSONString(empJson, "employeeClass");
		manager = Utility.getJSONBoolean(empJson, "manager");
		isClockedIn = Utility.getJSONBoolean(empJson, "isClockedIn");
		overtimeOver8 = Utility.getJSONBoolean(empJson, "overtimeOver8");
		currentHours = Utility.getJSONLong(empJson, "currentHours");
		holidayGroup = Utility.getJSONString(empJson, "holidayGroup");
		isActive = Utility.getJSONBoolean(empJson, "isActive");
		
	}
	
	/**
	 * Sets only id, name, the twenty slots and the two flags. accountingId, employeeClass and
	 * holidayGroup stay empty, payLevelNumber and currentHours stay 0, overtimeOver8 stays false
	 * and isActive stays true. Pass no null slots if the static helpers will be used on the
	 * result.
	 */
	public Employee(String idStr,
				String nameStr,
				String payLevel1Str,
				String payLevel2Str,
				String payLevel3Str,
				String payLevel4Str,
				String payLevel5Str,
				String payLevel6Str,
				String payLevel7Str,
				String payLevel8Str,
				String payLevel9Str,
				String payLevel10Str,
				String payLevel11Str,
				String payLevel12Str,
				String payLevel13Str,
				String payLevel14Str,
				String payLevel15Str,
				String payLevel16Str,
				String payLevel17Str,
				String payLevel18Str,
				String payLevel19Str,
				String payLevel20Str,
				boolean isManager,
				boolean isClocked)
	{	
		id=idStr;
		name=nameStr;
		payLevel1=payLevel1Str;
		payLevel2=payLevel2Str;
		payLevel3=payLevel3Str;
		payLevel4=payLevel4Str;
		payLevel5=payLevel5Str;
		payLevel6=payLevel6Str;
		payLevel7=payLevel7Str;
		payLevel8=payLevel8Str;
		payLevel9=payLevel9Str;
		payLevel10=payLevel10Str;
		payLevel11=payLevel11Str;
		payLevel12=payLevel12Str;
		payLevel13=payLevel13Str;
		payLevel14=payLevel14Str;
		payLevel15=payLevel15Str;
		payLevel16=payLevel16Str;
		payLevel17=payLevel17Str;
		payLevel18=payLevel18Str;
		payLevel19=payLevel19Str;
		payLevel20=payLevel20Str;
		manager=isManager;
		isClockedIn=isClocked;
	}
	/**
	 * Walks slots 1 to 20 in order and keeps only the non-empty ones, so list positions do not
	 * match slot numbers. With slot 1 "A", slot 2 empty and slot 3 "B", the result is [A, B]; B
	 * sits at index 1 although it is slot 3. Use getPayLevelNumber to get the slot.
	 */
	public static ArrayList getEmployeePayLevels(Employee e)
	{
		ArrayList returnval = new ArrayList();
		
		if(e.payLevel1.length()>0){returnval.add(e.payLevel1);}
		if(e.payLevel2.length()>0){returnval.add(e.payLevel2);}
		if(e.payLevel3.length()>0){returnval.add(e.payLevel3);}
		if(e.payLevel4.length()>0){returnval.add(e.payLevel4);}
		if(e.payLevel5.length()>0){returnval.add(e.payLevel5);}
		if(e.payLevel6.length()>0){returnval.add(e.payLevel6);}
		if(e.payLevel7.length()>0){returnval.add(e.payLevel7);}
		if(e.payLevel8.length()>0){returnval.add(e.payLevel8);}
		if(e.payLevel9.length()>0){returnval.add(e.payLevel9);}
		if(e.payLevel10.length()>0){returnval.add(e.payLevel10);}
		if(e.payLevel11.length()>0){returnval.add(e.payLevel11);}
		if(e.payLevel12.length()>0){returnval.add(e.payLevel12);}
		if(e.payLevel13.length()>0){returnval.add(e.payLevel13);}
		if(e.payLevel14.length()>0){returnval.add(e.payLevel14);}
		if(e.payLevel15.length()>0){returnval.add(e.payLevel15);}
		if(e.payLevel16.length()>0){returnval.add(e.payLevel16);}
		if(e.payLevel17.length()>0){returnval.add(e.payLevel17);}
		if(e.payLevel18.length()>0){returnval.add(e.payLevel18);}
		if(e.payLevel19.length()>0){returnval.add(e.payLevel19);}
		if(e.payLevel20.length()>0){returnval.add(e.payLevel20);}
		
		return returnval;
	}
	
	public static int getPayLevelNumber(Employee e,String payLevel)
	{
		// Stays -1 when no non-empty slot equals payLevel, so an empty or null payLevel always
		// gives -1.
		int returnVal=-1;
		// Every slot is tested with no early return, so the last match wins. If slots 2 and 5 both
		// hold "Cook", the result is 5.
		if(e.payLevel1.length()>0 && e.payLevel1.equals(payLevel)){returnVal=1;}
		if(e.payLevel2.length()>0 && e.payLevel2.equals(payLevel)){returnVal=2;}
		if(e.payLevel3.length()>0 && e.payLevel3.equals(payLevel)){returnVal=3;}
		if(e.payLevel4.length()>0 && e.payLevel4.equals(payLevel)){returnVal=4;}
		if(e.payLevel5.length()>0 && e.payLevel5.equals(payLevel)){returnVal=5;}
		if(e.payLevel6.length()>0 && e.payLevel6.equals(payLevel)){returnVal=6;}
		if(e.payLevel7.length()>0 && e.payLevel7.equals(payLevel)){returnVal=7;}
		if(e.payLevel8.length()>0 && e.payLevel8.equals(payLevel)){returnVal=8;}
		if(e.payLevel9.length()>0 && e.payLevel9.equals(payLevel)){returnVal=9;}
		if(e.payLevel10.length()>0 && e.payLevel10.equals(payLevel)){returnVal=10;}
		if(e.payLevel11.length()>0 && e.payLevel11.equals(payLevel)){returnVal=11;}
		if(e.payLevel12.length()>0 && e.payLevel12.equals(payLevel)){returnVal=12;}
		if(e.payLevel13.length()>0 && e.payLevel13.equals(payLevel)){returnVal=13;}
		if(e.payLevel14.length()>0 && e.payLevel14.equals(payLevel)){returnVal=14;}
		if(e.payLevel15.length()>0 && e.payLevel15.equals(payLevel)){returnVal=15;}
		if(e.payLevel16.length()>0 && e.payLevel16.equals(payLevel)){returnVal=16;}
		if(e.payLevel17.length()>0 && e.payLevel17.equals(payLevel)){returnVal=17;}
		if(e.payLevel18.length()>0 && e.payLevel18.equals(payLevel)){returnVal=18;}
		if(e.payLevel19.length()>0 && e.payLevel19.equals(payLevel)){returnVal=19;}
		if(e.payLevel20.length()>0 && e.payLevel20.equals(payLevel)){returnVal=20;}
		
		return returnVal;
	}
	public String toXml()
	{
		StringBuilder sb = new StringBuilder();
		// Line breaks are uneven: the elements up to EmployeeClass run together on one line, and a
		// CRLF follows each element only from Manager through HolidayGroup.
		sb.append("<Employee>")
		.append("<EmployeeId>"+id+"</EmployeeId>")
		.append("<AccountingId>"+accountingId+"</AccountingId>")
		.append("<EmployeeName>"+name+"</EmployeeName>")
		.append("<PayLevel1>"+payLevel1+"</PayLevel1>")
		.append("<PayLevel2>"+payLevel2+"</PayLevel2>")
		.append("<PayLevel3>"+payLevel3+"</PayLevel3>")
		.append("<PayLevel4>"+payLevel4+"</PayLevel4>")
		.append("<PayLevel5>"+payLevel5+"</PayLevel5>")
		.append("<PayLevel6>"+payLevel6+"</PayLevel6>")
		.append("<PayLevel7>"+payLevel7+"</PayLevel7>")
		.append("<PayLevel8>"+payLevel8+"</PayLevel8>")
		.append("<PayLevel9>"+payLevel9+"</PayLevel9>")
		.append("<PayLevel10>"+payLevel10+"</PayLevel10>")
		.append("<PayLevel11>"+payLevel11+"</PayLevel11>")
		.append("<PayLevel12>"+payLevel12+"</PayLevel12>")
		.append("<PayLevel13>"+payLevel13+"</PayLevel13>")
		.append("<PayLevel14>"+payLevel14+"</PayLevel14>")
		.append("<PayLevel15>"+payLevel15+"</PayLevel15>")
		.append("<PayLevel16>"+payLevel16+"</PayLevel16>")
		.append("<PayLevel17>"+payLevel17+"</PayLevel17>")
		.append("<PayLevel18>"+payLevel18+"</PayLevel18>")
		.append("<PayLevel19>"+payLevel19+"</PayLevel19>")
		.append("<PayLevel20>"+payLevel20+"</PayLevel20>")
		.append("<PayLevelNumber>"+payLevelNumber+"</PayLevelNumber>")
		.append("<EmployeeClass>"+employeeClass+"</EmployeeClass>")
		.append("<Manager>"+manager+"</Manager>\r\n")
		.append("<IsClockedIn>"+isClockedIn+"</IsClockedIn>\r\n")
		.append("<OvertimeOver8>"+overtimeOver8+"</OvertimeOver8>\r\n")
		.append("<CurrentHours>"+currentHours+"</CurrentHours>\r\n")
		.append("<HolidayGroup>"+holidayGroup+"</HolidayGroup>\r\n")
		.append("<IsActive>"+isActive+"</IsActive>");
		// Serializes each TimeDetail with its own toXml and joins the results. Any element that is
		// not a TimeDetail throws ClassCastException at the cast.
		StringBuffer etimes = new StringBuffer();
		// A null times list counts as empty, which gives <Times></Times>.
		int etsize = times!=null? times.size():0;
		
		for(int i=0; i<etsize; i++)
		{
			etimes.append(((TimeDetail)times.get(i)).toXml());
		}
		
		sb.append("<Times>"+etimes+"</Times>\r\n");
		
		sb.append("</Employee>");
		return sb.toString();
	}
	
	public JSONObject toJson()
	{
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put("id",id);
			jobj.put("accountingId",accountingId);
			jobj.put("name",name);
			jobj.put("payLevel1",payLevel1);
			jobj.put("payLevel2",payLevel2);
			jobj.put("payLevel3",payLevel3);
			jobj.put("payLevel4",payLevel4);
			jobj.put("payLevel5",payLevel5);
			jobj.put("payLevel6",payLevel6);
			jobj.put("payLevel7",payLevel7);
			jobj.put("payLevel8",payLevel8);
			jobj.put("payLevel9",payLevel9);
			jobj.put("payLevel10",payLevel10);
			jobj.put("payLevel11",payLevel11);
			jobj.put("payLevel12",payLevel12);
			jobj.put("payLevel13",payLevel13);
			jobj.put("payLevel14",payLevel14);
			jobj.put("payLevel15",payLevel15);
			jobj.put("payLevel16",payLevel16);
			jobj.put("payLevel17",payLevel17);
			jobj.put("payLevel18",payLevel18);
			jobj.put("payLevel19",payLevel19);
			jobj.put("payLevel20",payLevel20);
			jobj.put("payLevelNumber",payLevelNumber);
			jobj.put("employeeClass",employeeClass);
			jobj.put("manager", manager);
			jobj.put("isClockedIn", isClockedIn);
			jobj.put("overtimeOver8", overtimeOver8);
			jobj.put("currentHours", currentHours);
			// Casting to Object makes put(String, Object) the applicable overload. When times is
			// null, org.json drops the key, so the output then has no times entry.
			jobj.put("times", (Object) times);
			jobj.put("holidayGroup", holidayGroup);
			jobj.put("isActive", isActive);
			
		}
		catch(JSONException jne)
		{
			// On failure the trace is printed, and the partly filled object is still returned.
			jne.printStackTrace();
		}
		return jobj;
	}
}
