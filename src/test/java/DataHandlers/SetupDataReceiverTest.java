package DataHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MilaRa.ZenveRelCore;

import QuasaLix.Item;
import QuasaLix.User;

import accuservermobile.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import wizard.WizardStandIn;

import zenverel.mobile.SetupDataReceiverScreen;
import zenverel.mobile.TestProgram;
import zenverel.mobile.ZenveRel;

/**
 * The setup wizard's download: the activity asks the running server over the POS socket
 * (CreateSetupData), the server's SetupDataReceiver fetches the store's setup from the wizard
 * service over TLS and fills the new database with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDataReceiverTest {
    private WizardStandIn wizard = null;

    @After
    public void stop() {
        TestProgram.stop();
        if (wizard != null) {
            wizard.stop();
        }
    }

    /** Starts the wizard stand-in on a free port, with the app's own server key, and gives the port. */
    int startWizard() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int port = TestProgram.freePort();
        wizard.start(port, resources.openRawResource(R.raw.server), resources.openRawResource(R.raw.servertruststore),
                new String(new Security.Encryption().getEncodedKey(), "UTF-8"));
        return port;
    }

    @Test
    public void theDownloadedSetupFillsTheStore() throws Exception {
        // As SetupDataReceiverScreen sends them: the serial number Base64-encoded, the password
        // encrypted and Base64-encoded.
        String serial = Base64.encodeToString("SN-2041".getBytes(), Base64.DEFAULT);
        String password = "q5Yx0c1nV1m8kq3gYl5b9w==";
        wizard = new WizardStandIn(serial, password);
        wizard.put("GetSetupCompanyDetails", "<CompanyName>Dana's Deli</CompanyName><Country>US</Country>"
                + "<SalesType>rt</SalesType><TaxType>standard</TaxType>");
        wizard.put("GetSetupUsers", "<User><Name>Dana</Name><Password>4711</Password><UserGroup>MANAGER</UserGroup>"
                + "<Till>Till 2 Only</Till></User>");
        wizard.put("GetSetupProductLines", "<ProductLine><Id>3</Id><Description>Drinks</Description>"
                + "<MenuPageName>Drinks</MenuPageName><AllowDiscount>true</AllowDiscount><IsTaxable>true</IsTaxable></ProductLine>");
        wizard.put("GetSetupItems", "<ItemData><ItemCode>W-1</ItemCode><Description>Lemonade</Description>"
                + "<Price>3.5</Price><ProductLineId>3</ProductLineId></ItemData>");
        int port = startWizard();
        // The shipped line asks localhost:9000; here the stand-in's port.
        ZenveRelCore core = TestProgram.start("US", "<Module>DataHandlers.SetupDataReceiver</Module>",
                "<Module Host=127.0.0.1 Port=" + port + ">DataHandlers.SetupDataReceiver</Module>");

        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        // A wrong password is refused in the form SetupDataReceiverScreen shows as its own text,
        // and nothing is fetched.
        program.createSetupData(serial, "wrong");
        for (int i = 0; i < 200 && program.getSetupDataMessage().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("PasswordError", program.getSetupDataMessage());
        assertEquals("[Ping " + serial + "]", wizard.received.toString());

        program.createSetupData(serial, password);
        for (int i = 0; i < 200 && !"SN-2041".equals(core.getSerialNumber()); i++) {
            Thread.sleep(50);
        }

        assertEquals("", program.getSetupDataMessage());
        assertEquals("SN-2041", core.getSerialNumber());
        User user = core.getUser("Dana");
        assertNotNull(user);
        assertEquals("Till 2", user.till);
        assertTrue(user.singleTill);
        Item item = core.getItemByCode("W-1");
        assertNotNull(item);
        assertEquals(3.5, item.price, 0.001);
        assertEquals("Drinks", item.itemCategory);
        assertTrue(core.getZenveRelConfigFileContents().contains("RemoveFoodService=true"));
    }

    /** The screen's parameters are each optional; one without an Orientation gives the screen too. */
    @Test
    public void theScreenComesUpWithoutAnOrientationParameter() throws Exception {
        TestProgram.start("US");
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        SetupDataReceiverScreen screen = new SetupDataReceiverScreen(program);

        screen.initialize(new Hashtable());
        screen.show();

        assertTrue(screen.isShowing());
    }

    /** A VAT store set up with the standard tax keeps a tax module: the standard one. */
    @Test
    public void theChosenTaxModuleReplacesTheRegionsOne() throws Exception {
        String serial = Base64.encodeToString("SN-2042".getBytes(), Base64.DEFAULT);
        String password = "q5Yx0c1nV1m8kq3gYl5b9w==";
        wizard = new WizardStandIn(serial, password);
        wizard.put("GetSetupCompanyDetails", "<CompanyName>Dana's Deli</CompanyName><Country>UK</Country>"
                + "<SalesType>rt</SalesType><TaxType>standard</TaxType>");
        int port = startWizard();
        ZenveRelCore core = TestProgram.start("UK", "<Module>DataHandlers.SetupDataReceiver</Module>",
                "<Module Host=127.0.0.1 Port=" + port + ">DataHandlers.SetupDataReceiver</Module>");

        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        program.createSetupData(serial, password);
        for (int i = 0; i < 200 && !"SN-2042".equals(core.getSerialNumber()); i++) {
            Thread.sleep(50);
        }

        assertEquals("SN-2042", core.getSerialNumber());
        String config = core.getZenveRelConfigFileContents();
        assertTrue(config.contains("<Module>TorroRio.TorroRio</Module>"));
        assertFalse(config.contains("TorroRio.TorroRioWithVat2"));
    }

    /**
     * The login: its labels take seven tenths of the font size (18 by default), and a download
     * that does not finish while the screen waits for it (here the server has no SetupDataReceiver,
     * so nothing comes and no message is set) is told as failed, not as an import.
     */
    @Test
    public void theLoginsLabelsAreReadableAndAnUnfinishedDownloadIsNoImport() throws Exception {
        TestProgram.start("US", "<Module>DataHandlers.SetupDataReceiver</Module>", "");
        ZenveRel program = Robolectric.buildActivity(ZenveRel.class).setup().get();
        SetupDataReceiverScreen screen = new SetupDataReceiverScreen(program);
        screen.initialize(new Hashtable());
        screen.showLogin();

        ArrayList<View> labels = new ArrayList<View>();
        program.getWindow().getDecorView().findViewsWithText(labels, program.getLiteral("Serial Number:"), View.FIND_VIEWS_WITH_TEXT);
        float small = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, program.getResources().getDisplayMetrics());
        assertEquals(small, ((TextView) labels.get(0)).getTextSize(), 0.01f);

        program.findViewById(7009).performClick();
        // The screen waits up to 300 times 250 ms for the download.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 1700 && (shown == null || shown instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Import Failed", shadowOf(shown).getTitle());
    }
}
