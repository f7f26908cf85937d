package com.lemon.sql.db2;

import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

/**
 * DB2 dialect of SQLString. Each method returns SQL text; arguments are inserted as given and are
 * quoted only where a method notes it.
 */
public class SQLStringImpl extends SQLString
{
      public String bitAnd(String a, String b) {
	            return new StringBuffer().append("bitand(").append(a).append(",").append(b).append(")").toString();
	          }

	      public String callProc(String procName, String param)
	          {
		        return new StringBuffer().append("call ").append(procName).append("(").append(param).append(")").toString();
		      }

	      public String chr(String asciiCode)
	          {
		        return new StringBuffer().append("chr(").append(asciiCode).append(")").toString();
		      }

	      public String charIndex(String srcStr, String searchStr) {
	            return charIndex(srcStr, searchStr, 1);
	          }

	      public String charIndex(String srcStr, String searchStr, int fromIndex)
	          {
		        // Start positions of 0 or below become 1, so the search always starts at the first
		        // character or later. Note that the argument order of locate is the reverse of
		        // this method's: the search string comes first.
		        return new StringBuffer().append("locate(").append(searchStr).append(",").append(srcStr).append(",").append(fromIndex > 0 ? fromIndex == 0 ? 1 : fromIndex : 1).append(")").toString();
		      }

	      /**
	       * isEmpty true gives "var is  null" and false gives "var is not null".
	       */
	      public String checkEmptyString(String var, boolean isEmpty)
	          {
		        return new StringBuffer().append(var).append(" is ").append(isEmpty ? "" : "not").append(" null").toString();
		      }

	      /**
	       * Returns the infix operator, while the two-argument form uses the concat function.
	       */
	      public String concat()
	          {
		        return "||";
		      }

	      public String concat(String srcStr, String addedStr)
	          {
		        return new StringBuffer().append("concat(").append(srcStr).append(",").append(addedStr).append(")").toString();
		      }

	      /**
	       * addType 6 is years, 5 months, 4 days, 2 minutes and 1 second. Any other value,
	       * including 3, and an empty or null date yield NULL. A date string is quoted as a
	       * literal, and anything else is used as an SQL expression. amount is parenthesised so an
	       * expression like "n-1" is added as a whole.
	       */
	      public String dateAdd(String date, String amount, int addType)
	          {
		        if (StringUtil.nullValue(date).length() == 0)
			      {
			          return "NULL";
			        }
			    boolean isDate = DateUtil.isDate(date);
			    if (isDate)
			        {
			          date = DateUtil.getDateString(date, "YY-MM-DD 0HH24:0MI:0SS");
			        }
			    switch (addType)
			        {
			          case 6:
			            return new StringBuffer().append("timestamp(timestamp(").append(isDate ? new StringBuffer().append("'").append(date).append("'").toString() : date).append(")+").append("(").append(amount).append(")").append(" year)").toString();
			          case 5:
			            return new StringBuffer().append("timestamp(timestamp(").append(isDate ? new StringBuffer().append("'").append(date).append("'").toString() : date).append(")+").append("(").append(amount).append(")").append(" month)").toString();
			          case 4:
			            return new StringBuffer().append("timestamp(timestamp(").append(isDate ? new StringBuffer().append("'").append(date).append("'").toString() : date).append(")+").append("(").append(amount).append(")").append(" day)").toString();
			          case 2:
			            return new StringBuffer().append("timestamp(timestamp(").append(isDate ? new StringBuffer().append("'").append(date).append("'").toString() : date).append(")+").append("(").append(amount).append(")").append(" minute)").toString();
			          case 1:
			            return new StringBuffer().append("timestamp(timestamp(").append(isDate ? new StringBuffer().append("'").append(date).append("'").toString() : date).append(")+").append("(").append(amount).append(")").append(" second)").toString();
			        }
			    return "NULL";
			  }

	      /**
	       * Empty inputs give "0", and null inputs throw. The codes map to DB2 TIMESTAMPDIFF
	       * intervals: 1 to 2 (seconds), 2 to 4 (minutes), 3 to 8 (hours), 4 to 16 (days) and 5 to
	       * 64 (months). Any other value stays 1 (fractional seconds).
	       */
	      public String dateDiff(String srcDate, String destDate, int diffType)
	          {
		        if ((srcDate.length() == 0) || (destDate.length() == 0)) {
			        return "0";
			      }
			    boolean isDate1 = DateUtil.isDate(srcDate);
			    boolean isDate2 = DateUtil.isDate(destDate);

			    if (isDate1)
			        {
			          srcDate = DateUtil.getDateString(srcDate, "YY-MM-DD 0HH24:0MI:0SS");
			        }
			    if (isDate2)
			        {
			          destDate = DateUtil.getDateString(destDate, "YY-MM-DD 0HH24:0MI:0SS");
			        }
			    String typeStr = "1";
			    if (diffType == 1) {
			          typeStr = "2";
			        }
			    if (diffType == 2) {
			          typeStr = "4";
			        }
			    if (diffType == 3) {
			          typeStr = "8";
			        }
			    if (diffType == 4) {
			          typeStr = "16";
			        }
			    if (diffType == 5) {
			          typeStr = "64";
			        }

			    // The difference is taken as destDate minus srcDate and passed through char().
			    return new StringBuffer().append("timestampdiff(").append(typeStr).append(",").append("char(timestamp(").append(isDate2 ? new StringBuffer().append("'").append(destDate).append("'").toString() : destDate).append(")-timestamp(").append(isDate1 ? new StringBuffer().append("'").append(srcDate).append("'").toString() : srcDate).append("))").append(")").toString();
			  }

	      public String delimiter()
	          {
		        return ";\n";
		      }

	      public String emptyCLOB() {
	            return "''";
	          }

	      /**
	       * Quotes are doubled first; otherwise the quotes introduced by the '&' rewrite would be
	       * doubled too. Example for long strings: a&b becomes a'||chr(38)||'b, which splits the
	       * literal around chr(38).
	       */
	      public String formatString(String orig, boolean isLongString)
	          {
		        String res = StringUtil.replace(orig, "'", "''");
		        if (isLongString) {
			        res = StringUtil.replace(res, "&", "'||chr(38)||'");
			      }
			    return res;
			  }

	      public String getCreateSQL(Table table, boolean isDrop)
	          {
		            new SQLCommand(this.connConfig).setErrorOutput(false);

		        String sql = "";
		        if (isDrop) {
			        sql = new StringBuffer().append(sql).append("drop table ").append(table.getName()).append(delimiter()).toString();
			      }

			    // A comma is written between fields but not after the last one. The primary key
			    // clause supplies its own leading comma.
			    sql = new StringBuffer().append(sql).append("create table ").append(table.getName()).append("( \n").toString();
			    for (int i = 0; i < table.getFieldsCount(); i++)
			        {
			          Field field = table.getField(i);

			          sql = new StringBuffer().append(sql).append(field.getName()).append(" ").append(getFieldTypeSQL(field)).append(field.getAllowNull() ? "" : " NOT NULL").toString();
			          sql = new StringBuffer().append(sql).append(i == table.getFieldsCount() - 1 ? "" : ",").append("\n").toString();
			        }

			    if (table.getPrimaryKeyName().length() > 0) {
			          sql = new StringBuffer().append(sql).append(",primary key(").append(table.getPrimaryKeyName()).append(") \n").toString();
			        }

			    sql = new StringBuffer().append(sql).append(")").append(delimiter()).toString();
			    sql = new StringBuffer().append(sql).append(super.getCreateIndexSQL(table)).toString();
			    return sql;
			  }

	      public String isNull(String var, String defaultValue)
	          {
		        return new StringBuffer().append("nvl(").append(var).append(",").append(defaultValue).append(")").toString();
		      }

	      public String length(String var)
	          {
		        return new StringBuffer().append("length(").append(var).append(")").toString();
		      }

	      public String lowerCase(String var)
	          {
		        return new StringBuffer().append("lower(").append(var).append(")").toString();
		      }

	      /**
	       * Pads to size, then keeps the rightmost size characters; longer values are cut from the
	       * left. Example: var '7', padding '0', size 3 gives right('0007',3), which is '007'.
	       */
	      public String lpad(String var, char padding, String size)
	          {
		        return new StringBuffer().append("right(REPEAT('").append(padding).append("',").append(size).append(")||").append(var).append(",").append(size).append(")").toString();
		      }

	      /**
	       * Keeps the leftmost size characters, so longer values are cut from the right.
	       */
	      public String rpad(String var, char padding, String size)
	          {
		        return new StringBuffer().append("left(").append(var).append("||REPEAT('").append(padding).append("',").append(size).append(")").append(",").append(size).append(")").toString();
		      }

	      public String round(String var, String digit, String format)
	          {
		        return new StringBuffer().append("round(").append(var).append(",").append(digit).append(")").toString();
		      }

	      /**
	       * Adds the DB2 dummy-table clause to a constant select. Outside quotes, line breaks
	       * become spaces, A-Z are lowercased (adding 32 to the char code) and runs of spaces
	       * collapse to one. Quoted text is copied unchanged. Example: "select 1 union select 2"
	       * becomes "select 1 from SYSIBM.SYSDUMMY1 \n union \nselect 2 from SYSIBM.SYSDUMMY1".
	       */
	      public String selectConst(String str)
	          {
		        String tmp = "";
		        String sql = "";
		        boolean inString = false;
		        char[] arrayOfChar = str.toCharArray();for (int i = 0; i < arrayOfChar.length; i++) { char c = arrayOfChar[i];
			        if (c == '\'')
			          {
			            // Rewrites each unquoted run when an opening quote is reached, so keywords
			            // inside literals are never touched. " union all " must be replaced before
			            // " union ", because " union " also matches inside it. The inserted UNION
			            // is uppercase so the " union " pass does not match it again; the last
			            // step then lowercases it.
			            if (!inString) {
				              tmp = StringUtil.replace(tmp, " from SYSIBM.SYSDUMMY1 ", "");
				              tmp = StringUtil.replace(tmp, " union all ", " from SYSIBM.SYSDUMMY1 \n UNION all \n");
				              tmp = StringUtil.replace(tmp, " union ", " from SYSIBM.SYSDUMMY1 \nunion \n");
				              tmp = StringUtil.replace(tmp, " UNION ", "union ");
			            }
			            sql = new StringBuffer().append(sql).append(tmp).toString();
			            inString = !inString;
			            tmp = "";
			          }
			        if (!inString)
			          {
			            if ((c == '\n') || (c == '\r')) {
				              c = ' ';
				            }
				        if ((c >= 'A') && (c <= 'Z')) {
				              c = (char)(c + ' ');
				            }
				        if (c == ' ')
				          {
				            // collapse runs of whitespace into a single space
				            if (tmp.length() == 0 || tmp.charAt(tmp.length() - 1) != ' ')
				              {
				              tmp = new StringBuffer().append(tmp).append(c).toString();
				              }
				          }
				        else
				          tmp = new StringBuffer().append(tmp).append(c).toString();
				      }
				    else
				      {
				        tmp = new StringBuffer().append(tmp).append(c).toString();
				      }
				  }
			    // The same rewrite for the text after the last quote. The keywords only match with
			    // a space on both sides.
			    tmp = StringUtil.replace(tmp, " from SYSIBM.SYSDUMMY1 ", "");
			    tmp = StringUtil.replace(tmp, " union all ", " from SYSIBM.SYSDUMMY1 \n UNION all \n");
			    tmp = StringUtil.replace(tmp, " union ", " from SYSIBM.SYSDUMMY1 \n union \n");
			    tmp = StringUtil.replace(tmp, " UNION ", " union ");
			    sql = new StringBuffer().append(sql).append(tmp).append(" from SYSIBM.SYSDUMMY1").toString();
			    return sql;
			  }

	      public String selectTopNFrom(String sql)
	          {
		        return selectTopNFrom(sql, "1");
		      }

	      /**
	       * rownumber() OVER() numbers the rows of the wrapped query, and only rows numbered up to
	       * top are kept. top is inserted as given.
	       */
	      public String selectTopNFrom(String sql, String top)
	          {
		        return new StringBuffer().append("select * from (select top_n_temp.*,rownumber() OVER() as temp_ident_field from (").append(sql).append(") top_n_temp) t where temp_ident_field<=").append(top).toString();
		      }

	      /**
	       * Replaces the first word of sql (expected to be "select") with a select that adds a
	       * random rnd_id column, then keeps the first top rows in that random order. sql must
	       * contain a space after trimming; otherwise indexOf gives -1 and substring throws.
	       */
	      public String selectTopNRandom(String sql, int top)
	          {
		            sql = sql.trim();
		        int idx = sql.indexOf(" ");
		        return new StringBuffer().append("select * from (select top_n_temp.*,rownumber() OVER() as temp_ident_field from (select bigint(rand()*9000000000) as rnd_id,").append(sql.substring(idx)).append(" order by rnd_id) top_n_temp) t where temp_ident_field<=").append(top).toString();
		      }

	      public String sign(String var)
	          {
		        return new StringBuffer().append("sign(").append(var).append(")").toString();
		      }

	      public String sysdate()
	          {
		        return "CURRENT TIMESTAMP";
		      }

	      public String substring(String text, String pos, String len)
	          {
		        return new StringBuffer().append("substr(").append(text).append(",").append(pos).append(",").append(len).append(")").toString();
		      }

	      public String toChar(String var, int size)
	          {
		        return new StringBuffer().append("varchar(").append(var).append(")").toString();
		      }

	      /**
	       * Yields a value from 0 up to, but not including, 10000000.
	       */
	      public String randId()
	          {
		        return "rand()*10000000";
		      }

	      /**
	       * An empty value gives NULL. The sysdate keyword, in any case, passes through unchanged.
	       * A date string becomes a quoted timestamp literal, and anything else is wrapped as an
	       * expression.
	       */
	      public String toDate(String value)
	          {
		        if (value.length() == 0) {
			        return "NULL";
			      }
			    if (value.equalsIgnoreCase(sysdate())) {
			          return sysdate();
			        }
			    boolean isDate = DateUtil.isDate(value);
			    if (isDate) {
			          value = DateUtil.getDateString(value, "YY-MM-DD HH24:MI:SS");
			        }
			    return new StringBuffer().append("timestamp(").append(isDate ? new StringBuffer().append("'").append(value).append("'").toString() : value).append(")").toString();
			  }

	      public String toInt(String var)
	          {
		        return new StringBuffer().append("bigint(").append(var).append(")").toString();
		      }

	      public String toDouble(String var)
	          {
		        return new StringBuffer().append("double(").append(var).append(")").toString();
		      }

	      public String variableName(String name)
	          {
		        return name;
		      }

	      /**
	       * Statements are emitted in the order add, alter, drop. A reorg call follows each group
	       * that is present. A column is chosen when the comma-separated list names it, in any
	       * case, so "ID" does not match a list holding "USERID". "*" selects every field.
	       */
	      public String getAlterSQL(Table table, String newColumns, String updateColumns, String deleteColumns)
	          {
		        String sql = "";
		        String sql1 = "";
		        String sql2 = "";

		        if ((newColumns != null) && (newColumns.length() > 0))
			      {
			        // All added columns go into a single ALTER TABLE statement.
			        sql = new StringBuffer().append("ALTER TABLE ").append(table.getName()).toString();
			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + newColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (newColumns.equals("*")))
			              {
			                sql = new StringBuffer().append(sql).append(" ADD ").append(field.getName()).append(" ").append(getFieldTypeSQL(field)).toString();

			                if (!field.getAllowNull()) {
				                  sql = new StringBuffer().append(sql).append(" NOT NULL").toString();
				                }
				              }
				          }
				        sql = new StringBuffer().append(sql).append(";\n").toString();
				        sql = new StringBuffer().append(sql).append("call sysproc.admin_cmd ( 'reorg table ").append(table.getName()).append("' );\n").toString();
				      }

			    if ((updateColumns != null) && (updateColumns.length() > 0))
			      {
			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + updateColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (updateColumns.equals("*")))
			              {
			                // Each chosen column gets two statements: one for nullability, then
			                // one for the data type.
			                sql1 = new StringBuffer().append(sql1).append("ALTER TABLE ").append(table.getName()).append(" ALTER COLUMN ").append(field.getName()).append(field.getAllowNull() ? " DROP NOT NULL" : " SET NOT NULL").toString();

			                sql1 = new StringBuffer().append(sql1).append(";\n").toString();
			                sql1 = new StringBuffer().append(sql1).append("ALTER TABLE ").append(table.getName()).append(" ALTER COLUMN ").append(field.getName()).append(" SET DATA TYPE ").append(getFieldTypeSQL(field)).toString();

			                sql1 = new StringBuffer().append(sql1).append(";\n").toString();
			              }
			          }
			        sql1 = new StringBuffer().append(sql1).append("call sysproc.admin_cmd ( 'reorg table ").append(table.getName()).append("' );\n").toString();
			      }

			    if ((deleteColumns != null) && (deleteColumns.length() > 0))
			      {
			        sql2 = new StringBuffer().append("ALTER TABLE ").append(table.getName()).toString();

			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + deleteColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (deleteColumns.equals("*")))
			              {
			                sql2 = new StringBuffer().append(sql2).append(" drop column ").append(field.getName()).toString();
			              }
			          }

			        sql2 = new StringBuffer().append(sql2).append(";\n").toString();
			        sql2 = new StringBuffer().append(sql2).append("call sysproc.admin_cmd ( 'reorg table ").append(table.getName()).append("' );\n").toString();
			      }

			    return new StringBuffer().append(sql).append(sql1).append(sql2).toString();
			  }

	      /**
	       * Unlisted type codes return an empty string.
	       */
	      public String getFieldTypeSQL(Field field)
	          {
		        String sql = "";
		        switch (field.getType())
		          {
		          case 5:
		          case 6:
		            sql = new StringBuffer().append(sql).append("CLOB").toString();
		            break;
		          case 0:
		            // Lengths over 10 digits use bigint, because the integer maximum 2147483647
		            // already has 10 digits.
		            if (field.getLength() > 10) {
			                sql = new StringBuffer().append(sql).append("bigint").toString();
			              }
			            else
			              sql = new StringBuffer().append(sql).append("integer").toString();
			            break;
			          case 7:
			        sql = new StringBuffer().append(sql).append("smallint").toString();
			        break;
			      case 9:
			        sql = new StringBuffer().append(sql).append("decimal (20,0)").toString();
			        break;
			      case 1:
			        sql = new StringBuffer().append(sql).append("varchar (").append(field.getLength()).append(")").toString();
			        break;
			      case 3:
			        sql = new StringBuffer().append(sql).append("Timestamp").toString();
			        break;
			      case 2:
			        sql = new StringBuffer().append(sql).append("date").toString();
			        break;
			      case 4:
			        sql = new StringBuffer().append(sql).append("float").toString();
			        break;
			      }
			    return sql;
			  }

	      /**
	       * type 1 is second, 2 minute, 3 hour, 4 day, 5 month and 6 year; any other value returns
	       * the date part.
	       */
	      public String getDatePart(String date, int type)
	          {
		        boolean isDate = DateUtil.isDate(date);
		        if (isDate) {
			        date = DateUtil.getDateString(date, "YY-MM-DD HH24:MI:SS");
			      }
			    if (type == 1) {
			          return isDate ? new StringBuffer().append("second('").append(date).append("')").toString() : new StringBuffer().append("second(").append(date).append(")").toString();
			        }
			    if (type == 2) {
			          return isDate ? new StringBuffer().append("minute('").append(date).append("')").toString() : new StringBuffer().append("minute(").append(date).append(")").toString();
			        }
			    if (type == 3) {
			          return isDate ? new StringBuffer().append("hour('").append(date).append("')").toString() : new StringBuffer().append("hour(").append(date).append(")").toString();
			        }
			    if (type == 4) {
			          return isDate ? new StringBuffer().append("day('").append(date).append("')").toString() : new StringBuffer().append("day(").append(date).append(")").toString();
			        }
			    if (type == 5) {
			          return isDate ? new StringBuffer().append("month('").append(date).append("')").toString() : new StringBuffer().append("month(").append(date).append(")").toString();
			        }
			    if (type == 6) {
			          return isDate ? new StringBuffer().append("year('").append(date).append("')").toString() : new StringBuffer().append("year(").append(date).append(")").toString();
			        }
			    return isDate ? new StringBuffer().append("date('").append(date).append("')").toString() : new StringBuffer().append("date(").append(date).append(")").toString();
			  }

	      public String ltrim(String var)
	          {
		        return new StringBuffer().append("ltrim(").append(var).append(")").toString();
		      }

	      public String rtrim(String var)
	          {
		        return new StringBuffer().append("rtrim(").append(var).append(")").toString();
		      }

	      public String trim(String var)
	          {
		        return new StringBuffer().append("ltrim(rtrim(").append(var).append("))").toString();
		      }

	      /**
	       * Only the table name before the first space is kept, so an alias is dropped. Example:
	       * "orders o" gives "update orders set(a,b)=(...)".
	       */
	      public String updateFrom(String target, String columns, String subSelect)
	          {
		            int idx = target.indexOf(' ');
		        String tableName = idx == -1 ? target : target.substring(0, idx);
		        StringBuffer resultSql = new StringBuffer();

		            resultSql.append(new StringBuffer().append("update ").append(tableName).append(" set(").toString());
		        resultSql.append(columns).append(")=");
		        resultSql.append(new StringBuffer().append("(").append(subSelect).append(")").toString());
		        return resultSql.toString();
		      }
}
