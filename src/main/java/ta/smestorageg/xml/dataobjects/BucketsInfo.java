/*
 * Packs a default bucket name and a bucket list into one semicolon-separated string and parses
 * that string back. It can also list the names of buckets flagged as used.
 */
package ta.smestorageg.xml.dataobjects;

import ta.smestorageg.forms.StringUtils;

public class BucketsInfo {
	public BucketInfo[] mBuckets;
	public String mDefaultBucketName;
	/**
	 * Example: default "main" with buckets (a, y) and (b, n) gives "main;a:y;b:n".
	 */
	public String toListOne(){
		if(mBuckets==null) return "";
		StringBuffer str=new StringBuffer();
		str.append(mDefaultBucketName);
		for(int i=0;i<mBuckets.length;i++){
			str.append(";");
			str.append(mBuckets[i].mName);
			str.append(":");
			str.append(mBuckets[i].mUsed);
		}
		return(str.toString());
	}
	public static BucketsInfo fromListOne(String info){
		BucketsInfo inf=new BucketsInfo();
		String[] data=StringUtils.getStrings(info,';');
		inf.mDefaultBucketName=data[0];
		inf.mBuckets=new BucketInfo[data.length-1];
		for(int i=0;i<inf.mBuckets.length;i++){
			inf.mBuckets[i]=new BucketInfo();
			// An entry without a colon leaves that bucket's name and flag null.
			int pos=data[i+1].indexOf(':');
			if(pos>=0){
				inf.mBuckets[i].mName=data[i+1].substring(0,pos);
				inf.mBuckets[i].mUsed=data[i+1].substring(pos+1);					
			}
		}
		return inf;
	}
	public String getUsedList(){
		if(mBuckets==null) return "";
		StringBuffer str=new StringBuffer();		
		for(int i=0;i<mBuckets.length;i++){
			// Only the exact flag "y" counts, and names are comma-joined, for example "a,c".
			if((mBuckets[i].mUsed!=null) && mBuckets[i].mUsed.equals("y")){
				if(str.length()>0){
					str.append(",");
				}
				str.append(mBuckets[i].mName);				
			}
		}
		return(str.toString());
	}

}
