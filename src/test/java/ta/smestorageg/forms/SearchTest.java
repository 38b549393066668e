package ta.smestorageg.forms;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import ta.smestorageg.lib.R;

/** Search from the explorer (advanced) and the simple form; hits listed with the matched text. */
public class SearchTest extends CloudTestBase {

	static FoundFilesForm search(SearchFilesExForm form, String text, int option) throws Exception {
		((EditText) form.findViewById(R.id.searchFld)).setText(text);
		((Spinner) form.findViewById(R.id.typeOptions)).setSelection(option);
		form.findViewById(R.id.searchBtn).performClick();
		Intent i = shadowOf(form).getNextStartedActivity();
		return i == null ? null : open(FoundFilesForm.class, i);
	}

	@Test
	public void findsByContentAndByName() throws Exception {
		String docs = mkdir("0", "Docs");
		upload(mS, docs, "report 2023.txt", "the quarterly budget figures");
		upload(mS, docs, "notes.txt", "buy milk");
		upload(mS, "0", "report old.txt", "old budget");

		// from the explorer: advanced search in the folder shown, by content
		CloudsFileExplorer dir = openDir(docs, "Docs");
		more(dir, R.id.search_menu_option);
		SearchFilesExForm advanced = child(dir, SearchFilesExForm.class);
		assertEquals(8, ((Spinner) advanced.findViewById(R.id.typeOptions)).getAdapter().getCount());
		FoundFilesForm found = search(advanced, "budget", 7);
		assertEquals(asList("report 2023.txt"), rows(found));
		assertTrue(row(found, "report 2023.txt").mDetails.contains("quarterly budget figures"));

		// a server without full-text search: the root's search is the simple form, name starts with
		sServer.setSolr(false);
		CloudsFileExplorer.mHasUserInfoSOLR = null;
		SearchFilesExForm simple;
		try {
			CloudsFileExplorer root = open(CloudsFileExplorer.class, new Intent());
			more(root, R.id.search_menu_option);
			simple = child(root, SearchFilesExForm.class);
		} finally {
			sServer.setSolr(true);
		}
		assertEquals(6, ((Spinner) simple.findViewById(R.id.typeOptions)).getAdapter().getCount());
		found = search(simple, "report", 1);
		assertEquals(asList("report 2023.txt", "report old.txt"), rows(found));
		assertEquals("report old.txt", row(found, "report old.txt").mDetails);

		// nothing typed: a message, no search
		assertNull(search(simple, "", 1));
		assertEquals(simple.getString(R.string.Pleaseprovidevalidinput), shadowOf(dialog()).getMessage().toString());

		// search opened while the server's flags are not loaded: the simple form
		CloudsFileExplorer.mHasUserInfoSOLR = null;
		more(dir, R.id.search_menu_option);
		assertFalse(next(dir).getBooleanExtra("ADDVANCED_SEARCH", true));
	}
}
