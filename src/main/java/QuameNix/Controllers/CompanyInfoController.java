/*
 * Serves the company setup screen: getCompanyInfo gathers company, pricing, gratuity,
 * receipt-email and serial-number settings from ServerCore into one JSON object split into
 * sections, and saveCompanyInfo parses a posted JSON string, copies its fields onto the current
 * setup objects and writes them back through ServerCore. Two values live outside those objects, in
 * the server configuration modules: the VAT GL account in the "Settings" module and the
 * service-fee flag in the "DalneNia.TriPOSCardHandler" module, both read and written through a
 * ServerConfigurationController built on the current request. The class also lists tax codes,
 * stores an uploaded logo and triggers re-registration. Every public handler first checks the
 * session token and returns at once if it is invalid.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.CompanySetupInfo;
import QuasaLix.GratuitySetup;
import QuasaLix.JSONString;
import QuasaLix.PricingSetup;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.TaxCode;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyInfoController extends AbstractController {

    public CompanyInfoController(
            ZenveRelWebServerNew webServer,
            ServerCore core,
            Socket socket,
            String path,
            Hashtable paramHashTable) {
        super(webServer, core, socket, path, paramHashTable);
    }

    public void getCompanyInfo() {
        if (!sessionTokenValid()) return;

        JSONObject jsonCompanyInfo = new JSONObject();
        CompanySetupInfo companySetupInfo = core.getCompanySetup();
        GratuitySetup gratuitySetup = core.getGratuitySetup();
        PricingSetup pricingSetup = core.getPricingSetup();
        String serialNumber = core.getSerialNumber();
        boolean autokeyCreate = core.isAutoCreateMenuButtons();

        // Each section is filled in its own try block, so a JSONException in one leaves that
        // section partly filled while the others are still built and sent.
        JSONObject jInfo = new JSONObject();
        try {
            jInfo.put("transactionNumber", companySetupInfo.transactionNumber);
            jInfo.put("priceLimit", pricingSetup.priceLimit);
            jInfo.put("dayStart", companySetupInfo.dayStartTime);
            jInfo.put("invoiceNumber", companySetupInfo.invoiceNumber);
            jInfo.put("returnNumber", companySetupInfo.returnNumber);
            jInfo.put("quantity", pricingSetup.quantityLimit);
            jInfo.put("taxCode", companySetupInfo.salesTaxCode);
            jInfo.put("useAccuPOSEmailAsSender", companySetupInfo.useAccuPOSEmailAsSender);
        }
        catch (JSONException je) { }

        JSONObject jArthur = new JSONObject();
        try {
            jArthur.put("tenderSummary", companySetupInfo.tenderSummaryAcct);
            jArthur.put("siteName", companySetupInfo.siteName);
            jArthur.put("sendTips", gratuitySetup.sendTips);
            jArthur.put("classSales", companySetupInfo.qbClassExports);
            jArthur.put("accountingInvoicePrefix", companySetupInfo.accountingInvoicePrefix);
            // The VAT GL account is read from the "Settings" module, the same module
            // saveCompanyInfo writes it to.
            ServerConfigurationController config =
                    new ServerConfigurationController(webServer, core, socket, path, parameters);
            String glAccount = config.getModuleParam("Settings", "VatGlAccount");
            jArthur.put("vatGlAccount", glAccount);
        }
        catch (JSONException je) { }

        JSONObject jCreditCard = new JSONObject();
        try {
            jCreditCard.put("slipLimit", companySetupInfo.creditCardLimit);
            jCreditCard.put("gratuityHandling", gratuitySetup.tipsHandling);
            // An includeTipLimit of -1 is sent as alwaysInclude true; any other value, e.g. 20,
            // gives false, and the raw number is still sent as gratutityInclusion.
            if (gratuitySetup.includeTipLimit == -1) {
                jCreditCard.put("alwaysInclude", true);
            } else {
                jCreditCard.put("alwaysInclude", false);
            }
            jCreditCard.put("defaultPrice", pricingSetup.priceColumn);
            jCreditCard.put("gratutityInclusion", gratuitySetup.includeTipLimit);
            jCreditCard.put("serviceFeeAmount", companySetupInfo.serviceFeeAmount);
            jCreditCard.put("serviceFeePercent", companySetupInfo.serviceFeePercent);
            jCreditCard.put("serviceFeeLimit", companySetupInfo.serviceFeeLimit);
            jCreditCard.put("cashDiscountPercent", companySetupInfo.cashDiscountPercent);
            jCreditCard.put("credsOnFile", companySetupInfo.credsOnFile);
            // This flag comes from the TriPOS card handler module in the server configuration, not
            // from the company setup object.
            jCreditCard.put("includeServiceFeeInAmount", getTriPosIncludeServiceFeeInAmount());
        }
        catch (JSONException je) { }

        JSONObject jSMS = new JSONObject();
        JSONObject jRoundUp = new JSONObject();
        try {
            jSMS.put("smsAuth1", companySetupInfo.smsAuth1);
            jSMS.put("smsAuth2", companySetupInfo.smsAuth2);
            jSMS.put("smsAuth3", companySetupInfo.smsAuth3);
            jSMS.put("smsPhone", companySetupInfo.smsPhone);
            jSMS.put("orderReadySMSMessage", companySetupInfo.orderReadySMSMessage);

            jRoundUp.put("roundUpAmount1", companySetupInfo.roundUpAmount1);
            jRoundUp.put("roundUpAmount2", companySetupInfo.roundUpAmount2);
            jRoundUp.put("roundUpAmount3", companySetupInfo.roundUpAmount3);
            jRoundUp.put("roundUpAmount4", companySetupInfo.roundUpAmount4);
        }
        catch (JSONException je) { }

        ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();

        JSONObject jSmtpSetup = new JSONObject();
        try {
            jSmtpSetup.put("emailAccount",receiptPrintSetup.receiptEmailAccount);
            jSmtpSetup.put("emailPassword",receiptPrintSetup.receiptEmailPassword);
            jSmtpSetup.put("smtpServer",receiptPrintSetup.receiptEmailSMTPServer);
            jSmtpSetup.put("smtpPort",receiptPrintSetup.receiptEmailSMTPPort);

            // useClientEmail ends up true only when both the SMTP server and port are non-null and
            // non-empty; e.g. a server set with port "" gives false.
            boolean useClientEmail = true;
            if(receiptPrintSetup == null ||
               receiptPrintSetup.receiptEmailSMTPServer == null ||
               receiptPrintSetup.receiptEmailSMTPServer.isEmpty() ||
               receiptPrintSetup.receiptEmailSMTPPort == null ||
               receiptPrintSetup.receiptEmailSMTPPort.isEmpty()) {
              useClientEmail = false;
            }
            jSmtpSetup.put("useClientEmail",useClientEmail);
        }
        catch (JSONException je) { }

        try {
            jsonCompanyInfo.put("company_info", jInfo);
            jsonCompanyInfo.put("accounting_integration", jArthur);
            jsonCompanyInfo.put("credit_card", jCreditCard);
            jsonCompanyInfo.put("smsAuth", jSMS);
            jsonCompanyInfo.put("serialNumber", serialNumber);
            jsonCompanyInfo.put("autoCreateMenuKeys", autokeyCreate);
            jsonCompanyInfo.put("roundUp", jRoundUp);
            jsonCompanyInfo.put("smtpSetup", jSmtpSetup);
            // The client connect code is generated and included only when the request's token has
            // access to "ZenveRel Host Setup".
            if(webServer.hasAccess(
                    "ZenveRel Host Setup", parameters.get("token"))) {
                jsonCompanyInfo.put("clientConnectCode", core.generateClientConnectCode());
            }
        }
        catch (JSONException je) { }

        // The reply is sent even when some sections failed to fill.
        webServer.sendJsonResponse(socket, jsonCompanyInfo.toString());
    }

    /**
     * Returns the IncludeServiceFeeInAmount flag of the first module named
     * "DalneNia.TriPOSCardHandler" that carries that key in the configuration's "modules" array.
     * It returns false when no such module or key exists, or when a JSONException occurs, for
     * example a module lacking moduleName, which ends the scan early.
     */
    boolean getTriPosIncludeServiceFeeInAmount() {
        try {
            ServerConfigurationController configurationJson = new ServerConfigurationController(webServer, core, socket, path, parameters);
            JSONObject serverConfiguration = configurationJson.getJsonServerConfiguration();
            JSONArray jsonArray = serverConfiguration.getJSONArray("modules");
            int numberOfModules = jsonArray.length();
            for (int moduleIndex = 0; moduleIndex < numberOfModules; moduleIndex++) {
                JSONObject module = jsonArray.getJSONObject(moduleIndex);
                String moduleName = module.getString("moduleName");
                if (moduleName != null && moduleName.equals("DalneNia.TriPOSCardHandler")) {
                    if (module.has("IncludeServiceFeeInAmount")) {
                        return module.getBoolean("IncludeServiceFeeInAmount");
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the flag on the first module named "DalneNia.TriPOSCardHandler", saves that module
     * through saveModule and stops; if no module has that name nothing is saved. A JSONException
     * while scanning is printed and swallowed, so the caller cannot tell whether the flag was
     * stored.
     */
    void updateTriPosIncludeServiceFeeInAmount(boolean ytIncludeServiceFeeInAmount) {
        try {
            ServerConfigurationController serverConfigurationController =
                    new ServerConfigurationController(webServer, core, socket, path, parameters);
            JSONObject serverConfigJsonObject =  serverConfigurationController.getJsonServerConfiguration();
            JSONArray jsonArray = serverConfigJsonObject.getJSONArray("modules");
            int numberOfModules = jsonArray.length();
            for (int moduleIndex = 0; moduleIndex < numberOfModules; moduleIndex++) {
                JSONObject module = jsonArray.getJSONObject(moduleIndex);
                String moduleName = module.getString("moduleName");
                if (moduleName != null && moduleName.equals("DalneNia.TriPOSCardHandler")) {
                    module.put("IncludeServiceFeeInAmount", ytIncludeServiceFeeInAmount);
                    serverConfigurationController.saveModule(module);
                    return;
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Without a non-empty companyInfo parameter nothing is saved, autoCreateMenuKeys is ignored
     * too, and the reply is success false with status 500.
     */
    public void saveCompanyInfo() throws UnsupportedEncodingException {
        if (!sessionTokenValid()) return;

        String encodedCompanySetupInfo = parameters.get("companyInfo");
        String autoMenuKey = parameters.get("autoCreateMenuKeys");
        // result stays 0 unless every step in the try completes; error carries the exception text
        // back to the caller on failure.
        int result = 0;
        String error = null;
        if (encodedCompanySetupInfo != null && !encodedCompanySetupInfo.trim().isEmpty()) {
            try {
                // The current setup objects are fetched so that only the fields copied below
                // change; any field not listed keeps the value it had.
                CompanySetupInfo companySetupInfo = core.getCompanySetup();
                GratuitySetup gratuitySetup = core.getGratuitySetup();
                PricingSetup pricingSetup = core.getPricingSetup();

                encodedCompanySetupInfo = URLDecoder.decode(encodedCompanySetupInfo, "UTF-8");

                // The same decoded string feeds all three constructors and the Utility lookups
                // below.
                CompanySetupInfo companySetupInfoUpdated = new CompanySetupInfo(new JSONString(encodedCompanySetupInfo));
                PricingSetup pricingSetupUpdate = new PricingSetup(new JSONString(encodedCompanySetupInfo));
                GratuitySetup gratuitySetupUpdate = new GratuitySetup(new JSONString(encodedCompanySetupInfo));
                String serialNumber =
                        Utility.getJSONString(encodedCompanySetupInfo, "serialNumber");
                String vatGlAccount =
                        Utility.getJSONString(encodedCompanySetupInfo, "vatGlAccount");

                boolean b = Utility.getJSONBoolean(encodedCompanySetupInfo, "includeServiceFeeInAmount");

                Utility.getJSONBoolean(encodedCompanySetupInfo.toString(), "alwaysInclude");

                companySetupInfo.transactionNumber = companySetupInfoUpdated.transactionNumber;
                companySetupInfo.dayStartTime = companySetupInfoUpdated.dayStartTime;
                companySetupInfo.invoiceNumber = companySetupInfoUpdated.invoiceNumber;
                companySetupInfo.returnNumber = companySetupInfoUpdated.returnNumber;
                companySetupInfo.salesTaxCode = companySetupInfoUpdated.salesTaxCode;
                companySetupInfo.tenderSummaryAcct = companySetupInfoUpdated.tenderSummaryAcct;
                companySetupInfo.siteName = companySetupInfoUpdated.siteName;
                companySetupInfo.qbClassExports = companySetupInfoUpdated.qbClassExports;
                companySetupInfo.accountingInvoicePrefix = companySetupInfoUpdated.accountingInvoicePrefix;
                companySetupInfo.creditCardLimit = companySetupInfoUpdated.creditCardLimit;
                companySetupInfo.serviceFeeAmount = companySetupInfoUpdated.serviceFeeAmount;
                companySetupInfo.serviceFeePercent = companySetupInfoUpdated.serviceFeePercent;
                companySetupInfo.serviceFeeLimit = companySetupInfoUpdated.serviceFeeLimit;
                companySetupInfo.cashDiscountPercent = companySetupInfoUpdated.cashDiscountPercent;
                companySetupInfo.credsOnFile = companySetupInfoUpdated.credsOnFile;
                companySetupInfo.useAccuPOSEmailAsSender = companySetupInfoUpdated.useAccuPOSEmailAsSender;
                companySetupInfo.smsAuth1 = companySetupInfoUpdated.smsAuth1;
                companySetupInfo.smsAuth2 = companySetupInfoUpdated.smsAuth2;
                companySetupInfo.smsAuth3 = companySetupInfoUpdated.smsAuth3;
                companySetupInfo.smsPhone = companySetupInfoUpdated.smsPhone;
                companySetupInfo.orderReadySMSMessage = companySetupInfoUpdated.orderReadySMSMessage;
                companySetupInfo.roundUpAmount1 = companySetupInfoUpdated.roundUpAmount1;
                companySetupInfo.roundUpAmount2 = companySetupInfoUpdated.roundUpAmount2;
                companySetupInfo.roundUpAmount3 = companySetupInfoUpdated.roundUpAmount3;
                companySetupInfo.roundUpAmount4 = companySetupInfoUpdated.roundUpAmount4;
                companySetupInfo.country = companySetupInfoUpdated.country;

                pricingSetup.priceLimit = pricingSetupUpdate.priceLimit;
                pricingSetup.quantityLimit = pricingSetupUpdate.quantityLimit;
                pricingSetup.priceColumn = pricingSetupUpdate.priceColumn;

                gratuitySetup.tipsHandling = gratuitySetupUpdate.tipsHandling;
                gratuitySetup.sendTips = gratuitySetupUpdate.sendTips;
                gratuitySetup.includeTipLimit = gratuitySetupUpdate.includeTipLimit;

                {

                    // The receipt-email settings come from a nested "smtpSetup" object; if it or
                    // any of its four keys is missing, getJSONObject or getString throws and none
                    // of the save and update calls below run.
                    JSONObject jObject = new JSONObject(encodedCompanySetupInfo);
                    JSONObject smtpSetupJSON = jObject.getJSONObject("smtpSetup");

                    ReceiptPrintSetup receiptPrintSetup = core.getReceiptPrintSetup();

                    receiptPrintSetup.receiptEmailAccount = smtpSetupJSON.getString("emailAccount");
                    receiptPrintSetup.receiptEmailPassword = smtpSetupJSON.getString("emailPassword");
                    receiptPrintSetup.receiptEmailSMTPServer = smtpSetupJSON.getString("smtpServer");
                    receiptPrintSetup.receiptEmailSMTPPort = smtpSetupJSON.getString("smtpPort");

                    // The VAT GL account is stored as an active "Settings" module, where
                    // getCompanyInfo reads it back.
                    JSONObject moduleJson = new JSONObject();
                    moduleJson.put("moduleName", "Settings");
                    moduleJson.put("isActive", "true");
                    moduleJson.put("VatGlAccount", String.valueOf(vatGlAccount));
                    ServerConfigurationController config =
                            new ServerConfigurationController(webServer, core, socket, path, parameters);
                    // The module and the TriPOS flag are saved before the core updates, so if a
                    // later update throws they stay saved while the caller is told the save
                    // failed.
                    config.saveModule(moduleJson);
                    updateTriPosIncludeServiceFeeInAmount(b);
                    core.updateCompanySetup(companySetupInfo);
                    core.updatePricingSetup(pricingSetup);
                    core.updateGratuitySetup(gratuitySetup);
                    core.updateSerialNumber(serialNumber);
                    core.updateReceiptPrintSetup(receiptPrintSetup);
                    core.setCountry(companySetupInfo.country);
                }
                result = 1;

            } catch (Exception e) { e.printStackTrace(); error = e.toString(); }

            // The auto-create flag is applied after the try, so it takes effect even when the rest
            // of the save failed; any value other than "true" (case-insensitive) turns it off,
            // while an absent or blank value leaves it unchanged.
            if (autoMenuKey != null && !autoMenuKey.trim().isEmpty()) {
                if (autoMenuKey.equalsIgnoreCase("true")) {
                    core.setAutoKeyCreate(true);
                } else {
                    core.setAutoKeyCreate(false);
                }
            }

        }

        JSONObject jsonStatus = new JSONObject();
        try {
            if (result != 0) {
                jsonStatus.put("success", true);
                webServer.sendJsonResponse(socket, jsonStatus.toString());
            } else {
                jsonStatus.put("success", false);
                // On failure error holds the exception text; when companyInfo was missing error is
                // null, and org.json's put with a null value leaves the key out.
                jsonStatus.put("error", error);
                webServer.sendJsonResponse(socket, jsonStatus.toString(), 500);
            }

        } catch (JSONException je) { }
    }

    public void getTaxCodes() {
        if (!sessionTokenValid()) return;

        JSONArray jsonArray = new JSONArray();
        // The tax codes are copied into a new list, and each code is sent as both id and value, so
        // a code X gives {"id": X, "value": X}.
        ArrayList<TaxCode> taxCodes = new ArrayList(core.getTaxCodes());
        for (TaxCode taxCode : taxCodes) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", taxCode.code );
                jsonObject.put("value", taxCode.code);
                jsonArray.put(jsonObject);

            } catch (JSONException e) { }
        }
        String resultsArray = jsonObjectToResultsObject(jsonArray).toString();
        webServer.sendJsonResponse(socket, resultsArray);
    }

    /**
     * Writes the bytes of the "file" parameter to images/logo.png under the server's user
     * directory, replacing any existing logo.
     */
    public void uploadLogoImage() {

        if (!sessionTokenValid()) return;

        String userDir = webServer.getUserDir();
        String fileSeparator = System.getProperty("file.separator");
        String psFileName = userDir + fileSeparator + "images" + fileSeparator + "logo.png";

        boolean result = false;
        byte[] byteFile = (byte[]) (Object) parameters.get("file");

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(psFileName);
            outStream.write(byteFile);
            // Closing inside the try lets a failed final flush count as failure; the finally
            // closes again whenever the stream was opened, which covers a throwing write, and a
            // second close has no effect.
            outStream.close();
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (outStream != null) {
                try { outStream.close(); } catch (Exception ignored) { }
            }
        }

        try {
            JSONObject jsonStatus = new JSONObject();
            if (result) {
                jsonStatus.put("success", true);
                webServer.sendJsonResponse(socket, jsonStatus.toString());
                // The "Logo" host sync status is marked only after a successful write, once the
                // reply has been sent.
                core.updateHostSyncStatus("Logo",true);
            } else {
                jsonStatus.put("success", false);
                webServer.sendJsonResponse(socket, jsonStatus.toString(), 500);
            }
        } catch (JSONException e) { }
    }

    public void reRegister() {
        if (!sessionTokenValid()) return;

        JSONObject jsonStatus = new JSONObject();
        // Success is reported once reRegisterZenveRel returns; this handler has no failure reply
        // of its own.
        core.reRegisterZenveRel();
        
        try {
            jsonStatus.put("success", true);
        }
        catch (JSONException je) { }
        webServer.sendJsonResponse(socket, jsonStatus.toString());
    }
}
