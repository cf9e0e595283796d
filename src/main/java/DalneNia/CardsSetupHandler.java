/*
 * Keeps card-processing settings in an encrypted file under external storage and converts them to
 * and from CardsSetup objects. getCardsInfo reads the file, Base64-decodes it and decrypts it with
 * the key from Encryption.getEncodedKey2, and saveCardsInfo reverses those steps, so both must use
 * the same key and encoding. When the file is absent, getCardsInfo first builds it from an older
 * Cards.cfg in the working directory through loadCardsConfiguration. That older file may be plain
 * text or DESede-encrypted bytes. saveCardsMerchantId is a read-modify-write on top of
 * getCardsInfo and saveCardsInfo, and errors are logged or swallowed rather than thrown.
 */
package DalneNia;

import MilaRa.CardsSetupHandlerBase;
import MilaRa.Utility;

import QuasaLix.CardsSetup;

import Security.Encryption;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CardsSetupHandler implements CardsSetupHandlerBase {

    @Override
    public void saveCardsMerchantId(String info) {
        // Starts from the current decrypted settings, so every field other than the merchant id
        // and the two triPos values keeps its stored value.
        String text = this.getCardsInfo();
        CardsSetup tempSettings = new CardsSetup(text);
        try {
            // The input is itself Base64 ciphertext under the same key as the config file; a
            // decode or decrypt failure jumps to the catch and nothing is written.
            byte[] encryptedBytes = Base64.decode(info, Base64.DEFAULT);
            Encryption enc = new Encryption();
            String deScrypted = enc.decrypt(new String(enc.getEncodedKey2(), "UTF-8"), encryptedBytes);
            tempSettings.merchantId = Utility.getElement("MerchantId", deScrypted);
            String triPosAcceptor = Utility.getElement("TPA", deScrypted);
            String triPosToken = Utility.getElement("TPT", deScrypted);
            // Both triPos values must be non-empty to be applied; if either is missing, the stored
            // pair stays as it was, so a half pair is never written.
            if (triPosAcceptor != null && !triPosAcceptor.isEmpty() && triPosToken != null && !triPosToken.isEmpty()){
                tempSettings.triPosAcceptor = triPosAcceptor;
                tempSettings.triPosToken = triPosToken;
            }
            String newInfo = tempSettings.toXml();
            this.saveCardsInfo(newInfo);
        } catch (Exception e) {
            Log.e("CardsSetupHandler", "Could not save merchant id", e);
        }
    }

    @Override
    public void saveCardsInfo(String info) {
        // This path must match the one getCardsInfo reads, or saved settings will not be found.
        String path = Environment.getExternalStorageDirectory() + "/zenverel/" + "CardsInfo.cfg";
        try {
            Encryption enc = new Encryption();
            String encrypted = Base64.encodeToString(enc.encrypt(new String(enc.getEncodedKey2(),"UTF-8"), info), Base64.DEFAULT);
            // An empty encoding leaves any existing file untouched instead of overwriting it.
            if (!encrypted.isEmpty())
                Utility.writeXml(path, encrypted);
        } catch (Exception e) {
            Log.e("CardsSetupHandler", "Could not save cards info", e);
        }
    }

    @Override
    public String getCardsInfo() {
        StringBuilder text = new StringBuilder();

        try {

            String path = Environment.getExternalStorageDirectory() + "/zenverel/" + "CardsInfo.cfg";

            File file = new File(path);
            // Migration step: with no file yet, the legacy settings are converted and written in
            // the new encrypted format, so the read below finds a file.
            if (!file.exists()) {//if file does not exist, create from old configuration
                CardsSetup oldSeting = this.loadCardsConfiguration();
                String newFormatData = oldSeting.toXml();
                this.saveCardsInfo(newFormatData);
            }

            BufferedReader br = new BufferedReader(new FileReader(path));
            String line;

            // Lines are joined with no separator; the Base64 text was wrapped into lines when
            // written, and joining them restores one continuous encoded string for decoding.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();

            line = text.toString();
            if (!line.isEmpty()) {
                byte[] encrypted = Base64.decode(line, Base64.DEFAULT);
                if (encrypted != null) {
                    Encryption enc = new Encryption();
                    String decrypted = enc.decrypt(new String(enc.getEncodedKey2(),"UTF-8"), encrypted);
                    return decrypted;
                }
            }
        } catch (Exception e) {

        }

        // Reached on an empty file or on any exception, including a failed decrypt, so callers
        // must handle a null result.
        return null;
    }

    /**
     * Reads the legacy Cards.cfg from the working directory and maps its elements onto a fresh
     * CardsSetup; if an exception occurs, the partly filled object is returned as is.
     */
    public CardsSetup loadCardsConfiguration() {
        CardsSetup tempSettings = new CardsSetup();
        try {
            String path = System.getProperty("user.dir") + File.separator + "Cards.cfg";
            BufferedReader br = new BufferedReader(new FileReader(path));
            StringBuffer fileString = new StringBuffer();

            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                fileString.append(line);
                fileString.append(System.getProperty("line.separator"));
            }
            br.close();

            // plain-text files contain a <User> element, otherwise the file is encrypted
            if (fileString.indexOf("<User") < 0) {
                // The file is read again as raw bytes because ciphertext cannot pass through the
                // line-based text read above intact.
                File file = new File(path);
                byte[] bytes = Utility.getBytesFromFile(file);

                String result = this.decrypt(bytes);

                fileString = new StringBuffer(result);
            }

            String data = fileString.toString();
            tempSettings.gateway = Utility.getElement("Gateway", data);
            // A missing or empty Gateway element falls back to a fixed default gateway name.
            if (tempSettings.gateway == null || tempSettings.gateway.length() == 0)
                tempSettings.gateway = "Cynergy";

            tempSettings.merchantId = Utility.getElement("MerchantId", data);
            // Older files hold the merchant id under User, which is used when MerchantId is absent
            // or empty.
            if (tempSettings.merchantId == null || tempSettings.merchantId.isEmpty())
                tempSettings.merchantId = Utility.getElement("User", data);

            tempSettings.merchantPassword = Utility.getElement("Password", data);
            tempSettings.giftCardUserId = Utility.getElement("GiftCardUser", data);
            tempSettings.giftCardPassword = Utility.getElement("GiftCardPassword", data);
            // Each flag is true only for a case-insensitive match of the word true; any other text
            // gives false.
            tempSettings.processPostAuth = Utility.getElement("ProcessPostAuth", data).compareToIgnoreCase("True") == 0;
            tempSettings.isOpen247 = Utility.getElement("IsOpen247", data).compareToIgnoreCase("True") == 0;
            tempSettings.roomChargeOutlet = Utility.getElement("RoomChargeOutlet", data);
            tempSettings.processGratuities = Utility.getElement("Gratutity", data).compareToIgnoreCase("True") == 0;
            tempSettings.debugLogging = Utility.getElement("Log", data).compareToIgnoreCase("TRUE") == 0;
            tempSettings.emailAddress = Utility.getElement("Email", data);
            tempSettings.giftCardGroup = Utility.getElement("GiftCardGroup", data);
            tempSettings.giftGateway = Utility.getElement("GiftGateway", data);
            tempSettings.shvaDataPath = Utility.getElement("SHVADataPath", data);
            tempSettings.sendTransNumber = Utility.getElement("SendTransNumber", data).compareToIgnoreCase("True") == 0;
            tempSettings.heartlandLicenseId = Utility.getElement("HeartlandLicenseId", data);
            tempSettings.heartlandSiteId = Utility.getElement("HeartlandSiteId", data);
            tempSettings.heartlandDeviceId = Utility.getElement("HeartlandDeviceId", data);
            tempSettings.alternateHost = Utility.getElement("Host", data);

            // isShvaUSD is set only for the two currency-specific gateway names tested here; for
            // any other gateway it keeps the CardsSetup default.
            if (tempSettings.gateway.equalsIgnoreCase("SHVA (NIS)") || tempSettings.gateway.equalsIgnoreCase("SHVA (USD)")) {
                tempSettings.isShvaUSD = tempSettings.gateway.equalsIgnoreCase("SHVA (USD)");
            }
            br.close();
        } catch (Exception e) {
        }
        return tempSettings;
    }


    /**
     * Decrypts legacy file bytes with DESede using the provider's default mode and padding for
     * that algorithm name, then builds the text with the platform default charset.
     */
    private static String decrypt (byte[] message) throws InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        // placeholder for the 24-byte DESede key
        final byte[] keyBytes = new byte[24];

        final SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");

        final Cipher cipher = Cipher.getInstance("DESede");

        cipher.init(Cipher.DECRYPT_MODE, key);

        final byte[] plainTextBytes = cipher.doFinal(message);

        return new String(plainTextBytes);
    }
}
