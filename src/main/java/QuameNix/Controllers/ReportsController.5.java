package QuameNix.Controllers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.SignatureReceiptBase;
import MilaRa.Utility;
import QuameNix.Comps;
import QuameNix.Gratuity;
import QuameNix.Loyalty;
import QuameNix.SalesTax;
import QuameNix.SignatureReceipt;
import QuameNix.ZOutCloudSummary;
import QuameNix.ZOutSummary;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Tender;
import QuasaLix.Till;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ReportsController extends AbstractController {
    
    public void generateZOutSummaryReport(){
        
        if (sessionTokenValid()) {
            
            String fromDateString = this.decodeJsonString((String) parameters.get("fromDate"));
            String toDateString = this.decodeJsonString((String) parameters.get("toDate"));
            String sequenceNumber = this.decodeJsonString((String) parameters.get("sequence"));
            String Till = this.decodeJsonString((String) parameters.get("till"));
            
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;
            boolean grpahs = false;
            boolean exportToExcel = false;
            
            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());
            
            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());
           
            String showGraphs = (String)parameters.get("showGraphs");
            if (showGraphs!=null)
                if (showGraphs.equalsIgnoreCase("true"))
                    grpahs = true;
            
            String exportToExcelString = (String) parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            ZOutSummary z = new ZOutSummary();
            z.initialize(core, socket, exportToExcel);
            z.setShowGraphs(grpahs);
            
            if(searchByDates){
                try {
                    Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                    Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                    z.setByDates(startDate, endDate);
                } catch (Exception ex) {}
            }
            
            else if (searchBySequence){
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
				if (!ress.isEmpty())
				    for (Reset reset : ress)
				        if (reset.sequence == seqNum) 
				            if (reset.till.equalsIgnoreCase(Till)) { 
				                z.setByReset(reset); 
				                break; 
				            }
            }
            
            else {
                sendErrorJsonResponse("This report requires either a time range filter or a sequence filter, none found");
            }
            
            if(!Till.isEmpty()){
                Till foundTill = null;
                POSDataContainer tills = core.getTillsList();
                for(int a=0; a<tills.size(); a++){
                    Till t = (Till)tills.get(a);
                    if(t.name.equalsIgnoreCase(Till)){
                        foundTill = t;
                        break;
                    }
                }
                if(foundTill!=null){
                    z.setTill(foundTill);
                }
            }
            
            z.loadData();
            boolean hasData = z.getReportHtml();
            z.getReportPdf();
            
            if (hasData == false){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
	                    + this.webServer.getPathSeparator()
	                    + "ZenveRelHtmlNew" 
	                    + this.webServer.getPathSeparator() 
	                    + "report_no_data.html" );
	            this.webServer.sendResponse(this.socket, htmlReport);
            }
            if (exportToExcel) {
                String reportFileName = z.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(socket, reportFileName, "IE");
            }
        }
    }
    
    public void generateZOutCloudSummaryReport(){
        
        if (this.sessionTokenValid()) {
            
            String fromDateString = this.decodeJsonString((String) this.parameters.get("fromDate"));
            String toDateString = this.decodeJsonString((String) this.parameters.get("toDate"));
            String location = this.decodeJsonString((String) this.parameters.get("selectedLocations"));
                    
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean grpahs = false;
            boolean exportToExcel = false;
            
            searchByDates = ((fromDateString!=null) 
                          && !fromDateString.trim().isEmpty())
                          && ((toDateString != null)
                          && !toDateString.trim().isEmpty());
            
            String show = (String)this.parameters.get("showGraphs");
            if (show != null ){
                if(show.equalsIgnoreCase("true"))
                    grpahs = true;
            }
            
            String toExcel = (String) this.parameters.get("exportToExcel");
            if (toExcel!=null)
                if (toExcel.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            ZOutCloudSummary z = new ZOutCloudSummary();
            z.setLocation(location);
            z.initialize(core, socket, exportToExcel);
            z.setShowGraphs(grpahs);
            
            if (searchByDates){
              try {
                  Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                  Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                  z.setByDates(startDate, endDate);
              } catch (Exception ex) {}
            }
            z.loadData();
            boolean hasData = z.getReportHtml();
            if (!hasData) {
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                        + this.webServer.getPathSeparator() 
                        + "ZenveRelHtmlNew"
                        + this.webServer.getPathSeparator() 
                        + "report_no_data.html");
                this.webServer.sendResponse(this.socket, htmlReport);
                }
            if (exportToExcel) {
                String reportFile = z.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        
        }
    }
    
    public void generateSignatureReceiptReport(){
        
        if (this.sessionTokenValid()) {

            String selectedReceiptId = (String)this.parameters.get("receiptId");
            if (selectedReceiptId!=null) {
                if (!selectedReceiptId.equalsIgnoreCase("-1")) {
                    
                    int receiptId = Integer.parseInt(selectedReceiptId);
                    String width = (String)this.parameters.get("signatureWidth");
                    String signatureFile = "";
                    try{
                    signatureFile = this.getSignatureFile(receiptId, width);
                    }
                    catch(Exception ex){}
                    
                    SignatureReceiptBase signatureReceiptReport = new SignatureReceipt();
                    signatureReceiptReport.initialize(core, socket, false);
                    signatureReceiptReport.loadData();
                    // the receipt id carries the invoice number above its last three digits
                    int invoice = receiptId/1000;
                    Order order = core.getOrder(invoice, true);
                    Tender tender = core.getTenderDetail(receiptId);
                    signatureReceiptReport.setSelectedOrder(order);
                    signatureReceiptReport.setSelectedTender(tender);
                    signatureReceiptReport.setSignatureFileName(signatureFile);
                    boolean hasData = signatureReceiptReport.getReportHtml();
                    
                    if (!hasData) {
                        String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                                                                 + this.webServer.getPathSeparator()
                                                                 + "ZenveRelHtmlNew" 
                                                                 + this.webServer.getPathSeparator() 
                                                                 + "report_no_data.html" );
                        this.webServer.sendResponse(this.socket, htmlReport);
                    }
                }
            }
            
        }
        
    }
    
    public String getReportSignatureHtml(){
        
        String reportSignatureHtml = this.webServer.getHtml(webServer.getUserDir() 
               + webServer.getPathSeparator() 
               + "ZenveRelHtmlNew" + path);
        
        String receiptSearch = (String)parameters.get("receiptSearch");
        String startingDate = (String)parameters.get("startingDate");
        String endingDate = (String)parameters.get("endingDate");
        
        SimpleDateFormat dateFormat = new SimpleDateFormat(webServer.getDateFormat());
        
        if (receiptSearch != null) {
            
            reportSignatureHtml = Utility.replaceBlock(reportSignatureHtml, "ReceiptRow", 
                                       getReceiptTableRows(reportSignatureHtml, parameters));
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "SignatureFileName", "images/spacer.gif");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "StartingDate", startingDate);
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "EndingDate", endingDate);
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "datePickerFormat", webServer.getDatePickerFormat());
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "ReceiptSelected", "-1");
            
        }
        else {
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "StartingDate", dateFormat.format(new Date().getTime()) + " 00:00 AM");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "EndingDate", dateFormat.format(new Date().getTime()) + " 11:59 PM");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "datePickerFormat", webServer.getDatePickerFormat());
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "ReceiptSelected", "-1");
            reportSignatureHtml = Utility.replaceBlock(reportSignatureHtml, "ReceiptRow", "");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "SignatureFileName", "images/spacer.gif");
            reportSignatureHtml = Utility.replaceDataTag(reportSignatureHtml, "defaultDate", dateFormat.format(new Date().getTime()));
        }
        return reportSignatureHtml;
    }
    
    private String getReceiptTableRows(String reportSignatureHtml, Hashtable params){
        
        SimpleDateFormat dateFormat = new SimpleDateFormat(this.webServer.getDateFormat());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        DecimalFormat amountFormat = new DecimalFormat("$ ####0.00;-####0.00");
        StringBuilder builder = new StringBuilder();
        String html = "";
        Timestamp startDate = null;
        Timestamp endDate = null;
        double rangeFrom = 0;
        double rangeTo = 0;
        
        
        String amountFrom = (String)params.get("amountFrom");
        String amountTo = (String)params.get("amountTo");
        String startingDate = (String)params.get("startingDate");
        String endingDate = (String)params.get("endingDate");
        
        try{
            
            SimpleDateFormat temp = new SimpleDateFormat(this.webServer.getDateFormat() + " hh:mm aa");
            startDate = new Timestamp(temp.parse(startingDate).getTime());
            endDate = new Timestamp(temp.parse(endingDate).getTime());
            
            if ((amountFrom != null) && !amountFrom.isEmpty())
                if ((amountTo != null) && !amountTo.isEmpty()) {
                    
                    RegionalDecimalFormat df = new RegionalDecimalFormat("#.##");
                    rangeFrom = df.convertRegionalTextToDecimal(df, amountFrom);
                    rangeTo = df.convertRegionalTextToDecimal(df, amountTo);
                }
        }
        catch(Exception ex){
            startDate = null;
            endDate = null;
            rangeFrom = 0;
        }
        
        if (startDate!=null) {
            if (endDate != null) {
                
                String rowTemplate = Utility.getDataBlockContents("ReceiptRow", reportSignatureHtml);
                Vector orders = core.getSignatureOrders(startDate, endDate, rangeFrom, rangeTo);
                
                Tender tender;
                Order order;
                
                for (int a = 0; a < orders.size(); a++){
                    
                    order = (Order)orders.get(a);
                    
                    for(int b=0; b<order.tenderings.size(); b++){
                        
                        tender = (Tender)order.tenderings.get(b);
                        
                        if (!tender.signature.isEmpty()){
                            
                            double amount = tender.amount;
                            int tenderMasterId = tender.id;
                            double refundAmount = 0d;
                            
                            // tenders with status "T" that point back to this tender reduce its amount
                            for(int c=0; c<order.tenderings.size(); c++) {
                                
                                Tender t = (Tender)order.tenderings.get(c);
                                
                                if (t.status.compareToIgnoreCase("T") == 0)
                                    if (t.masterId == tenderMasterId)
                                         refundAmount = refundAmount + (t.amount * -1d);
                            }
                            
                            if ((amountFrom != null) && !amountFrom.isEmpty())
                                    if ((amountTo != null) && !amountTo.isEmpty())
                                    
                                    if ((amount + refundAmount < rangeFrom || amount + refundAmount > rangeTo)) {
                                        continue;
                                    }
                            
                            if(order.dateInvoiced != null){    
                            
                                html = rowTemplate;
                                html = Utility.replaceDataTag(html, "RowId", "row" + a);
                                html = Utility.replaceDataTag(html, "ReceiptDate", dateFormat.format(order.dateInvoiced));
                                html = Utility.replaceDataTag(html, "ReceiptTime", timeFormat.format(order.dateInvoiced));
                                html = Utility.replaceDataTag(html, "Server", order.user.trim() + "");
                                html = Utility.replaceDataTag(html, "OrderNumber", order.orderNumber + "");
                                html = Utility.replaceDataTag(html, "ReceiptAmount", amountFormat.format(amount + refundAmount));
                                html = Utility.replaceDataTag(html, "Reference", tender.reference);
                                html = Utility.replaceDataTag(html, "TenderRowId", "tenderRow" + a);
                                html = Utility.replaceDataTag(html, "TenderId", tender.id + "");
                                html = Utility.replaceDataTag(html, "receiptVoidedId", "receiptVoided" + a);
                                
                                
                                if (tender.status.equalsIgnoreCase("V")){
                                    html = Utility.replaceDataTag(html, "receiptVoided", "true");
                                }
                                else {
                                    html = Utility.replaceDataTag(html, "receiptVoided", "false");
                                }

                                builder.append(html);
                            }    
                        }
                    }
                }
            }
        }
        
        return builder.toString();
    
    }
    
    public void generateGratuityReport(){
        boolean exportToExcel = false;
        String exportToExcelString = (String) parameters.get("exportToExcel");
        if (exportToExcelString!=null)
            if (exportToExcelString.equalsIgnoreCase("true"))
                exportToExcel = true;
        
        String fromDateString = this.decodeJsonString((String) parameters.get("fromDate"));
        String toDateString = this.decodeJsonString((String) parameters.get("toDate"));
        String sequenceNumber = (String) parameters.get("sequence");
        String Till = this.decodeJsonString((String) parameters.get("till"));
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        boolean searchByDates = false;
        boolean searchBySequence = false;

        searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                      &&((toDateString!=null) && !toDateString.trim().isEmpty());

        searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                        && ((Till!=null) && !Till.trim().isEmpty());

        Gratuity gratuityReport = new Gratuity();
        gratuityReport.initialize(core, socket, exportToExcel);
        
        if (searchByDates){
            if (fromDateString != null){
                if (toDateString != null){
                    try {
                        Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                        Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                        gratuityReport.setByDates(startDate, endDate);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        else if (searchBySequence){
            int seqNum = Integer.parseInt(sequenceNumber);
            ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
            if (!ress.isEmpty()) {
                for (Reset reset : ress) {
                    if (reset.sequence == seqNum){ 
                        if (reset.till.equalsIgnoreCase(Till)){ 
                            gratuityReport.setByReset(reset); 
                            break; 
                        }
                    }
                }
            }
        }
        
        gratuityReport.loadData();
        boolean hasData = gratuityReport.getReportHtml();
        
        if (!hasData) {
            String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                + this.webServer.getPathSeparator()
                + "ZenveRelHtmlNew" 
                + this.webServer.getPathSeparator() 
                + "report_no_data.html" );
            this.webServer.sendResponse(this.socket, htmlReport);
            }
            
        if (exportToExcel) {
            String reportFile = gratuityReport.getReportFileName().replace("\\", "/");
            this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    
    public void generateSaleTaxReport(){
        
        if (sessionTokenValid()) {
            boolean exportToExcel = false;
            String exportToExcelString = (String) parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;
            
            String fromDateString = this.decodeJsonString((String) parameters.get("fromDate"));
            String toDateString = this.decodeJsonString((String) parameters.get("toDate"));
            String sequenceNumber = (String) parameters.get("sequence");
            String Till = this.decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;

            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());

            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());

            SalesTax salesTaxReport = new SalesTax();
            salesTaxReport.initialize(core, socket, exportToExcel);

            if (searchByDates){
                if (fromDateString != null) {
                    if (toDateString != null) {
                        try {
                            Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                            Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                            salesTaxReport.setByDates(startDate, endDate);
                        } catch (Exception ex) {}
                    }
                }
            }
            else if (searchBySequence){
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());
                if (!ress.isEmpty()){
                    for (Reset reset : ress){
                        if (reset.sequence == seqNum){ 
                            if (reset.till.equalsIgnoreCase(Till)){
                                salesTaxReport.setByReset(reset); 
                                break; 
                            }
                        }
                    }
                }
            }
            salesTaxReport.loadData();
            boolean hasData = salesTaxReport.getReportHtml();
            if (!hasData){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator() 
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
            
            if (exportToExcel) {
                String reportFile = salesTaxReport.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    }

    public void generateCustomerLoyaltyReport(){
        
        if (sessionTokenValid()) {
            Loyalty customerLoyaltyReport = new Loyalty();
            customerLoyaltyReport.initialize(core, socket, false);
            customerLoyaltyReport.loadData();
            boolean hasData = customerLoyaltyReport.getReportHtml();
            if (!hasData) {
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator() 
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
        }
    }
    
    public void generateTransactionsWithCompReasons(){
        
        if (sessionTokenValid()) {
            boolean exportToExcel = false;
            String exportToExcelString = (String) parameters.get("exportToExcel");
            if (exportToExcelString!=null)
                if (exportToExcelString.equalsIgnoreCase("true"))
                    exportToExcel = true;

            String fromDateString = this.decodeJsonString((String) parameters.get("fromDate"));
            String toDateString = this.decodeJsonString((String) parameters.get("toDate"));
            String sequenceNumber = (String) parameters.get("sequence");
            String Till = this.decodeJsonString((String) parameters.get("till"));

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            boolean searchByDates = false;
            boolean searchBySequence = false;

            searchByDates = ((fromDateString!=null) && !fromDateString.trim().isEmpty())
                          &&((toDateString!=null) && !toDateString.trim().isEmpty());

            searchBySequence = ((sequenceNumber!=null) && !sequenceNumber.trim().isEmpty())
                            && ((Till!=null) && !Till.trim().isEmpty());

            Comps compsReport = new Comps();
            compsReport.initialize(core, socket, false);

            if (searchByDates) {
                if ((fromDateString != null)) {
                    if(toDateString != null) {
                        try {
                            Timestamp startDate = new Timestamp(dateFormat.parse(URLDecoder.decode(fromDateString, "UTF-8")).getTime());
                            Timestamp endDate = new Timestamp(dateFormat.parse(URLDecoder.decode(toDateString, "UTF-8")).getTime());
                            compsReport.setByDates(startDate, endDate);
                        } catch (Exception ex){}
                    }
                }
            }
            else if (searchBySequence){
                int seqNum = Integer.parseInt(sequenceNumber);
                ArrayList<Reset> ress = new ArrayList<Reset>(core.getResets());

                if (!ress.isEmpty()){
                    for (Reset reset : ress){
                        if (reset.sequence == seqNum){ 
                            if (reset.till.equalsIgnoreCase(Till)){
                                compsReport.setByReset(reset); 
                                break; 
                            }
                        }
                    }
                }
            }
            compsReport.loadData();
            boolean hasData = compsReport.getReportHtml();
            if (!hasData){
                String htmlReport = this.webServer.getHtml(this.webServer.getUserDir() 
                    + this.webServer.getPathSeparator()
                    + "ZenveRelHtmlNew" 
                    + this.webServer.getPathSeparator()
                    + "report_no_data.html" );
                this.webServer.sendResponse(this.socket, htmlReport);
            }
            if (exportToExcel) {
                String reportFile = compsReport.getReportFileName().replace("\\", "/");
                this.webServer.sendHtmlExportFile(this.socket, reportFile, "IE");
            }
        }
    }
}
