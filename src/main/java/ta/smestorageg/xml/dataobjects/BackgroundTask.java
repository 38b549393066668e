/*
 * Typed view over an XmlData record for a background task, with each getter reading one named key.
 */
package ta.smestorageg.xml.dataobjects;

public class BackgroundTask extends XmlData {
	public BackgroundTask(XmlData pData) {
		mData = pData.mData;
	}
	public String getID() {
		return getValue("bt_id");
	}
	public String getUID() {
		return getValue("us_id");
	}	
	public String getBtType() {
		return getValue("bt_type");
	}
	public String getStatustext(){
		return getValue("bt_statustext");		
	}
	public String getMessage(){
		return getValue("bt_message");		
	}
	public String getProcent(){
		return getValue("bt_procent");		
	}
	public String getDateAdded(){
		return getValue("bt_added");		
	}
	public String getStatus(){
		return getValueSafe("status");		
	}
	public String getCompleted(){
		return getValue("bt_completed");		
	}
	public String getTitle(){
		// Any exception from reading bt_title becomes an empty string, so toString does not
		// propagate it.
		try{
			return getValue("bt_title");
		}catch(Exception e){
			return "";
		}
	}
	public String getSettings(){
		return getValue("settings");		
	}
	public String toString(){
		return getTitle();
	}
	/**
	 * Calling equals on the constant means a null status gives false rather than a
	 * NullPointerException.
	 */
	public boolean isCompleted(){
		//Completed
		return "Completed".equals(getStatus());
	}
}
