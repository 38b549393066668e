/*
 * Shows the account's cloud providers as a list and lets the user set the default one, start a
 * sync, remove one or open the add-provider wizard. doDataLoad fills the static mAllProviders from
 * the server, and getItems and setSelected both walk its used array, skipping entries whose
 * provider id is "0", so a row position maps to the same provider in each. Taps and list selection
 * set mSelected, and the quick-action menus lead to confirm dialogs or server calls run on worker
 * threads. After a default change, a removal or an added provider, the form starts a new copy of
 * itself and finishes rather than updating the list in place.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.MainActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.IconsLoader;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;

public class ProvidersForm extends GenericServerListForm
{		
	/**
	 * Ids for the quick-action items; MENU_ITEM_ADD_NEW is also the request code for the
	 * add-provider wizard, which onActivityResult checks.
	 */
	static final int MENU_ITEM_SET_DEFAULT = 11;
	static final int MENU_ITEM_ADD_NEW = 12;
	static final int MENU_ITEM_SYNC = 13;
	static final int MENU_ITEM_REMOVE = 14;
	
	
	/**
	 * Static, so it is shared by every instance of this form; doDataLoad replaces it, and getItems
	 * and setSelected read it.
	 */
	public static AllProvidersInfo mAllProviders;
	/**
	 * Provider the quick actions act on; set from the list position, cleared when nothing is
	 * selected, and read on worker threads by setDefault, doSync and doRemove.
	 */
	ProviderInfo mSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Any exception from the action-bar setup or the toast is swallowed so the form still
		// opens.
		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Toast.makeText(this,"Please visit the Web File Fabric DashBoard to add a Cloud Provider.", Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{}
	}
	
	@Override
	protected String getPageTitle() 
	{		
		return getString(R.string.providers);
	}
	
	@Override
	void getIntentData() 
	{					
	}
	
	@Override
	public void onItemClick(AdapterView p, View v, int pos, long id)
	{
		super.onItemClick(p, v, pos, id);
		
		// A tap opens the shorter menu that offers only sync and remove.
		showProviderAction(v);
	}		
	
	/**
	 * Example: with used entries [P0 with id "0", B, C] and pos 1, P0 is passed without a
	 * decrement because && short-circuits, B turns pos from 1 to 0, and C matches, which is row 1
	 * in getItems. If pos is past the last row, mSelected keeps its old value.
	 */
	@Override
	void setSelected(int pos)
	{
		// list rows skip entries with provider id "0", as getItems does
		for(ProviderInfo p : mAllProviders.getUsed())
			if(!"0".equals(p.getPRID()) && pos-- == 0)
				mSelected = p;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView p, View v, int pos, long id)
	{
		super.onItemLongClick(p, v, pos, id);				
		
		
		showProviderAction(v);
		
		// Returning true marks the long press as handled, so the list does not also deliver a
		// click.
		return true;
	}
	
	@Override
	ListItem[] getItems() 
	{
		// Rows follow the order of getUsed minus the provider id "0" entries; setSelected relies
		// on this same order.
		ProviderInfo all[] = mAllProviders.getUsed();
		
		ArrayList<ListItem> ret = new  ArrayList<ListItem>();
		
		for(int i = 0; i < all.length; i++)
		{
			if("0".equals(all[i].getPRID()))//skip entries with provider id "0"
				continue;
			
			// The provider name serves both as the row label and as the key for its icon.
			ListItem item = new ListItem(mAllProviders.getUsed()[i].getName(),
							IconsLoader.getProviderIcon(mAllProviders.getUsed()[i].getName()) );
			// The default provider is marked with a star on its row.
			if(all[i].isDefault())
				item.setMoreIconID(R.drawable.ic_list_star);
			
			ret.add(item);
		}
		
		ListItem[] arr = new ListItem[ret.size()];		
		for(int i = 0; i < arr.length; i ++)
			arr[i] = ret.get(i);

		
		return arr;
	}

	
	
	@Override
	void doDataLoad() throws Exception
	{
		// Replaces the shared static list that getItems reads; a failing server call throws to the
		// caller.
		mAllProviders = ServerCalls.getAllProviders( getSettings() );	
	}

	@Override
	public void onItemSelected(AdapterView p, View v, int pos, long id) 
	{				
		setSelected(pos);
	}

	@Override
	public void onNothingSelected(AdapterView p) 
	{		
		mSelected = null;
	}
	
	@Override
	boolean doSkipColorFilter()
	{
		return true;
	}
	
	@Override
	protected void showQuickAction(View parent)
	{
		if(parent == null)
			return;

		QuickAction quickAction = new QuickAction(this);		
				
		// Set default, sync and remove need a chosen provider, so they appear only when mSelected
		// is set; add provider always appears and help only when the feature is on.
		if(mSelected != null)	
		{
			quickAction.addActionItem(makeItem(MENU_ITEM_SET_DEFAULT, R.string.SetDefault, R.drawable.ic_menu_set_default));
				
			quickAction.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync_now));
					
			quickAction.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));	
		}
		
		quickAction.addActionItem(makeItem(MENU_ITEM_ADD_NEW, R.string.AddProvider, R.drawable.ic_list_providers));
		
		if(hasFeature(R.string.HasHelp))
		{
			// 110 is the help action id, matched in the listener below.
			quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
		}
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
		{			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) 
			{				
				// Sync and remove go through a confirmation dialog first; set default and add
				// provider act at once.
				switch(actionId)
				{
				case MENU_ITEM_SET_DEFAULT:
					setDefault();
					break;
				case MENU_ITEM_ADD_NEW:
					addNew();
					break;
				case MENU_ITEM_SYNC:
					showConfirm();
					break;
				case MENU_ITEM_REMOVE:
					showConfirmRemove();
					break;
				case 110:
					showHelp();
					break;
				}
			}
		});

		//show anchored to the view
		quickAction.show(parent);
	}
	
	/**
	 * Menu for a tapped or long-pressed row, limited to sync and remove, both of which act on
	 * mSelected.
	 */
	protected void showProviderAction(View parent)
	{
		if(parent == null)
			return;

		QuickAction quickAction = new QuickAction(this);		
				
		{
			quickAction.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync_now));
					
			quickAction.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));	
		}
		
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
		{			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) 
			{				
				switch(actionId)
				{
				case MENU_ITEM_SET_DEFAULT:
					setDefault();
					break;
				case MENU_ITEM_SYNC:
					showConfirm();
					break;
				case MENU_ITEM_REMOVE:
					showConfirmRemove();
					break;
				}
			}
		});

		//show anchored to the view
		quickAction.show(parent);
	}
	
	void setDefault()
	{
		// The server call runs on a new thread; on success the wait indicator is closed in the
		// posted runnable, and on failure showErrT reports the error from the worker thread.
		showWait();		
		
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{						
						ServerCalls.doSetDefaultProvider(getSettings(), mSelected.getID());
						
						// UI work is posted to mHandler instead of being done on the worker
						// thread.
						mHandler.post(new Runnable(){									
							@Override
							public void run() 
							{
								closeWaitDirect();
								
								// The form starts a new copy of itself with request code 112 and
								// finishes, so the new instance loads the list with the new
								// default.
								Intent intent = new Intent(ProvidersForm.this, ProvidersForm.class);
								startActivityForResult(intent, 112);
								finish();
							}												
						});						
					}
					catch(Exception e)
					{
						showErrT( getString(R.string.error_title), e);
					}
				}
			}).start();
	}
	
	void addNew()
	{
		Intent intent = new Intent(this, AddProviderWizardOne.class);
		// The request code MENU_ITEM_ADD_NEW lets onActivityResult tell the wizard's result apart
		// from others.
		startActivityForResult(intent, MENU_ITEM_ADD_NEW);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// An exit result is passed up to this form's own caller and the form closes, so the whole
		// chain of activities unwinds.
		if(resultCode == MainActivity.RESULT_CODE_EXIT)
		{
			mJustStarted.set(true);
			
			setResult(MainActivity.RESULT_CODE_EXIT);
			finish();				
		}
		else
		if(resultCode == RESULT_OK && requestCode == MENU_ITEM_ADD_NEW )
		{
			// A successful wizard run replaces this form with a new copy, as after setting a
			// default; any other result goes to the base class.
			mJustStarted.set(true);
			
			Intent intent = new Intent(this, ProvidersForm.class);
			startActivityForResult(intent, 112);
			finish();			
		}
		else
			super.onActivityResult(requestCode, resultCode,  data);
	}
	
	void doSync()
	{
		// Unlike setDefault and doRemove, a sync only closes the wait indicator on success and
		// does not restart the form.
		showWait();		
		
		
		
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{					
					ServerCalls.doProviderSyncInBackground( getSettings(),
							mSelected.getID());
					
					closeWaitT();		
				}
				catch(Exception e)
				{
					showErrT( getString(R.string.error_title), e);
				}
			}
		}).start();
	}
	
	public void showConfirm()
	{
		// Confirms before syncing: yes calls doSync, cancel only dismisses the dialog.
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.SyncProvider)
		.setMessage( getString(R.string.ProviderWarning))
		.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {    
            	doSync();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {            	
            }
        }).create();
		
		d.show();		
	}

	public void showConfirmRemove()
	{
		// Confirms before removing: yes calls doRemove, cancel only dismisses the dialog.
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.RemoveProvider)
		.setMessage( R.string.RemoveProviderWarning)
		.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() 
		{
            public void onClick(DialogInterface dialog, int whichButton) 
            {    
            	doRemove();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {            	
            }
        }).create();
		
		d.show();		
	}
	
	void doRemove()
	{
		// Same flow as setDefault: the removal runs on a worker thread, then on success the form
		// restarts itself so the new list no longer holds the removed provider.
		showWait();				
				
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{					
					ServerCalls.doRemoveProvider( getSettings(),
							mSelected.getID());
					
					mHandler.post(new Runnable(){									
						@Override
						public void run() 
						{
							closeWaitDirect();
							
							Intent intent = new Intent(ProvidersForm.this, ProvidersForm.class);
							startActivityForResult(intent, 112);
							finish();
						}												
					});				
				}
				catch(Exception e)
				{
					showErrT( getString(R.string.error_title), e);
				}
			}
		}).start();
	}
}
