package MilaRa;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utility
{
	public static StringBuffer log;
	
	public static Class getDataObjectClass(String className)
	{
		Class cl = null;
		
		try 
    	{
			// The packages are tried in this order and the first match wins. A name present in
			// more than one package resolves to QuasaLix. Returns null if no package has the
			// class.
			cl = Class.forName("QuasaLix." + className);
    	}catch(ClassNotFoundException cnfe)
    	{
    		try 
        	{
    			cl = Class.forName("MelneTro." + className);
        	}catch(ClassNotFoundException cnfe2)
        	{
        		try 
            	{
        			cl = Class.forName("QuasaRen." + className);
            	}catch(ClassNotFoundException cnfe3)
            	{}
        	}
    	}

		return cl;
	}
	/**
	 * Returns the stack trace text of an exception.
	 *  @param excep The exception to process.
	 */
	public static String getExceptionText(Exception excep)
	{
		StackTraceElement[] elements = excep.getStackTrace();
		int nElements = elements.length;
		// A null message yields text starting with "null". The message line ends with \r\n and
		// each stack frame line ends with \n.
		String exceptionString = excep.getLocalizedMessage() + "\r\n";
		for (int i = 0; i < nElements; i++)
		{
			exceptionString = exceptionString + elements[i] + "\n";
		}
		return exceptionString;
	}

	/**
	 * Writes an XML string to a file using UTF-8, replacing any existing contents.
	 *  @param absoluteFilePath The full path and filename e.g. "/product/myxmlfile.xml".
	 *  @param xmlString The XML string to write.
	 */
	public static void writeXml(String absoluteFilePath, String xmlString) throws IOException
	{
		writeXml(absoluteFilePath, xmlString, "UTF-8", false);
	}
	
	public static void writeXml(String absoluteFilePath, String xmlString, String encoding, boolean append) throws IOException
	{
		//declare buffered output stream
		File file = new File(absoluteFilePath);
		FileOutputStream fileOutputStream = new FileOutputStream(file, append);
		OutputStreamWriter outPutStreamWriter = new OutputStreamWriter(fileOutputStream, encoding);
		BufferedWriter out = new BufferedWriter(outPutStreamWriter);
		try
		{
			// With append true, the file was opened in append mode. The writer is closed in
			// finally even when the write fails.
			if (append)
			{
				out.append(xmlString);
			}else{
				out.write(xmlString);
			}
		}finally {
			out.close();
		}
	}

	//Read byte Arrays
    public static byte[] getBytesFromFile(File file) throws IOException {
    	// A missing file gives a one-byte array, not an empty one.
    	if(!file.exists()){return new byte[1];}
        InputStream is = new FileInputStream(file);
        try {
         long length = file.length();
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked for, so this loops until the array is full or the
        // stream ends with -1.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // The file ended before its reported length, which can happen if it shrank while being
            // read.
            throw new IOException("Could not completely read file "+file.getName());
        }
        return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }	
	
	/**
	 * Creates a new Color using the Red, Green, and Blue values specified
	 * in the xml block.
	 * @param colorData
	 * @return Color
	 */
	public static Color colorFromXml(String colorData)
	{
		// A missing or unparsable channel counts as 0, so a block with no colour elements gives
		// black.
		int red = getIntElement("Red", colorData);
		int green = getIntElement("Green", colorData);
		int blue = getIntElement("Blue", colorData);
		return new Color(red, green, blue);
	}

	/**
	 * Gets the contents of an xml file.
	 *  @param absoluteFilePath The full path and filename e.g. "/product/myxmlfile.xml".
	 */
	public static String getXml(String absoluteFilePath)
	{
		// Returns null only when the file is missing. On a read error, the text read so far is
		// returned. Every line, including the last, ends with \r\n.
		File file = new File(absoluteFilePath);
		if(!file.exists()) return null;
		StringBuffer xmlString = new StringBuffer();
		String xmlLine = null;
		FileInputStream fs = null;
		try
		{
			fs = new FileInputStream(absoluteFilePath);
			DataInputStream ds = new DataInputStream(fs);
			BufferedReader bufreader = new BufferedReader(new InputStreamReader(ds, "UTF-8"));
			
			while ((xmlLine = bufreader.readLine()) != null)
			{
				xmlString.append(xmlLine + "\r\n");
			}
			bufreader.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}finally
		{
			try {
				if (fs != null) fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlString.toString();
	}

	/**
	 * @param elementName
	 * @param xmlString
	 * @param attributes filled with the XML element attributes and their
	 * associated values
	 * @return The contents of the element
	 */
	public static String getElement(String elementName, String xmlString, Hashtable attributes)
	{
		// The open tag is matched by the prefix "<name", so it can also match a longer name that
		// starts the same way. Attributes are split on spaces, then on '='. Values keep their
		// quotes, and a value with spaces is glued back from its pieces. <Item code="A 1" size=2>
		// fills code -> "\"A 1\"" and size -> "2".
		String openTag = "<" + elementName;
		int startIndex = xmlString.indexOf(openTag);
		// bail if its not here
		if (startIndex < 0) { return ""; }
		// find the close of the open tag
		int closeIndex = xmlString.indexOf(">", startIndex);
		if (closeIndex < startIndex)
		{
			return "";
		}	
		String attTest = xmlString.substring(startIndex + openTag.length(), closeIndex);
		String[] attTags = attTest.split(" ");

		String attName = "";
		for (int a = 0; a < attTags.length; a++)
		{
			// get the attribute name/value
			String[] tagSplit = attTags[a].split("=");
			if (tagSplit.length > 1)
			{
				attName = tagSplit[0].trim();
				// A value containing N/A or n/a is not stored, so the attribute is absent from the
				// table.
				if (!tagSplit[1].contains("N/A") && !tagSplit[1].contains("n/a"))
				{
					attributes.put(attName, tagSplit[1]);
				}				
			}				
			else
			{
				// didn't find a delimiter, treat it as a continuation of the previous entry
				// add valid tags and skip blank tags
				if (attName != null && attName.length() > 0)
				{
					String attValue = (String)attributes.get(attName) + " " + tagSplit[0];
					if (!attValue.contains("N/A") && !attValue.contains("n/a"))
					{
						attributes.put(attName, attValue.trim());
					}				
				}				
			}
		}

		// find the ending tag
		String closeTag = "</" + elementName + ">";
		// The close tag is searched from the start of the whole string. A same-named close tag
		// before the open tag makes this return "".
		int endIndex = xmlString.indexOf(closeTag);
		if (endIndex <= startIndex) {
			return "";
		}

		// return the contents
		return xmlString.substring(closeIndex + 1, endIndex);
	}

	public static int getIntElement(String elementName, String xmlData)
	{
		int value = 0;
		try
		{
			String strValue = getElement(elementName, xmlData);
			// Missing, empty, "null" in any case, or unparsable text all give 0.
			if (strValue != null && strValue.length() > 0 && strValue.compareToIgnoreCase("null") != 0)
				value = Integer.parseInt(strValue);
		}catch (Exception exception)
		{}
		return value;
	}
	
	public static long getLongElement(String elementName, String xmlData)
	{
		long value = 0;
		try
		{
			String strValue = getElement(elementName, xmlData);
			if (strValue != null && strValue.length() > 0)
				value = Long.parseLong(strValue);
		}catch (Exception exception)
		{}
		return value;
	}
	
	public static boolean getBooleanElement(String elementName, String xmlData)
	{
		return getBooleanElement(elementName, xmlData, false);
	}
	
	public static boolean getBooleanElement(String elementName, String xmlData, boolean defaultValue)
	{
		String strValue = getElement(elementName, xmlData);
		if (strValue != null && strValue.length() != 0)
		{
			// Only "true", in any case, gives true. Other non-empty text gives false, and the
			// default is used only when the element is missing or empty.
			return Boolean.parseBoolean(strValue);
		}
		else return defaultValue;
	}
	
	public static double getDoubleElement(String elementName, String xmlData)
	{
		double value = 0.0;
		String strValue = getElement(elementName, xmlData);
		if (strValue != null && strValue.length() > 0)
		{
			try
			{
				// Parsing goes through RegionalDecimalFormat, not Double.parseDouble. Any
				// exception leaves 0.0.
				RegionalDecimalFormat decimalFormat = new RegionalDecimalFormat("0.00###");
				value = decimalFormat.convertRegionalTextToDecimal(decimalFormat, strValue);
			}catch (Exception exception)
			{}
		}
		
		return value;
	}

	/**
	 * Returns the contents of an element.
	 * @param elementName
	 * @param xmlString
	 * @return String
	 */
	public static String getElement(String elementName, String xmlString)
	{
		// Look for a simple open tag
		// <elementNname>STUFF</elementName>
		// findOpen returns -1 if it doesn't find a simple open tag
		int openIndex = xmlString.indexOf("<" + elementName + ">");

		// does this element have attributes?
		if (openIndex < 0)
		{
			// if we don't find the simple tag, try looking for one with attributes
			// <elementNname ATTRIBUTE="VALUE">STUFF</elementName>
			openIndex = xmlString.indexOf("<" + elementName + " ");
		}

		// bail if its still not here
		if (openIndex < 0) {
			return "";
		}

		// find the close of the open tag
		int closeIndex = xmlString.indexOf(">", openIndex);
		if (closeIndex < openIndex) {
			return "";
		}

		// find the ending tag
		String closeTag = "</" + elementName + ">";
		// The exact "<name>" is tried before "<name ", so a longer name is not matched. The first
		// close tag in the string ends the content: "<A>1</A><A>2</A>" gives "1".
		int endIndex = xmlString.indexOf(closeTag);
		if (endIndex <= openIndex) {
			return "";
		}

		// return the contents
		return xmlString.substring(closeIndex + 1, endIndex);
	}

	/**
	 * Returns the int value stored under the given key, or 0 if it is missing or not a number.
	 * @param element
	 * @param elements
	 * @return int
	 */
	public static int getIntElement(String element, Hashtable elements)
	{
		int value = 0;
		// Stored values are cast to String, so a value of another type throws ClassCastException,
		// which is not caught here.
		String elementValue = (String)elements.get(element);
		if (elementValue != null && !elementValue.isEmpty())
		{
			try
			{
				value = Integer.parseInt(elementValue);
			}catch (NumberFormatException exception)
			{
				value = 0;
			}			
		}
		return value;
	}

	public static double getDoubleElement(String element, Hashtable elements)
	{
		double value = 0.0;
		String elementValue = (String)elements.get(element);
		if (elementValue != null && !elementValue.isEmpty())
		{
			try
			{
				value = Double.parseDouble(elementValue);
			}catch (NumberFormatException exception)
			{
				value = 0.0;
			}			
		}
		return value;
	}

	public static long getLongElement(String element, Hashtable elements)
	{
		long value = 0;
		String elementValue = (String)elements.get(element);
		if (elementValue != null && !elementValue.isEmpty())
		{
			try
			{
				value = Long.parseLong(elementValue);
			}catch (NumberFormatException exception)
			{
				value = 0;
			}			
		}
		return value;
	}

	public static boolean getBooleanElement(String element, Hashtable elements)
	{
		boolean value = false;
		String elementValue = (String)elements.get(element);
		if (elementValue != null && !elementValue.isEmpty())
		{
			try
			{
				value = Boolean.parseBoolean(elementValue);
			}catch (NumberFormatException exception)
			{
				value = false;
			}			
		}
		return value;
	}

	public static String getElement(String elementName, Hashtable elements)
	{
		String element = (String)elements.get(elementName);
		// Never returns null. A missing key gives "".
		if(element== null) element = "";
		return element;
	}

	
	/**
	 * Returns a list of all elements in the buffer
	 * @param xmlString
	 * @return Hashtable
	 */
	public static Hashtable getElements(String xmlString)
	{
		// Single-pass scanner that maps each tag name to its text. A leaf like <B>1</B> stores
		// "1". An element with no text before its first '<' stores its raw inner block up to its
		// close tag, and scanning jumps past that block, so children are not stored separately:
		// <A><B>1</B></A> gives A -> "<B>1</B>" and no B entry. Whitespace counts as text, so in
		// indented XML a parent is stored as the newline and spaces before its first child. A
		// repeated name keeps the last value.
		Hashtable elements = new Hashtable();
		int xmlLen = xmlString.length();
		boolean getName = false;
		boolean getData = false;
		String value = "";
		String name = "";
		for (int i = 0; i < xmlLen; i++)
		{
			char ch = xmlString.charAt(i);
			if (getData)
			{
				if (ch != '<')
				{
					value = value + ch;
					continue;
				}
				// found an end tag
				else
				{
					// if we have already collected data just save it
					if (!value.isEmpty())
					{
						elements.put(name, value);
					}
					// has not given us data, and it may have more elements of its own,
					// reset and start the loop over staring at the opening tag of this
					// set.
					else
					{
						// now find the end tag
						String endTag = "</" + name + ">";
						int endTagIndex = xmlString.indexOf(endTag, i);
						if (endTagIndex >= 0)
						{
							String xmlBlock = xmlString.substring(i, endTagIndex);
							elements.put(name, xmlBlock);
							// i is moved to the close tag and the loop's i++ steps past its '<',
							// so the nested block is never scanned element by element.
							i = i + xmlBlock.length();
						}
					}
					value = "";
					name = "";
					getName = false;
					// ch still holds the '<' that ended the data, so control falls through and
					// that '<' starts the next tag name (often the "/name" of the close tag, which
					// then yields no entry).
					getData = false;
					// this may fall through and pick up the start of another element
				}
			}

			if (getName)
			{
				if (ch == '>')
				{
					// the next section is data
					getName = false;
					getData = true;
					continue;
				}
				else
				{
					// The name collects every character up to '>', so an open tag with attributes
					// is stored under a key like "A x=1", not "A".
					name = name + ch;
				}
				continue;
			}

			// its not data and its not inside a name, see if its the beginning
			if (ch == '<')
			{
				// start picking up the tag name
				getName = true;
			}
			else if (ch == '/')
			{
				// got an end tag when we aren't in 'getData' mode
				// skip it
				value = "";
				name = "";
				getName = false;
				getData = false;
			}
		}

		return elements;
	}

	/**
	 * Returns the contents of a tagged data section.
	 * @param dataTag
	 * @param dataString
	 * @return String
	 */
	public static String getTag(String dataTag, String dataString)
	{
		// Look for a simple open tag
		// {tag}STUFF{/tag}
		// findOpen returns -1 if it doesn't find a simple open tag
		int openIndex = dataString.indexOf("{" + dataTag + "}");

		// does this element have attributes?
		if (openIndex < 0)
		{
			// if we don't find the simple tag, try looking for one with attributes
			// {tag ATTRIBUTE="VALUE"}STUFF{/tag}
			openIndex = dataString.indexOf("{" + dataTag + " ");
		}

		// bail if its still not here
		if (openIndex < 0) {
			return "";
		}

		// find the close of the open tag
		int closeIndex = dataString.indexOf("}", openIndex);
		if (closeIndex < openIndex) {
			return "";
		}

		// find the ending tag
		String closeTag = "{/" + dataTag + "}";
		int endIndex = dataString.indexOf(closeTag);
		if (endIndex <= openIndex) {
			return "";
		}

		// return the contents
		return dataString.substring(closeIndex + 1, endIndex);
	}

	/**
	 * @param openTag
	 * @param xmlString
	 * @return the element block including its open and close tags
	 */
	public static String getXmlBlock(String openTag, String xmlString)
	{
		// look to see if the tag exists as is
		int startIndex = xmlString.indexOf("<" + openTag + ">");
		// if not, look for a tag with attributes
		if (startIndex < 0)
		{
			// Returns the text from the open tag through the first matching close tag, with both
			// tags included.
			startIndex = xmlString.indexOf("<" + openTag + " ");
		}
		// bail if its not here
		if (startIndex < 0)
		{
			return "";
		}
		// find the close of the open tag
		int closeIndex = xmlString.indexOf(">", startIndex);
		if (closeIndex < startIndex)
		{
			return "";
		}
		// find the ending tag
		String closeTag = "</" + openTag + ">";
		int endIndex = xmlString.indexOf(closeTag) + closeTag.length();
		if (endIndex > startIndex)
		{
			return xmlString.substring(startIndex, endIndex);
		}
		return "";
	}

	/**
	 * @param dataTag
	 * @param dataString
	 * @param dataTags
	 * @return a block of data and fills the datatags variable with the
	 * element tags found within it
	 */
	public static String getDataBlock(String dataTag, String dataString, Hashtable dataTags)
	{
		// When the plain "{tag}" form is present, no attributes are parsed and dataTags is left
		// untouched.
		if (dataString.indexOf("{" + dataTag + "}") > -1)
		{
			return getDataBlock(dataTag, dataString);
		}

		// use the version without the }
		String openTag = "{" + dataTag + " ";
		// look to see if the tag exists as is
		int startIndex = dataString.indexOf(openTag);
		// bail if its not here
		if (startIndex < 0)
		{
			return "";
		}
		// find the close of the open tag
		int closeIndex = dataString.indexOf("}", startIndex);
		if (closeIndex < startIndex)
		{
			return "";
		}

		String attTest = dataString.substring(startIndex + openTag.length(), closeIndex);
		String[] attTags = attTest.split(" ");

		String attName = "";
		for (int a = 0; a < attTags.length; a++)
		{
			// get the attribute name/value
			String[] tagSplit = attTags[a].split("=");
			if (tagSplit.length > 1)
			{
				attName = tagSplit[0].trim();
				if (!tagSplit[1].contains("N/A") && !tagSplit[1].contains("n/a"))
				{
					dataTags.put(attName, tagSplit[1]);
				}	
			}				
			else
			{
				// add valid tags and skip blank tags
				if (attName != null && attName.length() > 0)
				{
					String attValue = (String)dataTags.get(attName) + " " + tagSplit[0];
					if (!attValue.contains("N/A") && !attValue.contains("n/a"))
					{
						dataTags.put(attName, attValue.trim());
					}
				}				
			}
		}

		// find the ending tag
		String closeTag = "{/" + dataTag + "}";
		int endIndex = dataString.indexOf(closeTag) + closeTag.length();
		if (endIndex > startIndex)
		{
			return dataString.substring(startIndex, endIndex);
		}
		return "";
	}
	/**
	 * @param dataTag
	 * @param dataString
	 * @return the data block including its open and close tags
	 */
	public static String getDataBlock(String dataTag, String dataString)
	{
		// look to see if the tag exists as is
		int startIndex = dataString.indexOf("{" + dataTag + "}");
		// if not, look for a tag with attributes
		if (startIndex < 0)
		{
			startIndex = dataString.indexOf("{" + dataTag + " ");
		}
		// bail if its not here
		if (startIndex < 0)
		{
			return "";
		}
		// find the close of the open tag
		int closeIndex = dataString.indexOf("}", startIndex);
		if (closeIndex < startIndex)
		{
			return "";
		}
		// find the ending tag
		String closeTag = "{/" + dataTag + "}";
		int endIndex = dataString.indexOf(closeTag) + closeTag.length();
		if (endIndex > startIndex)
		{
			return dataString.substring(startIndex, endIndex);
		}
		return "";
	}

	/**
	 * @param dataTag
	 * @param dataString
	 * @return the contents of a block between tags
	 */
	public static String getDataBlockContents(String dataTag, String dataString)
	{
		// look to see if the tag exists as is
		int startIndex = dataString.indexOf("{" + dataTag + "}");
		// if not, look for a tag with attributes
		if (startIndex < 0)
		{
			startIndex = dataString.indexOf("{" + dataTag + " ");
		}
		// bail if its not here
		if (startIndex < 0)
		{
			return "";
		}
		// find the close of the open tag
		int closeIndex = dataString.indexOf("}", startIndex);
		if (closeIndex < startIndex)
		{
			return "";
		}
		// find the ending tag
		String closeTag = "{/" + dataTag + "}";
		int endIndex = dataString.indexOf(closeTag) + closeTag.length();
		// Adding and then subtracting the length leaves the raw index, so a missing close tag
		// gives -1 and the method returns "".
		endIndex = endIndex - closeTag.length();
		if (endIndex > startIndex)
		{
			return dataString.substring(closeIndex + 1, endIndex);
		}
		return "";
	}

	/**
	 * @param xmlString
	 * @param tag
	 * @param newValue
	 * @return The updated xml string
	 */
	public static String replaceXmlDataTag(String xmlString, String tag, String newValue)
	{
		StringBuffer tagBuffer = new StringBuffer();

		String openTag = "<" + tag + ">";
		int beginIndex = xmlString.indexOf(openTag);
		// Only the "<tag>" marker is replaced by newValue. The content and the close tag stay in
		// place.
		int endIndex = beginIndex + openTag.length();

		// sanity check
		if (beginIndex < 0) {
			return xmlString;
		}

		// build the new string
		tagBuffer = tagBuffer.append(xmlString.substring(0, beginIndex)).append(newValue).append(
				xmlString.substring(endIndex));

		// recurse through all entries if there are more
		String newString = new String(tagBuffer);
		if (xmlString.indexOf(openTag) >= 0)
			return replaceXmlDataTag(newString, tag, newValue);

		return newString;
	}

	/**
	 * @param xmlString
	 * @param tag
	 * @param newValue
	 * @return The updated xml string
	 */
	public static String replaceXmlBlock(String xmlString, String tag, String newValue)
	{
		StringBuffer tagBuffer = new StringBuffer();

		String openTag = "<" + tag;
		String closeTag = "</" + tag + ">";

		int beginIndex = xmlString.indexOf(openTag);

		// sanity check
		if (beginIndex < 0)
		{
			return xmlString;
		}
		// The first block from a "<tag" prefix through its close tag is replaced as a whole, and
		// any later blocks stay.
		int endIndex = xmlString.indexOf(closeTag, beginIndex) + closeTag.length();

		// build the new string
		tagBuffer = tagBuffer.append(xmlString.substring(0, beginIndex)).append(newValue).append(
				xmlString.substring(endIndex));

		return new String(tagBuffer);
	}

	/**
	 * @param tag
	 * @param blockString
	 * @return String that contains the text found inside holders
	 */
	public static String getBlock(String tag, String blockString)
	{
		// Look for a simple open tag
		// {tag}STUFF{/tag}
		// findOpen returns -1 if it doesn't find a simple open tag
		int openIndex = blockString.indexOf("{" + tag + "}");

		// does this string have tags with elements?
		if (openIndex < 0)
		{
			// if we don't find the simple tag, try looking for one with elements
			// {tag ATTRIBUTE="VALUE"}STUFF{/tag}
			openIndex = blockString.indexOf("{" + tag + " ");
		}

		// bail if its still not here
		if (openIndex < 0) {
			return "";
		}

		// find the close of the open tag
		int closeIndex = blockString.indexOf("}", openIndex);
		if (closeIndex < openIndex) {
			return "";
		}

		// find the ending tag
		String closeTag = "{/" + tag + "}";
		int endIndex = blockString.indexOf(closeTag);
		if (endIndex <= openIndex) {
			return "";
		}

		// return the contents
		return blockString.substring(closeIndex + 1, endIndex);
	}

	/**
	 * @param xmlString
	 * @param tag
	 * @param newValue
	 * @return The updated xml string
	 */
	public static String replaceDataTag(String xmlString, String tag, String newValue)
	{
		StringBuffer tagBuffer = new StringBuffer();

		String openTag = "{" + tag + "}";
		int beginIndex = xmlString.indexOf(openTag);
		int endIndex = beginIndex + openTag.length();

		// sanity check
		if (beginIndex < 0) {
			return xmlString;
		}

		// build the new string
		tagBuffer = tagBuffer.append(xmlString.substring(0, beginIndex)).append(newValue).append(
				xmlString.substring(endIndex));

		// recurse through all entries if there are more
		String newString = new String(tagBuffer);
		// Each call removes one marker and the call with no marker left returns, so every "{tag}"
		// is replaced. A newValue containing "{tag}" would never run out of markers.
		if (xmlString.indexOf(openTag) >= 0)
			return replaceDataTag(newString, tag, newValue);

		return newString;
	}

	/**
	 * @param xmlString
	 * @param tag
	 * @param newValue
	 * @return The updated xml string
	 */
	public static String replaceBlock(String xmlString, String tag, String newValue)
	{
		StringBuffer tagBuffer = new StringBuffer();

		String openTag = "{" + tag + "}";
		String closeTag = "{/" + tag + "}";

		int beginIndex = xmlString.indexOf(openTag);
		// When no plain "{tag}" exists, the bare "{tag" prefix is tried so that a tag with
		// attributes also matches.
		if (beginIndex < 0)
		{
			// try looking for an open tag with attributes
			openTag = "{" + tag;
			beginIndex = xmlString.indexOf(openTag);
		}

		// sanity check
		if (beginIndex < 0)
		{
			return xmlString;
		}
		int endIndex = xmlString.indexOf(closeTag, beginIndex) + closeTag.length();

		// build the new string
		tagBuffer = tagBuffer.append(xmlString.substring(0, beginIndex)).append(newValue).append(
				xmlString.substring(endIndex));

		return new String(tagBuffer);
	}

	/**
	 * Returns a vector containing all occurrences of an element's data in
	 * the buffer.
	 * @param elementName
	 * @param xmlString
	 * @return Vector
	 */
	public static Vector getElementList(String elementName, String xmlString)
	{
		Vector listByElement = new Vector();

		// walk through the list looking for all occurrences of
		// the given value
		boolean iterate = true;
		int i = 0;
		while (iterate)
		{
			// walk through the list looking for all occurrences of the
			// element name
			int openIndex = xmlString.indexOf("<" + elementName, i);
			// find the close of the open tag
			int closeIndex = xmlString.indexOf(">", openIndex);
			// find the ending tag
			String closeTag = "</" + elementName + ">";
			int endIndex = xmlString.indexOf(closeTag, openIndex);

			if ((closeIndex > openIndex) && (openIndex >= 0) && (endIndex > openIndex))
			{
				// return the contents
				String elementData = xmlString.substring(closeIndex + 1, endIndex);

				// put this in the list
				listByElement.add(elementData);

				i = endIndex;
			}
			else
			{
				iterate = false;
			}
		}
		return listByElement;
	}

	/**
	 * Returns a vector containing all occurrences of a tagged section's data in
	 * the buffer.
	 * @param elementName
	 * @param dataString
	 * @return Vector
	 */
	public static Vector getTaggedList(String elementName, String dataString)
	{
		Vector listByElement = new Vector();

		// walk through the list looking for all occurrences of
		// the given value
		boolean iterate = true;
		int i = 0;
		while (iterate)
		{
			// walk through the list looking for all occurrences of the
			// element name
			int openIndex = dataString.indexOf("{" + elementName, i);
			// find the close of the open tag
			int closeIndex = dataString.indexOf("}", openIndex);
			// find the ending tag
			String closeTag = "{/" + elementName + "}";
			int endIndex = dataString.indexOf(closeTag, openIndex);

			if ((closeIndex > openIndex) && (openIndex >= 0) && (endIndex > openIndex))
			{
				// return the contents
				String elementData = dataString.substring(closeIndex + 1, endIndex);

				// put this in the list
				listByElement.add(elementData);

				i = endIndex;
			}
			else
			{
				iterate = false;
			}
		}
		return listByElement;
	}
	
	/**
	 * @param elementName
	 * @param xmlString
	 * @param attributeList
	 * @return Returns a list inside of an XML element and fills the attibuteList with xml attributes
	 */
	public static Vector getElementList(String elementName, String xmlString, Vector attributeList)
	{
		Vector listByElement = new Vector();

		// walk through the list looking for all occurrences of
		// the given value
		// loop through elements while we have valid index values
		boolean iterate = true;
		int i = 0;
		while (iterate)
		{
			// walk through the list looking for all occurrences of the
			// element name
			int openIndex = xmlString.indexOf("<" + elementName, i);
			// find the ending tag
			String closeTag = "</" + elementName + ">";
			int endIndex = xmlString.indexOf(closeTag, openIndex);

			if (openIndex >= 0 && endIndex > openIndex)
			{
				// find the close of the open tag
				int closeIndex = xmlString.indexOf(">", openIndex);
				
				if (closeIndex > openIndex)
				{
					Hashtable elementAttributes = new Hashtable();
					// The attribute text starts just after "<" plus the name and runs to the first
					// '>'.
					String attributeData = xmlString.substring(openIndex + elementName.length() + 1, closeIndex);
					String[] attTags = attributeData.split(" ");

					String attName = "";
					for (int a = 0; a < attTags.length; a++)
					{
						// get the attribute name/value
						String[] tagSplit = attTags[a].split("=");
						
						if (tagSplit.length > 1)
						{
							attName = tagSplit[0].trim();
							if (!tagSplit[1].contains("N/A") && !tagSplit[1].contains("n/a"))
							{
								elementAttributes.put(attName, tagSplit[1]);
							}
						}
						else
						{
							// didn't find a delimiter, treat it as a continuation of the previous entry
							// add valid tags and skip blank tags
							if (attName != null && attName.length() > 0)
							{
								String attValue = (String)elementAttributes.get(attName) + " " + tagSplit[0];
								if (!attValue.contains("N/A") && !attValue.contains("n/a"))
								{
									elementAttributes.put(attName, attValue.trim());
								}
							}
						}

					}
					
					// attributeList gets exactly one table per element returned, in the same
					// order, so index i in both lists refers to the same element.
					attributeList.add(elementAttributes);
					
					// return the contents
					String elementData = xmlString.substring(closeIndex + 1, endIndex);
					// put this in the list
					listByElement.add(elementData);
					
					i = endIndex;
				}				
			}
			else
			{
				iterate = false;
			}
		}
		return listByElement;
	}

	/**
	 * Reads the lines from the socket until the stream ends.
	 *  @return the text received, or null if reading failed.
	 */
	public String readSocketBytes(Socket socket, String endString) throws Exception
	{
		// Reads until the peer closes its side (readLine gives null), not until any end marker.
		// Closing the reader also closes the socket. Returns null if reading fails.
		StringBuffer xmlBuffer = new StringBuffer();
		String xmlLine = null;
		BufferedReader bufreader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		try {
	
			while ((xmlLine = bufreader.readLine()) != null)
			{
				xmlBuffer.append(xmlLine + "\n");
			}

		}catch (Exception e) {
			bufreader.close();
			return null;
		}
		bufreader.close();
		return xmlBuffer.toString();
	}
	

	/**
	 * Returns the given bytes compressed as a single zip entry.
	 *  @return byte[]
	 */
	public byte[] zip(byte[] b)
	{
		// Wraps the bytes as one entry named "data", the form that unzip reads back. On an
		// IOException, whatever was written so far is returned.
		if (b == null) return null;
		
		//wrap the bytestream in 'zip' compression
		ZipOutputStream	zo = null;
		ByteArrayOutputStream byteout = null;
		// reset result byte array
		byte[] zipStream = null;
		try
		{
			// wrap the zipped data in a byte stream
			byteout = new ByteArrayOutputStream();
			//wrap the byte stream it in a zip output stream
			zo = new ZipOutputStream(byteout);
			//create the new zip entry and add it to the zip file
			zo.putNextEntry(new ZipEntry("data"));
			//load the zip entry with current byte[]
			zo.write(b);
			// finish writing data
			zo.closeEntry();
			// done writing
			zo.close();
		}catch (IOException e)
		{
			e.printStackTrace();
		}
		//now move zipped stream to output byte[]
		zipStream = byteout.toByteArray();
		// return zipped byte stream
		return zipStream;
	}

	/**
	 * Returns a converted byte stream that can be extracted to an xml string.
	 *  @return byte[]
	 */
	public byte[] unzip(byte[] b)
	{
		// Only the first entry is extracted. Each chunk is added by copying all earlier output
		// into a new array. Returns null when nothing was read.
		if (b == null) return null;
		
		//extract item from zip stream and stuff into the out byte stream
		byte[] unzipOutput = null;
		ByteArrayInputStream	byteinput = null;
		ZipInputStream			zipinput = null;
		//create a buffer from passed stream
		try
		{
			byteinput = new ByteArrayInputStream(b);
			zipinput = new ZipInputStream(byteinput);
			//point to first entry in zip
			ZipEntry entry = zipinput.getNextEntry();
			if (entry == null) return unzipOutput;
			System.out.println(" zip entry name " + entry.getName());
			//directories are not extracted
			if (!entry.isDirectory())
			{
				//extract the data segment from the zip stream in fixed-size chunks
				long entrySize = entry.getSize();
				// The declared entry size is overridden, and the data is read in 32000-byte chunks
				// whatever the entry size.
				entrySize = 32000;
				byte[] outbuffer = new byte[(int)entrySize];
				int bytesRead = 0;
				//keep track of available bytes while we are looping
				int bytesAvail = zipinput.available();
				//if there are more bytes than buffer space
				//we'll need to make multiple passes to read all of the raw data from the stream
				while (bytesAvail > 0)
				{
					// reset the input buffer
					byte[] inbuffer = new byte[(int)entrySize];
					//now read in the buffer, stuffs first stream it can get
					bytesRead = zipinput.read(inbuffer, 0, (int)entrySize);
					if (bytesRead > -1)
					{
						System.out.println(new String(inbuffer));
						if (unzipOutput == null)
						{
							unzipOutput = new byte[bytesRead];
							//copy the input buffer into the output buffer
							System.arraycopy(inbuffer, 0, unzipOutput, 0, bytesRead);
						}else
						{
							byte[] sumBytes = new byte[unzipOutput.length + bytesRead];
							//copy the current stream byte[] into the sum buffer
							System.arraycopy(unzipOutput, 0, sumBytes, 0, unzipOutput.length);
							//add the inbuffer to the sum buffer
							System.arraycopy(inbuffer, 0, sumBytes, unzipOutput.length, bytesRead);
							unzipOutput = sumBytes;
						}
					}
					//set available bytes to loop again if needed
					bytesAvail = zipinput.available();
				}
			}
		}catch (IOException e)
		{e.printStackTrace();}
		
		return unzipOutput;
	}

	public void postTime()
	{
		Date today = new Date();
		System.out.println(today.getTime());
	}

	/**
	 * @param socket
	 * @param xmlRequest
	 * @return String response from socket
	 */
	public String sendRequest(Socket socket, String xmlRequest) throws Exception {
		// The writer is flushed but not closed, so the socket stays open for readSocketBytes to
		// read the reply.
		BufferedOutputStream bufOut = new BufferedOutputStream(socket.getOutputStream());

		OutputStreamWriter sout = new OutputStreamWriter(bufOut, "UTF8");
		sout.write(xmlRequest);
		sout.flush();

		String xmlResponse = new Utility().readSocketBytes(socket, "POSServerRequest");

		return xmlResponse;
	}

	public static void sendReply(Socket socket, String data, String status) throws IOException
	{
		String xmlData = "<POSReply>\n";
		xmlData = xmlData + "    <Status>" + status + "</Status>\n";
		xmlData = xmlData + "    <Message>" + data + "</Message>\n";
		xmlData = xmlData + "</POSReply>\n";
		
		// Closing the PrintStream closes the socket, so only one reply can be sent per socket.
		// data and status are inserted as given, without escaping.
		PrintStream ps = new PrintStream(socket.getOutputStream());
		ps.println(xmlData);
		ps.flush();
		ps.close();
	}
	
	public static int convertColor(Color awtColor)
	{
		int red = awtColor.getRed();
		int green = awtColor.getGreen();
		int blue = awtColor.getBlue();
		
		// Packs the colour with red in the low byte and blue in the high byte. Red 1, green 2,
		// blue 3 gives 1 + 512 + 196608 = 197121.
		int accuRightColor = red + (green*(256)) + (blue*(256*256));
		
		return accuRightColor;
	}

	public static boolean writeZipFile(String pathName, String innerZipFilePathName)
	{
		ZipOutputStream zipOut = null;
		FileInputStream fileInput = null;
		try {
			zipOut = new ZipOutputStream(new FileOutputStream(pathName));
			int bytesRead;
			byte[] buffer = new byte[1024];
			// The entry name is the input path exactly as passed, and the same path is the file
			// read. Any IO failure returns false.
			ZipEntry entry = new ZipEntry(innerZipFilePathName);
			zipOut.putNextEntry(entry);
			fileInput = new FileInputStream(innerZipFilePathName);
			while ((bytesRead = fileInput.read(buffer)) > 0)
			{
				zipOut.write(buffer, 0, bytesRead);
			}
			zipOut.closeEntry();

			// close the streams
			zipOut.close();
			fileInput.close();
		}catch (IOException exception)
		{
			return false;
		}finally
		{
			try { if (fileInput != null) fileInput.close(); } catch (IOException e) {}
			try { if (zipOut != null) zipOut.close(); } catch (IOException e) {}
		}

		return true;
	}

	public static boolean readZipFile(String pathName, String innerZipFilePathName)
	{
		try {
			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(pathName));
			int bytesRead;

			// Only the first entry is extracted, and it is written to innerZipFilePathName
			// whatever the entry's own name.
			ZipEntry entry = zipIn.getNextEntry();
			if (entry == null)
			{
				zipIn.close();
				return false;
			}

			System.out.println("archive=" + entry.getName() + ", output=" + innerZipFilePathName);

			// open output stream
			OutputStream fileOut = new FileOutputStream(innerZipFilePathName);
			byte[] buffer = new byte[1024];

			while ((bytesRead = zipIn.read(buffer)) > 0)
			{
				fileOut.write(buffer, 0, bytesRead);
			}
			fileOut.close();

			// close the input stream
			zipIn.close();

		}catch (IOException exception)
		{
			return false;
		}
		return true;
	}

	public static String insertSpecial(String original)
	{
		String enc = "";
		if (original == null) return enc;
		// walk through the passed string and hunt for illegal characters
		// being sure to use the correct character code numbers
		int ch = 0;
		int inputStringLength = original.length();
		for (int i = 0; i < inputStringLength; i++)
		{
			ch = original.charAt(i);
			// Characters above 128 become decimal references, which translateSpecial reads back:
			// 'é' (233) becomes "&#233;". Character 128 itself is copied unchanged.
			if (ch > (char)128)
			{
				enc = enc + "&#";
				enc = enc + new Integer(ch).toString();
				enc = enc + ";";
			}
			else
			{enc = enc + (char)ch;}
		}
		return enc;
	}
	
	
	/**
	 * A hash that agrees with equalsIgnoreCase, so "Cash" and "CASH" give the same value; null gives 0.
	 */
	public static int hashIgnoreCase(String text)
	{
		int hash = 0;
		if (text != null)
			for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
				hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.codePointAt(i)));
		return hash;
	}

	public static String encodeString(String target)
	{
		try 
		{
			// Already-escaped &amp;, &apos; and &quot; are decoded first so they are not escaped
			// twice. "a &amp; b" stays "a &amp; b". &lt; and &gt; are not decoded first, so "&lt;"
			// becomes "&amp;lt;".
			target = target.replaceAll("&amp;", "&");
			target = target.replaceAll("&apos;", "'");
			target = target.replaceAll("&quot;", "\"");
		    // '&' must be escaped before the other characters, or the '&' in the entities made
		    // below would be escaped again.
		    target = target.replaceAll("&", "&amp;");
		    target = target.replaceAll("<", "&lt;");
		    target = target.replaceAll(">", "&gt;");
		    target = target.replaceAll("'", "&apos;");
		    target = target.replaceAll("\"", "&quot;");
		  }
		  catch (Exception e) {}
		  
		  return target;
	}
	
	public static String fixString(String textValue)
	{
		// Null or empty gives a single space, whereas fixStringNoPad gives "".
		if(textValue == null) return " ";
		if(textValue.length() == 0) return " ";
		
		return textValue;
	}
	
	public static String removeDoubleQuotes(String textValue)
	{
		if(textValue == null) return "";
		if(textValue.length() == 0) return "";
		textValue = textValue.replace("\"", "");
		return textValue;
	}
	
	//rounds to two decimal places
    public static double roundDoubleToPennies(double d){
    	// Math.round rounds halves toward positive infinity: 0.125 gives 12.5, then 13, then 0.13,
    	// while -0.125 gives -12, then -0.12.
    	long temp = Math.round(d*100);
    	return new Double(temp)/100;
    }
    
    //rounds using a factor of 100000
    public static double roundDoubleToFourPlaces(double d){
    	// A factor of 100000 keeps five decimal places: 1.234567 gives 123457, then 1.23457.
    	long temp = Math.round(d*100000);
    	return new Double(temp)/100000;
    }
	
	public static String fixStringNoPad(String textValue)
	{
		if(textValue == null) return "";
		if(textValue.length() == 0) return "";
		
		return textValue;
	}
	
	public static String getLiteralElement(String elementName, String xmlString) 
	{

		// Look for a simple open tag
		// <elementNname>STUFF</elementName>
		// findOpen returns -1 if it doesn't find a simple open tag
		int openIndex = xmlString.indexOf("<" + elementName + ">");

		// does this element have attributes?
		if (openIndex < 0)
		{
			// if we don't find the simple tag, try looking for one with attributes
			// <elementNname ATTRIBUTE="VALUE">STUFF</elementName>
			openIndex = xmlString.indexOf("<" + elementName + " ");
		}

		// bail if its still not here
		if (openIndex < 0) {
			// Same rules as getElement, but a missing element gives null instead of "", so callers
			// can tell missing from empty.
			return null;
		}

		// find the close of the open tag
		int closeIndex = xmlString.indexOf(">", openIndex);
		if (closeIndex < openIndex)
		{
			return null;
		}

		// find the ending tag
		String closeTag = "</" + elementName + ">";
		int endIndex = xmlString.indexOf(closeTag);
		if (endIndex <= openIndex) 
		{
			return null;
		}

		// return the contents
		return xmlString.substring(closeIndex + 1, endIndex);
	}
	
	public static byte[] getFileSegment(String fileName, int partitionSize, int partition)
	{
		ByteVector fileVector = new ByteVector();
		int readResult = 0;
		File baseFolder = new File(Environment.getExternalStorageDirectory() + "/zenverel/");
		File file = new File(Environment.getExternalStorageDirectory() + "/zenverel/" + fileName);
		
		// Canonical paths resolve ".." and links, so a fileName such as "../x" cannot reach
		// outside the zenverel folder. The request then gets an empty array.
		if (!isInsideFolder(baseFolder, file)) return fileVector.toBytes();
		
		// A partition past the end gives an empty array. For a 2500-byte file and partitionSize
		// 1000, partitions 0 to 2 are read and partition 2 returns 500 bytes. partitionSize must
		// be positive, because this division is outside the try.
		if (partition > (file.length()/partitionSize)) return fileVector.toBytes();
		
        try {
            byte[] buffer = new byte[partitionSize];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.skip(partition * partitionSize);
            readResult = bis.read(buffer);
            fileVector.appendBytes(buffer, readResult);
            bis.close();
    	}catch(Exception e)
    	{}
	    
	    return fileVector.toBytes();
	}
	
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			// The separator is appended so that a sibling like "/zenverel2/x" does not pass as
			// inside "/zenverel". The folder itself does not pass either.
			String basePath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}catch (IOException exception)
		{
			return false;
		}
	}
	
	/**
	 * Writes a socket request and reads the response
	 *  @return buffer String to be filled in with the bytes received.
	 */
	public String sendTerminalRequest(Socket socket, String xmlRequest) throws Exception
	{
		// Same exchange as sendRequest, but it reads through this instance.
		BufferedOutputStream bufOut = new BufferedOutputStream(socket.getOutputStream());

		OutputStreamWriter sout = new OutputStreamWriter(bufOut, "UTF8");
		sout.write(xmlRequest);
		sout.flush();
		return this.readSocketBytes(socket, "CustomerTerminalReply");
	}	
	
	private String translateColor(Color color)
	{
		 // Formats as "#RRGGBB" in uppercase hex: (255, 128, 0) gives "#FF8000".
		 return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	public static String getJSONString(String jsonString, String element)
	{
		if (jsonString == null || jsonString.isEmpty()) return "";
		String searchElement = "\"" + element + "\":";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return "";
		// The +1 skips the opening quote, so this assumes a quoted string value. The value ends at
		// the next quote, or at '}' when that comes first. An escaped quote inside the string ends
		// the value early.
		elementIndex = elementIndex + searchElement.length() + 1;
		//normally we're looking for a string terminated by quotes or end of element
		int stringEndIndex = jsonString.indexOf("\"", elementIndex);
		int altEndIndex = jsonString.indexOf("}", elementIndex);
		//we may not be dealing with a string, so perhaps the endIndex is the altEndIndex
		if (stringEndIndex == -1 || stringEndIndex > altEndIndex)
		{
			if (altEndIndex != -1)
			{
				stringEndIndex = altEndIndex;
			}
		}
		if (stringEndIndex == -1) stringEndIndex = jsonString.length();
		String value = jsonString.substring(elementIndex, stringEndIndex);
		if (value.compareToIgnoreCase("null") == 0) return "";
		// For an unquoted null followed by another quoted key, the skipped first character and the
		// end at the next quote leave "ull,". For example, {"a":null,"b":"x"} yields "ull," for
		// "a", and this maps it to "".
		if (value.compareToIgnoreCase("ull,") == 0) return "";
		return value;
	}
	
	public static double getJSONDouble(String jsonString, String jsonElement)
	{
		if (jsonString == null || jsonString.isEmpty()) return 0.0;
		String searchElement = "\"" + jsonElement + "\":";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return 0.0;
		// The value runs from just after the colon to the next ',' or '}', whichever comes first,
		// with every quote removed. {"a":1.5,"b":2} gives "1.5", and a last value like {"b":2}
		// ends at '}'. A nested object or a string holding a comma ends early, and a parse failure
		// gives 0.0.
		elementIndex = elementIndex + searchElement.length();
		//normally we're looking for a value terminated by a comma or end of element
		int stringEndIndex = jsonString.indexOf(",", elementIndex);
		int altEndIndex = jsonString.indexOf("}", elementIndex);
		//the value may be the last in the object, so perhaps the endIndex is the altEndIndex
		if (stringEndIndex == -1 || stringEndIndex > altEndIndex)
		{
			if (altEndIndex != -1)
			{
				stringEndIndex = altEndIndex;
			}
		}
		if (stringEndIndex == -1) stringEndIndex = jsonString.length();
		String value = jsonString.substring(elementIndex, stringEndIndex).replaceAll("\"", "");
		try
		{
			return Double.parseDouble(value);
		}catch (Exception exception)
		{
			return 0.0;
		}
	}

	public static long getJSONLong(String jsonString, String jsonElement)
	{
		if (jsonString == null || jsonString.isEmpty()) return 0;
		String searchElement = "\"" + jsonElement + "\":";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return 0;
		// Same extraction as getJSONDouble. Long.parseLong does not trim, so a space after the
		// colon makes this return 0.
		elementIndex = elementIndex + searchElement.length();
		//normally we're looking for a value terminated by a comma or end of element
		int stringEndIndex = jsonString.indexOf(",", elementIndex);
		int altEndIndex = jsonString.indexOf("}", elementIndex);
		//the value may be the last in the object, so perhaps the endIndex is the altEndIndex
		if (stringEndIndex == -1 || stringEndIndex > altEndIndex)
		{
			if (altEndIndex != -1)
			{
				stringEndIndex = altEndIndex;
			}
		}
		if (stringEndIndex == -1) stringEndIndex = jsonString.length();
		String value = jsonString.substring(elementIndex, stringEndIndex).replaceAll("\"", "");
		try
		{
			return Long.parseLong(value);
		}catch (Exception exception)
		{
			return 0;
		}
	}
	
	public static int getJSONInt(String jsonString, String jsonElement)
	{
		if (jsonString == null || jsonString.isEmpty()) return 0;
		String searchElement = "\"" + jsonElement + "\":";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return 0;
		// Same extraction as getJSONLong. The value must fit in an int or the result is 0.
		elementIndex = elementIndex + searchElement.length();
		//normally we're looking for a value terminated by a comma or end of element
		int stringEndIndex = jsonString.indexOf(",", elementIndex);
		int altEndIndex = jsonString.indexOf("}", elementIndex);
		//the value may be the last in the object, so perhaps the endIndex is the altEndIndex
		if (stringEndIndex == -1 || stringEndIndex > altEndIndex)
		{
			if (altEndIndex != -1)
			{
				stringEndIndex = altEndIndex;
			}
		}
		if (stringEndIndex == -1) stringEndIndex = jsonString.length();
		String value = jsonString.substring(elementIndex, stringEndIndex).replaceAll("\"", "");
		try
		{
			return Integer.parseInt(value);
		}catch (Exception exception)
		{
			return 0;
		}
	}
	
	public static boolean getJSONBoolean(String jsonString, String jsonElement)
	{
		if (jsonString == null || jsonString.isEmpty()) return false;
		String searchElement = "\"" + jsonElement + "\":";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return false;
		// Same extraction as the other getJSON readers. Only "true", in any case, gives true.
		elementIndex = elementIndex + searchElement.length();
		//normally we're looking for a value terminated by a comma or end of element
		int stringEndIndex = jsonString.indexOf(",", elementIndex);
		int altEndIndex = jsonString.indexOf("}", elementIndex);
		//the value may be the last in the object, so perhaps the endIndex is the altEndIndex
		if (stringEndIndex == -1 || stringEndIndex > altEndIndex)
		{
			if (altEndIndex != -1)
			{
				stringEndIndex = altEndIndex;
			}
		}
		if (stringEndIndex == -1) stringEndIndex = jsonString.length();
		String value = jsonString.substring(elementIndex, stringEndIndex).replaceAll("\"", "");
		try
		{
			return Boolean.parseBoolean(value);
		}catch (Exception exception)
		{
			return false;
		}
	}
	
	public static String[] getJSONArray(String jsonString, String jsonElement)
	{
		String[] jsonArray = new String[0];
		if (jsonString == null || jsonString.isEmpty()) return jsonArray;
		String searchElement = "\"" + jsonElement + "\":[";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return jsonArray;
		//find the end of the array 
		int startIndex = elementIndex + searchElement.length();
		int altEndIndex = findJSONArrayEnd(jsonString, elementIndex);
		//now we can grab the array elements
		jsonArray = jsonString.substring(startIndex, altEndIndex).replaceAll("\"", "").split(",");
		return jsonArray;
	}
	
	/**
	 * Returns the inner text of each object in the array, without its braces.
	 * "items":[{"a":1},{"b":2}] gives "\"a\":1" and "\"b\":2".
	 */
	public static Vector getJSONElementList(String jsonString, String jsonList)
	{
		Vector jsonVector = new Vector();
		if (jsonString == null || jsonString.isEmpty()) return jsonVector;
		String searchElement = "\"" + jsonList + "\":[";
		int elementIndex = jsonString.indexOf(searchElement);
		if (elementIndex == -1) return jsonVector;
		//find the end of the array, if there is an array
		int startIndex = elementIndex + searchElement.length();
		int listEndIndex = findJSONArrayEnd(jsonString, elementIndex);
		//now we can grab the array elements
		String objectListArray = jsonString.substring(startIndex, listEndIndex);
		if(objectListArray == null || objectListArray.isEmpty()) return jsonVector;
		int startObject = objectListArray.indexOf("{");
		
		boolean hasObjects = true;
		int nextStartObject = 0;
		while (hasObjects)
		{
			//find the end of this object
			int endObject = findJSONObjectEnd(objectListArray, startObject);
			//adjust values to get the object data
			nextStartObject = startObject + 1;
			jsonVector.add(objectListArray.substring(nextStartObject, endObject));
			//search for the next object
			startObject = objectListArray.indexOf("{", endObject);
			if (startObject == -1 || startObject > listEndIndex) hasObjects = false;
		}
		return jsonVector;
	}
	
	/**
	 * The caller passes the index of the key, not of '[', so the array's own '[' is counted as the
	 * first open bracket. With one '[' before the first ']', that ']' is the end. Otherwise the
	 * loop walks forward, counting one ']' per extra '[' until the counts match.
	 */
	public static int findJSONArrayEnd(String xmlString, int startIndex)
	{
		if (xmlString == null || xmlString.isEmpty()) return -1;
		int endIndex = xmlString.indexOf("]", startIndex);
		if (endIndex < 0) return -1;
		int openBraceCount = 0;
		int closeBraceCount = 0;
		//if the next end bracket is after the potential open bracket we've just found
		//then we may be dealing with nested arrays e.g. [["this","is","a","2D","array"]].
		while (startIndex < endIndex)
		{
			int braceIndex = xmlString.indexOf("[", startIndex);
			//if the potential brace's index is greater than the end index, then we haven't found nesting
			if (braceIndex == -1 || braceIndex >= endIndex) break;
			startIndex = braceIndex + 1;
			openBraceCount++;
		}
		//there may have been a very simple [] instance
		if (openBraceCount == 1) return endIndex;
		while (closeBraceCount < openBraceCount)
		{
			int newCloseIndex = xmlString.indexOf("]", startIndex);
			int newOpenIndex = xmlString.indexOf("[", startIndex);
			
			if (newCloseIndex != -1)
			{
				//if we have a nested array, this open bracket will be before the next close bracket
				if (newOpenIndex > -1 && newOpenIndex < newCloseIndex)
				{
					startIndex = xmlString.indexOf("]", newOpenIndex) + 1;
				}else
				{
					//this is a closing bracket for a nested array increment close bracket count
					closeBraceCount++;
					//move start Index past this closing bracket
					startIndex = newCloseIndex + 1;
					//the final closing bracket is now the potential new end index
					endIndex = newCloseIndex;
				}
			}else
			{
				//no further closing bracket, the array is unbalanced
				break;
			}
		}
		
		return endIndex;
	}
	
	/**
	 * Same bracket counting as findJSONArrayEnd, but for braces. startIndex should point at or
	 * before the object's own '{' so that it counts as the first open brace.
	 */
	public static int findJSONObjectEnd(String xmlString, int startIndex)
	{
		if (xmlString == null || xmlString.isEmpty()) return -1;
		int endIndex = xmlString.indexOf("}", startIndex);
		if (endIndex < 0) return -1;
		int openBraceCount = 0;
		int closeBraceCount = 0;
		//if the next end bracket is after the potential open bracket we've just found
		//then we may be dealing with nested objects e.g. {"object":{"this":"is","a":"2 object"}}.
		while (startIndex < endIndex)
		{
			int braceIndex = xmlString.indexOf("{", startIndex);
			//if the potential brace's index is greater than the end index, then we haven't found nesting
			if (braceIndex == -1 || braceIndex >= endIndex) break;
			startIndex = braceIndex + 1;
			openBraceCount++;
		}
		//there may have been a very simple {} instance
		if (openBraceCount == 1) return endIndex;
		while (closeBraceCount < openBraceCount)
		{
			int newCloseIndex = xmlString.indexOf("}", startIndex);
			int newOpenIndex = xmlString.indexOf("{", startIndex);
			
			if (newCloseIndex != -1)
			{
				//if we have a nested object, this open brace will be before the next close brace
				if (newOpenIndex > -1 && newOpenIndex < newCloseIndex)
				{
					startIndex = xmlString.indexOf("}", newOpenIndex) + 1;
				}else
				{
					//this is a closing brace for a nested object increment close brace count
					closeBraceCount++;
					//move start Index past this closing brace
					startIndex = newCloseIndex + 1;
					//the final closing brace is now the potential new end index
					endIndex = newCloseIndex;
				}
			}else
			{
				//no further closing brace, the object is unbalanced
				break;
			}
		}
		return endIndex;
	}
	
	public static String validateString(String textEntry)
	{
        // A null input is returned as null. A blank input is returned as "".
        if(textEntry == null || textEntry.trim().isEmpty())return (textEntry==null)? textEntry : "";
        
        int strLen = textEntry.length();
        for( int cnt = 0; cnt < strLen; cnt++ ) {
            // Any one of these characters empties the whole string, so "O'Brien" gives "". '-',
            // '.', '#' and ':' are allowed.
            if ("`~!@$%^&*()_+=[]{};,<>/?*\\'\"".indexOf(textEntry.charAt(cnt)) != -1) {
            	//reset the string
       		  	textEntry = "";
       		  	break;
            }
        }
        return textEntry;
	}
	
	public static String translateSpecial(String target)
	{
		String xParse = target;
	
		if (xParse == null) return "";

		xParse=xParse.replaceAll("&lt;","<");
		xParse=xParse.replaceAll("&gt;",">");
		xParse=xParse.replaceAll("&apos;","'");
		xParse=xParse.replaceAll("&quot;","\"");
		// &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes "&lt;", not "<".
		xParse=xParse.replaceAll("&amp;","&");
		// &com; and &ret; are not standard XML entities. They are codes used by this program for a
		// comma and a newline.
		xParse=xParse.replaceAll("&com;", ",");
		xParse=xParse.replaceAll("&ret;", "\n");
		char ch = ' ';

		String hex = "";
		int strIndex = 0;
		int semiColonIndex = 0;
		while (strIndex > -1)
		{
			strIndex = xParse.indexOf("&#",strIndex);
			
			if (strIndex > -1)
			{
				if (xParse.length() > 4)
				{
					semiColonIndex = xParse.indexOf(';',strIndex);
					if (semiColonIndex > -1 && semiColonIndex < xParse.length())
					{
						hex = xParse.substring(strIndex + 2,semiColonIndex);
						// Digits are read as decimal, matching what insertSpecial writes: "&#233;"
						// gives 'é'. Non-decimal text between "&#" and ";" throws
						// NumberFormatException out of this method.
						ch = (char) (new Integer(hex)).intValue();
						hex = "&#" + hex + ";";
						// Every copy of this reference is replaced at once. The search then
						// restarts at the same index because the text there has changed.
						xParse=xParse.replace(hex,ch + "");
						continue;
					}
				}
				// no complete character reference here, move past it
				strIndex++;
			}
		}
		return xParse;
	}

}
