/*
 * Describes one database table (its name, ordered fields, indexes, primary-key names and a row
 * filter) and turns that description into SQL. The SQL is built by SQLString and run through
 * SQLCommand, using the connection config and login stored at construction. insert first fills
 * auto-increment fields from DBSequences and points the filter at the new row, so the large-text
 * writes in updateClob can find that row. Error text and executed SQL pile up in sError and
 * sExecuteSQL across calls. setGetSQLOnly(true) makes insert and update record their SQL instead
 * of running it.
 */
package com.lemon.sql;

import com.lemon.toolkit.StringUtil;
import com.lemon.web.LoginInfo;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.util.Vector;

public class Table
{

    /**
     *  初始化Table生成结构
     */
    public Table()
    {
        // A null name leaves the table unnamed until setName is called; the config comes from
        // WebConfig through the next constructor.
        this(null);
    }

    /**
     * 使用指定的表名初始化Table对象
     * @param sName String,表名
     */
    public Table(String sName)
    {
        this(sName, WebConfig.getInstance());
    }

    public Table(String sName, LoginInfo data_login)
    {
        this(sName, WebConfig.getInstance(), data_login);
    }

    public Table(String sName, ConnectionConfig config)
    {
        // No initial fields and no login; SQLCommand later receives a null login.
        this(sName, config, null, null);
    }

    public Table(String sName, ConnectionConfig config, LoginInfo data_login)
    {
        this(sName, config, null, data_login);
    }

    /**
     * 使用指定的表名列对象初始化Table对象
     * @param sName String
     * @param aField Field[]
     */
    public Table(String sName, Field[] aField)
    {
        this(sName, WebConfig.getInstance(), aField);
    }

    public Table(String sName, ConnectionConfig config, Field[] aField)
    {
        this(sName, config, aField, null);
    }
    /**
     * 使用指定表名及列对象初始化Table
     * @param sName String
     * @param aField Field[]
     */
    public Table(String sName, ConnectionConfig config, Field[] aField, LoginInfo data_login)
    {
        // Every constructor ends here, and the vectors must exist before the addField loop runs,
        // or adding the first field would fail.
        setName(sName);
        vecField = new Vector();
        vecIndex = new Vector();
        this.connConfig = config;
        if (aField != null)
        {
            for (int i = 0; i < aField.length; i++)
            {
                addField(aField[i]);
            }
        }
        this.login = data_login;
    }

    public void setLoginInfo(LoginInfo info)
    {
        login = info;
    }

    public void setGetSQLOnly(boolean bGetSQLInfo)
    {
        // When true, insert and update store their SQL in sExecuteSQL, replacing what was there,
        // and return true without running it; create is not affected.
        bGetSQLOnly = bGetSQLInfo;
    }

    /**
     * 设置当前对象的表名为指定的参数
     * @param sName String
     */
    public void setName(String sName)
    {
        this.sName = sName;
    }

    /**
     * 得到当前对象的表名
     * @return String 表名
     */
    public String getName()
    {
        return sName;
    }

    /**
     * 设置表的基本表名称
     * @param sBaseTableName String
     */
    public void setBaseTableName(String sBaseTableName)
    {
        this.sBaseTableName = sBaseTableName;
    }

    /**
     * 得到当前表的基本表名称,插入时用于获取序列编号,为空时使用表名
     * @return
     */
    public String getBaseTableName()
    {
        // Returns the stored value as set; the fallback to the table name is applied in insert,
        // not here.
        return sBaseTableName;
    }

    /**
     * 向当前对象添加列域
     * @param field Field
     */
    public void addField(Field field)
    {
        addField(field, false);
    }

    /**
     * 向当前对象添加指定及是否是主键
     * @param field Field
     * @param bPrimaryKey boolean
     */
    public void addField(Field field, boolean bPrimaryKey)
    {
        vecField.add(field);
        if (bPrimaryKey)
        {
            // Names are joined with commas, with no comma before the first, so adding key fields
            // "ID" then "CODE" gives "ID,CODE"; repeated names are not checked.
            sPrimaryKey += (sPrimaryKey.length() == 0 ? "" : ",") + field.getName();
        }
    }

    /**
     * 通过列下标得到列对象,没有列时返回为null
     * @param nIdx int
     * @return Field
     */
    public Field getField(int nIdx)
    {
        // With no fields, any index gives null; otherwise an index outside 0..size-1 makes
        // Vector.elementAt throw ArrayIndexOutOfBoundsException.
        if (vecField.size() == 0)
        {
            return null;
        }
        return (Field) vecField.elementAt(nIdx);
    }

    /**
     * 得到指定列名的对象,不区分大小写,如果找不到即为null
     * @param sName String
     * @return Field
     */
    public Field getField(String sName)
    {
        if (vecField.size() == 0)
        {
            return null;
        }
        // Linear scan in insertion order, so when two names differ only by case the earlier field
        // is returned.
        for (int i = 0; i < getFieldsCount(); i++)
        {
            Field field = getField(i);
            if (field.getName().equalsIgnoreCase(sName))
            {
                return field;
            }
        }
        return null;
    }

    public boolean setFieldValue(String sFieldName, String sValue)
    {
        Field field = getField(sFieldName);
        if (field == null)
        {
            // False tells the caller that no field matched, and that nothing was changed.
            return false;
        }
        field.setValue(sValue);
        return true;
    }

    /**
     * 得到列对象的个数
     * @return int
     */
    public int getFieldsCount()
    {
        return vecField.size();
    }

    /**
     * 清除当前对象的所有列
     */
    public void clearFields()
    {
        // Resets fields, indexes and primary key together, but keeps name, filter, config, errors
        // and recorded SQL.
        vecField.clear();
        vecIndex.clear();
        sPrimaryKey = "";
    }

    /**
     * 得到主键名，多个使用逗号隔开
     * @return String
     */
    public String getPrimaryKeyName()
    {
        return sPrimaryKey;
    }

    /**
     * 向当前表对象中添加一索引
     * @param index Index
     */
    public void addIndex(Index index)
    {
        vecIndex.add(index);
    }

    /**
     * 得到当前表对象中索引的个数
     * @return int
     */
    public int getIndexCount()
    {
        return vecIndex.size();
    }

    /**
     * 得到当前对象中的索引对象
     * @param nIdx int
     * @return Index
     */
    public Index getIndex(int nIdx)
    {
        if (nIdx >= getIndexCount())
        {
            return null;
        }
        return (Index) vecIndex.get(nIdx);
    }

    /**
     * 设置当前对象的过滤条件,在执行更新时有用
     * @param sFilters String
     */
    public void setFilters(String sFilters)
    {
        // updateClob passes this text to DBClob.write to pick the row, and insert overwrites it
        // for each auto-increment field.
        this.sFilters = sFilters;
    }

    /**
     *  得到当前对象的过滤条件
     * @return String
     */
    public String getFilters()
    {
        return sFilters;
    }

    /**
     *  向数据库中插入记录
     * @throws IOException 当无法获取指定列的下一序列编号时抛出
     * @return boolean
     */
    public boolean insert() throws IOException
    {
        //首先获取自增长列相应的值,同时设置更新的条件
        DBSequences dbSequence = DBSequences.getInstance(connConfig);
        for (int i = 0; i < getFieldsCount(); i++)
        {
            Field field = getField(i);
            if (field.getAutoIncrement())
            {
                // Sequence numbers are drawn per table and field, keyed on the base table name
                // with the plain table name as fallback.
                int nSeq = dbSequence.nextValue(StringUtil.nullValue(sBaseTableName, sName), field.getName());
                String sPreFix = StringUtil.nullValue(field.getPreFix());
                String sVar = nSeq + "";
                // Example: prefix "P" with sequence 17 gives "P17"; with no prefix the value is
                // just "17".
                if (sPreFix.length() > 0)
                    sVar = sPreFix + sVar;
                // The filter set on the next line quotes the value unless the field is TYPE_INT,
                // e.g. ID=17 or CODE='P17'; with several auto-increment fields the last one
                // decides the filter.
                field.setValue("" + sVar);
                //类型0的列不加引号
                setFilters(field.getName() + (field.getType() == Field.TYPE_INT ? "=" + sVar : "='" + sVar + "'"));
            }
        }
        //建立插入SQL
        String sSQL = SQLString.getInstance(connConfig).getInsertSQL(this);

        //执行插入SQL
        if (bGetSQLOnly)
        {
            // In SQL-only mode the CLOB step is skipped as well.
            sExecuteSQL = sSQL;
            return true;
        }

        boolean bReturn = executeSQL(sSQL);
        // updateClob is on the left of && so it runs even when the INSERT failed, and the result
        // is true only if both succeed.
        if (DBProperty.hasClobField(connConfig))
        {
            bReturn = updateClob() && bReturn;
        }
        return bReturn;
    }

    /**
     *  更新当前记录集到数据库中(根据表名及过滤条件来更新)
     * @return boolean
     */
    public boolean update()
    {
        // "*" asks SQLString to include every field in the UPDATE.
        return update("*");
    }

    /**
     * 更新指定列到数据库中(根据表名,过滤条件以及更新列来更新)
     * @param sUpdateField String 要更新的列,*为所有列
     * @return boolean
     */
    public boolean update(String sUpdateField)
    {
        //建立更新
        String sSQL = SQLString.getInstance(connConfig).getUpdateSQL(this, sUpdateField);

        //执行更新
        if (bGetSQLOnly)
        {
            sExecuteSQL = sSQL;
            return true;
        }

        boolean bReturn = executeSQL(sSQL);
        // Unlike insert, update always calls updateClob without the DBProperty check, and still
        // runs it when the UPDATE failed.
        return updateClob() && bReturn;
    }

    /**
     * 根据当前创建表的SQL
     * @return boolean
     */
    public boolean create()
    {
        return create(false);
    }

    /**
     *  根据当前创建表的SQL
     * @return boolean
     */
    public boolean create(boolean bCreateIndex)
    {
        //建立创建表SQL
        String sSQL = SQLString.getInstance(connConfig).getCreateSQL(this, bCreateIndex);
        // create ignores bGetSQLOnly and always executes.
        return executeSQL(sSQL);
    }

    /**
     *  得到生成SQL的错误信息
     * @return String
     */
    public String getError()
    {
        // Holds every message since construction, each prefixed with a newline; no method shown
        // here clears it.
        return sError;
    }

    /**
     * 得到执行的SQL
     * @return String
     */
    public String getExecuteSQL()
    {
        return sExecuteSQL;
    }

    public ConnectionConfig getConnectionConfig()
    {
        return connConfig;
    }

    /*--------------------------------private method-----------------------------------------*/
    private boolean updateClob()
    {
        boolean bReturn = true;
        DBClob clob = DBClob.getInstance(connConfig);
        for (int i = 0; i < getFieldsCount(); i++)
        {
            //类型5和6为大字段列
            if (getField(i).getType() == Field.TYPE_CLOB || getField(i).getType() == Field.TYPE_TEXT)
            {
                // Each TYPE_CLOB or TYPE_TEXT field is written by itself under the table name (not
                // the base name) and the current filter; the write stays left of && so later
                // fields are still tried after one fails.
                bReturn = clob.write(getName(), sFilters, getField(i).getName(), getField(i).getValue()) && bReturn;
            }
        }
        if (!bReturn)
        {
            // DBClob's error text is added once, after all fields have been tried.
            sError += clob.getError();
        }
        return bReturn;
    }

    private boolean executeSQL(String sSQL)
    {
        // An empty statement counts as success and is logged as the line "EMPTY SQL" instead of
        // being sent.
        if (sSQL.length() == 0)
        {
            sExecuteSQL += (sExecuteSQL == "" ? "" : "\n") + "EMPTY SQL";
            return true;
        }
        // A new SQLCommand is made for each statement, with the stored login.
        SQLCommand sqlCmd = new SQLCommand(connConfig, login);
        if (!sqlCmd.execute(sSQL))
        {
            sError += "\n" + sqlCmd.getError();
            return false;
        }
        else
        {
            // Only statements that ran without error are added to the log, one per line.
            sExecuteSQL += (sExecuteSQL == "" ? "" : "\n") + sSQL;
            return true;
        }
    }

    private String sName = "";
    private Vector vecField = null;
    private Vector vecIndex = null;
    private String sFilters = "";
    private String sPrimaryKey = ""; //多个使用逗号隔开
    private String sBaseTableName = ""; //基本表名,为空时使用表名
    //用于生成SQL及执行产生的错误信息
    private String sError = "";

    private String sExecuteSQL = ""; //执行的SQL语句

    private boolean bGetSQLOnly = false; //只获取SQL,不执行
    private LoginInfo login = null;

    /**
     * Protected so subclasses can reach the config directly; getConnectionConfig exposes it to
     * others.
     */
    protected ConnectionConfig connConfig = null;
}
