/*
 * Reports the app's version string and, for five client kinds matched ignoring case, a text
 * fragment holding a RequiredVersion and a RecommendedVersion element, each line ending in CRLF.
 */
package zenverel.mobile;

public class Version
{
    public static String getVersion()
    {
        return "2027.2";
    }
    
    /**
     * An unmatched id returns an empty string, and a null id throws NullPointerException at the
     * first equalsIgnoreCase call.
     */
    public static String getClientVersions(String clientVersionID)
    {
    	String result = "";

    	if(clientVersionID.equalsIgnoreCase("pcPOS"))
    	{
    	    result = getPCPosClientVersions();
    	}
    	else if(clientVersionID.equalsIgnoreCase("MobilePOS"))
    	{
    	    result = getMobilePosClientVersions();
    	}
    	else if(clientVersionID.equalsIgnoreCase("Management"))
    	{
    	    result = getManagementClientVersions();
    	}
    	else if(clientVersionID.equalsIgnoreCase("AccuShift"))
    	{
    	    result = getAccuShiftClientVersions();
    	}	
    	else if(clientVersionID.equalsIgnoreCase("AccuCountMobile"))
    	{
    	    result = getAccuCountMobileClientVersions();
    	}	    	    	
    	return result;
    }

    /**
     * Each client getter returns the same two-element layout and differs from the others only in
     * the version numbers.
     */
    public static String getPCPosClientVersions()
    {
        String result = "<RequiredVersion>2021.20</RequiredVersion>\r\n" +
        		"<RecommendedVersion>2024.1</RecommendedVersion>\r\n";
        return result;
    }
    
    public static String getMobilePosClientVersions()
    {
        String result = "<RequiredVersion>2024.16</RequiredVersion>\r\n" +
        		"<RecommendedVersion>2024.16</RecommendedVersion>\r\n";
        return result;
    }
    
    public static String getManagementClientVersions()
    {
        String result = "<RequiredVersion>2016.2</RequiredVersion>\r\n" +
        		"<RecommendedVersion>2016.2</RecommendedVersion>\r\n"; 
        return result;
    }

    public static String getAccuShiftClientVersions()
    {
        String result = "<RequiredVersion>2013.2</RequiredVersion>\r\n" +
        		"<RecommendedVersion>2013.2</RecommendedVersion>\r\n";  
        return result;
    }

    public static String getAccuCountMobileClientVersions()
    {
        String result = "<RequiredVersion>2016.4</RequiredVersion>\r\n" +
        		"<RecommendedVersion>2020.1</RecommendedVersion>\r\n";  
        return result;
    }    
}
