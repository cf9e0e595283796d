/*
 * On each timer run, finds files ending in ".inx" in a directory on external storage and passes
 * the first one to a RequestProcessor along with the program given to setProgram.
 */
package Cards;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.TimerTask;

public class CardsWatcher extends TimerTask {
	Cards program;
	String path = Environment.getExternalStorageDirectory() + "/zenverel";

	public CardsWatcher() {
	}
	
	public void setProgram(Cards program) {
		this.program = program;
	}

	@Override
	public void run() {
		File dir = new File(path);

		FileFilter fileFilter = new RequestFileFilter();
		
		File[] files = dir.listFiles(fileFilter);
		
		// listFiles returns null when the directory is missing or unreadable.
		if (files != null && files.length > 0){
			// Only one file is handed off per run, and listFiles gives no set order, so which file
			// goes first is not fixed.
			new RequestProcessor(this.program, files[0]).start();
		}
	}

	class RequestFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(".inx");
		}
	}
}
