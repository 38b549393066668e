/*
 * Holds one comment's text, date and user name, filled from XmlData keys or read back from the
 * binary form written with writeUTF. Both writers emit text, date and user name in that order, and
 * both readers expect the same order. Null fields are set to empty strings before writing, which
 * changes the object itself, because writeUTF cannot take null.
 */
package ta.smestorageg.xml.dataobjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommentData {
	public String mText;
	public String mDate;
	public String mUserName;

	protected CommentData(){
		
	}
	public CommentData(XmlData data) {
		mText=data.getValueSafe("comment");
		mDate=data.getValueSafe("commentedat");
		mUserName=data.getValueSafe("us_name");
	}
	
	public byte[] toDataArray() throws IOException {
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bout);
		
		if(mText==null) mText="";
		out.writeUTF(mText);
		
		if(mDate==null) mDate="";
		out.writeUTF(mDate);
		if(mUserName==null) mUserName="";
		out.writeUTF(mUserName);
		
		return bout.toByteArray();
	}	
	public CommentData(byte[] array) throws IOException {
		DataInputStream in=new DataInputStream(new ByteArrayInputStream(array));		
		mText=in.readUTF();
		mDate=in.readUTF();
		mUserName=in.readUTF();			
	}		
	public void exportToStream(DataOutputStream out) throws IOException {
		if(mText==null) mText="";
		out.writeUTF(mText);
		
		if(mDate==null) mDate="";
		out.writeUTF(mDate);
		if(mUserName==null) mUserName="";
		out.writeUTF(mUserName);		
	}
	/**
	 * Reads one record from a shared stream, so several comments can be stored back to back.
	 */
	public static CommentData fromStream(DataInputStream in) throws IOException {
		CommentData obj=new CommentData();
		obj.mText=in.readUTF();
		obj.mDate=in.readUTF();
		obj.mUserName=in.readUTF();
		return(obj);
	}
	
	
}
