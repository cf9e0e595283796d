/*
 * Serves spreadsheet export and import of items and customers, a fixed-width PLU text export, and
 * the listing and editing of deli-scale categories, answering each request on the controller's
 * socket. Exports write a template header, a hidden row of Yes/No literals and code lists, a row
 * of column ids, data rows flushed in batches of 1000, and a footer whose range sizes are filled
 * in. Imports parse the uploaded XML table and require the column-id row to match a fixed list.
 * Each data row is mapped onto an existing or new object and row errors are collected as JSON;
 * nothing is saved while any error exists. Item imports also queue menu keys and choice keys, and
 * choice placement shares the lazily loaded allChoices and the choiceKeysToSave queue within one
 * request.
 */
package QuameNix.Controllers;

import MilaRa.Color;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;

import QuasaLix.BackupInfo;
import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.ItemCategory;
import QuasaLix.ItemExtended;
import QuasaLix.MenuKey;
import QuasaLix.POSDataContainer;
import QuasaLix.TaxCode;
import QuasaLix.ValueAddedTax;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one request, because the socket, path and parameters are fixed at
 * construction and choice state accumulates in its fields.
 */
public class ImportExportDataController extends AbstractController
{
	/**
	 * Loaded from core on the first setKeyRowColumn call and then changed in memory as choices are
	 * placed, so each later placement in the same import sees the cells already taken.
	 */
	POSDataContainer allChoices;
	/**
	 * ChoiceWrapper entries queued by addChoiceKeys and setKeyRowColumn. They are written through
	 * core.updateChoiceKey only after a fully valid item import, and the queue size is reported as
	 * the number of new choice keys.
	 */
	Vector choiceKeysToSave;

	/**
	 * Maps each localized color name to a button image name. Its keys fill the hidden lookup row
	 * of the item export, and the import resolves the Key Color cell through it.
	 */
	Hashtable buttonColors = new Hashtable();
    /**
     * Localized Yes/No cached by initialize; getStringValue writes them and getBoolValue compares
     * against them, so yes/no cells follow the server's language.
     */
    String noLiteral;
    String yesLiteral;

	/**
	 * Reasons passed to getJsonError, which runs them through core.getLiteral before they reach
	 * the response.
	 */
	final String errorEmpty = "Cell is empty";
	final String errorCharacters = "Contains special characters";
	final String errorVatCode = "Vat Code not found";
	final String errorNumericValue = "Not a numeric value";

	final String template = "export_data.tml";

	/**
	 * Column order of the item sheet, 33 entries. Export writes cells in this order, import reads
	 * cells by these indexes (0 Item Id through 32 Use Tare), and the header check requires these
	 * exact ids in this order.
	 */
	final String[] itemsColumnNames = new String[]
	{
		"Item Id","Item Description","Active","Price Level 1","Price Level 2","Price Level 3","Price Level 4","Price Level 5","Item Type",
		"Cost","Taxable","Vat Code","Weightable item","Allow Discount","Track Stock","Category","Image Name","Detailed Description",
		"On Hand","Menu Page","Menu Key Set","Key Color","Choice Group","Page 2 Choices","Page 3 Choices","Page 4 Choices",
		"Page 5 Choices","Page 6 Choices","Page 7 Choices","Page 8 Choices","Page 9 Choices", "Page 10 Choices", "Use Tare"
	};
	/**
	 * Column order of the customer sheet, 20 entries, with the same roles as itemsColumnNames for
	 * customer export, import and header check.
	 */
	final String[] customersColumnNames = new String[]
	{
		"CustomerCode","CompanyName","First","Last","Phone","BillTo1","BillTo3","PriceLevel",
		"Balance","City","State","Zip","Taxable","Tax Code","Credit Limit","Type","Fax","Email",
		"Terms","Middle Name"				
	};

	/**
	 * Pairs a placed choice with its group name and 1-based page number so that it can be saved
	 * later through core.updateChoiceKey.
	 */
	class ChoiceWrapper{
		Choice choice;
		String choiceGroup;
		int choicePage;

		public ChoiceWrapper(Choice choice, String choiceGroup, int choicePage){
			this.choice = choice;
			this.choiceGroup = choiceGroup;
			this.choicePage = choicePage;
		}		
	}

	public ImportExportDataController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters){
		super(webServer, core, socket, path, parameters);
		initialize();
	}

	/**
	 * Must run before any export or import, because getStringValue, getBoolValue and the Key Color
	 * lookup depend on the fields it fills. If two color literals translate to the same text, the
	 * later put replaces the earlier one.
	 */
	private void initialize(){
		choiceKeysToSave = new Vector();

		yesLiteral = core.getLiteral("Yes");
		noLiteral = core.getLiteral("No");

		buttonColors.put(core.getLiteral("Gray"), "posBtn01");
		buttonColors.put(core.getLiteral("Teal"), "posBtn02");
		buttonColors.put(core.getLiteral("Green"), "posBtn03");
		buttonColors.put(core.getLiteral("Yellow"), "posBtn04");
		buttonColors.put(core.getLiteral("Red"), "posBtn05");
		buttonColors.put(core.getLiteral("Pink"), "posBtn06");
		buttonColors.put(core.getLiteral("Purple"), "posBtn07");
		buttonColors.put(core.getLiteral("Blue"), "posBtn08");
		buttonColors.put(core.getLiteral("Orange"), "posBtn09");
		
	}

	/**
	 * Requires the actionType and action parameters to be present. An unknown action gets an error
	 * response; an actionType other than export or import sends no response at all.
	 */
	public void importExportData(){
		if (!sessionTokenValid())
		    return;
		String action = parameters.get("action");
		String actionType = parameters.get("actionType");

		if (actionType.equalsIgnoreCase("export")) {
			
			if (action.equalsIgnoreCase("items")){
				exportItems(parameters);
			}
			else if (action.equalsIgnoreCase("customers")){
				exportCustomers(parameters);
			}
			else if (action.equalsIgnoreCase("plu")){
				generatePlu(parameters);
			}
			else{
				webServer.sendErrorResponse(socket, "action not found!");
			}
		}
		else if(actionType.equalsIgnoreCase("import")) {
			String fileContent = "";
			// A backup is taken before the upload is read, for both items and customers, and even
			// when the action is then rejected; its result is ignored.
			createBackupFile();

			try {
				// parameters.get returns String here, so the raw upload bytes are reached by
				// casting through Object. If the cast or decoding fails, the trace is printed and
				// fileContent stays as initialized, so the import proceeds on that content.
				byte[] data = (byte[]) (Object) parameters.get("file");
				fileContent = new String(data, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (action.equalsIgnoreCase("items")){
				importItems(fileContent);
			}
			else if(action.equalsIgnoreCase("customers")) {
				importCustomers(fileContent);
			}
			else {
				webServer.sendErrorResponse(socket, "action not found!");
			}		
		}
	}	

	/**
	 * Stamps lastBackupDate only when core reports the backup was created. The format is month
	 * abbreviation, day, year, two spaces, then 24-hour hours and minutes.
	 */
	private boolean createBackupFile() {
		boolean isCreated = core.createBackupFile();
		if(isCreated) {
			BackupInfo bi = core.getBackupInfo();
			bi.lastBackupDate = new SimpleDateFormat("MMM dd, yyyy  HH:mm").format(new Date().getTime());
			core.updateBackupInfo(bi);
		}

		return isCreated;
	}

	/**
	 * Builds the item sheet in the report directory and sends it as a download. The order is
	 * header, hidden lookup row, column-id row, item rows, then footer; each part is appended to
	 * the same file.
	 */
	private void exportItems(Hashtable parameters) {
		String filePath = core.getWebServer().getReportPath() + "ExportedItemsList.xml";
		String exportEmpty = (String)parameters.get("exportEmpty");
		// The exportEmpty parameter must be present. When it is "true" in any case, the item list
		// stays empty and only the lead rows and footer are written, giving a blank template.
		boolean isExportEmpty = exportEmpty.equalsIgnoreCase("true");

		try {
			POSDataContainer itemsList = new POSDataContainer();
			if (!isExportEmpty) {
				itemsList = core.getItemList();
			}
			POSDataContainer vatCodes = core.getVatCodes();
			boolean isVatIncluded = core.isVatIncluded();
			
			int itemsCount = itemsList.size();
			StringBuilder sb = new StringBuilder();
			String country = core.getCountry();
			String template = core.getWebServer().getTemplateHtml(this.template);
			// The template carries both validation blocks. The items block is taken out, both
			// blocks are removed, and the items block alone is placed at the Validation tag.
			String validationBlock = Utility.getBlock("ItemsValidation", template);
			template = Utility.replaceBlock(template, "ItemsValidation", "");
			template = Utility.replaceBlock(template, "CustomersValidation", "");
			template = Utility.replaceDataTag(template, "Validation", validationBlock);
			String header = Utility.getBlock("Header", template);
			header = Utility.replaceDataTag(header, "ServerVersion", "ZenveRel Ver. " + core.getVersion());
			// writeXml starts the file with the header and every later write appends, so this call
			// must come first.
			Utility.writeXml(filePath, header);
			String footer = Utility.getBlock("Footer", template);
			
			// The hidden lookup row holds Yes, No, each VAT code, then each color name. The footer
			// numbers below point into it: with 4 VAT codes, Yes/No plus codes span 6 cells and
			// the colors occupy cells 7 to 15.
			sb.append("<Row ss:Hidden=\"1\" ss:AutoFitHeight=\"0\">\r\n");
			sb.append("<Cell><Data ss:Type=\"String\">");
			sb.append(core.getLiteral("Yes"));
			sb.append("</Data></Cell>\r\n");
			sb.append("<Cell><Data ss:Type=\"String\">");
			sb.append(core.getLiteral("No"));
			sb.append("</Data></Cell>\r\n");
			
			int vatCodesCount = vatCodes.size();
			for (int j = 0; j < vatCodesCount; j++) {
				ValueAddedTax vat = (ValueAddedTax) vatCodes.get(j);
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(vat.code);
				sb.append("</Data></Cell>\r\n");
			}
			// Hashtable enumeration follows no insertion order, so the color names appear in no
			// fixed order. Import resolves a color by its name, so the order does not matter
			// there.
			Enumeration keys = buttonColors.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(key);
				sb.append("</Data></Cell>\r\n");
			}
			
			sb.append("</Row>\r\n");

			// Each header cell carries the fixed English column name as its id attribute, while
			// the visible text is localized. getData reads the id in header mode, so the import
			// header check works whatever the display language.
			sb.append("<Row ss:AutoFitHeight=\"0\">\r\n");
			for(int i = 0; i < itemsColumnNames.length; i++) {
				String cell = Utility.replaceDataTag("<Cell id=\"{id}\"><Data ss:Type=\"String\">", "id", itemsColumnNames[i]);
				sb.append(cell);
				sb.append(core.getLiteral(itemsColumnNames[i]));
				sb.append("</Data></Cell>\r\n");			
			}
			sb.append("</Row>\r\n");

			// The two lead rows are appended now and sb is restarted, so the batch counter below
			// counts only item rows.
			core.getWebServer().writeFileAppend(filePath, sb.toString());
			sb = new StringBuilder();
			int counter = 0;
			for (int i = 0; i < itemsCount; i++) {
				Item item = (Item) itemsList.get(i);
				sb.append("<Row ss:AutoFitHeight=\"0\">\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(item.code);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(escapeXml(item.description));
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				// The Active column shows the inverse of inactive; import inverts it back.
				sb.append(getStringValue(!item.inactive));
				sb.append("</Data></Cell>\r\n");

				// Level 1 is taken from item.price. When prices include VAT, each level is
				// converted with the item's own VAT code, and import removes the VAT again with
				// the same code.
				double[] prices ={item.price,item.price2,item.price3,item.price4,item.price5};
				if(isVatIncluded){
					for(int k = 0; k < prices.length; k++) {
						prices[k] = core.getPriceWithVatIncluded(prices[k],item.vatCode);
					}
				}
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(prices[0]);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(prices[1]);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(prices[2]);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(prices[3]);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(prices[4]);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(item.type);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(item.cost);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(getStringValue(item.taxable));
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(item.vatCode);
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(getStringValue(item.scale));
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(getStringValue(!item.noDiscount));
				sb.append("</Data></Cell>\r\n");
				sb.append("<Cell><Data ss:Type=\"String\">");
				sb.append(getStringValue(item.isStock));
				sb.append("</Data></Cell>\r\n");
				// An item whose category equals the localized "Create New Item Category" text is
				// exported with an empty category cell.
				String createNewCategoryLiteral = core.getLiteral("Create New Item Category");
				if (item.itemCategory.equals(createNewCategoryLiteral)) {
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append("");
					sb.append("</Data></Cell>\r\n");
				} else {
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append(item.itemCategory);
					sb.append("</Data></Cell>\r\n");
				}
				// Without extended data, both the image and the detailed description cells are
				// written empty, keeping the 33-column layout.
				if (item.itemExtended != null) {
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append(item.itemExtended.imageUrl);
					sb.append("</Data></Cell>\r\n");
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append(item.itemExtended.detailedDescription);
					sb.append("</Data></Cell>\r\n");
				} else {
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append("");
					sb.append("</Data></Cell>\r\n");
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append("");
					sb.append("</Data></Cell>\r\n");
				}
				sb.append("<Cell><Data ss:Type=\"Number\">");
				sb.append(item.onHand);
				sb.append("</Data></Cell>\r\n");
				// Thirteen empty cells fill columns 19 to 31 (Menu Page, Menu Key Set, Key Color,
				// Choice Group and the nine choice pages), which only the import uses. Use Tare
				// closes the row as cell 32.
				sb
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append("")
					.append("</Data></Cell>\r\n")
					.append("<Cell><Data ss:Type=\"String\">")
					.append(getStringValue(item.useTare))
					.append("</Data></Cell>\r\n")
					.append("</Row>\r\n");
					// Counts rows held in sb. At 1000 they are appended to the file and the buffer
					// restarts, so memory stays bounded for large item lists.
					counter++;

				if (counter == 1000) {
					core.getWebServer().writeFileAppend(filePath, sb.toString());
					sb = new StringBuilder();
					counter = 0;
				}
			}

			// Writes the last partial batch, for example the 234 rows left after two full batches
			// of 2500 items.
			if (counter > 0) {
				core.getWebServer().writeFileAppend(filePath, sb.toString());
			}

			String columns = "";
			// The ss:Index is 1-based. Outside "il" it is 12, which hides the Vat Code column
			// (0-based 11). For "il" it is 11, which hides Taxable (0-based 10). This matches
			// import, which reads Taxable only outside "il" and checks Vat Code only for "il".
			columns = Utility.replaceDataTag(footer, "Columns", " <Column ss:Index=\"" + (!country.equalsIgnoreCase("il") ? 12 : 11) + "\" ss:Hidden=\"1\" ss:AutoFitWidth=\"0\"/>");
			columns = Utility.replaceDataTag(columns, "Columns", "");
			footer = Utility.replaceDataTag(columns, "Rows", sb.toString());
			// With 4 VAT codes, VatCodesLen is 6, ColorsStart is 7 and ColorsEnd is 15. The
			// nine-cell color range matches the nine color entries put by initialize.
			footer = Utility.replaceDataTag(footer, "VatCodesLen", String.valueOf(vatCodesCount + 2));
			footer = Utility.replaceDataTag(footer, "ColorsStart", String.valueOf(vatCodesCount + 3));
			footer = Utility.replaceDataTag(footer, "ColorsEnd", String.valueOf(vatCodesCount + 11));	
			footer = Utility.replaceDataTag (footer, "ExpandedColumnCount", "" + itemsColumnNames.length);

			core.getWebServer().writeFileAppend(filePath, footer);
			// Backslashes become forward slashes before the path is handed to sendHtmlExportFile.
			filePath = filePath.replace("\\", "/");
		}
		 catch (IOException ex) {
			 core.raiseException(ex);
		 }

		 // Reached even after an IOException, which is handed to core.raiseException instead of
		 // ending the request.
		 webServer.sendHtmlExportFile(socket, filePath, "IE");
	}

	/**
	 * Row 0 of the uploaded table is the hidden lookup row and is skipped, row 1 must carry the
	 * expected column ids, and rows 2 onward are items. Once any error is recorded, later rows
	 * still run but no longer queue items or menu keys, and nothing is saved. The JSON response
	 * has errors and success, plus a count summary on success. An exception instead yields status
	 * 500 with an errorMsg naming the row index.
	 */
	private void importItems(String fileContent) {
		JSONObject jsonResponse = new JSONObject();
		JSONArray errors = new JSONArray();
		int responseStatus = HttpURLConnection.HTTP_OK;
		String country = core.getCountry();
		boolean isVatIncluded = core.isVatIncluded();
		int rowsCount = 0;
		int newItems = 0;
		int newMenuKeys = 0;
		int i = 0;
		// Used after the row loop to place each queued menu key through setKeyRowColumn.
		ItemsController ic = new ItemsController(webServer, core, socket, path, parameters);
		new ServerConfigurationController(webServer, core, socket, path, parameters);

		try {
			// Only the Table block is parsed; getElementList splits it into raw Row strings,
			// indexed from 0.
			fileContent = Utility.getXmlBlock("Table", fileContent);
			Vector xmlDataList = Utility.getElementList("Row", fileContent);
			Vector vatCodes = core.getVatCodes();
			// VAT codes keyed by code, so each row's Vat Code cell is checked with one lookup.
			Hashtable vatMap = new Hashtable();
			for (Iterator iter = vatCodes.iterator(); iter.hasNext();) {
				Object vatCode = iter.next();
				vatMap.put(((ValueAddedTax) vatCode).code, vatCode);
			}

			// Item ids seen so far in this file; only the keys matter. A repeat id is reported but
			// still processed.
			Hashtable<String,String> itemIds = new Hashtable<String,String>();
			// Keyset name (as written in the sheet, "MAIN" included) mapped to the distinct menu
			// pages used by new items. addTopPosKeys later adds a TOP key for each page.
			Hashtable<String,Vector> pagesByKeysets = new Hashtable<String,Vector>(); 
			Vector menuKeysToSave = new Vector();
			Hashtable choiceGroups = new Hashtable();
			rowsCount = xmlDataList.size();

			// Rows are processed only when row 1's ids equal itemsColumnNames exactly and in
			// order.
			if (rowsCount > 0 && validateImportedFileColumnsOrder(getData((String) xmlDataList.get(1), itemsColumnNames, true), itemsColumnNames, errors)) {
				POSDataContainer itemsToSave = new POSDataContainer();
				POSDataContainer allMenuKeys = core.getAllMenuKeys();
				int lastRow = 0;
				// lastRow tracks the last index read, so that i names it after the loop.
				for (i = 2; i < rowsCount; i++) {
					//dataVector contains all cells data of row - String[]
					String[] dataVector = getData((String) xmlDataList.get(i), itemsColumnNames,false);
					// getData returns null for a row without Cell elements. Such rows are skipped
					// but still count in rowsCount and in the imported total.
					if (dataVector != null) {
						// Missing cells become empty strings, so the isEmpty and equals calls
						// below never see null.
						for(int j = 0; j < itemsColumnNames.length; j++) {
							if(dataVector[j] == null) {
								dataVector[j] = "";
							}
						}

						String itemId = dataVector[0];
						if(!itemIds.containsKey(itemId))
						{
							itemIds.put(itemId, "");
						}
						else
						{
							//error duplicate item id
							errors.put(getJsonError(i,0,dataVector,"Duplicated Item Id"));
						}
						// An existing item with this code is updated in place. Otherwise a new
						// item uses the id as its accountingCode and counts toward newItems.
						Item item = core.getItemByCode(itemId);
						boolean isNewItem = false;
						if (item == null) {
							item = new Item();
							item.accountingCode = itemId;
							item.alternateDescription = "" ;
							newItems++;
							isNewItem = true;
						}

						//Item Id & Item Description
						item.code = itemId;
						item.description = dataVector[1];
						if (item.description.isEmpty()) {
							errors.put(getJsonError(i,1,dataVector,errorEmpty));
						}
						// An empty Active cell counts as Yes, so the item becomes active.
						String temp = (dataVector[2]).isEmpty() ? yesLiteral : dataVector[2];
						item.inactive = !getBoolValue(temp);
						// Empty price cells stay 0.0. A non-numeric price throws out of the loop
						// into the catch below, which reports the row index.
						double[] prices = new double[5];
						if(!(dataVector[3]).isEmpty())
							prices[0] = Double.valueOf(dataVector[3]);
						if(!(dataVector[4]).isEmpty())
							prices[1] = Double.valueOf(dataVector[4]);
						if(!(dataVector[5]).isEmpty())
							prices[2] = Double.valueOf(dataVector[5]);
						if(!(dataVector[6]).isEmpty())
							prices[3] = Double.valueOf(dataVector[6]);
						if(!(dataVector[7]).isEmpty())
							prices[4] = Double.valueOf(dataVector[7]);

						String vatCode = dataVector[11];
						// containsVatCode is computed before the empty-code substitution below,
						// which sets it for the default code, so that row's VAT is removed too.
						boolean containsVatCode = vatMap.containsKey(vatCode);
						// For "il", an empty code takes the first VAT code from core's list, and
						// an unknown code is a row error. Outside "il" the code is stored as
						// given, and VAT is removed only when the code is found.
						if(country.equalsIgnoreCase("il")) {
							if(vatCode.isEmpty()) {
								vatCode = ((ValueAddedTax) vatCodes.get(0)).code;
								containsVatCode = true;
							}
							else if(!containsVatCode) {
								errors.put(getJsonError(i,11,dataVector,errorVatCode));
							}
						}
						// When prices are entered VAT-included, all five levels are stored net of
						// that code's VAT.
						if(containsVatCode && isVatIncluded) {
							prices[0] = core.getPriceWithVatRemoved(prices[0], vatCode);
							prices[1] = core.getPriceWithVatRemoved(prices[1], vatCode);
							prices[2] = core.getPriceWithVatRemoved(prices[2], vatCode);
							prices[3] = core.getPriceWithVatRemoved(prices[3], vatCode);
							prices[4] = core.getPriceWithVatRemoved(prices[4], vatCode);
						}
						// Level 1 goes into both price and price1.
						item.price = prices[0];
						item.price1 = prices[0];
						item.price2 = prices[1];
						item.price3 = prices[2];
						item.price4 = prices[3];
						item.price5 = prices[4];
						
						item.type = dataVector[8];
						if(!(dataVector[9]).isEmpty())
							item.cost = Double.valueOf(dataVector[9]);
						// Taxable is read only outside "il". It matches the localized Yes or "yes"
						// ignoring case, while the other yes/no columns must equal the localized Yes literal.
						if(!country.equalsIgnoreCase("il"))
							item.taxable = (dataVector[10]).equalsIgnoreCase(yesLiteral) || (dataVector[10]).equalsIgnoreCase("yes");
						item.vatCode = vatCode;
						// These columns count as true only on an exact, case-sensitive match of
						// the localized Yes, so an empty cell is false. For Allow Discount this
						// means an empty cell sets noDiscount to true.
						item.scale = getBoolValue(dataVector[12]);
						item.noDiscount = !getBoolValue(dataVector[13]);
						item.isStock = getBoolValue(dataVector[14]);
						item.itemCategory = dataVector[15];
						String imageUrl =dataVector[16];
						String detalidedDesc = dataVector[17];
						// Extended data is replaced only when an image name or a detailed
						// description is given. With both empty, an existing item keeps its
						// current extended data, and imageCreated is set to the import time.
						if (imageUrl.length() > 0 || detalidedDesc.length() > 0) {
							item.itemExtended = new ItemExtended();
							item.itemExtended.imageUrl = imageUrl;//image URL
							long currentDate = new Date().getTime();
							Timestamp timeStamp = new Timestamp(currentDate);
							item.itemExtended.imageCreated = timeStamp; //created date auto
							item.itemExtended.detailedDescription = detalidedDesc;//detailed description
						}
						String onHandData = dataVector[18];//on hand
						// On Hand is taken only for new items, so re-importing a sheet leaves
						// existing stock unchanged. A bad number records an error instead of
						// aborting the import.
						if (isNewItem && !onHandData.isEmpty() ){
							try {
								item.onHand = Double.valueOf(onHandData);
							} catch (Exception e) {
								errors.put(getJsonError(i,18,dataVector,errorNumericValue));
							}
						}

						//Key Set fields : menu page & menu key set & key color
						String menuPage = dataVector[19];//menu page
						String menuKeySet = dataVector[20];//menu key set
						// A menu key is queued only for a new item that has a Menu Page, and only
						// while the file has produced no errors so far.
						if(isNewItem && !menuPage.isEmpty() && errors.length() == 0) {
							Vector pages = pagesByKeysets.get(menuKeySet);
							if(pages == null) {
								pages = new Vector();
							}
							if(!pages.contains(menuPage)) {
								pages.add(menuPage);
							}
							pagesByKeysets.put(menuKeySet, pages);

							MenuKey menuKey = new MenuKey();
							menuKey.text = item.code;
							menuKey.page = menuPage;
							menuKey.name = item.description;
							// An empty or unknown color name falls back to posBtn01, the image
							// mapped to Gray.
							String imageName = (String)buttonColors.get(dataVector[21]);//key color
							if (imageName == null) {
								imageName = "posBtn01";
							}
							menuKey.imageName = imageName;
							// The keyset named "MAIN" is stored with an empty keyset name;
							// pagesByKeysets keeps the raw name, and addTopPosKeys maps it the
							// same way.
							if (menuKeySet.equals("MAIN")) {
								menuKeySet = "";
							}
							menuKey.keysetName = menuKeySet;
							menuKey.textColor = new Color(0, 0, 0);
							menuKey.buttonColor = new Color(0, 0, 0);
							menuKey.type = "I";
							menuKey.cr = true;
							long currentDate = new Date().getTime();
							menuKey.lastChanged = new Timestamp(currentDate);
							// Item keys are two units high when getRemoveFoodService is true,
							// otherwise one.
							menuKey.height = core.getRemoveFoodService() ? 2 : 1;
							
							menuKeysToSave.add(menuKey);
						}

						//Choices: choice group name and the choices of pages 2 to 10
						String choiceGroupName = dataVector[22];
						String choicePage2 =dataVector[23];
						String choicePage3 =dataVector[24];
						String choicePage4 =dataVector[25];
						String choicePage5 =dataVector[26];
						String choicePage6 =dataVector[27];
						String choicePage7 =dataVector[28];
						String choicePage8 =dataVector[29];
						String choicePage9 =dataVector[30];
						String choicePage10 =dataVector[31];

						// Slots 0 and 1 stay unused so that each index equals its choice page
						// number, 2 to 10, matching what addChoiceKeys expects.
						String [] choicPages = new String[11]; 
						choicPages[2] = choicePage2;
						choicPages[3] = choicePage3;
						choicPages[4] = choicePage4;
						choicPages[5] = choicePage5;
						choicPages[6] = choicePage6;
						choicPages[7] = choicePage7;
						choicPages[8] = choicePage8;
						choicPages[9] = choicePage9;
						choicPages[10] = choicePage10;

						// Choice cells are read only when a group name is given. Their choices go
						// into allChoices and the save queue even when this row or an earlier one
						// has errors; those choices are saved only if the whole file ends without
						// errors.
						if (!choiceGroupName.isEmpty()) {
							item.choiceGroup = choiceGroupName;
							Vector choiceKeysets = (Vector)choiceGroups.get(choiceGroupName);
							if (choiceKeysets == null) {
								choiceKeysets = new Vector();
							}
							for(int k = 2; k<choicPages.length; k++){
								if (!choicPages[k].isEmpty()) {	
									addChoiceKeys(choiceGroupName, k,choicPages[k]);
									choiceKeysets.add(k);
								}
							}
							choiceGroups.put(choiceGroupName, choiceKeysets);
						}
						item.useTare = getBoolValue(dataVector[32]);
						// The item is queued for saving only while the file has no errors so far.
						// lastChanged is stamped only when core reports regional servers.
						if(errors.length() == 0) {
							if (core.hasRegionalServers()) {
								long currentDate = System.currentTimeMillis();
								item.lastChanged = new Timestamp(currentDate);
							}
							item.changed = true;
							itemsToSave.add(item);
						}
					}
					lastRow = i;
				}
				// errors after the rows loop are reported on the last row read
				i = lastRow;

				// Save order: items, then item menu keys placed into allMenuKeys, then TOP page
				// keys, then the queued choice keys.
				if (errors.length() == 0){
					core.saveItemsBlock(itemsToSave, true, true);
	
					int menuKeysCount = menuKeysToSave.size();
					for (int k = 0; k < menuKeysCount; k++) {
						MenuKey mk = (MenuKey) menuKeysToSave.get(k);
						// A key is added and counted only when ItemsController finds it a free
						// position; otherwise it is dropped silently.
						boolean isSaved = ic.setKeyRowColumn(mk, allMenuKeys);
						if (isSaved) {
							allMenuKeys.add(mk);
							newMenuKeys++;
						}
					}
	
					// TOP page keys are considered only when at least one item key was placed.
					if (newMenuKeys > 0) {
						core.saveAllMenuKeys(allMenuKeys);
						addTopPosKeys(pagesByKeysets, ic, allMenuKeys);
					}
					int choiceKeysToSaveCount = choiceKeysToSave.size();
					for (int k = 0; k < choiceKeysToSaveCount; k++) {
						ChoiceWrapper cwr = (ChoiceWrapper) choiceKeysToSave.get(k);
						core.updateChoiceKey(cwr.choicePage, cwr.choiceGroup, cwr.choice);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				jsonResponse.put("errorMsg", (core.getLiteral("Error reading line")) + " " + i);
			} catch (JSONException e) {}

			responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		try {
			// Example: 12 Row elements give 10 imported; with 3 new items the message reports 7
			// updated. Skipped empty rows still count toward the total.
			boolean isJsonResponseSuccess = errors.length() == 0 ? true : false;
			rowsCount = rowsCount-2;//remove 2 rows: first with 'yes' & 'no' literal, and columns names.
			int importedCount = Math.max(0, rowsCount);
            jsonResponse.put("errors", errors);
            jsonResponse.put("success", isJsonResponseSuccess);
			if (isJsonResponseSuccess) {
				String successMsg = core.getLiteral("Total imported items: ") + " " + importedCount + "\r\n";
				successMsg += core.getLiteral("Created new items: ") + newItems + "\r\n";
				successMsg += core.getLiteral("Updated items: ") + (importedCount - newItems) + "\r\n";
				successMsg += core.getLiteral("Created new menu keys: ") +  newMenuKeys + "\r\n";
				successMsg += core.getLiteral("Created new choice keys: ") + choiceKeysToSave.size() + "\r\n";

				jsonResponse.put("successMsg", successMsg);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} finally {
			// The response is sent in every case, including after a JSON failure, with whatever
			// status was last set.
			webServer.sendJsonResponse(socket, jsonResponse.toString(), responseStatus);
		}
	}

	/**
	 * Collects, per keyset, the text of the keys already on the TOP page. Then, for every page a
	 * new item key used, it creates a page key of type "P" on TOP when none with that text exists.
	 * Each key gets its position from ItemsController and is saved individually, and it is added
	 * to allMenuKeys so the next placement avoids its cell.
	 */
	private void addTopPosKeys(Hashtable pagesByKeysets, ItemsController ic, POSDataContainer allMenuKeys) {
		Hashtable topKeys = new Hashtable();
		for(int i = 0; i < allMenuKeys.size(); i++){
			MenuKey mk = (MenuKey) allMenuKeys.get(i);
			if(mk.page.equals("TOP")){
				Vector keysetTopPages = (Vector) topKeys.get(mk.keysetName);
				if(keysetTopPages == null){
					keysetTopPages = new Vector();
				}
				keysetTopPages.add(mk.text);
				topKeys.put(mk.keysetName, keysetTopPages);
			}
		}

		Enumeration keysets = pagesByKeysets.keys();
		while(keysets.hasMoreElements()) {
			String currentKeyset = (String) keysets.nextElement();
			Vector pages = (Vector) pagesByKeysets.get(currentKeyset);
			Vector existedTopPages = (Vector) topKeys.get(currentKeyset);

			for(int i = 0; i < pages.size(); i++) {
				String currentPage = (String) pages.get(i);
				if (existedTopPages == null || !existedTopPages.contains(currentPage)) {
					MenuKey mk = new MenuKey();
					mk.text = currentPage;
					mk.page = "TOP";
					mk.name = currentPage;
					mk.imageName = "posBtn01";
					mk.keysetName = currentKeyset.equals("MAIN") ? "" : currentKeyset;
					mk.textColor = new Color(0,0,0);
					mk.buttonColor = new Color(0,0,0);
					mk.type = "P";
					mk.cr = true;
					long currentDate = new Date().getTime();
					mk.lastChanged = new Timestamp(currentDate);
					mk.height = 1;
					mk.width = 1;
					
					boolean isRowColumnSet = ic.setKeyRowColumn(mk, allMenuKeys);
					if (isRowColumnSet) {
						core.saveNewMenuKey(mk);
						allMenuKeys.add(mk);
					}	
				}
			}
		}
	}

	/**
	 * Returns true only when both arrays have the same length and equal names at every index. A
	 * length mismatch returns false without an error entry; the first misplaced name adds one
	 * error on row index 1 (shown as row 2) and stops. A null array, from a header row without
	 * cells, is caught and gives false.
	 */
	private boolean validateImportedFileColumnsOrder(String[] importedFileColumnNames, String[] expectedColumns, JSONArray errors) {
		try {
			int n = importedFileColumnNames.length;
			if(n != expectedColumns.length)
				return false;
			for (int i = 0; i < n; i++) {
				String currentColumn = importedFileColumnNames[i];
				if(!expectedColumns[i].equals(currentColumn)) {
					errors.put(getJsonError(1, i, null, core.getLiteral("Invalid columns order")));
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces ampersands first, so the entities produced by the later replacements are not
	 * escaped again; "A&B <x>" becomes "A&amp;B &lt;x&gt;". Quotes are left as they are, since the
	 * result is used only as element text.
	 */
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String getStringValue(boolean value) {
		String field = noLiteral;
		field = (value) ? yesLiteral : noLiteral;
		return field;
	}

	/**
	 * value must not be null; callers supply cells already replaced by empty strings.
	 */
	private boolean getBoolValue(String value) {
		return value.equals(yesLiteral);
	}

	/**
	 * Turns a raw Row into an array indexed by column. Cells fill consecutive positions, but a
	 * cell with ss:Index (1-based) jumps to that position: cells A, then one with ss:Index="5",
	 * put A at 0 and the next at 4, leaving 1 to 3 null. Header mode takes each cell's id
	 * attribute; data mode takes the text of its Data element. An index past the column count
	 * throws to the import's catch.
	 */
	private String[] getData(String data, String[] columnNames, boolean isHeaderColumn) {
		String[] dataVector = new String[columnNames.length];
		Vector attributes = new Vector();
		Vector cells = getElementListWithParent("Cell",data,attributes);
		int cellsCount = cells.size();

		if (cellsCount == 0) {
			return null;
		}
		
		int cellIndex = 0;
		String textStr = "";
		for (int i = 0; i < cellsCount; i++) {
			Hashtable h = (Hashtable)attributes.get(i);
			if(h.containsKey("ss:Index")) {
				textStr = (String)h.get("ss:Index");
				// Attribute values keep their quotes from getElementListWithParent, so they are
				// stripped before parsing or use.
				textStr = textStr.replaceAll("\"", "");
				try {
					// A non-numeric index is printed and ignored, and the cell keeps the running
					// position.
					cellIndex = Integer.valueOf(textStr) - 1;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} 
			}

			if (isHeaderColumn) {
				textStr = (String) h.get("id");
				textStr = textStr.replaceAll("\"", "");
			} else {
				String cellParentNode = (String) cells.get(i);
				// Line breaks inside the cell are removed before the Data element is extracted.
				cellParentNode = cellParentNode.replaceAll("\r\n", "");
				textStr =Utility.getElement("Data",cellParentNode);
			}
			textStr = Utility.translateSpecial(textStr);
			dataVector[cellIndex] = textStr;
			cellIndex++;
		}
		return dataVector;
	}

	/**
	 * Builds one error entry, with keys translated by core.getLiteral. The row is shown 1-based,
	 * so index 5 is reported as row 6. The column name comes from itemsColumnNames, and the cell
	 * value is included only when the row data is passed.
	 */
	private JSONObject getJsonError(int row, int column, String[] data, String errorReason) {
		JSONObject jsonError = new JSONObject();
		try {
			jsonError.put(core.getLiteral("row"), row + 1);
			jsonError.put(core.getLiteral("reason"), core.getLiteral(errorReason));
			jsonError.put(core.getLiteral("column name"), core.getLiteral(itemsColumnNames[column]));
			if (data != null){
				jsonError.put(core.getLiteral("value"), data[column]);
			}
		} catch (JSONException e) {}
		return jsonError;
	}

	/**
	 * Scans text for each "<" + element occurrence and returns the element's raw text. At the same
	 * index in parents it stores the element's attributes as a Hashtable. A tag counts as
	 * self-closing when "/>" comes before the next closing tag. Each search starts where the
	 * previous element ended.
	 */
	private Vector getElementListWithParent(String element, String text, Vector parents) {
		Vector retVal = new Vector();
		boolean lastElem = false;
		boolean selfclose = false;
		int pos = 0;
		while (!lastElem) {
			int startPos = text.indexOf("<" + element, pos);
			int dataPos = text.indexOf("/>", startPos);
			pos = text.indexOf("</"+element+">",startPos);
			selfclose = dataPos < pos && dataPos != -1;
			
			if(selfclose)
				pos = dataPos;
			// The scan ends when no further start tag exists or no end is found after it.
			if (startPos < 0 || pos <= startPos) {
				lastElem = true; 
			} else {
				if(!selfclose)
					dataPos = text.indexOf(">", startPos);

				if (dataPos > startPos) {
					// The attribute text lies between the tag name and the first ">" (or the "/>"
					// of a self-closing tag), then is split on spaces and "=".
					String attrsString = text.substring(startPos + element.length() + 1, dataPos);
					Hashtable parentAttrs = new Hashtable();
					String[] attrs = attrsString.split(" ");
					String key = "";
					for(String s: attrs) {
						String[] splitAttr = s.split("=");
						if(splitAttr.length > 1) {
							key = splitAttr[0].trim();
							String value = splitAttr[1];
							// Values containing "N/A" or "n/a" are not stored, so such attributes
							// read as absent.
							if(!value.contains("N/A") && !value.contains("n/a")){
								parentAttrs.put(key,value);
							}
						}
						else if (key != null && key.length() > 0){
							String newValue = (String)parentAttrs.get(key) + " " + splitAttr[0];
							if(!newValue.contains("N/A") && !newValue.contains("n/a")){
								parentAttrs.put(key,newValue.trim());
							}
						}
					}
					parents.add(parentAttrs);
					// The stored text runs through "/>" or through the full closing tag.
					retVal.add(text.substring(startPos, pos + (selfclose ? 2 : ("</" + element + ">").length())));
				}
			}
		}
		return retVal;
	}

	/**
	 * Reads one page cell in the form label:itemCode;label:itemCode. A label ending in "^" loses
	 * every caret and keeps cr false; any other label sets cr true. "Small:101;Large^" gives Small
	 * with code 101 and cr true, and Large with an empty code and cr false. Empty labels are
	 * skipped, and only choices that get a position are queued.
	 */
	private void addChoiceKeys(String choicGroupName,int choicePageNum, String choiceGroupCustom) {
		String [] items = choiceGroupCustom.split(";");
		for(int i=0; i<items.length; i++){
			String []choiceItems = items[i].split(":");

			String choiceLabel = "";
			String choiceItemCode = "";
			if (choiceItems.length > 0){
				choiceLabel = choiceItems[0];
			}
			if (choiceItems.length > 1){
				choiceItemCode = choiceItems[1];
			}

			if (!choiceLabel.isEmpty()) {
				Choice choice = createChoiceObj();
				
				if(choiceLabel.endsWith("^")){
					choiceLabel = choiceLabel.replace("^", "");
				}
				else{
					choice.cr = true;
				}
				choice.text = choiceLabel;
				choice.display = choiceLabel;
				choice.itemCode = choiceItemCode;
				
				boolean isSet = setKeyRowColumn(choice, choicGroupName, choicePageNum);
				if (isSet) {
					ChoiceWrapper cwr = new ChoiceWrapper(choice, choicGroupName, choicePageNum);
					choiceKeysToSave.add(cwr);
				}
			}
		}
	}



	/**
	 * Finds the named group and its 1-based page, creating the page if it is absent. Every cell
	 * covered by an existing choice is marked, then rows 1 to 11 and columns 1 to 8 are scanned
	 * for the first spot where the whole high × wide block is free. For example, 1×1 choices at
	 * (1,1) and (1,2) send a new 1×1 choice to (1,3). It returns false when the page is full.
	 */
	public boolean setKeyRowColumn(Choice choice, String choicesName, int curPage) {

		if (allChoices == null) {
			allChoices = core.getChoicesList();
		}
		Vector choicesVec = null;

		for (int i = 0, count = allChoices.size(); i < count; i++) {
			ChoiceGroup group = (ChoiceGroup) allChoices.get(i);
			if (!group.name.equals(choicesName)) {
				continue;
			}
			if (group.pages[curPage - 1] == null) {
				group.pages[curPage - 1] = new ChoicesPage();
			}
			choicesVec = group.pages[curPage - 1].choices;
			break;
		}

		if (choicesVec != null) {
			// The page's choice list is sorted in place before the grid is marked.
			Collections.sort(choicesVec, new ItemChoiceGroupCompare());

			// Indexes run from 0, but only rows 1 to 11 and columns 1 to 8 are searched; a choice
			// extends down and right from its row and column.
			boolean Used[][] = new boolean[12][9];
			
			for (int i = 0, count = choicesVec.size(); i < count; i++) {
				Choice ch = (Choice) choicesVec.get(i);
				for (int j = 0; j < ch.high; j++) {
					for (int k = 0; k < ch.wide; k++) {
						Used[ch.row + j][ch.column + k] = true;
					}
				}
			}

			if (choice == null) {
				return false;
			}

			for (int i = 1; i < 12; i++) {
				for (int j = 1; j < 9; j++) {
					// The fit test keeps the block within index 11 and index 8: a choice two high
					// may start at row 10 and cover rows 10 and 11.
					if (!Used[i][j] && ((i+choice.high<=12))
						&& ((j+choice.wide<=9))) {
						boolean available = true;
						for (int k = 0; k < choice.high; k++) {
							for (int l = 0; l < choice.wide; l++) {
								available = (available &&
										!Used[i + k][j + l]);
							}
						}
						if (available) {
							choice.row = i;
							choice.column = j;
							choicesVec.add(choice);
							return true;
						}
						else {
							continue;
						}
					}
				}
			}
			return false;
		}
		else {
			// With no group of that name, a new group with 20 page slots is created and the choice
			// takes (1,1). The new group is added to allChoices so later calls find it, and a
			// default "new choice" on page 1 is queued as well.
			choice.row = 1;
			choice.column = 1;
			ChoicesPage page = new ChoicesPage();
			page.choices.add(choice);
			ChoiceGroup group = new ChoiceGroup();
			group.name = choicesName;
			group.pages = new ChoicesPage[20];
			group.pages[curPage - 1] = page;
			allChoices.add(group);
			//a new choice group also gets a default choice on page 1
			Choice newChoice = createChoiceObj();
			newChoice.text = "new choice";
			newChoice.display = newChoice.text;
			ChoiceWrapper cwr = new ChoiceWrapper(newChoice, choicesName, 1);
			choiceKeysToSave.add(cwr);
			return true;
		}
	}

	/**
	 * Defaults shared by imported choices and the default page-1 choice: posBtn01 image, black
	 * text and button colors, and the current time as lastChanged.
	 */
	private Choice createChoiceObj() {
		Choice choice = new Choice();
		choice.imageName = "posBtn01";
		choice.lastChanged = new Timestamp(new Date().getTime());
		choice.textColor = new Color(0, 0, 0);
		choice.buttonColor = new Color(0, 0, 0);
		return choice;
	}

	/**
	 * Follows importItems: row 0 skipped, row 1 checked against customersColumnNames, rows 2
	 * onward mapped by index. An existing customer with the code is updated, otherwise a new one
	 * is counted. The collected customers are saved only if the file produced no errors.
	 */
	private void importCustomers(String fileContent) {
		JSONObject jsonResponse = new JSONObject();
		JSONArray errors = new JSONArray();
		int responseStatus = HttpURLConnection.HTTP_OK;
		int rowsCount = 0;
		int newCustomers = 0;
		int i = 0;

		try {
			fileContent = Utility.getXmlBlock("Table", fileContent);
			Vector xmlDataList = Utility.getElementList("Row", fileContent);

			Hashtable customerIds = new Hashtable();
			rowsCount = xmlDataList.size();
			POSDataContainer customersToSave;
			
			if (rowsCount > 0 && validateImportedFileColumnsOrder(getData((String) xmlDataList.get(1), customersColumnNames, true), customersColumnNames, errors)) {
				customersToSave = new POSDataContainer();
				String[] customerData = null;
				int lastRow = 0;
				for (i = 2; i < rowsCount; i++) {
					customerData = getData((String) xmlDataList.get(i), customersColumnNames,false);
					if (customerData != null) {
						for(int j = 0; j < customersColumnNames.length; j++) {
							if(customerData[j] == null) {
								customerData[j] = "";
							}
						}

						String customerCode = customerData[0];
						if(!customerIds.containsKey(customerCode))
						{
							customerIds.put(customerCode, "");
						}
						else
						{
							errors.put(getJsonError(i,0,customerData,"Duplicated Customer Code"));
						}
						// An empty code records both this error and, from the second empty code
						// on, a duplicate error.
						if(customerCode.isEmpty()){
							errors.put(getJsonError(i,0,customerData,errorEmpty));
						}

						Customer customer = core.getCustomerByCode(customerCode);
						if (customer == null) {
							customer = new Customer();
							newCustomers++;
						}

						customer.code = customerCode;
						customer.companyName = customerData[1];
						customer.first = customerData[2];
						customer.last = customerData[3];
						customer.phone = customerData[4];
						customer.address1 = customerData[5];
						customer.address2 = customerData[6];
						customer.priceLevel = Integer.valueOf(customerData[7]);
						if(!(customerData[8]).isEmpty())
							customer.balance=Double.valueOf(customerData[8]);
						customer.city = customerData[9];
						customer.state = customerData[10];
						customer.zip = customerData[11];
						// Taxable is true only on an exact match of the localized Yes.
						customer.taxable = getBoolValue(customerData[12]);
						customer.taxCode = customerData[13];
						if(!(customerData[14]).isEmpty())
							customer.creditLimit=Double.valueOf(customerData[14]);
						customer.type = customerData[15];
						customer.fax = customerData[16];
						customer.email = customerData[17];
						customer.terms = customerData[18];
						customer.middle = customerData[19];
						if(errors.length() == 0){
							customersToSave.add(customer);
						}
					}
					lastRow = i;
				}
				// errors after the rows loop are reported on the last row read
				i = lastRow;

				if(errors.length() == 0){
					core.saveAllCustomers(customersToSave);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				jsonResponse.put("errorMsg", (core.getLiteral("Error reading line")) + " " + i);
			} catch (JSONException e) {}

			responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}

		try {
			boolean isJsonResponseSuccess = errors.length() == 0 ? true : false;
			rowsCount = rowsCount-2;//remove 2 rows: first with 'yes' & 'no' literal, and columns names.
			int importedCount = Math.max(0, rowsCount);
			jsonResponse.put("errors", errors);
			jsonResponse.put("success", isJsonResponseSuccess);
			if (isJsonResponseSuccess) {
				String successMsg = core.getLiteral("Total imported items: ") + " " + importedCount + "\r\n";
				successMsg += core.getLiteral("Created new customers: ") + newCustomers + "\r\n";
				successMsg += core.getLiteral("Updated customers: ") + (importedCount - newCustomers) + "\r\n";

				jsonResponse.put("successMsg", successMsg);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} finally {
			webServer.sendJsonResponse(socket, jsonResponse.toString(), responseStatus);
		}
	}

	/**
	 * Builds the customer sheet as exportItems does, but the hidden row lists tax codes or VAT
	 * codes and no colors. Every data cell, numbers included, is written with the String type.
	 */
	private void exportCustomers(Hashtable parameters) {
		String filePath = core.getWebServer().getReportPath() + "ExportedCustomersList.xml";
		String exportEmpty = (String)parameters.get("exportEmpty");
		boolean isExportEmpty = exportEmpty.equalsIgnoreCase("true");
		try {
			POSDataContainer customersToExport = new POSDataContainer();
			if (!isExportEmpty) {
				customersToExport = core.getCustomers();
			}

			StringBuilder sb = new StringBuilder();
			String country = core.getCountry();
			String template = core.getWebServer().getTemplateHtml(this.template);
			String validationBlock = Utility.getBlock("CustomersValidation", template);
			template = Utility.replaceBlock(template, "ItemsValidation", "");
			template = Utility.replaceBlock(template, "CustomersValidation", "");
			template = Utility.replaceDataTag(template, "Validation", validationBlock);
			String customerDataBlock = Utility.getBlock("Header", template);
			customerDataBlock = Utility.replaceDataTag(customerDataBlock, "ServerVersion", "ZenveRel Ver. " + core.getVersion());
			Utility.writeXml(filePath, customerDataBlock);
			String customerFooterBlock = Utility.getBlock("Footer", template);
			int taxOrVatItemsCount;
			sb.append("<Row ss:Hidden=\"1\" ss:AutoFitHeight=\"0\">\r\n");
			sb.append("<Cell><Data ss:Type=\"String\">");
			sb.append(core.getLiteral("Yes"));
			sb.append("</Data></Cell>\r\n");
			sb.append("<Cell><Data ss:Type=\"String\">");
			sb.append(core.getLiteral("No"));
			sb.append("</Data></Cell>\r\n");
			
			// The country match here is case-sensitive: only "US" exactly selects tax codes, and
			// every other value lists VAT codes.
			if (country.equals("US")){
				POSDataContainer taxCodes =   core.getTaxCodes();
				taxOrVatItemsCount = taxCodes.size();
				for (int j = 0; j < taxOrVatItemsCount; j++) {
					TaxCode taxCode = (TaxCode) taxCodes.get(j);
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append(taxCode.code);
					sb.append("</Data></Cell>\r\n");
				}			}
			else {
				POSDataContainer vatCodes = core.getVatCodes();
				
				taxOrVatItemsCount = vatCodes.size();
				for (int j = 0; j < taxOrVatItemsCount; j++) {
					ValueAddedTax vat = (ValueAddedTax) vatCodes.get(j);
					sb.append("<Cell><Data ss:Type=\"String\">");
					sb.append(vat.code);
					sb.append("</Data></Cell>\r\n");
				}
			}
			sb.append("</Row>\r\n");

			sb.append("<Row ss:AutoFitHeight=\"0\">\r\n");
			for(int i = 0; i < customersColumnNames.length; i++) {
				String cell = Utility.replaceDataTag("<Cell id=\"{id}\"><Data ss:Type=\"String\">", "id", customersColumnNames[i]);
				sb.append(cell);
				sb.append(core.getLiteral(customersColumnNames[i]));
				sb.append("</Data></Cell>\r\n");			
			}
			sb.append("</Row>\r\n");

			core.getWebServer().writeFileAppend(filePath, sb.toString());
			sb = new StringBuilder();

			int counter = 0;
			int customersCount = customersToExport.size();
			

			for (int i = 0; i < customersCount; i++) {
				Customer t = (Customer) customersToExport.get(i);		
				// Only the company name and the two address lines pass through escapeXml; the
				// other text fields are written as stored.
				sb = sb.append("<Row ss:AutoFitHeight=\"0\">\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.code).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(escapeXml(t.companyName)).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.first).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.last).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.phone).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(escapeXml(t.address1)).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(escapeXml(t.address2)).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.priceLevel).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.balance).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.city).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.state).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.zip).append("</Data></Cell>\r\n");

				String yesOrNo=noLiteral;
				if (t.taxable) {
					yesOrNo = yesLiteral;
				}
				sb= sb.append("<Cell><Data ss:Type=\"String\">").append(yesOrNo).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.taxCode).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.creditLimit).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.type).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.fax).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.email).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.terms).append("</Data></Cell>\r\n")
				.append("<Cell><Data ss:Type=\"String\">").append(t.middle).append("</Data></Cell>\r\n")
				.append("</Row>\r\n")
				;
				counter++;

				if (counter == 1000) {
					core.getWebServer().writeFileAppend(filePath, sb.toString());
					sb = new StringBuilder();
					counter = 0;
				}
			}

			if (counter > 0) {
				core.getWebServer().writeFileAppend(filePath, sb.toString());
			}

			String columns = "";
			// The Columns tag is filled with an empty string, so the customer sheet hides no
			// column.
			columns = Utility.replaceDataTag(customerFooterBlock, "Columns", columns);
			customerFooterBlock = Utility.replaceDataTag(columns, "Rows", sb.toString());

			// With 3 tax codes, TaxOrVatCodesLen becomes 5, counting Yes and No. The color tags
			// are blanked because this sheet has no color list.
			taxOrVatItemsCount = taxOrVatItemsCount +2; //add extra 2 for yes or no defined in first row accross export file
			customerFooterBlock = Utility.replaceDataTag(customerFooterBlock, "TaxOrVatCodesLen", (taxOrVatItemsCount)+"" );
			customerFooterBlock = Utility.replaceDataTag(customerFooterBlock, "ColorsStart", "" );
			customerFooterBlock = Utility.replaceDataTag(customerFooterBlock, "ColorsEnd", "" );
			customerFooterBlock = Utility.replaceDataTag (customerFooterBlock, "ExpandedColumnCount", "" + itemsColumnNames.length);

			core.getWebServer().writeFileAppend(filePath, customerFooterBlock);

			filePath = filePath.replace("\\", "/");
		} catch (IOException ex) {
			core.raiseException(ex);
		}

		webServer.sendHtmlExportFile(socket, filePath, "IE");
	}

	/**
	 * Writes one fixed-width line for each item whose category is flagged deliScale, using prices
	 * with VAT included. Fields are separated by single spaces: the code zero-padded to 13 digits,
	 * the description in 20 right-aligned characters, the constant 1, the price in cents as 6
	 * digits twice, then 00, each line ending with a space and CRLF. Code 42, description Ham and
	 * price 3.5 give 0000000000042, 17 spaces and Ham, then 1 000350 000350 00.
	 */
	public void generatePlu(Hashtable parameters) {

		core.input("Exporting PLU file...");
		StringBuilder tempSb = new StringBuilder();

		int itemCodeLen = 13;
		int itemDescLen = 20;
		int plu = 1;
		int priceLen = 6;
		int scaleHeader = 00;

		// Matches any text containing a character in the Unicode Hebrew block U+0590 to U+05FF;
		// such descriptions are written reversed.
		Pattern LTR_PAT = Pattern.compile(".*[\u0590-\u05ff]+.*");

		POSDataContainer items = core.getItemList();
		Item item = null;
		Hashtable itemCategories = new Hashtable();
		POSDataContainer itemCategoriesList=core.getAllItemCategories();
		int size= itemCategoriesList.size();
		for(int i=0; i<size;i++){
			ItemCategory cat = (ItemCategory)itemCategoriesList.get(i);
			// Deli-scale categories are mapped to themselves, so the value check contains performs
			// below works as a name lookup.
			if(cat.deliScale)
				itemCategories.put(cat.category, cat.category);
		}

		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			try {
				item = (Item) iter.next();
				if(itemCategories.contains(item.itemCategory)){
					Item pricedItem = webServer.getPricesWithVatIncluded(item);
					// The item code must parse as an int. Any other code throws, and the item is
					// skipped with a logged message.
					tempSb.append(String.format("%0" + itemCodeLen + "d", Integer.parseInt(pricedItem.code)));
					tempSb.append(" ");
					String str = pricedItem.description.trim();
					// Trimmed first, then cut to 20 characters, so "%20s" always pads and never
					// widens the field.
					if(str.length()>itemDescLen)
						str = str.substring(0,itemDescLen);
					boolean ltr = LTR_PAT.matcher(str).matches();
					if (ltr) {
						str = new StringBuilder(str).reverse().toString();
					}
					tempSb.append(String.format("%1$" + itemDescLen + "s", str.trim()));
					tempSb.append(" ");
					tempSb.append(plu);
					tempSb.append(" ");
					// The decimal price is truncated to whole cents and not rounded.
					int priceCents = new BigDecimal(String.valueOf(pricedItem.price)).movePointRight(2).intValue();
					// 12.5 becomes 1250 and is written as 001250. Prices of 10000.00 or more yield
					// more than six digits, since the format only pads.
					tempSb.append(String.format("%0" + priceLen + "d", priceCents));
					tempSb.append(" ");
					tempSb.append(String.format("%0" + priceLen + "d", priceCents));
					tempSb.append(" ");
					tempSb.append(String.format("%0" + 2 + "d", scaleHeader));
					tempSb.append(" ");
					tempSb.append("\r\n");
				}
			} catch (Exception e) {
				core.input("PLU Error: Skipping Item Id " + item.code);
			}
		}

		String filePath = core.getWebServer().getReportPath() + "plu.txt";
		BufferedWriter out = null;
		try {
			// plu.txt is overwritten on each export and encoded with the Cp862 charset.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "Cp862"));
			out.write(tempSb.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ee) {
			}
		}
		// The file is sent even when writing failed; the failure is only printed.
		webServer.sendHtmlExportFile(socket, filePath, "IE");
	}
	
	/**
	 * For action "remove", deletes the first category that is flagged deliScale and has the given
	 * name. For "add", appends a new deliScale category with an empty itemType and saves the whole
	 * list. A remove that finds nothing, or any other action, still reports success.
	 */
	public void setDeliScaleCategory() {
		if (!sessionTokenValid()) {
			return;
		}
		
		boolean isProcessed = true;
		String category = null;
		try {
			// The category name arrives URL-encoded. If decoding fails, the trace is printed and
			// category stays null.
			category = URLDecoder.decode(parameters.get("category"), "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String action = parameters.get("action");
		POSDataContainer allCategoriesList = core.getAllItemCategories();
		int size = allCategoriesList.size();
		ItemCategory ic;
		
		if (action.equalsIgnoreCase("remove")) {
			for(int i = 0; i < size; i++ ) {
				ic = (ItemCategory)allCategoriesList.get(i);
				if(ic.deliScale && category.equals(ic.category)) {
					isProcessed = core.deleteItemCategory(ic);
					break;
				}
			}
		} else if(action.equalsIgnoreCase("add")) {
			ic = new ItemCategory();
			ic.category = category;
			ic.itemType = "";
			ic.deliScale = true;
			allCategoriesList.add(ic);
			isProcessed = core.updateItemCategories(allCategoriesList);
		}
		
		JSONObject response = new JSONObject();
		try {
			if(isProcessed) {
				response.put("success", true);
				webServer.sendJsonResponse(socket, response.toString());
			} else {
				response.put("success", false);
				webServer.sendJsonResponse(socket, response.toString(), HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Returns two arrays: the names of categories flagged deliScale, and the item category names
	 * from getItemCategories with empty names left out.
	 */
	public void getDeliScaleCategories() {
		if (!sessionTokenValid()) {
			return;
		}
		
		POSDataContainer allCategoriesList = core.getAllItemCategories();
		POSDataContainer categoriesList = core.getItemCategories();
		int size = allCategoriesList.size();
		ItemCategory ic;
		JSONObject response = new JSONObject();
		JSONArray categories = new JSONArray();
		JSONArray deliScaleCategories = new JSONArray();
		
		try {
			for(int i = 0; i < size; i++) {
				ic = (ItemCategory)allCategoriesList.get(i);
				if(ic.deliScale) {
					deliScaleCategories.put(ic.category);
				}
			}
			
			size = categoriesList.size();
			for(int i = 0; i < size; i++) {
				String category = (String)categoriesList.get(i);
				if(!category.isEmpty()) {
					categories.put(category);
				}
			}
			
			response.put("categories", categories);
			response.put("deliScaleCategories", deliScaleCategories);
			
		} catch (JSONException e) {}
		
		webServer.sendJsonResponse(socket, response.toString());
	}
}
