/*
 * Connects the point-of-sale core to a cloud database through a socket proxy that exchanges tagged
 * text messages. initialize reads the proxy address, sync flags and an optional sync start date,
 * then registers this object as the core's cloud data handler. checkDatabase waits for cloud
 * credentials from the core and asks the proxy to check the database. Each request opens a fresh
 * socket through getProxyConnection and sends one message, with cloudInfo embedded, through
 * sendRequest. Replies are split with the Utility element helpers into POSDataContainer results.
 * Order upload runs on a background SyncThread, and the shared isSyncing flag keeps those threads
 * from syncing at the same time.
 */
package DraneRel;

import MilaRa.CloudDataBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import QuasaLix.Item;
import QuasaLix.ItemType;
import QuasaLix.ItemTypeSummary;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.SalesSummary;
import QuasaLix.Tender;
import QuasaLix.TransactionReportOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class CloudDataAccessViaProxy implements ServerObject, CloudDataBase {

	public static Statement statement;
	ServerCore core = null;
	String locationCode = "";
	String cloudHost = "";
	String cloudUser = "";
	String cloudPswd = "";
	String cloudInfo = "";
	String siteTaxCode = "";
	Timestamp syncStartDate = null;

	private Connection oneConnection = null;
	/**
	 * Volatile because SyncThread instances read and set it under a lock on this object, while
	 * syncOrders clears it without that lock.
	 */
	volatile boolean isSyncing = false;
	boolean forceTableCreation = false;
	boolean showSyncTime = false;
	boolean useOneConnection = false;

    /**
     * Proxy endpoint; the constructor sets defaults, which initialize overrides when ProxyHost or
     * ProxyPort is configured.
     */
    String host;
    int    port;

	public CloudDataAccessViaProxy() {
		super();
		host = "cloudproxy.example";
        port = 9090;
	}

	@Override
	public void initialize(ServerCore core, Hashtable configuration) {
		try {
			this.core = core;

			String showSyncTimePar = (String)configuration.get("ShowSyncTime");
			if (showSyncTimePar != null && !showSyncTimePar.isEmpty()) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// non-empty value turns the flag off.
				showSyncTime = Boolean.parseBoolean(showSyncTimePar);
			}

			String forceTableCreationPar = (String)configuration.get("ForceTableCreation");
			if (forceTableCreationPar != null && !forceTableCreationPar.isEmpty()) {
				forceTableCreation = Boolean.parseBoolean(forceTableCreationPar);
			}

			String siteTaxCode = core.getSiteTaxCode();
			if (siteTaxCode != null && !siteTaxCode.isEmpty()) {
				this.siteTaxCode = siteTaxCode;
			}

			//Optional start date (MMddyyyy) passed on when fetching the orders to sync.
			String syncStartDate = (String)configuration.get("SyncStartDate");
			// Only an exactly eight-character value is parsed; other lengths leave syncStartDate
			// null, and then all orders the core chooses to return are synced.
			if (syncStartDate != null && !syncStartDate.isEmpty() && syncStartDate.length() == 8) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
					Date syncDate = sdf.parse(syncStartDate);
					// The parsed date is local midnight of that day; an unparsable value falls to
					// the catch and leaves the start date null.
					this.syncStartDate = new Timestamp(syncDate.getTime());
				}
				catch (Exception t) {
					this.syncStartDate = null;
				}
			}

			// The proxy's address may be set; ProxyHost and ProxyPort keep the defaults when missing.
			String proxyHost = (String)configuration.get("ProxyHost");
			if (proxyHost != null && !proxyHost.isEmpty()) {
				host = proxyHost;
			}
			String proxyPort = (String)configuration.get("ProxyPort");
			if (proxyPort != null && !proxyPort.isEmpty()) {
				// Integer.parseInt throws on non-numeric text, which skips the rest of initialize.
				port = Integer.parseInt(proxyPort);
			}

			core.setCloudDataHandler(this);
		}
		catch (Exception e) {
			core.raiseException(e);
		}
	}

	@Override
	public void checkDatabase() {
		int tries = 30;

		while(tries > 0) {
			cloudInfo = core.getCloudInfo();
			if (cloudInfo == null || cloudInfo.isEmpty()) {
				try  {
					Thread.sleep(2000);
				}
				catch (Exception t) {

				}
				tries--;
			}
			else {
				// The credentials and location are pulled as tagged elements out of the single
				// cloudInfo string, which is also sent whole with every request.
				cloudHost = Utility.getElement("CloudHost", cloudInfo);
				cloudUser = Utility.getElement("CloudUser", cloudInfo);
				cloudPswd = Utility.getElement("CloudPassword", cloudInfo);
				locationCode = Utility.getElement("CloudLocation", cloudInfo);
				break;
			}
		}

		if (cloudInfo == null || cloudInfo.isEmpty()) {
			core.input(core.getLiteral("Cloud Credentials not received from Registration - Cloud Database not Connected"));
			// Clearing the handler tells the core that no cloud database is available.
			core.setCloudDataHandler(null);
		}
		else {
			checkCloudDatabase();
		}
	}

    /**
     * Makes up to three connection attempts, 100 ms apart, and returns null if all fail. timeOut
     * is the socket read timeout in milliseconds; zero or less leaves the default.
     */
    public Socket getProxyConnection(int timeOut) {
        int tries = 3;
        Socket result = null;
        while (result == null && tries > 0) {
            try {
                result = new Socket(host, port);
                if (timeOut > 0) {
                    result.setSoTimeout(timeOut);
                    if (result.isInputShutdown()) {
                        System.out.println("down");
                    }
                }
            }
            catch (Exception e) {
                // tries is still 3 only on the first attempt, so only the first failure is
                // reported to the core.
                if (tries > 2) {
                    core.raiseException(e);
                }
            }
            if (result == null) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    core.raiseException(e);
                }
                tries--;
            }
        }
        return result;
    }


	/**
	 * Uses a 1200000 ms (20 minute) read timeout, ten times the 120000 ms used by the other
	 * requests. When no socket could be opened, nothing is sent and nothing is reported.
	 */
	public void checkCloudDatabase() {
		String version = core.getVersion();
		try {
            Socket proxy = getProxyConnection(1200000);
            if (proxy != null) {
			    String  checkResult = sendRequest("<Action>CHECKDATABASE</Action>" +
						"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
						"<Version>" + version + "</Version>\r\n", proxy);
			    // The proxy's reply text, or sendRequest's fallback text, goes straight to the
			    // core's input.
			    core.input(checkResult);
                proxy.close();
            }
		}
		catch (Exception e) {
			core.raiseException(e);
		}
	}

    /**
     * Writes one request as UTF-8, half-closes the output, then reads until the proxy closes its
     * side. The socket is closed in every case. A null socket throws inside the try, so callers
     * get "No Connection to proxy" instead of an exception.
     */
    public String sendRequest(String requestData, Socket socket) {
        String result = "";
        core.getCloudInfo();
        StringBuilder sb = new StringBuilder();
        try {
            BufferedOutputStream stream = new BufferedOutputStream(socket.getOutputStream());
            OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF8");
            writer.write(requestData);
            writer.flush();
            // Shutting down output signals end of request; the read loop below would wait forever
            // if the proxy waited for more input.
            socket.shutdownOutput();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            while(true) {
                String s = reader.readLine();
                // readLine drops line terminators, so a multi-line reply is joined into one string
                // before element parsing.
                if (s != null) {
                    sb.append(s);
                }
                else {
                    break;
                }
            }
            // An empty reply is turned into a NONE reply, so the returned string is never empty.
            if (sb.toString().isEmpty()) {
                sb.append("<Reply>NONE</Reply>\r\n");
            }
            result = sb.toString();
            reader.close();
            writer.close();
        }
        catch (Exception e) {
            result = "No Connection to proxy";
        }
        finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
            }
        }
        return result;
    }

	/**
	 * Each order goes in its own request over its own connection, so one failed order does not
	 * stop the rest.
	 */
	private void syncOrders() {
		isSyncing = true;
        Timestamp start = new Timestamp((new GregorianCalendar()).getTimeInMillis());
		POSDataContainer orders = core.getSyncOrders(syncStartDate);
		if (orders != null && orders.size() > 0) {
			int n = orders.size();
			core.input(core.getLiteral("Syncing " + n + " Order(s) with the AccuPOS Cloud"));

			for (int i = 0; i < n; i++) {
				Order o = (Order)orders.get(i);
				String orderData = o.toXml();
				String retVal = sendRequest("<Action>SYNCORDERS</Action><CloudInfo>" + cloudInfo + "</CloudInfo><SerialNumber>" +
                        core.getSerialNumber() + "</SerialNumber>" + orderData + "\r\n", getProxyConnection(120000));
				// Success is any reply containing the substring OK; only then is the order stamped
				// with the current time, which records it as synced in the core.
				if (retVal.contains("OK")) {
					Timestamp ts = new Timestamp((new GregorianCalendar()).getTimeInMillis());
					core.updateOrderCloudTimeStamp(o.orderNumber, ts);
				}
				else {
					core.input(core.getLiteral("AccuPOS Cloud Sync was not Successful for Order ") + o.orderNumber);
				}
			}
			core.input(core.getLiteral("AccuPOS Cloud Sync Completed for") + " " + n + " Order(s)");

			Timestamp end = new Timestamp((new GregorianCalendar()).getTimeInMillis());
			if (showSyncTime) {
				NumberFormat decimalFormat = new DecimalFormat("#0.00000");
				// Elapsed milliseconds are divided by 1000 and shown with five decimals, for
				// example 2345 ms prints as 2.34500.
				core.input(n + " " + core.getLiteral("Order(s) sync'd in") + " " + decimalFormat.format((end.getTime() - start.getTime()) / 1000.00) + " " + core.getLiteral("seconds"));
			}
		}

		isSyncing = false;
	}

	/**
	 * Batch form of the order sync: all orders' XML is concatenated into one request, and every
	 * order is stamped only when that single reply contains OK.
	 */
	private void syncOrdersSAVE() {
		isSyncing = true;
		Timestamp start = new Timestamp((new GregorianCalendar()).getTimeInMillis());
		POSDataContainer orders = core.getSyncOrders(syncStartDate);
		if (orders != null && orders.size() > 0) {
			int n = orders.size();
			core.input(core.getLiteral("Syncing " + n + " Order(s) with the AccuPOS Cloud"));

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				Order o = (Order)orders.get(i);
				sb.append(o.toXml());
				Timestamp ts = new Timestamp((new GregorianCalendar()).getTimeInMillis());
			}
			String retVal = sendRequest("<Action>SYNCORDERS</Action>" +
					"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
					sb.toString() + "\r\n", getProxyConnection(120000));
			if (retVal.contains("OK")) {
				for(int i = 0; i < n; i++) {
					Order o = (Order)orders.get(i);
					Timestamp ts = new Timestamp((new GregorianCalendar()).getTimeInMillis());
					core.updateOrderCloudTimeStamp(o.orderNumber, ts);
				}
				core.input(core.getLiteral("AccuPOS Cloud Sync Completed for") + " " + n + " Order(s)");
			}
			else {
				core.input(core.getLiteral("AccuPOS Cloud Sync was not Successful"));
			}
			Timestamp end = new Timestamp((new GregorianCalendar()).getTimeInMillis());
			if (showSyncTime) {
				NumberFormat decimalFormat = new DecimalFormat("#0.00000");
				core.input(n + " " + core.getLiteral("Order(s) sync'd in") + " " + decimalFormat.format((end.getTime() - start.getTime()) / 1000.00) + " " + core.getLiteral("seconds"));
			}
		}
		isSyncing = false;
	}

	@Override
	public void syncData() {
		SyncThread syncThread = new SyncThread(10000);
		syncThread.start();
	}

	@Override
	public POSDataContainer getAllLocations() throws Exception {
		String lData = sendRequest("<Action>GETLOCATIONS</Action><CloudInfo>" + cloudInfo + "</CloudInfo>\r\n", getProxyConnection(120000));
		if (lData != null && !lData.isEmpty()) {
			POSDataContainer result = new POSDataContainer();
			result.addAll(Utility.getElementList("Location", lData));
			return result;
		}
		return null;
	}

	@Override
	public POSDataContainer getCloudTransactionData(String locations, TransactionReportOptions options) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String orderData = sendRequest("<Action>GETTRANSACTIONS</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locations + "</Locations>" +
				options.toXml() + "\r\n", getProxyConnection(120000));
		Vector orders = Utility.getElementList("Order", orderData);
		int m = orders.size();
		for (int i = 0; i < m; i++) {
			String oData = (String)orders.get(i);
			// The second constructor argument is passed as true; Order's handling of it is not
			// shown here.
			Order o = new Order(oData, true);

			//Patch in the Cloud - may not have all the items, etc.
            int n = o.lineItems.size();
            for(int l = 0; l < n; l++) {
                LineItem li = (LineItem)o.lineItems.get(l);
                Item item = core.getItemByCode(li.itemId);
                if (item != null) {
                    li.itemDescription = item.description;
                    li.itemName = item.name;
                    li.itemCategory = item.itemCategory;
                }
                else {
                    li.itemDescription = "Not Found";
                    li.itemName = "_";
                    // Unknown items get placeholder text and their item id is cleared, so they no
                    // longer match any local item.
                    li.itemId = "";
                }
            }

			result.add(o);
		}
		return result;
	}

	@Override
	public POSDataContainer getCloudItemTypeSummaryData(String locations, TransactionReportOptions options) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String itemSummaryData = sendRequest("<Action>GETITEMTYPESUMMARY</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locations + "</Locations>" +
				options.toXml() + "\r\n", getProxyConnection(120000));
		Vector  itemTypes = Utility.getElementList("ItemTypeSummary", itemSummaryData);
		int n = itemTypes.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String iTypeData = (String)itemTypes.get(i);
				ItemTypeSummary itemType = new ItemTypeSummary(iTypeData);
				result.add(itemType);
			}
		}

		return result;
	}

	@Override
	public POSDataContainer getCloudItemTypes(String locationCodes) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String typesData = sendRequest("<Action>GETITEMTYPES</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locationCodes + "</Locations>\r\n", getProxyConnection(120000));
		Vector  itemTypes = Utility.getElementList("ItemType", typesData);
		int n = itemTypes.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String iTypeData = (String)itemTypes.get(i);
				ItemType itemType = new ItemType(iTypeData);
				result.add(itemType);
			}
		}
		return result;
	}

	@Override
	public POSDataContainer getCloudItemCategories(String locationCodes) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String categoryData = sendRequest("<Action>GETITEMCATEGORIES</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locationCodes + "</Locations>\r\n", getProxyConnection(120000));
		Vector  itemCategories = Utility.getElementList("Category", categoryData);
		int n = itemCategories.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				// Each list entry is unwrapped once more to its inner Category text, so the
				// container holds plain strings, not objects.
				String cData = Utility.getElement("Category", (String)itemCategories.get(i));
				result.add(cData);
			}
		}
		return result;
	}

	@Override
	public POSDataContainer getCloudSalesByHour(String locations, TransactionReportOptions options) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String categoryData = sendRequest("<Action>GETSALESBYHOUR</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locations + "</Locations>" +
				options.toXml() + "\r\n", getProxyConnection(120000));
		Vector  salesByHour = Utility.getElementList("SalesByHour", categoryData);
		int n = salesByHour.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String hData = (String)salesByHour.get(i);
				String locCode = Utility.getElement("LocationCode", hData);
				String hour = Utility.getElement("Hour", hData);
				String date = Utility.getElement("Date", hData);
				String total = Utility.getElement("Total", hData);
				String quantity = Utility.getElement("Quantity", hData);

				SalesSummary a = new SalesSummary();
				a.hour = Integer.valueOf(hour);
				String h = hour;
				// Hours are padded to two digits so Timestamp.valueOf gets its hh:mm:ss form; for
				// example hour "7" becomes date + " 07:00:00".
				if (h.length() == 1) {
					h = "0" + hour;
				}
				a.date = Timestamp.valueOf(date + " " + h + ":" + "00:00");
				a.total = Double.valueOf(total);
				a.quantity = Double.valueOf(quantity);
				a.locationCode = locCode;
				result.add(a);
			}
		}
		return result;
	}

	@Override
	public POSDataContainer getCloudSalesByItem(String locations, TransactionReportOptions options) throws Exception {
		POSDataContainer result = new POSDataContainer();

		String salesItemData = sendRequest("<Action>GETSALESBYITEM</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locations + "</Locations>" +
				options.toXml() + "\r\n", getProxyConnection(120000));
		Vector  salesByItem = Utility.getElementList("SalesByItem", salesItemData);
		int n = salesByItem.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String hData = (String)salesByItem.get(i);
				String locCode = Utility.getElement("LocationCode", hData);
				String itemCode = Utility.getElement("ItemId", hData);
				String total = Utility.getElement("Total", hData);
				String quantity = Utility.getElement("Quantity", hData);
				String itemType = Utility.getElement("ItemType", hData);

				SalesSummary a = new SalesSummary();
				a.total = Double.valueOf(total);
				a.quantity = Double.valueOf(quantity);
				a.locationCode = locCode;
				a.itemCode = itemCode;
				a.itemType = itemType;
				result.add(a);
			}
		}
		return result;
	}

	@Override
	public POSDataContainer getCloudTenderSummaryData(String locations, TransactionReportOptions options) throws Exception {
		Hashtable tenderTypes = core.getTenderTypesTable();
		Hashtable tenderDescriptions = core.getTenderDescriptionsTable();
		POSDataContainer result = new POSDataContainer();

		String tenderData = sendRequest("<Action>GETTENDERSUMMARY</Action>" +
				"<CloudInfo>" + cloudInfo + "</CloudInfo>" +
				"<Locations>" + locations + "</Locations>" +
				options.toXml() + "\r\n", getProxyConnection(120000));
		Vector  tenderSummaries = Utility.getElementList("Tender", tenderData);
		int n = tenderSummaries.size();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				String tsData = (String)tenderSummaries.get(i);
				Tender tender = new Tender(tsData);

				String ttData = (String)tenderTypes.get(tender.code);
				if (ttData == null) {
					// The type always comes from the local table; a code missing there is labelled
					// "Not Found".
					tender.type = "Not Found";
				}
				else {
					tender.type = ttData;
				}

				// A description sent by the cloud is kept; only a null one is looked up locally,
				// with "Not Found" as the fallback.
				String desc = tender.description;
				if (desc == null) {
					ttData = (String)tenderDescriptions.get(tender.code);
					if (ttData == null) {
						tender.description = "Not Found";
					}
					else {
						tender.description = ttData;
					}
				}
				else {
					tender.description = desc;
				}

				result.add(tender);
			}
		}
		return result;
	}

	@Override
	public void setSyncStartDate(Timestamp syncDate) {

	}

	@Override
	public void shutDown() {

	}

	public int getType() {
		return 0;
	}

	@Override
	public void output(String toSend) {

	}

    /**
     * Runs at most one sync and then ends; it does not loop.
     */
    class SyncThread extends Thread {
		int threadSleep = 5000;

		public SyncThread(int threadSleep) {
			super();
			// Values of zero or less keep the 5000 ms default pause.
			if (threadSleep > 0) {
				this.threadSleep = threadSleep;
			}
		}

		public void run() {
            boolean canSync;
            // Testing and setting isSyncing under the outer instance's lock means that, of two
            // threads started together, only one syncs and the other returns at once.
            synchronized (CloudDataAccessViaProxy.this) {
                canSync = !isSyncing;
                if (canSync) {
                    isSyncing = true;
                }
            }
            if (canSync) {
			    syncOrders();
                try {
                    // The pause follows syncOrders, which has already cleared isSyncing, so it
                    // only delays the end of this thread.
                    Thread.sleep(threadSleep);
                }
                catch (Exception t) {
                }
            }
        }
    }

	/**
	 * Runs checkCloudDatabase on its own thread, so the long proxy timeout does not block the
	 * caller.
	 */
	class CheckCloudDatabaseThread extends Thread {

		public CheckCloudDatabaseThread() {
			super();
		}

		public void run() {
			checkCloudDatabase();
		}
	}

}
