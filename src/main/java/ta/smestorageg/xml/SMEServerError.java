/*
 * Checked exception carrying an error message, optionally with a status string and a URL; the
 * one-argument constructor leaves both of them null.
 */
package ta.smestorageg.xml;

public class SMEServerError extends Exception {
	private String mURL;
	private String mStatus;
	
	public SMEServerError(String err){
		super(err);		
	}
	public SMEServerError(String err, String status, String url){
		super(err);
		mURL=url;
		mStatus=status;		
	}
	public String getUrl(){
		return mURL;
	}
	public void setUrl(String url){
		this.mURL=url;
	}
	public String getStatus(){
		return mStatus;
	}
	public void setStatus(String status){
		this.mStatus=status;
	}
}
