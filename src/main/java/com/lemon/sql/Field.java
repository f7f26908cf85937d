package com.lemon.sql;

/**
 * <p>
 * 表结构中的字段信息
 */
public class Field {
	// 类型
	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DATETIME = 3;
	public static final int TYPE_DOUBLE = 4;
	public static final int TYPE_CLOB = 5;
	public static final int TYPE_TEXT = 6;
	public static final int TYPE_BOOLEAN = 7;
	public static final int TYPE_UNKNOWN = 8;
	public static final int TYPE_LONG = 9;
	public static final int TYPE_EXPRESSION = 99;
	public static final int TYPE_ASYNC = 98;

	/**
	 * Defaults used only if a constructor leaves a field unset; every constructor reaches the full
	 * one, which sets all of them.
	 */
	private String sName = "";
	private int nType = TYPE_INT;
	private int nLength = 0;
	private int nLength2 = 0;
	private boolean bAllowNull = true;
	private String sValue = "";
	private boolean bAutoIncrement;
	private boolean bDeltaAdd;

	private String sPreFix;

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 */
	public Field(String sName, int nType) {
		// Length 10, value null, 3 decimals, nulls allowed, not auto-increment, prefix null.
		this(sName, nType, 10, null);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 * @param nLength
	 *            int
	 */
	public Field(String sName, int nType, int nLength) {
		// Value null, 3 decimals, nulls allowed, not auto-increment, prefix null.
		this(sName, nType, nLength, 3, true, null, false, null);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 * @param sValue
	 *            String
	 */
	public Field(String sName, int nType, String sValue) {
		this(sName, nType, 10, sValue);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 * @param nLength
	 *            int
	 * @param sValue
	 *            String
	 */
	public Field(String sName, int nType, int nLength, String sValue) {
		this(sName, nType, nLength, sValue, false);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 */
	public Field(String sName, int nType, boolean bAutoIncrement) {
		this(sName, nType, 10, null, bAutoIncrement);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 */
	public Field(String sName, boolean bAutoIncrement) {
		// An auto-increment key given only a name is TYPE_INT with length 10.
		this(sName, Field.TYPE_INT, 10, null, bAutoIncrement);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param bAutoIncrement
	 *            boolean
	 */
	public Field(String sName, boolean bAutoIncrement, String sPreFix) {
		// A prefixed key is TYPE_STRING with length 30, leaving room for the prefix before the
		// number.
		this(sName, Field.TYPE_STRING, 30, null, bAutoIncrement, sPreFix);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 * @param sValue
	 *            String
	 * @param bAutoIncrement
	 *            boolean
	 */
	public Field(String sName, int nType, int nLength, String sValue,
			boolean bAutoIncrement) {
		this(sName, nType, nLength, 3, true, sValue, bAutoIncrement, null);
	}

	/**
	 * Field
	 * 
	 * @param sName
	 *            String
	 * @param nType
	 *            int
	 * @param sValue
	 *            String
	 * @param bAutoIncrement
	 *            boolean
	 */
	public Field(String sName, int nType, String sValue,
			boolean bAutoIncrement, String sPreFix) {
		// The length is always 10 here, whatever the type.
		this(sName, nType, 10, 3, true, sValue, bAutoIncrement, sPreFix);
	}

	/**
	 * 构造函数
	 * 
	 * @param sName
	 *            String 字段名
	 * @param nType
	 *            int 类型
	 * @param sValue
	 *            String 默认值
	 * @param int nLength 长度（浮点型时是小数点前的位数）
	 * @param bAutoIncrement
	 *            boolean 是否自动增加
	 */
	public Field(String sName, int nType, int nLength, String sValue,
			boolean bAutoIncrement, String sPreFix) {
		this(sName, nType, nLength, 3, true, sValue, bAutoIncrement, sPreFix);
	}

	/**
	 * 构造函数
	 * 
	 * @param sName
	 *            String 字段名
	 * @param nType
	 *            int 类型
	 * @param sValue
	 *            String 默认值
	 * @param int nLength 长度
	 * @param int nLength2 小数点后位数
	 * @param bAutoIncrement
	 *            boolean 是否自动增加
	 */
	public Field(String sName, int nType, int nLength, int nLength2,
			boolean bAllowNull, String sValue, boolean bAutoIncrement) {
		// This overload sets the prefix to "", while the shorter overloads leave it null; code
		// reading getPreFix must handle both.
		this(sName, nType, nLength, nLength2, bAllowNull, sValue,
				bAutoIncrement, "");
	}

	/**
	 * 构造函数
	 * 
	 * @param sName
	 *            String 字段名
	 * @param nType
	 *            int 类型
	 * @param sValue
	 *            String 默认值
	 * @param int nLength 长度
	 * @param int nLength2 小数点后位数
	 * @param bAutoIncrement
	 *            boolean 是否自动增加
	 */
	public Field(String sName, int nType, int nLength, int nLength2,
			boolean bAllowNull, String sValue, boolean bAutoIncrement,
			String sPreFix) {
		// Every other constructor ends here, and bDeltaAdd always starts out false.
		this.sName = sName;
		this.nType = nType;
		this.nLength = nLength;
		this.nLength2 = nLength2;
		this.bAllowNull = bAllowNull;
		this.sValue = sValue;
		this.bAutoIncrement = bAutoIncrement;
		this.sPreFix = sPreFix;
		this.bDeltaAdd = false;
	}

	/**
	 * bDeltaAdd is set after chaining because the full constructor resets it to false. The field
	 * is TYPE_INT with length 10, and sUpdateValue becomes its value.
	 */
	public Field(String sFieldName, String sUpdateValue, boolean bDeltaAdd) {
		this(sFieldName, TYPE_INT, sUpdateValue);
		this.bDeltaAdd = bDeltaAdd;
	}

	/**
	 * getName 返回字段名
	 * 
	 * @return String
	 */
	public String getName() {
		return sName;
	}

	/**
	 * getValue 返回默认值
	 * 
	 * @return String
	 */
	public String getValue() {
		return sValue;
	}

	public void setValue(String sValue) {
		this.sValue = sValue;
	}

	/**
	 * getType 返回字段类型
	 * 
	 * @return int
	 */
	public int getType() {
		return nType;
	}

	/**
	 * getLength 返回字段长度
	 * 
	 * @return int
	 */
	public int getLength() {
		return nLength;
	}
	
	public int getLength2() {
		return nLength2;
	}
	
	public boolean getDeltaAdd() {
		return bDeltaAdd;
	}
	
	public void setDeltaAdd(boolean b) {
		bDeltaAdd = b;
	}

	/**
	 * getAutoIncrement
	 * 
	 * @return boolean
	 */
	public boolean getAutoIncrement() {
		return bAutoIncrement;
	}

	public void setAutoIncrement(boolean b) {
		bAutoIncrement = b;
	}

	public String getPreFix() {
		return this.sPreFix;
	}

	public void setPreFix(String sPreFix) {
		this.sPreFix = sPreFix;
	}

	/**
	 * getAllowNull
	 * 
	 * @return boolean
	 */
	public boolean getAllowNull() {
		return bAllowNull;
	}

	
}
