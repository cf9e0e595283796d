/*
 * Contract for the cloud data store: setting the sync start date, syncing, database checks,
 * shutdown, and eight queries that return a POSDataContainer and may throw Exception. Five report
 * queries take a sites string and TransactionReportOptions. Categories and item types take only
 * sites, and getAllLocations takes nothing.
 */
package MilaRa;

import QuasaLix.POSDataContainer;
import QuasaLix.TransactionReportOptions;

import java.sql.Timestamp;

public interface CloudDataBase {

 public void setSyncStartDate(Timestamp startDate);

 public void checkDatabase();

 public void syncData();

 public POSDataContainer getCloudTransactionData(String sites, TransactionReportOptions options) throws Exception;

 public POSDataContainer getCloudTenderSummaryData(String sites, TransactionReportOptions options) throws Exception;

 public POSDataContainer getCloudItemTypeSummaryData(String sites, TransactionReportOptions options) throws Exception;

 public POSDataContainer getCloudSalesByItem(String sites, TransactionReportOptions options) throws Exception;

 public POSDataContainer getCloudSalesByHour(String sites, TransactionReportOptions options) throws Exception;

 public POSDataContainer getAllLocations() throws Exception;

 public POSDataContainer getCloudItemCategories(String sites) throws Exception;

 public POSDataContainer getCloudItemTypes(String sites) throws Exception;

 public void shutDown();
}
