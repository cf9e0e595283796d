package QuasaLix;

/**
 * One printer module line of the server configuration, as the printer setup page edits it.
 */
public class PrinterConfigSetup {
	public String printerType = "";
	public String printerPOSName = "";
	public String printerName = "";
	public String printerPOSType = "";
	public String printerReceiptTemplate = "";
	public String printerServerReportTemplate = "";
	public String printerResetReportTemplate = "";
	public int printerPrintWidth = 0;
	public int printerPrintLength = 0;
	public int printerAdDelay = 0;
	public boolean printerSummarizeItems = false;
	public boolean printerSummarizeTaxes = false;
	public boolean poweredByAccuPOS = false;
	public String[] printerTipPercentage = new String[5];

	public PrinterConfigSetup() {
	}
}
