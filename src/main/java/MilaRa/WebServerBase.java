package MilaRa;

import QuasaLix.Item;

import java.net.Socket;

/**
 * Services the web server gives its page handlers: paths, date formats, responses written to a
 * client socket, file writes, and encryption of text.
 */
public interface WebServerBase {
    boolean isSecure();
    int getPort();
    String getPathSeparator();
    String getUserDir();
    String getDateTimeFormat();
    String getHourMinTime(long systemTime2SQLTimestamp);
    String getDateFormat();
    String getDatePickerFormat();
    String getReportPath();
    void stopServer();
    String getReportStylesXml();
    void sendResponse(Socket so ,String responseString);
    /**
     * The shorter overload leaves out forceIncludeSmartPOS.
     */
    void sendHtmlResponse(Socket so, String htmlFile, boolean isWriteLog, boolean is2DecePoint);
    void sendHtmlResponse(Socket so, String htmlFile, boolean isWriteLog, boolean is2DecePoint, boolean forceIncludeSmartPOS);
    Item getPricesWithVatIncluded(Item item);
    void showMainMenuPage(Socket so, String showPage, String currentUser, String currentToken, String communicationStatus);
    void showMainMenuPage(Socket so, String showPage, String currentUser, String currentToken, String communicationStatus, boolean chefTypeEnabled);
    void sendHtmlExportFile(Socket so,String exportType,String csvFilename);
    /**
     * One method appends to the file and the other writes without appending.
     */
    void writeFileAppend(String filePath,String fileContent);
    void writeFileNoAppend(String filePath,String fileContent);
    String getTemplateHtml(String htmlFileName);
    String encryptData(String msgToEncrypt);
    String decryptData(String msgToDecrypt);
}
