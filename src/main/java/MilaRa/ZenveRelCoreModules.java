package MilaRa;

import POSBase.POSData;
import PriteNor.AccuShiftData;

import android.content.Context;

import java.util.Vector;

/**
 * The core's own part: where the service's Context is kept, where the modules of zenverel.cfg are
 * loaded, and where they register themselves through the setters below.
 */
public abstract class ZenveRelCoreModules extends ZenveRelCoreData {
    protected Context serviceContext = null;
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
    protected Vector orderPrinters = new Vector();
    protected Vector shiftPrinters = new Vector();
    protected Vector outputs = new Vector();
    protected Vector exceptionHandlers = new Vector();
    protected LicenseHandlerBase licenseHandler = null;
    protected EncryptionBase encryption = null;
    protected CardsSetupHandlerBase cardsSetupHandler = null;

    public ZenveRelCoreModules(Context serviceContext) {
        this.serviceContext = serviceContext;
    }

    @Override
    public void setLocalDataHandler(POSData handler) {
        this.localData = handler;
    }

    @Override
    public void setLocalDataHandler(AccuShiftData handler) {
        this.accuShiftData = handler;
    }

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
}
