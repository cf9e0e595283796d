/*
 * Sends local point-of-sale records to a remote host as XML request messages and fetches report
 * data back from it. It becomes the core's cloud data handler once initialize has run. syncData
 * starts a SyncThread, which first sends pending orders and then asks the core which tables need
 * syncing. It calls one sync method per flagged table and sends product images last; item data is
 * split into segments that go out on worker threads. Each sync method builds a payload, hands it
 * to core.sendToHost, then polls core.getHostReply under a reply key, sleeping between empty polls
 * until a reply arrives or a countdown runs out, and on success marks the table through
 * core.updateHostSyncStatus. The getCloud methods use the same send-and-poll pattern but parse the
 * reply into a POSDataContainer for the caller.
 */
package DraneRel;

import QuasaRen.AdjustmentSession;
import QuasaRen.PriceChangeSession;
import QuasaRen.ReceivingSession;
import QuasaRen.Vendor;

import MilaRa.CloudDataBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import MelneTro.BreakInfo;
import MelneTro.Employee;

import QuasaLix.AlternateTax;
import QuasaLix.BackupInfo;
import QuasaLix.BarCodeInfo;
import QuasaLix.ChoiceGroup;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.CustomerDiscountInfo;
import QuasaLix.CustomerTerm;
import QuasaLix.DisplayPrinter;
import QuasaLix.EConduitTerminal;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.GratuitySetup;
import QuasaLix.Item;
import QuasaLix.ItemAttribute;
import QuasaLix.ItemCategory;
import QuasaLix.ItemGroup;
import QuasaLix.ItemType;
import QuasaLix.ItemTypeSummary;
import QuasaLix.LineItem;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;
import QuasaLix.PricingSetup;
import QuasaLix.ProductLine;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.SalePrice;
import QuasaLix.ServerLocation;
import QuasaLix.Table;
import QuasaLix.TaxAuthority;
import QuasaLix.TaxCode;
import QuasaLix.Tender;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;
import QuasaLix.UnitOfMeasure;
import QuasaLix.User;
import QuasaLix.UserGroupInfo;
import QuasaLix.ValueAddedTax;

import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The core drives this class through two roles: as a ServerObject it is initialized with
 * parameters, and as a CloudDataBase it is the handler the core calls for cloud syncs and cloud
 * report data.
 */
@SuppressWarnings({ "unused","unchecked","rawtypes" })
public class HostDataAccess implements ServerObject, CloudDataBase {

	// Set only by initialize, and every other method reads and writes data through it, so
	// initialize must run before any sync or report call.
	ServerCore core = null;
	String locationCode = "";
	String cloudHost = "";
	String cloudUser = "";
	String cloudPswd = "";
	String cloudInfo = "";
	// Filled from core.getSiteTaxCode() during initialize, and only when that value is non-empty
	// and a parameters table was passed; otherwise it keeps its initial value.
	String siteTaxCode = "";
	// Lower bound handed to core.getSyncOrders when choosing orders to send. It is null unless the
	// SyncStartDate parameter parsed or setSyncStartDate supplied a value.
	Timestamp syncStartDate = null;
	// Shared between the object and the SyncThread instances. Volatile makes a write on one thread
	// visible to the others, and run additionally does its check-and-set under the object's
	// monitor so two threads cannot both see false and start.
	volatile boolean isSyncing = false;
  // When true, syncOrders reports how long the order pass took, both on the console and in the
  // log.
  boolean showSyncTime = false;
  // Set from the ForceSync parameter. Its only effect in this class is the forceHostSync call and
  // notice made at startup.
  boolean forceSync = false;
  
  // Maps an image file name to the Timestamp of its last sync. syncProductImage loads it on first
  // use and keeps it for the object's lifetime, so later passes compare against the same table.
  Hashtable syncProductImagesControlData = null;
	
	public void shutDown() {
	}

	// Returns the fixed type code 0 for this handler.
	public int getType() {
		return 0;
	}

	// Reads optional startup settings from parameters and then registers this object with the core
	// as its cloud data handler. Registration happens even when parameters is null. Any exception
	// thrown here goes to core.raiseException instead of to the caller.
	public void initialize(ServerCore core, Hashtable parameters) {
		try {
			String val = "";
			
			this.core = core;
			if (parameters != null) {
        // check for Sync Timing display parameter
        val = (String) parameters.get("ShowSyncTime");
        // Boolean.parseBoolean gives true only for the text "true", in any letter case; any other
        // non-empty text turns the display off.
        if (val != null && !val.isEmpty()) {
          showSyncTime = Boolean.parseBoolean(val);
        }
        
        // check for the site tax code
        val = core.getSiteTaxCode();
        if (val != null && !val.isEmpty()) {
          siteTaxCode = val;
        }
        
        // check for Sync Start Date parameter (MMddyyyy)
        val = (String) parameters.get("SyncStartDate");
        // Exactly eight characters are required: two-digit month, two-digit day, four-digit year.
        // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls over
        // into the next year instead of failing the parse.
        if (val != null && !val.isEmpty() && val.length() == 8) {
          try  {
            SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyy");
            Date date = formatter.parse(val);
            syncStartDate = new Timestamp(date.getTime());
          }
          catch (Exception e) {
            // A value that fails to parse leaves syncStartDate null rather than keeping any
            // earlier setting.
            syncStartDate = null;
          }
        }
        
        // check for Force Sync parameter
        val = (String) parameters.get("ForceSync");
        if (val != null && !val.isEmpty()) {
        	forceSync = Boolean.parseBoolean(val);
        	// Only a value that parses to true asks the core to force a host sync and prints a
        	// notice. False or unparseable text leaves forceSync false and triggers nothing.
        	if (forceSync) {
        		core.forceHostSync(false);
        		core.input("HostDataAccess has been set to Force Sync all Tables");
        	}
        }
			}
			// Registering comes last, so the core starts calling this handler only after the
			// settings above have been applied.
			core.setCloudDataHandler(this);
		}
		catch(Exception e) {
			core.raiseException(e);
		}
	}
	
	public void output(String output) {
		
	}
	
	public void checkDatabase() {}

  @Override
  public void setSyncStartDate(Timestamp syncStartDate) {
    // A null argument is ignored, so once a start date is set this method cannot clear it.
    if (syncStartDate != null) {
      this.syncStartDate = syncStartDate;
    }
  }
  
  // Sends each pending order as its own SyncOrders request and waits for that order's reply before
  // sending the next, so orders go strictly one at a time. After each reply, the returned order
  // numbers are stamped with the time the reply arrived.
  private void syncOrders() {
	  
	  isSyncing = true;
	  
	  POSDataContainer ordersToSync = null;
	  		
		Date start = new Date();
		// The start time is captured before the orders are fetched, so the optional timing report
		// covers the database query as well as the network exchange.
		Timestamp syncStartTime = new Timestamp(start.getTime());
		ordersToSync = core.getSyncOrders(syncStartDate);
		if (ordersToSync != null && ordersToSync.size() > 0) {
			Order order;
			int i;
			String timeZone = "";
			
		  // The JVM's default time zone ID goes with every order so the host can interpret the
		  // order's times. It is read once per pass.
		  timeZone = TimeZone.getDefault().getID();
		  int size = ordersToSync.size();
		  core.input(core.getLiteral("Syncing " + size + " Order(s) with the AccuPOS Cloud"));
		  core.addToLog(core.getLiteral("Syncing " + size + " Order(s) with the AccuPOS Cloud"));
		  
		  for(i=0; i < size; i++) {
	      order = (Order) ordersToSync.get(i);
		    
	      StringBuilder sb = new StringBuilder();
	      
				sb.append("<Request>SyncOrders</Request>");
        sb.append("<ConnectionTimeZone>" + timeZone + "</ConnectionTimeZone>");
        sb.append(order.toXml());
		    // Each request ends with CRLF after the order XML, the same terminator the report
		    // requests in this class use.
		    sb.append("\r\n");
		    
        core.sendToHost(sb.toString());
        
        boolean gettingTransactions = true;
        // With 1000 polls one second apart, an order waits at most about 999 seconds. cnt reaches
        // zero after 999 sleeps, and the final empty poll gives up without sleeping.
        int cnt = 1000;
        String reply = "";
        do {
          reply = core.getHostReply("SyncedOrders");
          if (reply != null && !reply.isEmpty()) {
          	
          	Date end = new Date();
          	// One end time is taken per reply and written to every order number that reply
          	// confirms.
          	Timestamp syncEndTime = new Timestamp(end.getTime());
          	
          	Vector orders = Utility.getElementList("SyncedOrders", reply);
          	int nr = orders.size();
          	
          	for(int ii=0; ii<nr; ii++) {
          		// Only the order numbers listed under SyncedOrders get a new cloud timestamp.
          		// Orders missing from the reply are left unchanged.
          		int orderNumber = Utility.getIntElement("OrderNumber", (String)orders.get(ii));
          		core.updateOrderCloudTimeStamp(orderNumber, syncEndTime);
          	}
          	gettingTransactions = false;             
          }
          else {
          	cnt--;
          	if (cnt > 0) {
            	try {
            		Thread.sleep(1000);
            	} 
            	catch (InterruptedException e) {}
          	}
          	else {
          		gettingTransactions = false;
          		// A timeout only logs an abort for this order. The loop then moves on to the next
          		// order, and the completion message below is still printed.
          		core.addToLog(core.getLiteral("Syncing " + size + " Order(s) Aborted!!! Timeout waiting for Host Reply Exceeded"));
          	}
          }
        } while (gettingTransactions);	          	
		  }
		  core.input(core.getLiteral("AccuPOS Cloud Sync Completed for") + " " + size + " Order(s)");
		  core.addToLog(core.getLiteral("AccuPOS Cloud Sync Completed for") + " " + size + " Order(s)");
    	Date endTime = new Date();
  		Timestamp syncEndTime = new Timestamp(endTime.getTime());
    	if (showSyncTime) {
				DecimalFormat decimalFormat = new DecimalFormat("#0.00000");
				// The elapsed milliseconds are divided by 1000 and shown with five decimals. For
				// example, 2345 ms prints as 2.34500 seconds.
				long syncTime = syncEndTime.getTime() - syncStartTime.getTime();
				core.input(size + " " + core.getLiteral("Order(s) sync'd in") + " " + decimalFormat.format((double)syncTime / 1000.0) + " " + core.getLiteral("seconds"));
    		core.addToLog(size + " " + core.getLiteral("Order(s) sync'd in") + " " + decimalFormat.format((double)syncTime / 1000.0) + " " + core.getLiteral("seconds"));
    	}
		}
	  
	  // Cleared when the order pass ends; SyncThread.run also clears it right after this method
	  // returns.
	  isSyncing = false;
  }

	public void syncData() {
		// When the core reports host sync as inactive, nothing is started.
		if (!core.hostSyncActive())
			return;

		// Each call creates a new thread. The only thing stopping two passes from overlapping is
		// the isSyncing check at the top of run.
		Thread syncThread = new SyncThread(10000);
		syncThread.start();
	}
	
	// Carries out one full sync pass on its own thread. Control data is fetched once into
	// syncControlData, and syncTable and getLastChanged consult it for every table in that pass.
	class SyncThread extends Thread {
		
		/**
		 * Used when the constructor receives zero or a negative value; a positive value replaces
		 * it.
		 */
		int threadSleep = 5000;
		/**
		 * Maps a table name to a Vector whose element 0 is a Boolean sync-required flag and
		 * element 1 is the table's last-changed Timestamp.
		 */
		Hashtable syncControlData = null;
		
		public SyncThread(int sleep) {
			if (sleep > 0) {
				threadSleep = sleep;
			}
		}
		public void run() {
			
			// isSyncing is raised here, in one step with the check, and cleared again right after
			// syncOrders returns. It therefore holds off a second pass only while orders are sent.
			boolean start = false;
			synchronized (HostDataAccess.this) {
				if (!isSyncing) {
					isSyncing = true;
					start = true;
				}
			}
			// A thread that finds isSyncing already raised ends here without sending anything.
			if (start) {
			  core.input("Sync Started " + new Date().toString());
			  
				try {
					// Orders go first, before control data is read, so every table check below
					// runs only after the order pass has finished.
					syncOrders();
					
					isSyncing = false;
					syncControlData = core.getHostSyncControlData();
					// A null or empty control table skips everything below, including company info
					// and images, which are otherwise sent unconditionally.
					if (syncControlData != null && !syncControlData.isEmpty()) {
            
            // Company info is sent on every pass that has control data, without consulting a table
            // flag.
            syncCompanyInfo();
            // The || chain short-circuits. Once one table reports a sync is needed, the tables
            // after it are neither checked nor flagged through updateHostSyncStatus in this pass;
            // syncCloudItems then sends all of them together anyway.
            if (syncTable("apinms") || syncTable("FlexGroups") || syncTable("FlexGroupDetail") || syncTable("UnitOfMeasure") || syncTable("FollowOnItems") ||
                    syncTable("NoPartialQuantityItems") || syncTable("ItemGroups") || syncTable("SalePrice")) {
              // syncCloudItems starts worker threads and returns at once, so the tables below are
              // sent while item segments may still be in flight.
              syncCloudItems();
            }
            
            if (syncTable("Customers")) {
              syncCustomers();
            }
            if (core.hasAccuShift()) {
            	if (syncTable("Employees")) {
	            	// getLastChanged is read after syncTable has already flagged the table. It
	            	// returns the stored last-changed time, which becomes the start of the
	            	// employee window and may be null.
	            	Timestamp lastChanged = getLastChanged("Employees");
	            	syncEmployees(lastChanged);
            	}
            }
            if (syncTable("apusrgrp")) {
              syncUserGroups();
            }
            
            if (syncTable("apuser")) {
              syncUsers();
            }
            
            if (syncTable("aptxcode")) {
              syncTaxCodes();
            }
            
            if (syncTable("aptxauth")) {
              syncTaxAuthorities();
            }
            
            if (syncTable("aptndcd")) {
              syncTenderCodes();
            }
            
            if (syncTable("aptill")) {
              syncTills();
            }
            
            if (syncTable("apcskeys")) {
              syncMenuKeys();
            }
            
            if (syncTable("ChoiceKeys")) {
              syncChoiceKeys();
            }
            
            if (syncTable("Vendors")) {
              syncVendors();
            }
            
            if (syncTable("VatCode")) {
              syncVatCodes();
            }
     
            if (syncTable("AdjustmentSessions")) {
              syncAdjustmentSessions();
            }
     
            if (syncTable("ReceivingSessions")) {
              syncReceivingSessions();
            }
     
            if (syncTable("PriceChangeSessions")) {
              syncPriceChangeSessions();
            }
     
            if (syncTable("ApAltTax")) {
              syncAlternateTaxes();
            }
     
            if (syncTable("CompReasons")) {
              syncCompReasons();
            }
     
            if (syncTable("FoodStampTypes")) {
              syncFoodStampTypes();
            }
     
            if (syncTable("ItemCategories")) {
              syncItemCategories();
            }
     
            if (syncTable("OperatorMessages")) {
              syncOperatorMessages();
            }
     
            if (syncTable("ServerLocations")) {
              syncServerLocations();
            }
     
            // Breaks, like employees and TCcontrol, are checked only when the same core feature
            // check passes.
            if (core.hasAccuShift()) {
	            if (syncTable("Breaks")) {
	              syncBreaks();
	            }
            }
            
            if (syncTable("EConduitTerminals")) {
              syncEConduitTerminals();
            }
            
            if (syncTable("ProductLines")) {
              syncProductLines();
            }
            
            if (syncTable("PriceLevelTimes")) {
              syncPriceLevelTimes();
            }
            
            if (syncTable("RemoteDisplays")) {
              syncRemoteDisplays();
            }
            
            if (syncTable("Resets")) {
              syncResets();
            }
            
            if (syncTable("Tables")) {
              syncTables();
            }
            
            if (syncTable("Terms")) {
              syncTerms();
            }
            
            if (core.hasAccuShift()) {
	            if (syncTable("TCcontrol")) {
	              syncTCControl();
	            }
            }
            
            if (syncTable("DiscountReasons")) {
              syncDiscountReasons();
            }
            
            if (syncTable("QualifyingQtyTypes")) {
              syncQualifyingQtyTypes();
            }
            
            if (syncTable("POSStations")) {
              syncPOSStations();
            }
            
            if (syncTable("CourseNames")) {
              syncCourseNames();
            }
            
            if (syncTable("ItemAttributes")) {
              syncItemAttributes();
            }
            
            if (syncTable("Logo")) {
            	syncLogo();
            }
            
            // Images are always considered, and each file decides on its own through
            // syncProductImage whether it needs sending.
            syncImages();
            core.input("Sync Completed " + new Date().toString());
					}
				}
				catch(Exception e) {
					// After a failure, isSyncing is reset so the next syncData call can start a
					// pass. Tables not yet reached in this pass are skipped.
					isSyncing = false;
					core.raiseException(e);
				}
			}
		}
		
		/**
		 * Decides whether a table needs syncing. A null last-changed time forces a sync no matter
		 * what the stored flag says. Example: [false, null] returns true, [false, ts] returns
		 * false, [true, ts] returns true. Only the true case calls the core's three-argument
		 * updateHostSyncStatus, and that call happens before the table's data is sent.
		 */
		private boolean syncTable(String tableName) {
			
			if (syncControlData == null) {
				System.out.println("Sync Control is Null");
				return false;
			}
			
			core.input(new Date().toString() + " Checking Sync Control Status for Table: " + tableName);
			System.out.println("Checking Sync Control Table Name: " + tableName);
			Vector statuses = (Vector) syncControlData.get(tableName);
			// Element 0 is unboxed from a Boolean, and element 1 is the last time the table
			// changed.
			boolean syncRequired = (Boolean) statuses.get(0);
			Timestamp lastChanged = (Timestamp) statuses.get(1);
			if (lastChanged == null) {
				syncRequired = true;
			}
			
			if (!syncRequired) {
				core.input(new Date().toString() + " Sync Control Status for Table: " + tableName + " Sync not Required");
				return syncRequired;
			}
			
			core.input(new Date().toString() + " Sync Control Status for Table: " + tableName + " Sync is Required");
			core.updateHostSyncStatus(tableName, syncRequired, true);
			return syncRequired;
		}
		
		/**
		 * Returns element 1 of the table's status vector without the forcing rule used by
		 * syncTable. It is null when the table has no recorded change time.
		 */
		private Timestamp getLastChanged(String tableName) {
			
			if (syncControlData == null) {
				System.out.println("Sync Control is Null");
				return null;
			}
			
			System.out.println("Checking Sync Control Table Name: " + tableName);
			Vector statuses = (Vector) syncControlData.get(tableName);
			return (Timestamp) statuses.get(1);
		}
	}
	
	// Collects the items returned for the last cloud sync time and sends them in segments of 501
	// items, one worker thread per segment. While walking the items it also gathers follow-ons,
	// units of measure, group rows and sale prices into single payloads, and those go out on their
	// own threads. completeThread collects the replies for the side payloads, and
	// checkCompleteThread marks apinms once every item segment reports success. The method itself
	// returns without waiting for any of these threads.
	public void syncCloudItems() {
		POSDataContainer allItems;
		Item item;
		int i, k;
		StringBuilder sb;
		StringBuilder fg;
		StringBuilder uom;
		StringBuilder groups;
		StringBuilder sp;
		StringBuilder flexGroups;
		StringBuilder flexGroupDetail;
		StringBuilder npq;
		POSDataContainer itemGroup;
		ItemGroup grp;
    Hashtable segmentsStatus;
		
		sb = new StringBuilder();
		fg = new StringBuilder();
		uom = new StringBuilder();
		groups = new StringBuilder();
		sp = new StringBuilder();
		flexGroups = new StringBuilder();
		flexGroupDetail = new StringBuilder();
		npq = new StringBuilder();
		segmentsStatus = new Hashtable();
		int segment = 1;
		
	  int numberOfSegments = 0;
		// A segment is sent once processed reaches this value, and the item that triggers the send
		// is part of that segment, so each full segment holds 501 items.
		final int itemsPerSegment = 500;
		final Timestamp lastCloudSyncTime = core.getLastCloudSyncTime();

		allItems = core.getItemsSync(lastCloudSyncTime);
		if (allItems != null && allItems.size() > 0) {
			int size = allItems.size();
			if (size > itemsPerSegment) {
				// This gives ceil(size / 501). For example, 1200 items give (1200 + 500) / 501 = 3
				// segments, holding items 0-500, 501-1001 and 1002-1199. 1002 items give 1502 /
				// 501 = 2 segments.
				numberOfSegments = (size + itemsPerSegment) / (itemsPerSegment + 1);
			}
			else {
				numberOfSegments = 1;
			}
			int processed = 0;
			
			for(i=0; i < size; i++) {
				item = (Item) allItems.get(i);
				// Only the item XML goes into the per-segment buffer. The follow-on, unit, group
				// and sale-price builders keep growing across all items and are sent once after
				// the loop.
				sb.append(item.toXml());
				if (item.followOns != null)
					fg.append(item.followOns.toXml());
				// The UOM text must split into exactly two parts on " - ". For example, "12 - EA"
				// gives quantity 12.0 and stocking item "EA". Any other shape produces no record,
				// while a non-numeric first part still sends the record with quantity left at its
				// default.
				if (!item.UOM.isEmpty()) {
					String[] parts = item.UOM.split(" - ");
					if (parts.length == 2) {
						UnitOfMeasure unitOfMeasure = new UnitOfMeasure();
						unitOfMeasure.code = item.code;
						try {
							if (parts[0] != null && !parts[0].isEmpty()) {
								unitOfMeasure.quantity = Double.parseDouble(parts[0]);
							}
						}
						catch (Exception ex) {}
						try {
							if (parts[1] != null && !parts[1].isEmpty()) {
								unitOfMeasure.stockingItem = parts[1];
							}
						}
						catch (Exception ex) {}
						uom.append(unitOfMeasure.toXml());
					}
				}
				// Group rows are added only for group or bundle items that have detail items. The
				// rows come from core.getItemGroup, not from item.detailItems itself.
				if (item.isGroup || item.isBundle) {
					if (item.detailItems != null && item.detailItems.size() > 0) {
						itemGroup = core.getItemGroup(item.code);
						if (itemGroup != null && itemGroup.size() > 0) {
							int num = itemGroup.size();
							for(k=0; k < num; k++) {
								grp = (ItemGroup) itemGroup.get(k);
								groups.append(grp.toXml());
							}
						}
					}
				}
				if (item.salePrices != null && item.salePrices.size() > 0) {
					int num = item.salePrices.size();
					for(k=0; k < num; k ++) {
						sp.append(((SalePrice)item.salePrices.get(k)).toXml());
					}
				}

				// Because processed grows only when no segment is sent, this test is true when
				// processed has reached 500 or the item is the last one. With 1200 items it fires
				// at indexes 500, 1001 and 1199.
				if ((numberOfSegments > 1 && processed >= itemsPerSegment) || (processed >= itemsPerSegment || i == size - 1)) {
					// Copies for the worker thread are taken here, before sb is replaced, so each
					// thread sends exactly the items of its own segment.
					final int syncSegment = segment;
					final String sendItemsXml = sb.toString();

					Runnable syncItemsThread = new Runnable() {
						public void run() {

			        String segmentXml = "<ItemsSegment>" + syncSegment + "</ItemsSegment>";
			        final String itemsXml = "<Items>" + sendItemsXml + "</Items>";
							
							core.sendToHost("<Request>SyncItems</Request>" + segmentXml + itemsXml);
							// An empty string marks the segment as sent but not yet confirmed, and
							// checkAllItemsSynced treats that as pending.
							segmentsStatus.put(syncSegment, "");
							
							int cnt = 1000;
							boolean waitingForReply = true;

							// keeps polling after a reply until the count runs out
							do {

					      // Each segment polls its own reply key, for example SyncedItems-2, so
					      // segments can be confirmed in any order.
					      String reply = core.getHostReply("SyncedItems-" + syncSegment);

					      if (reply != null && !reply.isEmpty()) {
				          int itemsSegmentReceived = 0;
				          boolean itemsSyncSuccess = false;
				          
				          // The status is stored under the segment number read from the reply
				          // body, not under syncSegment. The stored value is the text "true" or
				          // "false".
				          itemsSegmentReceived = Utility.getIntElement("SyncedItemsSegment", reply);
				          itemsSyncSuccess = Utility.getBooleanElement("SyncedItemsStatus", reply);
				          
				          if (!itemsSyncSuccess) {
				          	core.input(core.getLiteral("Items Sync was Not Successful for Segment " + itemsSegmentReceived));
				          }
				          else {
				          	core.input(core.getLiteral("Items Sync was Successful for Segment " + itemsSegmentReceived));
				            Vector codes = null;
				            codes = Utility.getElementList("ItemCode", reply);
				            // Only on success are the item codes listed in the reply passed to
				            // updateSyncedItemsLastChanged.
				            core.updateSyncedItemsLastChanged(codes);
				          }
				          
				          segmentsStatus.put(itemsSegmentReceived, "" + itemsSyncSuccess);
					      }
					      else {
				          cnt--;
				          if (cnt > 0) {
			          		try {
			          			// Empty polls wait 30 seconds each. With 1000 tries, a segment
			          			// thread can wait about 999 x 30 seconds, roughly 8.3 hours.
			          			Thread.sleep(30000);
			          		} 
			          		catch (Exception e) {}
				          }
				          else {
				          	waitingForReply = false;
				          }
					      }
							}
							while (waitingForReply);	          	
						}
					};
					new Thread(syncItemsThread).start();	          	
						
					// A fresh buffer, the next segment number and a zeroed counter start the next
					// segment.
					sb = new StringBuilder();
					segment++;
					processed = 0;
				}
				else {
					processed++;
				}
			}
			
			
			// fg, uom, groups and sp are complete before these threads start, because the item
			// loop has already finished. Each payload is sent once here, even when empty, and its
			// reply is handled by completeThread.
			Runnable followOnsThread = new Runnable() {
        public void run() {
          final String xml = "<FollowOns>" + fg + "</FollowOns>";
  				core.sendToHost("<Request>SyncFollowOns</Request>" + xml);
        }
			};
			new Thread(followOnsThread).start();				
			
			Runnable uomsThread = new Runnable() {
        public void run() {
          final String xml = "<UOMs>" + uom + "</UOMs>";
  				core.sendToHost("<Request>SyncUOMs</Request>" + xml);
        }
			};
			new Thread(uomsThread).start();				
			
			Runnable groupsThread = new Runnable() {
        public void run() {
          final String xml = "<ItemGroups>" + groups + "</ItemGroups>";
  				core.sendToHost("<Request>SyncItemGroups</Request>" + xml);
        }
			};
			new Thread(groupsThread).start();				
			
			Runnable saleItemsThread = new Runnable() {
        public void run() {
          final String xml = "<SalePricesXml>" + sp + "</SalePricesXml>";
  				core.sendToHost("<Request>SyncSalePrices</Request>" + xml);
        }
			};
			new Thread(saleItemsThread).start();				
			
			Runnable flexGroupThread = new Runnable() {
      	public void run() {
	    		// The flex groups are fetched inside the thread with getAllFlexGroups, not limited
	    		// by the last sync time, and the message is sent even when the list is empty.
	    		POSDataContainer allFlexGroups = core.getAllFlexGroups();
	    		if (allFlexGroups != null && allFlexGroups.size() > 0) {
	    			int num = allFlexGroups.size();
	    			for(int k=0; k<num; k++) {
	    				FlexGroup fls;
	
	    				fls = (FlexGroup) allFlexGroups.get(k);
	    				flexGroups.append(fls.toXml());
	    			}
	    		}
          final String xml = "<FlexGroups>" + flexGroups + "</FlexGroups>";
  				core.sendToHost("<Request>SyncFlexGroups</Request>" + xml);
        }
			};
			new Thread(flexGroupThread).start();				
			
			Runnable groupDetailThread = new Runnable() {
        public void run() {
	    		POSDataContainer allFlexGroupDetails = core.getAllFlexGroupDetail();
	    		// Unlike flex groups, the detail message is sent only when at least one detail row
	    		// exists.
	    		if (allFlexGroupDetails != null && allFlexGroupDetails.size() > 0) {
	    			int num = allFlexGroupDetails.size();
	    			for(int k=0; k<num; k++) {
	    				FlexGroupDetail detail;
	
	    				detail = (FlexGroupDetail) allFlexGroupDetails.get(k);
	    				flexGroupDetail.append(detail.toXml());
	    			}
	
	          final String xml = "<FlexGroupDetails>" + flexGroupDetail + "</FlexGroupDetails>";
	  				core.sendToHost("<Request>SyncFlexGroupDetails</Request>" + xml);
	    		}
        }
			};
			new Thread(groupDetailThread).start();				
			
			// A final alias is needed because the thread's loop declares its own local named npq,
			// which shadows the builder inside run.
			final StringBuilder noPartialQuantity = npq;
			
			Runnable npqThread = new Runnable() {
      	public void run() {
      		// Uses the same lastCloudSyncTime as the item query. Nothing is sent when the query
      		// returns no rows.
      		POSDataContainer noPartialQuantityItemsSync = core.getNoPartialQuantityItemsSync(lastCloudSyncTime);
    			if (noPartialQuantityItemsSync != null && noPartialQuantityItemsSync.size() > 0) {
    				int num = noPartialQuantityItemsSync.size();
    				for(int k=0; k<num; k++) {
    					NoPartialQuantity npq;
    	    			
    	    			npq = (NoPartialQuantity) noPartialQuantityItemsSync.get(k);
    	    			noPartialQuantity.append(npq.toXml());
    				}
            final String xml = "<NoPartialQtys>" + noPartialQuantity + "</NoPartialQtys>";
  					core.sendToHost("<Request>SyncNoPartialQtys</Request>" + xml);
    			}
        }
			};
			new Thread(npqThread).start();				
				
		}
		
    // Starts even when there were no items and none of the side payloads was sent. Each pass
    // checks seven reply keys and marks the matching table on success. The countdown and
    // one-second sleep sit only in the else branch of the NoPartialQtys check, so that reply alone
    // controls when the loop ends, and a pass in which it is present loops again at once.
    Runnable completeThread = new Runnable() {
      public void run() {
        int cnt = 1000;
        boolean waitingForReply = true;                            
        do {
          String reply = core.getHostReply("SyncedFollowOnItems");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedFollowOnItems", reply);
            if (success) {
              // The table marked after a reply is the local control name, which differs from the
              // reply key; for example, SyncedUnitOfMeasures marks UnitOfMeasure.
              core.updateHostSyncStatus("FollowOnItems");
            }
            else {
              core.input(core.getLiteral("FollowOnItems Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedUnitOfMeasures");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedUnitOfMeasures", reply);
            if (success) {
              core.updateHostSyncStatus("UnitOfMeasure");
            }
            else {
              core.input(core.getLiteral("UnitOfMeasures Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedItemGroups");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedItemGroups", reply);
            if (success) {
              core.updateHostSyncStatus("ItemGroups");
            }
            else {
              core.input(core.getLiteral("ItemGroups Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedSalePrices");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedSalePrices", reply);
            if (success) {
              core.updateHostSyncStatus("SalePrice");
            }
            else {
              core.input(core.getLiteral("SalePrices Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedFlexGroups");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedFlexGroups", reply);
            if (success) {
              core.updateHostSyncStatus("FlexGroups");
            }
            else {
              core.input(core.getLiteral("FlexGroups Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedFlexGroupDetails");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedFlexGroupDetails", reply);
            if (success) {
              core.updateHostSyncStatus("FlexGroupDetail");
            }
            else {
              core.input(core.getLiteral("FlexGroupDetails Sync was Not Completed Successfully"));
            }
          }
          
          reply = core.getHostReply("SyncedNoPartialQtys");

          if (reply != null && !reply.isEmpty()) {    
            boolean success = Utility.getBooleanElement("SyncedNoPartialQtys", reply);
            if (success) {
              core.updateHostSyncStatus("NoPartialQuantityItems");
            }
            else {
              core.input(core.getLiteral("NoPartialQtys Sync was Not Completed Successfully"));
            }
          }
          else {
            cnt--;
            if (cnt > 0) {
              try {
                Thread.sleep(1000);
              } 
              catch (Exception e) {}
            }
            else {
              waitingForReply = false;
            }
          }
        }
        while (waitingForReply);               
      }
    };
    
    new Thread(completeThread).start();       
    
    // A final copy is needed so the thread can read it. It is 0 when there were no items.
    final int ct = numberOfSegments;
    
	  // Every five seconds this thread asks checkAllItemsSynced whether all segments have reported
	  // success, for at most about 999 waits, roughly 83 minutes. On success it marks apinms and
	  // ends. On timeout it returns without marking, so the item table stays flagged. With zero
	  // segments it succeeds on the first check.
	  Thread checkCompleteThread = new Thread(new Runnable() {
      public void run() {
        boolean syncCompleted = false;
        
        int num = 1000; 
        do {
          syncCompleted = checkAllItemsSynced(ct, segmentsStatus);
          if (syncCompleted) {
            core.updateHostSyncStatus("apinms");
          }
          else {
            num--;
            if (num > 0) {
              try {
                Thread.sleep(5000);
              }
              catch (Exception e) {}
            }
            else {
              return;
            }
          }
        } while (!syncCompleted);
      }
    });
    
    checkCompleteThread.start();
	}
	
	// Returns true only if segments 1 to numberOfSegments all hold a status other than null, empty
	// or "false". For example, with 3 segments and {1:"true", 2:"", 3:"true"} it stops at segment
	// 2 and returns false. With 0 segments the loop does not run and the result is true.
	public boolean checkAllItemsSynced(int numberOfSegments, Hashtable segmentsStatus) {
		boolean synced = true;
		for(int i=1; i <= numberOfSegments; i++) {
			// The int key is autoboxed to Integer, matching how the segment threads store their
			// status.
			String status = (String)segmentsStatus.get(i);
			if (status == null || status.isEmpty() || status.compareToIgnoreCase("false") == 0) {
				synced = false;
				break;
			}
			// These progress messages go to output, which discards them.
			output(core.getLiteral("Items Sync Completed Successfully for Segment ") + i);
		}
		if (!synced) {
			System.out.println("Items Sync not Yet Completed");
		}
		return synced;
	}
	
	// Gathers the company, pricing, receipt print, gratuity, bar code and backup setups, plus the
	// core's central info, into one CompanyInfo message. It then waits for the host to confirm.
	// Any setup the core returns as null is simply left out.
	public void syncCompanyInfo() {
		CompanySetupInfo companySetup;
		PricingSetup pricingSetup;
		ReceiptPrintSetup printSetup;
		GratuitySetup gratuitySetup;
		BarCodeInfo barCodeInfo;
		BackupInfo backupInfo;
		String xml;
		String timeZone = "";

		StringBuilder sb = new StringBuilder();

	  timeZone = TimeZone.getDefault().getID();
		companySetup = core.getCompanySetup();
		pricingSetup = core.getPricingSetup();
		printSetup = core.getReceiptPrintSetup();
		gratuitySetup = core.getGratuitySetup();
		barCodeInfo = core.getBarCodeSetup();
		backupInfo = core.getBackupInfo();
		String centralInfo = core.getCentralInfo();
		
    // The SMS authorization fields and phone are blanked, and the time zone is set, on the object
    // returned by the core before it is serialized, so those SMS values are not included in the
    // message.
    if (companySetup != null) {
      companySetup.smsAuth1 = "";
      companySetup.smsAuth2 = "";
      companySetup.smsAuth3 = "";
      companySetup.smsPhone = "";
      companySetup.timeZone = timeZone;
    }
		
		if (centralInfo != null) {
			// Central info is already XML text from the core and goes first, ahead of the
			// serialized setup objects.
			sb.append(centralInfo);
		}
		if (companySetup != null) {
			sb.append(companySetup.toXml());
		}
		if (pricingSetup != null) {
			sb.append(pricingSetup.toXml());
		}
		if (printSetup != null) {
			sb.append(printSetup.toXml());
		}
		if (gratuitySetup != null) {
			sb.append(gratuitySetup.toXml());
		}
		if (barCodeInfo != null) {
			sb.append(barCodeInfo.toXml());
		}
		if (backupInfo != null) {
			sb.append(backupInfo.toXml());
		}

		xml = "<CompanyInfo>" + sb.toString() + "</CompanyInfo>";
			
		core.sendToHost("<Request>SyncCompanyInfo</Request>" + xml);
		
		// This wait pattern recurs in the sync methods below: 100 polls one second apart give at
		// most about 99 seconds. The first non-empty reply ends the wait whether it reports
		// success or not. A timeout leaves the table unmarked and prints nothing.
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedCompanyInfo");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedCompanyInfo", reply);
				if (success) {
					// A confirmed company sync marks two control entries, apcscent and Control.
					core.updateHostSyncStatus("apcscent");
					core.updateHostSyncStatus("Control");
				}
				else {
					core.input(core.getLiteral("Company Info Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends every customer returned by core.getCustomers, encrypting each customer's non-empty
	// extended data before it is serialized.
	public void syncCustomers() {
		POSDataContainer allCustomers;
		Customer customer;
		String xml;

		StringBuilder sb = new StringBuilder();

		allCustomers = core.getCustomers();
		
		if (allCustomers != null && allCustomers.size() > 0) {
			int size = allCustomers.size();
			for(int i=0; i<size; i++) {
				customer = (Customer) allCustomers.get(i);
				if (customer.extendedData != null && !customer.extendedData.isEmpty()) {
					try {
						// The key bytes from getEncodedKey2 are decoded as UTF-8 text and passed
						// to core.encrypt with the extended data. The resulting bytes are
						// Base64-encoded with the DEFAULT flag, whose output can contain line
						// breaks, unlike the NO_WRAP images.
						String keyToUse = new String(core.getEncodedKey2(),"UTF-8");
						byte[] b = core.encrypt(keyToUse, customer.extendedData);
						customer.extendedData = new String(Base64.encodeToString(b, Base64.DEFAULT));
					} 
					catch (Exception e) {}
				}
				sb.append(customer.toXml());
			}
		}

		xml = "<Customers>" + sb + "</Customers>";
			
		core.sendToHost("<Request>SyncCustomers</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedCustomers");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedCustomers", reply);
				if (success) {
					core.updateHostSyncStatus("Customers");
				}
				else {
					core.input(core.getLiteral("Customers Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends each employee's period detail for the window from lastChanged up to the moment the
	// method starts, then waits for the Employees confirmation.
	public void syncEmployees(Timestamp lastChanged) {
		Date end = new Date();
		Timestamp endDate = new Timestamp(end.getTime());

		if (lastChanged == null) {
			// With no recorded change time, the window starts at a fixed early point. The
			// deprecated constructor counts the year from 1900 and the month from zero.
			lastChanged = new Timestamp(103, 0, 1, 0, 0, 0, 0);
		}
		
		StringBuilder sb = new StringBuilder();

		ArrayList allEmployees = core.getEmployees();
		if (allEmployees != null && allEmployees.size() > 0) {
			int size = allEmployees.size();
			for(int i=0; i<size; i++) {
				Employee employee = (Employee) allEmployees.get(i);
				// endDate is fixed once at the top, so every employee is reported for the same
				// window.
				sb.append(core.getEmployeePeriodDetailFromTimeRange(employee, lastChanged, endDate).toXml());
			}
		}

		String xml = "<Employees>" + sb + "</Employees>";
			
		core.sendToHost("<Request>SyncEmployees</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedEmployees");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedEmployees", reply);
				if (success) {
					core.updateHostSyncStatus("Employees");
				}
				else {
					core.input(core.getLiteral("Employees Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all user groups and, when the host confirms, marks the apusrgrp table.
	public void syncUserGroups() {
		POSDataContainer allUserGroups;
		
		StringBuilder sb = new StringBuilder();

		allUserGroups = core.getUserGroups();
		if (allUserGroups != null && allUserGroups.size() > 0) {
			UserGroupInfo groupInfo;
			int size = allUserGroups.size();
			for(int i=0; i<size; i++) {
				groupInfo = (UserGroupInfo) allUserGroups.get(i);
				sb.append(groupInfo.toXml());
			}
		}

		String xml = "<UserGroups>" + sb + "</UserGroups>";
			
		core.sendToHost("<Request>SyncUserGroups</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedUserGroups");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedUserGroups", reply);
				if (success) {
					core.updateHostSyncStatus("apusrgrp");
				}
				else {
					core.input(core.getLiteral("User Groups Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the core's user list and marks apuser when the host confirms.
	public void syncUsers() {
		POSDataContainer allUsers;
		
		StringBuilder sb = new StringBuilder();

		allUsers = core.getUserList();
		if (allUsers != null && allUsers.size() > 0) {
			User user;
			int size = allUsers.size();
			for(int i=0; i<size; i++) {
				user = (User) allUsers.get(i);
				sb.append(user.toXml());
			}
		}

		String xml = "<Users>" + sb + "</Users>";
			
		core.sendToHost("<Request>SyncUsers</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedUsers");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedUsers", reply);
				if (success) {
					core.updateHostSyncStatus("apuser");
				}
				else {
					core.input(core.getLiteral("Users Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all tax codes and, on confirmation, marks aptxcode.
	public void syncTaxCodes() {
		POSDataContainer allTaxCodes;
		
		StringBuilder sb = new StringBuilder();

		allTaxCodes = core.getTaxCodes();
		if (allTaxCodes != null && allTaxCodes.size() > 0) {
			TaxCode taxCode;
			int size = allTaxCodes.size();
			for(int i=0; i<size; i++) {
				taxCode = (TaxCode) allTaxCodes.get(i);
				sb.append(taxCode.toXml());
			}
		}

		String xml = "<TaxCodes>" + sb + "</TaxCodes>";
			
		core.sendToHost("<Request>SyncTaxCodes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTaxCodes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTaxCodes", reply);
				if (success) {
					core.updateHostSyncStatus("aptxcode");
				}
				else {
					core.input(core.getLiteral("Tax Codes Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Serializes the tax authorities from getTaxAuthoritiesList and waits for
	// SyncedTaxAuthorities.
	public void syncTaxAuthorities() {
		POSDataContainer allTaxAuthorities;
		
		StringBuilder sb = new StringBuilder();

		allTaxAuthorities = core.getTaxAuthoritiesList();
		if (allTaxAuthorities != null && allTaxAuthorities.size() > 0) {
			TaxAuthority taxAuthority;
			int size = allTaxAuthorities.size();
			for(int i=0; i<size; i++) {
				taxAuthority = (TaxAuthority) allTaxAuthorities.get(i);
				sb.append(taxAuthority.toXml());
			}
		}
		
		sb.append("<Request>SyncTaxAuthorities</Request>");
        

		String xml = "<TaxAuthorities>" + sb + "</TaxAuthorities>";
			
		core.sendToHost("" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTaxAuthorities");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTaxAuthorities", reply);
				if (success) {
					// Success marks aptxauth.
					core.updateHostSyncStatus("aptxauth");
				}
				else {
					core.input(core.getLiteral("Tax Authorities Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the tender code list and marks aptndcd when the host confirms.
	public void syncTenderCodes() {
		POSDataContainer allTenderCodes;
		
		StringBuilder sb = new StringBuilder();

		allTenderCodes = core.getTenderCodesList();
		if (allTenderCodes != null && allTenderCodes.size() > 0) {
			TenderCode tenderCode;
			int size = allTenderCodes.size();
			for(int i=0; i<size; i++) {
				tenderCode = (TenderCode) allTenderCodes.get(i);
				sb.append(tenderCode.toXml());
			}
		}

		String xml = "<TenderCodes>" + sb + "</TenderCodes>";
			
		core.sendToHost("<Request>SyncTenderCodes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTenderCodes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTenderCodes", reply);
				if (success) {
					core.updateHostSyncStatus("aptndcd");
				}
				else {
					core.input(core.getLiteral("Tender Codes Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all tills and marks aptill on a confirmed reply.
	public void syncTills() {
		POSDataContainer allTills;
		
		StringBuilder sb = new StringBuilder();

		allTills = core.getTillsList();
		if (allTills != null && allTills.size() > 0) {
			Till till;
			int size = allTills.size();
			for(int i=0; i<size; i++) {
				till = (Till) allTills.get(i);
				sb.append(till.toXml());
			}
		}

		String xml = "<Tills>" + sb + "</Tills>";
			
		core.sendToHost("<Request>SyncTills</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTills");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTills", reply);
				if (success) {
					core.updateHostSyncStatus("aptill");
				}
				else {
					core.input(core.getLiteral("Tills Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the menu key list; a confirmed reply marks apcskeys.
	public void syncMenuKeys() {
		POSDataContainer allMenuKeys;
		
		StringBuilder sb = new StringBuilder();

		allMenuKeys = core.getMenuKeysList();
		if (allMenuKeys != null && allMenuKeys.size() > 0) {
			MenuKey menuKey;
			int size = allMenuKeys.size();
			for(int i=0; i<size; i++) {
				menuKey = (MenuKey) allMenuKeys.get(i);
				sb.append(menuKey.toXml());
			}
		}

		String xml = "<MenuKeys>" + sb + "</MenuKeys>";
			
		core.sendToHost("<Request>SyncMenuKeys</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedMenuKeys");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedMenuKeys", reply);
				if (success) {
					core.updateHostSyncStatus("apcskeys");
				}
				else {
					core.input(core.getLiteral("Menu Keys Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the choice groups and marks ChoiceKeys on confirmation.
	public void syncChoiceKeys() {
		POSDataContainer allChoiceKeys;
		
		StringBuilder sb = new StringBuilder();

		// getChoicesSync is called with null rather than a time.
		allChoiceKeys = core.getChoicesSync(null);
		if (allChoiceKeys != null && allChoiceKeys.size() > 0) {
			ChoiceGroup choiceGroup;
			int size = allChoiceKeys.size();
			for(int i=0; i<size; i++) {
				choiceGroup = (ChoiceGroup) allChoiceKeys.get(i);
				sb.append(choiceGroup.toXml());
			}
		}

		String xml = "<ChoiceGroups>" + sb + "</ChoiceGroups>";
			
		core.sendToHost("<Request>SyncChoiceKeys</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedChoiceKeys");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedChoiceKeys", reply);
				if (success) {
					core.updateHostSyncStatus("ChoiceKeys");
				}
				else {
					core.input(core.getLiteral("Choice Keys Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all vendors and marks the Vendors table when the host confirms.
	public void syncVendors() {
		POSDataContainer allVendors;
		
		StringBuilder sb = new StringBuilder();

		allVendors = core.getAllVendors();
		if (allVendors != null && allVendors.size() > 0) {
			Vendor vendor;
			int size = allVendors.size();
			for(int i=0; i<size; i++) {
				vendor = (Vendor) allVendors.get(i);
				sb.append(vendor.toXml());
			}
		}

		String xml = "<Vendors>" + sb + "</Vendors>";
			
		core.sendToHost("<Request>SyncVendors</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedVendors");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedVendors", reply);
				if (success) {
					core.updateHostSyncStatus("Vendors");
				}
				else {
					core.input(core.getLiteral("Vendors Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the VAT records and marks VatCode on a confirmed reply.
	public void syncVatCodes() {
		POSDataContainer allVatCodes;
		
		StringBuilder sb = new StringBuilder();

		allVatCodes = core.getVatRecords();
		if (allVatCodes != null && allVatCodes.size() > 0) {
			ValueAddedTax vatCode;
			int size = allVatCodes.size();
			for(int i=0; i<size; i++) {
				vatCode = (ValueAddedTax) allVatCodes.get(i);
				sb.append(vatCode.toXml());
			}
		}

		String xml = "<VatCodes>" + sb + "</VatCodes>";
			
		core.sendToHost("<Request>SyncVatCodes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedVatCodes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedVatCodes", reply);
				if (success) {
					core.updateHostSyncStatus("VatCode");
				}
				else {
					core.input(core.getLiteral("VatCodes Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}

	// Sends the adjustment sessions. A confirmed reply marks two control entries,
	// AdjustmentSessions and InventoryCounts.
	public void syncAdjustmentSessions() {
		POSDataContainer allAdjustmentSessions;
		AdjustmentSession adjustmentSession;
		StringBuilder sb = new StringBuilder();

		allAdjustmentSessions = core.getAdjustmentSessions();
		int size = 0;
		if (allAdjustmentSessions != null && allAdjustmentSessions.size() > 0) {
			size = allAdjustmentSessions.size();
			for(int i=0; i<size; i++) {
				adjustmentSession = (AdjustmentSession) allAdjustmentSessions.get(i);
				sb.append(adjustmentSession.toXml());
			}
		}

		String xml = "<AdjustmentSessions>" + sb + "</AdjustmentSessions>";
			
		core.sendToHost("<Request>SyncAdjustmentSessions</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedAdjustmentSessions");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedAdjustmentSessions", reply);
				if (success) {
					core.updateHostSyncStatus("AdjustmentSessions");
					core.updateHostSyncStatus("InventoryCounts");
				}
				else {
					core.input(core.getLiteral("Adjustment Sessions was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}

	// Sends the receiving sessions. A confirmed reply marks ReceivingSessions and ReceivingCounts.
	public void syncReceivingSessions() {
		POSDataContainer allReceivingSessions;
		ReceivingSession receivingSession;
		
		StringBuilder sb = new StringBuilder();

		allReceivingSessions = core.getReceivingSessions();
		int size = 0;
		if (allReceivingSessions != null && allReceivingSessions.size() > 0) {
			size = allReceivingSessions.size();
			for(int i=0; i<size; i++) {
				receivingSession = (ReceivingSession) allReceivingSessions.get(i);
				sb.append(receivingSession.toXml());
			}
		}

		String xml = "<ReceivingSessions>" + sb + "</ReceivingSessions>";
			
		core.sendToHost("<Request>SyncReceivingSessions</Request>" + xml);
		
		
		// This wait allows 1000 polls, up to about 999 seconds, ten times the usual limit.
		int cnt = 1000;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedReceivingSessions");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedReceivingSessions", reply);
				if (success) {
					core.updateHostSyncStatus("ReceivingSessions");
					core.updateHostSyncStatus("ReceivingCounts");
				}
				else {
					core.input(core.getLiteral("Receiving Sessions was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}

	// Sends the price change sessions. A confirmed reply marks PriceChangeSessions and
	// PriceChanges.
	public void syncPriceChangeSessions() {
		POSDataContainer allPriceChangeSessions;
		PriceChangeSession priceChangeSession;
	
		StringBuilder sb = new StringBuilder();

		allPriceChangeSessions = core.getPriceChangeSessions();
		int size = 0;
		if (allPriceChangeSessions != null && allPriceChangeSessions.size() > 0) {
			size = allPriceChangeSessions.size();
			for(int i=0; i<size; i++) {
				priceChangeSession = (PriceChangeSession) allPriceChangeSessions.get(i);
				sb.append(priceChangeSession.toXml());
			}
		}

		String xml = "<PriceChangeSessions>" + sb + "</PriceChangeSessions>";
			
		core.sendToHost("<Request>SyncPriceChangeSessions</Request>" + xml);
		
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedPriceChangeSessions");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedPriceChangeSessions", reply);
				if (success) {
					core.updateHostSyncStatus("PriceChangeSessions");
					core.updateHostSyncStatus("PriceChanges");
				}
				else {
					core.input(core.getLiteral("Price Change Sessions was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}

	// Sends the alternate taxes and marks ApAltTax on confirmation.
	public void syncAlternateTaxes() {
		POSDataContainer allAlternateTaxes;
		AlternateTax alternateTax;
		StringBuilder sb = new StringBuilder();

		allAlternateTaxes = core.getAlternateTaxesList();
		int size = 0;
		if (allAlternateTaxes != null && allAlternateTaxes.size() > 0) {
			size = allAlternateTaxes.size();
			for(int i=0; i<size; i++) {
				alternateTax = (AlternateTax) allAlternateTaxes.get(i);
				sb.append(alternateTax.toXml());
			}
		}

		String xml = "<AlternateTaxes>" + sb + "</AlternateTaxes>";
			
		core.sendToHost("<Request>SyncAlternateTaxes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedAlternateTaxes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedAlternateTaxes", reply);
				if (success) {
					core.updateHostSyncStatus("ApAltTax");
				}
				else {
					core.input(core.getLiteral("Alternate Taxes was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Comp reasons are plain strings, each wrapped in its own CompReason element; a confirmed
	// reply marks CompReasons.
	public void syncCompReasons() {
		POSDataContainer compReasons;
		String reason;
		StringBuilder sb = new StringBuilder();

		compReasons = core.getCompReasons();
		int size = 0;
		if (compReasons != null && compReasons.size() > 0) {
			size = compReasons.size();
			for(int i=0; i<size; i++) {
				reason = (String) compReasons.get(i);
				sb.append("<CompReason>" + reason + "</CompReason>");
			}
		}

		String xml = "<CompReasons>" + sb + "</CompReasons>";
			
		core.sendToHost("<Request>SyncCompReasons</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedCompReasons");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedCompReasons", reply);
				if (success) {
					core.updateHostSyncStatus("CompReasons");
				}
				else {
					core.input(core.getLiteral("Comp Reasons was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Food stamp types are plain strings, each wrapped in a FoodStampType element; a confirmed
	// reply marks FoodStampTypes.
	public void syncFoodStampTypes() {
		POSDataContainer foodstampTypes;
		String type;
		StringBuilder sb = new StringBuilder();

		foodstampTypes = core.getFoodStampTypes();
		int size = 0;
		if (foodstampTypes != null && foodstampTypes.size() > 0) {
			size = foodstampTypes.size();
			for(int i=0; i<size; i++) {
				type = (String) foodstampTypes.get(i);
				sb.append("<FoodStampType>" + type + "</FoodStampType>");
			}
		}

		String xml = "<FoodStampTypes>" + sb + "</FoodStampTypes>";
			
		core.sendToHost("<Request>SyncFoodStampTypes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedFoodStampTypes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedFoodStampTypes", reply);
				if (success) {
					core.updateHostSyncStatus("FoodStampTypes");
				}
				else {
					core.input(core.getLiteral("FoodStampTypes was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends every item category and marks ItemCategories when the host confirms.
	public void syncItemCategories() {
		POSDataContainer allItemCategories;
		ItemCategory itemCategory;
		StringBuilder sb = new StringBuilder();

		allItemCategories = core.getAllItemCategories();
		int size = 0;
		if (allItemCategories != null && allItemCategories.size() > 0) {
			size = allItemCategories.size();
			for(int i=0; i<size; i++) {
				itemCategory = (ItemCategory) allItemCategories.get(i);
				sb.append(itemCategory.toXml());
			}
		}

		String xml = "<ItemCategories>" + sb + "</ItemCategories>";
			
		core.sendToHost("<Request>SyncItemCategories</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedItemCategories");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedItemCategories", reply);
				if (success) {
					core.updateHostSyncStatus("ItemCategories");
				}
				else {
					core.input(core.getLiteral("ItemCategories was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Treats each entry from getAllOperatorMessages as an item type name and fetches that type's
	// message text from the core. The pair is sent as an ItemType and Message element.
	public void syncOperatorMessages() {
		POSDataContainer allOperatorMessages;
		String itemCategory;
		StringBuilder sb = new StringBuilder();

		allOperatorMessages = core.getAllOperatorMessages();
		int size = 0;
		if (allOperatorMessages != null && allOperatorMessages.size() > 0) {
			size = allOperatorMessages.size();
			for(int i=0; i<size; i++) {
				itemCategory = (String) allOperatorMessages.get(i);
				sb.append("<OperatorMessage><ItemType>" + itemCategory + "</ItemType><Message>" + core.getOperatorMessage(itemCategory) + "</Message></OperatorMessage>");
			}
		}

		String xml = "<OperatorMessages>" + sb + "</OperatorMessages>";
			
		core.sendToHost("<Request>SyncOperatorMessages</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedOperatorMessages");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedOperatorMessages", reply);
				if (success) {
					core.updateHostSyncStatus("OperatorMessages");
				}
				else {
					core.input(core.getLiteral("OperatorMessages was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the regional server list from getRegionalServers and marks ServerLocations on
	// confirmation.
	public void syncServerLocations() {
		POSDataContainer allServerLocations;
		ServerLocation serverLocation;
		StringBuilder sb = new StringBuilder();

		allServerLocations = core.getRegionalServers();
		int size = 0;
		if (allServerLocations != null && allServerLocations.size() > 0) {
			size = allServerLocations.size();
			for(int i=0; i<size; i++) {
				serverLocation = (ServerLocation) allServerLocations.get(i);
				sb.append(serverLocation.toXml());
			}
		}

		String xml = "<ServerLocations>" + sb + "</ServerLocations>";
			
		core.sendToHost("<Request>SyncServerLocations</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedServerLocations");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedServerLocations", reply);
				if (success) {
					core.updateHostSyncStatus("ServerLocations");
				}
				else {
					core.input(core.getLiteral("ServerLocations was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	public void syncBreaks() {
		// The feature check is repeated here, so a direct call returns without sending when the
		// core reports the feature as absent.
		if (!core.hasAccuShift()) {
			return;
		}

		ArrayList allBreaks;
		BreakInfo breakInfo;
		StringBuilder sb = new StringBuilder();

		allBreaks = core.getBreaks();
		int size = 0;
		if (allBreaks != null && allBreaks.size() > 0) {
			size = allBreaks.size();
			for(int i=0; i<size; i++) {
				breakInfo = (BreakInfo) allBreaks.get(i);
				sb.append(breakInfo.toXml());
			}
		}

		String xml = "<BreakInfos>" + sb + "</BreakInfos>";
			
		core.sendToHost("<Request>SyncBreaks</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedBreaks");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedBreaks", reply);
				if (success) {
					core.updateHostSyncStatus("Breaks");
				}
				else {
					core.input(core.getLiteral("Breaks was Not Completed Successfully"));
				}
				waitingForReply = false;
			}
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the terminal records and marks EConduitTerminals when the host confirms.
	public void syncEConduitTerminals() {
		POSDataContainer allEConduitTerminals;
		EConduitTerminal eConduitTerminal;
		StringBuilder sb = new StringBuilder();

		allEConduitTerminals = core.getEConduitTerminals();
		int size = 0;
		if (allEConduitTerminals != null && allEConduitTerminals.size() > 0) {
			size = allEConduitTerminals.size();
			for(int i=0; i<size; i++) {
				eConduitTerminal = (EConduitTerminal) allEConduitTerminals.get(i);
				sb.append(eConduitTerminal.toXml());
			}
		}

		String xml = "<EConduitTerminals>" + sb + "</EConduitTerminals>";
			
		core.sendToHost("<Request>SyncEConduitTerminals</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedEConduitTerminals");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedEConduitTerminals", reply);
				if (success) {
					core.updateHostSyncStatus("EConduitTerminals");
				}
				else {
					core.input(core.getLiteral("EConduitTerminals was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the price level time records and marks PriceLevelTimes on a confirmed reply.
	public void syncPriceLevelTimes() {
		POSDataContainer allPriceLevelTimes;
		PriceLevelTime priceLevelTime;
		StringBuilder sb = new StringBuilder();

		allPriceLevelTimes = core.getPriceLevelTimes();
		int size = 0;
		if (allPriceLevelTimes != null && allPriceLevelTimes.size() > 0) {
			size = allPriceLevelTimes.size();
			for(int i=0; i<size; i++) {
				priceLevelTime = (PriceLevelTime) allPriceLevelTimes.get(i);
				sb.append(priceLevelTime.toXml());
			}
		}

		String xml = "<PriceLevelTimes>" + sb + "</PriceLevelTimes>";
			
		core.sendToHost("<Request>SyncPriceLevelTimes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedPriceLevelTimes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedPriceLevelTimes", reply);
				if (success) {
					core.updateHostSyncStatus("PriceLevelTimes");
				}
				else {
					core.input(core.getLiteral("PriceLevelTimes was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all product lines and marks ProductLines on confirmation.
	public void syncProductLines() {
		POSDataContainer allProductLines;
		ProductLine productLine;
		StringBuilder sb = new StringBuilder();

		allProductLines = core.getProductLines();
		int size = 0;
		if (allProductLines != null && allProductLines.size() > 0) {
			size = allProductLines.size();
			for(int i=0; i<size; i++) {
				productLine = (ProductLine) allProductLines.get(i);
				sb.append(productLine.toXml());
			}
		}

		String xml = "<ProductLines>" + sb + "</ProductLines>";
			
		core.sendToHost("<Request>SyncProductLines</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedProductLines");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedProductLines", reply);
				if (success) {
					core.updateHostSyncStatus("ProductLines");
				}
				else {
					core.input(core.getLiteral("ProductLines was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the remote display records, waiting up to about 999 seconds. A confirmed reply marks
	// RemoteDisplays and RemoteDisplayItems.
	public void syncRemoteDisplays() {
		POSDataContainer allRemoteDisplays;
		DisplayPrinter displayPrinter;
		StringBuilder sb = new StringBuilder();

		allRemoteDisplays = core.getRemoteDisplays();
		int size = 0;
		if (allRemoteDisplays != null && allRemoteDisplays.size() > 0) {
			size = allRemoteDisplays.size();
			for(int i=0; i<size; i++) {
				displayPrinter = (DisplayPrinter) allRemoteDisplays.get(i);
				sb.append(displayPrinter.toXml());
			}
		}

		String xml = "<RemoteDisplays>" + sb + "</RemoteDisplays>";
			
		core.sendToHost("<Request>SyncRemoteDisplays</Request>" + xml);
		
		int cnt = 1000;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedRemoteDisplays");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedRemoteDisplays", reply);
				if (success) {
					core.updateHostSyncStatus("RemoteDisplays");
					core.updateHostSyncStatus("RemoteDisplayItems");
				}
				else {
					core.input(core.getLiteral("RemoteDisplays was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends the reset records, with the longer 1000-poll wait, and marks Resets when confirmed.
	public void syncResets() {
		POSDataContainer allResets;
		Reset reset;
		StringBuilder sb = new StringBuilder();

		allResets = core.getResets();
		int size = 0;
		if (allResets != null && allResets.size() > 0) {
			size = allResets.size();
			for(int i=0; i<size; i++) {
				reset = (Reset) allResets.get(i);
				sb.append(reset.toXml());
			}
		}

		String xml = "<Resets>" + sb + "</Resets>";
			
		core.sendToHost("<Request>SyncResets</Request>" + xml);
		
		int cnt = 1000;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedResets");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedResets", reply);
				if (success) {
					core.updateHostSyncStatus("Resets");
				}
				else {
					core.input(core.getLiteral("Resets was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Sends all tables from getAllTables and marks Tables on confirmation.
	public void syncTables() {
		POSDataContainer allTables;
		Table table;
		StringBuilder sb = new StringBuilder();

		allTables = core.getAllTables();
		int size = 0;
		if (allTables != null && allTables.size() > 0) {
			size = allTables.size();
			for(int i=0; i<size; i++) {
				table = (Table) allTables.get(i);
				sb.append(table.toXml());
			}
		}

		String xml = "<Tables>" + sb + "</Tables>";
			
		core.sendToHost("<Request>SyncTables</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTables");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTables", reply);
				if (success) {
					core.updateHostSyncStatus("Tables");
				}
				else {
					core.input(core.getLiteral("Tables was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// The payload is XML built entirely by core.getTCControlXml, sent unchanged after the request
	// tag, and it waits up to about 999 seconds.
	public void syncTCControl() {
		if (!core.hasAccuShift()) {
			return;
		}

		String xml;

		xml = core.getTCControlXml();
			
		core.sendToHost("<Request>SyncTCControl</Request>" + xml);
		
		int cnt = 1000;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTCControl");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTCControl", reply);
				if (success) {
					core.updateHostSyncStatus("TCControl");
				}
				else {
					core.input(core.getLiteral("TCControl was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// The request is named SyncTerms but carries customer terms, and the Terms table is marked on
	// a confirmed reply.
	public void syncTerms() {
		POSDataContainer allCustomerTerms;
		CustomerTerm customerTerm;
		StringBuilder sb = new StringBuilder();

		allCustomerTerms = core.getCustomerTerms();
		int size = 0;
		if (allCustomerTerms != null && allCustomerTerms.size() > 0) {
			size = allCustomerTerms.size();
			for(int i=0; i<size; i++) {
				customerTerm = (CustomerTerm) allCustomerTerms.get(i);
				sb.append(customerTerm.toXml());
			}
		}

		String xml = "<CustomerTerms>" + sb + "</CustomerTerms>";
			
		core.sendToHost("<Request>SyncTerms</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedTerms");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedTerms", reply);
				if (success) {
					core.updateHostSyncStatus("Terms");
				}
				else {
					core.input(core.getLiteral("Terms was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Each discount reason string is wrapped in a DiscountReason element; a confirmed reply marks
	// DiscountReasons.
	public void syncDiscountReasons() {
		POSDataContainer allDiscountReasons;
		String discountReason;
		StringBuilder sb = new StringBuilder();

		allDiscountReasons = core.getDiscountReasons();
		int size = 0;
		if (allDiscountReasons != null && allDiscountReasons.size() > 0) {
			size = allDiscountReasons.size();
			for(int i=0; i<size; i++) {
				discountReason = (String) allDiscountReasons.get(i);
				sb.append("<DiscountReason>" + discountReason + "</DiscountReason>");
			}
		}

		String xml = "<DiscountReasons>" + sb + "</DiscountReasons>";
			
		core.sendToHost("<Request>SyncDiscountReasons</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedDiscountReasons");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedDiscountReasons", reply);
				if (success) {
					core.updateHostSyncStatus("DiscountReasons");
				}
				else {
					core.input(core.getLiteral("DiscountReasons Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Each entry is wrapped in an element with the same name as the outer container, so the host
	// receives nested QualifyingQtyTypes elements.
	public void syncQualifyingQtyTypes() {
		POSDataContainer allQualifyingQtyTypes;
		String type;
		StringBuilder sb = new StringBuilder();

		allQualifyingQtyTypes = core.getQualifyingQtyTypes();
		int size = 0;
		if (allQualifyingQtyTypes != null && allQualifyingQtyTypes.size() > 0) {
			size = allQualifyingQtyTypes.size();
			for(int i=0; i<size; i++) {
				type = (String) allQualifyingQtyTypes.get(i);
				sb.append("<QualifyingQtyTypes>" + type + "</QualifyingQtyTypes>");
			}
		}

		String xml = "<QualifyingQtyTypes>" + sb + "</QualifyingQtyTypes>";
			
		core.sendToHost("<Request>SyncQualifyingQtyTypes</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedQualifyingQtyTypes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedQualifyingQtyTypes", reply);
				if (success) {
					core.updateHostSyncStatus("QualifyingQtyTypes");
				}
				else {
					core.input(core.getLiteral("QualifyingQtyTypes Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// The station list arrives from the core as ready-made text and is placed inside POSStations
	// unchanged.
	public void syncPOSStations() {
		String positions = core.getAllPOSStations();
		String xml = "<POSStations>" + positions + "</POSStations>";

		core.sendToHost("<Request>SyncPOSStations</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedPOSStations");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedPOSStations", reply);
				if (success) {
					core.updateHostSyncStatus("POSStations");
				}
				else {
					core.input(core.getLiteral("POSStations Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Turns the core's course number to name table into CourseName elements. Hashtable iteration
	// order is not defined, so course numbers can arrive in any order.
	public void syncCourseNames() {
		Hashtable table;
		StringBuilder sb = new StringBuilder();

		table = core.getCourseNamesHashtable();
		Set<Map.Entry<Integer,String>> set = table.entrySet();
		for (Map.Entry entrySet : set) {
			int courseNumber = (Integer) entrySet.getKey();
			String name = (String) entrySet.getValue();
			
			sb.append("<CourseName><Name>" + name + "</Name>"  + "<CourseNumber>" + courseNumber + "</CourseNumber></CourseName>");
		}

		
		String xml = "<CourseNames>" + sb + "</CourseNames>";
			
		core.sendToHost("<Request>SyncCourseNames</Request>" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedCourseNames");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedCourseNames", reply);
				if (success) {
					core.updateHostSyncStatus("CourseNames");
				}
				else {
					core.input(core.getLiteral("CourseNames Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	public void syncItemAttributes() {
		// The XML of each attribute from the core is placed inside ItemAttributes unchanged.
		POSDataContainer attributeList = core.getItemAttributes();
		String attributes = "";
		for (int i = 0; i < attributeList.size(); i++)
			attributes += ((ItemAttribute) attributeList.get(i)).toXml();
		String xml = "<ItemAttributes>" + attributes + "</ItemAttributes>";

		core.sendToHost("<Request>SyncItemAttributes</Request>" + xml);
		
		// Same 100-poll wait as the other tables; a confirmed reply marks ItemAttributes.
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedItemAttributes");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedItemAttributes", reply);
				if (success) {
					core.updateHostSyncStatus("ItemAttributes");
				}
				else {
					core.input(core.getLiteral("ItemAttributes Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Concatenates the XML of each customer discount into one CustomerDiscounts element and waits
	// for SyncedCustomerDiscounts; success marks CustomerDiscounts.
	public void syncCustomerDiscounts() {
		POSDataContainer discountList = core.getCustomerDiscounts();
		String discounts = "";
		for (int i = 0; i < discountList.size(); i++)
			discounts += ((CustomerDiscountInfo) discountList.get(i)).toXml();
		String xml = "<CustomerDiscounts>" + discounts + "</CustomerDiscounts>";

		core.sendToHost("" + xml);
		
		int cnt = 100;
		boolean waitingForReply = true;                            
		do {
			String reply = core.getHostReply("SyncedCustomerDiscounts");
			
			if (reply != null && !reply.isEmpty()) {    
				boolean success = Utility.getBooleanElement("SyncedCustomerDiscounts", reply);
				if (success) {
					core.updateHostSyncStatus("CustomerDiscounts");
				}
				else {
					core.input(core.getLiteral("CustomerDiscounts Sync was Not Completed Successfully"));
				}
				waitingForReply = false;
			}  
			else {
				cnt--;
				if (cnt > 0) {
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {}
				}
				else {
					waitingForReply = false;
				}
			}
		}
		while (waitingForReply);               
	}
	
	// Reads the logo file from the images folder on external storage, Base64-encodes it on one
	// line and sends it when non-empty.
	public void syncLogo() {
		String logo = "";
		
	  try {
	    File file = new File(Environment.getExternalStorageDirectory() + "/zenverel/images/logo.png");
	    // A file of either of these two exact byte lengths is not sent. A missing file reports
	    // length 0, so it passes this test and is then caught by the exists check.
	    if (file.length() == 15659 || file.length() == 34511) {
	    	return;
	    }
	    
	    // For a missing file, input is null, byteArray stays null and logo stays empty, so nothing
	    // is sent.
	    FileInputStream input = file.exists() ? new FileInputStream(file) : null;

	    byte[] byteArray = null;
	    if (input != null) {
	      byte[] buffer = new byte[4096];
	      ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
	      int n = 0;
	      try {
	        while ((n = input.read(buffer)) != -1) {
	          fileOutputStream.write(buffer, 0, n);
	        }
	      }
	      finally {
	        // The stream is closed in finally so a read error still releases the file before the
	        // exception reaches the outer catch.
	        input.close();
	      }
	      byteArray = fileOutputStream.toByteArray();
	    }

	    // NO_WRAP produces a single-line Base64 string with no line breaks inside the Logo
	    // element.
	    logo = new String(byteArray == null || byteArray.length == 0 ? "" : 
	    	Base64.encodeToString(byteArray, Base64.NO_WRAP));
	    
		} catch (Exception fileError) {
			core.raiseException(fileError);
		}
	  
	  // An empty file, a missing file or an earlier exception leaves logo empty, and then no
	  // request is sent.
	  if (!logo.isEmpty()) {
	    
			String logoXml = "<Logo>" + logo + "</Logo>";

			core.sendToHost("<Request>SyncLogo</Request>" + logoXml);
			
			int cnt = 100;
			boolean waitingForReply = true;                            
			do {
				String reply = core.getHostReply("SyncedLogo");
				
				if (reply != null && !reply.isEmpty()) {    
					boolean success = Utility.getBooleanElement("SyncedLogo", reply);
					if (success) {
						core.updateHostSyncStatus("Logo");
					}
					else {
						core.input(core.getLiteral("Logo Sync was Not Completed Successfully"));
					}
					waitingForReply = false;
				}  
				else {
					cnt--;
					if (cnt > 0) {
						try {
							Thread.sleep(1000);
						} 
						catch (Exception e) {}
					}
					else {
						waitingForReply = false;
					}
				}
			}
			while (waitingForReply);               
	  }
	}

	// Sends each image in the images folder that passes the name and size filters and that
	// syncProductImage reports as changed. Images go one at a time, each waiting for its own
	// reply.
	public void syncImages() {
		
		try {
	    File directory = new File(Environment.getExternalStorageDirectory() + "/zenverel/images");
	    File[] fileList = directory.listFiles(); 
	    // listFiles returns null when the folder does not exist or cannot be read, and then
	    // nothing is processed.
	    if (fileList != null && fileList.length > 0) {
	    
		    int fileCount = fileList.length;
		    core.input("Number of Images:" + fileCount);
				String imageData = "";
				
		    for (int i=0; i < fileCount; i++) {
		      File currentFile = fileList[i];
		      // The two named files are skipped in any letter case; the logo goes through syncLogo
		      // instead.
		      if (currentFile.getName().compareToIgnoreCase("accupos.png") != 0 && currentFile.getName().compareToIgnoreCase("logo.png") != 0) {
			      core.input("Processing Image file - " + currentFile.getName());
				    // Files over 100000 bytes are skipped with a message. For example, a
				    // 150000-byte image is never sent, whatever its change time.
				    if (currentFile.length() > 100000) {
			        core.input("Image file - " + currentFile.getName() + "  skipped due to excessive size: " + currentFile.length());
				    }
				    else {
				      if (currentFile.exists() && syncProductImage(currentFile.getName(), new java.sql.Timestamp(currentFile.lastModified()))) {
					      FileInputStream imageFileReader = new FileInputStream(currentFile);
					      byte[] buffer = new byte[4096];
		      		  ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
				        int n = 0;
				        try {
				          while ((n = imageFileReader.read(buffer)) != -1) {
				            fileOutputStream.write(buffer, 0, n);
				          }
				        }
				        finally {
				          imageFileReader.close();
				        }
				        byte[] byteArray = fileOutputStream.toByteArray();
				        // Reset for each file so an image that reads as empty does not resend the
				        // previous image's data.
				        imageData = "";
				        if (byteArray != null && byteArray.length > 0) {
				          imageData = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				        }
				        
				        if (!imageData.isEmpty()) {
				          String imageName = currentFile.getName();
				          String imageNameXml = "<ImageName>" + imageName + "</ImageName>";
				          String xml = "<ImageData>" + imageData + "</ImageData>";
				          core.input("Syncing Image file - " + imageName);
					        core.sendToHost("<Request>SyncImage</Request>" + imageNameXml + xml);
									
									try {
										// A fixed five-second pause comes before polling, so each
										// image can take up to about 104 seconds.
										Thread.sleep(5000);
									}
									catch (Exception e) {}

									int cnt = 100;
									boolean waitingForReply = true;                            
									do {
										// The reply key includes the file name, for example
										// SyncedImage plus the name, so each image waits for its
										// own confirmation.
										String reply = core.getHostReply("SyncedImage" + imageName);
										
										if (reply != null && !reply.isEmpty()) {    
											boolean success = Utility.getBooleanElement("SyncedImageStatus", reply);
											if (success) {
									      // Only a successful reply records the image as synced. A
									      // failure is logged, and a timeout records nothing, so
									      // the image is checked again on the next pass.
									      core.updateImageSyncStatus(imageName, true);
									      core.logText(core.getLiteral("Image Sync Completed Successfully for ") + imageName);
									      core.input(core.getLiteral("Image Sync Completed Successfully for ") + imageName);
								      }
											else {
									      core.logText(core.getLiteral("Image Sync was Not Completed Successfully for ") + imageName);
									      core.input(core.getLiteral("Image Sync was Not Completed Successfully for ") + imageName);
											}
											waitingForReply = false;
										}  
										else {
											cnt--;
											if (cnt > 0) {
												try {
													Thread.sleep(1000);
												} 
												catch (Exception e) {}
											}
											else {
												waitingForReply = false;
											}
										}
									}
									while (waitingForReply);               
							  }
				      }
				    }
		      }
		    }
	    }
		} 
		catch (Exception fileError) {
			core.raiseException(fileError);
		}
  }
	
	// Returns true when the image has no recorded sync time or was modified after that time. The
	// control table is loaded from the core on first use.
	private boolean syncProductImage(String name, Timestamp lastModified) {
		if (syncProductImagesControlData == null) {
			System.out.println("Sync Control is Null = loading");
			syncProductImagesControlData = core.getImagesSyncControlData();
		}
		
		checkImages: {
			boolean syncRequired = true;
	
			core.input(new Date().toString() + " Checking Sync Status for Product Image: " + name);
			System.out.println("Checking Sync Control Table Name: " + name);
			Timestamp imageLastSync = (Timestamp)syncProductImagesControlData.get(name);
			if (imageLastSync == null) {
				// Leaving the labeled block skips the comparison and falls through to the required
				// path below.
				break checkImages;
			}
			// For example, last sync at 10:00 and file modified at 09:30 means no sync is needed,
			// while 10:05 requires one. An equal time also needs no sync, because after is strict.
			if (!lastModified.after(imageLastSync)) {
				syncRequired = false;
			}
			
			if (!syncRequired) {
				core.input(new Date().toString() + " Sync Control Status for Product Image: " + name + " Sync not Required");
				return syncRequired;
			}
		}
		
		core.input(new Date().toString() + " Sync Control Status for Product Image: " + name + " Sync is Required");
		return true;
	}
	
	// Sends GetLocations and waits up to about 99 seconds for the AllLocations reply. On timeout
	// it returns null, unlike the report methods below, which return an empty container.
	public POSDataContainer getAllLocations() throws Exception {
		
		POSDataContainer allLocations = null;
		String xml;

		xml = "<Request>GetLocations</Request>\r\n";
			
		core.sendToHost(xml);
		
		int cnt = 100;
  	boolean gettingTransactions = true;
    String reply = "";
    do {
      reply = core.getHostReply("AllLocations");
      
    	if (reply != null && !reply.isEmpty()) {
      	allLocations = new POSDataContainer();
      	
      	Vector locations = Utility.getElementList("Location", reply);
      	// The Location elements are added as the raw values returned by getElementList, without
      	// parsing them into objects.
      	allLocations.addAll(locations);
      	gettingTransactions = false;             
    	}
    	else {
    		cnt--;
    		if (cnt > 0) {
        	// Unlike the sync methods, an interrupted sleep here is not caught and propagates to
        	// the caller through the throws clause.
        	Thread.sleep(1000);
    		}
    		else {
    			gettingTransactions = false;
    		}
    	}
      
    } while (gettingTransactions);
			
		return allLocations;
	}
	
  @Override
  public POSDataContainer getCloudSalesByHour(String selectedLocations, TransactionReportOptions options) throws Exception {
  
    return null;
  }
  
  @Override
  public POSDataContainer getCloudSalesByItem(String selectedLocations, TransactionReportOptions options) throws Exception {
  
    return null;
  }
  
  @Override
  public POSDataContainer getCloudTransactionData(String selectedLocations, TransactionReportOptions options) throws Exception {
		// Sends GetTransactions for the selected locations and report options, rebuilds each
		// returned Order, and fills in its line items' names from the local item table before
		// returning the list. An empty container is returned on timeout.
		POSDataContainer orders = new POSDataContainer();
  	String xml;

		xml = "<Request>GetTransactions</Request>"
			+ "<Locations>" + selectedLocations + "</Locations>"
			+ options.toXml() + "\r\n";
			
		core.sendToHost(xml);
		
		int cnt = 100;
  	boolean gettingTransactions = true;
    String reply = "";
    do {
      reply = core.getHostReply("Transactions");
      
    	if (reply != null && !reply.isEmpty()) {
        Vector transactions = Utility.getElementList("Order", reply);
        int nr = transactions.size();
  		  for(int i=0; i<nr; i++) {
  		  	String trans = (String) transactions.get(i);
  		  	// Each Order is built from its XML element with the second constructor argument set to
  		  	// true.
  		  	Order order = new Order(trans, true);
  		  	int size = order.lineItems.size();
  		  	LineItem lineItem;
  		  	for(int k=0; k < size; k++) {
  		  		lineItem = (LineItem) order.lineItems.get(k);
  		  		// Line items are matched to local items by itemId. Description, name and category
  		  		// are copied from the match.
  		  		Item item = core.getItemByCode(lineItem.itemId);
  		  		if (item != null) {
              lineItem.itemDescription = item.description;
              lineItem.itemName = item.name;
              lineItem.itemCategory = item.itemCategory;
  		  		}
  		  		else {
  		  			// When no local item matches, placeholder text is set and itemId is cleared to
  		  			// an empty string.
  		  			lineItem.itemDescription = "Not Found";
  		  			lineItem.itemName = "_";
  		  			lineItem.itemId = "";
  		  		}
  		  	}
  			  orders.add(order);
        }
      	gettingTransactions = false;             
    	}
    	else {
    		cnt--;
    		if (cnt > 0) {
        	Thread.sleep(1000);
    		}
    		else {
    			gettingTransactions = false;
    		}
    	}
      
    } while (gettingTransactions);
			
  	return orders;
  }

  @Override
  public POSDataContainer getCloudItemTypeSummaryData(String selectedLocations, TransactionReportOptions options) throws Exception {
    // Sends GetItemTypeSummary and builds one ItemTypeSummary per returned element, returning an
    // empty container if the host does not answer within about 99 seconds.
    POSDataContainer itemTypeSummaryData = new POSDataContainer();
    String xml;
    
    xml = "<Request>GetItemTypeSummary</Request>"
      + "<Locations>" + selectedLocations + "</Locations>"
      + options.toXml() + "\r\n";
      
    core.sendToHost(xml);
    
    int cnt = 100;
    boolean gettingTransactions = true;                            
    do {
      String reply = core.getHostReply("ItemTypeSummary");
      
      if (reply != null && !reply.isEmpty()) {    
        Vector summaryElements = Utility.getElementList("ItemTypeSummary", reply);
        int nr = summaryElements.size();
        for(int i=0; i<nr; i++) {
          String summary = (String) summaryElements.get(i);
          itemTypeSummaryData.add(new ItemTypeSummary(summary));
        }
      gettingTransactions = false;             
    } 
    else {
      // Wait for the results
      cnt--;
      if (cnt > 0) {
        Thread.sleep(1000);
      }
      else {
        gettingTransactions = false;
      }
    }
    }
    while (gettingTransactions);
      
    return itemTypeSummaryData;
  }

  @Override
  public POSDataContainer getCloudTenderSummaryData(String selectedLocations, TransactionReportOptions options) throws Exception {
    POSDataContainer tenderSummaryData = new POSDataContainer();
    String xml;
    // The tender type and description tables are read from the core before the request goes out,
    // and each returned tender is looked up in them by code.
    Hashtable tenderTypesTable = core.getTenderTypesTable();
    Hashtable tenderDescriptionsTable = core.getTenderDescriptionsTable();
    Tender tender;
    String type;
    String descr;
    
    xml = "<Request>GetTenderSummary</Request>"
      + "<Locations>" + selectedLocations + "</Locations>"
      + options.toXml() + "\r\n";
      
    core.sendToHost(xml);
    
    int cnt = 100;
    boolean gettingTransactions = true;                            
    do {
      String reply = core.getHostReply("TenderSummary");
      
      if (reply != null && !reply.isEmpty()) {    
        Vector tenderElements = Utility.getElementList("Tender", reply);
        int nr = tenderElements.size();
        for(int i=0; i<nr; i++) {
          String tenderData = (String) tenderElements.get(i);
          tender = new Tender(tenderData);
          // A code missing from the type table gets the type "Not Found".
          type = (String)tenderTypesTable.get(tender.code);
          if (type == null) {
          tender.type = "Not Found";
          }
          else {
          tender.type = type;
          }
          // A description already present in the reply is kept. Otherwise the local description
          // table is used, and "Not Found" is used if the code is missing there too.
          descr = tender.description;
          if (descr == null) {
            descr = (String)tenderDescriptionsTable.get(tender.code);
            if (descr == null) {
              tender.description = "Not Found";
            }
            else {
              tender.description = descr;
            }          
          }
          else {
            tender.description = descr;
          }
          tenderSummaryData.add(tender);
        }
      gettingTransactions = false;             
    } 
    else {
      // Wait for the results
      cnt--;
      if (cnt > 0) {
        Thread.sleep(1000);
      }
      else {
        gettingTransactions = false;
      }
    }
    }
    while (gettingTransactions);
      
    return tenderSummaryData;
  }

  @Override
  public POSDataContainer getCloudItemTypes(String selectedLocations) throws Exception {
    // Sends GetItemTypes for the selected locations and wraps each returned ItemType element in an
    // ItemType object.
    POSDataContainer itemTypeData = new POSDataContainer();
    String xml;
    
    xml = "<Request>GetItemTypes</Request>"
      + "<Locations>" + selectedLocations + "</Locations>" + "\r\n";
      
    core.sendToHost(xml);
    
    int cnt = 100;
    boolean gettingTransactions = true;                            
    do {
      String reply = core.getHostReply("ItemTypes");
      
      if (reply != null && !reply.isEmpty()) {    
        Vector itemTypesElements = Utility.getElementList("ItemType", reply);
        int nr = itemTypesElements.size();
        for(int i=0; i<nr; i++) {
          String itemType = (String) itemTypesElements.get(i);
          itemTypeData.add(new ItemType(itemType));
        }
      gettingTransactions = false;             
    } 
    else {
      // Wait for the results
      cnt--;
      if (cnt > 0) {
        Thread.sleep(1000);
      }
      else {
        gettingTransactions = false;
      }
    }
    }
    while (gettingTransactions);
      
    return itemTypeData;
  }
  
  @Override
  public POSDataContainer getCloudItemCategories(String selectedLocations) throws Exception {
    // Sends GetItemCategories and returns plain description strings rather than category objects.
    POSDataContainer itemCategoryData = new POSDataContainer();
    String xml;
    
    xml = "<Request>GetItemCategories</Request>"
      + "<Locations>" + selectedLocations + "</Locations>" + "\r\n";
      
    core.sendToHost(xml);
    
    int cnt = 100;
    boolean gettingTransactions = true;                            
    do {
      String reply = core.getHostReply("ItemCategories");
      
      if (reply != null && !reply.isEmpty()) {    
        Vector itemCategoryElements = Utility.getElementList("Category", reply);
        int nr = itemCategoryElements.size();
        for(int i=0; i<nr; i++) {
          String category = (String) itemCategoryElements.get(i);
          // For each Category entry, the value Utility.getElement returns for the Category tag is
          // added to the result.
          String description = Utility.getElement("Category", category);
          itemCategoryData.add(description);
        }
      gettingTransactions = false;             
    } 
    else {
      // Wait for the results
      cnt--;
      if (cnt > 0) {
        Thread.sleep(1000);
      }
      else {
        gettingTransactions = false;
      }
    }
    }
    while (gettingTransactions);
      
    return itemCategoryData;
  }

  }
