package ta.smestorageg.forms;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.Utils;

/**
 * Copies local files into the folder given as COPY_TO_DIR_TAG: a String path (SyncFolderViewer),
 * a File (LocalFileBrowser) or a Uri (LocalFileBrowser2: this app's FileProvider Uri or a
 * storage-access tree). Tapping a file checks it; "Copy here" in the menu copies the checked
 * files and returns RESULT_OK.
 */
public class LocalFileBrowserEx extends FilePickerForm
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.SelectFilesToCopy, Toast.LENGTH_LONG).show();
	}

	@Override
	void onFilePicked(File file)
	{
		// the list has already toggled the file's check
	}

	@Override
	protected void showQuickAction(View anchor)
	{
		if (anchor == null)
			return;
		QuickAction quickAction = new QuickAction(this);
		quickAction.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				copySelected();
			}
		});
		quickAction.show(anchor);
	}

	void copySelected()
	{
		final ArrayList<File> files = getSelectedItems();
		final Object to = getIntent().getExtras() == null ? null : getIntent().getExtras().get(COPY_TO_DIR_TAG);
		if (to == null)
		{
			showErr(getString(R.string.Erroraccessingthefolder), null);
			return;
		}
		if (files.isEmpty())
		{
			showErr(getString(R.string.SelectFilesToCopy), null);
			return;
		}
		showWait();
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					for (File f : files)
						if (f.isFile())
							copy(f, to);
					mHandler.post(new Runnable()
					{
						public void run()
						{
							closeWaitDirect();
							doFinish(RESULT_OK, null);
						}
					});
				}
				catch (Exception e)
				{
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}

	void copy(File src, Object to) throws Exception
	{
		OutputStream out;
		File dir = getTargetDir(to);
		if (dir == null)
		{
			DocumentFile tree = DocumentFile.fromTreeUri(this, (Uri) to);
			DocumentFile f = tree.findFile(src.getName());
			if (f == null)
				f = tree.createFile(Utils.getFileMime(src.getName()), src.getName());
			out = getContentResolver().openOutputStream(f.getUri());
		}
		else
		{
			File dest = new File(dir, src.getName());
			// copying a file onto itself would truncate it
			if (dest.getCanonicalPath().equals(src.getCanonicalPath()))
				return;
			out = new FileOutputStream(dest);
		}
		InputStream in = new FileInputStream(src);
		try
		{
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/**
	 * The target as a File, or null for a storage-access tree Uri.
	 */
	File getTargetDir(Object to)
	{
		if (to instanceof File)
			return (File) to;
		if (to instanceof String)
			return new File((String) to);
		Uri u = (Uri) to;
		if (ContentResolver.SCHEME_FILE.equals(u.getScheme()))
			return new File(u.getPath());
		// a FileProvider Uri: find the folder whose child "x" gets the same Uri prefix
		String path = u.getPath() + "/";
		File[] roots = {Environment.getExternalStorageDirectory(), getFilesDir(), getCacheDir(), new File("/")};
		for (File r : roots)
		{
			try
			{
				String p = FileProvider.getUriForFile(this, u.getAuthority(), new File(r, "x")).getPath();
				p = p.substring(0, p.length() - 1);
				if (path.startsWith(p))
					return new File(r, path.substring(p.length()));
			}
			catch (Exception e)
			{
				// not this app's provider, or r is outside its paths
			}
		}
		return null;
	}
}
