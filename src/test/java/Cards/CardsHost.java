package Cards;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the Cards service program (Cards.Cards, the card engine on its own) in its host,
 * Robolectric, until it is stopped (Ctrl-C):
 *
 *   mvn -q test -Dtest=CardsHost -Dsurefire.failIfNoSpecifiedTests=false -Dzenverel.data=/path
 *
 * External storage is the folder zenverel.data, as for ZenveRelHost, so the program reads the
 * server's card setup (zenverel/CardsInfo.cfg) and its own settings (zenverel/CardsService.cfg:
 * Port, GatewayHost), answers each request file dropped in zenverel (name.inx, answered as
 * name.otx) and each request on its socket. Not named *Test, so plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsHost {

    @Test
    public void run() throws Exception {
        String data = System.getProperty("zenverel.data", "");
        if (data.isEmpty()) {
            throw new IllegalArgumentException("Give the data folder: -Dzenverel.data=/path");
        }
        File folder = new File(data).getAbsoluteFile();
        new File(folder, "zenverel").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowLog.stream = System.out;

        Cards.main(new String[0]);
        System.out.println("Cards: watching " + new File(folder, "zenverel") + " for request files, socket on port "
                + new CardsConfiguration().getPort());
        while (true) {
            Thread.sleep(1000);
        }
    }
}
