/*
 * Turns a DisplayOrder into a printed order ticket or into one label per item, and sends it to the
 * printer this object serves. A monitor gets the order itself instead. printOrder fills the XML
 * template read from external storage, through prepareTemplate or prepareLabelTemplates.
 * createPrintImage then lays the template's Field elements out as text bitmaps and paints them
 * onto one white page. The page goes to a background thread picked by the address: the PAX device
 * printer, a SAM4S connection, or a raw socket that streams ESC/POS raster bands, which PortThread
 * opens once status reads OK. The SAM4S and PAX threads share the isPrinting flag with
 * printingComplete.
 */
package Outputs;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.DisplayItem;
import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.DisplayRecipeItem;
import QuasaLix.Order;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Tender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.neptune.diamond.api.NeptuneDiamondUser;
import com.sam4s.printer.Sam4sBuilder;
import com.sam4s.printer.Sam4sPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one DisplayPrinter. Every printOrder call starts a new thread, so jobs for
 * two orders can be in flight at the same time.
 */
public class RemotePrinter {
    ServerCore core = null;
    DisplayOrder thisOrder = null;
    DecimalFormat numberFormat = new DecimalFormat("##");
    /**
     * Handle to the PAX device layer. Only the constructor sets it, and only for addresses
     * containing PAX. It stays null for every other printer and when getDal throws. PAXPrintThread
     * reads it for each status poll and each print.
     */
    private IDAL dal = null;
    /**
     * A page width held on this object, separate from thisPrinter.pageWidth. It sets the wrap
     * limit in createPrintImage and the crop width in the SAM4S and PAX threads. Alignment, the
     * final page width and PrintThread's crop use thisPrinter.pageWidth instead. It starts at 0,
     * and nothing in this class assigns it.
     */
    public int pageWidth = 0;
    /**
     * Busy flag for the SAM4S and PAX paths. SAM4SPrintThread sets it before each image and sleeps
     * in 100 ms steps while it is true. printingComplete clears it. PrintThread has its own field
     * of the same name and never touches this one.
     */
    public boolean isPrinting = false;
    /**
     * Extra milliseconds PAXPrintThread sleeps, with a log line, before it polls status for each
     * image. A value of 0 or less skips the delay.
     */
    public int printingDelay = 0;
    /**
     * The open SAM4S connection, created and closed by SAM4SPrintThread; null means closed. It is
     * kept on the outer object so the retry loop, the send and the final close all see the same
     * handle.
     */
    Sam4sPrint printer = null;
    /**
     * When true, a fire ticket that names a current course also lists that course's items.
     * Otherwise the fire ticket carries only the fire line and an empty course section.
     */
    boolean sendFiredLineItems = false;
    /**
     * Switches prepareTemplate between two groupings. True groups items by courseName into the
     * courses from core.getCourseNamesHashtable, plus Other Items. False splits them into
     * Appetizers and one main course named after order.currentCourse. In prepareLabelTemplates it
     * makes items match the printer's itemTypes by courseName instead of itemType.
     */
    boolean usingCustomCourseNames = false;
    /**
     * Printer settings read throughout: address picks the output path, and itemTypes,
     * excludeGroup, isLabelPrinter, isMonitor, templateName and pageWidth shape the ticket.
     */
    DisplayPrinter thisPrinter = null;

    /**
     * Keeps the core and the printer. For a PAX address it also fetches the device layer now,
     * because PAXPrintThread prints through it later.
     */
    public RemotePrinter(ServerCore core, DisplayPrinter printer) {
        this.core = core;
        this.thisPrinter = printer;
        // A case-sensitive substring test on the address. printOrder uses the same test to choose
        // PAXPrintThread, so the two must agree.
        if (printer.address.contains("PAX")) {
            //pax has its own print command that prints a Bitmap
            try{
                this.dal = NeptuneDiamondUser.getInstance().getDal(core.getServiceContext());
            }catch(Exception ex){
                // A failed lookup is only reported; the object is still built, with dal left null.
                core.raiseException(ex);
            }
        }
    }

    /**
     * Read only when a fire ticket names a current course.
     */
    public void setSendFiredLineItems(boolean val){
        sendFiredLineItems = val;
    }

    /**
     * Set before printOrder is called; prepareTemplate and prepareLabelTemplates read it on every
     * call.
     */
    public void setUsingCustomCourseNames(boolean val){
        usingCustomCourseNames = val;
    }

    /**
     * Renders the order and starts a print thread, then returns before anything prints.
     * purgeMinutes only reaches PrintThread, where it bounds how long the job waits for a network
     * connection. The PAX and SAM4S threads ignore it.
     */
    public void printOrder(DisplayOrder order, int purgeMinutes){
        // A monitor receives the order itself through core.sendDisplayOrder; no template or image
        // is built for it.
        if(!thisPrinter.isMonitor) {
            ArrayList images = new ArrayList();
            // PAX is tested before SAM4S, so an address containing both strings takes the PAX
            // path. Any other address is treated as a network printer and reached through
            // networkAddress.
            if(thisPrinter.address.contains("PAX")){
                //pax has its own print command that prints a Bitmap
                String template = prepareTemplate(order);
                // createPrintImage returns null for a missing template or font list, and the size
                // check below turns that into no print at all.
                images = this.createPrintImage(template);
                if (images != null && images.size()>0) {
                    PAXPrintThread pt = new PAXPrintThread(images, thisPrinter.pageWidth);
                    pt.start();
                }
            }  else if(thisPrinter.address.contains("SAM4S")){
                String template = prepareTemplate(order);
                images = this.createPrintImage(template);
                if (images != null && images.size()>0) {
                    SAM4SPrintThread pt = new SAM4SPrintThread(images, thisPrinter.pageWidth);
                    pt.start();
                }
            }else {
                // A ticket printer gets one page. A label printer gets one page per matching item,
                // added to images in label order.
                if(!thisPrinter.isLabelPrinter) {
                    String template = prepareTemplate(order);
                    images = this.createPrintImage(template);
                }else {
                    // Label printers print nothing for a fire order, so the method returns without
                    // starting a thread.
                    if(order.fireOrder){
                        return; //no fire ticket on label printer
                    }else{
                        // Each entry is a complete filled template for one item's label. An empty
                        // list leaves images empty, and no thread starts.
                        ArrayList templates = prepareLabelTemplates(order);
                        if (templates != null && templates.size()>0) {
                            int cnt = templates.size();
                            for (int i=0; i<cnt;i++) {
                                String template = (String) templates.get(i);
                                ArrayList labelImages = createPrintImage(template);
                                images.addAll(labelImages);
                            }
                        }
                    }
                }
                // PrintThread waits at most purgeMinutes for PortThread to see the printer ready
                // and open a socket. It then sends every image, in order, on that socket.
                if (images != null && images.size()>0) {
                    PrintThread pt = new PrintThread(images, thisPrinter.pageWidth, purgeMinutes);
                    pt.start();
                }
            }
        }else{
            // The monitor is addressed by the printer's name, not its address.
            core.sendDisplayOrder(thisPrinter.name,order);
        }
    }

    /**
     * Builds the filled template for one ticket, replacing data tags and dropping optional blocks
     * in a fixed order. First the heading, customer and due blocks; then, for non-label printers
     * only, the course, line item, fire and requested blocks; then the footer. Each step reads a
     * block from the current string, fills it and writes it back with Utility.replaceXmlBlock, so
     * later steps see earlier results. Label printers get the heading, customer, due and footer
     * filled, and the rest stays as the template has it.
     */
    public String prepareTemplate(DisplayOrder order){
        String filePath = Environment.getExternalStorageDirectory() + "/zenverel";
        // The template is read from zenverel/<templateName> on external storage on every call,
        // so edits to the file apply to the next ticket.
        String template = Utility.getXml(filePath + System.getProperty("file.separator")+ thisPrinter.templateName);
        // A missing or very short template is reported through the core but does not end the
        // method; processing goes on with whatever string came back.
        if (template==null || template.length()<10) {
            Exception ex = new RuntimeException("Printer template " + thisPrinter.templateName + " not found");
            core.raiseException(ex);
        }
        // Logs one line through the core per ticket prepared, including each call made from
        // prepareLabelTemplates.
        core.input("printing remote ticket");
        String dateTimeFormat = Utility.getElement("DateTimeFormat",template);
        // DateTimeFormat comes from the template and is used only for the footer's TicketDateTime.
        // Without it, hours, minutes and AM/PM followed by month, day and year are used.
        if (dateTimeFormat == null || dateTimeFormat.length() == 0){
            dateTimeFormat = "hh:mm a MM-dd-yyyy";
        }
        SimpleDateFormat dateFormat;
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, and the
        // default pattern is used instead.
        try {
            dateFormat = new SimpleDateFormat(dateTimeFormat);
        } catch (Exception e) {
            dateFormat = new SimpleDateFormat("hh:mm a MM-dd-yyyy");
        }
        String qtyFormat = Utility.getElement("QuantityFormat",template);
        // The default quantity pattern prints whole numbers with a minus sign for negatives. So
        // 2.0 gives 2 and -1.0 gives -1. Under DecimalFormat's half-even rounding, 1.5 gives 2 and
        // 2.5 also gives 2.
        if (qtyFormat == null || qtyFormat.length() == 0) qtyFormat = "#####0;-#####0";
        DecimalFormat qtyFormatter;
        try {
            qtyFormatter = new DecimalFormat(qtyFormat);
        } catch (Exception e) {
            qtyFormatter = new DecimalFormat("#####0;-#####0");
        }
        // Decimal places follow the receipt setup; see getCurrencyFormat. Only the Due amount
        // below uses this format.
        DecimalFormat currencyFormat = getCurrencyFormat(core.getReceiptPrintSetup());
        // The heading is filled on its own string and written back into the full template at the
        // end of this section.
        String block = Utility.getXmlBlock("Heading", template);
        String xml;

        // TicketType is blank on a first print and carries the COPY literal on a reprint. The
        // footer repeats the same rule.
        if(order.reprint == false) {
            block = Utility.replaceXmlDataTag(block, "TicketType", "");
        }else{
            block = Utility.replaceXmlDataTag(block, "TicketType", core.getLiteral("COPY"));
        }

        // Delivery wins over carry-out, and anything else prints as dine-in. An order flagged as
        // both delivery and carry-out prints as Delivery.
        if(order.delivery){
            block = Utility.replaceXmlDataTag(block, "OrderType", core.getLiteral("Delivery"));
        }else if(order.carryOutOrder){
            block = Utility.replaceXmlDataTag(block, "OrderType", core.getLiteral("Carry-Out"));
        }else{
            block = Utility.replaceXmlDataTag(block, "OrderType", core.getLiteral("Dine-in"));
        }
        block = Utility.replaceXmlDataTag(block, "Server", order.server);
        // With no table the whole TableBlock is dropped, so any label text inside it does not
        // print either.
        if(order.table!=null && !order.table.isEmpty()) {
            block = Utility.replaceXmlDataTag(block, "TableName", order.table);
        }else{
            block = Utility.replaceXmlBlock(block, "TableBlock", "");
        }
        // Loads the full order by number, cast to int, to reach the customer record. This local
        // hides the thisOrder field for the rest of the method.
        Order thisOrder = core.getOrder((int)order.number, true);
        if(thisOrder.customer!=null) {
            // The order id joins the customer's first, middle and last names with single spaces,
            // so an empty middle name leaves two spaces between first and last. When all three are
            // blank the company name is used. Without a customer the order's own name is tried,
            // and failing that OrderIdBlock is removed.
            String companyName = thisOrder.customer.companyName.trim();
            String personName = thisOrder.customer.first + " " + thisOrder.customer.middle + " " + thisOrder.customer.last;
            if (personName.trim().isEmpty()) {
                personName = companyName;
            }
            block = Utility.replaceXmlDataTag(block, "OrderId", personName);
        }else if(order.name!=null && !order.name.isEmpty()) {
            block = Utility.replaceXmlDataTag(block, "OrderId", order.name);
        }else{
            block = Utility.replaceXmlBlock(block, "OrderIdBlock", "");
        }

        // A guest count of 0 or less removes GuestBlock.
        if(order.guestCount>0) {
            block = Utility.replaceXmlDataTag(block, "GuestCount", "" + order.guestCount);
        }else{
            block = Utility.replaceXmlBlock(block, "GuestBlock", "");
        }
        // The filled heading replaces the template's Heading, and from here on xml holds the
        // working ticket.
        xml = Utility.replaceXmlBlock(template, "Heading", block);

        // Customer and due blocks are kept only for delivery and carry-out orders; dine-in tickets
        // drop both.
        String customerBlock = Utility.getXmlBlock("CustomerBlock", xml);
        if(order.delivery || order.carryOutOrder){
            // The order goes through core.calculateTaxes as XML, so its total includes taxes
            // before the amount due is worked out.
            Order fullOrder = core.calculateTaxes(thisOrder.toXml());
            if(fullOrder.customer!=null) {
                String companyName = fullOrder.customer.companyName.trim();
                String personName = fullOrder.customer.first + " " + fullOrder.customer.middle + " " + fullOrder.customer.last;
                if (personName.trim().isEmpty()) {
                    personName = companyName;
                }
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerName", personName);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress1", fullOrder.customer.address1);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerAddress2", fullOrder.customer.address2);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerCity", fullOrder.customer.city);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerState", fullOrder.customer.state);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerZip", fullOrder.customer.zip);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerPhone", fullOrder.customer.phone);
                customerBlock = Utility.replaceXmlDataTag(customerBlock, "CustomerDeliveryNotes", fullOrder.customer.deliveryNotes);
                xml = Utility.replaceXmlBlock(xml, "CustomerBlock", customerBlock);
            }else{
                xml = Utility.replaceXmlBlock(xml,"CustomerBlock","");
            }

            String dueBlock = Utility.getXmlBlock("DueBlock", xml);
            // The amount due is the order total minus every tender. A total of 25.50 with 10.00
            // tendered prints 15.50 after the currency literal.
            dueBlock = Utility.replaceXmlDataTag(dueBlock,"Due",currencyFormat.format(fullOrder.total-getTenderTotal(fullOrder)));
            xml = Utility.replaceXmlBlock(xml, "DueBlock", dueBlock);
        }else{
            xml = Utility.replaceXmlBlock(xml, "CustomerBlock", "");
            xml = Utility.replaceXmlBlock(xml,"DueBlock","");
        }
        // Label printers skip this whole branch; prepareLabelTemplates fills their line items from
        // the returned string.
        if(!thisPrinter.isLabelPrinter) {
            //keep the ticket, xml is reused for the line items below
            String ticket = xml;
            // The nested blocks are cut out of the template once, here, and then used as stamps.
            // CourseBlock holds LineItemBlock, which holds TableSeatBlock, LineItemChoiceBlock and
            // LineItemRecipeBlock. Every course and line item is made by copying a stamp and
            // filling it, so the template defines the layout of exactly one of each.
            String fireBlock = Utility.getXmlBlock("FireBlock", xml);
            String courseBlock = Utility.getXmlBlock("CourseBlock", xml);
            String lineItemBlock = Utility.getXmlBlock("LineItemBlock", courseBlock);
            String tableSeatBlock = Utility.getXmlBlock("TableSeatBlock", lineItemBlock);
            // The line-item stamp without its TableSeatBlock. The seat header is pasted back into
            // a line item only when the seat changes, so it prints once per seat group rather than
            // on every line.
            String tempLineItemBlock = Utility.replaceXmlBlock(lineItemBlock,"TableSeatBlock","");
            String lineItemChoiceBlock = Utility.getXmlBlock("LineItemChoiceBlock",tempLineItemBlock);
            String recipeBlock = Utility.getXmlBlock("LineItemRecipeBlock", tempLineItemBlock);
            // A regular ticket groups the items into courses. A fire ticket, in the else branch,
            // prints the fire line and optionally the fired course's items.
            if (!order.fireOrder) {
                //get the order items
                ArrayList apps = new ArrayList();
                ArrayList mains = new ArrayList();
                ArrayList others = new ArrayList();
                ArrayList voids = new ArrayList();
                // Items are sorted into four lists, apps, mains, others and voids, by matching
                // them against the printer's itemTypes and excludeGroup. Each list then prints as
                // its own course.
                int itemCnt = order.items.size();
                DisplayItem item;
                for (int i = 0; i < itemCnt; i++) {
                    item = (DisplayItem) order.items.get(i);
                    // An item is skipped only when its line status contains V and its quantity is
                    // above 0.001. Lines with a quantity of 0.001 or less pass even with V, and go
                    // to voids below.
                    if(!item.lineStatus.contains("V") || !(item.quantity > .001) ) {
                        // In custom mode a positive item goes to mains when it has a courseName
                        // and to others when it has none. Either way its itemType must equal an
                        // itemTypes entry, ignoring case, and its userGroup must not be in
                        // excludeGroup.
                        if(usingCustomCourseNames){
                            if(item.quantity > .001) {
                                // The loop goes on after a match, so a type listed twice in
                                // itemTypes, even in different case, adds the same item twice, and
                                // it prints twice.
                                for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                    String itemType = (String) thisPrinter.itemTypes.get(ic);
                                    if(item.courseName != null
                                            && !item.courseName.isEmpty()
                                            && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup)) ){
                                        mains.add(item);
                                    }else if(  (item.courseName == null ||  item.courseName.isEmpty())
                                            && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))){
                                        others.add(item);
                                    }
                                }
                            }else if(item.quantity < .001) {
                                for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                    String itemType = (String) thisPrinter.itemTypes.get(ic);
                                    if (item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))){
                                        voids.add(item);
                                    }
                                }
                            }
                        }else {
                            // Without custom course names, appetizers match by itemType or by
                            // courseName against the printer's itemTypes. Mains and voids match by
                            // itemType only, and an item with a null itemType matches nothing.
                            if (item.isAppetizer && item.quantity > .001) {
                                for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                    String itemType = (String) thisPrinter.itemTypes.get(ic);
                                    if (item.itemType != null
                                            && (item.itemType.compareToIgnoreCase(itemType) == 0 || item.courseName != null && item.courseName.compareToIgnoreCase(itemType) == 0)
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) {
                                        apps.add(item);
                                    }
                                }
                            } else if (!item.isAppetizer && item.quantity > .001) {
                                for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                    String itemType = (String) thisPrinter.itemTypes.get(ic);
                                    if (item.itemType != null
                                            && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) {
                                        mains.add(item);
                                    }
                                }
                            } else if (item.quantity < .001) {
                                for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                    String itemType = (String) thisPrinter.itemTypes.get(ic);
                                    if (item.itemType != null
                                            && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) {
                                        voids.add(item);
                                    }
                                }
                            }
                        }
                    }
                }

                // course collects finished course blocks in print order. li collects the line
                // items of the course being built and is replaced before each course.
                StringBuffer course = new StringBuffer();
                StringBuffer li = new StringBuffer();
                if(usingCustomCourseNames){
                    if(!mains.isEmpty()) {
                        // Course names are read by Integer key from 1 up to the table's size, so
                        // the numbering must run without gaps from 1. With keys 1, 2 and 4, key 3
                        // reads null and is skipped, and course 4 is never read.
                        Hashtable courseNames = core.getCourseNamesHashtable();
                        int numcourses = courseNames.size();
                        for(int i = 1; i < numcourses+1; i++){
                            String courseName = "";
                            try {
                                // The int i is boxed to an Integer key. A value that is not a
                                // String throws here, courseName stays empty, and the course is
                                // skipped.
                                courseName = (String) courseNames.get(i);
                            }catch(Exception ex){}
                            if(courseName != null && !courseName.isEmpty()){
                                // Dine-in courses are sorted by seat and get a seat header at each
                                // seat change. The carry-out branch below lists the course's items
                                // in list order with no headers.
                                li = new StringBuffer();
                                //are there any line items for this course
                                if(!order.carryOutOrder) {
                                    String cname;
                                    if(courseName.isEmpty()){
                                        cname = core.getLiteral("Main Course");
                                    }else{
                                        cname = courseName + " " + core.getLiteral("Course");
                                    }
                                    String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                                    // Collections.sort is stable, so items on the same seat keep
                                    // their original order. mains is sorted again for each course,
                                    // which leaves that order unchanged.
                                    Collections.sort(mains, new SortBySeat());
                                    itemCnt = mains.size();
                                    String prevSeat = "";
                                    for (int j = 0; j < itemCnt; j++) {
                                        item = (DisplayItem) mains.get(j);
                                        // Every item in mains has a non-empty courseName, so this
                                        // picks out the current course's items by case-insensitive
                                        // name.
                                        if(item.courseName.compareToIgnoreCase(courseName) == 0) {
                                            // Each line item starts from a fresh copy of the
                                            // stamp, so tags replaced for one item never carry
                                            // into the next.
                                            xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                            // Quantity uses the template's QuantityFormat followed
                                            // by the literal for x.
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                            // Items marked carryOut show the Carry-Out literal in
                                            // LineItemCarryOut; for others the tag is filled with
                                            // an empty string.
                                            if(item.carryOut){
                                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                            }else{
                                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                            }
                                            //if there are choices print each one
                                            if (item.choices != null && item.choices.size() > 0) {
                                                // Each choice string fills one copy of the choice
                                                // stamp, and the copies together replace
                                                // LineItemChoiceBlock. With no choices the block is
                                                // removed.
                                                StringBuilder sb = new StringBuilder();
                                                int itemChoices = item.choices.size();
                                                for (int k = 0; k < itemChoices; k++) {
                                                    String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                                    sb.append(xml2);
                                                }
                                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                            } else {
                                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                            }
                                            // Recipe lines print only when the printer has
                                            // includeRecipeItems set. Each recipe item fills one
                                            // copy of the recipe stamp with its description and
                                            // its quantity in QuantityFormat.
                                            if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                                StringBuilder sb = new StringBuilder();
                                                int itemCntRecipe = item.recipeItems.size();
                                                for (int k = 0; k < itemCntRecipe; k++) {
                                                    DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(k);
                                                    String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                                    xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                                    sb.append(xml2);
                                                }
                                                xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                            } else {
                                                xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                            }
                                            // prevSeat starts empty for each course, so the first
                                            // item of a course always gets a header when one
                                            // applies. After that a header is added only when the
                                            // seat differs from the item before, which depends on
                                            // the seat sort above.
                                            if(!prevSeat.equals(item.seat)){
                                                prevSeat = item.seat;
                                                String tableName = "";
                                                if(order.table != null && !order.table.isEmpty()){
                                                    tableName = " " + core.getLiteral("Table") + " " + order.table + " ";
                                                }
                                                // A seat other than 0 replaces the table text. Table
                                                // 12 seat 2 prints Seat 2, seat 0 at table 12 prints
                                                // Table 12, and seat 0 with no table prints no
                                                // header.
                                                if(!item.seat.equals("0")){
                                                    tableName = " " + core.getLiteral("Seat") + " " + item.seat + " ";
                                                }
                                                if(!tableName.isEmpty()) {
                                                    String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                                    // The header goes right after the first > in the
                                                    // filled line item, just inside its opening tag.
                                                    // That makes it the line item's first child, where
                                                    // createPrintImage looks for TableSeatBlock.
                                                    int index = xml.indexOf(">");
                                                    xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                                }
                                            }
                                            li.append(xml);
                                        }
                                    }
                                    // A course whose name matched no item is left out entirely.
                                    if(li.length() > 0){
                                        course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                                    }
                                }else{
                                    String cname;
                                    if(courseName.isEmpty()){
                                        cname = core.getLiteral("Main Course");
                                    }else{
                                        cname = courseName + " " + core.getLiteral("Course");
                                    }
                                    String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                                    itemCnt = mains.size();
                                    for (int j = 0; j < itemCnt; j++) {
                                        item = (DisplayItem) mains.get(j);
                                        if(item.courseName.compareToIgnoreCase(courseName) == 0) {
                                            xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                            xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                            if(item.carryOut){
                                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                            }else{
                                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                            }
                                            //if there are choices print each one
                                            if (item.choices != null && item.choices.size() > 0) {
                                                StringBuilder sb = new StringBuilder();
                                                int itemChoices = item.choices.size();
                                                for (int k = 0; k < itemChoices; k++) {
                                                    String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                                    sb.append(xml2);
                                                }
                                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                            } else {
                                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                            }
                                            if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                                StringBuilder sb = new StringBuilder();
                                                int itemCntRecipe = item.recipeItems.size();
                                                for (int k = 0; k < itemCntRecipe; k++) {
                                                    DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(k);
                                                    String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                                    xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                                    sb.append(xml2);
                                                }
                                                xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                            } else {
                                                xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                            }
                                            li.append(xml);
                                        }
                                    }
                                    if(li.length() > 0){
                                        course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                                    }
                                }
                            }
                        }
                    }
                    // Custom-mode items without a course print under Other Items on dine-in
                    // tickets and under an empty course name on carry-out tickets.
                    if(!others.isEmpty()){
                        li = new StringBuffer();
                        //are there any line items for this course
                        if(!order.carryOutOrder) {
                            // Other Items uses the same seat sort and seat headers as the named
                            // courses.
                            String cname = core.getLiteral("Other Items");
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName", cname);
                            Collections.sort(others, new SortBySeat());
                            itemCnt = others.size();
                            String prevSeat = "";
                            for (int j = 0; j < itemCnt; j++) {
                                item = (DisplayItem) others.get(j);
                                if(item.courseName == null || item.courseName.isEmpty()) {
                                    xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                    if(item.carryOut){
                                        xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                    }else{
                                        xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                    }
                                    //if there are choices print each one
                                    if (item.choices != null && item.choices.size() > 0) {
                                        StringBuilder sb = new StringBuilder();
                                        int itemChoices = item.choices.size();
                                        for (int k = 0; k < itemChoices; k++) {
                                            String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                            sb.append(xml2);
                                        }
                                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                    } else {
                                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                    }
                                    if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        int itemCntRecipe = item.recipeItems.size();
                                        for (int k = 0; k < itemCntRecipe; k++) {
                                            DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(k);
                                            String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                            xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                            sb.append(xml2);
                                        }
                                        xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                    } else {
                                        xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                    }
                                    if(!prevSeat.equals(item.seat)){
                                        prevSeat = item.seat;
                                        String tableName = "";
                                        if(order.table != null && !order.table.isEmpty()){
                                            tableName = " " + core.getLiteral("Table") + " " + order.table + " ";
                                        }
                                        if(!item.seat.equals("0")){
                                            tableName = " " + core.getLiteral("Seat") + " " + item.seat + " ";
                                        }
                                        if(!tableName.isEmpty()) {
                                            String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                            int index = xml.indexOf(">");
                                            xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                        }
                                    }
                                    li.append(xml);
                                }
                            }
                            if(li.length() > 0){
                                course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                            }
                        }else{
                            // An empty CourseName still leaves the course block's other fields in
                            // place.
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName", "");
                            itemCnt = others.size();
                            for (int j = 0; j < itemCnt; j++) {
                                item = (DisplayItem) others.get(j);
                                if(item.courseName == null || item.courseName.isEmpty()) {
                                    xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                    xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                    if(item.carryOut){
                                        xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                    }else{
                                        xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                    }
                                    //if there are choices print each one
                                    if (item.choices != null && item.choices.size() > 0) {
                                        StringBuilder sb = new StringBuilder();
                                        int itemChoices = item.choices.size();
                                        for (int k = 0; k < itemChoices; k++) {
                                            String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                            sb.append(xml2);
                                        }
                                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                    } else {
                                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                    }
                                    if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                        StringBuilder sb = new StringBuilder();
                                        int itemCntRecipe = item.recipeItems.size();
                                        for (int k = 0; k < itemCntRecipe; k++) {
                                            DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(k);
                                            String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                            xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                            sb.append(xml2);
                                        }
                                        xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                    } else {
                                        xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                    }
                                    li.append(xml);
                                }
                            }
                            if(li.length() > 0){
                                course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                            }
                        }
                    }
                    // Voided and zero-quantity items print last, under VOID ITEMS and sorted by
                    // seat, for dine-in and carry-out alike.
                    if(!voids.isEmpty()){
                        li = new StringBuffer();
                        //are there any line items for this course
                        String cname = core.getLiteral("VOID ITEMS");
                        String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                        Collections.sort(voids, new SortBySeat());
                        itemCnt = voids.size();
                        String prevSeat = "";
                        for (int j = 0; j < itemCnt; j++) {
                            item = (DisplayItem) voids.get(j);
                            xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                            xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                            xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                            xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                            if(item.carryOut){
                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                            }else{
                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                            }
                            //if there are choices print each one
                            if (item.choices != null && item.choices.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                int itemChoices = item.choices.size();
                                for (int k = 0; k < itemChoices; k++) {
                                    String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                    sb.append(xml2);
                                }
                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                            } else {
                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                            }
                            // Void lines never show recipe items, whatever includeRecipeItems
                            // says.
                            xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                            if(!prevSeat.equals(item.seat)){
                                prevSeat = item.seat;
                                // The void header falls back to the VOID literal. So, unlike the
                                // other courses, every seat change in the void list gets a header,
                                // even with no table and seat 0.
                                String tableName = core.getLiteral("VOID");
                                if(order.table != null && !order.table.isEmpty()){
                                    tableName = " " + core.getLiteral("VOID Table") + " " + order.table + " ";
                                }
                                if(!item.seat.equals("0")){
                                    tableName = " " + core.getLiteral("VOID Seat") + " " + item.seat + " ";
                                }
                                if(!tableName.isEmpty()) {
                                    String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                    int index = xml.indexOf(">");
                                    xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                }
                            }
                            li.append(xml);
                        }
                        if(li.length() > 0){
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        }
                    }
                }else {
                    // Standard mode prints up to three courses, in this order: Appetizers, the
                    // main course, then VOID ITEMS.
                    if(!apps.isEmpty()) {
                        if (!order.carryOutOrder) {
                            String cname = core.getLiteral("Appetizers");
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName", cname);
                            Collections.sort(apps, new SortBySeat());
                            itemCnt = apps.size();
                            String prevSeat = "";
                            for (int i = 0; i < itemCnt; i++) {
                                item = (DisplayItem) apps.get(i);
                                xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                if(item.carryOut){
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                }else{
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                }
                                //if there are choices print each one
                                if (item.choices != null && item.choices.size() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemChoices = item.choices.size();
                                    for (int j = 0; j < itemChoices; j++) {
                                        String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                }
                                if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemCntRecipe = item.recipeItems.size();
                                    for (int j = 0; j < itemCntRecipe; j++) {
                                        DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(j);
                                        String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                        xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                }
                                if(!prevSeat.equals(item.seat)){
                                    prevSeat = item.seat;
                                    String tableName = "";
                                    if(order.table != null && !order.table.isEmpty()){
                                        tableName = " " + core.getLiteral("Table") + " " + order.table + " ";
                                    }
                                    if(!item.seat.equals("0")){
                                        tableName = " " + core.getLiteral("Seat") + " " + item.seat + " ";
                                    }
                                    if(!tableName.isEmpty()) {
                                        String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                        int index = xml.indexOf(">");
                                        xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                    }
                                }
                                li.append(xml);
                            }
                            // apps is known to be non-empty here, so the Appetizers course always
                            // has at least one line.
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        } else {
                            String cname = core.getLiteral("Appetizers");
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName", cname);
                            itemCnt = apps.size();
                            for (int i = 0; i < itemCnt; i++) {
                                item = (DisplayItem) apps.get(i);
                                xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                if(item.carryOut){
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                }else{
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                }
                                //if there are choices print each one
                                if (item.choices != null && item.choices.size() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemChoices = item.choices.size();
                                    for (int j = 0; j < itemChoices; j++) {
                                        String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                }
                                if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemCntRecipe = item.recipeItems.size();
                                    for (int j = 0; j < itemCntRecipe; j++) {
                                        DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(j);
                                        String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                        xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                }
                                li.append(xml);
                            }
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        }
                    }
                    //do the mains
                    if(!mains.isEmpty()) {
                        li = new StringBuffer();
                        //are there any line items for this course
                        if(!order.carryOutOrder) {
                            String cname;
                            // Mains print under order.currentCourse followed by the Course
                            // literal, or under the Main Course literal when currentCourse is
                            // empty.
                            if(order.currentCourse.isEmpty()){
                                cname = core.getLiteral("Main Course");
                            }else{
                                cname = order.currentCourse + " " + core.getLiteral("Course");
                            }
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                            Collections.sort(mains, new SortBySeat());
                            itemCnt = mains.size();
                            String prevSeat = "";
                            for (int i = 0; i < itemCnt; i++) {
                                item = (DisplayItem) mains.get(i);
                                xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                if(item.carryOut){
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                }else{
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                }
                                //if there are choices print each one
                                if (item.choices != null && item.choices.size() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemChoices = item.choices.size();
                                    for (int j = 0; j < itemChoices; j++) {
                                        String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                }
                                if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemCntRecipe = item.recipeItems.size();
                                    for (int j = 0; j < itemCntRecipe; j++) {
                                        DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(j);
                                        String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                        xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                }
                                if(!prevSeat.equals(item.seat)){
                                    prevSeat = item.seat;
                                    String tableName = "";
                                    if(order.table != null && !order.table.isEmpty()){
                                        tableName = " " + core.getLiteral("Table") + " " + order.table + " ";
                                    }
                                    if(!item.seat.equals("0")){
                                        tableName = " " + core.getLiteral("Seat") + " " + item.seat + " ";
                                    }
                                    if(!tableName.isEmpty()) {
                                        String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                        int index = xml.indexOf(">");
                                        xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                    }
                                }
                                li.append(xml);
                            }
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        }else{
                            String cname;
                            if(order.currentCourse.isEmpty()){
                                cname = core.getLiteral("Main Course");
                            }else{
                                cname = order.currentCourse + " " + core.getLiteral("Course");
                            }
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                            itemCnt = mains.size();
                            for (int i = 0; i < itemCnt; i++) {
                                item = (DisplayItem) mains.get(i);
                                xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                if(item.carryOut){
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                }else{
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                }
                                //if there are choices print each one
                                if (item.choices != null && item.choices.size() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemChoices = item.choices.size();
                                    for (int j = 0; j < itemChoices; j++) {
                                        String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                }
                                if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemCntRecipe = item.recipeItems.size();
                                    for (int j = 0; j < itemCntRecipe; j++) {
                                        DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(j);
                                        String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                        xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                }
                                li.append(xml);
                            }
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        }
                    }

                    // Same void layout as in custom mode: VOID ITEMS, seat sort, VOID headers and
                    // no recipe lines.
                    if(!voids.isEmpty()){
                        li = new StringBuffer();
                        //are there any line items for this course
                        String cname = core.getLiteral("VOID ITEMS");
                        String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName",cname);
                        Collections.sort(voids, new SortBySeat());
                        itemCnt = voids.size();
                        String prevSeat = "";
                        for (int j = 0; j < itemCnt; j++) {
                            item = (DisplayItem) voids.get(j);
                            xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                            xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                            xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                            xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                            if(item.carryOut){
                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                            }else{
                                xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                            }
                            //if there are choices print each one
                            if (item.choices != null && item.choices.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                int itemChoices = item.choices.size();
                                for (int k = 0; k < itemChoices; k++) {
                                    String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(k));
                                    sb.append(xml2);
                                }
                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                            } else {
                                xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                            }
                            xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                            if(!prevSeat.equals(item.seat)){
                                prevSeat = item.seat;
                                String tableName = core.getLiteral("VOID");
                                if(order.table != null && !order.table.isEmpty()){
                                    tableName = " " + core.getLiteral("VOID Table") + " " + order.table + " ";
                                }
                                if(!item.seat.equals("0")){
                                    tableName = " " + core.getLiteral("VOID Seat") + " " + item.seat + " ";
                                }
                                if(!tableName.isEmpty()) {
                                    String xml2 = Utility.replaceXmlDataTag(tableSeatBlock, "TableSeatName", tableName);
                                    int index = xml.indexOf(">");
                                    xml = xml.substring(0, index + 1) + xml2 + xml.substring(index + 1);
                                }
                            }
                            li.append(xml);
                        }
                        course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                    }

                }
                // A regular ticket drops FireBlock and puts all the built courses in place of the
                // one CourseBlock stamp. With no matching items, CourseBlock becomes empty.
                xml = Utility.replaceXmlBlock(ticket, "FireBlock", "");
                xml = Utility.replaceXmlBlock(xml, "CourseBlock", course.toString());
            } else {
                // A fire ticket keeps the header and FireBlock, fills the fire text, and then
                // decides whether any course lines follow.
                String fireDescription = "";
                core.input("printing fire ticket");
                // Without an order name, the FireOrderId tag is left as the template has it.
                if(order.name != null && !order.name.isEmpty()) {
                    fireBlock = Utility.replaceXmlDataTag(fireBlock, "FireOrderId", order.name);
                }
                // With no current course, the fire text comes from the first item whose itemCode
                // is Fire, ignoring case. If no such item exists, FireDescription is left
                // unfilled.
                if(order.currentCourse.isEmpty()) {
                    int itemCnt = (order == null ? -1 : order.items.size());
                    for (int i = 0; i < itemCnt; i++) {
                        DisplayItem item = (DisplayItem) order.items.get(i);
                        if(item.itemCode.compareToIgnoreCase("Fire") == 0){
                            fireBlock = Utility.replaceXmlDataTag(fireBlock, "FireDescription", item.description);
                            break;
                        }
                    }
                    ticket = Utility.replaceXmlBlock(ticket, "FireBlock", fireBlock);
                }else{
                    // With a current course of 2, the fire line reads the FIRE literal, 2 and the
                    // Course literal, as in FIRE 2 Course.
                    fireDescription = core.getLiteral("FIRE") + " " + order.currentCourse + " " + core.getLiteral("Course");
                    fireBlock = Utility.replaceXmlDataTag(fireBlock, "FireDescription", fireDescription);
                    ticket = Utility.replaceXmlBlock(ticket, "FireBlock", fireBlock);
                }
                //do the mains
                if(!order.currentCourse.isEmpty()) {
                    // Course lines are added to a fire ticket only when it names a course and
                    // sendFiredLineItems is on. In every other case CourseBlock is emptied.
                    String cname = order.currentCourse + " " + core.getLiteral("Course");

                    //if we're going to send the fired line items
                    if (sendFiredLineItems) {
                        ArrayList fires = new ArrayList();
                        int itemCnt = order.items.size();
                        DisplayItem item;
                        for (int i = 0; i < itemCnt; i++) {
                            item = (DisplayItem) order.items.get(i);
                            // Zero-quantity lines are never fired.
                            if (item.quantity < .001) {
                                continue;
                            }
                            for (int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                                String itemType = (String) thisPrinter.itemTypes.get(ic);
                                // An item qualifies when this is a label printer set to print all
                                // types, or when its courseName equals an itemTypes entry,
                                // ignoring case, and its group is not excluded. The match here is
                                // against courseName, not itemType. As above, a duplicated entry
                                // adds the item twice.
                                if ((thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes
                                        || item.itemType != null
                                        && item.courseName.compareToIgnoreCase(itemType) == 0
                                        && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup)) )) {
                                    //make sure it belongs to the current course
                                    if (order.currentCourse != null && !order.currentCourse.isEmpty()) {
                                        // Only items of the current course, compared by name
                                        // without case, are fired.
                                        if (item.courseName.compareToIgnoreCase(order.currentCourse) == 0) {
                                            fires.add(item);
                                        }
                                    } else {
                                        fires.add(item);
                                    }
                                }
                            }
                        }
                        StringBuffer course = new StringBuffer();
                        StringBuffer li = new StringBuffer();
                        if (!fires.isEmpty()) {
                            String fireName = (order.currentCourse.isEmpty() ? core.getLiteral("Main Course") : cname);
                            String cBlock = Utility.replaceXmlDataTag(courseBlock, "CourseName", fireName);
                            itemCnt = fires.size();
                            for (int i = 0; i < itemCnt; i++) {
                                item = (DisplayItem) fires.get(i);
                                xml = Utility.replaceXmlDataTag(tempLineItemBlock, "LineItemSKU", item.itemCode);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                                xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                                xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                                if(item.carryOut){
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut",core.getLiteral("Carry-Out"));
                                }else{
                                    xml = Utility.replaceXmlDataTag(xml,"LineItemCarryOut","");
                                }
                                //if there are choices print each one
                                if (item.choices != null && item.choices.size() > 0) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemChoices = item.choices.size();
                                    for (int j = 0; j < itemChoices; j++) {
                                        String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                                }
                                if (thisPrinter.includeRecipeItems && item.recipeItems != null && !item.recipeItems.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    int itemCntRecipe = item.recipeItems.size();
                                    for (int j = 0; j < itemCntRecipe; j++) {
                                        DisplayRecipeItem ri = (DisplayRecipeItem) item.recipeItems.get(j);
                                        String xml2 = Utility.replaceXmlDataTag(recipeBlock, "RecipeDescription", ri.description);
                                        xml2 = Utility.replaceXmlDataTag(xml2, "RecipeQuantity", qtyFormatter.format(ri.quantity));
                                        sb.append(xml2);
                                    }
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", sb.toString());
                                } else {
                                    xml = Utility.replaceXmlBlock(xml, "LineItemRecipeBlock", "");
                                }
                                li.append(xml);
                            }
                            course.append(Utility.replaceXmlBlock(cBlock, "LineItemBlock", li.toString()));
                        }
                        // The fired items form one course block in place of CourseBlock. An empty
                        // fires list empties it.
                        xml = Utility.replaceXmlBlock(ticket, "CourseBlock", course.toString());
                    }else{
                        xml = Utility.replaceXmlBlock(ticket, "CourseBlock", "");
                    }

                }else{
                    xml = Utility.replaceXmlBlock(ticket, "CourseBlock", "");
                }
            }
            // RequestedTime is filled from order.request. Without a request the block is removed.
            String requestedBlock = Utility.getXmlBlock("RequestedBlock", xml);
            if(order.request != null && !order.request.isEmpty()) {
                requestedBlock = Utility.replaceXmlDataTag(requestedBlock, "RequestedTime", order.request);
                xml = Utility.replaceXmlBlock(xml, "RequestedBlock", requestedBlock);
            }else{
                xml = Utility.replaceXmlBlock(xml, "RequestedBlock", "");
            }
        }
        // The footer is filled for every ticket type, label templates included.
        String footerBlock = Utility.getXmlBlock("Footer", xml);
        if(order.reprint == false) {
            footerBlock = Utility.replaceXmlDataTag(footerBlock, "TicketType", "");
        }else{
            footerBlock = Utility.replaceXmlDataTag(footerBlock, "TicketType", core.getLiteral("COPY"));
        }
        // The timestamp is taken when the template is prepared, not when it prints, in the
        // DateTimeFormat chosen above.
        footerBlock = Utility.replaceXmlDataTag(footerBlock, "TicketDateTime", dateFormat.format(new Timestamp(new Date().getTime())));
        // CallNumber repeats the order name. Without one, CallNumberBlock is dropped.
        if(order.name != null && !order.name.isEmpty()) {
            footerBlock = Utility.replaceXmlDataTag(footerBlock, "CallNumber", order.name);
        } else {
            footerBlock = Utility.replaceXmlBlock(footerBlock, "CallNumberBlock", "");
        }

        String output = Utility.replaceXmlBlock(xml, "Footer", footerBlock);

        return output;
    }

    /**
     * Returns one filled template per item to label. Each is a copy of the prepared ticket whose
     * LineItemBlock holds that single item and whose LabelCountBlock gives its position and the
     * total, such as 2 of 4. A fire order gives an empty list.
     */
    public ArrayList prepareLabelTemplates(DisplayOrder order){
        ArrayList templates = new ArrayList();
        // prepareTemplate runs in label mode here. The heading, footer and customer parts come
        // back filled, and LineItemBlock is still the raw stamp.
        String templateString = prepareTemplate(order);
        String qtyFormat = Utility.getElement("QuantityFormat",templateString);
        if (qtyFormat == null || qtyFormat.length() == 0) qtyFormat = "#####0;-#####0";
        DecimalFormat qtyFormatter;
        try {
            qtyFormatter = new DecimalFormat(qtyFormat);
        } catch (Exception e) {
            qtyFormatter = new DecimalFormat("#####0;-#####0");
        }
        // Only the first LineItemBlock is used. Only SKU, quantity, description, type and choices
        // are filled; seat, carry-out and recipe tags are not.
        String lineItemBlock = Utility.getXmlBlock("LineItemBlock", templateString);
        String lineItemChoiceBlock = Utility.getXmlBlock("LineItemChoiceBlock",lineItemBlock);
        // For a fire order nothing is collected and the empty list is returned.
        if (!order.fireOrder) {
            //get the order items
            ArrayList voids = new ArrayList();
            ArrayList items = new ArrayList();
            int itemCnt = order.items.size();
            DisplayItem item;
            for (int i = 0; i < itemCnt; i++) {
                item = (DisplayItem) order.items.get(i);
                // Choice lines, and any line whose status contains V, are skipped outright,
                // whatever their quantity.
                if(item.isChoice || item.lineStatus.contains("V")){
                    continue;
                }
                if(item.isAppetizer && item.quantity>.001){
                    for(int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                        String itemType = (String) thisPrinter.itemTypes.get(ic);
                        if(usingCustomCourseNames) {
                            // By operator precedence the item must have displayOnRemote. Then
                            // either the printer prints labels for all types, or the item matches
                            // the type and is not in an excluded group.
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.courseName.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup)) )){
                                items.add(item);
                                // The break stops at the first matching type, so an item gives at
                                // most one label even when itemTypes repeats it.
                                break;
                            }
                        }else {
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.itemType != null && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) ) {
                                items.add(item);
                                break;
                            }
                        }
                    }
                }else if(!item.isAppetizer && item.quantity>.001){
                    for(int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                        String itemType = (String) thisPrinter.itemTypes.get(ic);
                        if(usingCustomCourseNames) {
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.courseName.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) ) {
                                items.add(item);
                                break;
                            }
                        }else {
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.itemType != null && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) ) {
                                items.add(item);
                                break;
                            }
                        }
                    }
                }else if(item.quantity<.001){
                    for(int ic = 0; ic < thisPrinter.itemTypes.size(); ic++) {
                        String itemType = (String) thisPrinter.itemTypes.get(ic);
                        if(usingCustomCourseNames) {
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.courseName.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) ) {
                                voids.add(item);
                            }
                        }else {
                            if (item.displayOnRemote && (thisPrinter.isLabelPrinter && thisPrinter.printLabelsForAllTypes ||
                                    item.itemType != null && item.itemType.compareToIgnoreCase(itemType) == 0
                                            && (thisPrinter.excludeGroup == null || !thisPrinter.excludeGroup.contains(item.userGroup))) ) {
                                voids.add(item);
                            }
                        }
                    }
                }
            }
            StringBuffer li = new StringBuffer();
            String xml;
            //one label per item
            if (!items.isEmpty()) {
                // Labels come out in seat order, and items on the same seat keep their order
                // because the sort is stable.
                Collections.sort(items, new SortBySeat());
                itemCnt = items.size();
                for (int i = 0; i < itemCnt; i++) {
                    li = new StringBuffer();
                    // Each label starts from the same prepared template, so one item's values
                    // never carry into the next label.
                    String template = new String(templateString);
                    String labelCountBlock = Utility.getXmlBlock("LabelCountBlock",template);
                    item = (DisplayItem) items.get(i);
                    // i + 1 is added before the string concatenation, so the third label gets 3.
                    // LineItemCount gets the total, 5 for five labels.
                    String lblBlock = Utility.replaceXmlDataTag(labelCountBlock, "LineItemCurrentLine", i + 1 + "");
                    lblBlock = Utility.replaceXmlDataTag(lblBlock, "LineItemCount", itemCnt + "");
                    template = Utility.replaceXmlBlock(template,"LabelCountBlock",lblBlock);
                    xml = Utility.replaceXmlDataTag(lineItemBlock, "LineItemSKU", item.itemCode);
                    xml = Utility.replaceXmlDataTag(xml, "LineItemQty", qtyFormatter.format(item.quantity) + core.getLiteral("x"));
                    xml = Utility.replaceXmlDataTag(xml, "LineItemDescription", item.description);
                    xml = Utility.replaceXmlDataTag(xml, "LineItemType", item.itemType);
                    //if there are choices print each one
                    if (item.choices != null && item.choices.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        int itemChoices = item.choices.size();
                        for (int j = 0; j < itemChoices; j++) {
                            String xml2 = Utility.replaceXmlDataTag(lineItemChoiceBlock, "ChoiceDescription", (String) item.choices.get(j));
                            sb.append(xml2);
                        }
                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", sb.toString());
                    } else {
                        xml = Utility.replaceXmlBlock(xml, "LineItemChoiceBlock", "");
                    }
                    li.append(xml);
                    // The label's LineItemBlock is replaced by this one item, and the whole
                    // template becomes one list entry.
                    template = Utility.replaceXmlBlock(template, "LineItemBlock", li.toString());
                    templates.add(template);
                    // One log line per label built.
                    core.input("printing label ticket");
                }
            }
        }
        return templates;
    }

    /**
     * Lays out the filled template as one page image. It reads the Fonts list, then places the
     * Field elements of Heading, CustomerBlock, FireBlock, each CourseBlock with its line items,
     * DueBlock, RequestedBlock and Footer, each section below the last. Every field is drawn into
     * its own small bitmap at the section's Top and Left plus its own, and all are painted onto
     * one white page. It returns a one-element list, or null after reporting a missing template or
     * font list.
     */
    public ArrayList createPrintImage(String template) {
        // prepareTemplate output reaches here directly, so an empty template string stops layout
        // before any font is read.
        if (template == null || template.length() == 0) {
            Exception ex = new RuntimeException("No printer format returned from server");
            core.raiseException(ex);
            return null;
        }

        // Fonts are keyed by their Id, and a field picks one with its Font attribute.
        Hashtable fonts = new Hashtable();
        //create Typefaces
        String fonts_xml = Utility.getElement("Fonts", template);
        Vector amfonts = Utility.getElementList("Font", fonts_xml);
        int len = amfonts.size();
        String defaultFontName = null;
        for (int i = 0; i < len; i++) {
            Font p = null;
            String fontName;
            String font_xml = (String) amfonts.get(i);
            fontName = Utility.getElement("Name", font_xml);
            String fontId = Utility.getElement("Id", font_xml);
            // Size is the text size passed to TextPaint.setTextSize, in pixels.
            float fontSize = (float) Utility.getDoubleElement("Size", font_xml);
            String fontStyle = Utility.getElement("Style", font_xml);
            p = new Font();
            p.size = fontSize;
            // Style is matched ignoring case. Anything other than Italic, Bold or BoldItalic gives
            // a normal face.
            int style = Typeface.NORMAL;
            if (fontStyle.equalsIgnoreCase("Italic"))
                style = Typeface.ITALIC;
            if (fontStyle.equalsIgnoreCase("Bold"))
                style = Typeface.BOLD;
            if (fontStyle.equalsIgnoreCase("BoldItalic"))
                style = Typeface.BOLD_ITALIC;
            // Typeface.create looks the name up as a family, and Android falls back to its default
            // family for a name it does not know.
            p.typeface = Typeface.create(fontName, style);
            fonts.put(fontId, p);
            // The first font listed becomes the default for fields that have no Font attribute.
            if (defaultFontName == null)
                defaultFontName = fontId;
        }
        // A template with no Font entries is reported, and no image is made.
        if (defaultFontName == null) {
            Exception ex = new RuntimeException("No printer fonts defined");
            core.raiseException(ex);
            return null;
        }

        //get the heading
        Hashtable attributes = new Hashtable();
        // getElement also fills attributes with the Heading element's own attributes, whose Top
        // and Left offset every heading field.
        String heading = Utility.getElement("Heading", template, attributes);
        int heading_Top = getIntParameter("Top", attributes);
        int heading_Left = getIntParameter("Left", attributes);
        Vector attribs = new Vector();
        // attribs receives one Hashtable per field, at the same index as that field's text.
        Vector fields = Utility.getElementList("Field", heading, attribs);
        int field_count = fields.size();
        Vector printItems = new Vector();
        // totalHeight tracks the lowest bottom edge in the heading. totalWidth tracks the
        // rightmost edge anywhere on the page.
        int totalHeight = 0;
        int totalWidth = 0;
        // prevTop remembers the top of the last placed field, across all sections, so fields on
        // the same row can be detected.
        int prevTop = -1;
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            // Fields whose text is empty after substitution are skipped and take no space, so a
            // blank optional value shifts nothing.
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            // The Font attribute must name an Id from the Fonts list; a missing attribute falls
            // back to the first font.
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            // A Top or Left that is missing or not an integer counts as 0.
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            PrintData printData = new PrintData();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            printData.text = text;
            printData.align = align;
            // Heading positions are the heading's offset plus the field's own: Left 10 in a
            // heading with Left 5 lands at x 15.
            printData.left = heading_Left + left;
            printData.top = heading_Top + top;
            // When a field shares a row with the previous one, the previous item's maxRight is cut
            // back to where this field starts.
            if(prevTop == printData.top){
                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                pd.maxRight = printData.left;
            }
            prevTop = printData.top;
            printData.font = font;
            // Heading bitmaps are 2 px wider than the measured text.
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp) + 2);
            // The layout width equals the measured text width, so the text stays on one line and
            // height is one line of this font, unless the text holds line breaks.
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            c.translate(0, 0);
            sl.draw(c);
            printData.bitmap = bitmap;

            // Center and Right use thisPrinter.pageWidth. With pageWidth 576, Left 0 and a 200 px
            // text, Center gives x 188 and Right gives x 376. A non-zero Left narrows the space:
            // Center with Left 40 gives (576 - 40) / 2 - 100 = 168.
            if (printData.align.compareToIgnoreCase("Center") == 0) {
                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                printData.left = (thisPrinter.pageWidth - printData.left) - width;
            }
            // maxRight is the right edge after alignment, and it raises totalWidth.
            printData.maxRight =  printData.left + width;
            printItems.add(printData);
            // The heading ends at its lowest field bottom, which becomes the start for the
            // customer section.
            if (totalHeight < printData.top + height) {
                totalHeight = printData.top + height;
            }
            if ( printData.maxRight > totalWidth) {
                totalWidth =  printData.maxRight;
            }
        }

        //get the customer
        attributes = new Hashtable();
        // The customer section starts at the heading's bottom, totalHeight, plus the block's Top.
        String customer = Utility.getElement("CustomerBlock", template, attributes);
        int customer_Top = getIntParameter("Top", attributes);
        int customer_Left = getIntParameter("Left", attributes);
        attribs = new Vector();
        fields = Utility.getElementList("Field", customer, attribs);
        field_count = fields.size();
        // customerHeight grows to the bottom of the customer section and becomes the start for the
        // fire section.
        int customerHeight = totalHeight;
        // nextTop stays 0 until a wrapped field is placed. After that, the following fields in
        // this section stack at the running bottom instead of at their own Top.
        int nextTop = 0;
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            // No padding is added here, unlike the heading.
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();

            // The wrap limit is this object's pageWidth, or 570 when that is not positive, minus a
            // 20 px margin, so 550 by default.
            float newWsize = 570f;
            if(pageWidth > 0){
                newWsize = (float)pageWidth;
            }
            newWsize -= 20;
            // Only text wider than the limit wraps, and divider lines of dashes or underscores
            // never do.
            float wratio = (float)width;
            //wrap text that is wider than the page
            if(wratio > newWsize && !text.contains("-----") && !text.contains("_____")){
                // The target length scales the character count by how far the text overshoots,
                // times 0.75. 60 characters measuring 700 px against a 550 px limit give 60 * 550
                // / 700 * 0.75, which truncates to 35.
                int newLen = (int)(text.length() * (newWsize / wratio) * 0.75f);
                // Commas also break lines in the split, so a value such as red, green, blue puts
                // each comma-separated part on its own line once it wraps.
                String newText = splitStringAlongWordBoundaries(text, newLen);
                String[] words = newText.split("\n");
                if(words != null && words.length == 0){
                    words[0] = newText;
                }
                int wordCount = words.length;
                // The first wrapped line starts where an unwrapped field would.
                nextTop = totalHeight + customer_Top + top;
                for (int j = 0; j < wordCount; j++) {
                    String word = words[j];
                    if(word == null || word.trim().isEmpty()){
                        continue;
                    }
                    // Each wrapped line gets its own bitmap width, measured without padding.
                    int lineWidth = Math.round(StaticLayout.getDesiredWidth(word, tp));

                    PrintData printData = new PrintData();
                    printData.text = word;
                    printData.align = align;
                    printData.left = customer_Left + left;
                    printData.top = nextTop;
                    if(prevTop == printData.top){
                        PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                        pd.maxRight = printData.left;
                    }
                    prevTop = printData.top;
                    printData.font = font;

                    // Every wrapped line uses height, the one-line height of the full text, as its
                    // line height.
                    Bitmap bitmap = Bitmap.createBitmap(lineWidth, height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    c.drawColor(Color.TRANSPARENT);
                    c.translate(0, 0);
                    sl = new StaticLayout(word, tp, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    sl.draw(c);
                    printData.bitmap = bitmap;
                    if (printData.align.compareToIgnoreCase("Center") == 0) {
                        printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - lineWidth / 2;
                    } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                        printData.left = (thisPrinter.pageWidth - printData.left) - lineWidth;
                    }
                    printData.maxRight =  printData.left + lineWidth;
                    printItems.add(printData);
                    // The bottom grows by one line height per wrapped line. With customerHeight
                    // and nextTop at 200 and height 24, three lines land at 200, 224 and 248 and
                    // leave customerHeight at 272.
                    if (customerHeight < printData.top + height) {
                        customerHeight += height;
                    }
                    if ( printData.maxRight > totalWidth) {
                        totalWidth =  printData.maxRight;
                    }
                    // totalHeight follows the wrapped lines too, while later fields in this
                    // section go by nextTop.
                    nextTop = customerHeight;
                    totalHeight = nextTop;
                }
            }else {
                PrintData printData = new PrintData();
                printData.text = text;
                printData.align = align;
                printData.left = customer_Left + left;
                // Once a wrap has set nextTop, later fields in this section ignore their Top and
                // go at the running bottom.
                if (nextTop > 0) {
                    // A divider placed after wrapped text is lifted by its own height, so it sits
                    // one line above the running bottom.
                    if(text.contains("-----") || text.contains("_____")){
                        nextTop -= height;
                    }
                    printData.top = nextTop;
                } else {
                    // Before any wrap, each field sits at the heading bottom plus the block's Top
                    // plus its own Top.
                    printData.top = totalHeight + customer_Top + top;
                }
                if(prevTop == printData.top){
                    PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                    pd.maxRight = printData.left;
                }
                prevTop = printData.top;
                printData.font = font;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.drawColor(Color.TRANSPARENT);
                c.translate(0, 0);
                sl.draw(c);
                printData.bitmap = bitmap;
                if (printData.align.compareToIgnoreCase("Center") == 0) {
                    printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                    printData.left = (thisPrinter.pageWidth - printData.left) - width;
                }
                printData.maxRight =  printData.left + width;
                printItems.add(printData);
                if (customerHeight < printData.top + height) {
                    customerHeight = printData.top + height;
                }
                if ( printData.maxRight > totalWidth) {
                    totalWidth =  printData.maxRight;
                }
                // Once wrapping has started, each further field moves the running position down to
                // the section's new bottom.
                if (nextTop > 0) {
                    nextTop = customerHeight;
                }
            }
        }

        //get the Fire text
        attributes = new Hashtable();
        // The fire section starts below the customer section, so on tickets without customer
        // fields it sits right under the heading. prepareTemplate emptied FireBlock on regular
        // tickets, so only fire tickets place fields here.
        String fire = Utility.getElement("FireBlock", template, attributes);
        int fire_Top = getIntParameter("Top", attributes);
        int fire_Left = getIntParameter("Left", attributes);
        attribs = new Vector();
        fields = Utility.getElementList("Field", fire, attribs);
        field_count = fields.size();
        // bodyHeight is the bottom of everything placed so far, and the start of the course
        // section.
        int bodyHeight = customerHeight;
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            PrintData printData = new PrintData();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            printData.text = text;
            printData.align = align;
            printData.left = fire_Left + left;
            // Fire fields go at customerHeight plus the block's Top and their own, and their
            // bottoms raise bodyHeight.
            printData.top = customerHeight + fire_Top + top;
            if(prevTop == printData.top){
                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                pd.maxRight = printData.left;
            }
            prevTop = printData.top;
            printData.font = font;
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            c.translate(0, 0);
            sl.draw(c);
            printData.bitmap = bitmap;

            if (printData.align.compareToIgnoreCase("Center") == 0) {
                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                printData.left = (thisPrinter.pageWidth - printData.left) - width;
            }
            printData.maxRight =  printData.left + width;
            printItems.add(printData);
            if (bodyHeight < printData.top + height) {
                bodyHeight = printData.top + height;
            }
            if ( printData.maxRight > totalWidth) {
                totalWidth =  printData.maxRight;
            }
        }

        //get the Course block
        Vector attribs2 = new Vector();
        // getElementList returns every CourseBlock, one for each course built in prepareTemplate.
        Vector course = Utility.getElementList("CourseBlock", template, attribs2);
        int course_count = course.size();
        int courseHeight = bodyHeight;
        if (course_count > 0) {
            for (int w = 0; w < course_count; w++) {
                // Position always comes from the first course's attributes, so all courses share
                // the stamp's Top and Left. Each course starts at the bottom of the previous one,
                // because bodyHeight moves down at the end of this loop.
                attributes = (Hashtable) attribs2.get(0);
                // course_Top is that shared Top plus the running bottom: at bodyHeight 400 with
                // Top 10, the course's fields start from 410.
                int course_Top = getIntParameter("Top", attributes) + bodyHeight;
                int course_Left = getIntParameter("Left", attributes);

                String cText = (String) course.get(w);

                // Line item and seat blocks are cut out, so only the course's own fields, such as
                // its name, are laid out here. The loops repeat until no LineItemBlock or
                // TableSeatBlock text is left.
                String noLinesCourse = cText;
                int lbindx = noLinesCourse.indexOf("LineItemBlock");
                while(lbindx > -1){
                    noLinesCourse = Utility.replaceXmlBlock(noLinesCourse,"LineItemBlock", "");
                    lbindx = noLinesCourse.indexOf("LineItemBlock");
                }
                lbindx = noLinesCourse.indexOf("TableSeatBlock");
                while(lbindx > -1){
                    noLinesCourse = Utility.replaceXmlBlock(noLinesCourse,"TableSeatBlock", "");
                    lbindx = noLinesCourse.indexOf("TableSeatBlock");
                }

                attribs = new Vector();
                fields = Utility.getElementList("Field", noLinesCourse, attribs);
                field_count = fields.size();

                // courseHeight restarts at the course's starting line and ends as its bottom.
                courseHeight = bodyHeight;
                for (int i = 0; i < field_count; i++) {
                    String text = (String) fields.get(i);
                    if (text == null || text.length() <= 0) continue;
                    attributes = (Hashtable) attribs.get(i);
                    String fontname = (String) attributes.get("Font");
                    if (fontname == null || fontname.length() == 0)
                        fontname = defaultFontName;
                    Font font = (Font) fonts.get(fontname);
                    String sTop = (String) attributes.get("Top");
                    String sLeft = (String) attributes.get("Left");
                    String align = (String) attributes.get("Align");
                    if (align == null || align.length() == 0)
                        align = "Left";
                    int top = 0;
                    if (sTop != null) {
                        try {
                            top = Integer.parseInt(sTop);
                        } catch (Exception e) {
                        }
                    }
                    int left = 0;
                    if (sLeft != null) {
                        try {
                            left = Integer.parseInt(sLeft);
                        } catch (Exception e) {
                        }
                    }
                    PrintData printData = new PrintData();

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    paint.setAntiAlias(true);
                    TextPaint tp = new TextPaint(paint);
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setTypeface(font.typeface);
                    tp.setTextSize(font.size);

                    printData.text = text;
                    printData.align = align;
                    printData.left = course_Left + left;
                    printData.top = course_Top + top;
                    if(prevTop == printData.top){
                        PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                        pd.maxRight = printData.left;
                    }
                    prevTop = printData.top;
                    printData.font = font;
                    int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
                    StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    int height = sl.getHeight();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    c.drawColor(Color.TRANSPARENT);
                    c.translate(0, 0);
                    sl.draw(c);
                    printData.bitmap = bitmap;

                    if (printData.align.compareToIgnoreCase("Center") == 0) {
                        printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                    } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                        printData.left = (thisPrinter.pageWidth - printData.left) - width;
                    }
                    printData.maxRight =  printData.left + width;
                    printItems.add(printData);
                    if (courseHeight < printData.top + height) {
                        courseHeight = printData.top + height;
                    }
                    if ( printData.maxRight > totalWidth) {
                        totalWidth =  printData.maxRight;
                    }
                }

                //get the LineItemBlock
                attribs = new Vector();
                // Each LineItemBlock is one item, placed in order, each below the last.
                Vector lineItems = Utility.getElementList("LineItemBlock", cText, attribs);
                int lineItems_count = lineItems.size();
                if(lineItems_count > 0){

                    // All line items use the first line item's Left; a line item's Top is not
                    // read.
                    attributes = (Hashtable) attribs.get(0);
                    int lineItem_Left = getIntParameter("Left", attributes);

                    for(int x = 0; x < lineItems_count; x++){

                        String liText = (String)lineItems.get(x);

                        Hashtable seatAttributes = new Hashtable();
                        Vector liCAttribs = new Vector();
                        Vector recipeAttribs = new Vector();
                        //get the table/seat block
                        int seatStartY = courseHeight;
                        // The seat header and the item's own fields start at the bottom of what
                        // this course has placed so far. An item without a seat header gives an
                        // empty tableSeatBlock and no header fields.
                        String tableSeatBlock = Utility.getElement("TableSeatBlock",liText,seatAttributes);
                        String noLinesString = Utility.replaceXmlBlock(liText,"TableSeatBlock","");
                        // Choice and recipe blocks are collected before they are stripped, then
                        // placed below the item's own fields.
                        Vector lineItemChoice = Utility.getElementList("LineItemChoiceBlock",noLinesString, liCAttribs);
                        Vector recipes = Utility.getElementList("LineItemRecipeBlock",noLinesString, recipeAttribs);
                        // Stripping repeats until no choice or recipe text remains, so only the
                        // item's direct fields are laid out next.
                        lbindx = noLinesString.indexOf("LineItemChoiceBlock");
                        while(lbindx > -1){
                            noLinesString = Utility.replaceXmlBlock(noLinesString,"LineItemChoiceBlock", "");
                            lbindx = noLinesString.indexOf("LineItemChoiceBlock");
                        }
                        lbindx = noLinesString.indexOf("LineItemRecipeBlock");
                        while(lbindx > -1){
                            noLinesString = Utility.replaceXmlBlock(noLinesString,"LineItemRecipeBlock", "");
                            lbindx = noLinesString.indexOf("LineItemRecipeBlock");
                        }

                        // Seat attributes that are missing count as 0.
                        int seat_Top = getIntParameter("Top", seatAttributes);
                        int seat_Left = getIntParameter("Left", seatAttributes);
                        // Height reserves a fixed gap for the seat header. Item fields start
                        // Height px below seatStartY whether or not a header printed, and they do
                        // not follow the header's measured height.
                        int seat_Height = getIntParameter("Height", seatAttributes);

                        Vector seatAttribs = new Vector();
                        fields = Utility.getElementList("Field", tableSeatBlock, seatAttribs);
                        field_count = fields.size();

                        for (int i = 0; i < field_count; i++) {
                            String text = (String) fields.get(i);
                            if (text == null || text.length() <= 0) continue;
                            attributes = (Hashtable) seatAttribs.get(i);
                            String fontname = (String) attributes.get("Font");
                            if (fontname == null || fontname.length() == 0)
                                fontname = defaultFontName;
                            Font font = (Font) fonts.get(fontname);
                            String sTop = (String) attributes.get("Top");
                            String sLeft = (String) attributes.get("Left");
                            String align = (String) attributes.get("Align");
                            if (align == null || align.length() == 0)
                                align = "Left";
                            int top = 0;
                            if (sTop != null) {
                                try {
                                    top = Integer.parseInt(sTop);
                                } catch (Exception e) {
                                }
                            }
                            int left = 0;
                            if (sLeft != null) {
                                try {
                                    left = Integer.parseInt(sLeft);
                                } catch (Exception e) {
                                }
                            }
                            PrintData printData = new PrintData();

                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.BLACK);
                            paint.setAntiAlias(true);
                            TextPaint tp = new TextPaint(paint);
                            tp.setTextAlign(Paint.Align.LEFT);
                            tp.setTypeface(font.typeface);
                            tp.setTextSize(font.size);

                            printData.text = text;
                            printData.align = align;
                            printData.left = seat_Left + left;
                            // The header lands at seatStartY plus block Top plus field Top: at
                            // courseHeight 300 with block Top 4 and field Top 0 it lands at 304.
                            printData.top = seatStartY + seat_Top + top;
                            if(prevTop == printData.top){
                                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                                pd.maxRight = printData.left;
                            }
                            prevTop = printData.top;
                            printData.font = font;
                            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
                            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                            int height = sl.getHeight();
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(bitmap);
                            c.drawColor(Color.TRANSPARENT);
                            c.translate(0, 0);
                            sl.draw(c);
                            printData.bitmap = bitmap;
                            if (printData.align.compareToIgnoreCase("Center") == 0) {
                                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                printData.left = (thisPrinter.pageWidth - printData.left) - width;
                            }
                            printData.maxRight =  printData.left + width;
                            printItems.add(printData);
                            if (courseHeight < printData.top + height) {
                                courseHeight = printData.top + height;
                            }
                            if ( printData.maxRight > totalWidth) {
                                totalWidth =  printData.maxRight;
                            }
                        }

                        // Item fields are measured from seatStartY, not from the header's bottom.
                        int lineTop = seatStartY + seat_Height;
                        //get the line item fields
                        attribs = new Vector();
                        fields = Utility.getElementList("Field", noLinesString, attribs);
                        field_count = fields.size();
                        for (int i = 0; i < field_count; i++) {
                            String text = (String) fields.get(i);
                            if (text == null || text.length() <= 0) continue;
                            attributes = (Hashtable) attribs.get(i);
                            String fontname = (String) attributes.get("Font");
                            if (fontname == null || fontname.length() == 0)
                                fontname = defaultFontName;
                            Font font = (Font) fonts.get(fontname);
                            String sTop = (String) attributes.get("Top");
                            String sLeft = (String) attributes.get("Left");
                            String align = (String) attributes.get("Align");
                            if (align == null || align.length() == 0)
                                align = "Left";
                            int top = 0;
                            if (sTop != null) {
                                try {
                                    top = Integer.parseInt(sTop);
                                } catch (Exception e) {
                                }
                            }
                            int left = 0;
                            if (sLeft != null) {
                                try {
                                    left = Integer.parseInt(sLeft);
                                } catch (Exception e) {
                                }
                            }
                            PrintData printData = new PrintData();

                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.BLACK);
                            paint.setAntiAlias(true);
                            TextPaint tp = new TextPaint(paint);
                            tp.setTextAlign(Paint.Align.LEFT);
                            tp.setTypeface(font.typeface);
                            tp.setTextSize(font.size);

                            printData.text = text;
                            printData.align = align;
                            printData.left = lineItem_Left + left;
                            // Every field of the item shares lineTop plus its own Top, so fields
                            // on one line differ only by Left.
                            printData.top = lineTop + top;
                            if(prevTop == printData.top){
                                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                                pd.maxRight = printData.left;
                            }
                            prevTop = printData.top;
                            printData.font = font;
                            // Line-item bitmaps get 50 px of extra width, or 100 px from API level
                            // 33 on. A 120 px description gets a 170 or a 220 px bitmap.
                            float wrat = StaticLayout.getDesiredWidth(text, tp);
                            if(android.os.Build.VERSION.SDK_INT >= 33){
                                wrat += 50;
                            }
                            int width = Math.round(wrat + 50);
                            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                            int height = sl.getHeight();
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(bitmap);
                            c.drawColor(Color.TRANSPARENT);
                            c.translate(0, 0);
                            sl.draw(c);
                            printData.bitmap = bitmap;
                            if (printData.align.compareToIgnoreCase("Center") == 0) {
                                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                printData.left = (thisPrinter.pageWidth - printData.left) - width;
                            }
                            printData.maxRight =  printData.left + width;
                            printItems.add(printData);
                            if (courseHeight < printData.top + height) {
                                courseHeight = printData.top + height;
                            }
                            if ( printData.maxRight > totalWidth) {
                                totalWidth =  printData.maxRight;
                            }
                        }

                        //get the LineItemChoiceBlock
                        int count = lineItemChoice.size();
                        // Choices are placed below the item's fields, and all of them use the
                        // first choice block's Top and Left.
                        if(count > 0){

                            Hashtable liattribs = (Hashtable)liCAttribs.get(0);
                            int attrTop = getIntParameter("Top",liattribs);
                            int attrLeft = getIntParameter("Left",liattribs);
                            // choiceTop holds the last Top read from a choice field and carries
                            // over to fields without one. nextChoiceTop stays 0 until the first
                            // choice line is placed, then marks where the next one goes.
                            int choiceTop = 0;
                            int nextChoiceTop = 0;

                            for(int ix = 0; ix < count; ix++){

                                String liChoice = (String)lineItemChoice.get(ix);

                                attribs = new Vector();
                                fields = Utility.getElementList("Field", liChoice, attribs);
                                field_count = fields.size();
                                // choiceBottom is this choice's running bottom, and it becomes
                                // courseHeight when the choice is done.
                                int choiceBottom = courseHeight;
                                for (int i = 0; i < field_count; i++) {
                                    String text = (String) fields.get(i);
                                    if (text == null || text.length() <= 0) continue;
                                    attributes = (Hashtable) attribs.get(i);
                                    String fontname = (String) attributes.get("Font");
                                    if (fontname == null || fontname.length() == 0)
                                        fontname = defaultFontName;
                                    Font font = (Font) fonts.get(fontname);
                                    String sTop = (String) attributes.get("Top");
                                    String sLeft = (String) attributes.get("Left");
                                    String align = (String) attributes.get("Align");
                                    if (align == null || align.length() == 0)
                                        align = "Left";
                                    if (sTop != null) {
                                        choiceTop = 0;
                                        try {
                                            choiceTop = Integer.parseInt(sTop);
                                        } catch (Exception e) {
                                        }
                                    }
                                    int left = 0;
                                    if (sLeft != null) {
                                        try {
                                            left = Integer.parseInt(sLeft);
                                        } catch (Exception e) {
                                        }
                                    }
                                    Paint paint = new Paint();
                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setColor(Color.BLACK);
                                    paint.setAntiAlias(true);
                                    TextPaint tp = new TextPaint(paint);
                                    tp.setTextAlign(Paint.Align.LEFT);
                                    tp.setTypeface(font.typeface);
                                    tp.setTextSize(font.size);
                                    // Choice bitmaps are as wide as the measured text, plus 2 px
                                    // from Android 12 on.
                                    int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
                                    //for android 12 , give a little more room
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        width = width + 2;
                                    }
                                    StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                    int height = sl.getHeight();
                                    // Same wrap limit as the customer section: pageWidth or 570,
                                    // minus 20.
                                    float newWSize = 570f;
                                    if(pageWidth > 0){
                                        newWSize = (float)pageWidth;
                                    }
                                    newWSize -= 20;
                                    float wRat = (float)width;
                                    if(wRat > newWSize && !text.contains("-----") && !text.contains("_____")){
                                        // Choices wrap with a 0.9 factor, looser than the customer
                                        // section's 0.75. 60 characters at 700 px against 550 give
                                        // 60 * 550 / 700 * 0.9, truncated to 42.
                                        int newLen = (int)(text.length() * (newWSize / wRat) * 0.9f);
                                        String newText = splitStringAlongWordBoundaries(text, newLen);
                                        String[] words = newText.split("\n");
                                        if(words != null && words.length == 0){
                                            words[0] = newText;
                                        }
                                        int wordCount = words.length;
                                        // The first wrapped line goes where an unwrapped choice
                                        // would start.
                                        nextChoiceTop = courseHeight + attrTop + choiceTop;
                                        for (int j = 0; j < wordCount; j++) {
                                            String word = words[j];
                                            if (word == null || word.trim().isEmpty()) {
                                                continue;
                                            }
                                            int lineWidth = Math.round(StaticLayout.getDesiredWidth(word, tp));
                                            PrintData printData = new PrintData();
                                            printData.text = word;
                                            printData.align = align;
                                            printData.left = attrLeft + left;
                                            printData.top = nextChoiceTop;
                                            if (prevTop == printData.top) {
                                                PrintData pd = (PrintData) printItems.get(printItems.size() - 1);
                                                pd.maxRight = printData.left;
                                            }
                                            prevTop = printData.top;
                                            printData.font = font;
                                            Bitmap bitmap = Bitmap.createBitmap(lineWidth, height, Bitmap.Config.ARGB_8888);
                                            Canvas c = new Canvas(bitmap);
                                            c.drawColor(Color.TRANSPARENT);
                                            c.translate(0, 0);
                                            sl = new StaticLayout(word, tp, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                            sl.draw(c);
                                            printData.bitmap = bitmap;
                                            if (printData.align.compareToIgnoreCase("Center") == 0) {
                                                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - lineWidth / 2;
                                            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                                printData.left = (thisPrinter.pageWidth - printData.left) - lineWidth;
                                            }
                                            printData.maxRight = printData.left + lineWidth;
                                            printItems.add(printData);
                                            // choiceBottom grows one line height per wrapped line,
                                            // and the next line starts there, as in the customer
                                            // section.
                                            if (choiceBottom < printData.top + height) {
                                                choiceBottom += height;
                                            }
                                            if (printData.maxRight > totalWidth) {
                                                totalWidth = printData.maxRight;
                                            }
                                            nextChoiceTop = choiceBottom;
                                            courseHeight = nextChoiceTop;
                                        }
                                    }else {
                                        PrintData printData = new PrintData();
                                        printData.text = text;
                                        printData.align = align;
                                        printData.left = attrLeft + left;
                                        // After the first choice line, later choice fields stack
                                        // directly below the previous one, and their Top is no
                                        // longer used.
                                        if (nextChoiceTop > 0) {
                                            printData.top = nextChoiceTop;
                                        } else {
                                            printData.top = courseHeight + attrTop + choiceTop;
                                        }
                                        if (prevTop == printData.top) {
                                            PrintData pd = (PrintData) printItems.get(printItems.size() - 1);
                                            pd.maxRight = printData.left;
                                        }
                                        prevTop = printData.top;
                                        printData.font = font;
                                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(bitmap);
                                        c.drawColor(Color.TRANSPARENT);
                                        c.translate(0, 0);
                                        sl.draw(c);
                                        printData.bitmap = bitmap;
                                        if (printData.align.compareToIgnoreCase("Center") == 0) {
                                            printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                                        } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                            printData.left = (thisPrinter.pageWidth - printData.left) - width;
                                        }
                                        printData.maxRight = printData.left + width;
                                        printItems.add(printData);
                                        if (choiceBottom < printData.top + height) {
                                            choiceBottom = printData.top + height;
                                        }
                                        if (printData.maxRight > totalWidth) {
                                            totalWidth = printData.maxRight;
                                        }
                                        nextChoiceTop = choiceBottom;
                                        courseHeight = nextChoiceTop;
                                    }
                                }
                                // The next choice, recipe or item starts at this choice's bottom.
                                courseHeight = choiceBottom;
                            }
                        }

                        //get the LineItemRecipeBlock
                        count = recipes.size();
                        // Recipe lines follow the same pattern as choices, below them, with their
                        // own Top and Left from the first recipe block.
                        if(count > 0){

                            Hashtable liattribs = (Hashtable)recipeAttribs.get(0);
                            int attrTop = getIntParameter("Top",liattribs);
                            int attrLeft = getIntParameter("Left",liattribs);
                            int recipeTop = 0;
                            int nextRecipeTop = 0;

                            for(int ix = 0; ix < count; ix++){

                                String liRecipe = (String)recipes.get(ix);
                                attribs = new Vector();
                                fields = Utility.getElementList("Field", liRecipe, attribs);
                                field_count = fields.size();
                                // recipeBottom is the recipe's running start line. Unlike choices,
                                // courseHeight is moved down directly as each recipe field is
                                // placed.
                                int recipeBottom = courseHeight;
                                for (int i = 0; i < field_count; i++) {
                                    String text = (String) fields.get(i);
                                    if (text == null || text.length() <= 0) continue;
                                    attributes = (Hashtable) attribs.get(i);
                                    String fontname = (String) attributes.get("Font");
                                    if (fontname == null || fontname.length() == 0)
                                        fontname = defaultFontName;
                                    Font font = (Font) fonts.get(fontname);
                                    String sTop = (String) attributes.get("Top");
                                    String sLeft = (String) attributes.get("Left");
                                    String align = (String) attributes.get("Align");
                                    if (align == null || align.length() == 0)
                                        align = "Left";
                                    if (sTop != null) {
                                        recipeTop = 0;
                                        try {
                                            recipeTop = Integer.parseInt(sTop);
                                        } catch (Exception e) {
                                        }
                                    }
                                    int left = 0;
                                    if (sLeft != null) {
                                        try {
                                            left = Integer.parseInt(sLeft);
                                        } catch (Exception e) {
                                        }
                                    }
                                    Paint paint = new Paint();
                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setColor(Color.BLACK);
                                    paint.setAntiAlias(true);
                                    TextPaint tp = new TextPaint(paint);
                                    tp.setTextAlign(Paint.Align.LEFT);
                                    tp.setTypeface(font.typeface);
                                    tp.setTextSize(font.size);
                                    int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
                                    //for android 12 , give a little more room
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        width = width + 2;
                                    }
                                    StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                    int height = sl.getHeight();

                                    float newWSize = 570f;
                                    if(pageWidth > 0){
                                        newWSize = (float)pageWidth;
                                    }
                                    newWSize -= 20;
                                    float wRat = (float)width;
                                    if(wRat > newWSize && !text.contains("-----") && !text.contains("_____")){
                                        int newLen = (int)(text.length() * (newWSize / wRat) * 0.9f);
                                        String newText = splitStringAlongWordBoundaries(text, newLen);
                                        String[] words = newText.split("\n");
                                        if(words != null && words.length == 0){
                                            words[0] = newText;
                                        }
                                        int wordCount = words.length;
                                        // A wrapped recipe starts at its running bottom plus the
                                        // block's Top and the field's Top.
                                        nextRecipeTop = recipeBottom + attrTop + recipeTop;
                                        for (int j = 0; j < wordCount; j++) {
                                            String word = words[j];
                                            if (word == null || word.trim().isEmpty()) {
                                                continue;
                                            }
                                            int lineWidth = Math.round(StaticLayout.getDesiredWidth(word, tp));
                                            PrintData printData = new PrintData();
                                            printData.text = word;
                                            printData.align = align;
                                            printData.left = attrLeft + left;
                                            printData.top = nextRecipeTop;
                                            if (prevTop == printData.top) {
                                                PrintData pd = (PrintData) printItems.get(printItems.size() - 1);
                                                pd.maxRight = printData.left;
                                            }
                                            prevTop = printData.top;
                                            printData.font = font;
                                            Bitmap bitmap = Bitmap.createBitmap(lineWidth, height, Bitmap.Config.ARGB_8888);
                                            Canvas c = new Canvas(bitmap);
                                            c.drawColor(Color.TRANSPARENT);
                                            c.translate(0, 0);
                                            sl = new StaticLayout(word, tp, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                            sl.draw(c);
                                            printData.bitmap = bitmap;
                                            if (printData.align.compareToIgnoreCase("Center") == 0) {
                                                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - lineWidth / 2;
                                            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                                printData.left = (thisPrinter.pageWidth - printData.left) - lineWidth;
                                            }
                                            printData.maxRight = printData.left + lineWidth;
                                            printItems.add(printData);
                                            // Grows by one line height per wrapped line, as for
                                            // choices.
                                            if (courseHeight < printData.top + height) {
                                                courseHeight += height;
                                            }
                                            if (printData.maxRight > totalWidth) {
                                                totalWidth = printData.maxRight;
                                            }
                                            nextRecipeTop = courseHeight;
                                            recipeBottom = nextRecipeTop;
                                        }
                                    }else {
                                        PrintData printData = new PrintData();
                                        printData.text = text;
                                        printData.align = align;
                                        printData.left = attrLeft + left;
                                        // Once one recipe line is placed, later recipe fields
                                        // stack at courseHeight.
                                        if (nextRecipeTop > 0) {
                                            printData.top = nextRecipeTop;
                                        } else {
                                            printData.top = recipeBottom + attrTop + recipeTop;
                                        }
                                        if (prevTop == printData.top) {
                                            PrintData pd = (PrintData) printItems.get(printItems.size() - 1);
                                            pd.maxRight = printData.left;
                                        }
                                        prevTop = printData.top;
                                        printData.font = font;
                                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                        Canvas c = new Canvas(bitmap);
                                        c.drawColor(Color.TRANSPARENT);
                                        c.translate(0, 0);
                                        sl.draw(c);
                                        printData.bitmap = bitmap;
                                        if (printData.align.compareToIgnoreCase("Center") == 0) {
                                            printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
                                        } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                                            printData.left = (thisPrinter.pageWidth - printData.left) - width;
                                        }
                                        printData.maxRight = printData.left + width;
                                        printItems.add(printData);
                                        if (courseHeight < printData.top + height) {
                                            courseHeight = printData.top + height;
                                        }
                                        if (printData.maxRight > totalWidth) {
                                            totalWidth = printData.maxRight;
                                        }
                                        nextRecipeTop = courseHeight;
                                        recipeBottom = nextRecipeTop;
                                    }
                                }
                            }
                        }
                    }
                }
                // The next course, and after the last one the due section, start below this
                // course.
                bodyHeight = courseHeight;
            }
        }

        //get the Due
        attributes = new Hashtable();
        // The due section sits below the last course. With no course fields it sits below the fire
        // section, since courseHeight began at bodyHeight.
        String due = Utility.getElement("DueBlock", template, attributes);
        int due_Top = getIntParameter("Top", attributes);
        int due_Left = getIntParameter("Left", attributes);
        attribs = new Vector();
        fields = Utility.getElementList("Field", due, attribs);
        field_count = fields.size();
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            PrintData printData = new PrintData();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            printData.text = text;
            printData.align = align;
            printData.left = due_Left + left;
            // Due fields take courseHeight as their base, while their bottoms raise bodyHeight.
            printData.top = courseHeight + due_Top + top;
            if(prevTop == printData.top){
                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                pd.maxRight = printData.left;
            }
            prevTop = printData.top;
            printData.font = font;
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            c.translate(0, 0);
            sl.draw(c);
            printData.bitmap = bitmap;

            if (printData.align.compareToIgnoreCase("Center") == 0) {
                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                printData.left = (thisPrinter.pageWidth - printData.left) - width;
            }
            printData.maxRight =  printData.left + width;
            printItems.add(printData);
            // bodyHeight now marks the bottom of the courses and the due block together.
            if (bodyHeight < printData.top + height) {
                bodyHeight = printData.top + height;
            }
            if ( printData.maxRight > totalWidth) {
                totalWidth =  printData.maxRight;
            }
        }

        //get the Requested
        attributes = new Hashtable();
        // The requested time sits below the due section. A ticket whose RequestedBlock was removed
        // adds nothing here.
        String requested = Utility.getElement("RequestedBlock", template, attributes);
        int requested_Top = getIntParameter("Top", attributes);
        int requested_Left = getIntParameter("Left", attributes);
        attribs = new Vector();
        fields = Utility.getElementList("Field", requested, attribs);
        field_count = fields.size();
        // requestedY ends as the bottom of the requested section, or stays at bodyHeight when
        // there are no fields.
        int requestedY = bodyHeight;
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            PrintData printData = new PrintData();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            printData.text = text;
            printData.align = align;
            printData.left = requested_Left + left;
            // Requested fields go at bodyHeight plus the block's Top and their own.
            printData.top = bodyHeight + requested_Top + top;
            if(prevTop == printData.top){
                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                pd.maxRight = printData.left;
            }
            prevTop = printData.top;
            printData.font = font;
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            c.translate(0, 0);
            sl.draw(c);
            printData.bitmap = bitmap;

            if (printData.align.compareToIgnoreCase("Center") == 0) {
                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                printData.left = (thisPrinter.pageWidth - printData.left) - width;
            }
            printData.maxRight =  printData.left + width;
            printItems.add(printData);
            if (requestedY < printData.top + height) {
                requestedY = printData.top + height;
            }
            if ( printData.maxRight > totalWidth) {
                totalWidth =  printData.maxRight;
            }
        }

        //get the Footer
        attributes = new Hashtable();
        // The footer is placed last, below the requested section.
        String footer = Utility.getElement("Footer", template, attributes);
        int footer_Top = getIntParameter("Top", attributes);
        int footer_Left = getIntParameter("Left", attributes);
        attribs = new Vector();
        fields = Utility.getElementList("Field", footer, attribs);
        field_count = fields.size();
        // footerY ends as the lowest edge on the page.
        int footerY = requestedY;
        for (int i = 0; i < field_count; i++) {
            String text = (String) fields.get(i);
            if (text == null || text.length() <= 0) continue;
            attributes = (Hashtable) attribs.get(i);
            String fontname = (String) attributes.get("Font");
            if (fontname == null || fontname.length() == 0)
                fontname = defaultFontName;
            Font font = (Font) fonts.get(fontname);
            String sTop = (String) attributes.get("Top");
            String sLeft = (String) attributes.get("Left");
            String align = (String) attributes.get("Align");
            if (align == null || align.length() == 0)
                align = "Left";
            int top = 0;
            if (sTop != null) {
                try {
                    top = Integer.parseInt(sTop);
                } catch (Exception e) {
                }
            }
            int left = 0;
            if (sLeft != null) {
                try {
                    left = Integer.parseInt(sLeft);
                } catch (Exception e) {
                }
            }
            PrintData printData = new PrintData();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TextPaint tp = new TextPaint(paint);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(font.typeface);
            tp.setTextSize(font.size);

            printData.text = text;
            printData.align = align;
            printData.left = footer_Left + left;
            // Footer fields go at requestedY plus the block's Top and their own, and footerY
            // follows their bottoms.
            printData.top = requestedY + footer_Top + top;
            if(prevTop == printData.top){
                PrintData pd = (PrintData) printItems.get(printItems.size()-1);
                pd.maxRight = printData.left;
            }
            prevTop = printData.top;
            printData.font = font;
            int width = Math.round(StaticLayout.getDesiredWidth(text, tp));
            StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int height = sl.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.TRANSPARENT);
            c.translate(0, 0);
            sl.draw(c);
            printData.bitmap = bitmap;

            if (printData.align.compareToIgnoreCase("Center") == 0) {
                printData.left = ((thisPrinter.pageWidth - printData.left) / 2) - width / 2;
            } else if (printData.align.compareToIgnoreCase("Right") == 0) {
                printData.left = (thisPrinter.pageWidth - printData.left) - width;
            }
            printData.maxRight =  printData.left + width;
            printItems.add(printData);
            if (footerY < printData.top + height) {
                footerY = printData.top + height;
            }
            if ( printData.maxRight > totalWidth) {
                totalWidth =  printData.maxRight;
            }
        }

        // Paint for drawing each field bitmap onto the page.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        // The page is footerY plus a 100 px bottom margin tall.
        Bitmap bitmap = null;
        //get the final bitmap size
        totalHeight = footerY + 100;
        int printItemCount = printItems.size();
        //use the page width when one is set
        if(thisPrinter.pageWidth > 0){
            // A configured page width wins; otherwise the page is as wide as the rightmost field.
            // Fields aligned past the page edge are cut off when drawn.
            totalWidth = thisPrinter.pageWidth;
        }
        // With no fields at all, bitmap stays null and the returned list holds one null entry.
        if (printItemCount > 0) {
            bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            // The page is painted white first. The field bitmaps are transparent around their
            // text, so only the black text shows.
            bitmap.eraseColor(Color.rgb(255, 255, 255));
            Canvas c = new Canvas(bitmap);

            for (int i = 0; i < printItemCount; i++) {
                PrintData printData = (PrintData)printItems.get(i);
                // Fields are drawn in the order they were placed, at their computed left and top.
                c.drawBitmap(printData.bitmap, printData.left, printData.top, paint);
            }
        }
        ArrayList images = new ArrayList();
        // printOrder only tests the list's size before starting a thread.
        images.add(bitmap);
        return images;
    }

    /**
     * Writes the bitmap as a PNG to zenverel/<fileName> on external storage, creating the folder
     * and replacing any older file. PNG is lossless, so the quality value 90 has no effect.
     * Failures go to core.raiseException.
     */
    public void saveImage(Bitmap bitmap, String fileName){

        String path = Environment.getExternalStorageDirectory().toString();
        String folderPath = Environment.getExternalStorageDirectory() + "/zenverel";
        File folder = new File(folderPath);

        // mkdirs creates zenverel and any missing parent folders. A folder that cannot be made
        // shows up as the FileOutputStream exception below, reported through the core.
        if (!folder.exists()) folder.mkdirs();

        File file = new File(path, "/zenverel/" + fileName );
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            core.raiseException(e);
        }
    }

    /**
     * Returns the named attribute as an int, or 0 when it is absent or not an integer. So Top 12
     * gives 12, and Top 12px gives 0.
     */
    public int getIntParameter(String name, Hashtable attr) {
        String val = (String) attr.get(name);
        int intVal = 0;
        if (val != null) {
            try {
                intVal = Integer.parseInt(val);
            } catch (Exception e) {
            }
        }
        return intVal;
    }

    /**
     * Builds the currency pattern from the $ literal and receiptCurrencyDecimalNumber. Values 1 to
     * 4 give that many decimal places, and 0 or any other value falls back to 2.
     */
    private DecimalFormat getCurrencyFormat(ReceiptPrintSetup rps) {
        // The negative subpattern has its own prefix, a bare minus sign. DecimalFormat therefore
        // prints a negative amount such as -5 as -5.00 without the currency literal.
        DecimalFormat currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
        switch (rps.receiptCurrencyDecimalNumber) {
            case 0:
            default:
                break;

            case 1:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0;-#0.0");
                break;

            case 2:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.00;-#0.00");
                break;

            // With 3 decimals, 12.5 prints as the $ literal followed by 12.500.
            case 3:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.000;-#0.000");
                break;

            case 4:
                currencyFormat = new DecimalFormat(core.getLiteral("$") + "#0.0000;-#0.0000");
                break;
        }
        return currencyFormat;
    }

    /**
     * Sums the amount of every tender on the order. A null order or null tender list gives 0.0, so
     * the amount due is then the full total.
     */
    public double getTenderTotal(Order order) {
        double result = 0.0D;
        if (order == null || order.tenderings == null) {
            return result;
        }
        int tenderCount = order.tenderings.size();
        for (int i = 0; i < tenderCount; i++) {
            Tender tender = (Tender) order.tenderings.get(i);
            result += tender.amount;
        }
        return result;
    }

    /**
     * Sends status text to the core's input log, as the print threads do for connection messages.
     */
    public void output(String info){
        core.input(info);
    }
    /**
     * The network printer's address and port: port 9100 unless the address ends in :port (as in
     * 192.168.1.50:9100).
     */
    InetSocketAddress networkAddress(){
        // Surrounding spaces are trimmed before the address is split.
        String host = thisPrinter.address.trim();
        int colon = host.lastIndexOf(':');
        // A port is split off only when the address holds exactly one colon that is not its first
        // character. An IPv6 address with several colons keeps the default port. A port that is
        // not a number also falls back to 9100, with the whole string as the host.
        if(colon > 0 && host.indexOf(':') == colon){
            try{
                return new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
            }catch(NumberFormatException ex){
            }
        }
        return new InetSocketAddress(host, 9100);
    }

    /**
     * Clears isPrinting whatever complete says, which lets the next SAM4S job go ahead.
     */
    public void printingComplete(boolean complete){
        isPrinting = false;
    }

    /**
     * Breaks text into lines of about maxLineLength characters at spaces and returns them joined
     * by newlines, with a trailing newline. Commas become line breaks first, and a word longer
     * than the limit stays whole on its own line. For Extra cheese, no onions with limit 10 it
     * gives the lines Extra, cheese, a space followed by no, and onions.
     */
    private String splitStringAlongWordBoundaries(String input, int maxLineLength) {
        StringBuilder output = new StringBuilder();
        StringBuilder word = new StringBuilder();
        // The comma is replaced, so it never prints. The new line break stays inside the current
        // word, and callers split on newline afterwards.
        input = input.replace(",","\n");
        String[] words = input.split(" ");
        int cnt = 0;
        while (cnt < words.length) {
            word.append(words[cnt]);
            word.append(" ");

            // ++cnt moves to the next word before it is measured. A line closes at the last word,
            // or when adding the next word would pass maxLineLength, the trailing space included.
            if (++cnt == words.length || word.length()+words[cnt].length() > maxLineLength) {
                word.deleteCharAt(word.length()-1); // Don't end with a space.
                output.append(word.toString());
                output.append("\n");
                word = new StringBuilder();
            }
        }
        return output.toString();
    }

    /**
     * One placed text field: its rendered bitmap, its top-left corner on the page, and its right
     * edge.
     */
    public class PrintData {
        public Bitmap bitmap = null;
        public int width = 0;
        public int height = 0;
        /**
         * x on the page after alignment; for Left alignment it is the section's Left plus the
         * field's Left.
         */
        public int left = 0;
        /**
         * The right edge, left plus the bitmap width, used to grow the page width.
         */
        public int maxRight = 0;
        /**
         * y on the page, measured from the top of the whole page rather than from the section.
         */
        public int top = 0;
        public String text = "";
        public String align = "Left";
        public Font font = null;
    }

    /**
     * Typeface and text size for one Fonts entry.
     */
    class Font {
        public Typeface typeface = null;
        public float size = 10f;
    }

    /**
     * Prints each image through a SAM4S connection. It waits for isPrinting to clear, opens the
     * printer with retries, and sends each image followed by a cut. It then waits for the ready
     * status before closing.
     */
    class SAM4SPrintThread extends Thread{

        Bitmap source = null;
        String settings = "";
        ArrayList images = null;
        int maxWidth = 0;
        /**
         * Connection name passed to openPrinter.
         */
        String portName = "";

        public SAM4SPrintThread(ArrayList images, int width){
            this.images = images;
            this.maxWidth = width;
            // Only the SAM4S: prefix is removed, so an address of SAM4S:host opens host.
            portName = thisPrinter.address;
            //get rid of the "SAM4S:"
            portName = portName.replace("SAM4S:","");
        }

        public void run(){
            // Locks on the RemotePrinter, so two SAM4S jobs for the same printer run one after the
            // other. The isPrinting wait inside also holds back a job while the flag is set
            // elsewhere.
            synchronized (RemotePrinter.this) {

            //wait until the printer is free
            while(isPrinting) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            try {
                // Every image goes out on the same connection; printer is opened only while it is
                // null.
                int len = images.size();
                for(int i = 0; i< len; i++) {
                    source = (Bitmap) images.get(i);
                    //wait until the printer is free
                    while(isPrinting) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    // isPrinting is set before the connection is made, and printingComplete clears
                    // it when the job ends or aborts.
                    isPrinting = true;
                    int w = source.getWidth();
                    int h = source.getHeight();

                    //make sure the width matches the printer
                    if(pageWidth > 0 && w > pageWidth){
                        // Images wider than pageWidth are cropped from the left edge, keeping
                        // columns 0 to pageWidth - 1; nothing is scaled.
                        source = Bitmap.createBitmap(source,0,0,pageWidth,h);
                    }

                    //open the printer
                    //thisPrinter.address will be connection info
                    int retries = 500;
                    // Up to 500 attempts, each spending about 700 ms in sleeps, so roughly six
                    // minutes before giving up.
                    while(printer == null && retries > 0) {
                        try {
                            printer = new Sam4sPrint();
                            printer.openPrinter(0, portName, 6001);
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }
                            // A null status is treated as Not Connected.
                            String stat = printer.getPrinterStatus();
                            if(stat == null){
                                stat = "Not Connected";
                            }
                            boolean isconn = printer.IsConnected(0);
                            // A failed connection closes and drops the handle, so the next attempt
                            // starts with a fresh one.
                            if(stat.contains("Not Connected") || !isconn){
                                printer.closePrinter();
                                printer = null;
                            }else if(stat != null){
                                // Ready ends the wait. A connected printer that reports any other
                                // status also leaves the loop, because printer is no longer null,
                                // and printing goes ahead.
                                if(stat.contains("Printer Ready")){
                                    output("Remote Printer : " + thisPrinter.address + " Printer Connected");
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                            // Any exception while opening ends the retries at once.
                            output("Remote Printer : " + thisPrinter.address + " Printer Status Exception " + ex.toString());
                            break;
                        }
                        retries--;
                    }

                    // Giving up clears isPrinting through printingComplete before the thread
                    // returns.
                    if(printer == null) {
                        output("Remote Printer : " + thisPrinter.address + " Would Not Connect - Aborting Remote Ticket");
                        printingComplete(false);
                        return;
                    }

                    // Each image becomes its own job: the bitmap at full size, then a cut.
                    Sam4sBuilder data = new Sam4sBuilder("gcube-102", 0);
                    data.addImage(source, source.getWidth(), source.getHeight());
                    data.addCut(1);

                    // A -1 status is only logged, and the loop still goes on to the next image.
                    int status = printer.sendData(data);

                    if(status == -1){
                        //printer not connected
                        output("Remote Printer : " + thisPrinter.address + " not Connected");
                    }

                }

                //wait until the printer is ready again, then close it
                if(printer != null) {
                    // After the last image the thread polls every 500 ms until the status contains
                    // Printer Ready, then closes the connection. This wait has no upper limit.
                    String stat;
                    do {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {}
                        stat = printer.getPrinterStatus();
                    } while(stat == null || !stat.contains("Printer Ready"));
                    printer.closePrinter();
                    printer = null;
                }

                printingComplete(true);
            }catch(Exception ex){
                // On any error the connection is closed and dropped, so the next job reconnects,
                // and isPrinting is cleared.
                System.out.println("Exception: Printing Remote Ticket " + ex.toString());
                ex.printStackTrace();
                if(printer != null) {
                    try {
                        printer.closePrinter();
                    } catch (Exception e) {
                    }
                    printer = null;
                }
                printingComplete(false);
            }
            }
        }
    }

    /**
     * Prints each image on the PAX device through the device layer fetched in the constructor,
     * waiting for a steady idle status before each one.
     */
    class PAXPrintThread extends Thread{

        Bitmap source = null;
        String settings = "";
        ArrayList images = null;
        int maxWidth = 0;
        String portName = "";

        public PAXPrintThread(ArrayList images, int width){
            this.images = images;
            this.maxWidth = width;
        }

        public void run(){
            try {
                // Waits 3 seconds before the first image.
                Thread.sleep(3000);
            } catch (Exception ex) {
            }
            try {
                int len = images.size();
                for(int i = 0; i < len; i++ ){
                    source = (Bitmap)images.get(i);
                    // Sets isPrinting; the print listener clears it again through
                    // printingComplete.
                    isPrinting = true;
                    int w = source.getWidth();
                    int h = source.getHeight();

                    //make sure the width matches the printer
                    if(pageWidth > 0 && w > pageWidth){
                        // Cropped to pageWidth from the left, as in the SAM4S thread.
                        source = Bitmap.createBitmap(source,0,0,pageWidth,h);
                    }
                    // The delay comes before the idle wait for every image, not only the first.
                    if(printingDelay > 0){
                        core.input(core.getLiteral("Printer ") + thisPrinter.name + core.getLiteral(" delaying Printing ") + printingDelay + core.getLiteral(" ms "));
                        try {
                            Thread.sleep(printingDelay);
                        } catch (Exception ex) {
                        }
                    }
                    //wait until the printer reports status 0 ten times in a row
                    boolean done = false;
                    // count is how many more status 0 readings in a row are needed. At 100 ms per
                    // poll the printer must read 0 for about one second.
                    int count = 10;
                    while(!done){
                        int status = dal.getPrinter().getStatus();
                        if(status == 0){
                            count--;
                        }else{
                            // Any non-zero status starts the count of ten over.
                            count = 10;
                        }
                        if(count == 0){
                            done = true;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                    // The result of the print arrives through the listener below.
                    IPrinter printer = dal.getPrinter();
                    printer.print( source ,0 ,new IPrinter.IPinterListener(){

                        @Override
                        public void onSucc() {
                            printingComplete(true);
                        }

                        @Override
                        public void onError(int errorCode) {
                            // Error codes 1, 2, 3, 4, 8 and 9 map to the messages below. Any other
                            // code is logged as a successful print. Both outcomes clear
                            // isPrinting.
                            String message = "";
                            if(errorCode == 1){
                                message = core.getLiteral("Printer is Busy");
                            }
                            if(errorCode == 2){
                                message = core.getLiteral("Printer Out of Paper");
                            }else if(errorCode == 3){
                                message = core.getLiteral("Printer Data Format Error");
                            }else if(errorCode == 4){
                                message = core.getLiteral("Printer Malfunction");
                            }else if(errorCode == 8){
                                message = core.getLiteral("Printer Over Heating");
                            }else if(errorCode == 9){
                                message = core.getLiteral("Printer Voltage Low");
                            }
                            if(!message.isEmpty()){
                                core.logText(core.getLiteral("Printing Error") + message);
                                printingComplete(true);
                            }else{
                                core.logText(core.getLiteral("Remote Ticket Successfully Printed") + message);
                                printingComplete(true);
                            }

                        }
                    } );
                }

            } catch (Exception e) {
                // An exception ends the remaining images. It is logged and reported, and
                // isPrinting is not cleared here.
                core.logText(core.getLiteral("Printing Error"));
                core.raiseException(e);
            }
        }
    }

    /**
     * Orders DisplayItems by seat number, lowest first.
     */
    class SortBySeat implements Comparator {

        public int compare(Object obj1, Object obj2) {
            int result = 0;

            // Only exact DisplayItem instances are compared; anything else, subclasses included,
            // compares as equal.
            if(obj1.getClass() == DisplayItem.class &&
                    obj2.getClass() == DisplayItem.class){
                DisplayItem item1 = (DisplayItem)obj1;
                DisplayItem item2 = (DisplayItem)obj2;
                // Seats are parsed as decimal integers, so seat 10 sorts after seat 9. A seat that
                // is not a number makes the sort throw NumberFormatException.
                int seat1 = Integer.valueOf(item1.seat).intValue();
                int seat2 = Integer.valueOf(item2.seat).intValue();
                if (seat1 > seat2) {
                    result = 1;
                }
                if (seat1 < seat2) {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * Streams images to a network printer as raw ESC/POS raster data, on a socket that PortThread
     * opens once the printer reports OK. If no socket arrives within purgeMinutes, the job is
     * dropped.
     */
    class PrintThread extends Thread{

        byte[] printDataOut;
        Bitmap source = null;
        String settings = "";
        /**
         * Set by PortThread through setSocket; null until the printer is reachable.
         */
        Socket socket = null;
        OutputStream oStream = null;
        /**
         * Gray levels below 127 print black, and 127 and above print white.
         */
        int threshold = 127;
        /**
         * The thread's own flag, separate from RemotePrinter.isPrinting. A new thread starts with
         * it false.
         */
        boolean isPrinting = false;
        ArrayList images = null;
        int maxWidth = 0;
        /**
         * Minutes to wait for a connection before the job is dropped.
         */
        int purgeMinutes = 0;

        public PrintThread(ArrayList images, int width, int purgeMinutes){
            this.images = images;
            this.maxWidth = width;
            this.purgeMinutes = purgeMinutes;
        }

        /**
         * Called from PortThread's thread, while run checks this field every 50 ms.
         */
        public void setSocket(Socket sock) {
            this.socket = sock;
        }

        // Construct a byte array with the POS Command prefix
        private byte[] buildPOSCommand(byte[] cmd, byte... k) {
            // Appends the extra bytes to a copy of cmd, so a 2-byte command plus 3 bytes gives a
            // 5-byte command.
            byte[] buffer = new byte[cmd.length + k.length];
            System.arraycopy(cmd, 0, buffer, 0, cmd.length);
            System.arraycopy(k, 0, buffer, cmd.length, k.length);
            return buffer;
        }

        // Given an image, loop through each pixel to make it black/white
        private BitSet getImagePixels(Bitmap bmp) {
            // One bit per pixel, row by row: pixel (x, y) is bit y * width + x, set when the pixel
            // is dark.
            BitSet imagePixels = new BitSet(bmp.getWidth() * bmp.getHeight());
            int i = 0;
            for (int y = 0; y < bmp.getHeight(); y++) {
                for (int x = 0; x < bmp.getWidth(); x++) {
                    int color = bmp.getPixel(x, y);
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;
                    // Weighted gray from red, green and blue, with alpha ignored. A pixel of 200,
                    // 200, 200 gives 200 and prints white; 100, 100, 100 gives 100 and prints
                    // black.
                    int gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);

                    imagePixels.set(i, gray < threshold); // Convert gray to black/white
                    i++;
                }
            }
            return imagePixels;
        }

        /**
         * Waits for PortThread to supply a socket, then sends the printer reset and line spacing
         * commands. Each image follows as raster bands and a cut, and finally the socket is
         * closed.
         */
        public void run(){

            //wait until the printer is free
            while(isPrinting) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            isPrinting = true;

            // The ESC/POS commands
            byte[] escPosReset = {0x1B, 0x40}; // "Reset" the printer
            byte[] escPosNewLine = {0x0A};
            byte[] escPosCut = {0x1d, 0x56, 0x42, 0x01};
            byte[] escPosImageNormal = {0x1B, 0x2A};
            byte[] escPosSpace070 = {0x1B, 0x33, 0x18};
            // Poll interval, in milliseconds, while waiting for the socket.
            long ltime = 50;

            //create a thread that looks for a port to open
            PortThread pt = new PortThread(this);
            // PortThread checks printer status every 10 seconds and hands over a fresh socket once
            // it reads OK.
            pt.start();

            // Number of 50 ms polls in purgeMinutes: 2 minutes give 2 * 60000 / 50 = 2400. With
            // purgeMinutes 0 the count is 0, and the job is dropped at once unless the socket is
            // already set.
            int count = purgeMinutes*60000/((int)ltime);
            while(true) {
                //stop waiting once we have a socket or the purge time has run out
                if( this.socket != null ||  count <= 0){
                    break;
                }
                //wait until we get it
                try {
                    Thread.sleep(ltime);
                } catch (Exception ex) {
                }
                count--;
            }
            // With no socket, PortThread is told to stop, the job is logged as purged, and nothing
            // is sent.
            if(this.socket == null){
                //kill the PortThread
                pt.quit();
                output(core.getLiteral("Purging Print Job for Remote Printer ") + thisPrinter.address);
                return;
            }
            try {
                try {
                    oStream = socket.getOutputStream();
                    oStream.flush();
                    //set the printer defaults
                    oStream.write(escPosReset);
                    oStream.write(escPosSpace070);
                    // All images go out on the one socket, each followed by its own cut.
                    int len = images.size();
                    for(int i = 0; i < len; i++) {
                        source = (Bitmap) images.get(i);
                        int w = source.getWidth();
                        int h = source.getHeight();
                        //make sure the width matches the printer
                        if (thisPrinter.pageWidth > 0 && w > thisPrinter.pageWidth) {
                            // Cropped from the left to thisPrinter.pageWidth; the PAX and SAM4S
                            // threads use this object's pageWidth instead.
                            source = Bitmap.createBitmap(source, 0, 0, thisPrinter.pageWidth, h);
                        }

                        BitSet bs = null;
                        bs = getImagePixels(source);

                        byte[] image = new byte[0];
                        // The band header is the ESC * bytes, the mode byte 0x21, then the width
                        // as low byte and high byte. A 576 px image gives 0x40 then 0x02.
                        image = escPosImageNormal.clone();
                        // Append the image mode and width to the ESC * command
                        image = this.buildPOSCommand(image, (byte) 0x21, (byte) (source.getWidth() & 0xFF), (byte) ((source.getWidth() >> 8) & 0xFF));

                        // A write failure inside one image is reported, and the loop goes on to
                        // the next image on the same stream.
                        try {
                            // Run a loop until each image bit is sent
                            for (int k = 0; k < source.getHeight(); k += 24) { // Use 24 for 24-bit ESC image
                                // Each band covers 24 rows and starts with the same header. An
                                // image 100 px tall goes out as 5 bands, the last covering rows 96
                                // to 119, and rows past the image bottom print white.
                                oStream.write(image); // Write image metrics through image byte array
                                // Temporary byte array
                                byte[] imageMap = new byte[source.getWidth() * 3];
                                // Three bytes per column, one for each 8-row slice of the band, so
                                // a band 576 px wide is 1728 bytes.
                                int mapIndex = 0;
                                // Loop through image metrics and add it to imageMap bytes
                                for (int j = 0; j < source.getWidth(); j++) {
                                    for (int colorRow = 0; colorRow < 3; colorRow++) {
                                        byte colorColumn = 0;
                                        for (int bit = 0; bit < 8; bit++) {
                                            // Reads row k + colorRow * 8 + bit, column j; in the
                                            // band at k 24, slice 1, bit 2 reads row 34. k is a
                                            // multiple of 24, so k / 8 * 8 equals k.
                                            int pixelPosition = ((k / 8 + colorRow) * 8 + bit) * source.getWidth() + j;
                                            // BitSet.length is one past the last set bit, so
                                            // positions beyond it, rows past the image included,
                                            // read as white.
                                            boolean isBlack = pixelPosition < bs.length() && bs.get(pixelPosition);
                                            // The top row of each 8-row slice goes into the high
                                            // bit.
                                            colorColumn |= (byte) ((isBlack ? 1 : 0) << (7 - bit)); // Set pixel to black if it's dark enough
                                        }
                                        imageMap[mapIndex + colorRow] = colorColumn;
                                    }
                                    mapIndex += 3;
                                }

                                // Write the separate images that contain 0/1s
                                oStream.write(imageMap);
                                oStream.flush();
                                oStream.write(escPosNewLine); // Newline character

                                oStream.flush();
                            }
                            // Each image ends with its own cut, so several label images print as
                            // separate pieces.
                            oStream.write(escPosCut);
                            oStream.flush();
                        } catch (Exception ex) {
                            core.raiseException(ex);
                        }
                    }
                    isPrinting = false;
                } catch (Exception ex) {
                    isPrinting = false;
                } finally {
                    try {
                        // Stream and socket are closed on every path. When getOutputStream failed,
                        // oStream is null and the exception from closing it is swallowed.
                        oStream.close();
                        socket.close();
                    } catch (Exception ex) {
                    }
                }
            }catch(Exception ex){
            }
        }
    }

    /**
     * Waits until the network printer reports OK, then opens the socket that PrintThread prints
     * on.
     */
    class PortThread extends Thread{

        Socket socket = null;
        /**
         * Set by quit when PrintThread gives up; checked after each status check and before the
         * socket is opened.
         */
        boolean stop = false;
        PrintThread printThread = null;

        public PortThread( PrintThread pt){
            printThread = pt;
        }

        /**
         * Only sets the flag. A PortThread in its 10-second sleep sees it when the sleep ends.
         */
        public void quit(){
            stop = true;
        }

        /**
         * Queries the printer with real-time status requests on a short-lived socket and turns the
         * reply bytes into a label: OK, Printer Offline, Unrecoverable Error, Paper Empty, Cover
         * Open or Cutter Error. The cover, error and paper requests are sent only when the first
         * reply has bit 3 set.
         */
        public String printerStatus() {
            // Get the printer status
            //DLE EOT
            byte[] cmd1 = {0x10, 0x04, 0x01};
            //DLE EOT
            byte[] cmd2 = {0x10, 0x04, 0x02};
            //DLE EOT
            byte[] cmd3 = {0x10, 0x04, 0x03};
            //DLE EOT
            byte[] cmd4 = {0x10, 0x04, 0x04};
            byte[] buffer1 = new byte[1]; // Online/Offline Status
            byte[] buffer2 = new byte[1]; // Cover status
            byte[] buffer3 = new byte[1]; // Error status
            byte[] buffer4 = new byte[1]; // Paper status

            // retval is OK, or Printer Offline once a connect fails. It is returned unless the
            // later checks run.
            String retval = "OK";
            Socket socket = null;
            OutputStream os = null;
            InputStream is = null;
            int attempts = 3;
            while(socket == null && attempts > 0){
                boolean online;
                try {
                    try {
                        // The connect and each read wait up to 10 seconds.
                        socket = new Socket();
                        socket.setSoTimeout(10000);
                        socket.connect(networkAddress(), 10000);
                        online = true;
                    } catch (Exception ex) {
                        online = false;
                        // After a failed connect the buffers stay 0, so the check below returns
                        // retval, Printer Offline.
                        retval = "Printer Offline";
                    }
                    if(socket != null && online){
                        os = socket.getOutputStream();
                        os.flush();
                        // Done, send the first printer command
                        os.write(cmd1);
                        // Check for reply data
                        is = socket.getInputStream();
                        is.read(buffer1);
                        wait(100);
                    }
                    //nothing more to check unless the printer reports offline
                    if ((buffer1[0] & (1 << 3)) == 0) {
                        // Bit 3 clear in the first byte means online, and the check ends early
                        // with retval.
                        return retval;
                    }
                    // Check for cover status
                    os.flush();
                    // Cover, error and paper status follow, 100 ms apart, on the same socket.
                    os.write(cmd2);
                    is.read(buffer2);
                    wait(100);
                    // Check for errors
                    os.flush();
                    os.write(cmd3);
                    is.read(buffer3);
                    wait(100);
                    // Check for paper status
                    os.flush();
                    os.write(cmd4);
                    is.read(buffer4);
                } catch (Exception e) {
                } finally {
                    try {
                        os.close();
                        is.close();
                        socket.close();
                    } catch (Exception ex) {}
                }
                attempts--;
            }
            //Prepare string from buffer data
            byte buffer1Status = buffer1[0];
            byte buffer2Status = buffer2[0];
            byte buffer3Status = buffer3[0];
            byte buffer4Status = buffer4[0];
            //Check online/offline status
            boolean offline = false;
            // Bit 3 of the first byte marks offline. The label then depends on the other three
            // bytes, checked in this order: error, then paper, then cover.
            if ((buffer1Status & (1 << 3)) > 0) {
                offline = true;
            }
            // -------------------- STATUS LABEL --------------------
            // Set Default Status Label
            String statusLabel = "OK";
            if(offline){
                statusLabel = core.getLiteral("Printer Offline");
            }
            // Change Status Label based on values of the buffer
            if (offline) {
                // The printer is offline
                // Check for errors
                if ((buffer3Status & (1 << 5)) > 0) {
                    // Unrecoverable Error
                    statusLabel = core.getLiteral("Unrecoverable Error");
                } else if ((buffer4Status & (3 << 5)) > 0) {
                    // Bits 5 and 6 of the paper byte, mask 0x60; either one set reads as Paper
                    // Empty.
                    statusLabel = core.getLiteral("Paper Empty");
                } else if ((buffer2Status & (1 << 2)) > 0) {
                    statusLabel = core.getLiteral("Cover Open");
                }
            } else {
                if ((buffer3Status & (1 << 3)) > 0) {
                    statusLabel = core.getLiteral("Cutter Error");
                }
            }
            return statusLabel;
        }

        /**
         * Sleeps for the given time, ignoring interrupts. The wait(100) calls above resolve to
         * this int overload rather than Object.wait(long).
         */
        private void wait(int milliseconds) {
            try {
                Thread.sleep(milliseconds);
            } catch (Exception ex) {
            }
        }

        /**
         * Checks status every 10 seconds until it reads OK or quit is called, logging each
         * failure. It then opens a socket and hands it to PrintThread.
         */
        public void run(){
            boolean connected = false;

            while(!connected && !stop) {
                String status = printerStatus();
                // Any status string containing OK counts as ready.
                if(status != null && status.contains("OK")) {
                    connected = true;
                }else{
                    output(core.getLiteral("Error Connecting to Remote Printer ") + thisPrinter.address + " : " + core.getLiteral(status));
                }
                if(stop){
                    return;
                }
                if(!connected) {
                    try {
                        Thread.sleep(10000);
                    } catch (Exception ex) {
                    }
                }
            }
            // A quit that arrives during the last sleep keeps the socket from being opened.
            if(!stop) {
                //create the socket to send the data
                try {
                    socket = new Socket();
                    // This connect has no timeout argument. If it fails, the thread only logs and
                    // returns, and PrintThread waits out its purge time.
                    socket.connect(networkAddress());
                } catch (Exception ex) {
                    output(core.getLiteral("Error Connecting to Remote Printer - ") + thisPrinter.address);
                    return;
                }

                //tell the print thread it can try to send
                printThread.setSocket(socket);
            }
        }
    }
}
