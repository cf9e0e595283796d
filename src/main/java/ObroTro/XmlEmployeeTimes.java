/*
 * Holds a list of XmlEmployeeTime records and converts it to and from an employeeTimes XML
 * element. The string constructor takes the employeeTimes element, splits out each employeeTime
 * child through Utility and parses each child with XmlEmployeeTime's string constructor. toXml
 * walks the list in order and joins each record's toXml inside employeeTimes.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

//*****************************************************************************
//*
//*	Class: XmlEmployeeTimes
//*
//*****************************************************************************
public class XmlEmployeeTimes 
{
    /**
     * Raw list, so the compiler checks no element types; toXml casts every element to
     * XmlEmployeeTime, and anything else placed here through setEmployeeTimes makes it throw
     * ClassCastException.
     */
    private ArrayList employeeTimes = new ArrayList();
        
    //*********************************************************************
	//*
    //*	Empty Constructor
	//*
    //*********************************************************************
    public XmlEmployeeTimes()
    {
    }
    
    //*********************************************************************
	//*
    //*	Constructor
	//*
    //*********************************************************************
    public XmlEmployeeTimes(String I_xml) 
    {
        Vector l_employeeTimeElements   = null; 
        String l_employeeTimeXml        = null;
        ArrayList l_employeeTimes       = new ArrayList();
        int i_count                     = 0;
        
        //Get employeeTimes
        l_employeeTimeElements = Utility.getElementList("employeeTime", Utility.getElement("employeeTimes", I_xml));
        
        //get number of elements
        i_count = ((l_employeeTimeElements != null) && (!l_employeeTimeElements.isEmpty())) ? l_employeeTimeElements.size() : 0 ;
        
        // i_count is zero when getElementList gave null or an empty Vector, so the loop is skipped
        // and the object ends up with an empty list, not null.
        for (int i = 0; i < i_count; i++ ) 
        {
            l_employeeTimeXml = (String) l_employeeTimeElements.get(i);
            l_employeeTimes.add(new XmlEmployeeTime(l_employeeTimeXml));
        }
        
        this.employeeTimes = l_employeeTimes;
    }
    
    //*********************************************************************
	//*
    //*	Constructor
	//*
    //*********************************************************************
    public XmlEmployeeTimes(ArrayList<XmlEmployeeTime> I_employeeTimes) 
    {
        // The list passed in is kept itself, not copied, and the empty list made first is replaced
        // at once; caller and object share one list, and a null argument leaves employeeTimes
        // null.
        ArrayList l_employeeTimes       = new ArrayList();
        l_employeeTimes                 = I_employeeTimes;
        this.employeeTimes              = l_employeeTimes;
    }
    
    //*********************************************************************
	//*
    //*	toXml
	//*
    //*********************************************************************
    public String toXml()
    {
        StringBuilder l_builder = new StringBuilder();
        int i_count             = 0;
        
        l_builder.append("<employeeTimes>");
        
        //get number of elements
        i_count = ((this.employeeTimes != null) && (!this.employeeTimes.isEmpty())) ? this.employeeTimes.size() : 0 ;
        
        // A null list counts as zero elements, so toXml then writes just
        // <employeeTimes></employeeTimes>.
        for (int i = 0; i < i_count; i++ ) 
        {
            XmlEmployeeTime cl_employeeTimes = (XmlEmployeeTime)this.employeeTimes.get(i);
            l_builder.append(cl_employeeTimes.toXml());
        }
        
        l_builder.append("</employeeTimes>");
        return l_builder.toString();
    }
    
    //*********************************************************************
	//*
    //*	Setters
	//*
    //*********************************************************************
    public void setEmployeeTimes(ArrayList I_employeeTimes)
    {
        this.employeeTimes = I_employeeTimes;
    }
    
        
    //*********************************************************************
	//*
    //* Getters
	//*
    //*********************************************************************
    public ArrayList getEmployeeTimes()
    {
        return this.employeeTimes;
    }
    
    public boolean isEmpty()
    {
        // Requires a non-null list; after the list constructor or setEmployeeTimes is given null,
        // this throws NullPointerException.
        return this.employeeTimes.isEmpty();
    }
}
