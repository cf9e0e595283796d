package zenverel.mobile;

import static org.robolectric.Shadows.shadowOf;

import MilaRa.ZenveRelCore;

import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.Tender;

import licence.LicenseServerStandIn;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared fixture for tests through the started program: the server as the app starts it.
 *
 *   ZenveRelCore core = TestProgram.start("US");
 *   ZenveRelCore core = TestProgram.start("UK", "<Module>Outputs.EmailReceipt</Module>", "");
 *   ...
 *   TestProgram.stop();   // in @After
 *
 * start(configs, edits...) points external storage at a fresh folder, lays down configs/common/ and
 * configs/<configs>/ (US, UK, CA, CF, IL, NayaxUS, ...) into its zenverel folder as ZenveRel does on
 * the first run, applies the edits to zenverel.cfg (pairs: a text that must be there and what takes
 * its place; "" drops it, e.g. a whole module line), starts ZenveRelService through Robolectric
 * (create and startCommand, as Android does for the activity), waits until the core's start has
 * run (every module loaded) and returns the core. restart() starts it again on the same folder.
 * service() is the running service. stop()
 * destroys the service, which stops the core; it does nothing when nothing runs.
 * The licence server stand-in, which refuses every query, runs for all of them on a port of its own.
 * The shipped configurations serve the web on 8080 and the POS socket on 10000; here they take free
 * ports instead, webPort and posPort, so that tests can run beside a started program.
 */
public class TestProgram {
    static ServiceController<ZenveRelService> controller = null;
    static int folders = 0;
    static LicenseServerStandIn licenseServer = null;
    static int licensePort = 0;
    /** The web server's and the POS socket's ports of the program started last. */
    public static int webPort = 0;
    public static int posPort = 0;

    public static ZenveRelCore start(String configs, String... edits) throws Exception {
        stop();
        File external = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-" + (++folders)).toFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        File folder = ZenveRel.getZenveRelFolder();
        ZenveRel.copyAssets(RuntimeEnvironment.getApplication().getAssets(), "configs/common", folder);
        ZenveRel.copyAssets(RuntimeEnvironment.getApplication().getAssets(), "configs/" + configs, folder);
        File file = new File(folder, "zenverel.cfg");
        if (!file.exists()) {
            throw new FileNotFoundException("configs/" + configs + "/zenverel.cfg");
        }
        String config = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        if (licenseServer == null) {
            licenseServer = new LicenseServerStandIn();
            licensePort = licenseServer.start(0);
        }
        config = config.replace("LicensePort=9045", "LicensePort=" + licensePort);
        webPort = freePort();
        posPort = freePort();
        config = config.replace("Port=8080", "Port=" + webPort).replace("port=10000", "port=" + posPort);
        for (int i = 0; i + 1 < edits.length; i += 2) {
            if (!config.contains(edits[i])) {
                throw new IllegalArgumentException("zenverel.cfg has no " + edits[i]);
            }
            config = config.replace(edits[i], edits[i + 1]);
        }
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        return launch();
    }

    /**
     * Stops the running program and starts it again on the same folder: its configuration and its
     * data stay, as when the device restarts the service. For what modules read only at their start.
     */
    public static ZenveRelCore restart() throws Exception {
        stop();
        return launch();
    }

    static ZenveRelCore launch() throws Exception {
        // A device has an ANDROID_ID; the licence check sends it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e0f1b2d4c6e");
        controller = Robolectric.buildService(ZenveRelService.class,
                new Intent(RuntimeEnvironment.getApplication(), ZenveRelService.class)).create().startCommand(0, 1);
        ZenveRelService service = controller.get();
        while (service.startThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            service.startThread.join(20);
        }
        return service.core;
    }

    public static ZenveRelService service() {
        return controller == null ? null : controller.get();
    }

    public static void stop() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /**
     * A sale as the POS builds it: one line, quantity of itemId at price (its VAT gross the line's
     * total), paid that total in cash (CS), by ADMIN on the till.
     */
    public static Order cashSale(String orderId, String till, String itemId, String description, int quantity, double price) {
        Order sale = new Order(orderId, false);
        sale.user = "ADMIN";
        sale.shift = till;
        sale.subTotal = quantity * price;
        LineItem line = new LineItem();
        line.id = sale.getNextLineNumber();
        line.itemId = itemId;
        line.itemDescription = description;
        line.quantity = quantity;
        line.price = price;
        line.total = quantity * price;
        line.vatGross = line.total;
        sale.lineItems.add(line);
        Tender tender = new Tender();
        tender.code = "CS";
        tender.amount = line.total;
        sale.tenderings.add(tender);
        return sale;
    }

    /** A port nothing listens on just now. */
    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
