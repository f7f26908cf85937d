package com.lemon.uiformer.util;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.ExpParser;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.LanguageBundle;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Evaluates expression functions for the web parsers, leaving variableValue to subclasses. A
 * dotted function name is run as a public Java method through reflection, known names run
 * built-ins such as int, date, iif or substring, and language/lang look up text in a
 * LanguageBundle. Unknown names, and built-ins called with an arity they do not accept, return
 * null. The request set through setRequest is also used to keep one instance per class for
 * reflective calls.
 */
public abstract class DefaultExpParserImpl extends ExpParser {
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;


	public void setRequest(HttpServletRequest req) {
		this.request = req;
	}

	public void setResponse(HttpServletResponse res) {
		this.response = res;
	}

	public String functionValue(String sFunctionName, String[] aParam) {
		int nPos = sFunctionName.lastIndexOf('.');
		// A dot that is neither first nor last splits "com.x.Util.fmt" into class "com.x.Util" and
		// method "fmt"; other names fall through to the built-ins.
		if (nPos > 0 && nPos < sFunctionName.length() - 1) {
			return javaMethodCall(sFunctionName.substring(0, nPos),
					sFunctionName.substring(nPos + 1), aParam);
		}

		if (sFunctionName.equalsIgnoreCase("int")) {
			return Convertor.toInt(aParam[0]) + "";
		} else if (sFunctionName.equalsIgnoreCase("double")) {
			// Precision defaults to 2 when only a value is passed.
			int nPrecision = 2;
			if (aParam.length == 2)
				nPrecision = Convertor.toInt(aParam[1]);

			String sDouble = Convertor.toDouble(aParam[0], 0.0, nPrecision) + "";
			// A whole result such as 3.0 is shown as "3".
			if (sDouble.endsWith(".0"))
				sDouble = sDouble.substring(0, sDouble.length() - 2);
			return sDouble;
		} else if (sFunctionName.equalsIgnoreCase("date")) {
			// Three parameters go to DateUtil as they are, two use the given format, and one uses
			// the default date format.
			return (aParam.length == 3) ? DateUtil.getDateString(aParam[0],
					aParam[1], aParam[2]) : DateUtil.getDateString(aParam[0],
					((aParam.length == 2) ? aParam[1] : "YY年MM月DD日"));
		} else if (sFunctionName.equalsIgnoreCase("datetime")) {
			return DateUtil.getDateString(aParam[0],
					((aParam.length == 2) ? aParam[1] : "YY年MM月DD日HH24点MI分SS秒"));
		} else if (sFunctionName.equalsIgnoreCase("color")) {
			return "<font color=" + aParam[0] + ">" + aParam[1] + "</font>";
		} else if (sFunctionName.equalsIgnoreCase("time")) {
			return DateUtil.getTimeRemark(aParam[0]);
		} else if (sFunctionName.equalsIgnoreCase("iif")) { // iif函数实现
			// The first parameter chooses the second (true) or third value.
			if (Convertor.toBool(aParam[0]))
				return aParam[1];
			else
				return aParam[2];
		}else if(sFunctionName.equalsIgnoreCase("lpad") && aParam.length == 3){
			return StringUtil.lpad(aParam[0],aParam[1].charAt(0),Convertor.toInt(aParam[2]));
		}else if(sFunctionName.equalsIgnoreCase("sum")){
			double nRet = 0;
			for(int i=0;i<aParam.length;i++){
				nRet += Convertor.toDouble(aParam[i]);
			}
			return formatNumberValue(nRet+"");
		}else if(sFunctionName.equalsIgnoreCase("replace") && aParam.length == 3){
			return StringUtil.replace(aParam[0],aParam[1],aParam[2]);
		}else if(sFunctionName.equalsIgnoreCase("substring") && aParam.length >= 2){
			if(Convertor.isInt(aParam[1]) && (aParam.length == 3 ? Convertor.isInt(aParam[2]) : true)){
				// Start and end are clamped to the string length, so substring("abc","5") becomes
				// substring(3) and gives "".
				if(Convertor.toInt(aParam[1]) >= aParam[0].length()){
					aParam[1] = aParam[0].length()+"";
				}
				if(aParam.length == 3 && Convertor.toInt(aParam[2]) > aParam[0].length()){
					aParam[2] = aParam[0].length()+"";
				}
				return aParam[0].substring(Convertor.toInt(aParam[1]),(aParam.length == 3 ? Convertor.toInt(aParam[2]) :aParam[0].length()));
			}else{
				// Non-integer indexes yield null.
				return null;
			}
		}else if(sFunctionName.equalsIgnoreCase("charindex") && aParam.length == 2){
			return aParam[0].indexOf(aParam[1])+"";
		}else if(sFunctionName.equalsIgnoreCase("length") && aParam.length == 1){
			return aParam[0].length()+"";
		}
		//扩展语言式支持
		else if(sFunctionName.equalsIgnoreCase("language") || sFunctionName.equalsIgnoreCase("lang")){
			// language with no parameters falls through to null.
			if(aParam.length > 0){
				return languageCall(aParam);
			}
		}
			
		return null;
	}

	/**
	 * Searches the class's public methods for one with this name and parameter count, converting
	 * each string parameter to String, int, long, double or boolean. A parameter that does not
	 * convert makes it try the next overload, and parameters of any other type are passed as null.
	 * No match, or any exception, gives "" with the exception text appended to sError.
	 */
	public String javaMethodCall(String sClassName, String sMethodName,
			String[] aParam) {
		try {
			Class clazz = Class.forName(sClassName);
			Method[] aMethod = clazz.getMethods();

			boolean bMethodFound = false;
			for (int i = 0; i < aMethod.length; i++) {
				if (aMethod[i].getName().equals(sMethodName)) {
					Class[] aType = aMethod[i].getParameterTypes();
					if (aType.length != aParam.length)
						continue;

					bMethodFound = true;

					Object[] aRealParam = new Object[aParam.length];
					for (int j = 0; j < aType.length; j++) {
						if (aType[j].getName().equals("java.lang.String")) {
							aRealParam[j] = aParam[j];
						} else if (aType[j].getName().equals("int")) {
							if (Convertor.isInt(aParam[j])) {
								aRealParam[j] = new Integer(aParam[j]);
							} else {
								bMethodFound = false;
								break;
							}
						} else if (aType[j].getName().equals("long")) {
							if (Convertor.isLong(aParam[j])) {
								aRealParam[j] = new Long(aParam[j]);
							} else {
								bMethodFound = false;
								break;
							}
						} else if (aType[j].getName().equals("double")) {
							if (Convertor.isNumeric(aParam[j])) {
								aRealParam[j] = new Double(aParam[j]);
							} else {
								bMethodFound = false;
								break;
							}
						} else if (aType[j].getName().equals("boolean")) {
							// Only the exact texts "true" and "false" are accepted for a boolean
							// parameter.
							if (aParam[j].equals("true")
									|| aParam[j].equals("false")) {
								aRealParam[j] = new Boolean(aParam[j]);
							} else {
								bMethodFound = false;
								break;
							}
						}
					}

					// 参数类型不匹配时继续查找其他同名方法
					if (!bMethodFound) {
						aRealParam = null;
						continue;
					}

					Object oInstance = null;
					if (request != null) {
						// The instance is cached in a request attribute, so methods of one class
						// share one object per request; registObject can put it there beforehand.
						oInstance = request.getAttribute("_exp_obj_"
								+ sClassName);
						if (oInstance == null) {
							oInstance = clazz.newInstance();
							request.setAttribute("_exp_obj_" + sClassName,
									oInstance);
						}
					}

					// Without a request a new instance is made for every call.
					if (oInstance == null)
						oInstance = clazz.newInstance();

					// The method's return value is cast to String.
					return (String) aMethod[i].invoke(oInstance, aRealParam);
				}
			}
		} catch (Exception ex) {
			sError += ex.toString();
			ex.printStackTrace();
		}
		return "";
	}

	public static void registObject(HttpServletRequest request, Object obj) {
		request.setAttribute("_exp_obj_" + obj.getClass().getName(), obj);
	}

	/**
	 * language函数的特殊处理,此方法用于处理<%=language(parentName.key,p1,p2...pn)%>形式
	 * aParams为参数,且默认第一个参数为parentName.key
	 */
	public String languageCall(String[] aParams) {
		//首先,从aParams[0]中拆分出parentName和key的值
		int nPos = aParams[0].indexOf('.');
		String sRes = "";
		String sKey = aParams[0];
		if(nPos != -1){
			sRes = aParams[0].substring(0, nPos);
			sKey = aParams[0].substring(nPos+1);
		}
		//然后创建LanguageBundle对象
		LanguageBundle lang = new LanguageBundle(request,response,sRes,true);
		//设置参数(如果有的话)
		if(aParams.length > 1){
			String[] aLangParam = new String[aParams.length-1];
			for(int i=1;i<aParams.length;i++){
				aLangParam[i-1] = aParams[i];
			}
			return lang.getString(sKey, aLangParam);
		}else{
			return lang.getString(sKey);
		}
	}
}
