/*
 * Produces MySQL-dialect SQL text for the operations SQLString declares and returns fragments for
 * callers to splice into statements; nothing is executed here. Most methods wrap their arguments
 * unchanged in a MySQL function, so the arguments are SQL expressions and not values. The
 * constructor's version only changes how getFieldTypeSQL sizes string columns, and getCreateSQL
 * and getAlterSQL both use that method to type columns. updateFrom turns a select into a
 * multi-table update by scanning its select list one character at a time.
 */
package com.lemon.sql.mysql;

import com.lemon.sql.Field;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

import java.util.Vector;

public class SQLStringImpl extends SQLString {
    /**
     * Empty when no version is given or when it begins with 2, 3 or 4. An empty value makes
     * getFieldTypeSQL cap varchar lengths at 255.
     */
    String sVersion = "";

    public SQLStringImpl() {
    }

    public SQLStringImpl(String sVersion) {
        if (sVersion == null || sVersion.startsWith("4") ||
            sVersion.startsWith("3") || sVersion.startsWith("2")) {
            this.sVersion = "";
        }
        else {
            this.sVersion = sVersion;
        }
    }

    public String callProc(String procName, String args) {
        return "";
    }

    public String charIndex(String str, String sub, int start) {
        return "LOCATE(" + sub + "," + str + "," + start + ")";
    }

    public String indexOf(String str, String sub, int start) {
        return "LOCATE(" + sub + "," + str + "," + start + ")";
    }

    /**
     * Both sides are converted to char first, so numeric or date expressions can be joined with
     * text.
     */
    public String concat(String first, String second) {
        return "CONCAT(CONVERT(" + first + ",char),CONVERT(" + second + ",char))";
    }

    public String dateAdd(String date, String amount, int unit) {
        String units[] = {
            "second", "minute", "hour", "day", "month", "year"};
        // unit 1 to 6 selects second through year, so unit 4 with amount 3 gives "d+ INTERVAL 3
        // day". Any other unit throws ArrayIndexOutOfBoundsException.
        return date + "+ INTERVAL " + amount + " " + units[unit - 1];
    }

    public String dateDiff(String start, String end, int type) {
        // Days compare TO_DAYS numbers, while minutes and seconds subtract Unix timestamps, with
        // minutes being the difference divided by 60. Other types give "".
        if (type == DATE_DAY) {
            return "TO_DAYS(" + end + ")-TO_DAYS(" + start + ")";
        }
        else if (type == DATE_MINUTE) {
            return "(UNIX_TIMESTAMP(" + end + ")-UNIX_TIMESTAMP(" + start + "))/60";
        }
        else if (type == DATE_SECOND) {
            return "UNIX_TIMESTAMP(" + end + ")-UNIX_TIMESTAMP(" + start + ")";
        }
        return "";
    }

    public String delimiter() {
        return ";\n";
    }

    public String emptyClob() {
        return "''";
    }

    public String formatString(String value, boolean escapeBackslash) {
        // Quotes are doubled before backslashes, so with escapeBackslash a'b\c becomes a''b\\c.
        String result = StringUtil.replace(value, "\'", "\'\'");
        if (escapeBackslash) {
            result = StringUtil.replace(result, "\\", "\\\\");
        }
        return result;
    }

    public String getCreateSQL(Table table, boolean dropFirst) {
        String prefix = "";
        if (dropFirst) {
            prefix += "drop table " + table.getName() + delimiter();
        }
        String sCreate = prefix + "create table IF NOT EXISTS " + table.getName() + "( \n";
        Field field = null;
        // Every column line but the last ends in a comma, so the primary key clause brings its own
        // leading comma. The superclass's index statements follow the closing delimiter.
        for (int i = 0; i < table.getFieldsCount(); i++) {
            field = table.getField(i);
            sCreate += field.getName() + " " + getFieldTypeSQL(field) + (field.getAllowNull() ? "" : " NOT NULL");
            sCreate += ((i == table.getFieldsCount() - 1) ? "" : ",") + "\n";
        }

        // 主键
        if (table.getPrimaryKeyName().length() > 0) {
            sCreate += ",primary key(" + table.getPrimaryKeyName() + ") \n";
        }
        return sCreate + ")" + delimiter() + super.getCreateIndexSQL(table);
    }

    public String isNull(String value, String defaultValue) {
        return "ifnull(" + value + "," + defaultValue + ")";
    }

    public String length(String value) {
        return "LENGTH(" + value + ")";
    }

    public String lpad(String str, char padChar, String length) {
        return "LPAD(" + str + "," + length + ",'" + padChar + "')";
    }

    public String rpad(String str, char padChar, String length) {
        return "RPAD(" + str + "," + length + ",'" + padChar + "')";
    }

    public String round(String value, String precision, String extra) {
        return "round(" + value + "," + precision + ")";
    }

    public String selectTopNFrom(String sql, String count) {
        // A non-integer count gives "" instead of a query.
        if (!Convertor.isInt(count)) {
            return "";
        }
        return sql + " limit 0," + count;
    }

    public String selectTopNRandom(String sql, int count) {
        sql = sql.trim();
        // Only text from the first space onward is kept, which drops the leading keyword: "select
        // a from t" with count 5 becomes "select rand() as _tmp_field_rnd_value_, a from t order
        // by _tmp_field_rnd_value_ limit 0,5".
        int firstSpace = sql.indexOf(" ");
        return "select rand() as _tmp_field_rnd_value_," +
            sql.substring(firstSpace) +
            " order by _tmp_field_rnd_value_ limit 0," + count;
    }

    public String sysdate() {
        return "NOW()";
    }

    public String substring(String str, String start, String length) {
        return "SUBSTRING(" + str + "," + start + "," + length + ")";
    }

    public String toBinary(String value, boolean lowerCase) {
        return "cast(" + value + " as binary)";
    }

    public String toChar(String value, int length) {
        return "concat(CONVERT(" + value + ",char))";
    }

    public String toDate(String value) {
        // An empty value gives NULL, and NOW() in any case passes through. A value that DateUtil
        // accepts as a date, either bare or with ":00" or ":00:00" appended, is reformatted and
        // quoted as a literal. Anything else is cast as an expression.
        if (value.length() == 0) {
            return "NULL";
        }
        else if (value.equalsIgnoreCase(sysdate())) {
            return sysdate();
        }
        else {
            if (DateUtil.isDate(value) ||
                DateUtil.isDate(value + ":00") || DateUtil.isDate(value + ":00:00")) {
                value = DateUtil.getDateString(value, "YY-MM-DD HH24:MI:SS");
                return "'" + value + "'";
            }
        }
        return "cast(" + value + " as datetime)";
    }

    public String toInt(String value) {
        return "cast(" + value + " as signed integer)"; //int
    }

    public String variableName(String name) {
        return "@" + name;
    }

    public String getAlterSQL(Table table, String addFields,
                              String modifyFields,
                              String dropFields) {
        // Each non-empty list yields one ALTER TABLE statement, and the results are joined in add,
        // modify, drop order.
        String sAdd = "";
        String sModify = "";
        String sDrop = "";
        Field field = null;

        if (addFields != null && addFields.length() > 0) {

            String sAlter = "ALTER TABLE " + table.getName() + " ";

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                // Wrapping both the list and the name in commas and upper-casing them gives exact,
                // case-insensitive matches, so "ID" matches field id but not uid, and "*" selects
                // every field. Names in the list that the table does not define are ignored.
                if (("," + addFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || addFields.equals("*")) {
                    // The header ends in a space, so only the first clause is written without a
                    // separating comma.
                    if (!sAlter.endsWith(" ")) {
                        sAlter += ",";
                    }
                    sAlter += "ADD ";
                    sAlter += field.getName() + " " + getFieldTypeSQL(field);

                    if (!field.getAllowNull()) {
                        sAlter += " NOT NULL";
                    }
                }
            }

            sAdd = sAlter + ";\n";
        }

        if (modifyFields != null && modifyFields.length() > 0) {
            String sAlter = "ALTER TABLE " + table.getName() + " ";

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                if (("," + modifyFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || modifyFields.equals("*")) {
                    if (!sAlter.endsWith(" ")) {
                        sAlter += ",";
                    }
                    sAlter += "MODIFY " + field.getName() + " " + getFieldTypeSQL(field);
                    if (!field.getAllowNull()) {
                        sAlter += " NOT NULL";
                    }
                }
            }
            sModify = sAlter + ";\n";
        }

        if (dropFields != null && dropFields.length() > 0) {
            String sAlter = "ALTER TABLE " + table.getName() + " ";

            for (int i = 0; i < table.getFieldsCount(); i++) {
                field = table.getField(i);
                if (("," + dropFields.toUpperCase() + ",").indexOf("," + field.getName().
                    toUpperCase() + ",") !=
                    -1 || dropFields.equals("*")) {
                    if (!sAlter.endsWith(" ")) {
                        sAlter += ",";
                    }
                    sAlter += "drop " + field.getName();
                }
            }
            sDrop = sAlter + ";\n";
        }
        return sAdd + sModify + sDrop;
    }

    /**
     * 返回对应于此域的SQL类型描述
     */
    public String getFieldTypeSQL(Field field) {
        // Types missing from the switch give "".
        String s = "";
        switch (field.getType()) {
            case Field.TYPE_INT:
                // A length of 12 gives bigint, and a length of 10 gives integer.
                if (field.
                    getLength() > 10) {
                    s += " bigint";
                }
                else {
                    s += " integer";
                }
                break;
            case Field.TYPE_LONG:
                s += " bigint";
                break;
            case Field.TYPE_STRING:
                // With an empty version a length of 1000 becomes varchar(255); otherwise the
                // length is used as given.
                if (sVersion.equals("")) {
                    s += "varchar(" + (field.getLength() > 255 ? 255 : field.getLength()) + ")";
                }
                else {
                    s += "varchar(" + field.getLength() + ")";
                }
                break;
            case Field.TYPE_CLOB:
                s += "longtext";
                break;
            case Field.TYPE_TEXT:
                s += "longtext";
                break;
            case Field.TYPE_DOUBLE:
                // length and length2 become the total and decimal digits, so 10 and 2 give
                // double(10,2).
                s += "double(" + field.getLength() + "," + field.getLength2() + ")";
                break;
            case Field.TYPE_BOOLEAN:
                s += "tinyint";
                break;
            case Field.TYPE_DATE:
                s += "date";
                break;
            case Field.TYPE_DATETIME:
                s += "datetime";
                break;
        }
        return s;
    }

    /**
     * SELECT NOW();
     * SELECT DATE_FORMAT(NOW(),'%Y-%m-%d %H:%i:%s');
     * SELECT HOUR(NOW());
     */
    public String getDatePart(String date, int part) {
        // part 1 to 7 selects second through dayofweek, so part 4 on d gives "day(d)".
        String datePart[] = {
            "second", "minute", "hour", "day", "month", "year", "dayofweek"};
        return datePart[part - 1] + "(" + date + ")";
    };

    /**
     * 去除左边的空格
     * @return String
     */
    public String ltrim(String value) {
        return "trim(leading from " + value + ")";
    }

    /**
     * 去除右边的空格
     * @return String
     */
    public String rtrim(String value) {
        return "trim(trailing from " + value + ")";
    }

    /**
     * 去除两边的空格
     * @return String
     */
    public String trim(String value) {
        return "trim(" + value + ")";
    }

    /**
     * 转换为double类型
     * @param value String
     * @return String
     */
    public String toDouble(String value) {
        return "cast(" + value + " as DOUBLE)"; //double
    }

    /**
     * 把一条 select ... from ... where ... 语句改写为MySQL的多表update语句：
     * from与where之间的部分作为update的表连接部分，
     * select与from之间的各个值依次赋给fieldList中的字段（字段前加表别名），
     * where及其后面的部分原样保留。
     */
    public String updateFrom(String tableRef, String fieldList, String sql) {
        // For tableRef "orders o", fieldList "total,note" and sql "select p.price*2, 'a,b' from
        // orders o, prices p where o.pid=p.id", the result is "update orders o, prices p set
        // o.total= p.price*2,o.note= 'a,b' where o.pid=p.id".
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        //为了要找到正确的where语句开始位置，所以必须要，
        //没有的话，就需要自己添加一个where条件语句
        int fromPos = sql.toLowerCase().replace('\n', ' ').indexOf(" from ");
        int wherePos = sql.toLowerCase().replace('\n', ' ').indexOf(" where ");
        buffer.append(sql.substring(fromPos + 6, wherePos)); //追加from与where之间的部分
        String[] fields = StringUtil.split(fieldList, ",");
        //取出select与from之间的值列表，只按不在括号和单引号内的逗号分割
        char[] args = sql.substring(6, fromPos).toCharArray();
        // The select list starts after the first six characters, and each value keeps its
        // surrounding spaces.
        Vector vFields = new Vector();
        StringBuffer field = new StringBuffer();
        //括号的层数
        int bcount = 0;
        //是否在单引号字符串内
        boolean isStart = false;
        for (int i = 0; i < args.length; i++) {
            char c = args[i];
            // A doubled quote inside a literal toggles twice, so the in-string state is the same
            // after it.
            if (c == '\'') {
                isStart = (!isStart); //只要再次出现一次单引号，就变换状态。
            }
            if (isStart == false && '(' == c) {
                bcount++;
            }
            if (isStart == false && ')' == c) {
                bcount--;
            }
            // Only a comma at depth zero outside quotes ends a value, so "f(a,b), 'x,y'" splits
            // into two values.
            if (isStart == false && 0 == bcount && ',' == c) {
                vFields.add(field.toString());
                field.setLength(0); //重设为初始值
                continue;
            }
            field.append(c);
        }
        //加入最后一个值
        if (field.length() > 0) {
            vFields.add(field.toString());
        }

        String[] tmpFields = new String[vFields.size()];
        vFields.toArray(tmpFields);
        //取出表别名，没有的话就用全表名
        int indexBlank = tableRef.indexOf(32);
        String tableKey = (indexBlank == -1) ? tableRef :
            tableRef.substring(indexBlank + 1);

        //整理语句。
        buffer.append(" set ");
        // Target fields and values are paired by position, and any extras in the longer list are
        // dropped.
        for (int i = 0; i < fields.length && i < tmpFields.length; i++) {
            buffer.append( (i == 0) ? "" : ",");
            buffer.append(tableKey + "." + fields[i] + "=" + tmpFields[i]);
        }
        //追加where后面的部分
        buffer.append(sql.substring(wherePos));
        return buffer.toString();
    }

}
