package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;

/**
 * Shows the comments of a cloud file (text, then user and date), as put in the intent by
 * setCommentsData.
 */
public class FileCommnetsForm extends BaseActivity
{
	static final String FILE_NAME_TAG = "FILE_NAME_TAG";
	static final String COMMENTS_TAG  = "COMMENTS_TAG";

	/**
	 * Stores the file's name and the comments (count, then each comment as
	 * CommentData.exportToStream writes it) in the intent.
	 */
	public static void setCommentsData(Intent i, CloudFileInfo f, CommentData[] c)
	{
		i.putExtra(FILE_NAME_TAG, f.getFileName());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(c == null ? 0 : c.length);
			for (int k = 0; c != null && k < c.length; k++)
				c[k].exportToStream(out);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		i.putExtra(COMMENTS_TAG, bout.toByteArray());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String name = getIntent().getStringExtra(FILE_NAME_TAG);
		setPageTitleString(getString(R.string.Comments) + (name != null ? ": " + name : ""));

		ListItem[] items = new ListItem[0];
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					getIntent().getByteArrayExtra(COMMENTS_TAG)));
			items = new ListItem[in.readInt()];
			for (int k = 0; k < items.length; k++)
			{
				CommentData c = CommentData.fromStream(in);
				items[k] = new ListItem(c.mText, -1);
				items[k].mDetails = c.mUserName + ", " + c.mDate;
			}
		}
		catch (Exception e)
		{
			items = new ListItem[0];
			showErr(getString(R.string.error_title), e);
		}
		((ListView) findViewById(R.id.listView)).setAdapter(new BaseListAdapter(this, items));
		if (items.length == 0)
			Toast.makeText(this, R.string.Noitemstodisplay, Toast.LENGTH_LONG).show();
	}
}
