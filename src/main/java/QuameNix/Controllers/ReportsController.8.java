package QuameNix.Controllers;
import QuameNix.ChecksReport;
import QuameNix.DiscountsSummaryReport;
import QuameNix.MoveinReport;
import QuameNix.OutOfBalanceTransactions;
import QuameNix.ZOutPeriodic;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Each report endpoint here follows one pattern. It checks the session, reads request parameters,
 * builds and loads a report, and serves report_no_data.html from ZenveRelHtmlNew under the user
 * directory whenever getReportHtml returns false.
 */
public class ReportsController extends AbstractController
{

    public void generateZoutPeriodicReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString((String)parameters.get("fromDate"));
        String sToDate      = decodeJsonString((String)parameters.get("toDate"));

        String sExportToExcel = decodeJsonString((String)parameters.get("exportToExcel"));

        boolean bExportToExcel = sExportToExcel.equalsIgnoreCase("true");

        // A new SimpleDateFormat is made per request because instances of that class must not be
        // shared between threads. The pattern expects values like "yyyy-MM-dd HH:mm", with no
        // seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Timestamp tDateFrom, tDateTo;

        // Missing dates are not rejected here; a failed parse below just leaves the dates unset
        if (sFromDate == null || sFromDate.trim().isEmpty())
            ;

        else if (sToDate == null || sToDate.trim().isEmpty())
            ;

        ZOutPeriodic zOutPeriodic = new ZOutPeriodic();

        zOutPeriodic.initialize(this.core, socket, bExportToExcel);

        // Any decode or parse failure skips setByDates, but loadData below still runs on the
        // report exactly as initialize left it.
        try {
            // The value is URL-decoded before parsing, so "+" or "%20" between the date and the
            // time becomes the space the pattern needs.
            tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
            tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

            zOutPeriodic.setByDates(tDateFrom, tDateTo);
        } catch (Exception ex) {
            ;
        }

        zOutPeriodic.loadData();

        if (!zOutPeriodic.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            // When exporting, the generated file is sent as a download. Otherwise its contents are
            // read and returned as the page body.
            if (bExportToExcel) {
                this.webServer.sendHtmlExportFile(socket, zOutPeriodic.getReportFileName(), "");
            } else {
                String responseText = webServer.getHtml(zOutPeriodic.getReportFileName());

                this.webServer.sendResponse(socket, responseText);
            }
        }
    }

    public void generateOutOfBalanceTransactionsReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString((String)parameters.get("fromDate"));
        String sToDate      = decodeJsonString((String)parameters.get("toDate"));

        String sExportToExcel = decodeJsonString((String)parameters.get("exportToExcel"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Timestamp tDateFrom, tDateTo;

        // Missing dates are not rejected here; a failed parse below just leaves the dates unset
        if (sFromDate == null || sFromDate.trim().isEmpty())
            ;

        else if (sToDate == null || sToDate.trim().isEmpty())
            ;

        OutOfBalanceTransactions obt = new OutOfBalanceTransactions();

        // The exportToExcel parameter is read but not passed on; this report is always initialized
        // with false.
        obt.initialize(this.core, socket, false);

        try {
            tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
            tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

            obt.setByDates(tDateFrom, tDateTo);
        } catch (Exception ex) {
            ;
        }

        obt.loadData();

        if (!obt.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        }
    }

    public void generateChecksReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString((String)parameters.get("fromDate"));
        String sToDate      = decodeJsonString((String)parameters.get("toDate"));
        String sSequence    = decodeJsonString((String)parameters.get("sequence"));
        String sTill    = decodeJsonString((String)parameters.get("till"));

        String sExportToExcel = decodeJsonString((String)parameters.get("exportToExcel"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        boolean bIsTimeSpan;

        Timestamp tDateFrom, tDateTo;

        // A date span is used only when both dates are non-blank. Otherwise the report is keyed by
        // till and sequence through core.getReset.
        if (sFromDate == null || sFromDate.trim().isEmpty() || sToDate == null || sToDate.trim().isEmpty())
            bIsTimeSpan = false;
        else
            bIsTimeSpan = true;

        ChecksReport chReport = new ChecksReport();

        chReport.initialize(this.core, socket, false);

        try {
            if (bIsTimeSpan) {
                tDateFrom = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sFromDate, "UTF-8")).getTime());
                tDateTo = new Timestamp(sdf.parse(java.net.URLDecoder.decode(sToDate, "UTF-8")).getTime());

                chReport.setByDates(tDateFrom, tDateTo);
            } else {
                // A blank or non-numeric sequence makes Integer.valueOf throw. The catch below
                // then leaves the report unset before loadData.
                chReport.setByReset(this.core.getReset(sTill, Integer.valueOf(sSequence)));
            }
        } catch (Exception ex) {
            ;
        }

        chReport.loadData();

        if (!chReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        }
    }

    public void generateMoveinReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString((String)parameters.get("fromDate"));
        String sToDate      = decodeJsonString((String)parameters.get("toDate"));
        String sTill        = decodeJsonString((String)parameters.get("till"));
        String sSequence    = decodeJsonString((String)parameters.get("sequence"));

        MoveinReport mvReport = new MoveinReport();

        mvReport.initialize(this.core, socket, false);

        // Here the choice depends on whether sequence is blank, not on the dates. There is no try
        // block, so a malformed date or sequence propagates out of this method.
        if (sSequence == null || sSequence.trim().isEmpty()) {
            // The ":00" supplies the seconds that Timestamp.valueOf requires, so "yyyy-MM-dd
            // HH:mm" becomes "yyyy-MM-dd HH:mm:00". Unlike the parsed paths above, these values
            // are not URL-decoded.
            mvReport.setByDates(Timestamp.valueOf(sFromDate + ":00"), Timestamp.valueOf(sToDate + ":00"));
        } else {
            mvReport.setByReset(this.core.getReset(sTill, new Integer(sSequence)));
        }

        mvReport.loadData();

        if (!mvReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            // A report with data is always sent as an export file; this endpoint reads no
            // exportToExcel flag.
            this.webServer.sendHtmlExportFile(socket, mvReport.getReportFileName(), "");
        }
    }

    public void generateDiscountsSummaryReport()
    {
        if (!sessionTokenValid())
        {
            return;
        }

        String sFromDate    = decodeJsonString((String)parameters.get("fromDate"));
        String sToDate      = decodeJsonString((String)parameters.get("toDate"));
        String sTill        = decodeJsonString((String)parameters.get("till"));
        String sSequence    = decodeJsonString((String)parameters.get("sequence"));

        String sExportToExcel = decodeJsonString((String)parameters.get("exportToExcel"));

        // A missing flag or any value other than "true", in any letter case, means no export.
        boolean bExportToExcel = sExportToExcel != null && (sExportToExcel.equalsIgnoreCase("true"));

        DiscountsSummaryReport mReport = new DiscountsSummaryReport();

        mReport.initialize(this.core, socket, bExportToExcel);

        if (sSequence == null || sSequence.trim().isEmpty()) {
            mReport.setByDates(Timestamp.valueOf(sFromDate + ":00"), Timestamp.valueOf(sToDate + ":00"));
        } else {
            mReport.setByReset(this.core.getReset(sTill, new Integer(sSequence)));
        }

        mReport.loadData();

        if (!mReport.getReportHtml()) {
            String responseText = webServer.getHtml(this.webServer.getUserDir() + this.webServer.getPathSeparator() + "ZenveRelHtmlNew" + this.webServer.getPathSeparator() + "report_no_data.html");
            this.webServer.sendResponse(socket, responseText);
        } else {
            this.webServer.sendHtmlExportFile(socket, mReport.getReportFileName(), "");
        }
    }

    public void getAdjustmentSessions()
    {

    }

    public void getCloudLocations()
    {

    }

    public void getCustomerTypes()
    {

    }

    public void getItemCategories()
    {

    }

    public void getItemTypes()
    {

    }

    /**
     * Coordinates are stored as float. The int constructor widens its arguments.
     */
    public class Point {
        float x, y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
         */
        public int GetIntX() {
            return (int)x;
        }

        public int GetIntY() {
            return (int)y;
        }
    }

    /**
     * Results sort by ascending ranking. Ties are broken case-insensitively by description, then
     * code, then type, then category. All four strings must be non-null or compareTo throws.
     */
    private class ItemSearchResults implements Comparable<ItemSearchResults> {
        String itemCode, itemDescription, itemType, itemCategory;
        double itemPrice, onHand, cost;
        int ranking;
        boolean isStock;

        public ItemSearchResults(String itemCode, String itemDescription, String itemType, String itemCategory, double itemPrice, double onHand, boolean isStock, double cost, int ranking) {
            this.itemCode = itemCode;
            this.itemDescription = itemDescription;
            this.itemType = itemType;
            this.itemCategory = itemCategory;
            this.itemPrice = itemPrice;
            this.ranking = ranking;
            this.onHand = onHand;
            this.isStock = isStock;
            this.cost = cost;
        }

        @Override
        public int compareTo(ItemSearchResults isr) {
            if (this.ranking != isr.ranking) {
                return this.ranking - isr.ranking;
            } else {
                if (this.itemDescription.toUpperCase().compareTo(isr.itemDescription.toUpperCase()) != 0) {
                    return this.itemDescription.toUpperCase().compareTo(isr.itemDescription.toUpperCase());
                } else if (this.itemCode.toUpperCase().compareTo(isr.itemCode.toUpperCase()) != 0) {
                    return this.itemCode.toUpperCase().compareTo(isr.itemCode.toUpperCase());
                } else if (this.itemType.toUpperCase().compareTo(isr.itemType.toUpperCase()) != 0) {
                    return this.itemType.toUpperCase().compareTo(isr.itemType.toUpperCase());
                } else if (this.itemCategory.toUpperCase().compareTo(isr.itemCategory.toUpperCase()) != 0) {
                    return this.itemCategory.toUpperCase().compareTo(isr.itemCategory.toUpperCase());
                } else {
                    // Rankings are already equal in this branch, so this always returns 0.
                    return this.ranking - isr.ranking;
                }
            }
        }
    }
}
