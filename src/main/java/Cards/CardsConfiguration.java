package Cards;

import MilaRa.Utility;

import QuasaLix.CardsSetup;

import Security.Encryption;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * The settings of the card engine. The merchant's card setup is the one the server keeps for the
 * web setup page (DalneNia.CardsSetupHandler): zenverel/CardsInfo.cfg, encrypted the same way.
 * The engine's own settings are in the plain file zenverel/CardsService.cfg:
 * <CardsService><Port>9500</Port><GatewayHost>http://...</GatewayHost><DatabasePath>..</DatabasePath></CardsService>
 * Port is the socket the Cards program listens on, GatewayHost the address of the card gateway
 * when the card setup names no alternate host, DatabasePath the store database of the desktop
 * post-auth (ApPostAuthProcessor).
 */
public class CardsConfiguration {
	public static final int DEFAULT_PORT = 9500;

	public boolean log = false;
	public boolean gratuity = false;
	public boolean isOpen247 = false;
	public boolean usingAltHost = false;
	public String email = "";

	CardsSetup setup = null;
	String gatewayHost = "";
	String databasePath = "";
	int port = DEFAULT_PORT;

	public CardsConfiguration() {
		String folder = Environment.getExternalStorageDirectory() + "/zenverel/";
		setup = new CardsSetup(readCardsInfo(folder + "CardsInfo.cfg"));

		String settings = Utility.getXml(folder + "CardsService.cfg");
		if (settings != null) {
			gatewayHost = Utility.getElement("GatewayHost", settings).trim();
			databasePath = Utility.getElement("DatabasePath", settings).trim();
			try {
				port = Integer.parseInt(Utility.getElement("Port", settings).trim());
			} catch (NumberFormatException e) {
				port = DEFAULT_PORT;
			}
		}

		log = setup.debugLogging;
		gratuity = setup.processGratuities;
		isOpen247 = setup.isOpen247;
		email = setup.emailAddress;
		usingAltHost = (setup.alternateHost != null) && (!setup.alternateHost.trim().isEmpty());
	}

	/** Reads the card setup as DalneNia.CardsSetupHandler.getCardsInfo does, without creating it. */
	private String readCardsInfo(String path) {
		try {
			if (!new File(path).exists()) {
				return null;
			}
			String text = Utility.getXml(path);
			if ((text == null) || (text.trim().isEmpty())) {
				return null;
			}
			byte[] encrypted = Base64.decode(text.trim(), Base64.DEFAULT);
			Encryption enc = new Encryption();
			return enc.decrypt(new String(enc.getEncodedKey2(), "UTF-8"), encrypted);
		} catch (Exception e) {
			Log.e("CardsConfiguration", "Could not read the card setup " + path, e);
			return null;
		}
	}

	public String getElement(String tag, String xml) {
		if (xml == null) {
			return "";
		}
		return Utility.getElement(tag, xml);
	}

	public Vector<String> getElementList(String tag, String xml) {
		if (xml == null) {
			return new Vector<String>();
		}
		return Utility.getElementList(tag, xml);
	}

	public String getGateway() {
		return setup.gateway;
	}

	/** The gift card gateway; the card gateway when the setup names none. */
	public String getGiftGateway() {
		if ((setup.giftGateway == null) || (setup.giftGateway.isEmpty())) {
			return setup.gateway;
		}
		return setup.giftGateway;
	}

	public boolean getGratuity() {
		return setup.processGratuities;
	}

	public boolean getPostAuth() {
		return setup.processPostAuth;
	}

	/** The card setup's alternate host, else the GatewayHost setting. */
	public String getHost() {
		if (usingAltHost) {
			return setup.alternateHost.trim();
		}
		return gatewayHost;
	}

	public String getUser() {
		return setup.merchantId;
	}

	public String getPassword() {
		return setup.merchantPassword;
	}

	public String getMerchantId() {
		return setup.merchantId;
	}

	public String getMerchantUserName() {
		return setup.merchantUser;
	}

	/** The gift card user, else the merchant. */
	public String getGiftCardUser() {
		if ((setup.giftCardUserId == null) || (setup.giftCardUserId.isEmpty())) {
			return setup.merchantId;
		}
		return setup.giftCardUserId;
	}

	/** The gift card password, else the merchant's. */
	public String getGiftCardPassword() {
		if ((setup.giftCardUserId == null) || (setup.giftCardUserId.isEmpty())) {
			return setup.merchantPassword;
		}
		return setup.giftCardPassword;
	}

	public String getDatabasePath() {
		return databasePath;
	}

	public String getSHVADataPath() {
		return setup.shvaDataPath;
	}

	public int getPort() {
		return port;
	}

	public boolean isCynergy() {
		return isGateway("Cynergy");
	}

	public boolean isSterling() {
		return isGateway("Sterling");
	}

	public boolean isSage() {
		return isGateway("Sage");
	}

	public boolean isMercury() {
		return isGateway("Mercury");
	}

	public boolean isMercuryMToken() {
		return isGateway("MercuryMToken");
	}

	public boolean isTSYS() {
		return isGateway("TSYS");
	}

	public boolean isSHVA_WS() {
		return isGateway("SHVA (WS)");
	}

	public boolean isDemo() {
		return isGateway("Demo");
	}

	private boolean isGateway(String name) {
		return (setup.gateway != null) && (setup.gateway.equalsIgnoreCase(name));
	}
}
