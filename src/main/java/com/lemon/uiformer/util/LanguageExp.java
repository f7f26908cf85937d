package com.lemon.uiformer.util;

import com.lemon.web.LanguageBundle;

/**
 * Resolves expression variables to language text: "menu.save" reads key "save" from a new bundle
 * named "menu", and a name without a dot reads the bundle set by setLanguageBundle.
 */
public class LanguageExp extends DefaultExpParserImpl {
	LanguageBundle lang = null;

	public void setLanguageBundle(LanguageBundle lang) {
		this.lang = lang;
	}

	public String variableValue(String sVariable) {

		int nPos = sVariable.indexOf('.');
		String sRes = "";
		String sKey = sVariable;
		if(nPos != -1){
			sRes = sVariable.substring(0, nPos);
			sKey = sVariable.substring(nPos+1);
			LanguageBundle lang2 = new LanguageBundle(request,response,sRes,true);
			return  lang2.getString(sKey);
		}else{
			return  lang.getString(sKey);
		}
		
		
	}

}
