package ta.smestorageg.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Locale;

import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileInfo;

/**
 * Screen helpers shared by the forms.
 */
public class UiUtils {

	/** Queues the download of f into the base folder; openAfter opens it in its app when done. */
	public static void doDownLoad(BaseActivity act, CloudFileInfo f, boolean openAfter) throws Exception {
		Intent i = new Intent(act, NetworkService.class);
		NetworkTask.toIntentData(i, new DownloadTask(f, act.getSettings().getBaseFolderPath(), openAfter));
		act.startService(i);
		Toast.makeText(act, act.getString(R.string.Downloadstarting) + " " + f.getFileName(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * One row per file, in the files' order, with the file as mObject; details show size and date
	 * (date first when sorted by date), or the search match unless skipFoundContent.
	 */
	public static ListItem[] getFilesItems(CloudFileInfo[] files, SortCriteriaEnum sort, boolean isLib, boolean skipFoundContent) {
		ListItem[] res = new ListItem[files == null ? 0 : files.length];
		for (int i = 0; i < res.length; i++) {
			CloudFileInfo f = files[i];
			ListItem item = new ListItem(f.getFileName(), getCloudFileIcon(f, isLib));
			item.mObject = f;
			String date = f.getModifiedStr() == null ? "" : f.getModifiedStr();
			if (!skipFoundContent && f.getMatchData() != null) {
				item.mDetails = f.getMatchData();
				item.mDetailsIsHTML = true;
			} else if (f.isDirectory()) {
				item.mDetails = date;
			} else {
				String size = "";
				try {
					size = humanReadableByteCount(f.getFileSize());
				} catch (Exception e) {
				}
				item.mDetails = sort == SortCriteriaEnum.SORT_BY_DATE ? date + "  " + size : size + "  " + date;
			}
			if (f.hasComments())
				item.setMoreIconID(R.drawable.ic_menu_comments);
			res[i] = item;
		}
		return res;
	}

	public static int getCloudFileIcon(FileInfo f, boolean isLib) {
		if (f.isDirectory())
			return isLib ? R.drawable.ic_list_folder_ex : R.drawable.ic_list_folder;
		String name = f.getFileName() == null ? "" : f.getFileName();
		return getFileIcon(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/** Icon of a lower-case file extension. */
	public static int getFileIcon(String ext) {
		if ("txt".equals(ext))
			return R.drawable.ic_list_file_note;
		if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) || "bmp".equals(ext))
			return R.drawable.ic_list_file_image;
		return R.drawable.ic_list_file;
	}

	/** "1.2 MB" style. */
	public static String humanReadableByteCount(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	/** Tells the user when a sync is queued or running. */
	public static void showSyncInfo(Activity a) {
		try {
			for (NetworkTask t : NetworkService.getTasks()) {
				if ((t instanceof SyncAllTask || t instanceof SyncTask)
						&& (t.mState == NetworkTask.STATE_QUEUED || t.mState == NetworkTask.STATE_RUNNING)) {
					Toast.makeText(a, R.string.syncinprogress, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Full sync every hours hours (-1: every 15 minutes; 0 cancels): the alarm starts MainActivity
	 * with DO_FULL_SYNC.
	 */
	public static void setAlarm(Context c, int hours) {
		Intent i = new Intent(c, MainActivity.class);
		i.putExtra(MainActivity.FORCE_FULL_SYNC, true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		if (hours == 0)
			return;
		long interval = hours < 0 ? AlarmManager.INTERVAL_FIFTEEN_MINUTES : hours * AlarmManager.INTERVAL_HOUR;
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
	}
}
