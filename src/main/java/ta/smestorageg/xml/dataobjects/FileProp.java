/*
 * Name/value pair encoded as "name:value", with helpers that convert lists of pairs to and from
 * such strings.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.ArrayList;

public class FileProp{
	public String mName;
	public String mValue;
	public FileProp(){		
	}
	public FileProp(String n,String v){
		mName=n;
		mValue=v;
	}
	public String toDataString(){
		StringBuffer str=new StringBuffer();
		if(mName!=null){
			str.append(mName);
		}
		str.append(':');
		if(mValue!=null){
			str.append(mValue);
		}
		return str.toString();
	}
	public static FileProp getFromDataString(String src){
		// Splits at the first colon, so "k:a:b" gives name "k" and value "a:b", and "k:" gives an
		// empty value. A missing colon, or a colon at position 0, yields a FileProp with both
		// fields null.
		int pos=src.indexOf(':');
		if(pos<=0){
			return(new FileProp());
		}
		if(pos+1<src.length()){
			return(new FileProp(src.substring(0,pos),src.substring(pos+1)));
		}else{
			return(new FileProp(src.substring(0,pos),""));			
		}
	}	
	public static String[] fromList(ArrayList<FileProp> info){
		String[] data=new String[info.size()];
		for(int i=0;i<data.length;i++){
			data[i]=info.get(i).toDataString();
		}
		return data;
	}
	public static ArrayList<FileProp> fromArray(String[] data){
		ArrayList<FileProp> info=new ArrayList<FileProp>();
		for(int i=0;i<data.length;i++){
			info.add(FileProp.getFromDataString(data[i]));
		}
		return info;
	}
}
