/*
 * Holds one employee record, four text fields, twenty pay-level flags and a manager flag, and
 * converts it to and from a flat XML fragment. The string constructor pulls each field out of the
 * given XML by element name through Utility. toXml writes those same element names back in a fixed
 * order inside an employee element. Between those two steps the setters and getters read and
 * change single fields, and no method keeps the flags consistent with each other, so any number of
 * them can be true at once.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlEmployee 
{
    /**
     * After the no-argument constructor these stay null until a setter runs; toXml then writes the
     * four letters null inside the element, because Java string concatenation turns a null
     * reference into that text.
     */
    private String employeeId;
    private String employeeAccountingId;
    private String employeeName;
    private String employeeClass;
    
    /**
     * Each flag is read, set and written on its own and is not a digit of one level number, so
     * setting payLevel3 does not clear payLevel2; a caller that wants exactly one level set must
     * clear the others itself.
     */
    private boolean payLevel1  = false;
    private boolean payLevel2  = false;
    private boolean payLevel3  = false;
    private boolean payLevel4  = false;
    private boolean payLevel5  = false;
    private boolean payLevel6  = false;
    private boolean payLevel7  = false;
    private boolean payLevel8  = false;
    private boolean payLevel9  = false;
    private boolean payLevel10 = false;
    private boolean payLevel11 = false;
    private boolean payLevel12 = false;
    private boolean payLevel13 = false;
    private boolean payLevel14 = false;
    private boolean payLevel15 = false;
    private boolean payLevel16 = false;
    private boolean payLevel17 = false;
    private boolean payLevel18 = false;
    private boolean payLevel19 = false;
    private boolean payLevel20 = false;
    
    /**
     * Written as its own element after payLevel20 and unrelated to the pay-level flags.
     */
    private boolean manager = false;
    
    /**
     * Uses the same element names that toXml writes. The strings take whatever Utility.getElement
     * returns for each name and the flags whatever Utility.getBooleanElement returns. All
     * twenty-five fields are assigned here, so none of the false defaults above survives this
     * constructor.
     */
    public XmlEmployee(String I_xml) 
    {
        this.employeeId           = Utility.getElement("employeeId", I_xml);
        this.employeeAccountingId = Utility.getElement("employeeAccountingId", I_xml);
        this.employeeName         = Utility.getElement("employeeName", I_xml);
        this.employeeClass        = Utility.getElement("employeeClass", I_xml);
        this.payLevel1            = Utility.getBooleanElement("payLevel1", I_xml);
        this.payLevel2            = Utility.getBooleanElement("payLevel2", I_xml);
        this.payLevel3            = Utility.getBooleanElement("payLevel3", I_xml);
        this.payLevel4            = Utility.getBooleanElement("payLevel4", I_xml);
        this.payLevel5            = Utility.getBooleanElement("payLevel5", I_xml);
        this.payLevel6            = Utility.getBooleanElement("payLevel6", I_xml);
        this.payLevel7            = Utility.getBooleanElement("payLevel7", I_xml);
        this.payLevel8            = Utility.getBooleanElement("payLevel8", I_xml);
        this.payLevel9            = Utility.getBooleanElement("payLevel9", I_xml);
        this.payLevel10           = Utility.getBooleanElement("payLevel10", I_xml);
        this.payLevel11           = Utility.getBooleanElement("payLevel11", I_xml);
        this.payLevel12           = Utility.getBooleanElement("payLevel12", I_xml);
        this.payLevel13           = Utility.getBooleanElement("payLevel13", I_xml);
        this.payLevel14           = Utility.getBooleanElement("payLevel14", I_xml);
        this.payLevel15           = Utility.getBooleanElement("payLevel15", I_xml);
        this.payLevel16           = Utility.getBooleanElement("payLevel16", I_xml);
        this.payLevel17           = Utility.getBooleanElement("payLevel17", I_xml);
        this.payLevel18           = Utility.getBooleanElement("payLevel18", I_xml);
        this.payLevel19           = Utility.getBooleanElement("payLevel19", I_xml);
        this.payLevel20           = Utility.getBooleanElement("payLevel20", I_xml);
        this.manager              = Utility.getBooleanElement("manager", I_xml);
    }

    /**
     * Leaves the four strings null and all twenty-one flags false, so toXml on a bare object
     * writes null in the four text elements and false in every flag.
     */
    public XmlEmployee() 
    {}
    
    /**
     * Builds one element per field and joins them in declaration order: the four strings,
     * payLevel1 through payLevel20, then manager. Values are concatenated as they stand, with no
     * encoding step, so text holding markup characters appears in the output unchanged. Booleans
     * become the words true or false; a set payLevel2 gives <payLevel2>true</payLevel2>.
     */
    public String toXml()
    {
        String employeeId_XML           = "<employeeId>" + this.employeeId + "</employeeId>";
        String employeeAccountingId_XML = "<employeeAccountingId>" + this.employeeAccountingId + "</employeeAccountingId>";
        String employeeName_XML         = "<employeeName>" + this.employeeName + "</employeeName>";
        String employeeClass_XML        = "<employeeClass>" + this.employeeClass + "</employeeClass>";
        
        String payLevel1_XML  = "<payLevel1>"  + this.payLevel1  + "</payLevel1>";
        String payLevel2_XML  = "<payLevel2>"  + this.payLevel2  + "</payLevel2>";
        String payLevel3_XML  = "<payLevel3>"  + this.payLevel3  + "</payLevel3>";
        String payLevel4_XML  = "<payLevel4>"  + this.payLevel4  + "</payLevel4>";
        String payLevel5_XML  = "<payLevel5>"  + this.payLevel5  + "</payLevel5>";
        String payLevel6_XML  = "<payLevel6>"  + this.payLevel6  + "</payLevel6>";
        String payLevel7_XML  = "<payLevel7>"  + this.payLevel7  + "</payLevel7>";
        String payLevel8_XML  = "<payLevel8>"  + this.payLevel8  + "</payLevel8>";
        String payLevel9_XML  = "<payLevel9>"  + this.payLevel9  + "</payLevel9>";
        String payLevel10_XML = "<payLevel10>" + this.payLevel10 + "</payLevel10>";
        String payLevel11_XML = "<payLevel11>" + this.payLevel11 + "</payLevel11>";
        String payLevel12_XML = "<payLevel12>" + this.payLevel12 + "</payLevel12>";
        String payLevel13_XML = "<payLevel13>" + this.payLevel13 + "</payLevel13>";
        String payLevel14_XML = "<payLevel14>" + this.payLevel14 + "</payLevel14>";
        String payLevel15_XML = "<payLevel15>" + this.payLevel15 + "</payLevel15>";
        String payLevel16_XML = "<payLevel16>" + this.payLevel16 + "</payLevel16>";
        String payLevel17_XML = "<payLevel17>" + this.payLevel17 + "</payLevel17>";
        String payLevel18_XML = "<payLevel18>" + this.payLevel18 + "</payLevel18>";
        String payLevel19_XML = "<payLevel19>" + this.payLevel19 + "</payLevel19>";
        String payLevel20_XML = "<payLevel20>" + this.payLevel20 + "</payLevel20>";
        
        String manager_XML  = "<manager>" + this.manager + "</manager>";
        
        // The result is one line with no whitespace between elements.
        return "<employee>" 
                + employeeId_XML
                + employeeAccountingId_XML
                + employeeName_XML
                + employeeClass_XML
                + payLevel1_XML
                + payLevel2_XML
                + payLevel3_XML
                + payLevel4_XML
                + payLevel5_XML
                + payLevel6_XML
                + payLevel7_XML
                + payLevel8_XML
                + payLevel9_XML
                + payLevel10_XML 
                + payLevel11_XML 
                + payLevel12_XML 
                + payLevel13_XML 
                + payLevel14_XML 
                + payLevel15_XML 
                + payLevel16_XML 
                + payLevel17_XML 
                + payLevel18_XML 
                + payLevel19_XML 
                + payLevel20_XML
                + manager_XML 
                + "</employee>";
    }
    
    /**
     * Setters store the value as given, null included, with no check or trimming; the XML form
     * reflects the change only on the next toXml call.
     */
    public void setEmployeeId( String employeeId ) 
    {
        this.employeeId = employeeId;
    }

    public void setEmployeeAccountingId( String employeeAccountingId ) 
    {
        this.employeeAccountingId = employeeAccountingId;
    }

    public void setEmployeeName( String employeeName ) 
    {
        this.employeeName = employeeName;
    }

    public void setEmployeeClass( String employeeClass ) 
    {
        this.employeeClass = employeeClass;
    }

    /**
     * Each pay-level setter changes only its own flag and leaves the other nineteen as they were.
     */
    public void setPayLevel1(boolean payLevel1) {
        this.payLevel1 = payLevel1;
    }

    public void setPayLevel2(boolean payLevel2) {
        this.payLevel2 = payLevel2;
    }

    public void setPayLevel3(boolean payLevel3) {
        this.payLevel3 = payLevel3;
    }

    public void setPayLevel4(boolean payLevel4) {
        this.payLevel4 = payLevel4;
    }

    public void setPayLevel5(boolean payLevel5) {
        this.payLevel5 = payLevel5;
    }

    public void setPayLevel6(boolean payLevel6) {
        this.payLevel6 = payLevel6;
    }

    public void setPayLevel7(boolean payLevel7) {
        this.payLevel7 = payLevel7;
    }

    public void setPayLevel8(boolean payLevel8) {
        this.payLevel8 = payLevel8;
    }

    public void setPayLevel9(boolean payLevel9) {
        this.payLevel9 = payLevel9;
    }

    public void setPayLevel10(boolean payLevel10) {
        this.payLevel10 = payLevel10;
    }

    public void setPayLevel11(boolean payLevel11) {
        this.payLevel11 = payLevel11;
    }

    public void setPayLevel12(boolean payLevel12) {
        this.payLevel12 = payLevel12;
    }

    public void setPayLevel13(boolean payLevel13) {
        this.payLevel13 = payLevel13;
    }

    public void setPayLevel14(boolean payLevel14) {
        this.payLevel14 = payLevel14;
    }

    public void setPayLevel15(boolean payLevel15) {
        this.payLevel15 = payLevel15;
    }

    public void setPayLevel16(boolean payLevel16) {
        this.payLevel16 = payLevel16;
    }

    public void setPayLevel17(boolean payLevel17) {
        this.payLevel17 = payLevel17;
    }

    public void setPayLevel18(boolean payLevel18) {
        this.payLevel18 = payLevel18;
    }

    public void setPayLevel19(boolean payLevel19) {
        this.payLevel19 = payLevel19;
    }

    public void setPayLevel20(boolean payLevel20) {
        this.payLevel20 = payLevel20;
    }
    
    public void setManager(boolean manager) {
        this.manager = manager;
    }

    /**
     * Getters return the stored values directly; after the XML constructor they hold what Utility
     * returned for each element name.
     */
    public String getEmployeeId() 
    {
        return employeeId;
    }

    public String getEmployeeAccountingId() 
    {
        return employeeAccountingId;
    }

    public String getEmployeeName() 
    {
        return employeeName;
    }

    public String getEmployeeClass() 
    {
        return employeeClass;
    }

    public boolean isPayLevel1() 
    {
        return payLevel1;
    }

    public boolean isPayLevel2() 
    {
        return payLevel2;
    }

    public boolean isPayLevel3() 
    {
        return payLevel3;
    }

    public boolean isPayLevel4() 
    {
        return payLevel4;
    }

    public boolean isPayLevel5() 
    {
        return payLevel5;
    }

    public boolean isPayLevel6() 
    {
        return payLevel6;
    }

    public boolean isPayLevel7() 
    {
        return payLevel7;
    }

    public boolean isPayLevel8() 
    {
        return payLevel8;
    }

    public boolean isPayLevel9() 
    {
        return payLevel9;
    }

    public boolean isPayLevel10() 
    {
        return payLevel10;
    }

    public boolean isPayLevel11() 
    {
        return payLevel11;
    }

    public boolean isPayLevel12() 
    {
        return payLevel12;
    }

    public boolean isPayLevel13() 
    {
        return payLevel13;
    }

    public boolean isPayLevel14() 
    {
        return payLevel14;
    }

    public boolean isPayLevel15() 
    {
        return payLevel15;
    }

    public boolean isPayLevel16() 
    {
        return payLevel16;
    }

    public boolean isPayLevel17() 
    {
        return payLevel17;
    }

    public boolean isPayLevel18() 
    {
        return payLevel18;
    }

    public boolean isPayLevel19() 
    {
        return payLevel19;
    }

    public boolean isPayLevel20() 
    {
        return payLevel20;
    }
    
    /**
     * Reported separately from the pay levels, so a manager can also have any pay-level flags set.
     */
    public boolean isManager() {
        return manager;
    }
}
