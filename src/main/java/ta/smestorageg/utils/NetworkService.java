/*
 * mTasks is static and nothing in this class removes entries, so it keeps every task started in
 * the process. A task's position in it also supplies that task's notification and PendingIntent
 * id. Each service instance has one single-thread executor, which runs the tasks strictly in
 * order. Each start id is stopped only after its own task finishes.
 */
package ta.smestorageg.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;

/**
 * Runs the NetworkTask of each start intent, one after another on a worker thread. After each
 * task it broadcasts ACTION (open explorers reload) and, if notifications are on, posts a
 * notification that opens MainActivity on the task's result.
 */
public class NetworkService extends Service {
	public static final String ACTION = "ta.smestorageg.utils.NetworkService";
	static final String CHANNEL_ID = "transfers";

	/**
	 * Guarded by synchronizing on the list itself, since the UI thread and the worker both touch
	 * it.
	 */
	static final ArrayList<NetworkTask> mTasks = new ArrayList<NetworkTask>();

	ExecutorService mExecutor;

	/** The tasks of this process run, oldest first (a copy). */
	public static ArrayList<NetworkTask> getTasks() {
		synchronized (mTasks) {
			return new ArrayList<NetworkTask>(mTasks);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// queued tasks still run
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// When no task can be read from the intent, only this start id is stopped and nothing is
		// queued.
		final NetworkTask task = NetworkTask.fromIntentData(intent);
		if (task == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		synchronized (mTasks) {
			// The task is added before it is queued, so getTasks lists it while it waits.
			mTasks.add(task);
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				runTask(task);
				// stopSelf(startId) stops the service only if no later start arrived, so a burst
				// of starts keeps it running until the last task ends.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	public void runTask(NetworkTask task) {
		Exception err = null;
		task.mState = NetworkTask.STATE_RUNNING;
		try {
			task.run(this, new SettingsStore(this));
			task.mState = NetworkTask.STATE_DONE;
		} catch (Exception e) {
			err = e;
			task.mState = NetworkTask.STATE_FAILED;
			SMELogger.addLog(this, "NetworkService " + task.getTitle(), e);
		}
		// A notification failure is only logged, so the broadcast below still goes out.
		try {
			if (new SettingsStore(this).hasNotifications())
				showNotification(task, err);
		} catch (Exception e) {
			SMELogger.addLog(this, "NetworkService notification", e);
		}
		// setPackage limits delivery to this app's own receivers.
		sendBroadcast(new Intent(ACTION).setPackage(getPackageName()));
	}

	void showNotification(NetworkTask task, Exception err) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists keeps the settings the user has changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.Transfers),
					NotificationManager.IMPORTANCE_LOW));
		int id;
		synchronized (mTasks) {
			// The id is the position plus one, so the third task started gets id 3. This keeps
			// each task's notification and PendingIntent separate, and FLAG_UPDATE_CURRENT never
			// overwrites another task's extras.
			id = mTasks.indexOf(task) + 1;
		}
		// a failed task opens the transfers list, not its (missing) result
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("NetActivtiesForm", true);
		// A task type of -1 marks a failure for MainActivity.
		i.putExtra("TAG_TASK_TYPE", err == null ? task.getType() : -1);
		i.putExtra("TAG_FILE_DATA", task.getFileData());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, id, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = err == null ? getString(R.string.TaskDone) : getString(R.string.TaskFailed) + " " + err.getMessage();
		Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(err == null ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
				.setContentTitle(task.getTitle())
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		nm.notify(id, n);
	}
}
