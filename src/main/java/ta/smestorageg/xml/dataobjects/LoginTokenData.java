/*
 * Wraps the XmlData of a login response by sharing its mData, then reads the token, last login and
 * auto-login code values from it by key.
 */
package ta.smestorageg.xml.dataobjects;

/** Holds data received from the server after a successfull login */ 
public class LoginTokenData extends XmlData{
        
        public LoginTokenData( XmlData data ) {
            mData = data.mData;
        }
        
        public String getToken(){
            return getValue( "token" );
        }
        
        public String getLastLogin(){
            return getValue( "lastlogin" );
        }
        
        public String getAutoLoginCode(){
            return getValue( "autologincode" );
        }
        
}
