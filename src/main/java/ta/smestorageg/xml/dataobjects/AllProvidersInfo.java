/*
 * Holds the allowed and used provider arrays. setUsed marks the provider whose ID matches the
 * default ID. getUsed returns the non-hidden used providers, computing them once and caching the
 * result until the next setUsed.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class AllProvidersInfo {
	public ProviderInfo[] mAllowed;
	private ProviderInfo[] mUsed;	
	private ProviderInfo[] mFilteredUsed;
	public void setUsed(ProviderInfo[] pUsed,String defaultID){
		mUsed=pUsed;
		// Dropping the cache makes the next getUsed call refilter the new array.
		mFilteredUsed=null;
		int i;
		for(i=0;i<mUsed.length;i++){
			if(mUsed[i].getID().equals(defaultID)) break;
		}
		// no provider with that ID: nothing to mark as default
		if(i>=mUsed.length) return;
		mUsed[i].setDefault();
	}
	public ProviderInfo[] getUsed(){			
		if(mFilteredUsed!=null) return mFilteredUsed;		
		ArrayList<ProviderInfo> flist=new ArrayList<ProviderInfo>();
		if(mUsed==null) return new ProviderInfo[0];
		for(int i=0;i<mUsed.length;i++){
			if(!mUsed[i].isHidden()) flist.add(mUsed[i]);
		}
		mFilteredUsed=new ProviderInfo[flist.size()];
		for(int i=0;i<mFilteredUsed.length;i++){
			mFilteredUsed[i]=flist.get(i);
		}
		return mFilteredUsed;		
	}

}
