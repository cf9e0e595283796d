/*
 * License contract initialized with the ServerCore that checks a license string. It exposes the
 * status, a message, a news banner interval, server update info, the device id, an invoice
 * approval amount, SMTP credentials and info strings for Sage Intacct, FTP, cloud and Como.
 * Stations are added, updated and removed by name, and only the add reports a boolean.
 */
package MilaRa;

import QuasaLix.SMTPCredentials;

public interface LicenseHandlerBase {

    public void initialize(ServerCore parent);

    public void checkLicense(String licenseString);

    public SMTPCredentials getSMTPCredentials();

    public String getSageIntacctInfo();

    public String getFTPInfo();

    public long getStatus();

    public String getIntegrationType();

    public void removeStationConnection(String stationName);

    public boolean addStationConnection(String stationName);

    public void updateStationConnection(String stationName);

    public String getCloudInfo();

    public String getComoInfo();

    public String getMessage();

    public int getNewsBannerInterval();

    public boolean getServerUpdatesAvailable();

    public String getServerUpdateYear();

    public String getDeviceId();

    public double getInvoiceApprovalAmount();

    public String getLicenseFor(String licenseFor);

}
