/*
 * Keeps key/data records in a file by rewriting it whole: each change reads all pairs into an
 * insertion-ordered map, edits the map and writes it back. Callers pass either the records file or
 * a folder path, and a folder path means SyncManager.SYNC_FILE_NAME inside that folder. The public
 * readers and writers are synchronized on the class, so one read-modify-write cannot interleave
 * with another.
 */
package ta.smestorageg.synctools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A records file: (key, data) pairs in stored order, written as UTF strings. A missing file holds
 * no records. Methods are synchronized because the sync service and the screens share the files.
 */
public class DotSyncDB {

	static LinkedHashMap<String, String> read(File recordsFile) throws IOException {
		LinkedHashMap<String, String> res = new LinkedHashMap<String, String>();
		if (!recordsFile.exists())
			return res;
		DataInputStream in = new DataInputStream(new FileInputStream(recordsFile));
		try {
			while (true) {
				String key;
				// End of file is expected only before a key, so a key without its data still
				// throws EOFException from the next read.
				try { key = in.readUTF(); } catch (EOFException e) { break; }
				res.put(key, in.readUTF());
			}
		} finally {
			in.close();
		}
		return res;
	}

	static void write(File recordsFile, LinkedHashMap<String, String> records) throws IOException {
		// The file is truncated before writing, so an interruption midway leaves only the pairs
		// written so far.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(recordsFile));
		try {
			for (Map.Entry<String, String> e : records.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue());
			}
		} finally {
			out.close();
		}
	}

	public static synchronized Vector<String> getRecords(File recordsFile) throws Exception {
		// Returns only the data values, in stored order; the keys are dropped.
		return new Vector<String>(read(recordsFile).values());
	}

	/**
	 * Replaces the record with this key in place, or appends it.
	 */
	public static synchronized void addRecord(File recordsFile, String data, String key) throws Exception {
		LinkedHashMap<String, String> records = read(recordsFile);
		records.put(key, data);
		write(recordsFile, records);
	}

	public static void addRecord(String folderPath, SyncRecord rec) throws Exception {
		// The file name is the key, so each file in a folder has at most one record.
		addRecord(new File(folderPath, SyncManager.SYNC_FILE_NAME), rec.toDataString(), rec.mFileName);
	}

	public static synchronized String getRecord(String folderPath, String fileName) throws IOException {
		return read(new File(folderPath, SyncManager.SYNC_FILE_NAME)).get(fileName);
	}

	public static synchronized void removeRecord(File recordsFile, String key) throws Exception {
		LinkedHashMap<String, String> records = read(recordsFile);
		// The rewrite is skipped when the key was absent.
		if (records.remove(key) != null)
			write(recordsFile, records);
	}

	public static synchronized boolean hasRecord(File recordsFile, String key) throws Exception {
		return read(recordsFile).containsKey(key);
	}
}
