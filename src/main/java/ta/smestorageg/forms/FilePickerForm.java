package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;

/**
 * Local file picker: browses folders from the base folder (up to the storage root); tapping a
 * file returns RESULT_OK with its file:// Uri as data.
 */
public class FilePickerForm extends LocalFileBrowser
{
	@Override
	public void doInitialNav() throws IOException
	{
		// the base folder is created on demand
		new File(getSettings().getBaseFolderPath()).mkdirs();
		super.doInitialNav();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long rowid)
	{
		File file = getFileFromList(position);
		if (file != null && file.isFile())
			onFilePicked(file);
		else
			super.onItemClick(parent, view, position, rowid);
	}

	void onFilePicked(File file)
	{
		doFinish(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/**
	 * No delete/rename menu here.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id)
	{
		return true;
	}
}
