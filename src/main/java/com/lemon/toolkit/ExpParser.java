/*
 * Evaluates infix expression strings to a string result, leaving variable lookup and function
 * calls to subclasses through variableValue and functionValue. splitWord cuts the text into
 * operands and operators, but only at parenthesis depth zero and outside single quotes. parse then
 * reduces that word list one operator at a time by priority, and parseWord evaluates each operand,
 * recursing into parse for bracketed groups and function arguments. The bStringExp flag is set by
 * every parse call and shared by that recursion; it decides whether '+' adds or concatenates and
 * how the final result is cleaned up. Errors append a message to sError and make the parse return
 * null.
 */
package com.lemon.toolkit;

import com.lemon.lang.BaseObject;

import java.util.Vector;

/**
 * 表达式解析器
 * <p>本类用于对表达式进行解析。当前支持的词法有数值、字符串常量、变量、函数和运算符。
 * 当bStringExp等于假时，数值按实数运算，最终结果通过<code>formatNumberValue()</code>
 * 去掉末尾的".0"。</p>
 * <table border="1">
 * <tr><th>优先级</th><th>操作符</th></tr>
 * <tr><td align="center">0</td><td>'*' , '/' , '%'</td></tr>
 * <tr><td align="center">1</td><td>'+' , '-'</td></tr>
 * <tr><td align="center">2</td><td>'&lt;' , '&lt;=' , '=' , '==' , '&lt;&gt;' , '!=' , '&gt;' ,'&gt;=' , '&&' , '||'</td></tr>
 * <tr><td align="center">3</td><td>? :</td></tr>
 * </table>
 * <p>注意&lt;&gt;和!=是等价的。关系运算符的结果是布尔型的，因此true表达式生成"true"串。</p>
 * <p>'+'用于两个字符串的连接，其他比较操作如果所涉及的串不是数字
 * 则执行字符串的比较运算操作。</p>
 * <p>本类必须被继承用以提供具体的函数和变量的实现值。</p>
 *
 */

public abstract class ExpParser extends BaseObject {
	/**
	 * splitWord stops at the first operator that matches, so each two-character operator must come
	 * before its one-character prefix; otherwise "<=" would split into "<" and "=".
	 */
	private final String[] OPERATOR = 
	{
		"<=", ">=", "!=", "<>", "==", "&&", "||",		// 2字符操作符应排在前面
		"<", "=", ">", "+", "-", "*", "/", "%",
		"?", ":"
	};
	private final String[] OPERATOR2 = { "," };		//用于在函数中分解参数词
	/**
	 * Read by parseWord and the operator branches during nested parse calls, so a recursive call
	 * always inherits the caller's mode.
	 */
	private boolean bStringExp = false;		//数值类型是否当作字符处理
	
	/**
	 * 返回真实的变量值。
	 * <p>本方法用于替换表达式中的变量。</p>
	 */
	public abstract String variableValue(String sVariable);
	
	/**
	 * 函数实现。
	 * <p>这是用于处理函数调用的函数。基类是一个抽象函数，该函数将函数名和
	 * 参数交给继承者,由继承者完成函数值的计算。</p>
	 */
	public abstract String functionValue(String sFunction,String[] sParameter);
	
	public ExpParser () {
	}
	
	/**
	 * Defaults to string mode, where '+' concatenates even numbers: "1+2" gives "12", not "3".
	 */
	public String parse (String sExp) {
		return parse (sExp, true);
	}
	
	/**
	 * 解析给定的表达式。
	 * <p>按逻辑解析表达式，如果出错，则返回null并在sError中追加错误信息。
	 * 如果是单个单词，则按常量、变量或函数来处理。</p>
	 */
	public String parse (String sExp, boolean bStringExp) {
		// Set before splitting, because parseWord reads the field rather than a parameter.
		this.bStringExp = bStringExp;

		Vector vecWord = splitWord (sExp);
		if (vecWord == null)
			return null;
		
		// The whole original text is passed, so a lone bracketed group such as "(1+2)" is
		// unwrapped and parsed again by parseWord.
		if (vecWord.size () == 1)	//只有一个词：字符串常量/数字/变量
			return parseWord (sExp);
		
		/* 至此表达式应该有两个以上操作数 */
		if (vecWord.size () < 3) {
			sError += "非运算表达式!" + sExp + "\n";
			return null;
		}
		
		// Each pass scans the operators of one priority level from left to right. The first match
		// is evaluated, its operands are folded into one word, and the scan restarts at the same
		// level. A pass that finds no match moves up a level. Example in number mode: "8-2*3"
		// becomes [8,-,6.0], then [2.0], and the result is returned as "2".
		int nPri = 0;			//当前处理的优先级
		int nFlag = 0;
		while (vecWord.size () != 1) {
			// Bounds the number of passes, so input that never reduces to one word ends in an
			// error instead of looping forever.
			if (nFlag++ > 1024) {
				sError += "堆栈溢出！" + sExp + "\n";
				return null;
			}
			// Operators are only looked for at odd positions between operands, so the first and
			// last words are never treated as operators.
			for (int i = 1; i < vecWord.size () - 1; i++) {
				String sWord = (String) vecWord.get (i);
				String sPrevWord = "", sNextWord = "", sNextWord2 = "", sNextWord3 = "";
				if (
					(nPri == 0 && (sWord.equals ("*") || sWord.equals ("/") || sWord.equals ("%"))) ||
					(nPri == 1 && (sWord.equals ("+") || sWord.equals ("-"))) ||
					(nPri == 2 && (sWord.equals ("<=") || sWord.equals ("<") || sWord.equals ("=") || sWord.equals ("==") ||
							sWord.equals (">=") || sWord.equals (">") || sWord.equals ("<>") || sWord.equals ("!=") ||
							sWord.equals ("&&") || sWord.equals ("||"))) ||
					(nPri == 3 && (sWord.equals ("?") || sWord.equals (":")))
				   ) {
					sPrevWord = (String) vecWord.get (i - 1);
					sNextWord = (String) vecWord.get (i + 1);
					// Operands are evaluated again at every reduction, so earlier results such as
					// "6.0" or a quoted string must still parse as numbers or constants.
					sPrevWord = parseWord (sPrevWord);			//对操作数进行计算
					sNextWord = parseWord (sNextWord);
					/* 对于?:表达式，需要额外判断
					 * a?b:c，要求?后面跟有:
					 */
					if (sWord.equalsIgnoreCase ("?")) {
						// For a?b:c the ':' must sit two words after the '?'; the else branch c is
						// then at i+3 and is evaluated even when the condition chooses b.
						sNextWord2 = (String) vecWord.get (i + 2);
						if (!sNextWord2.equals (":")) {
							sError += "要求 ? : 表达式！" + sExp + "\n";
							return null;
						}
						sNextWord3 = (String) vecWord.get (i + 3);
						sNextWord3 = parseWord (sNextWord3);
					}
					if (sWord.equals ("-") || sWord.equals ("*") || sWord.equals ("/") || sWord.equals ("%")) {
						// Only these four operators require numeric operands; '+' and the
						// comparisons go on to handle non-numeric strings.
						sPrevWord = StringUtil.nullValue (sPrevWord, "0");
						sNextWord = StringUtil.nullValue (sNextWord, "0");
						
						if (!Convertor.isNumeric (sPrevWord)) {
							sError += "要求数字表达式!" + sPrevWord + "\n";
							return null;
						}
						if (!Convertor.isNumeric (sNextWord)) {
							sError += "要求数字表达式!" + sNextWord + "\n";
							return null;
						}
					}
										
					String sRet = "";
					double nRet = 0;
					if (sWord.equals ("*"))
						//乘法
					{
						nRet = Convertor.toDouble (sPrevWord) * Convertor.toDouble (sNextWord);
						// In string mode products and quotients are rounded to two decimals: 10/3
						// gives 333.33 after scaling by 100, which rounds to 333 and becomes
						// "3.33".
						if(bStringExp)
							sRet += formatNumberValue(""+Math.round(nRet * 100)/100.0);
						else
							sRet += nRet;
					} else if (sWord.equals ("/"))
						//除法
					{
						if (Convertor.toDouble (sNextWord) == 0) {
							sError += "0不能作为被除数!" + sPrevWord + "/" + sNextWord + "\n";
							return null;
						}
						
						nRet = Convertor.toDouble (sPrevWord) / Convertor.toDouble (sNextWord);
						if(bStringExp)
							sRet += formatNumberValue(""+Math.round(nRet * 100)/100.0);
						else
							sRet += nRet;
					} else if (sWord.equals ("%"))
						//取余
					{
						if (Convertor.toDouble (sNextWord) == 0) {
							sError += "0不能作为被除数!" + sPrevWord + "/" + sNextWord + "\n";
							return null;
						}
						
						sRet += Convertor.toDouble (sPrevWord) % Convertor.toDouble (sNextWord);
					}
					else if (sWord.equals ("-"))
						//减法
					{
						sRet += (Convertor.toDouble (sPrevWord) - Convertor.toDouble (sNextWord));
					}
					else if (sWord.equals ("+"))
						//加法
					{
						if (!bStringExp)
							sRet += (Convertor.toDouble (sPrevWord) + Convertor.toDouble (sNextWord));
						else
						{
							sRet += (sPrevWord + sNextWord);
							// The concatenation is wrapped in quotes with its inner quotes
							// escaped, so a later parseWord or the final cleanup reads it back as
							// one string constant: 'a'+'b' becomes 'ab'.
							sRet = "'" + StringUtil.replace (sRet, "'", "\\'") + "'";			//对引号进行变换
						}
					}
					else if (sWord.equals ("<"))
						//小于
					{
						// In string mode the comparison is numeric only when both sides are
						// numeric; otherwise it is lexicographic by compareTo.
						if (!bStringExp || (Convertor.isNumeric (sPrevWord) && Convertor.isNumeric (sNextWord)))
							sRet += (Convertor.toDouble (sPrevWord) < Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.compareTo (sNextWord) < 0);
					} else if (sWord.equals ("<=")) {
						if (!bStringExp || (Convertor.isNumeric (sPrevWord) && Convertor.isNumeric (sNextWord)))
							sRet += (Convertor.toDouble (sPrevWord) <= Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.compareTo (sNextWord) <= 0);
					} else if (sWord.equals ("=") || sWord.equals ("=="))
						//等于
					{
						// In string mode '=' ignores case, while '!=' below compares exactly with
						// compareTo.
						if (!bStringExp)
							sRet += (Convertor.toDouble (sPrevWord) == Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.equalsIgnoreCase (sNextWord));
					} else if (sWord.equals (">=")) {
						if (!bStringExp || (Convertor.isNumeric (sPrevWord) && Convertor.isNumeric (sNextWord)))
							sRet += (Convertor.toDouble (sPrevWord) >= Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.compareTo (sNextWord) >= 0);
					} else if (sWord.equals (">"))
						//大于
					{
						if (!bStringExp || (Convertor.isNumeric (sPrevWord) && Convertor.isNumeric (sNextWord)))
							sRet += (Convertor.toDouble (sPrevWord) > Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.compareTo (sNextWord) > 0);
					} else if (sWord.equals ("!=") || sWord.equals ("<>"))
						//不等于
					{
						if (!bStringExp)
							sRet += (Convertor.toDouble (sPrevWord) != Convertor.toDouble (sNextWord));
						else
							sRet += (sPrevWord.compareTo (sNextWord) != 0);
					} else if (sWord.equals ("&&"))
						//逻辑与
					{
						sRet += (Convertor.toBool (sPrevWord) && Convertor.toBool (sNextWord));
					} else if (sWord.equals ("||"))
						//逻辑或
					{
						sRet += (Convertor.toBool (sPrevWord) || Convertor.toBool (sNextWord));
					} else if (sWord.equals ("?")) {
						// The result is the already evaluated branch, so a chosen string has lost
						// its quotes at this point.
						if (Convertor.toBool (sPrevWord)) //条件为真时
							sRet += sNextWord;
						else
							sRet += sNextWord3;
					}
										  
					// The result replaces the left operand. The other words are then removed from
					// the highest index down, so the lower indices still point at the right
					// elements.
					vecWord.setElementAt (sRet, i - 1);
					if (sWord.equals ("?")) {
						vecWord.remove (i + 3);
						vecWord.remove (i + 2);
					}
					vecWord.remove (i + 1);
					vecWord.remove (i);
					
					// Restarts the scan, because the list has shrunk and the indices have shifted.
					break;
				} else if(i == vecWord.size()-2)
					nPri++;
			}
		}
		
		String sRet = (String)vecWord.get(0);
		// In number mode a whole result loses its ".0", so "5.0" becomes "5". In string mode a
		// quoted result is unquoted and its escaped quotes are restored.
		if (!bStringExp)
			sRet = formatNumberValue(sRet);
		else
		{
			if (sRet.startsWith ("'") && sRet.endsWith ("'"))
				sRet = StringUtil.replace (sRet.substring (1, sRet.length () - 1), "\\'", "'");
		}
		return sRet;
	}
	
	/**
	 * 分解语素。
	 * <p>将表达式分解为由操作数和操作符组成的向量。括号内和引号内的内容不作分解。</p>
	 * <p>单词包括字符串、数字、合法的变量名、函数调用和操作符等</p>
	 */
	private Vector splitWord (String sExp) {
		return splitWord (sExp, false);
	}
	
	/**
	 * 用于分解函数参数
	 * <p>进行函数调用时，我们需要对函数参数也进行分解，其与变量列表一样，
	 * 只是仅以','作为分隔符，且分隔符不加入结果。</p>
	 */
	private Vector splitWord (String sExp, boolean bFunctionParam) {
		// In function-parameter mode only ',' splits, and the comma itself is dropped from the
		// result.
		String[] aOperator = bFunctionParam ? OPERATOR2 : OPERATOR;
		
		Vector vecWord = new Vector ();
		sExp = sExp.trim ();			//除去两边的空格
		char[] aExp = sExp.toCharArray ();
		StringBuffer bufWord = new StringBuffer ();
		int nDepth = 0;
		boolean bInQuot = false;
		
		boolean bOperatorFound = false;			//是否找到操作符
		// Leading and trailing spaces were trimmed, but inner spaces stay in the words; parseWord
		// trims each word before using it.
		for (int i = 0; i < aExp.length; i++) {
			/* 第一道障碍：数字的特殊判断
			 * 如果当前位是'-'，后面一位是数字，这时需要这样进一步判断：
			 * 如果'-'前面还没有操作数（词首），则'-'是数字的负号，不算操作符
			 */
			if (aExp[i] == '-' && i < aExp.length - 1 && aExp[i + 1] >= '0' && aExp[i + 1] <= '9' &&
					bufWord.toString ().trim ().length () == 0) {
				// A '-' is read as a sign only when no operand text has built up yet: in "3*-2"
				// the operand "-2" is kept, while in "3-2" the '-' is an operator.
				bufWord.append (aExp[i]);
				continue;
			}
			
			/* 括号的判断
			 * 一旦读入一个左括号'('，进入子表达式
			 * 一旦配对左括号计数到0，则退出子表达式
			 */
			if (!bInQuot && aExp[i] == '(')
				nDepth++;
			if (!bInQuot && aExp[i] == ')')
				nDepth--;
			// A quote preceded by a backslash does not close the string, which lets 'it\'s' stay
			// one word.
			if (aExp[i] == '\'') {
				if (!bInQuot)		//字符串开始
					bInQuot = true;
				else
					if (aExp[i - 1] != '\\')			//'认为是一个字符串的结束引号
						bInQuot = false;
			}
			
			/* 第二道障碍：操作符的判断
			 * 先判断两个字符的操作符，再判断一个操作符的情况
			 */
			
			bOperatorFound = false;
			// The depth and quote checks mean operators inside brackets or string constants are
			// left alone, so "(1+2)*3" splits into only three words.
			for (int j = 0; nDepth == 0 && !bInQuot && j < aOperator.length; j++) {
				if (aOperator[j].length () == 1 && aOperator[j].charAt (0) == aExp[i])
					bOperatorFound = true;
				if (aOperator[j].length () == 2 && i < aExp.length - 1 &&
						aOperator[j].equalsIgnoreCase ("" + aExp[i] + aExp[i + 1]))
					bOperatorFound = true;

				if (bOperatorFound) {
					// An empty buffer is skipped, so adjacent operators or an empty parameter in
					// "f(a,,b)" produce no empty word.
					if (bufWord.length () > 0)
						vecWord.add (bufWord.toString ());

					bufWord.setLength (0);
					if (!bFunctionParam)
						vecWord.add (aOperator[j]);
					if (aOperator[j].length () == 2)
						i++;
					break;
				}
			}
			
			if (!bOperatorFound)
				bufWord.append (aExp[i]);
		}
		
		if (bufWord.length () > 0)
			vecWord.add (bufWord.toString ());

		// A positive depth means a ')' is missing and a negative depth means a ')' came without
		// its '('.
		if (nDepth != 0) {
			sError += "括号不匹配(nDepth=" + nDepth + "," + "缺少" +
				(nDepth > 0 ? "右括号')'" : "左括号'('") + ")!" + sExp + "\n";
			return null;
		}
		
		if (bInQuot) {
			sError += "未结束的字符串!" + sExp + "\n";
			return null;
		}

		return vecWord;
	}
	
	/**
	 * 解析单词，识别出其词法类型，同时进行适当的加工处理
	 */
	private String parseWord (String sWord) {
		sWord = sWord.trim ();
		// The checks run in a fixed order: a quoted constant (string mode only), a number, a
		// boolean literal, a variable when there is no '(', a bracketed group, and then a function
		// call.
		if (bStringExp && isStringConst (sWord))
			return StringUtil.replace (sWord.substring (1, sWord.length () - 1), "\\'", "'");
		if (Convertor.isNumeric (sWord))
			return sWord;
		if (sWord.equals ("true") || sWord.equals ("false"))
			return (sWord);
		if (sWord.indexOf ("(") == -1)
			return variableValue (sWord);

		if (sWord.startsWith ("(") && sWord.endsWith (")"))
			return parse (sWord.substring (1, sWord.length () - 1), bStringExp);
		else if (sWord.endsWith (")")) {
			/* 函数调用：找到函数名和参数，交给functionValue处理 */
			String sFunctionName = sWord.substring (0, sWord.indexOf ("("));
			// The arguments run from the first '(' to the final ')', so "max(a,(b))" yields the
			// function name "max" and the argument text "a,(b)".
			String sParams = sWord.substring (sWord.indexOf ("(") + 1, sWord.length () - 1);
			Vector vecParams = splitWord (sParams, true);
			if (vecParams == null)
				return "";

			String[] aParam = new String[vecParams.size ()];
			for (int i = 0; i < aParam.length; i++)
				aParam[i] = parse ((String) vecParams.get (i), bStringExp);

			return functionValue (sFunctionName, aParam);
		}

		return sWord;
	}

	/**
	 * 未使用，函数调用在<code>parseWord()</code>中处理，总是返回null。
	 */
	private String parseFunction (String sFunction) {
		return null;
	}
	
	/**
	 * 判断表达式是否合法的字符串常量。
	 * <p>字符串常量须以单引号括起来，串中的单引号须以\'形式转义。</p>
	 */
	protected boolean isStringConst (String sExp) {
		int nPos1 = 0, nPos2 = 0;
		if (!sExp.startsWith ("'") || !sExp.endsWith ("'") || sExp.length () < 2)
			return false;
		
		// The loop walks through the quotes in turn: the opening quote at index 0 passes, every
		// inner quote must follow a backslash, and reaching the last character ends it. For
		// example, 'a\'b' is accepted and 'a'b' is rejected.
		while ((nPos1 = sExp.indexOf ("'", nPos2)) != -1) {
			if (nPos1 == sExp.length () - 1)
				return true;
			if (nPos1 > 0 && sExp.charAt (nPos1 - 1) != '\\')
				return false;
			nPos2 = nPos1 + 1;
		}
		
		return false;
	}
	
	/**
	 * 格式化数字结果。
	 * <p>即将'.0'去掉</p>
	 */
	protected String formatNumberValue (String sValue) {
		// Only a trailing ".0" is removed; "2.50" stays as it is.
		return sValue.endsWith (".0") ? sValue.substring (0, sValue.length () - 2) : sValue;
	}
}
