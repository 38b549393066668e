/*
 * Reads a cloud file or folder entry from an XmlData record, mapping fi_-prefixed keys to typed
 * accessors. The flag getters return false if reading or parsing throws. getFileSize and
 * getModified do not catch exceptions. Path and name are the same value, and the directory flag
 * comes only from fi_type, so setAsDirectory has no effect.
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.utils.FileUtils;

public class CloudFileInfo extends XmlData implements FileInfo{
	public CloudFileInfo(XmlData pData){
		mData=pData.mData;
	}
	public String getFileName() {
		return getValueSafe("fi_name");
	}
	@Override
	public String getPath() {
		return getFileName();
	}
	@Override
	public boolean isDirectory() {
		// fi_type 1 means a directory, and any other value means a file.
		return getIntValue("fi_type")==1;
	}
	@Override
	public void setAsDirectory(boolean b) {
		// do not implement
		
	}
	public String getID() {
		return getValueSafe("fi_id");
	}
	public String getPID() {
		return getValueSafe("fi_pid");
	}
	public String getUID() {
		return getValueSafe("fi_uid");
	}
	public boolean isPublic() {
		try{
			return(getIntValue("fi_public")==1);
		}catch(Exception e){
			return false;
		}
	}
	public boolean isFavorite() {
		try{
			return(getIntValue("fi_favorite")==1);
		}catch(Exception e){
			return false;
		}
	}
	@Override
	public boolean isEncrypted() {
		try{
			return(getIntValue("fi_encrypted")==1);
		}catch(Exception e){
			return false;
		}
	}	
	public boolean isSync(){
		try{
			return "s".equalsIgnoreCase(getValue("fi_structtype"));
		}catch(Exception e){
			return false;
		}		
	}
	public long getFileSize(){
		return(Long.parseLong(getValue("fi_size")));
	}
	public String getFileSizeStr(){
		return(getValueSafe("fi_size"));
	}
	public String getFileExt() {
		try{
			// Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf". With no
			// dot, lastIndexOf returns -1 and the whole name is returned.
			return getFileName().substring(getFileName().lastIndexOf(".")+1).toLowerCase();
		}catch(Exception e){
			return "";
		}
	}
	public long getModified() {
		return FileUtils.getServerTime(getValue("fi_modified"));
	}
	public String getModifiedStr() {
		return getValueSafe("fi_modified");
	}	
	public String getProviderID() {
		return getValueSafe("fi_provider");
	}
	public boolean isReadOnly() {
		try{
			return(getValueSafe("fi_access").equals("1"));
		}catch(Exception e){
			return false;
		}
	}
	public boolean isOrg() {
		try {
			int fi_public = Integer.parseInt(getValueSafe("fi_public"));
			int orgid = Integer.parseInt(getValueSafe("fi_orgid"));
			int fi_orgfolderid = Integer.parseInt(getValueSafe("fi_orgfolderid"));
			// All three must hold: fi_public is 2, fi_orgid is above 0 and fi_orgfolderid is 0.
			// For example 2, 5, 0 gives true, and any unparsable value gives false.
			return fi_public==2 && orgid>0 && fi_orgfolderid==0;
		} catch (Exception e) {
		}
		return false;
	}
	public String getParentFolderID() {
		return getValueSafe("fi_pid");
	}

	public boolean isLocked(){
		try{
			return(getIntValue("locker")!=0);
		}catch(Exception e){
			return false;
		}
	}	
	public String getLocker(){
		return getValue("locker");
	}
	public String getMatchData() {
		return getValueSafe("matched");
	}
	public boolean hasComments() {
		return getBoolValue("hascomments") ;
	}
}
