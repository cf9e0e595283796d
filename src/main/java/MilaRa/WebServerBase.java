/*
 * Web server contract that exposes its port, security flag, paths and date formats. It writes HTML
 * and file responses to a client socket, writes files in append or overwrite mode, loads HTML
 * templates, and encrypts and decrypts strings.
 */
package MilaRa;

import QuasaLix.Item;

import java.net.Socket;

public interface WebServerBase {
    boolean isSecure();
    int getPort();
    String getPathSeparator();
    String getUserDir();
    String getDateTimeFormat();
    String getHourMinTime(long input);
    String getDateFormat();
    String getDatePickerFormat();
    String getReportPath();
    void stopServer();
    String getReportStylesXml();
    void sendResponse(Socket connectionSocket ,String html);
    /**
     * The shorter overload leaves out useCSS.
     */
    void sendHtmlResponse(Socket connectionSocket, String html, boolean writeHeader, boolean closeSocket);
    void sendHtmlResponse(Socket connectionSocket, String html, boolean writeHeader, boolean closeSocket, boolean useCSS);
    Item getPricesWithVatIncluded(Item item);
    void showMainMenuPage(Socket clientSocket, String userID, String posID, String password, String loginResponse);
    /**
     * Same as the overload above, with an added isTerminal flag.
     */
    void showMainMenuPage(Socket clientSocket, String userID, String posID, String password, String loginResponse, boolean isTerminal);
    void sendHtmlExportFile(Socket clientSocket,String filePath,String userAgent);
    void writeFileAppend(String filePath,String fileContent);
    void writeFileNoAppend(String filePath,String fileContent);
    String getTemplateHtml(String htmlFileName);
    String encryptData(String msgToEncrypt);
    String decryptData(String msgToDecrypt);
}
