/*
 * Thread that, when run, overwrites sys.pcc on external storage with a not-running message.
 */
package Cards;

import android.os.Environment;

import java.io.FileWriter;

public class ShutdownHook extends Thread {

	public ShutdownHook() {
	}

	@Override
	public void run() {
		try {
			String fileName = Environment.getExternalStorageDirectory() + "/zenverel/sys.pcc"; 
			FileWriter fstream = new FileWriter(fileName);
			fstream.write("Cards not running.");
			fstream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
