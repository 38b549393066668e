/*
 * Checks that the groups, favourites and background task screens each show, as their first row,
 * what the test set up on the server. It creates a group, uploads two files, marks one as a
 * favourite and moves it, so that the move is listed as a completed background task.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static ta.smestorageg.ClipboardTest.*;
import static ta.smestorageg.SharedAndProvidersTest.text;

import org.junit.Test;

import android.widget.ListView;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Groups, favourites and background tasks from the server (sharing with a group: forms.CloudFileActionsTest). */
public class GroupsTest extends AppTestBase {

	@Test
	public void listsGroupsFavouritesAndBackgroundTasks() throws Exception {
		SettingsStore s = login();
		// System.nanoTime gives each run its own group name on a shared server.
		String group = "team" + System.nanoTime();
		sServer.createGroup(group, mUser);
		CloudFileInfo fav = upload(s, "0", "fav.txt", "x");
		upload(s, "0", "plain.txt", "y");
		XmlPullParsing.getResponseData(s, ServerCalls.makeFavouriteFileReq(s, fav.getID(), true));
		ServerCalls.doMoveFiles(s, new String[] {fav.getID()}, ServerCalls.getSyncFolderID(s, "dest", "0"));

		assertEquals(group, text(loaded(start(GroupsForm.class, null), 1), 0));
		// plain.txt is uploaded but never marked, so the first favourites row must be fav.txt.
		assertEquals("fav.txt", text(loaded(start(FavoritesForm.class, null), 1), 0));
		ListView tasks = loaded(start(BgTasksForm.class, null), 1);
		assertEquals("Move files", text(tasks, 0));
		assertEquals("Completed", ((ListItem) tasks.getAdapter().getItem(0)).mDetails);
	}
}
