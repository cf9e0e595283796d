package Cards;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

public class CardsUtilities {

	/** Format MMyy or MMyyyy to yyyyMM. */
	public static String formatTSYSExpireDate(String expireDate) {
		String month = expireDate.substring(0, 2);
		String year = expireDate.substring(2);

		if (year.length() == 2) {
			int y = Integer.parseInt(year);
			if (y < 30) {
				y += 2000;
			} else {
				y += 1900;
			}

			return String.valueOf(y) + month;
		}
		else if (year.length() == 4) {
			return year + month;
		}
		else {
			return "000000";
		}
	}

	/** Create a file with the data from string XML.
	 * @param path The path specifying the file that should be created.
	 * @param xml The xml that should be written to the file.
	 * @return True when the file was written, false when it could not be. */
	public static boolean createSHVARequestFile(String path, String xml) {
		boolean written = true;
		FileOutputStream fileOutputStream = null;
		BufferedWriter bufferedWriter = null;
		try  {
			// Create a Java File object based on the fully qualified file name.
			File file = new File(path);

			// Open an output stream.
			fileOutputStream = new FileOutputStream(file);

			// Create a writer for the output stream.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");

			// Create a buffered writer for the writer.
			bufferedWriter = new BufferedWriter(outputStreamWriter);

			// Write to the buffered writer.
			bufferedWriter.write(xml);
		}
		catch (Exception exception) {
			handleException(exception);
			written = false;
		}
		finally {
			try {
				bufferedWriter.close();
				fileOutputStream.close();
			}
			catch (Exception exception) {
				handleException(exception);
				written = false;
			}
		}

		return written;
	}

	/** Load an xml file into a Java string.
	 * @params filename The fully qualified xml file.
	 * @returns The xml from the xml file loaded into a Java string. */
	public static String getXml(String filename) {
		// If the file does not exist then return null.
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}

		// Read the file into a string buffer.
		FileInputStream fileInputStream = null;
		StringBuffer fileBuffer = new StringBuffer();
		try {
			// Open an input stream.
			fileInputStream = new FileInputStream(filename);

			// Convert the input stream to a data input stream.
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);

			// Convert the data input stream to a buffered reader.
			BufferedReader bufferedReader  = new BufferedReader(new InputStreamReader(dataInputStream, "UTF-8"));

			// Specify a dummy variable to hold each line of data.
			String line;

			// Iterate though read data and store each line to the file buffer.
			while ((line = bufferedReader.readLine()) != null) {
				fileBuffer.append(line + '\n');
			}
		}
		catch (Exception exception) {
			handleException(exception);
		}
		finally {
			// Close the input stream.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
			catch (IOException exception) {
				handleException(exception);
			}
		}

		return fileBuffer.toString();
	}

	/** Return the value of element tag.
	 * @param element The element containing the tag.
	 * @param tag The name of the tag.
	 * @returns The value of the element's tag. */
	public static String getElement(String tag, String element) {
		int startIndex = element.indexOf("<" + tag + ">");

		// If the tag is not found then look for a tag with added attributes.
		if (startIndex < 0) {
			startIndex = element.indexOf("<" + tag + " ");
		}

		if (startIndex < 0) {
			return "";
		}
		else {
			int endOfTagIndex = element.indexOf(">", startIndex);
			if (endOfTagIndex < startIndex) {
				return "";
			}
			else {
				int endIndex = element.indexOf("</" + tag + ">");
				if (endIndex > startIndex) {					
					return element.substring(endOfTagIndex + 1, endIndex);
				}
				else {					
					return "";
				}
			}
		}
	}

	/** Return an array of strings containing a list of elements.
	 * @param element The tag whose children will be returned.
	 * @param xml The source xml.
	 * @Return A Vector of elements represented as strings. */
	private static Vector getElementList(String tag, String xml) {
		Vector<String> elementList = new Vector<String>();

		// Create a flag used to stop the while loop.
		boolean stopWhile = false;

		// Start searching at the beginning of the xml.
		int currentPosition = 0;

		while (!stopWhile) {
			// Search for an occurrence of the opening tag starting at the current position.
			int tagStart = xml.indexOf("<" + tag, currentPosition);
			int endOfTagIndex = xml.indexOf(">", tagStart);

			// Search for the first occurrence of the closing tag tag starting at the current position.
			int tagEnd = xml.indexOf("</" + tag + ">", tagStart);

			// If each search got a valid (non-negative or non-zero) result, then...
			if (endOfTagIndex > tagStart && tagStart >= 0 && tagEnd > tagStart) {
				// Add the substring between the tags to the list.
				elementList.add(xml.substring(endOfTagIndex + 1, tagEnd));

				// Start looking again just past the close tag that was just encountered.
				currentPosition = tagEnd;
			}
			else {
				// Since we could not get a valid result from searching for the tags, set the exit flag and return the results.
				stopWhile = true;
			}
		}

		return elementList;
	}

	// The name of the file containing the SHVA status codes.
	private static final String SHVA_STATUS_CODE_FILE = "SHVAStatusCodes.xml";

	// A hash table used to contain the list of SHVA status codes.
	private static Hashtable shvaStatusCodeTable;

	/** Load the hash table of SHVA status codes.
	 * @param xml The xml containing the SHVA status codes.
	 * @return a hash table of SHVA status codes */
	private static Hashtable loadStatusCodeTable(String xml) {
		// Load the hash table from the contents of the data file.
		Hashtable hashTable = new Hashtable();

		// If SHVA status codes exist (the xml is non-null and non-empty) then populate the hash table with all the elements in the xml and return it.
		if (xml != null && !xml.isEmpty()) {
			// Load all the Status tags into a vector.
			Vector elementList = CardsUtilities.getElementList("Status", xml);

			// Get the length of the vector containing the list of status tags and use it to iterate through the list adding each tag to the hash table.
			int elementCount = elementList.size();
			for (int iterator = 0; iterator < elementCount; iterator++) {
				// Get the status at the specified iterator.
				String status = (String) elementList.get(iterator);

				// Get the value from within the code tag.
				String code = CardsUtilities.getElement("Code", status);

				// Get the value from within the text tag.
				String text = CardsUtilities.getElement("Text", status);

				// See if the text exists and is valid (has at least one character in it).
				// If so, add the code and text to the hash table.
				// That might sound backwards, but if the following searches use the code as a key, then the text works best as the object for the response to the search key.
				if (text != null && text.length() > 0) {				
					hashTable.put(code, text);
				}
			}
		}

		return hashTable;
	}

	public static String getSHVAStatusCodeText(String code) {
		// Make sure there is a valid hash table of SHVA status codes before searching it.
		String filename = "";
		if (shvaStatusCodeTable == null || shvaStatusCodeTable.isEmpty()) {
			try {
				CardsConfiguration configuration = new CardsConfiguration();
				String filePath = configuration.getSHVADataPath();
				filename = filePath + System.getProperty("file.separator") + SHVA_STATUS_CODE_FILE;
				String xml = CardsUtilities.getXml(filename);

				// Get the hash table of status codes from the xml.
				shvaStatusCodeTable = loadStatusCodeTable(xml);
			}
			catch (Exception exception) {
				handleException(exception);
			}
		}

		// Get the text translation of the status code.
		String statusText = (String) shvaStatusCodeTable.get(code);
		if (statusText == null) {
			return "Unknown Error = " + code + ", check that the '" + filename + "' file exists.";
		}
		else {
			if (!code.equals("000")) {
				return statusText + " - " + code;
			} else {
				return statusText;
			}
		}
	}

	/** The server returns an approved amount without a decimal point.
	 * 33.56 is returned as 3356. This routine inserts a decimal point into the approved amount string.
	 * @param approvedAmount The approved amount to be converted.
	 * @return The approved amount string with a decimal point. */
	public static String convertApprovedAmount(String approvedAmount) {
		String convertedApprovedAmount = "";

		int approvedAmountLength = approvedAmount.length();
		if (approvedAmountLength > 2) {
			int start = approvedAmountLength - 2;

			String dollars = approvedAmount.substring(0, start);
			String cents = approvedAmount.substring(start);
			convertedApprovedAmount = dollars + "." + cents;
		}
		else if (approvedAmountLength == 2) {
			convertedApprovedAmount = "0." + approvedAmount;
		}
		else if (approvedAmountLength == 1) {
			convertedApprovedAmount = "0.0" + approvedAmount;
		}
		else /* approvedAmount is not valid */ {
			convertedApprovedAmount = "0.00";
		}

		return convertedApprovedAmount;
	}

	/** Generic exception handling routine. */
	public static void handleException(Exception exception) {
		// Read the stack trace for this exception.
		StackTraceElement[] stackTraceElements = exception.getStackTrace();

		// Collect each line of the stack trace.
		int elementCount = stackTraceElements.length;
		String stackTrace = "";
		for (int index = 0; index < elementCount; index++) {
			stackTrace += stackTraceElements[index] + "\n";
		}

		System.err.println(exception + "\n" + stackTrace);
	}

	/** Write string XML to a file.
	 * @param fileName The fully qualified file that should be updated.
	 * @param xml The string XML that should be written to the file.
	 * @throws IOException */
	public static void writeXml(String fileName, String xml) throws IOException {
		// Create a Java File object based on the fully qualified file name.
		File file = new File(fileName);

		// Open an output stream.
		FileOutputStream fileOutputStream = new FileOutputStream(file);

		// Create a writer for the output stream.
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");

		// Create a buffered writer for the writer.
		BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

		// Write to the buffered writer.
		try {
			bufferedWriter.write(xml);
		}
		finally {
			// Close buffered writer (and the file).
			bufferedWriter.close();
		}
	}

	/** This table contains the list of currency types. */
	private static Hashtable shvaCurrencyTypeTable;

	public static String getSHVACurrencyTypeText(String currencyTypeCode) {
		// Make sure there is a valid hash table of SHVA currency types before searching it.
		if (shvaCurrencyTypeTable == null || shvaCurrencyTypeTable.isEmpty()) {
			loadSHVATypeTables();
		}

		// Get the currency type text translation.
		String currencyTypeText = (String) shvaCurrencyTypeTable.get(currencyTypeCode);
		if (currencyTypeText == null) {
			return "Unknown Currency Type";
		}
		else {
			return currencyTypeText;
		}
	}

	/** This table contains the list of master card types. */
	private static Hashtable shvaCardTypeTable;

	public static String getSHVACardTypeText(String cardTypeCode) {
		// Make sure there is a valid hash table of SHVA card types before searching it.
		if (shvaCardTypeTable == null || shvaCardTypeTable.isEmpty()) {
			loadSHVATypeTables();
		}

		// Get the card type text translation.
		String cardTypeText = (String) shvaCardTypeTable.get(cardTypeCode);
		if (cardTypeText == null) {
			return "Unknown Card Type";
		}
		else {
			return cardTypeText;
		}
	}

	/** This table contains the list of transaction types. */
	private static Hashtable shvaTransactionTypeTable;

	/** Get the SHVA transaction type text.
	 * @param transactionTypeCode The transaction type code passed from the SHVA server.
	 * @return The transaction type text which is nested within the transaction type response. */
	public static String getSHVATransactionTypeText(String transactionTypeCode) {
		// Make sure there is a valid hash table of SHVA transaction types before searching it.
		if (shvaTransactionTypeTable == null || shvaTransactionTypeTable.isEmpty()) {
			loadSHVATypeTables();
		}

		// Get the transaction type text translation.
		String cardTypeText = (String) shvaTransactionTypeTable.get(transactionTypeCode);
		if (cardTypeText == null) {
			return "Unknown Type";
		}
		else {
			return cardTypeText;
		}
	}

	/** This table contains the list of charge types. */
	private static Hashtable shvaChargeTypeTable;

	/** Get the SHVA charge type text.
	 * @param chargeTypeCode The charge type code passed from the SHVA server.
	 * @return The charge type text which is nested within the transaction type response. */
	public static String getSHVAChargeTypeText(String chargeTypeCode) {
		// Make sure there is a valid hash table of SHVA charge types before searching it.
		if (shvaChargeTypeTable == null || shvaChargeTypeTable.isEmpty()) {
			loadSHVATypeTables();
		}

		// Get the charge type text.
		String cardTypeText = (String) shvaChargeTypeTable.get(chargeTypeCode);
		if (cardTypeText == null) {
			return "Unknown Charge Type";
		}
		else {
			return cardTypeText;
		}
	}

	/** Load the various type tables from the SHVA data table that contains the card types, transaction types, charge types, and currency types. */ 
	private static void loadSHVATypeTables() {
		// Construct hash tables for each type.
		shvaCardTypeTable = new Hashtable();
		shvaTransactionTypeTable = new Hashtable();
		shvaChargeTypeTable = new Hashtable();
		shvaCurrencyTypeTable = new Hashtable();

		// Read the SHVA data file into the xml.
		String xml = "";
		try {
			// Locate and read the SHVA data file.
			CardsConfiguration configuration = new CardsConfiguration();
			String filePath = configuration.getSHVADataPath();
			String fileName = filePath + System.getProperty("file.separator") + SHVA_STATUS_CODE_FILE;
			xml = CardsUtilities.getXml(fileName);
		}
		catch (Exception exception) {
			handleException(exception);
		}

		// If SHVA status codes exist (the xml is non-null and non-empty) then populate each hash table with all the elements in the xml.
		if (xml != null && !xml.isEmpty()) {
			// Load all the card type tags into a vector.
			Vector elementList = CardsUtilities.getElementList("CardType", xml);
			if (elementList != null) {
				// Get the length of the vector containing the list of status tags and use
				// it to iterate through the list adding each tag to the hash table.
				int elementCount = elementList.size();
				for (int iterator = 0; iterator < elementCount; iterator++) {
					// Get the status at the specified iterator.
					String status = (String) elementList.get(iterator);

					// Get the value from within the code tag.
					String code = CardsUtilities.getElement("Code", status);

					// Get the value from within the text tag.
					String text = CardsUtilities.getElement("Text", status);

					// See if the text exists and is valid (has at least one character in it).
					// If so, add the code and text to the hash table.
					// That might sound backwards, but if the following searches use the code as a key,
					// then the text works best as the object for the response to the search key.
					if (text != null && text.length() > 0) {				
						shvaCardTypeTable.put(code, text);
					}
				}
			}

			// Load all the transaction type tags into a vector.
			elementList = CardsUtilities.getElementList("TransactionType", xml);
			if (elementList != null) {
				// Get the length of the vector containing the list of status tags and use
				// it to iterate through the list adding each tag to the hash table.
				int elementCount = elementList.size();
				for (int iterator = 0; iterator < elementCount; iterator++) {
					// Get the status at the specified iterator.
					String status = (String) elementList.get(iterator);

					// Get the value from within the code tag.
					String code = CardsUtilities.getElement("Code", status);

					// Get the value from within the text tag.
					String text = CardsUtilities.getElement("Text", status);

					// See if the text exists and is valid (has at least one character in it).
					// If so, add the code and text to the hash table.
					// That might sound backwards, but if the following searches use the code as a key,
					// then the text works best as the object for the response to the search key.
					if (text != null && text.length() > 0) {				
						shvaTransactionTypeTable.put(code, text);
					}
				}
			}

			// Load all the charge type tags into a vector.
			elementList = CardsUtilities.getElementList("ChargeType", xml);
			if (elementList != null) {
				// Get the length of the vector containing the list of status tags and use it to iterate through the list adding each tag to the hash table.
				int elementCount = elementList.size();
				for (int iterator = 0; iterator < elementCount; iterator++) {
					// Get the status at the specified iterator.
					String status = (String) elementList.get(iterator);

					// Get the value from within the code tag.
					String code = CardsUtilities.getElement("Code", status);

					// Get the value from within the text tag.
					String text = CardsUtilities.getElement("Text", status);

					// See if the text exists and is valid (has at least one character in it).
					// If so, add the code and text to the hash table.
					// That might sound backwards, but if the following searches use the code as a key,
					// then the text works best as the object for the response to the search key.
					if (text != null && text.length() > 0) {				
						shvaChargeTypeTable.put(code, text);
					}
				}
			}

			// Load all the currency type tags into a vector.
			elementList = CardsUtilities.getElementList("CurrencyType", xml);
			if (elementList != null) {
				// Get the length of the vector containing the list of status tags and use it to iterate through the list adding each tag to the hash table.
				int elementCount = elementList.size();
				for (int iterator = 0; iterator < elementCount; iterator++) {
					// Get the status at the specified iterator.
					String status = (String) elementList.get(iterator);

					// Get the value from within the code tag.
					String code = CardsUtilities.getElement("Code", status);

					// Get the value from within the text tag.
					String text = CardsUtilities.getElement("Text", status);

					// See if the text exists and is valid (has at least one character in it).
					// If so, add the code and text to the hash table.
					// That might sound backwards, but if the following searches use the code as a key,
					// then the text works best as the object for the response to the search key.
					if (text != null && text.length() > 0) {				
						shvaCurrencyTypeTable.put(code, text);
					}
				}
			}
		}
	}
}
