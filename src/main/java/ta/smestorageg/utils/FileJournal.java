package ta.smestorageg.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reader of the old journals (.sync_dirs9, .syncs9): UTF-8 text, one record per '\n'-ended line
 * (records hold '\r', '\t' and '\b' as field separators).
 */
public class FileJournal {

	public static Vector<String> getFileRecords(String folderPath, String fileName) throws Exception {
		Vector<String> res = new Vector<String>();
		File f = new File(folderPath, fileName);
		if (!f.exists())
			return res;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(f);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; )
				buf.write(b, 0, n);
		} finally {
			in.close();
		}
		for (String line : buf.toString("UTF-8").split("\n"))
			if (line.length() > 0)
				res.add(line);
		return res;
	}
}
