package ta.smestorageg.xml.dataobjects;

public class GroupUser extends XmlData {
	public GroupUser(XmlData pData){
		// Shares pData's field map by reference instead of copying it.
		mData=pData.mData;
	}
	/**
	 * Get user's name
	 * @return String 
	 */
	public String getUserName(){
		return getValue("us_name");
	}
	/**
	 * Get user's ID
	 * @return String
	 */
	public String getUserID(){
		return getValue("us_id");
	}
}
