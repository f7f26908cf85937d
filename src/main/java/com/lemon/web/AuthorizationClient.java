/*
 * Keeps key-value pairs in one cookie signed with HmacSigner, reading through the request and
 * writing through the response. A write merges the key into the cached payload, appends "&_sign="
 * plus the signature, and sets the cookie once for each configured domain. A read verifies that
 * suffix first and treats a missing or mismatched signature as no data. The request must be set
 * before any read and the response before any write.
 */
package com.lemon.web;

import com.lemon.encrypt.HmacSigner;
import com.lemon.toolkit.KeyValuesParse;
import com.lemon.toolkit.PathUtil;
import com.lemon.toolkit.StringUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthorizationClient {
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Verified payload, cached per instance. An empty string also means "not loaded yet", so an
	 * absent or unverified cookie is read again on every access.
	 */
	private String sCookiesData = "";
	/**
	 * Shared by all instances and fixed by the first constructor call: the app id with spaces
	 * turned into underscores, plus "_COOKIE".
	 */
	private static String COOKIE_NAME = "";
	
	public AuthorizationClient() {
		if( AuthorizationClient.COOKIE_NAME.length()==0 ) {
			AuthorizationClient.COOKIE_NAME
				= WebConfig.getInstance().getAppId().replace(' ','_') + "_COOKIE";
		}
	}
	public AuthorizationClient(HttpServletRequest request, HttpServletResponse response) {
		this();
		this.request = request;
		this.response = response;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	public HttpServletRequest getRequest() {
		return this.request;
	}
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	public HttpServletResponse getResponse() {
		return this.response;
	}
	public String getKeyValue(String sAuthKey, String key) {
		if( key==null ) return null;
		// A missing key comes back as ""; only a null key yields null.
		String sLocalValue = StringUtil.nullValue(getLocalValue(key));
		
		return sLocalValue;
	}
	
	public void setKeyValue(String sAuthKey, String key, String value) {
		if( key==null || value==null ) return;
		
		setLocalValue(key, value);
	}
	
	public void emptyValue(String sAuthKey) {
		// The empty value carries no "&_sign=" marker, so a later read of this cookie yields no
		// data.
		setCookieData(COOKIE_NAME, "");
	}
	
	private String getLocalValue(String key) {
		if( key == null ) return null;
		if( this.sCookiesData.equals("") ) this.sCookiesData = getSignedCookieData();
		
		KeyValuesParse parse = new KeyValuesParse();
		parse.setSettingString(this.sCookiesData);		
		return parse.getKeyValue(key);
	}
	
	private void setLocalValue(String key, String value) {
		setLocalValue(key, value, 0);
	}
	private void setLocalValue(String key, String value, int nLifeCycle) {
		if( key == null || value == null ) return;
		if( this.sCookiesData.equals("") ) this.sCookiesData = getSignedCookieData();
		
		KeyValuesParse parse = new KeyValuesParse();
		parse.setSettingString(this.sCookiesData);
		parse.addKey(key, value);
		this.sCookiesData = parse.getSettingString();
		
		// The signature covers exactly the payload before the marker, which is the part
		// getSignedCookieData splits off and verifies.
		setCookieData(COOKIE_NAME, this.sCookiesData + "&_sign=" + HmacSigner.sign(this.sCookiesData));
	}
	
	/**The values of the cookie, or "" when they are not as this server signed them*/
	private String getSignedCookieData() {
		String sData = StringUtil.nullValue(getCookieData(COOKIE_NAME));
		int nPos = sData.lastIndexOf("&_sign=");
		// lastIndexOf finds the final marker, so a payload value that itself contains "&_sign="
		// stays in the payload; 7 is the marker's length.
		if( nPos == -1 || !HmacSigner.verify(sData.substring(0, nPos), sData.substring(nPos + 7)) ) return "";
		return sData.substring(0, nPos);
	}
	
	  /**获取Cookies中的数据*/
    public String getCookieData(String sCookName) {
        String sValue = "";
        
        Cookie[] cookies = this.request.getCookies();
        for(int l= cookies==null?0:cookies.length, i=0; i<l; i++) {
            // Names match regardless of case, and the first matching cookie wins; returning null
            // means none matched.
            if( cookies[i].getName().equalsIgnoreCase(sCookName) ) {
                sValue = PathUtil.decodeURL(cookies[i].getValue());
                return sValue;
            }
        }
        
        return null;
    }
    
    /**设置cookies中的数据,nLifeCycle为最大年龄时间,单位为秒,0则为由浏览器自动控制*/
    public void setCookieData(String sCookName, String sValue, int nLifeCycle) {
    	String[] sDomains = WebConfig.getInstance().getDomains();
    	
    	sValue = PathUtil.encodeURL(sValue);
        for(int i=0; i<sDomains.length; i++) {
        	Cookie cookie = new Cookie(sCookName, sValue);
        	cookie.setPath("/");
        	// A value of 0 or less sets no max age, so the browser keeps the cookie only for its
        	// session.
        	if( nLifeCycle>0 ) cookie.setMaxAge(nLifeCycle); //设置缓存有效期
        	// An empty domain entry gives a host-only cookie. One cookie is added per entry, so an
        	// empty domain list writes nothing.
        	if( !sDomains[i].equals("") ) cookie.setDomain(sDomains[i]); //可以通用的com域,各主机使用此值则session互通,能获取对方设置的值
        	this.response.addCookie(cookie);
        }
        return;
    }
    
    /**设置cookies中的数据*/
    public void setCookieData(String sCookName, String sValue) { setCookieData(sCookName, sValue, 0); }
}
