package ta.smestorageg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import fr.xgouchet.xmleditor.AxelActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.webarchives.WebArchiveViewer;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Utilities for misc. 
 *
 */
public class Utils {

	/**
	 * These are process-wide static fields shared by every caller of this class.
	 */
	public static BusinessGroup mSelectGroup=null;
	public static CloudFileInfo[] mSharedFiles;
	
	 /**
	  * get the file from server and show in browser
	  * @param ctx the issuer context
	  * @param file_id the file id
	  */
	 public static void showInCloudView(final Activity ctx,final String file_id){
		  // The settings read and the URL build run off the calling thread. Failures are only
		  // logged, and the user sees nothing.
		  new Thread(new Runnable() {

				public void run(){

					try{
						
						   SettingsStore prf=new SettingsStore(ctx);
						   // The URL carries the auto-login code, so anything that logs or shares
						   // it exposes that code.
						   String u = prf.getSrvAdr()+"index.php?p=view&viewer=google&id="+file_id+"&autologin="+prf.getAutoLoginCode();
						    showUrlInBrowser(ctx, u);
					} catch (Exception e){
						SMELogger.addLog(ctx, "showFileInBrowser", e);
					}


				}}).start();

		  
	 }
  /**
  * show a URL in browser
  * @param ctx the issuer context
  * @param url the url
  */
 public static void  showUrlInBrowser(Activity ctx, String url){
	 
	 try{
	 
		 Intent i = new Intent(Intent.ACTION_VIEW);
		 i.setData(Uri.parse(url));
		 ctx.startActivityForResult(i, 112);
		 
	} catch (Exception e){
		SMELogger.addLog(ctx, "showUrlInBrowser", e);
	}

 }
	 
 /**
  * get the file from server and show in browser
  * @param ctx the issuer context
  * @param file_id the file id
  */
 public static void showFileInBrowser(final Activity ctx,final String file_id){

		  new Thread(new Runnable() {

				public void run(){

					try{
						SettingsStore prf=new SettingsStore(ctx);
						
						// This is also on a separate thread. Any exception from building the file
						// URL is only logged.
						String u=ServerCalls.getFileURL(prf, file_id,null, null,false);
						showUrlInBrowser(ctx, u);
				
					} catch (Exception e){
						SMELogger.addLog(ctx, "showFileInBrowser", e);
					}


				}}).start();
	 }
	 
	 
		/** try to show a file based on its extension
		 * @param ctx the issuer context
		 * @param f the file to check
		 */
		static boolean canViewInternally(Activity ctx,File f){
			String fext=getFileExt(f.getName());
			// A webarchive is handled here and the method returns, so only xml and plist files
			// reach the next test.
			if (fext.equals("webarchive")){
				WebArchiveViewer.showWebArchive(ctx, f.getAbsolutePath());
				return true;
			}
			
			if (fext.equals("xml") || fext.equals("plist")||fext.equals("webarchive")){
				// xml and plist files are shown in the xml viewer
				Intent i= new Intent(ctx,  AxelActivity.class);
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.fromFile(f));
				// Request codes used here: 121 for the xml viewer, 1 for the notes editor and 112
				// for external apps.
				ctx.startActivityForResult(i, 121);
				return true;
				}
			if (fext.equals("txt")){
				Intent i= new Intent(android.content.Intent.ACTION_EDIT, Uri.fromFile(f),ctx,  NotesEditor.class);		                            
				ctx.startActivityForResult(i,1);
				return true;
			}
			
		   return false;
		}
		
		
	
		
		/** show the contents of a file
		 * @param ctx the issuer context
		 * @param file the file to show
		 */
		public static void showInDefApp(Activity ctx,File file) {
			try{
			  // Internal viewers are tried before any external app. The method returns as soon as
			  // one of them handles the file.
			  if (canViewInternally(ctx,file))return;
			  Intent intent=getDefaultApp(ctx,file);
			  ctx.startActivityForResult(intent, 112);
		    } catch (Exception e)
				{
		    	// Covers ActivityNotFoundException when no app handles the intent, as well as URI
		    	// errors. Both are logged, and the user is shown an alert.
		    	SMELogger.addLog(ctx, "showInDefApp", e);
			    AlertDialog alert = new AlertDialog.Builder(ctx).create();  
			    
			    alert.setMessage("Cannot open the file");

			    // show it
			    alert.show();      

				}

		}
		
	    /** get a file mime based on it's extesion
		 * @param fname the name of the file
		 * @return the mime of the file or image/jpg
		 */
		public static String getFileMime(String fname){
			String mime=MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(fname));
			  // Extensions with no known type fall back to "image/jpg", so "a.xyz" gives
			  // "image/jpg".
			  if (mime==null || mime.length()==0){
				  mime= "image/jpg";
			   }
			   return mime;
		}

		/** get the best application to display this kind of files
		 * @param ctx the issuer context
		 * @param output the file to be selected
		 * @return the intent that wraps the default app for file output
		 */
		public static Intent getDefaultApp(Context ctx,File output){
			  String mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(output.getName()));
			  
			  String authority="ta.smestorageg.lib";
				try{
				 // The authority must match a FileProvider declared for this package, for example
				 // "<package>.provider". If the lookup throws, the fixed default is kept.
				 authority=ctx.getPackageManager().getPackageInfo(  ctx.getPackageName()  , 0).packageName+".provider";
				} catch (Exception e){
					// keep the default authority
				}
			   Intent intent=new Intent(Intent.ACTION_VIEW);

			   // FileProvider throws IllegalArgumentException when the file is outside its
			   // configured paths. The caller's catch handles that.
			   Uri fileUri = FileProvider.getUriForFile(
			           ctx, authority, output);
			   intent.setDataAndType(fileUri, mimeType);
			   // Without this flag the receiving app cannot read the content URI.
			   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			   return intent;
		}
		
		/** get the best application to display this kind of files
		 * @param ctx the issuer context
		 * @param output the LocalFile to open
		 * @return the intent that wraps the default app for file output
		 */
		public static Intent getDefaultApp(Context ctx,LocalFile output){
			  String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(output.getName()));
			  Uri fileUri = output.getUri(ctx);
			   Intent intent=new Intent(Intent.ACTION_VIEW);
			   intent.setDataAndType(fileUri, mimeType);
			   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			     
				return intent;
			  
		}
		
		
	/**
	 * show the contents of a file in the best external app
	 * @param ctx the issuer context
	 * @param file the file to show
	 */
	public static void showInDefApp(Activity ctx,LocalFile file) {
		try{
		  if (canViewInternally(ctx,file))return;
		  Intent intent=Utils.getDefaultApp(ctx,file);
		  ctx.startActivityForResult(intent, 112);
		    } catch (Exception e)
			{
		    	SMELogger.addLog(ctx, "showInDefApp", e);
		    AlertDialog alert = new AlertDialog.Builder(ctx).create();  
		    
		    alert.setMessage("Cannot open the file");

		    // show it
		    alert.show();      

			}
	}
	
	/** try to show a file based on its extension
	 * @param ctx the issuer context
	 * @param f the file to check
	 */
	static boolean canViewInternally(Activity ctx,LocalFile f){
		String fext=getFileExt(f.getName());
		if (fext.equals("webarchive") && f.getPath()!=null){
			WebArchiveViewer.showWebArchive(ctx, f.getPath());
			return true;
		}
		
		if (fext.equals("xml") || fext.equals("plist")||fext.equals("webarchive")){
			// xml and plist files are shown in the xml viewer
			Intent i= new Intent(ctx,  AxelActivity.class);
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setData(f.getUri(ctx));
			ctx.startActivityForResult(i, 121);
			return true;
			}
		if (fext.equals("txt")){
            // a plain file goes by its path, so the editor edits it in place
            Intent i= new Intent(android.content.Intent.ACTION_EDIT, f.getPath()!=null ? Uri.fromFile(new File(f.getPath())) : f.getUri(ctx),ctx,  NotesEditor.class);		                            
			ctx.startActivityForResult(i,1);
			return true;
		}
		
	   return false;
	}

	
	 /** get the file extension 
	 * @param fname the file name
	 * @return  the file extension 
	 */
	public static String getFileExt(String fname) {
	  try{ 
		// When there is no dot, lastIndexOf gives -1, so i is 0 and the whole name comes back in
		// lower case. "Report.PDF" gives "pdf" and "README" gives "readme". A null name lands in
		// the catch and gives "".
		int i=fname.lastIndexOf(".")+1;
		return fname.substring(i).toLowerCase();
	  } catch (Exception e){
		  return "";
	  }
	}

	/** get file icon based on its extension
	 * @param file the service file
	 * @return the file icon based on its extension
	 */
	public static int getFileIcon(File file) {
		try{
			return UiUtils.getFileIcon(getFileExt(file.getName()));
		} catch (Exception e){
			// Any failure, such as a null file, gives -1 instead of a resource id.
			return -1;
		}
	}
	
	/** int send intent around the user mobile for the file, choose onw to open.
	 * @param ctx the ctx
	  * @param sub the mail subject
	 * @param txt the mail text body
	 * @param f the file to send 
	 */
	public static void sendFile(Activity ctx,String sub,String txt,File f){
		 sendFile(ctx,sub,txt,f,null);
	}
	
	/** int send intent around the user mobile for the file, choose onw to open.
	 * @param ctx the ctx
	  * @param sub the mail subject
	 * @param txt the mail text body
	 * @param f the file to send 
	 */
	public static void sendFile(Activity ctx,String sub,String txt,LocalFile f){
		 sendFile(ctx,sub,txt,f,null);
	}
	
	
	
	
	/** get the files items
	 * @param ctx the ctx
	 * @param fls the files
	* @param notMultiSelect if true, no multiple file selection will be used
	 * @param pf the parent file. can be null
	 * @return the file items
	 */
	public static ListItem[] getFileItems(Activity ctx,File[] fls,boolean notMultiSelect,File pf) {
		 int p = 0;
		 ListItem[] items;
		 // When a parent is given, slot 0 is a "../" entry that holds the parent. Every file is
		 // then shifted by p, so file i goes to slot i+1.
		 if (pf != null) {
	            items = new ListItem[fls.length + 1];
	            items[p] = new ListItem("../", null, 0);
	            items[p].mObject = pf;
	            p++;
	        } else {
	            items = new ListItem[fls.length];
	        }
	        for (int i = 0; i < fls.length; i++) {
        		int icon=-1; 
        		Drawable appIcon=null;
	            if (fls[i].isDirectory()) {
	            	icon=R.drawable.ic_list_folder_ex;
	            } else {
	            	  // For files, the icon of the system's default app is used first. The
	            	  // extension-based icon is used only when no app resolves.
	            	  appIcon=Utils.getFileIconEx(ctx,fls[i]);
	            	  if (appIcon==null)
	            		icon=Utils.getFileIcon(fls[i]);
	            }
      
	            items[i + p] = new ListItem(fls[i].getName(), appIcon,icon);
	            items[i + p].mObject = fls[i];
	        }
	        
	        return items;
	}


    /** int send intent around the user mobile for the file, choose one to open.
	 * @param ctx the ctx
	  * @param sub the mail subject
	 * @param txt the mail text body
	 * @param f the file to send 
	 * @param to the email address to send to
	 */
	public static void sendFile(final Activity ctx,String sub,String txt,File f,String to) {
		try {
			String mime=getFileMime(f.getName());
			Intent intent=new Intent(android.content.Intent.ACTION_SEND);   
	 
			
		    intent.setType(mime);
		     
			intent.putExtra(Intent.EXTRA_SUBJECT, sub);
			intent.putExtra(Intent.EXTRA_TEXT, txt );
			
			String fn=ctx.getPackageName();
		
		    // Uses the package name plus ".provider" with no fallback authority. A mismatch throws
		    // and is only logged.
		    Uri uri = FileProvider.getUriForFile(ctx,fn+".provider", f);
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    // EXTRA_EMAIL expects a String array, even for a single recipient.
		    if (to!=null)intent.putExtra(Intent.EXTRA_EMAIL,new String[]{to});
		    
		    intent.putExtra(Intent.EXTRA_STREAM, uri);
		    ctx.startActivityForResult(intent, 112);
		} catch (Exception e) {
			SMELogger.addLog(ctx, "erro sending fail", e);
		}
	}

	
    /** int send intent around the user mobile for the file, choose one to open.
	 * @param ctx the ctx
	  * @param sub the mail subject
	 * @param txt the mail text body
	 * @param f the file to send 
	 * @param to the email address to send to
	 */	
	 public static void sendFile(final Activity ctx,String sub,String txt,LocalFile f,String to) {
		    try{
		  	    Intent intent=new Intent(android.content.Intent.ACTION_SEND);
		  	    intent.setType(getFileMime(f.getName()));
		  	    intent.putExtra(Intent.EXTRA_SUBJECT, sub);
		  	    intent.putExtra(Intent.EXTRA_TEXT, txt );
		  	    if (to!=null)intent.putExtra(Intent.EXTRA_EMAIL,new String[]{to});
		  	    
		    	// The LocalFile supplies its own URI, so no FileProvider lookup happens here.
		    	Uri fileUri = f.getUri(ctx);
		    	intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			 ctx.startActivityForResult(intent, 112);
		    } catch (Exception e) {
				SMELogger.addLog(ctx, "error sending fail", e);
			}
	 }
	
	    /** is the device using wifi?
   * @param ctx the ctx
   * @return true if device using wifi, or if the wifi-only setting is off
   */
  public static boolean isOnWiFi(Context ctx){
		 try{
			SettingsStore ssr=new SettingsStore(ctx);
			// When the wifi-only setting is off, any connection counts, so this returns true
			// without checking the network.
			if (!ssr.isOnWiFiOnly())return true;
		  ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		  // getNetworkInfo can return null on devices without wifi. The resulting exception lands
		  // in the catch, and the method returns false.
		  return conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		  
	} catch (Exception e){
		return false;
	}
	  }

	/** is there an app able to view files of this kind?
	 * @param ctx the ctx
	 * @param fname the file name
	 * @return true if at least one app can view the file
	 */
	public static boolean hasDefaultApp(Context ctx,String fname){
		String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(fname));
		// A null type falls back to "application/octet-stream" before the activity query.
		String type= mimeType==null ? "application/octet-stream" : mimeType;
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setType(type);
		return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL).size()>0;
	}

	/** get the file extension matching the mime type of a content uri
	 * @param ctx the ctx
	 * @param uri the content uri
	 * @return the extension, or image/jpg if unknown
	 */
	public static String getUriMime(Context ctx,Uri uri){
		ContentResolver resolver=ctx.getContentResolver();
		// Returns a file extension mapped from the resolver's type. When no extension is mapped,
		// it returns the string "image/jpg".
		String ext=MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
		if (ext!=null && ext.length()!=0){
			return ext;
		}
		return "image/jpg";
	}

	/** get the display name of a content uri
	 * @param resolver the content resolver
	 * @param uri the content uri
	 * @return the display name
	 */
	public static String getUriName(ContentResolver resolver,Uri uri){
		Cursor cursor=resolver.query(uri, null, null, null, null);
		// Reads only the first row, from the DISPLAY_NAME column.
		try {
			int idx=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			cursor.moveToFirst();
			return cursor.getString(idx);
		} finally {
			cursor.close();
		}
	}
	
	
	/** get the files items
	 * @param ctx the ctx
	 * @param fls the files
	* @param notMultiSelect if true, no multiple file selection will be used
	 * @param pf the parent file. can be null
	 * @return the file items
	 */
	public static ListItem[] getFileItems(Activity ctx,LocalFile[] fls,boolean notMultiSelect,LocalFile pf) {
		 int p = 0;
		 ListItem[] items;
		 if (pf != null) {
	            items = new ListItem[fls.length + 1];
	            items[p] = new ListItem("../", null, 0);
	            items[p].mObject = pf;
	            p++;
	        } else {
	            items = new ListItem[fls.length];
	        }
	        for (int i = 0; i < fls.length; i++) {
        		int icon=-1; 
        		Drawable appIcon=null;
	            if (fls[i].isDirectory()) {
	            	icon=R.drawable.ic_list_folder_ex;
	            } else {
	            	  appIcon=getFileIconEx(ctx,fls[i]);
	            	  if (appIcon==null)
	            		icon=Utils.getFileIcon(fls[i]);
	            }
      
	            items[i + p] = new ListItem(fls[i].getName(), appIcon,icon);
	            items[i + p].mObject = fls[i];
	        }
	        
	        return items;
	}

	   /** get file icon based on its extension
		 * @param file the service file
		 * @return the file icon based on its extension
		 */
		public static int getFileIcon(LocalFile file) {
			try{
				return UiUtils.getFileIcon(getFileExt(file.getName()));
			} catch (Exception e){
				return -1;
			}
		}
	
	    /** get file icon based on system 
		 * @param file the file
		 * @return the file icon based on system (Android only)
		 */
		public static Drawable getFileIconEx(Activity ctx,File file) {
				Intent intent = getDefaultApp(ctx,file);

				PackageManager pm = ctx.getPackageManager();         
				// MATCH_DEFAULT_ONLY limits the list to activities that accept CATEGORY_DEFAULT,
				// the ones an implicit start can pick. The icon comes from the first of them.
				List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY);
				  
				  if (pkgAppsList.size()>0){
					  ResolveInfo ric=pkgAppsList.get(0);
				      return ric.loadIcon(pm);
				  }
				  return null;
		}
	
		    /** get file icon based on system 
         * @param file the LocalFile
         * @return the file icon based on system (Android only)
         */
        public static Drawable getFileIconEx(Activity ctx,LocalFile file) {
                Intent intent = getDefaultApp(ctx,file);

                PackageManager pm = ctx.getPackageManager();         
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY);
                  
                  if (pkgAppsList.size()>0){
                      ResolveInfo ric=pkgAppsList.get(0);
                      return ric.loadIcon(pm);
                  }
                  return null;
        }

	/** build a Google Docs viewer url for a file url
	 * @param url the file url
	 * @return the viewer url
	 */
	static String makegViewerURL(String url){
		// The file url is appended as given. Any '&' or '?' inside it joins the viewer's own query
		// unless it was encoded first, for example with encodeURIcomponent.
		return "http://docs.google.com/viewer?url="+url;
	}
	 
	 
	 /** encode an url
	 * @param s the url to encode
	 * @return the url encoded
	 */
	public static String encodeURIcomponent(String s)
		 {
	    StringBuilder out = new StringBuilder();
	    // each UTF-8 byte is one char 0..255 here, so every escape has two hex digits
	    for (byte b:s.getBytes(StandardCharsets.UTF_8))
		{
		char ch=(char)(b & 0xff);
		if (isUnsafe(ch)) {
		    out.append('%');
		    // Writes the character code as two hex digits. A space (32) becomes 32/16=2 and
		    // 32%16=0, which gives "%20".
		    out.append(toHex(ch / 16));
		    out.append(toHex(ch % 16));
		} else out.append(ch);
	    }
	    return out.toString();
	}

	/** a character unsafe to go thru http GET
	 * @param ch to char to test
	 * @return true if it is not safe for http GET
	 */
	private static boolean isUnsafe(char ch){
		// Bytes above 127 and the listed reserved characters are escaped. Everything else is
		// copied unchanged.
		if (ch > 127 || ch < 0)
		    return true;
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}

	/** char to hexadecimal conversion for http
	 * @param i the integer to convert
	 * @return the character
	 */
	private static char toHex(int i){
		// Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'. For example, 10 gives 'A'.
		return (char) (i < 10 ? i + '0' : i - 10 + 'A');
	}

	/**
	 * is a mail valid?
	 * @param email the mail to test
	 * @return true if email is valid
	 */
	public static boolean isValidMail(String email){

			if (email==null || email.length()==0)return false;
			if (!(email.indexOf("@")!=-1))return false;
			if (!(email.indexOf(" ")==-1))return false;
			int len=email.length();

			int idx=email.indexOf("@");
			String account=email.substring(0,idx);
			String domain=email.substring(idx+1,len);

			if (account.length()==0 || domain.length()==0)return false;
			// Safe only because the empty account and domain checks come first, so idx-1 and idx+1
			// are always inside the string.
			if (email.charAt(idx-1)=='.')return false;
			if (email.charAt(idx+1)=='.')return false;


			if (!(domain.indexOf(".")!=-1))return false;

			char curc=0;
			for(int i=0;i<domain.length();i++)
			{
				char lc=curc;
				curc=domain.charAt(i);
				if (curc=='.' && curc==lc  ) return false;
			}


			// Only the first '@' splits the address, so any later '@' ends up in the domain and is
			// rejected here.
			if (domain.indexOf("@")!=-1)return false;

			// find the last dot of the domain
			int pidx=0;
			int oidx;
			// Walks the dots one by one so that oidx ends on the last one. For "mail.example.com"
			// the dots are at 4 and 12, oidx stops at 12 and the suffix is "com".
			while(true)
			{
				oidx=pidx;
				pidx=domain.indexOf(".",oidx+1);
				if (pidx==oidx)break;
				if (pidx==-1)break;
			}

			String tld=domain.substring(oidx+1);
			// The part after the last dot must be at least 2 characters long, so "a.c" is
			// rejected and "a.museum" accepted.
			if (tld.length()<=1)return false;
			curc=0;
			for(int i=0;i<account.length();i++)
			{
				char lc=curc;
				curc=account.charAt(i);
				// Accepts only ASCII digits, upper and lower case letters, and the characters . -
				// _ + in the part before the '@'.
				if ((curc<48 || curc >57) 
						&& (curc<65 || curc >90) 
						&&  (curc<97 || curc >122) 
						&& curc!='.' && curc!='-' && curc !='_' && curc!='+') return false ;
				if (curc=='.' &&  curc==lc) return false ;

			}
			return true ;

	}

	
	
	
	
	/** send  email using external app
	 * @param ctx the issuer context
	 * @param sub the mail subject
	 * @param txt the mail text body 
	 */
	public static void sendMail(Activity ctx,String sub,String txt){
		  try
		  {
			  Intent intent=new Intent(android.content.Intent.ACTION_SEND);
			  intent.setType("plain/text");
			 
			  intent.putExtra(Intent.EXTRA_SUBJECT, sub);
			  intent.putExtra(Intent.EXTRA_TEXT, txt);

			  ctx.startActivityForResult(intent, 112);
		  } catch (Exception e){
			  SMELogger.addLog(ctx, "erro sending email", e);
		  }
	}
	
	
}
