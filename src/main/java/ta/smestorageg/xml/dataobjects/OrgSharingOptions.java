/*
 * Reads an organization's sharing policy from XmlData: password rule, a forced expiry kept as one
 * colon-separated string, required sharer fields and a preset download limit. Each getter reads
 * its key afresh, and numeric getters give 0 on missing or unparsable values.
 */
package ta.smestorageg.xml.dataobjects;

public class OrgSharingOptions {
	
	public 	XmlData 	mData;
	
	public OrgSharingOptions( XmlData data ) {
		mData = data;
	}
	
	public boolean isPassRequireToShare( ){
		return mData.getBoolValue( "pwdrequireforshare" );
	}
	/**
	 * Takes the first colon-separated field, so "2:5:30" gives 2; a missing, short or non-numeric
	 * value lands in the catch and yields 0.
	 */
	public int getExpDays(){
		int res = 0;
		try{
			String tmp = mData.getValue( "forceshareexpiretime" );
			tmp = tmp.split( ":" )[0];
			res = Integer.parseInt( tmp );
		}catch( Exception e){}
		return res;
	}
	public int getExpHours(){
		int res = 0;
		try{
			String tmp = mData.getValue( "forceshareexpiretime" );
			tmp = tmp.split( ":" )[1];
			res = Integer.parseInt( tmp );
		}catch( Exception e){}
		return res;
	}
	public int getExpMins(){
		int res = 0;
		try{
			String tmp = mData.getValue( "forceshareexpiretime" );
			tmp = tmp.split( ":" )[2];
			res = Integer.parseInt( tmp );
		}catch( Exception e){}
		return res;
	}
	/**
	 * Counts as set only when the key exists and the three parts sum above zero, so "0:0:0" is
	 * unset.
	 */
	public boolean isExpValueSet(){
		String tmp = mData.getValueSafe( "forceshareexpiretime" );
		// Value is null? -> no;
		if( tmp == null )
			return false;
		// Day + hour + min = 0? -> no
		if( getExpDays() + getExpHours() + getExpMins() > 0 )
			return true;
		return false;

	}
	/**
	 * A plain substring test, so any field name containing "name" also matches.
	 */
	public boolean isShareNameRequired( ){
		String tmp = mData.getValueSafe( "sharedinfofields" );
		if( tmp == null )
			return false;
		return tmp.contains( "name" );
	}
	public boolean isShareReasonRequired( ){
		String tmp = mData.getValueSafe( "sharedinfofields" );
		if( tmp == null )
			return false;
		return tmp.contains( "reason" );
	}
	public boolean isShareeMailRequired( ){
		String tmp = mData.getValueSafe( "sharedinfofields" );
		if( tmp == null )
			return false;
		return tmp.contains( "email" );
	}
	public int getPresetDownloads(){
		int result = 0;
		try{
			String tmp = mData.getValueSafe( "shareddownloadlimit" );
			result = Integer.parseInt( tmp );
		}catch( Exception e )	{}
		return result;
	}			
}
