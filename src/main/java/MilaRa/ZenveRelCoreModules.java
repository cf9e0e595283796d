/*
 * Runs an Android-hosted ZenveRel server and keeps every registration its modules make. start
 * reads zenverel.cfg from the zenverel folder of external storage, builds the encryption, cards
 * setup and licence handler, loads each Module line by reflection, then checks the licence on a
 * background thread and finishes startup. Loaded modules hand themselves back through the set and
 * addTo methods, and most other methods route a request to whichever handler is registered,
 * answering a default when none is. stop and restart walk the modules in reverse, clear every
 * registration and, for a restart, run start again. File access for configurations, logs, images,
 * resources and install packages goes through getZenveRelFile, which keeps names inside the
 * zenverel folder.
 */
package MilaRa;

import POSBase.POSData;
import PriteNor.AccuShiftData;

import DalneNia.CardsSetupHandler;
import License.LicenseHandler;
import QuameNix.WebSocketProxyClient;
import QuasaLix.AdInfo;
import QuasaLix.ChoiceGroup;
import QuasaLix.CustomerTerm;
import QuasaLix.DisplayPrinter;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.FollowOn;
import QuasaLix.ItemGroup;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.SalePrice;
import QuasaLix.SyncControl;
import QuasaLix.UnitOfMeasure;
import QuasaLix.UserGroupInfo;
import Security.Encryption;
import zenverel.mobile.Version;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The core's own part: where the service's Context is kept, where the modules of zenverel.cfg are
 * loaded, and where they register themselves through the setters below.
 */
public abstract class ZenveRelCoreModules extends ZenveRelCoreData {
    /**
     * The Android context handed in by the hosting service; resources, the Android id and, on a
     * full stop, stopSelf all go through it.
     */
    protected Context serviceContext = null;
    /**
     * Each module field from here to wooCommerceDataHandler stays null until a module calls its
     * setter during loadModule, and stopModules sets every one of them back to null.
     */
    protected Ad2POSClientBase ad2POSClient = null;
    protected OnlineOrdersHandlerBase biteDataHandler = null;
    protected CardHandlerBase cardHandler = null;
    protected CardPostAuthBase cardPostAuthProcessor = null;
    protected MoneyCardHandlerBase cibusCardHandler = null;
    protected OnlineOrdersHandlerBase cibusDataHandler = null;
    protected OnlineOrdersHandlerBase clickEatDataHandler = null;
    protected ClockTicketPrinter clockTicketPrinter = null;
    protected CloudDataBase cloudDataHandler = null;
    protected ComoLoyaltyHandlerBase comoLoyaltyHandler = null;
    protected CustomerPriceBase customerPriceHandler = null;
    protected EConduitHandlerBase eConduitCardHandler = null;
    protected ZenveRelEmailBase emailExceptionHandler = null;
    protected ZenveRelEmailBase emailReceiptHandler = null;
    protected GiftCardHandlerBase giftCardHandler = null;
    protected ZenveRelHostConnectorBase hostConnector = null;
    protected VallaNorBase integratorHandler = null;
    protected ServerObject loginScreen = null;
    protected LoyaltyHandlerBase loyaltyHandler = null;
    protected OnlineOrdersHandlerBase mishlohaDataHandler = null;
    protected NetReportServerBase netReportServerHandler = null;
    protected ZenveRelRegionalSyncBase regionalSyncHandler = null;
    protected RemoteDisplayBase remoteDisplayHandler = null;
    protected ZenveRelSMSHandlerBase smsHandler = null;
    protected ZenveRelMonitorBase serverMonitor = null;
    protected SetupDataReceiverBase setupDataReceiver = null;
    protected ZenveRelTaxBase taxHandler = null;
    protected OnlineOrdersHandlerBase tenBisDataHandler = null;
    protected MoneyCardHandlerBase tenbisCardHandler = null;
    protected TriPOSHandlerBase triPOSCardHandler = null;
    protected UserSecurityHandlerBase userSessionHandler = null;
    protected WebServerBase webServer = null;
    protected WebSocketHostBase webSocketHost = null;
    protected OnlineOrdersHandlerBase woltDataHandler = null;
    protected OnlineOrdersHandlerBase wooCommerceDataHandler = null;
    /**
     * Roles that can have many members gather in these Vectors through the addTo methods;
     * stopModules empties them so a restart does not keep the old entries.
     */
    protected Vector orderPrinters = new Vector();
    protected Vector shiftPrinters = new Vector();
    protected Vector outputs = new Vector();
    protected Vector exceptionHandlers = new Vector();
    /**
     * These three are built by start itself rather than by a module, are replaced on every start,
     * and are left in place by stopModules.
     */
    protected LicenseHandlerBase licenseHandler = null;
    protected EncryptionBase encryption = null;
    protected CardsSetupHandlerBase cardsSetupHandler = null;

    /** The modules of zenverel.cfg that loaded, in the order they were started. */
    protected Vector modules = new Vector();
    /** The attributes of the Settings element of zenverel.cfg (Country, DebugLog, TipsTenderCode, ...). */
    protected Hashtable settings = new Hashtable();
    /**
     * Cached Country setting; null or empty makes getCountry read the configuration file again.
     */
    protected String country = null;
    protected boolean removeFoodService = false;
    protected boolean printReportsRTL = false;
    protected boolean debugLogging = false;
    /**
     * Literal key to translated text, replaced as a whole by loadLiterals.
     */
    protected Hashtable literals = new Hashtable();
    /**
     * Request id to host reply, filled by setHostReply and emptied one entry at a time by
     * getHostReply.
     */
    protected Hashtable hostReplies = new Hashtable();
    protected boolean hostConnected = false;
    protected boolean hostSyncActive = false;
    protected WebSocketClientBase webSocketProxyClient = null;
    /**
     * Milliseconds of the last menu key sync that saved everything; 0 until one does.
     */
    protected long choicesCacheSyncTime = 0;
    /**
     * The one pending connect code; null when none was generated or the last one was used.
     */
    protected String clientConnectCode = null;
    /**
     * True from a restart request until the restarted start returns, so modules can tell a restart
     * from a final stop.
     */
    protected boolean serviceRestarting = false;
    protected Date dateStarted = null;
    /**
     * Byte counters for the monitor, set back to 0 on every start.
     */
    protected long bytesIn = 0;
    protected long bytesOut = 0;
    protected int serverPort = 0;
    /**
     * The monitor text; every access synchronizes on this buffer, and input trims it once it
     * passes 64000 characters.
     */
    protected StringBuffer monitorLog = new StringBuffer();
    /**
     * A per-thread flag that is set while raiseException mails an exception, so an exception
     * raised inside the mailing does not start another mailing.
     */
    private final ThreadLocal reportingException = new ThreadLocal();

    /**
     * Only keeps the context; nothing is read or loaded until start is called.
     */
    public ZenveRelCoreModules(Context serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * localData and accuShiftData belong to the superclass; the two overloads are told apart by
     * the type of the handler.
     */
    @Override
    public void setLocalDataHandler(POSData handler) {
        this.localData = handler;
    }

    @Override
    public void setLocalDataHandler(AccuShiftData handler) {
        this.accuShiftData = handler;
    }

    /**
     * This setter and those below it simply replace the field, so a second module that registers
     * for the same role overrides the first.
     */
    @Override
    public void setAd2POSClient(Ad2POSClientBase client) {
        this.ad2POSClient = client;
    }

    @Override
    public void setBiteDataHandler(OnlineOrdersHandlerBase handler) {
        this.biteDataHandler = handler;
    }

    @Override
    public void setCardHandler(CardHandlerBase handler) {
        this.cardHandler = handler;
    }

    @Override
    public void setCardPostAuthProcessor(CardPostAuthBase processor) {
        this.cardPostAuthProcessor = processor;
    }

    @Override
    public void setCibusCardHandler(MoneyCardHandlerBase handler) {
        this.cibusCardHandler = handler;
    }

    @Override
    public void setCibusDataHandler(OnlineOrdersHandlerBase handler) {
        this.cibusDataHandler = handler;
    }

    @Override
    public void setClickEatDataHandler(OnlineOrdersHandlerBase handler) {
        this.clickEatDataHandler = handler;
    }

    @Override
    public void setClockTicketPrinter(ClockTicketPrinter printer) {
        this.clockTicketPrinter = printer;
    }

    @Override
    public void setCloudDataHandler(CloudDataBase handler) {
        this.cloudDataHandler = handler;
    }

    @Override
    public void setComoLoyaltyHandler(ComoLoyaltyHandlerBase handler) {
        this.comoLoyaltyHandler = handler;
    }

    @Override
    public void setCustomerPriceHandler(CustomerPriceBase handler) {
        this.customerPriceHandler = handler;
    }

    @Override
    public void setEConduitCardHandler(EConduitHandlerBase handler) {
        this.eConduitCardHandler = handler;
    }

    @Override
    public void setEmailExceptionHandler(ZenveRelEmailBase handler) {
        this.emailExceptionHandler = handler;
    }

    @Override
    public void setEmailReceiptHandler(ZenveRelEmailBase handler) {
        this.emailReceiptHandler = handler;
    }

    @Override
    public void setGiftCardHandler(GiftCardHandlerBase handler) {
        this.giftCardHandler = handler;
    }

    @Override
    public void setHostConnector(ZenveRelHostConnectorBase connector) {
        this.hostConnector = connector;
    }

    @Override
    public void setIntegratorHandler(VallaNorBase handler) {
        this.integratorHandler = handler;
    }

    @Override
    public void setLoginScreen(ServerObject loginScreen) {
        this.loginScreen = loginScreen;
    }

    @Override
    public void setLoyaltyHandler(LoyaltyHandlerBase handler) {
        this.loyaltyHandler = handler;
    }

    @Override
    public void setMishlohaDataHandler(OnlineOrdersHandlerBase handler) {
        this.mishlohaDataHandler = handler;
    }

    @Override
    public void setNetReportServerHandler(NetReportServerBase handler) {
        this.netReportServerHandler = handler;
    }

    @Override
    public void setRegionalSyncHandler(ZenveRelRegionalSyncBase handler) {
        this.regionalSyncHandler = handler;
    }

    @Override
    public void setRemoteDisplayHandler(RemoteDisplayBase handler) {
        this.remoteDisplayHandler = handler;
    }

    @Override
    public void setSMSHandler(ZenveRelSMSHandlerBase handler) {
        this.smsHandler = handler;
    }

    @Override
    public void setServerMonitor(ZenveRelMonitorBase monitor) {
        this.serverMonitor = monitor;
    }

    @Override
    public void setSetupDataReceiver(SetupDataReceiverBase receiver) {
        this.setupDataReceiver = receiver;
    }

    @Override
    public void setTaxHandler(ZenveRelTaxBase handler) {
        this.taxHandler = handler;
    }

    @Override
    public void setTenBisDataHandler(OnlineOrdersHandlerBase handler) {
        this.tenBisDataHandler = handler;
    }

    @Override
    public void setTenbisCardHandler(MoneyCardHandlerBase handler) {
        this.tenbisCardHandler = handler;
    }

    @Override
    public void setTriPOSCardHandler(TriPOSHandlerBase handler) {
        this.triPOSCardHandler = handler;
    }

    @Override
    public void setUserSessionHandler(UserSecurityHandlerBase handler) {
        this.userSessionHandler = handler;
    }

    @Override
    public void setWebServer(WebServerBase webServer) {
        this.webServer = webServer;
    }

    @Override
    public void setWebSocketHost(WebSocketHostBase host) {
        this.webSocketHost = host;
    }

    @Override
    public void setWoltDataHandler(OnlineOrdersHandlerBase handler) {
        this.woltDataHandler = handler;
    }

    @Override
    public void setWooCommerceDataHandler(OnlineOrdersHandlerBase handler) {
        this.wooCommerceDataHandler = handler;
    }

    @Override
    public void addToOrderPrinters(ServerObject printer) {
        // Vector.add keeps duplicates, so a printer added twice is kept twice.
        orderPrinters.add(printer);
    }

    @Override
    public void addToShiftPrinters(ServerObject printer) {
        shiftPrinters.add(printer);
    }

    @Override
    public void addToOutputs(ServerObject output) {
        outputs.add(output);
    }

    @Override
    public void addToExceptions(ServerObject exceptionHandler) {
        exceptionHandlers.add(exceptionHandler);
    }

    // ---------------------------------------------------------------------------------------------
    // Start and the module loader
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts the server: reads zenverel.cfg from the zenverel folder of external storage, keeps its
     * Settings, builds the encryption, the cards setup and the licence handler, then loads each
     * <Module> line by reflection and initializes it; the module registers itself through the
     * setters above. A module that fails is reported and the others still load. The licence check
     * talks to the registration server, so it runs on its own thread once the modules are up.
     */
    public void start() {
        // The start date and counters are reset here, so after a restart they describe the new
        // run.
        dateStarted = new Date();
        bytesIn = 0;
        bytesOut = 0;
        // images: the item images and the company logo the back office uploads.
        new File(getZenveRelFolder() + "/images").mkdirs();
        // The folder is created before anything else writes into it, and mkdirs also makes the
        // zenverel folder itself.
        input("ZenveRel " + getVersion() + " starting ...");

        // Literals are loaded first, because loadModule and the start messages look their texts up
        // through getLiteral.
        loadLiterals();
        encryption = new Encryption();
        cardsSetupHandler = new CardsSetupHandler();
        licenseHandler = new LicenseHandler();
        // The licence handler is initialized before any module loads, so hasLicenseFor already has
        // a handler to ask while modules initialize.
        licenseHandler.initialize(this);

        String config = getZenveRelConfigFileContents();
        // A missing or empty configuration is only reported; start goes on with the empty text and
        // loads no settings of its own.
        if (config.isEmpty()) {
            raiseException(new FileNotFoundException(getZenveRelFolder() + "/zenverel.cfg"));
        }
        // Settings are taken before the modules load, so country, debug logging and the other
        // flags are already set while modules initialize.
        readSettings(config);
        setTipsTenderCode(getSetting("TipsTenderCode"));

        Vector moduleSettings = new Vector();
        // The names and their attribute tables are read back by the same index, so entry i of
        // moduleSettings belongs to module name i.
        Vector moduleNames = Utility.getElementList("Module", config, moduleSettings);
        int count = moduleNames.size();
        for (int i = 0; i < count; i++) {
            loadModule(((String) moduleNames.get(i)).trim(), (Hashtable) moduleSettings.get(i));
        }

        // The licence check comes after the modules, because a module is what registers localData,
        // and only with localData is a serial number passed.
        checkLicense();
        finishZenveRelStartup();
    }

    /**
     * Loads one module: the name written in the configuration is mapped to the class that stands
     * for it in this tree, created with its no-argument constructor and initialized with the
     * attributes of its line.
     */
    protected void loadModule(String name, Hashtable attributes) {
        String className = getModuleClassName(name);
        try {
            // Modules are created with their no-argument constructor; one without it fails here
            // and is reported like any other failure.
            Object module = Class.forName(className).getDeclaredConstructor().newInstance();
            // A class that is not a ServerObject is turned into a ClassCastException so it takes
            // the same reporting path as other failures.
            if (!(module instanceof ServerObject)) {
                throw new ClassCastException(className + " is not a ZenveRel module");
            }
            ((ServerObject) module).initialize(this, attributes);
            // A module joins the list only after initialize returns, so one that fails there is
            // never stopped by stopModules.
            modules.add(module);
            input(getLiteral("Module loaded") + ": " + name);
        } catch (InvocationTargetException e) {
            reportModuleFailure(name, e.getCause());
        } catch (Exception e) {
            reportModuleFailure(name, e);
        } catch (LinkageError e) {
            reportModuleFailure(name, e);
        }
    }

    /**
     * Shows the failure on the monitor, then reports it; raiseException takes only Exceptions, so
     * any other Throwable, or a null cause, is wrapped in one that keeps the module name.
     */
    private void reportModuleFailure(String name, Throwable cause) {
        input(getLiteral("Module not loaded") + ": " + name);
        if (cause instanceof Exception) {
            raiseException((Exception) cause);
        } else {
            raiseException(new Exception("Module " + name + " could not be loaded: " + cause, cause));
        }
    }

    /**
     * The configuration names modules as the product has always written them; some classes stand in
     * this tree under other names.
     */
    protected String getModuleClassName(String name) {
        // The exact POSDataAccess name is checked first; otherwise the prefix rule below would
        // turn it into DraneRel.POSDataAccess. Example: DraneRelAccess.Foo becomes DraneRel.Foo,
        // while an unlisted name comes back unchanged.
        if (name.equals("DraneRelAccess.POSDataAccess")) {
            return "DraneRel.POSDataSQLite";
        }
        if (name.startsWith("DraneRelAccess.")) {
            return "DraneRel." + name.substring("DraneRelAccess.".length());
        }
        if (name.equals("QuameNix.ZenveRelWebServer")) {
            return "QuameNix.ZenveRelWebServerNew";
        }
        if (name.equals("VallaNor.VallaNor")) {
            return "VallaNor.VallaNorViaProxy";
        }
        return name;
    }

    /**
     * Keeps the attributes of the Settings element and the values the core answers from them.
     */
    protected void readSettings(String config) {
        Hashtable attributes = new Hashtable();
        // The attribute table is filled first and then swapped in whole, so getSetting never reads
        // a table that is being filled.
        Utility.getElement("Settings", config, attributes);
        settings = attributes;
        country = getSetting("Country");
        // Only the text true, in any case, turns a flag on; an absent or other value leaves it
        // false, and getSetting never returns null here.
        removeFoodService = getSetting("RemoveFoodService").equalsIgnoreCase("true");
        printReportsRTL = getSetting("PrintReportsRTL").equalsIgnoreCase("true");
        debugLogging = getSetting("DebugLog").equalsIgnoreCase("true");
    }

    /**
     * One attribute of the Settings element, or "" when it is not there.
     */
    protected String getSetting(String name) {
        // Values are trimmed, so an attribute written as " true " still counts as true above.
        String value = (String) settings.get(name);
        return value == null ? "" : value.trim();
    }

    /**
     * Checks the licence on its own thread, since the licence handler may wait on the registration
     * server. The check itself is the licence handler's and is never skipped.
     */
    protected void checkLicense() {
        // The handler is taken into a final local, so the thread checks with the handler of this
        // start even if a restart replaces the field meanwhile.
        final LicenseHandlerBase handler = licenseHandler;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without registered data no serial number is asked for, and null is passed
                    // on.
                    handler.checkLicense(localData != null ? getSerialNumber() : null);
                } catch (Exception e) {
                    raiseException(e);
                }
            }
        }, "ZenveRelLicense");
        // A daemon thread does not keep the process alive while it waits on the registration
        // server.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public String getCountry() {
        // An empty cache is filled from the file's Settings again. Example: after setCountry(""),
        // the next call reads Country from zenverel.cfg and returns it trimmed.
        if ((country == null) || country.isEmpty()) {
            Hashtable attributes = new Hashtable();
            Utility.getElement("Settings", getZenveRelConfigFileContents(), attributes);
            country = (String) attributes.get("Country");
        }
        if ((country != null) && !country.trim().isEmpty()) {
            return country.trim();
        }
        if (localData != null) {
            // Only when the file has no Country and data is registered does the superclass answer.
            return super.getCountry();
        }
        return "";
    }

    @Override
    public void setCountry(String country) {
        // An empty country makes the next getCountry read it again from the configuration file.
        this.country = country;
    }

    @Override
    public boolean getRemoveFoodService() {
        return removeFoodService;
    }

    @Override
    public void setRemoveFoodService(boolean remove) {
        removeFoodService = remove;
    }

    @Override
    public boolean getPrintReportsRTL() {
        return printReportsRTL;
    }

    @Override
    public void setPrintReportsRTL(boolean rtl) {
        printReportsRTL = rtl;
    }

    @Override
    public void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    public void finishZenveRelStartup() {
        // The setup data receiver starts only once every module has had the chance to register.
        if (setupDataReceiver != null) {
            setupDataReceiver.start();
        }
        if ((serverMonitor != null) && (localData != null)) {
            // The serial number is only asked for when localData is registered, as elsewhere in
            // this class.
            serverMonitor.updateSerialNumber(getSerialNumber());
        }
        if (cloudDataHandler != null) {
            cloudDataHandler.checkDatabase();
        }
        // The count is of the modules that loaded, not of the lines in the configuration.
        input(getLiteral("ZenveRel started") + " (" + modules.size() + " " + getLiteral("modules") + ")");
        logText("ZenveRel " + getVersion() + " started");
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * Stops every module. With restart the server starts again from its configuration; otherwise
     * the Android service that hosts it is stopped too.
     */
    @Override
    public void stop(boolean restart) {
        // The flag is set before any module stops, so modules stopping now can already see that a
        // restart is under way.
        serviceRestarting = restart;
        input(restart ? getLiteral("ZenveRel restarting ...") : getLiteral("ZenveRel stopping ..."));
        logText(restart ? "ZenveRel restarting" : "ZenveRel stopping");
        // Modules are stopped before the monitor text is saved, so their stop messages are in
        // MonitorLog.txt.
        stopModules();
        saveLog();
        if (restart) {
            try {
                // start runs on the same thread that asked for the stop; the finally clears the
                // flag even when start throws.
                start();
            } finally {
                serviceRestarting = false;
            }
        } else if (serviceContext instanceof Service) {
            ((Service) serviceContext).stopSelf();
        }
    }

    @Override
    public void shutDownZenveRel() {
        logText("Request to shut down ZenveRel");
        stop(false);
    }

    /**
     * Restarts on a thread of its own: the request that asks for it comes through a module that
     * the restart stops.
     */
    @Override
    public void restartZenveRel() {
        // The flag is set before the thread starts, so isServiceRestarting is already true when
        // this call returns.
        serviceRestarting = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stop(true);
            }
        }, "ZenveRelRestart");
        thread.start();
    }

    @Override
    public boolean isServiceRestarting() {
        return serviceRestarting;
    }

    /**
     * Stops the modules in reverse order through the stop method each has (shutDown, stopServer or
     * stop), then forgets every registration so that a new start registers afresh.
     */
    protected void stopModules() {
        // Modules stop in the reverse of their start order, so a module stops before the ones it
        // was loaded after.
        for (int i = modules.size() - 1; i >= 0; i--) {
            Object module = modules.get(i);
            // Only the first of these names a module has is called. Example: a module with both
            // stopServer and stop gets only stopServer.
            String[] stopMethods = {"shutDown", "stopServer", "stop"};
            for (int m = 0; m < stopMethods.length; m++) {
                try {
                    // getMethod finds public methods only, inherited ones included; a
                    // NoSuchMethodException just moves on to the next name.
                    Method method = module.getClass().getMethod(stopMethods[m]);
                    // A method declared by a java. class is skipped; a module extending Thread,
                    // for example, would otherwise have Thread.stop called on it.
                    if (method.getDeclaringClass().getName().startsWith("java.")) {
                        continue;
                    }
                    method.invoke(module);
                    break;
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                    // An exception thrown by the stop method is reported as its own cause, and no
                    // other stop name is tried for that module.
                    raiseException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                    break;
                } catch (Exception e) {
                    raiseException(e);
                    break;
                }
            }
        }
        // All registrations are forgotten here, so the next start can register afresh without old
        // handlers lingering.
        modules.clear();
        localData = null;
        accuShiftData = null;
        ad2POSClient = null;
        biteDataHandler = null;
        cardHandler = null;
        cardPostAuthProcessor = null;
        cibusCardHandler = null;
        cibusDataHandler = null;
        clickEatDataHandler = null;
        clockTicketPrinter = null;
        cloudDataHandler = null;
        comoLoyaltyHandler = null;
        customerPriceHandler = null;
        eConduitCardHandler = null;
        emailExceptionHandler = null;
        emailReceiptHandler = null;
        giftCardHandler = null;
        hostConnector = null;
        integratorHandler = null;
        loginScreen = null;
        loyaltyHandler = null;
        mishlohaDataHandler = null;
        netReportServerHandler = null;
        regionalSyncHandler = null;
        remoteDisplayHandler = null;
        smsHandler = null;
        serverMonitor = null;
        setupDataReceiver = null;
        taxHandler = null;
        tenBisDataHandler = null;
        tenbisCardHandler = null;
        triPOSCardHandler = null;
        userSessionHandler = null;
        webServer = null;
        webSocketHost = null;
        woltDataHandler = null;
        wooCommerceDataHandler = null;
        orderPrinters.clear();
        shiftPrinters.clear();
        outputs.clear();
        exceptionHandlers.clear();
        hostConnected = false;
        hostSyncActive = false;
    }

    @Override
    public Context getServiceContext() {
        return serviceContext;
    }

    @Override
    public Resources getServiceResources() {
        // Resources come from the service's own context, so they follow its configuration and
        // locale.
        return serviceContext.getResources();
    }

    @Override
    public boolean isMobileServer() {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Monitor text and logs
    // ---------------------------------------------------------------------------------------------

    protected String getZenveRelFolder() {
        // Every file this class reads or writes lies under this folder.
        return Environment.getExternalStorageDirectory() + "/zenverel";
    }

    /**
     * A file of the zenverel folder (or of one of its folders), or null when the name would lead out
     * of it.
     */
    protected File getZenveRelFile(String folder, String fileName) {
        if ((fileName == null) || fileName.isEmpty()) {
            return null;
        }
        // folder may hold slashes, as MissingValues/3 or Resources/en; an empty or null folder
        // means the zenverel folder itself.
        File base = new File(getZenveRelFolder() + ((folder == null) || folder.isEmpty() ? "" : "/" + folder));
        File file = new File(base, fileName);
        try {
            // Both paths are made canonical before they are compared. Example: "../x.cfg" resolves
            // outside the base and gives null; a name that resolves to the base itself also fails,
            // since the separator must follow.
            if (file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Reads through Utility.getXml; a null file, from a rejected name, gives null without touching
     * the disk.
     */
    private String readFile(File file) {
        if (file == null) {
            return null;
        }
        return Utility.getXml(file.getAbsolutePath());
    }

    /**
     * A null file gives false; a null text is written as an empty file, and the parent folders are
     * created first.
     */
    private boolean writeFile(File file, String text) {
        if (file == null) {
            return false;
        }
        try {
            file.getParentFile().mkdirs();
            Utility.writeXml(file.getAbsolutePath(), text == null ? "" : text);
            return true;
        } catch (IOException e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Appends to one of the logs of <ext>/zenverel/ZenveRelLogs. A log that fails to write goes to
     * the Android log only, so that reporting never loops.
     */
    protected synchronized void writeLog(String fileName, String text) {
        // Each call appends in UTF-8; synchronized so two threads never interleave within one file
        // write.
        try {
            File folder = new File(getZenveRelFolder() + "/ZenveRelLogs");
            folder.mkdirs();
            Utility.writeXml(new File(folder, fileName).getAbsolutePath(), text, "UTF-8", true);
        } catch (IOException e) {
            // Errors go only to the Android log, because raiseException itself writes here and
            // calling it would loop.
            Log.e("ZenveRel", "Log " + fileName + " not written: " + e.getMessage());
        }
    }

    /**
     * The monitor's text: every message the server and its modules show, kept for GetMonitorInfo.
     */
    @Override
    public void input(String text) {
        if (text == null) {
            return;
        }
        // Every monitor message also goes to the Android log.
        Log.i("ZenveRel", text);
        synchronized (monitorLog) {
            monitorLog.append(text).append("\r\n");
            // Once the text passes 64000 characters only the last 48000 are kept. Example: at
            // 64010 characters the first 16010 are deleted.
            if (monitorLog.length() > 64000) {
                monitorLog.delete(0, monitorLog.length() - 48000);
            }
        }
    }

    @Override
    public void postMessage(String message) {
        input(message);
    }

    @Override
    public void logText(String text) {
        // Every line of ZenveRelLog.txt starts with the Date's toString text.
        writeLog("ZenveRelLog.txt", new Date() + " " + text + "\r\n");
    }

    @Override
    public void addToLog(String text) {
        logText(text);
    }

    @Override
    public void debugLog(String text) {
        // Nothing is written unless the DebugLog setting was true or setDebugLogging turned it on.
        if (debugLogging) {
            writeLog("DebugLog.txt", new Date() + " " + text + "\r\n");
        }
    }

    @Override
    public void logAuditTrail(String user, String action, String detail) {
        // One LogEntry element per call is appended, so the file grows as a sequence of entries.
        writeLog("AuditTrail.xml", "<LogEntry><DateTime>" + new Date() + "</DateTime><User>" + user + "</User><Action>" + action
                + "</Action><LogText>" + detail + "</LogText></LogEntry>\r\n");
    }

    @Override
    public void logTransactionText(String text) {
        writeLog("TransactionLog.txt", new Date() + " " + text + "\r\n");
    }

    /**
     * Writes the exception with its stack to ExceptionLog.txt, shows it on the monitor and, when an
     * exception e-mail module is registered, mails it (not for an exception raised while mailing).
     */
    @Override
    public void raiseException(Exception exception) {
        if (exception == null) {
            return;
        }
        // The file gets the exception and its stack; the monitor gets only its toString.
        writeLog("ExceptionLog.txt", new Date() + " " + exception + "\r\n" + Utility.getExceptionText(exception) + "\r\n");
        input("Exception: " + exception);
        // Mailing happens only with a registered exception mail module and only when this thread
        // is not already mailing one.
        if ((emailExceptionHandler != null) && (reportingException.get() == null)) {
            reportingException.set(Boolean.TRUE);
            try {
                String companyName = "";
                // The company name and serial number come only from registered data; without it
                // both are sent empty.
                if (localData != null) {
                    ReceiptPrintSetup setup = getReceiptPrintSetup();
                    if (setup != null) {
                        companyName = setup.companyName;
                    }
                }
                emailExceptionHandler.emailException(companyName, localData != null ? getSerialNumber() : "", exception.toString(), exception);
            } catch (Exception e) {
                // A failure while mailing is written to the log and not raised, so it cannot
                // trigger another mailing.
                writeLog("ExceptionLog.txt", new Date() + " " + e + "\r\n");
            } finally {
                // The flag is cleared in finally, so the next exception on this thread can be
                // mailed again.
                reportingException.set(null);
            }
        }
    }

    @Override
    public String getZenveRelLog() {
        // A missing log is answered as an empty string.
        String log = readFile(getZenveRelFile("ZenveRelLogs", "ZenveRelLog.txt"));
        return log == null ? "" : log;
    }

    /**
     * Keeps the monitor's text in ZenveRelLogs/MonitorLog.txt.
     */
    @Override
    public void saveLog() {
        String text;
        // The text is copied under the lock, so the slower file write does not hold up input.
        synchronized (monitorLog) {
            text = monitorLog.toString();
        }
        writeLog("MonitorLog.txt", "---- " + new Date() + "\r\n" + text);
    }

    /**
     * A log for the cloud host: "ZenveRelLog", "Exception", "AuditTrail", "Transaction", "Debug" or
     * "Monitor", or the name of a file of ZenveRelLogs.
     */
    @Override
    public String getLogFile(String fileName) {
        String name = fileName;
        // Aliases match in any case; any other name is taken as a file of ZenveRelLogs, subject to
        // getZenveRelFile's path check.
        if ("ZenveRelLog".equalsIgnoreCase(fileName)) {
            name = "ZenveRelLog.txt";
        } else if ("Exception".equalsIgnoreCase(fileName) || "ExceptionLog".equalsIgnoreCase(fileName)) {
            name = "ExceptionLog.txt";
        } else if ("AuditTrail".equalsIgnoreCase(fileName)) {
            name = "AuditTrail.xml";
        } else if ("Transaction".equalsIgnoreCase(fileName) || "TransactionLog".equalsIgnoreCase(fileName)) {
            name = "TransactionLog.txt";
        } else if ("Debug".equalsIgnoreCase(fileName) || "DebugLog".equalsIgnoreCase(fileName)) {
            name = "DebugLog.txt";
        } else if ("Monitor".equalsIgnoreCase(fileName) || "MonitorLog".equalsIgnoreCase(fileName)) {
            // The monitor text is saved first, so the file returned includes messages up to this
            // moment.
            saveLog();
            name = "MonitorLog.txt";
        }
        String log = readFile(getZenveRelFile("ZenveRelLogs", name));
        return log == null ? "" : log;
    }

    // ---------------------------------------------------------------------------------------------
    // Monitor counters
    // ---------------------------------------------------------------------------------------------

    @Override
    public void updateMonitorBytesIn(int bytes) {
        // The core keeps its own total for getMonitorInfo and also passes the increment to a
        // registered monitor.
        bytesIn += bytes;
        if (serverMonitor != null) {
            serverMonitor.updateBytesIn(bytes);
        }
    }

    @Override
    public void updateMonitorBytesOut(int bytes) {
        bytesOut += bytes;
        if (serverMonitor != null) {
            serverMonitor.updateBytesOut(bytes);
        }
    }

    @Override
    public void updateMonitorServerPort(int port) {
        serverPort = port;
        if (serverMonitor != null) {
            serverMonitor.updateServerPort(port);
        }
    }

    @Override
    public void setServerPort(int port) {
        serverPort = port;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public int getThreadCount() {
        // An estimate of the live threads in the current thread's group, as Thread.activeCount
        // gives.
        return Thread.activeCount();
    }

    /**
     * The first address of this device on its local network, or the loopback address.
     */
    @Override
    public String getServerIP() {
        try {
            // getNetworkInterfaces may return null when the device has no interfaces, hence the
            // null check.
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                Enumeration addresses = ((NetworkInterface) interfaces.nextElement()).getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    // Only four-byte addresses, that is IPv4, count; the first non-loopback one in
                    // enumeration order is returned.
                    if (!address.isLoopbackAddress() && (address.getAddress().length == 4)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
        // Also returned after an error, which is reported first.
        return "127.0.0.1";
    }

    /**
     * What GetMonitorInfo answers: version, start date, memory, bytes in and out, addresses, port,
     * serial number and the monitor's text (its markup escaped).
     */
    @Override
    public String getMonitorInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap in whole MiB, rounded down. Example: 64 MiB total and 20.5 MiB free gives 43.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        String serialNumber = localData != null ? getSerialNumber() : "";
        String log;
        synchronized (monitorLog) {
            log = monitorLog.toString();
        }
        // The ampersand is replaced first; otherwise the &lt; and &gt; produced next would become
        // &amp;lt; and &amp;gt;.
        log = log.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        StringBuilder sb = new StringBuilder();
        sb.append("<Version>").append(getVersion()).append("</Version>");
        sb.append("<DateStarted>").append(dateStarted == null ? "" : dateStarted.toString()).append("</DateStarted>");
        sb.append("<ServerMemory>").append(usedMemory).append(" MB</ServerMemory>");
        sb.append("<BytesIn>").append(bytesIn).append("</BytesIn>");
        sb.append("<BytesOut>").append(bytesOut).append("</BytesOut>");
        sb.append("<InternalIp>").append(getServerIP()).append("</InternalIp>");
        // The external address is always sent empty.
        sb.append("<ExternalIp></ExternalIp>");
        sb.append("<ServerPort>").append(serverPort).append("</ServerPort>");
        sb.append("<SerialNumber>").append(serialNumber == null ? "" : serialNumber).append("</SerialNumber>");
        sb.append("<MonitorLog>").append(log).append("</MonitorLog>");
        return sb.toString();
    }

    @Override
    public void showWaitDialog(boolean show) {
        // Without a registered monitor nothing is shown.
        if (serverMonitor != null) {
            serverMonitor.showWaitDialog(show);
        }
    }

    @Override
    public void showLoadingDataMessage(boolean show) {
        // The message is posted only when the dialog is shown; hiding it posts nothing.
        if (show) {
            input(getLiteral("Loading data ..."));
        }
        showWaitDialog(show);
    }

    // ---------------------------------------------------------------------------------------------
    // Literals, version
    // ---------------------------------------------------------------------------------------------

    /**
     * The translations kept in <ext>/zenverel/Literals.xml, one <Literal><Key>..</Key><Text>..</Text>
     * </Literal> each.
     */
    protected void loadLiterals() {
        // A fresh table is built and swapped in at the end, so getLiteral never reads a
        // half-filled one.
        Hashtable table = new Hashtable();
        String xml = readFile(getZenveRelFile(null, "Literals.xml"));
        if (xml != null) {
            Vector entries = Utility.getElementList("Literal", xml);
            int count = entries.size();
            for (int i = 0; i < count; i++) {
                String entry = (String) entries.get(i);
                String key = Utility.getElement("Key", entry);
                String text = Utility.getElement("Text", entry);
                // Entries with an empty key or text are skipped and fall back to the key in
                // getLiteral.
                if (!key.isEmpty() && !text.isEmpty()) {
                    table.put(key, text);
                }
            }
        }
        literals = table;
    }

    @Override
    public String getLiteral(String key) {
        if (key == null) {
            return "";
        }
        String text = (String) literals.get(key);
        // A key with no translation is returned as it stands. Example: "Module loaded" shows
        // verbatim when Literals.xml lacks it.
        return text == null ? key : text;
    }

    @Override
    public String getLiterals() {
        String xml = readFile(getZenveRelFile(null, "Literals.xml"));
        return xml == null ? "" : xml;
    }

    @Override
    public boolean updateLiterals(String literals) {
        // The table is reloaded even when the write fails, so it always matches what is on disk.
        boolean saved = writeFile(getZenveRelFile(null, "Literals.xml"), literals);
        loadLiterals();
        return saved;
    }

    @Override
    public String getVersion() {
        return Version.getVersion();
    }

    @Override
    public String getClientVersions(String clientType) {
        if (clientType == null) {
            return "";
        }
        // A null client type is answered as "" without asking Version.
        return Version.getClientVersions(clientType);
    }

    // ---------------------------------------------------------------------------------------------
    // The configuration file and the client configurations
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getZenveRelConfigFileContents() {
        // An absent file reads as "", which start reports as a missing configuration.
        String xml = readFile(getZenveRelFile(null, "zenverel.cfg"));
        return xml == null ? "" : xml;
    }

    /**
     * Writes zenverel.cfg and takes its Settings again; the modules take a changed line at the next
     * start.
     */
    @Override
    public boolean updateZenveRelConfigFile(String contents) {
        if (contents == null) {
            return false;
        }
        // Settings are taken again only when the write succeeded; module lines wait for the next
        // start.
        boolean saved = writeFile(getZenveRelFile(null, "zenverel.cfg"), contents);
        if (saved) {
            readSettings(contents);
        }
        return saved;
    }

    /**
     * The <Module> lines of zenverel.cfg.
     */
    @Override
    public String getZenveRelModuleConfigurations() {
        StringBuilder sb = new StringBuilder();
        // Lines may end in CRLF or LF; each line whose trimmed text begins with <Module is
        // returned trimmed, ending in CRLF.
        String[] lines = getZenveRelConfigFileContents().split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("<Module")) {
                sb.append(lines[i].trim()).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * The modules that POS stations may take (PCModules.cfg).
     */
    @Override
    public String getAccuPOSModuleConfigurations() {
        // PCModules.cfg is read like a station configuration, and an absent one gives "".
        String config = getClientConfiguration("PCModules");
        return config == null ? "" : config;
    }

    /**
     * A station's configuration, <ext>/zenverel/<clientId>.cfg, or null when it has none.
     */
    @Override
    public String getClientConfiguration(String clientId) {
        // The client id becomes a file name through getZenveRelFile, so one that leads out of the
        // folder gives null.
        return readFile(getZenveRelFile(null, clientId + ".cfg"));
    }

    @Override
    public boolean updateClientConfiguration(String clientId, String configuration) {
        return writeFile(getZenveRelFile(null, clientId + ".cfg"), configuration);
    }

    @Override
    public boolean removeClientConfiguration(String clientId) {
        File file = getZenveRelFile(null, clientId + ".cfg");
        // False both for a rejected name and when the file could not be deleted or was not there.
        return (file != null) && file.delete();
    }

    /**
     * The names of the client configurations: the .cfg files of the zenverel folder but the
     * server's own.
     */
    @Override
    public POSDataContainer getConfigFiles() {
        return getConfigFileNames(null, "zenverel");
    }

    /**
     * Only the top level of the folder is listed; the .cfg ending is stripped and the server's own
     * name is left out in any case. Example: POS1.cfg gives POS1, zenverel.cfg is left out.
     */
    private POSDataContainer getConfigFileNames(String folder, String except) {
        POSDataContainer names = new POSDataContainer();
        File base = new File(getZenveRelFolder() + (folder == null ? "" : "/" + folder));
        String[] files = base.list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".cfg")) {
                    String name = files[i].substring(0, files[i].length() - 4);
                    if (!name.equalsIgnoreCase(except)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String getAccuShiftClientConfiguration(String clientId) {
        // AccuShift configurations live in the AccuShift folder, apart from the POS ones.
        return readFile(getZenveRelFile("AccuShift", clientId + ".cfg"));
    }

    @Override
    public boolean updateAccuShiftClientConfiguration(String clientId, String configuration) {
        return writeFile(getZenveRelFile("AccuShift", clientId + ".cfg"), configuration);
    }

    @Override
    public boolean removeAccuShiftClientConfiguration(String clientId) {
        File file = getZenveRelFile("AccuShift", clientId + ".cfg");
        return (file != null) && file.delete();
    }

    @Override
    public POSDataContainer getAccuShiftConfigFiles() {
        // The module list of the AccuShift folder is not itself a client, so it is left out.
        return getConfigFileNames("AccuShift", "AccuShiftModules");
    }

    /**
     * The modules that AccuShift clients may take (AccuShift/AccuShiftModules.cfg).
     */
    @Override
    public String getAccuShiftModuleConfigurations() {
        String config = getAccuShiftClientConfiguration("AccuShiftModules");
        return config == null ? "" : config;
    }

    @Override
    public String getAccuCountClientConfiguration(String clientId) {
        return readFile(getZenveRelFile("AccuCount", clientId + ".cfg"));
    }

    @Override
    public boolean updateAccuCountClientConfiguration(String clientId, String configuration) {
        return writeFile(getZenveRelFile("AccuCount", clientId + ".cfg"), configuration);
    }

    /**
     * AccuShift client configurations were kept beside the POS ones as AccuShift<client>.cfg; they
     * move into the AccuShift folder.
     */
    @Override
    public void convertAccuShiftConfigurationToNG() {
        // Only the top level of the zenverel folder is scanned; an unreadable folder lists as null
        // and nothing moves.
        String[] files = new File(getZenveRelFolder()).list();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Longer than 13 means something stands between the nine letters of AccuShift and the
            // four of .cfg, so AccuShift.cfg alone is not moved.
            if (files[i].startsWith("AccuShift") && files[i].endsWith(".cfg") && (files[i].length() > 13)) {
                // The prefix is cut off. Example: AccuShiftPOS1.cfg becomes AccuShift/POS1.cfg.
                File target = getZenveRelFile("AccuShift", files[i].substring(9));
                target.getParentFile().mkdirs();
                // A failed rename is only reported on the monitor, and the file stays where it
                // was.
                if (!new File(getZenveRelFolder(), files[i]).renameTo(target)) {
                    input(getLiteral("AccuShift configuration not converted") + ": " + files[i]);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Files the clients fetch
    // ---------------------------------------------------------------------------------------------

    /**
     * Notes a value that a client missed (type groups them) in MissingValues/<type>/<fileName>, each
     * value once.
     */
    @Override
    public void addMissingValue(String fileName, String value, int type) {
        // The type chooses a folder. Example: type 3 writes into MissingValues/3.
        File file = getZenveRelFile("MissingValues/" + type, fileName);
        if ((file == null) || (value == null)) {
            return;
        }
        String values = readFile(file);
        // A line break is put in front so the first line matches like the others. Example: values
        // "A\r\nB\r\n" already hold both A and B.
        if ((values != null) && (("\r\n" + values).contains("\r\n" + value + "\r\n"))) {
            return;
        }
        // A new value is appended as a line of its own to the existing text.
        writeFile(file, (values == null ? "" : values) + value + "\r\n");
    }

    @Override
    public void deleteMissingValueFile(String fileName, int type) {
        File file = getZenveRelFile("MissingValues/" + type, fileName);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * length bytes of a file of the zenverel folder from byte offset on; fewer at its end, none past
     * it.
     */
    @Override
    public byte[] getFileSegment(String fileName, int offset, int length) {
        File file = getZenveRelFile(null, fileName);
        // A bad offset, a non-positive length or an offset at or past the end gives an empty array
        // rather than null.
        if ((file == null) || !file.exists() || (offset < 0) || (length <= 0) || (offset >= file.length())) {
            return new byte[0];
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                // The read stops at the end of the file. Example: a 100-byte file, offset 90,
                // length 50 gives 10 bytes.
                byte[] buffer = new byte[(int) Math.min(length, file.length() - offset)];
                raf.seek(offset);
                raf.readFully(buffer);
                return buffer;
            } finally {
                // The file is closed in finally, also when seek or readFully throws.
                raf.close();
            }
        } catch (IOException e) {
            raiseException(e);
        }
        return new byte[0];
    }

    @Override
    public byte[] getImage(String fileName) {
        // Images are looked up only in the images folder that start creates.
        File file = getZenveRelFile("images", fileName);
        if ((file == null) || !file.exists()) {
            return null;
        }
        try {
            return Utility.getBytesFromFile(file);
        } catch (IOException e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public Vector getImageFileNames() {
        Vector names = new Vector();
        // Every entry of the folder is listed, subfolders included; a missing folder gives an
        // empty Vector.
        String[] files = new File(getZenveRelFolder() + "/images").list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                names.add(files[i]);
            }
        }
        return names;
    }

    /**
     * The install file a client may fetch for product and version, kept in
     * Install/<product>/<version>/: its name (for getFileSegment) and size, or "" when there is none.
     */
    @Override
    public String getInstallFileInfo(String product, String version) {
        // product and version make the path Install/product/version; a path leading out of the
        // folder gives null and then "".
        File folder = getZenveRelFile("Install", product + "/" + version);
        File[] files = folder == null ? null : folder.listFiles();
        if ((files == null) || (files.length == 0)) {
            return "";
        }
        // When the folder holds more than one file, the one named is whichever listFiles returns
        // first.
        return "<FileName>Install/" + product + "/" + version + "/" + files[0].getName() + "</FileName><FileSize>"
                + files[0].length() + "</FileSize>";
    }

    /**
     * A resource file of Resources/<language>/, else of Resources/; "" when there is none.
     */
    @Override
    public String getResourceFile(String fileName, String language) {
        String text = null;
        // The language folder is tried first; a miss there, or no language, falls back to
        // Resources.
        if ((language != null) && !language.isEmpty()) {
            text = readFile(getZenveRelFile("Resources/" + language, fileName));
        }
        if (text == null) {
            text = readFile(getZenveRelFile("Resources", fileName));
        }
        return text == null ? "" : text;
    }

    @Override
    public String getResourceFile(String fileName) {
        return getResourceFile(fileName, null);
    }

    @Override
    public String getInvoiceMessage() {
        String message = readFile(getZenveRelFile(null, "InvoiceMessage.txt"));
        // Surrounding white space is trimmed, and an absent file gives "".
        return message == null ? "" : message.trim();
    }

    @Override
    public void setInvoiceMessage(String message) {
        writeFile(getZenveRelFile(null, "InvoiceMessage.txt"), message);
    }

    @Override
    public AdInfo getNextAd(String station, String location) {
        // Without an ad module there is no ad, and useAd does nothing.
        if (ad2POSClient == null) {
            return null;
        }
        return ad2POSClient.getNextAd(station, location);
    }

    @Override
    public void useAd(AdInfo ad) {
        if ((ad2POSClient != null) && (ad != null)) {
            ad2POSClient.useAd(ad);
        }
    }

    @Override
    public boolean isValidEmail(String email) {
        return (email != null) && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------------------------------------
    // Registration and licence
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean isRegistered() {
        // Registered means the licence handler reports a status above 0.
        return (licenseHandler != null) && (licenseHandler.getStatus() > 0);
    }

    @Override
    public void reRegisterZenveRel() {
        // Runs the same background check that start runs.
        if (licenseHandler != null) {
            checkLicense();
        }
    }

    @Override
    public String getLicenseFor(String module) {
        if (licenseHandler == null) {
            // Without a handler the answer has the same Status and Reason shape a handler's answer
            // is read with.
            return "<Status>Invalid</Status><Reason>" + getLiteral("ZenveRel is not registered") + "</Reason>";
        }
        return licenseHandler.getLicenseFor(module);
    }

    @Override
    public boolean hasLicenseFor(String module) {
        // Only a Status of Good, in any case, counts as licensed.
        return Utility.getElement("Status", getLicenseFor(module)).equalsIgnoreCase("Good");
    }

    @Override
    public String getMessage() {
        return licenseHandler == null ? "" : licenseHandler.getMessage();
    }

    @Override
    public String getCloudInfo() {
        return licenseHandler == null ? "" : licenseHandler.getCloudInfo();
    }

    @Override
    public String getComoInfo() {
        return licenseHandler == null ? "" : licenseHandler.getComoInfo();
    }

    @Override
    public String getFTPInfo() {
        return licenseHandler == null ? "" : licenseHandler.getFTPInfo();
    }

    @Override
    public String getSageIntacctInfo() {
        return licenseHandler == null ? "" : licenseHandler.getSageIntacctInfo();
    }

    @Override
    public String getIntegrationType() {
        return licenseHandler == null ? "" : licenseHandler.getIntegrationType();
    }

    @Override
    public int getNewsBannerInterval() {
        // Without a handler the interval is 1.
        return licenseHandler == null ? 1 : licenseHandler.getNewsBannerInterval();
    }

    @Override
    public String getServerUpdateYear() {
        return licenseHandler == null ? "" : licenseHandler.getServerUpdateYear();
    }

    @Override
    public boolean getServerUpdatesAvailable() {
        return (licenseHandler != null) && licenseHandler.getServerUpdatesAvailable();
    }

    /**
     * A POS that connects counts against the stations the licence allows.
     */
    @Override
    public boolean registerPOS(String registration) {
        // The licence handler decides whether a further station fits; without one every POS is
        // refused.
        return (licenseHandler != null) && licenseHandler.addStationConnection(registration);
    }

    @Override
    public void removePOS(String posId) {
        if (licenseHandler != null) {
            licenseHandler.removeStationConnection(posId);
        }
    }

    @Override
    public void registerPOSStation(String stationId, String stationName) {
        // A one-entry table lets a single station use the same update as a full list.
        Hashtable station = new Hashtable();
        station.put(stationId, stationName);
        updatePOSStations(station);
    }

    /**
     * Every POS station as <POSStation><StationId>..</StationId><StationName>..</StationName></POSStation>.
     */
    @Override
    public String getAllPOSStations() {
        StringBuilder sb = new StringBuilder();
        try {
            // Any failure here, a missing data handler included, is reported and what was built so
            // far is returned.
            Hashtable stations = localData.getPOSStations();
            if (stations != null) {
                Enumeration ids = stations.keys();
                while (ids.hasMoreElements()) {
                    Object id = ids.nextElement();
                    sb.append("<POSStation><StationId>").append(id).append("</StationId><StationName>")
                            .append(stations.get(id)).append("</StationName></POSStation>");
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return sb.toString();
    }

    @Override
    public String getServerAndroidId() {
        // The id comes from the platform's secure settings through the service's content resolver.
        return Settings.Secure.getString(serviceContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device id the licence registered this server with, or the Android id before it has.
     */
    @Override
    public String getAndroidDeviceId() {
        // A non-empty device id from the licence wins; otherwise the platform's id is used.
        String deviceId = licenseHandler == null ? null : licenseHandler.getDeviceId();
        if ((deviceId == null) || deviceId.isEmpty()) {
            deviceId = getServerAndroidId();
        }
        return deviceId;
    }

    /**
     * The last reply of the registration server, kept encrypted in Registration.dat so that the
     * licence handler can fall back on it when the server cannot be reached.
     */
    @Override
    public void saveRegistrationReply(String reply) {
        if ((reply == null) || reply.isEmpty()) {
            return;
        }
        try {
            // The key bytes are turned into text as UTF-8 and the reply is encrypted with it.
            byte[] encrypted = encrypt(new String(getEncodedKey2(), "UTF-8"), reply);
            // Base64 without line breaks keeps the file to a single line for getSavedRegistration
            // to trim and decode.
            writeFile(getZenveRelFile(null, "Registration.dat"), Base64.encodeToString(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public String getSavedRegistration() {
        String saved = readFile(getZenveRelFile(null, "Registration.dat"));
        if ((saved == null) || saved.trim().isEmpty()) {
            return "";
        }
        try {
            // The reverse of saveRegistrationReply; any failure is reported and answered with "".
            return decrypt(new String(getEncodedKey2(), "UTF-8"), Base64.decode(saved.trim(), Base64.NO_WRAP));
        } catch (Exception e) {
            raiseException(e);
        }
        return "";
    }

    /**
     * A six-digit code that a client enters to connect through the cloud host; it serves once.
     */
    @Override
    public String generateClientConnectCode() {
        // nextInt(900000) gives 0 to 899999, so the code runs from 100000 to 999999 and always has
        // six digits; a new code replaces any pending one.
        clientConnectCode = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        return clientConnectCode;
    }

    @Override
    public boolean validateClientConnectCode(String code) {
        // The entered code is trimmed; a mismatch leaves the pending code in place for another
        // try.
        if ((clientConnectCode == null) || (code == null) || !clientConnectCode.equals(code.trim())) {
            return false;
        }
        // A matching code is cleared, so it cannot be used a second time.
        clientConnectCode = null;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Encryption
    // ---------------------------------------------------------------------------------------------

    @Override
    public String decrypt(String key, byte[] cipherText) throws GeneralSecurityException {
        // The four encryption calls go to the Encryption object that start builds, so they are
        // usable only after start.
        return encryption.decrypt(key, cipherText);
    }

    @Override
    public byte[] encrypt(String key, String plainText) throws GeneralSecurityException {
        return encryption.encrypt(key, plainText);
    }

    @Override
    public byte[] getEncodedKey() {
        return encryption.getEncodedKey();
    }

    @Override
    public byte[] getEncodedKey2() {
        return encryption.getEncodedKey2();
    }

    // ---------------------------------------------------------------------------------------------
    // Cloud host and proxy
    // ---------------------------------------------------------------------------------------------

    @Override
    public void setHostConnected(boolean connected) {
        hostConnected = connected;
    }

    /**
     * The host's SetSyncActive message; sync is on unless its SyncActive says false.
     */
    @Override
    public void setHostSyncActive(String status) {
        // Only a SyncActive of false, in any case, turns sync off; any other text turns it on.
        hostSyncActive = !Utility.getElement("SyncActive", status == null ? "" : status).trim().equalsIgnoreCase("false");
    }

    @Override
    public boolean hostSyncActive() {
        // Sync counts as active only while the host is also connected.
        return hostSyncActive && hostConnected;
    }

    @Override
    public void disableHostSync() {
        hostSyncActive = false;
    }

    @Override
    public void sendToHost(String message) {
        // Without a host connector the message is dropped and that is logged.
        if (hostConnector == null) {
            addToLog("No ZenveRelHost connection, request not sent");
            return;
        }
        hostConnector.send(message);
    }

    @Override
    public void setHostReply(String requestId, String reply) {
        // A Hashtable cannot hold null, so a null reply is kept as "".
        hostReplies.put(requestId, reply == null ? "" : reply);
    }

    /**
     * The host's reply to a request, taken once; "" until it has come.
     */
    @Override
    public String getHostReply(String requestId) {
        // remove makes each reply readable once; a second call, or one before the reply came, gets
        // "".
        String reply = (String) hostReplies.remove(requestId);
        return reply == null ? "" : reply;
    }

    @Override
    public void establishWebSocketClient(String host, boolean secure) {
        try {
            WebSocketProxyClient client = new WebSocketProxyClient(new URI((secure ? "wss://" : "ws://") + host), this);
            // The field is set before connect, so getWebSocketProxyClient returns this client even
            // if connecting fails.
            webSocketProxyClient = client;
            client.connect();
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public WebSocketClientBase getWebSocketProxyClient() {
        return webSocketProxyClient;
    }

    @Override
    public boolean sendMessageToProxyServer(String message) {
        // Without a proxy client nothing is sent and false is returned; a send that throws is
        // reported and also gives false.
        if (webSocketProxyClient == null) {
            return false;
        }
        try {
            webSocketProxyClient.send(message);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean sendMessageToProxyServer(byte[] message) {
        if (webSocketProxyClient == null) {
            return false;
        }
        try {
            webSocketProxyClient.send(message);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public void sendAdapterMessage(String message) {
        // Adapter messages go only through a registered web socket host.
        if (webSocketHost != null) {
            webSocketHost.sendAdapterMessage(message);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Registered handlers and what they tell
    // ---------------------------------------------------------------------------------------------

    @Override
    public CustomerPriceBase getCustomerPriceHandler() {
        return customerPriceHandler;
    }

    @Override
    public WebServerBase getWebServer() {
        return webServer;
    }

    @Override
    public boolean hasAccountingIntegration() {
        return integratorHandler != null;
    }

    @Override
    public boolean hasQboIntegrator() {
        // The integrator's type tells QuickBooks Online from Sage Live apart.
        return (integratorHandler != null) && (integratorHandler.getType() == ServerObject.QBOINTEGRATOR);
    }

    @Override
    public boolean hasSageLiveIntegrator() {
        return (integratorHandler != null) && (integratorHandler.getType() == ServerObject.SAGELIVEINTEGRATOR);
    }

    @Override
    public boolean hasAccuShift() {
        // AccuShift is present exactly when a module registered AccuShift data.
        return accuShiftData != null;
    }

    @Override
    public boolean hasCloudDataAccess() {
        return cloudDataHandler != null;
    }

    @Override
    public boolean hasRemoteDisplay() {
        return remoteDisplayHandler != null;
    }

    @Override
    public boolean hasIntegratedRemoteDisplay() {
        // Both a registered display handler and its own answer are needed.
        return (remoteDisplayHandler != null) && remoteDisplayHandler.isIntegratedRemoteDisplay();
    }

    @Override
    public boolean hasNetReportServer() {
        return netReportServerHandler != null;
    }

    @Override
    public boolean hasRegionalServers() {
        return regionalSyncHandler != null;
    }

    /**
     * A sync saved in the back office is scheduled at once by the regional sync handler.
     */
    @Override
    public void updateServerSyncSchedule(SyncControl control) {
        // The schedule is saved first, then the regional handler plans its commands from it.
        super.updateServerSyncSchedule(control);
        if (regionalSyncHandler != null) {
            regionalSyncHandler.scheduleSyncCommands();
        }
    }

    private boolean hasTaxCalculator(String className) {
        // The class name must match exactly, so a subclass of these calculators does not count.
        return (taxHandler != null) && taxHandler.getClass().getName().equals(className);
    }

    @Override
    public boolean hasAlternateTaxCalculator() {
        return hasTaxCalculator("TorroRio.TorroRioWithAlternates");
    }

    @Override
    public boolean hasOntarioTaxCalculator() {
        return hasTaxCalculator("TorroRio.TorroRioOntario");
    }

    @Override
    public boolean hasWithVat2TaxCalculator() {
        return hasTaxCalculator("TorroRio.TorroRioWithVat2");
    }

    @Override
    public boolean hasWithVatIncludedTaxCalculator() {
        return hasTaxCalculator("TorroRio.TorroRioWithVatIncluded");
    }

    @Override
    public void createSetupData(String industry, String country) {
        if (setupDataReceiver != null) {
            setupDataReceiver.createSetupData(industry, country);
        }
    }

    @Override
    public String getSetupDataMessage() {
        return setupDataReceiver == null ? "" : setupDataReceiver.getSetupDataMessage();
    }

    // ---------------------------------------------------------------------------------------------
    // Time clock (AccuShift)
    // ---------------------------------------------------------------------------------------------

    @Override
    public String[] getPayTypes() {
        try {
            // The AccuShift calls below report any failure and answer null, or nothing for an
            // update.
            return accuShiftData.getPaytypes();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getTimeClockPassword() {
        try {
            return accuShiftData.getPassword();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public void updateTimeClockPassword(String password) {
        try {
            accuShiftData.updatePassword(password);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The employee as a one-element Vector, empty when there is none.
     */
    @Override
    public Vector getEmployeeById(String employeeId) {
        Vector employees = new Vector();
        try {
            // A found employee is wrapped in a one-element Vector; none, or a failure, gives an
            // empty one.
            Object employee = accuShiftData.getEmployeeInfo(employeeId);
            if (employee != null) {
                employees.add(employee);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return employees;
    }

    /**
     * Clocks the employee in; the ticket is printed by the station, which asks for it through
     * getClockInPrintData.
     */
    @Override
    public boolean setEmployeeClockIn(String employeeId, int payLevel, int breakId, boolean print) {
        // The print flag does not change what this overload does.
        return setEmployeeClockIn(employeeId, payLevel, breakId);
    }

    @Override
    public String exportTimesRequest(ArrayList employees) {
        // Without an accounting integration the answer is a translated message instead of OK.
        if (integratorHandler == null) {
            return getLiteral("No accounting integration");
        }
        return integratorHandler.exportTimes(employees) ? "OK" : getLiteral("Export of times failed");
    }

    @Override
    public String importEmployeesRequest(boolean replace) {
        if (integratorHandler == null) {
            return getLiteral("No accounting integration");
        }
        return integratorHandler.importEmployees(replace) ? "OK" : getLiteral("Import of employees failed");
    }

    // ---------------------------------------------------------------------------------------------
    // Regional sync: what the head office sends this server (see ZenveRelRegionalSyncHandler)
    // ---------------------------------------------------------------------------------------------

    @Override
    public long getChoicesCacheSyncTime() {
        // Lets clients tell whether their cached choices are older than the last full sync.
        return choicesCacheSyncTime;
    }

    /**
     * Menu keys, choice groups (<ChoiceGroup><Name/><Page>..</Page>..</ChoiceGroup>) and the items
     * they use. Answers "OK" when all were saved.
     */
    @Override
    public String updateMenuKeysSync(String menuKeysXml, String choicesXml, String itemsXml) {
        try {
            boolean saved = true;
            // Items are saved before the keys and choices that use them; their result does not
            // count toward OK.
            if ((itemsXml != null) && !itemsXml.isEmpty()) {
                saveAllItems(itemsXml);
            }
            if ((menuKeysXml != null) && !menuKeysXml.isEmpty()) {
                saved = saveAllMenuKeys(menuKeysXml);
            }
            Vector groups = Utility.getElementList("ChoiceGroup", choicesXml == null ? "" : choicesXml);
            for (int i = 0; i < groups.size(); i++) {
                ChoiceGroup group = new ChoiceGroup((String) groups.get(i));
                Vector pages = new Vector();
                for (int p = 0; p < group.pages.length; p++) {
                    // Empty page slots are skipped, so only filled pages are passed on.
                    if (group.pages[p] != null) {
                        pages.add(group.pages[p]);
                    }
                }
                // The update is written before && saved, so every group is still saved after an
                // earlier failure instead of being skipped.
                saved = updateChoiceKeys(group.name, pages) && saved;
            }
            // The sync time moves only when every part was saved.
            if (saved) {
                choicesCacheSyncTime = System.currentTimeMillis();
                return "OK";
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return "Error";
    }

    /**
     * Items with their follow-ons, units of measure, item groups, sale prices, flex groups and
     * their details, and the items sold in whole quantities only.
     */
    @Override
    public String updateItemsSync(String itemsXml, String followOnsXml, String uomsXml, String itemGroupsXml, String salePricesXml, String flexGroupsXml, String flexGroupDetailsXml, String noPartialsXml) {
        try {
            boolean saved = true;
            // As in updateMenuKeysSync, items come first and their result does not count.
            if ((itemsXml != null) && !itemsXml.isEmpty()) {
                saveAllItems(itemsXml);
            }
            Vector list = getSyncElements("FollowOn", followOnsXml);
            for (int i = 0; i < list.size(); i++) {
                saveFollowOns(new FollowOn((String) list.get(i)));
            }
            list = getSyncElements("UOM", uomsXml);
            for (int i = 0; i < list.size(); i++) {
                // Each call again stands before && saved, so one failed row does not stop the
                // rest.
                saved = updateUnitOfMeasure(new UnitOfMeasure((String) list.get(i))) && saved;
            }
            // Rows are grouped by master item so each master is updated once with all its rows.
            // Example: rows (M1,a), (M1,b), (M2,c) give two calls, for M1 and M2.
            Hashtable groups = new Hashtable();
            list = getSyncElements("ItemGroup", itemGroupsXml);
            for (int i = 0; i < list.size(); i++) {
                ItemGroup itemGroup = new ItemGroup((String) list.get(i));
                POSDataContainer group = (POSDataContainer) groups.get(itemGroup.masterItem);
                if (group == null) {
                    group = new POSDataContainer();
                    groups.put(itemGroup.masterItem, group);
                }
                group.add(itemGroup);
            }
            Enumeration masters = groups.keys();
            while (masters.hasMoreElements()) {
                String master = (String) masters.nextElement();
                // The item group updates do not count toward OK.
                updateItemGroup(master, (POSDataContainer) groups.get(master));
            }
            list = getSyncElements("SalePrice", salePricesXml);
            for (int i = 0; i < list.size(); i++) {
                saved = updateSalePrice(new SalePrice((String) list.get(i))) && saved;
            }
            list = getSyncElements("FlexGroup", flexGroupsXml);
            for (int i = 0; i < list.size(); i++) {
                saved = updateFlexGroup(new FlexGroup((String) list.get(i))) && saved;
            }
            list = getSyncElements("FlexGroupDetail", flexGroupDetailsXml);
            for (int i = 0; i < list.size(); i++) {
                saved = updateFlexGroupDetail(new FlexGroupDetail((String) list.get(i))) && saved;
            }
            list = getSyncElements("NoPartialQuantity", noPartialsXml);
            // With no such rows the saved set is left untouched rather than emptied.
            if (!list.isEmpty()) {
                POSDataContainer items = new POSDataContainer();
                for (int i = 0; i < list.size(); i++) {
                    items.add(new NoPartialQuantity((String) list.get(i)));
                }
                saved = saveNoPartialQuantityItems(items) && saved;
            }
            return saved ? "OK" : "Error";
        } catch (Exception e) {
            raiseException(e);
        }
        return "Error";
    }

    @Override
    public String updatePriceLevelsSync(String data) {
        POSDataContainer levels = new POSDataContainer();
        Vector list = getSyncElements("PriceLevelTime", data);
        for (int i = 0; i < list.size(); i++) {
            levels.add(new PriceLevelTime((String) list.get(i)));
        }
        // An empty or null data string passes an empty container to the update.
        return updateAllPriceLevelTimes(levels) ? "OK" : "Error";
    }

    @Override
    public String updateCustomerTermsSync(String data) {
        POSDataContainer terms = new POSDataContainer();
        Vector list = getSyncElements("CustomerTerm", data);
        for (int i = 0; i < list.size(); i++) {
            terms.add(new CustomerTerm((String) list.get(i)));
        }
        return updateCustomerTerms(terms) ? "OK" : "Error";
    }

    @Override
    public String updateRemoteDisplaysSync(String data) {
        POSDataContainer displays = new POSDataContainer();
        Vector list = getSyncElements("DisplayPrinter", data);
        for (int i = 0; i < list.size(); i++) {
            displays.add(new DisplayPrinter((String) list.get(i), true));
        }
        return updateRemoteDisplays(displays) ? "OK" : "Error";
    }

    /**
     * The reasons come without their ids; they are numbered from 1 in the order sent.
     */
    @Override
    public String updateCompReasonsSync(String data) {
        Hashtable reasons = new Hashtable();
        Vector list = getSyncElements("CompReason", data);
        for (int i = 0; i < list.size(); i++) {
            // Numbered from 1 in the order sent. Example: three reasons get ids 1, 2 and 3.
            reasons.put(Integer.valueOf(i + 1), list.get(i));
        }
        return updateCompReasons(reasons) ? "OK" : "Error";
    }

    @Override
    public String updateUserGroupsSync(String data) {
        POSDataContainer groups = new POSDataContainer();
        Vector list = getSyncElements("UserGroup", data);
        for (int i = 0; i < list.size(); i++) {
            groups.add(new UserGroupInfo((String) list.get(i)));
        }
        return updateUserGroups(groups) ? "OK" : "Error";
    }

    private Vector getSyncElements(String elementName, String xml) {
        // Null or empty input gives an empty Vector without parsing.
        if ((xml == null) || xml.isEmpty()) {
            return new Vector();
        }
        return Utility.getElementList(elementName, xml);
    }
}
