package zenverel.mobile;

import MilaRa.Utility;
import QuasaLix.NayaxAuth;
import Security.Encryption;

import accuservermobile.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's activity. On the first run (no zenverel.cfg in the zenverel folder of external storage)
 * it shows the region setup, SetupScreen or, in the Nayax flavour, NayaxSetupScreen; the choice lays
 * down configs/common/ and then the region's folder of configs/ from the app's assets into that
 * folder and starts ZenveRelService, which runs the server core. Later runs start the service at
 * once. From then on the activity talks to the core only over the POS socket
 * (ServiceSocketConnector): status, shut down, restart and the setup data import.
 * Settings, in the "zenverel" preferences: "Flavour" ("Nayax" for the Nayax flavour, empty
 * otherwise) and "NayaxUrl" (Nayax's back end, which checks the Nayax sign-in and the VPOS serial).
 */
public class ZenveRel extends Activity {
    static final String PREFERENCES = "zenverel";
    static final String DEFAULT_NAYAX_URL = "http://localhost:8095/";
    static final int STATUS_INTERVAL = 5000;
    static final int MENU_RESTART = 1;
    static final int MENU_SHUTDOWN = 2;
    static final int MENU_NAYAX = 3;

    /** True while a setup screen is up; SetupDataReceiverScreen.hide() clears it. */
    public boolean inSetup = false;

    FrameLayout root = null;
    TextView statusView = null;
    SetupScreen setupScreen = null;
    NayaxSetupScreen nayaxSetupScreen = null;
    SetupDataReceiverScreen setupDataReceiverScreen = null;
    ServiceSocketConnector serviceConnector = null;
    Handler messageHandler = null;
    Hashtable literals = new Hashtable();
    // The credentials last accepted by Nayax, with the token that checks the VPOS serial.
    NayaxAuth nayaxAuth = null;

    final Runnable statusRefresh = new Runnable() {
        @Override
        public void run() {
            final ServiceSocketConnector connector = getServiceConnector();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final String reply = connector.getMonitorInfo();
                    final boolean restarting = connector.serviceIsRestarting();
                    final String updateYear = connector.getServerUpdatesAvailable() ? connector.getServerUpdateYear() : "";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStatus(reply, restarting, updateYear);
                        }
                    });
                }
            }, "ZenveRelStatus");
            thread.start();
            messageHandler.postDelayed(statusRefresh, STATUS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NayaxSetupScreen sends what 3 here just before each error dialog; nothing else is known
        // of it, so the message is taken and left alone.
        messageHandler = new Handler(Looper.getMainLooper());
        loadLiterals();
        root = new FrameLayout(this);
        statusView = new TextView(this);
        statusView.setTextSize(18);
        statusView.setPadding(20, 20, 20, 20);
        root.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        if (new File(getZenveRelFolder(), "zenverel.cfg").exists()) {
            startZenveRelService();
        } else {
            inSetup = true;
            if (isNayaxFlavour()) {
                nayaxSetupScreen = new NayaxSetupScreen(this);
                nayaxSetupScreen.initialize(getScreenParameters());
                nayaxSetupScreen.show(true);
            } else {
                setupScreen = new SetupScreen(this);
                setupScreen.initialize(getScreenParameters());
                setupScreen.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        messageHandler.removeCallbacks(statusRefresh);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RESTART, Menu.NONE, getLiteral("Restart ZenveRel"));
        menu.add(Menu.NONE, MENU_SHUTDOWN, Menu.NONE, getLiteral("Shut Down ZenveRel"));
        if (isNayaxFlavour()) {
            menu.add(Menu.NONE, MENU_NAYAX, Menu.NONE, getLiteral("Nayax Settings"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_RESTART) {
            restartActivity();
        } else if (item.getItemId() == MENU_SHUTDOWN) {
            shutDownService();
        } else if (item.getItemId() == MENU_NAYAX) {
            if (nayaxSetupScreen == null) {
                nayaxSetupScreen = new NayaxSetupScreen(this);
                nayaxSetupScreen.initialize(getScreenParameters());
            }
            nayaxSetupScreen.show(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // What the screens use
    // ---------------------------------------------------------------------------------------------

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public void addView(View view, ViewGroup.LayoutParams params) {
        root.addView(view, params);
    }

    /**
     * The translation of an English text from Literals.xml in the zenverel folder (the core reads
     * the same file), or the text itself.
     */
    public String getLiteral(String key) {
        if (key == null) {
            return "";
        }
        String text = (String) literals.get(key);
        return text == null ? key : text;
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    /**
     * A message box with one button. Callers only pass type 0; no other kind is known.
     */
    public void showMessageDialog(final String title, final String message, final String button, final int fontSize, int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = getLayoutInflater().inflate(R.layout.exception_dialog, (ViewGroup) findViewById(R.id.exception_dialog));
                TextView text = (TextView) layout.findViewById(R.id.exception_description);
                text.setTextSize(fontSize);
                text.setText(message);
                AlertDialog.Builder builder = new AlertDialog.Builder(ZenveRel.this);
                builder.setView(layout);
                builder.setTitle(title);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Errors of the activity and its screens go to the Android log; worker threads call it too.
     */
    public void raiseException(Exception e) {
        Log.e("ZenveRel", Utility.getExceptionText(e));
    }

    /**
     * The key the core's key stores are opened with, for a secure POS socket.
     */
    public byte[] getEncodedKey() {
        return new Encryption().getEncodedKey();
    }

    // ---------------------------------------------------------------------------------------------
    // First run: the region's configuration
    // ---------------------------------------------------------------------------------------------

    /**
     * SetupScreen's Continue: lays down the region's configuration, starts the service and, since
     * the store now runs on demo data, offers the setup data import (SetupDataReceiverScreen).
     * No region ticked gives "": the data layer takes the US database for any country it does not
     * know, so the US configuration is laid down.
     */
    public void extractConfigs(String country) {
        if (country == null || country.isEmpty()) {
            country = "US";
        }
        if (!installConfigs(country)) {
            return;
        }
        inSetup = true;
        setupDataReceiverScreen = new SetupDataReceiverScreen(this);
        setupDataReceiverScreen.initialize(getScreenParameters());
        setupDataReceiverScreen.show();
    }

    /**
     * NayaxSetupScreen's Continue, once Nayax has accepted the sign-in and the VPOS serial: keeps
     * them and lays down the Nayax configuration of the region. The screen builds no region boxes
     * and always passes "", which, as in extractConfigs, is the US configuration.
     */
    public void extractNayaxConfigs(String region, String user, String password, String deviceSerial) {
        if (region == null || region.isEmpty()) {
            region = "US";
        }
        String token = "";
        long expires = 0L;
        if (nayaxAuth != null && user.equals(nayaxAuth.getUserName())) {
            token = nayaxAuth.token;
            expires = nayaxAuth.expires;
        }
        setNayaxAuthValues(token, expires, user, password, deviceSerial);
        if (installConfigs("Nayax" + region)) {
            inSetup = false;
        }
    }

    boolean installConfigs(String configFolder) {
        try {
            copyAssets(getAssets(), "configs/common", getZenveRelFolder());
            copyAssets(getAssets(), "configs/" + configFolder, getZenveRelFolder());
        } catch (IOException e) {
            raiseException(e);
            return false;
        }
        loadLiterals();
        startZenveRelService();
        return true;
    }

    /**
     * Copies an asset file or folder (with everything under it) to target; a folder's contents go
     * into target. A missing asset copies nothing.
     */
    static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            target.mkdirs();
            for (int i = 0; i < names.length; i++) {
                copyAssets(assets, path + "/" + names[i], new File(target, names[i]));
            }
            return;
        }
        InputStream in;
        try {
            in = assets.open(path);
        } catch (FileNotFoundException e) {
            return;
        }
        target.getParentFile().mkdirs();
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The service and the POS socket
    // ---------------------------------------------------------------------------------------------

    void startZenveRelService() {
        serviceConnector = null;
        ApiHelper.startForegroundService(this, new Intent(this, ZenveRelService.class));
        messageHandler.removeCallbacks(statusRefresh);
        statusView.setText(getLiteral("ZenveRel starting ..."));
        messageHandler.postDelayed(statusRefresh, STATUS_INTERVAL);
    }

    /**
     * The POS socket of this device, on the port and with the security of the
     * AlleLix.ZenveRelSocketConnector line of zenverel.cfg (the module's defaults: 10000, secure).
     */
    ServiceSocketConnector getServiceConnector() {
        if (serviceConnector == null) {
            int port = 10000;
            boolean secure = true;
            String config = Utility.getXml(new File(getZenveRelFolder(), "zenverel.cfg").getAbsolutePath());
            Vector settings = new Vector();
            Vector modules = Utility.getElementList("Module", config == null ? "" : config, settings);
            for (int i = 0; i < modules.size(); i++) {
                if (((String) modules.get(i)).trim().equals("AlleLix.ZenveRelSocketConnector")) {
                    Hashtable attributes = (Hashtable) settings.get(i);
                    String value = (String) attributes.get("port");
                    if (value != null && !value.isEmpty()) {
                        try {
                            port = Integer.parseInt(value.trim());
                        } catch (NumberFormatException e) {
                            port = 10000;
                        }
                    }
                    value = (String) attributes.get("secure");
                    secure = !(value != null && value.equalsIgnoreCase("false"));
                }
            }
            serviceConnector = new ServiceSocketConnector(this, port, "localhost", secure);
        }
        return serviceConnector;
    }

    /**
     * Shows what GetMonitorInfo answers, with a notice naming the year of an available update, or
     * that the server restarts (the POS socket counts no connection as restarting) or does not answer.
     */
    void showStatus(String reply, boolean restarting, String updateYear) {
        String data = Utility.getElement("Data", reply);
        if (restarting || data.isEmpty()) {
            statusView.setText(getLiteral(restarting ? "ZenveRel restarting ..." : "ZenveRel is not answering"));
            return;
        }
        String log = Utility.getElement("MonitorLog", data).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        statusView.setText("ZenveRel " + Utility.getElement("Version", data) + "\n"
                + getLiteral("Started") + ": " + Utility.getElement("DateStarted", data) + "\n"
                + getLiteral("Address") + ": " + Utility.getElement("InternalIp", data) + ":" + Utility.getElement("ServerPort", data) + "\n"
                + getLiteral("Serial Number") + ": " + Utility.getElement("SerialNumber", data) + "\n"
                + (updateYear.isEmpty() ? "" : getLiteral("Update Available") + ": ZenveRel 20" + updateYear + "\n") + "\n" + log);
    }

    /**
     * Asks the server to shut down (its service stops) and closes the activity.
     */
    void shutDownService() {
        final ServiceSocketConnector connector = getServiceConnector();
        messageHandler.removeCallbacks(statusRefresh);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                connector.shutDownService();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }, "ZenveRelShutdown");
        thread.start();
    }

    /**
     * After the setup data import: the server is shut down over the POS socket and its service
     * started again once the socket no longer answers; the status follows the new start.
     */
    public void restartActivity() {
        final ServiceSocketConnector connector = getServiceConnector();
        messageHandler.removeCallbacks(statusRefresh);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (connector.shutDownService()) {
                    for (int i = 0; i < 100 && !connector.getMonitorInfo().isEmpty(); i++) {
                        pause(100);
                    }
                    // The core closes its sockets before it stops its service: a second more lets
                    // the service go before it is started again.
                    pause(1000);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startZenveRelService();
                    }
                });
            }
        }, "ZenveRelRestart");
        thread.start();
    }

    static void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    public void createSetupData(String serialNumber, String password) {
        getServiceConnector().createSetupData(serialNumber, password);
    }

    public String getSetupDataMessage() {
        return getServiceConnector().getSetupDataMessage();
    }

    /**
     * The demo screen's Yes: restoring brings the store's data down from the Setup Wizard (the
     * login of SetupDataReceiverScreen) in place of the demo data, so it is confirmed first.
     */
    public void showRestoreConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getLiteral("Restore Database Backup"));
        builder.setMessage(getLiteral("The demo data will be replaced by the data of your Setup Wizard account.") + "\r\n"
                + getLiteral("Do you want to continue?"));
        builder.setNegativeButton(getLiteral("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (setupDataReceiverScreen != null) {
                    setupDataReceiverScreen.hide();
                }
            }
        });
        builder.setPositiveButton(getLiteral("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (setupDataReceiverScreen != null) {
                    setupDataReceiverScreen.showLogin();
                }
            }
        });
        builder.create().show();
    }

    // ---------------------------------------------------------------------------------------------
    // Nayax
    // ---------------------------------------------------------------------------------------------

    /**
     * Signs in to Nayax with the user name and password; on success the token and its expiry are
     * kept in auth (and for the VPOS serial check).
     */
    public boolean checkNayaxCredentials(NayaxAuth auth) {
        try {
            JSONObject request = new JSONObject();
            request.put("userName", auth.getUserName());
            request.put("password", auth.getPassword());
            String reply = requestNayax("POST", "signin", request.toString(), null);
            if (reply == null) {
                return false;
            }
            JSONObject json = new JSONObject(reply);
            String token = json.optString("token", "");
            if (token.isEmpty()) {
                return false;
            }
            auth.token = token;
            auth.expires = json.optLong("expires", 0L);
            nayaxAuth = auth;
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Asks Nayax, with the token of the last accepted sign-in, whether the VPOS serial is one of
     * its devices.
     */
    public boolean validateNayaxVPOSSerialNumber(String serialNumber) {
        if (nayaxAuth == null || nayaxAuth.token.isEmpty()) {
            return false;
        }
        try {
            return requestNayax("GET", "devices/" + URLEncoder.encode(serialNumber, "UTF-8"), null, nayaxAuth.token) != null;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * One request to Nayax's back end at the NayaxUrl setting. It runs on a thread of its own and is
     * waited for, up to the timeouts, so callers keep it off the UI thread (NayaxSetupScreen makes
     * its checks on a worker thread). Returns the reply, or null when Nayax refuses; throws when
     * Nayax cannot be reached.
     */
    String requestNayax(final String method, final String path, final String body, final String token) throws Exception {
        String url = getPreferences().getString("NayaxUrl", DEFAULT_NAYAX_URL);
        final String address = url.endsWith("/") ? url + path : url + "/" + path;
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod(method);
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        reply.write(buffer, 0, count);
                    }
                    in.close();
                    return reply.toString("UTF-8");
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(task, "ZenveRelNayax").start();
        return task.get();
    }

    public void setNayaxAuthValues(String token, long expires, String userName, String password, String machineSerialNumber) {
        getPreferences().edit()
                .putString("NayaxToken", token)
                .putLong("NayaxTokenExpires", expires)
                .putString("NayaxUserName", userName)
                .putString("NayaxPassword", password)
                .putString("NayaxMachineSerialNumber", machineSerialNumber)
                .apply();
    }

    /**
     * The kept Nayax values, or null when none were kept.
     */
    public NayaxAuth readNayaxAuthValues() {
        SharedPreferences preferences = getPreferences();
        if (!preferences.contains("NayaxUserName")) {
            return null;
        }
        return new NayaxAuth(preferences.getString("NayaxToken", ""), preferences.getLong("NayaxTokenExpires", 0L),
                preferences.getString("NayaxUserName", ""), preferences.getString("NayaxPassword", ""),
                preferences.getString("NayaxMachineSerialNumber", ""));
    }

    // ---------------------------------------------------------------------------------------------

    boolean isNayaxFlavour() {
        return getPreferences().getString("Flavour", "").equalsIgnoreCase("Nayax");
    }

    SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static File getZenveRelFolder() {
        return new File(Environment.getExternalStorageDirectory(), "zenverel");
    }

    void loadLiterals() {
        Hashtable table = new Hashtable();
        String xml = Utility.getXml(new File(getZenveRelFolder(), "Literals.xml").getAbsolutePath());
        if (xml != null) {
            Vector entries = Utility.getElementList("Literal", xml);
            for (int i = 0; i < entries.size(); i++) {
                String entry = (String) entries.get(i);
                String key = Utility.getElement("Key", entry);
                String text = Utility.getElement("Text", entry);
                if (!key.isEmpty() && !text.isEmpty()) {
                    table.put(key, text);
                }
            }
        }
        literals = table;
    }

    /**
     * The screens' layout: the whole display, in the orientation it has.
     */
    Hashtable getScreenParameters() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Hashtable parameters = new Hashtable();
        parameters.put("Orientation", metrics.heightPixels > metrics.widthPixels ? "Portrait" : "Landscape");
        return parameters;
    }
}
