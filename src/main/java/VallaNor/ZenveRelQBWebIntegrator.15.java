package VallaNor;
import QuasaRen.ReceivingSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.Employee;
import MelneTro.PayPeriodInfo;
import MelneTro.TimeDetail;
import QuasaLix.LineItem;
import QuasaLix.Reset;
import QuasaLix.Till;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
    private String zenverelPath;
    private ServerCore core;
    private boolean debug;
    private boolean liveAccounting;
    private QBDesktopHandler qbHandler;
    private Hashtable liveInvoiceInfoHashtable;
    private Hashtable lastUpdatedTimestampsByAction;
    private Vector requestQueue;
    private int completedPercent;
    private boolean hasNewOrders;
    private String siteName;

    class WebConnectorThread extends Thread {

        protected class RequestHandler extends Thread {

            // Processes the QuickBooks response to a request and updates local state for its action.
            void handleResponse(String response, WebConnectorRequest request) {
                String action = request.action;
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                request.responseStatus = new ResponseStatus(response, action);
                // The self-closing-tag version is used only for the log and the z-out status
                // check. Field extraction reads the raw response.
                String cleanResponse = ZenveRelQBWebIntegrator.this.convertSelfClosingTagsToRegularTags(response);
                ZenveRelQBWebIntegrator.this.responseStatusLog(cleanResponse);
                // A failed status ends handling here for every action except SalesReceiptAdd. A
                // failed z-out falls through, and its outcome is read from the response body by
                // isZoutStatusOk below.
                if (!request.responseStatus.statusOk && !action.equals("SalesReceiptAdd")) {
                    // 3200 on an invoice edit: keep the edit sequence QuickBooks returned so the next edit succeeds
                    if (request.responseStatus.statusCode == 3200 && action.equals("InvoiceMod")) {
                        liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                        liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                        // Raise hasNewOrders again after storing the current EditSequence and
                        // TxnID. getQBXML clears it only when it builds invoice XML.
                        ZenveRelQBWebIntegrator.this.hasNewOrders = true;
                        String message = "Updated to latest EditSequence " + liveInvoiceInfo.editSequence
                                + " for live invoice # " + liveInvoiceInfo.getRefNumber();
                        ZenveRelQBWebIntegrator.this.output(action, "Info", "", message);
                    } else if (action.equals("InventoryAdjustmentAdd")) {
                        ZenveRelQBWebIntegrator.this.sendEmail("INV_ADJ_EXPORT_ERROR", response);
                    } else if (action.equals("ItemReceiptAdd")) {
                        ZenveRelQBWebIntegrator.this.sendEmail("RECEIVING_EXPORT_ERROR", response);
                    }
                    return;
                }
                // InvoiceAdd and InvoiceMod skip this whole block and finish in the shared success
                // path at the end of the method.
                if (!action.equals("InvoiceMod") && !action.equals("InvoiceAdd")) {
                    if (action.equals("InvoiceQuery")) {
                        liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                        liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                        ZenveRelQBWebIntegrator.this.output(action, "Info", "",
                                "Till " + liveInvoiceInfo.till + " TxnID " + liveInvoiceInfo.txnId + " EditSequence "
                                + liveInvoiceInfo.editSequence);
                        // Marks the lookup finished, so a later InvoiceMod can use the stored
                        // TxnID and EditSequence.
                        request.completedPercent = 100;
                        return;
                    }
                    if (action.equals("SalesReceiptAdd")) {
                        String zoutStatusOk = isZoutStatusOk(cleanResponse);
                        if (zoutStatusOk.equalsIgnoreCase("TRUE")) {
                            // A resend never marks the sequence again and never voids live
                            // invoices. Those steps belong only to the first successful export.
                            if (!request.isResend) {
                                ZenveRelQBWebIntegrator.this.core.updateSequenceSentToAccounting(request.till,
                                        request.sequence, true);
                            }
                            ZenveRelQBWebIntegrator.this.core.input("Z-out for till " + request.till + " sequence "
                                    + request.sequence + " exported to QuickBooks.");
                            if (ZenveRelQBWebIntegrator.this.liveAccounting && !request.isResend) {
                                voidLiveAccountingInvoice(request);
                            }
                        } else {
                            // PARTIAL marks the sequence as sent even on a resend, unlike TRUE. It
                            // still reaches the error email below, so a partial export is both
                            // recorded and reported.
                            if (zoutStatusOk.equalsIgnoreCase("PARTIAL")) {
                                ZenveRelQBWebIntegrator.this.core.updateSequenceSentToAccounting(request.till,
                                        request.sequence, true);
                                if (ZenveRelQBWebIntegrator.this.liveAccounting && !request.isResend) {
                                    voidLiveAccountingInvoice(request);
                                }
                            }
                            try {
                                if (ZenveRelQBWebIntegrator.this.debug) {
                                    Utility.writeXml(ZenveRelQBWebIntegrator.this.zenverelPath
                                            + "last-zout-error-response.xml", response);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ZenveRelQBWebIntegrator.this.sendEmail("EXPORT_SALES_ERROR", response);
                        }
                    } else {
                        if (action.equals("TxnVoid")) {
                            ZenveRelQBWebIntegrator.this.core.input("Live accounting invoice for till "
                                    + liveInvoiceInfo.till + " sequence " + liveInvoiceInfo.sequence
                                    + " voided in QuickBooks.");
                            // The table key is the till name with the sequence appended as text.
                            // For example, till "T1" with sequence 12 gives "T112".
                            ZenveRelQBWebIntegrator.this.liveInvoiceInfoHashtable.remove(liveInvoiceInfo.till
                                    + liveInvoiceInfo.sequence);
                            ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                            return;
                        }
                        if (action.equals("ClassQuery")) {
                            // Department entries are merged into the existing table, while the
                            // accounts, other names and sales tax items below replace their lists
                            // outright.
                            ZenveRelQBWebIntegrator.this.qbHandler.glDepartments.putAll(ZenveRelQBWebIntegrator.this.qbHandler.getGlDepartments(response));
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PriceLevelQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.parsePriceLevels(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("AccountQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.accounts = getQbAccounts(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("OtherNameQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.otherNames = getQbOtherNames(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ItemSalesTaxQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.itemSalesTaxList = getQbItemSalesTax(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ListDeletedQuery")) {
                            handleDeletedObjects(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PurchaseOrderQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getPoReferenceList(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("ItemPaymentQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getSitePaymentItems(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        if (action.equals("PayrollItemWageQuery")) {
                            ZenveRelQBWebIntegrator.this.qbHandler.getPayrollItems(response);
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action, timestamp);
                            return;
                        }
                        // index is shared: it counts receiving sessions, counts sites, or holds
                        // the iterator's remaining count, depending on the action.
                        boolean isTimeTrackingAdd = action.equals("TimeTrackingAdd");
                        int index = 0;
                        if (isTimeTrackingAdd) {
                            PayPeriodInfo payPeriodInfo = ZenveRelQBWebIntegrator.this.core.getPayPeriodInfo();
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            // start of the pay period: period end minus its duration in days
                            long periodStart = payPeriodInfo.periodEnd.getTime() - payPeriodInfo.periodDuration * 86400000L;
                            List employeesWithOpenDetailFromTimeRange = ZenveRelQBWebIntegrator.this.core.getEmployeesWithOpenDetailFromTimeRange(new Timestamp(periodStart),
                                    payPeriodInfo.periodEnd);
                            int employeeCount = employeesWithOpenDetailFromTimeRange.size();
                            for (int employeeIndex = 0; employeeIndex < employeeCount; employeeIndex++) {
                                Employee employee = (Employee) employeesWithOpenDetailFromTimeRange.get(employeeIndex);
                                int timeCount = employee.times.size();
                                for (int timeIndex = 0; timeIndex < timeCount; timeIndex++) {
                                    TimeDetail detail = (TimeDetail) employee.times.get(timeIndex);
                                    // mark completed, not yet sent time details within the pay period as sent
                                    if (detail.in != null && detail.out != null && !detail.canceled
                                            && detail.out.getTime() <= payPeriodInfo.periodEnd.getTime()
                                            && detail.out.getTime() >= periodStart && detail.sent.getTime() < 60000L) {
                                        detail.sent = timestamp;
                                        ZenveRelQBWebIntegrator.this.core.updateEmployeeTime(employee.accountingId,
                                                detail);
                                    }
                                }
                            }
                        } else {
                            if (action.equals("InventoryAdjustmentAdd")) {
                                // The adjustment is marked sent and saved, then handling returns
                                // without setting completedPercent.
                                request.adjustmentSession.setSentToAccounting();
                                ZenveRelQBWebIntegrator.this.core.updateAdjustmentSession(request.adjustmentSession);
                                return;
                            }
                            if (action.equals("ItemReceiptAdd")) {
                                int size = request.receivingSessions.size();
                                for (; index < size; index++) {
                                    ReceivingSession session = (ReceivingSession) request.receivingSessions.get(index);
                                    session.setSentToAccounting();
                                    ZenveRelQBWebIntegrator.this.core.updateReceivingSession(session);
                                }
                            } else if (action.equals("InventorySiteQuery")) {
                                // The site table is replaced on every query, so sites that
                                // QuickBooks dropped or deactivated disappear. Only active sites
                                // are kept, with the name as both key and value.
                                ZenveRelQBWebIntegrator.this.qbHandler.sitesHashtable = new Hashtable<>();
                                Vector elementList = Utility.getElementList("InventorySiteRet", response);
                                int size = elementList.size();
                                for (; index < size; index++) {
                                    String siteXml = (String) elementList.get(index);
                                    String name = Utility.getElement("Name", siteXml);
                                    if (Utility.getBooleanElement("IsActive", siteXml)) {
                                        ZenveRelQBWebIntegrator.this.qbHandler.sitesHashtable.put(name, name);
                                    }
                                }
                            } else {
                                Hashtable hashtable = new Hashtable<>();
                                Utility.getElement(request.action + "Rs", response, hashtable);
                                // The attribute value arrives with its quotes. They are stripped
                                // before parsing, and a non-numeric value throws
                                // NumberFormatException. Without the attribute, index stays 0 and
                                // the query counts as finished.
                                if (hashtable.containsKey("iteratorRemainingCount")) {
                                    index = new Integer(((String) hashtable.get("iteratorRemainingCount"))
                                            .replaceAll("\"", ""));
                                }
                                // The remaining count from the first page is recorded as the total
                                // that later progress is measured against.
                                if (request.requestId == 1) {
                                    request.totalItemsCount = index;
                                }
                                // more records remain: continue the iterator with the next request
                                if (index > 0) {
                                    // The next request continues the same QuickBooks iterator
                                    // using the ID returned with this page.
                                    request.iterator = "Continue";
                                    request.iteratorId = ((String) hashtable.get("iteratorID")).replaceAll("\"", "");
                                    // Progress is only reported from the third request on. Earlier
                                    // pages leave completedPercent as it was until the iterator
                                    // ends.
                                    if (request.requestId > 2) {
                                        request.setCompletedPercent(index);
                                    }
                                    request.requestId++;
                                } else {
                                    request.iterator = "";
                                    request.completedPercent = 100;
                                }
                                // The page type is detected from the translated response, and that
                                // same text is handed to the parser. Items and customers record
                                // their update time only on the last page. Employees never record
                                // one.
                                String translated = Utility.translateSpecial(response);
                                if (!Utility.getElement("ItemQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getItems(translated);
                                    if (request.completedPercent == 100) {
                                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                                        ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action,
                                                timestamp);
                                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                                        return;
                                    }
                                } else if (!Utility.getElement("CustomerQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getCustomersDirect(translated);
                                    if (request.completedPercent == 100) {
                                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                                        ZenveRelQBWebIntegrator.this.lastUpdatedTimestampsByAction.put(action,
                                                timestamp);
                                        ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                                        return;
                                    }
                                } else if (!Utility.getElement("EmployeeQueryRs", translated).isEmpty()) {
                                    ZenveRelQBWebIntegrator.this.qbHandler.getEmployees(translated);
                                }
                            }
                        }
                    }
                    return;
                }
                // Successful invoice add or edit: keep the new EditSequence and TxnID for the next
                // InvoiceMod. Stamp the covered transactions before saving, because
                // updateLiveAccountingTimeStamp also clears the cached line items.
                ZenveRelQBWebIntegrator.this.core.input("Live accounting invoice for till " + liveInvoiceInfo.till
                        + " sequence " + liveInvoiceInfo.sequence + " updated in QuickBooks.");
                liveInvoiceInfo.editSequence = Utility.getElement("EditSequence", response);
                liveInvoiceInfo.txnId = Utility.getElement("TxnID", response);
                updateLiveAccountingTimeStamp(request);
                ZenveRelQBWebIntegrator.this.saveLiveInvoicesInfo();
                ZenveRelQBWebIntegrator.this.qbHandler.getItems(response);
            }

            // Queues void requests for the live accounting invoices covered by an exported z-out.
            void voidLiveAccountingInvoice(WebConnectorRequest request) {
                // A master z-out holds transactions from several original tills. handledTills
                // makes sure each original till is looked up only once. A void is queued only when
                // that till has a stored invoice with a TxnID, keyed by its name plus nextSequence
                // + 1.
                if (request.till.equalsIgnoreCase("master")) {
                    TransactionReportOptions options = new TransactionReportOptions();
                    Reset reset = new Reset();
                    reset.sequence = request.sequence;
                    reset.till = request.till;
                    options.reset = reset;
                    Vector transactionData = ZenveRelQBWebIntegrator.this.core.getTransactionData(options);
                    // Filled only during this loop and used to skip tills already handled.
                    Hashtable handledTills = new Hashtable<>();
                    int size = transactionData.size();
                    for (int i = 0; i < size; i++) {
                        Transaction transaction = (Transaction) transactionData.get(i);
                        if (handledTills.get(transaction.originalTill) == null) {
                            handledTills.put(transaction.originalTill, transaction.originalTill);
                            Till tillByName = ZenveRelQBWebIntegrator.this.core.getTillByName(transaction.originalTill);
                            LiveInvoiceInfo info = (LiveInvoiceInfo) ZenveRelQBWebIntegrator.this.liveInvoiceInfoHashtable.get(tillByName.name
                                    + (tillByName.nextSequence + 1));
                            // An invoice without a TxnID was never created in QuickBooks, so there
                            // is nothing to void.
                            if (info != null && !info.txnId.isEmpty()) {
                                WebConnectorRequest voidRequest = new WebConnectorRequest("TxnVoid");
                                voidRequest.liveInvoiceInfo = info;
                                ZenveRelQBWebIntegrator.this.requestQueue.add(voidRequest);
                            }
                        }
                    }
                    return;
                }
                // For any other till the void request is queued with whatever
                // getLiveAccountingInfo returns, with no check for a missing invoice or an empty
                // TxnID.
                WebConnectorRequest voidRequest = new WebConnectorRequest("TxnVoid");
                voidRequest.liveInvoiceInfo = ZenveRelQBWebIntegrator.this.getLiveAccountingInfo(request.till,
                        request.sequence);
                ZenveRelQBWebIntegrator.this.requestQueue.add(voidRequest);
            }

            // Stamps each transaction of the invoice's line items once, then releases the line items.
            void updateLiveAccountingTimeStamp(WebConnectorRequest request) {
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                Date date = new Date();
                Timestamp timestamp = new Timestamp(date.getTime());
                int size = liveInvoiceInfo.lineItems.size();
                // Starting at -1 forces a stamp for the first item. Later items stamp only when
                // the transaction changes. getLineItems adds items grouped by transaction, so each
                // transaction is stamped once.
                int lastTransaction = -1;
                for (int i = 0; i < size; i++) {
                    LineItem item = (LineItem) liveInvoiceInfo.lineItems.get(i);
                    if (lastTransaction != item.transaction) {
                        ZenveRelQBWebIntegrator.this.core.updateLiveAccountingTimeStamp(item.transaction, timestamp);
                    }
                    lastTransaction = item.transaction;
                }
                // Clearing the list means the next InvoiceAdd or InvoiceMod has to rebuild it
                // through getLineItems.
                liveInvoiceInfo.lineItems = null;
            }

            // Collects the line items of the till's current (not yet reset) transactions.
            void getLineItems(WebConnectorRequest request) {
                TransactionReportOptions options = new TransactionReportOptions();
                Reset reset = new Reset();
                reset.sequence = 0;
                reset.till = request.till;
                options.reset = reset;
                Vector transactionData = ZenveRelQBWebIntegrator.this.core.getTransactionData(options);
                // Replaces any earlier list, so each invoice build starts from the current
                // transactions only.
                request.liveInvoiceInfo.lineItems = new ArrayList<>();
                int size = transactionData.size();
                for (int i = 0; i < size; i++) {
                    Transaction transaction = (Transaction) transactionData.get(i);
                    int itemCount = transaction.lineItems.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        LineItem item = (LineItem) transaction.lineItems.get(itemIndex);
                        request.liveInvoiceInfo.lineItems.add(item);
                    }
                }
            }

            /**
             * Builds the qbXML text for the request's action and keeps it on the request as well
             * as returning it.
             */
            String getQBXML(WebConnectorRequest request) {
                String action = request.action;
                int sequence = request.sequence;
                String till = request.till;
                LiveInvoiceInfo liveInvoiceInfo = request.liveInvoiceInfo;
                String qbXML;
                if (action.equals("CustomerQuery")) {
                    qbXML = getCustomersQBXML(request);
                } else if (action.equals("ItemQuery")) {
                    qbXML = getItemsQBXML(request);
                } else if (action.equals("SalesReceiptAdd")) {
                    qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportSales(sequence, till,
                            ZenveRelQBWebIntegrator.this.siteName);
                } else if (action.equals("EmployeeQuery")) {
                    qbXML = getEmployeesQBXML();
                } else if (action.equals("TimeTrackingAdd")) {
                    qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportEmployeeTimes(ZenveRelQBWebIntegrator.this.siteName);
                } else if (!action.equals("InvoiceMod") && !action.equals("InvoiceAdd")) {
                    if (action.equals("InvoiceQuery")) {
                        qbXML = getLiveAccountingInvoice(request);
                    } else if (action.equals("TxnVoid")) {
                        qbXML = voidLiveAcountingInvoice(request);
                    } else if (action.equals("ListDeletedQuery")) {
                        qbXML = getListDeletedObjectsQBXML(request);
                    } else if (action.equals("ItemInventoryAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.getNewItemsQBXML();
                    } else if (action.equals("PurchaseOrderQuery")) {
                        qbXML = getPurchaseOrderQBXML(request);
                    } else if (action.equals("ItemReceiptAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportInventoryReceipts(request.receivingSessions);
                    } else if (action.equals("InventoryAdjustmentAdd")) {
                        qbXML = ZenveRelQBWebIntegrator.this.qbHandler.exportInventoryAdjustments(request.adjustmentSession);
                    } else {
                        qbXML = getGeneralQuery(request);
                    }
                } else {
                    // Line items are reloaded on every invoice build. With no items the request
                    // gets empty XML, and hasNewOrders is cleared either way.
                    getLineItems(request);
                    if (liveInvoiceInfo.lineItems != null && liveInvoiceInfo.lineItems.size() > 0) {
                        // no transaction id yet: the invoice has to be created instead of edited
                        if (liveInvoiceInfo.txnId.isEmpty()) {
                            // Concatenating with "" makes the result a String whatever
                            // createLiveInvoice returns.
                            qbXML = "" + createLiveInvoice(request);
                            // The action is rewritten so the response is handled as an add and its
                            // TxnID is stored for later edits.
                            request.action = "InvoiceAdd";
                        } else {
                            qbXML = "" + editLiveInvoice(request);
                        }
                    } else {
                        qbXML = "";
                    }
                    ZenveRelQBWebIntegrator.this.hasNewOrders = false;
                }
                request.qbXML = qbXML;
                return qbXML;
            }

            /**
             * Purchase order query at qbXML 8.0, with the date range wrapped in
             * ModifiedDateRangeFilter. When deleted records are wanted and a date range is set, a
             * ListDeletedQuery is appended in the same message set. Its ListDelType is the action
             * without "Query", so "PurchaseOrderQuery" gives "PurchaseOrder".
             */
            String getPurchaseOrderQBXML(WebConnectorRequest request) {
                // continueOnError lets the deleted-records request run even when the main query
                // fails.
                String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"8.0\"?>\n<QBXML>\n   <QBXMLMsgsRq onError=\"continueOnError\">\n       <"
                        + request.action + "Rq>\n";
                String query = (request.filterDateRange()
                        ? header + "     <ModifiedDateRangeFilter>\n          <FromModifiedDate>" + request.getFromDate()
                        + "</FromModifiedDate>\n          <ToModifiedDate>" + request.getToDate()
                        + "</ToModifiedDate>\n     </ModifiedDateRangeFilter>\n" : header) + "       </" + request.action
                        + "Rq>\n";
                return (request.getDeleted && request.filterDateRange()
                        ? query + "  <ListDeletedQueryRq>\n     <ListDelType>" + request.action.replace("Query", "")
                        + "</ListDelType>\n     <DeletedDateRangeFilter>\n        <FromDeletedDate>"
                        + request.getFromDate() + "</FromDeletedDate>\n        <ToDeletedDate>" + request.getToDate()
                        + "</ToDeletedDate>\n     </DeletedDateRangeFilter>\n  </ListDeletedQueryRq>\n" : query)
                        + "   </QBXMLMsgsRq>\n</QBXML>";
            }

            /**
             * Generic query for any other action at qbXML 10.0, with FromModifiedDate and
             * ToModifiedDate placed directly in the request. The deleted-records part follows the
             * same rule as the purchase order query.
             */
            String getGeneralQuery(WebConnectorRequest request) {
                String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<?qbxml version=\"10.0\"?>\n<QBXML>\n   <QBXMLMsgsRq onError=\"continueOnError\">\n       <"
                        + request.action + "Rq>\n";
                String query = (request.filterDateRange()
                        ? header + "     <FromModifiedDate>" + request.getFromDate()
                        + "</FromModifiedDate>\n     <ToModifiedDate>" + request.getToDate() + "</ToModifiedDate>\n" : header)
                        + "       </" + request.action + "Rq>\n";
                return (request.getDeleted && request.filterDateRange()
                        ? query + "  <ListDeletedQueryRq>\n     <ListDelType>" + request.action.replace("Query", "")
                        + "</ListDelType>\n     <DeletedDateRangeFilter>\n        <FromDeletedDate>"
                        + request.getFromDate() + "</FromDeletedDate>\n        <ToDeletedDate>" + request.getToDate()
                        + "</ToDeletedDate>\n     </DeletedDateRangeFilter>\n  </ListDeletedQueryRq>\n" : query)
                        + "   </QBXMLMsgsRq>\n</QBXML>";
            }
        }
    }
}
