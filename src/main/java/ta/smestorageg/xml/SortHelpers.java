/*
 * Turns lists of parsed XmlData records into typed arrays, with Vector and ArrayList overloads of
 * each conversion. The sort variants wrap each element and then order the array with a SortHelpers
 * instance used as the Comparator. That comparator dispatches on the runtime type of its first
 * argument: cloud and local files put directories before files and then compare names
 * case-insensitively, and provider metadata puts login-named fields before pass-named ones.
 * Anything else compares equal. Arrays.sort is stable for object arrays, so elements the
 * comparator treats as equal keep their input order.
 */
package ta.smestorageg.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.LocalFileInfo;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

public class SortHelpers implements Comparator{
	/**
	 * Each Vector element must be an XmlData, or the cast throws ClassCastException; the result
	 * keeps input order and length, so an empty Vector gives an empty array.
	 */
	public static BackgroundTask[] convertToBackgroundTask(Vector pData){
		BackgroundTask[] data=new BackgroundTask[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new BackgroundTask((XmlData) pData.elementAt(i));			
		}
		return data;
	}
    public static ProviderInfo[] convertToProviderInfo(Vector pData){
    	ProviderInfo[] data=new ProviderInfo[pData.size()];
    	for(int i=0;i<data.length;i++){
    		data[i]=new ProviderInfo((XmlData) pData.elementAt(i));
    	}
    	return data;
    }
    public static CloudFileInfo[] convertToFiles(Vector pData){
		CloudFileInfo[] data=new CloudFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new CloudFileInfo((XmlData) pData.elementAt(i));			
		}
		return data;
    }
    /**
     * Returns the sorted array from sortCloudFiles, not just a converted one.
     */
    public static CloudFileInfo[] convertToSortedFiles(Vector pData){
    	return sortCloudFiles(pData);
    }
    /**
     * Package-private alias that returns the shared files already sorted.
     */
    static SharedFileInfo[] convertToSharedFiles(Vector pData){
    	return sortSharedFiles(pData);
    }	
    public static CloudFileInfo[] sortCloudFiles(Vector pData){
		CloudFileInfo[] data=new CloudFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new CloudFileInfo((XmlData) pData.elementAt(i));			
		}
		Arrays.sort(data,new SortHelpers());
		return data;
    }
    public static SharedFileInfo[] sortSharedFiles(Vector pData){
		SharedFileInfo[] data=new SharedFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new SharedFileInfo((XmlData) pData.elementAt(i));			
		}
		Arrays.sort(data,new SortHelpers());
		return data;
    }    
    public static SharedFolderInfo[] sortSharedFolders(Vector pData){
		SharedFolderInfo[] data=new SharedFolderInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			// Elements are cast directly instead of wrapped, so the Vector must already hold
			// SharedFolderInfo objects.
			data[i]=(SharedFolderInfo)pData.elementAt(i);			
		}
		Arrays.sort(data,new SortHelpers());
		return data;
    }	
	@Override
	public int compare(Object o1, Object o2) {
		// Only o1 is type-checked and o2 is cast to the same type, so both arguments must be of
		// the same kind.
		if(o1 instanceof CloudFileInfo){
			return compareCloudFiles((CloudFileInfo)o1,(CloudFileInfo)o2);
		}else if(o1 instanceof LocalFileInfo){
			return compareLocalFiles((LocalFileInfo)o1,(LocalFileInfo)o2);
		}else if(o1 instanceof ProviderMetaData){
			return compareFields((ProviderMetaData) o1,(ProviderMetaData) o2);
		}else{
			return 0;
		}		
	}
	/**
	 * Example: directory "zeta" sorts before file "Alpha"; files "b.txt" and "A.txt" compare as
	 * "B.TXT" against "A.TXT", so A.txt comes first.
	 */
	int compareCloudFiles(CloudFileInfo a,CloudFileInfo b){
		if(a.isDirectory()){
			if(!b.isDirectory()){				
				return -1;
			}
		}else if(b.isDirectory()){
			return 1;
		}
		return a.getFileName().toUpperCase().compareTo(b.getFileName().toUpperCase());
	}
	int compareLocalFiles(LocalFileInfo a, LocalFileInfo b){
		if(a.isDirectory()){
			if(!b.isDirectory()){				
				return -1;
			}
		}else if(b.isDirectory()){
			return 1;
		}		
		// Both items are of the same kind here, so directories compare by path and files by file
		// name.
		String sa=a.isDirectory()?a.getPath():a.getFileName();
		String sb=b.isDirectory()?b.getPath():b.getFileName();		
		return sa.toUpperCase().compareTo(sb.toUpperCase());		
	}	
    /**
     * Only a pair where one name contains "pass" and the other "login" is ordered, with login
     * first; ("password", "login") returns 1. Every other pair returns 0. A name containing both
     * words is treated as "pass" because that test runs first.
     */
    int compareFields(ProviderMetaData a,ProviderMetaData b){
    	if(a.mName.contains("pass")){
    		if(b.mName.contains("login")){
    			return 1;
    		}else{
    			return 0;
    		}
    	}else if(a.mName.contains("login")){
    		if(b.mName.contains("pass")){
    			return -1;
    		}else{
    			return 0;
    		}
    	}
    	return 0;
    }	
    
    /**
     * The ArrayList overloads mirror the Vector ones above but need no cast, since the elements
     * are already typed as XmlData.
     */
    public static CloudFileInfo[] convertToFiles(
			ArrayList<XmlData> pData
			){
		CloudFileInfo[] data=new CloudFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new CloudFileInfo(pData.get(i));			
		}
		return data;
    }
    
    public static CloudFileInfo[] sortCloudFiles(
			ArrayList<XmlData> pData
			){
		CloudFileInfo[] data=new CloudFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new CloudFileInfo(pData.get(i));			
		}
		Arrays.sort(data,new SortHelpers());
		return data;
    }

    public static CloudFileInfo[] convertToSortedFiles(
			ArrayList<XmlData> pData
			){
    	return sortCloudFiles(pData);
    }
    
	public static BackgroundTask[] convertToBackgroundTask(
			ArrayList<XmlData> pData){
		BackgroundTask[] data=new BackgroundTask[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new BackgroundTask(pData.get(i));			
		}
		return data;
	}	
	
    public static ProviderInfo[] convertToProviderInfo(
    		
			ArrayList<XmlData> pData){
    	ProviderInfo[] data=new ProviderInfo[pData.size()];
    	for(int i=0;i<data.length;i++){
    		data[i]=new ProviderInfo(pData.get(i));
    	}
    	return data;
    }
    
    static SharedFileInfo[] convertToSharedFiles(
			ArrayList<XmlData> pData
			){
    	return sortSharedFiles(pData);
    }	
    public static SharedFileInfo[] sortSharedFiles(
    		ArrayList<XmlData> pData
    		){
		SharedFileInfo[] data=new SharedFileInfo[pData.size()];
		for(int i=0;i<data.length;i++){
			data[i]=new SharedFileInfo(pData.get(i));			
		}
		Arrays.sort(data,new SortHelpers());
		return data;
    }			
}
