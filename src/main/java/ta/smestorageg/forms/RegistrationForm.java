/*
 * Collects sign-up details for a new account. On creation it fetches registration form data from
 * the server on a worker thread, then fills a package list and shows a captcha image decoded from
 * Base64. The register button validates the fields in a fixed order, copies them with the captcha
 * session id into mRegData and opens PackagesForm for a result. A successful result is passed back
 * to this form's caller, and a cancel that left a PackagesForm error fetches the form data again.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.Base64;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.RegData;

public class RegistrationForm extends BaseActivity
{		
	EditText mUserNameFld;
	EditText mUserLoginFld;
	EditText mUserPassFld;
	EditText mUserPassFldR;
	EditText mUserMailFld;
	EditText mVerificationCodeFld;
	
	ArrayAdapter<PackagesData> mPackagesAdapter;
	
	ImageView mVerImg;
	
	Button mRegBtn;
	
	/**
	 * Request code for PackagesForm, checked in onActivityResult.
	 */
	static final int REG_REQ = 1;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		setTitleString(getString(R.string.app_name) + " " + getString(R.string.Registration) );
		
		mUserNameFld = (EditText)findViewById(R.id.userNameFld);
		mUserLoginFld = (EditText)findViewById(R.id.userLoginFld);
		mUserPassFld = (EditText)findViewById(R.id.userPassFld);
		mUserPassFldR = (EditText)findViewById(R.id.userPassFldR);
		mUserMailFld = (EditText)findViewById(R.id.userMailFld);
		mVerificationCodeFld = (EditText)findViewById(R.id.verCodeFld);
		mVerImg = (ImageView)findViewById(R.id.verCodeImg);
		mRegBtn = (Button)findViewById(R.id.regBtn);
		
		// Both texts are rendered from HTML string resources with LinkMovementMethod so their
		// links can be tapped.
		TextView regOnlineText = (TextView) findViewById(R.id.reg_online);
		regOnlineText.setText(Html.fromHtml(getString(R.string.reg_info)));
		regOnlineText.setMovementMethod(LinkMovementMethod.getInstance());
		regOnlineText.setLinksClickable(true);
		
		final TextView termsText = (TextView) findViewById(R.id.reg_tc);		
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setText(Html.fromHtml(getString(R.string.reg_info2)));
		termsText.setLinksClickable(true);				
		
		mRegBtn.setOnClickListener(this);
		
		setViewBg(mRegBtn);
				
		// Loading starts at once; the captcha and packages appear only after the server replies.
		doServerDataLoad();
	}
	
	@Override
	public int getLayoutXML()
	{
		return R.layout.reg_form;
	}
	
	public void doServerDataLoad()
	{		
		showWait();
		
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{				
				try
				{
					// mRegFormData is kept for doRegister, which reads its captcha session id.
					mRegFormData = ServerCalls.getRegistrationForm( getSettings() );
					
					// The UI update is posted to mHandler instead of being run on the worker
					// thread.
					mHandler.post(new Runnable(){
						@Override
						public void run()
						{
							closeWaitDirect();					
							
							updateUI();
						}
					});	
				}
				catch(final Exception e)
				{
					// The error title depends on the settings' isHackedSSL flag: the no-network
					// title when it is set, the generic error title otherwise.
					if (getSettings().isHackedSSL())
					{
						showErrT(getString(R.string.Nonetworkavailable), e);
					}
					else
					{
						// an SSL error is shown like any other: the certificate check stays on
						showErrT(getString(R.string.error_title), e);
					}
				}
			}
		}).start();
	}
	
	void updateUI()
	{			
		try
		{
			mPackagesAdapter = new ArrayAdapter<PackagesData>(this, 
												android.R.layout.simple_spinner_dropdown_item );
			
			for(int i = 0; i < mRegFormData.mPackagesData.length; i ++)
				mPackagesAdapter.add( mRegFormData.mPackagesData[i]);
			
		  // The captcha arrives as Base64 text and is decoded, then scaled to 480 by 120 pixels
		  // without filtering. If the bytes are not an image, decodeByteArray returns null and the
		  // scaling throws, which lands in the catch below.
		  byte data[] = Base64.decode(mRegFormData.captcha);
	      Bitmap bitmap  = BitmapFactory.decodeByteArray(data, 0, data.length);
	      bitmap = Bitmap.createScaledBitmap(bitmap, 480, 120, false);
	      mVerImg.setImageBitmap(bitmap);
		}
		catch(Exception e)
		{
			showErr( getString(R.string.error_title), e);
		}
	}
	
	@Override 
	public void onClick(final View v)
	{
		if (v == mRegBtn)
		{			
			// Registration starts only when every field passes validation.
			if( !validateInput() )
				return;
		
			doRegister();
		}
	}
	
	/**
	 * Fields are checked in screen order and only the first failure is reported. Values are not
	 * trimmed, so a field of spaces counts as filled; the repeated password must match exactly,
	 * and the mail must also pass Utils.isValidMail.
	 */
	boolean validateInput()
	{		
		String user = mUserNameFld.getText().toString();
		if (user == null || user.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevalidname), null);
			return false;
		}
		
		String login = mUserLoginFld.getText().toString();
		if (login == null || login.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevaliduserlogin), null);
			return false;
		}
		
		String userPss = mUserPassFld.getText().toString();
		if (userPss == null || userPss.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovidevaliduserpass), null);
			return false;
		}
		
		String userPssR = mUserPassFldR.getText().toString();
		if (!userPssR.equals(userPss))
		{
			showErr(getString(R.string.RepeatedpasswordErr), null);
			return false;
		}
		
		String mail = mUserMailFld.getText().toString();
		if (mail == null || mail.length() == 0 ||
				!Utils.isValidMail(mail))
		{
			showErr(getString(R.string.Pleaseprovidevalidemail), null);
			return false;
		}	
		
		String code = mVerificationCodeFld.getText().toString();
		if (code == null || code.length() == 0)
		{
			showErr(getString(R.string.Pleaseprovideverificationcode), null);
			return false;
		}	
		
		return true;
	}
	
	public void doRegister()
	{		
		// Nothing is sent to the server here; the typed values and the captcha session id from the
		// loaded form data are gathered in mRegData before PackagesForm is started.
		mRegData = new RegData();
		
		mRegData.mImageCode = mVerificationCodeFld.getText().toString();
		mRegData.mMail = mUserMailFld.getText().toString();
		mRegData.mPass = mUserPassFld.getText().toString();
		mRegData.mSessionID = mRegFormData.captcha_sessionid;
		mRegData.mUserLogin = mUserLoginFld.getText().toString();
		mRegData.mUserName = mUserNameFld.getText().toString();
		
		Intent intent = new Intent(this, PackagesForm.class);		
		startActivityForResult(intent, REG_REQ);		
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{	
    	// Only results for REG_REQ are handled here; all others go to the base class.
    	if (requestCode == REG_REQ)
    	{
    		mJustStarted.set(true);
    		if (resultCode == RESULT_OK)
        	{ 
    			// Success is passed on so this form's caller sees that registration finished.
    			setResult(RESULT_OK);
    			finish();
        	}
        	else
        	if (resultCode == BaseActivity.RESULT_CANCELED)
        	{
        		// After a cancel, the form data, including a new captcha, is fetched again only if
        		// PackagesForm left an error in its static mErr; a plain cancel keeps the current
        		// captcha.
        		if (PackagesForm.mErr != null)
        			doServerDataLoad();
        	}
    	}
    	else
    		super.onActivityResult(requestCode, resultCode, data);
    }
}
