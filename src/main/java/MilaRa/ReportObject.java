/*
 * Report that is initialized with the server core and a request socket, then limited by a reset or
 * by a date range.
 */
package MilaRa;

import QuasaLix.Reset;

import java.net.Socket;
import java.sql.Timestamp;

public interface ReportObject {
    void initialize(ServerCore theServerCore, Socket reqSocket,boolean doShow);

    String getReportFileName();

    boolean getReportHtml();
    void loadData();
    void setByReset(Reset reset);
    void setByDates(Timestamp dateFrom , Timestamp dateTo);
}
