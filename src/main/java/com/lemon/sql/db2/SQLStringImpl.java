/*
 * Builds SQL text for one database dialect by overriding the generator methods of SQLString. Each
 * method joins the caller's column names, expressions or literals into function calls, operators
 * or whole statements, and returns the string without running it. The date methods share one
 * pattern: DateUtil.isDate decides whether an argument is a literal date, which is reformatted and
 * quoted, or an expression, which is embedded unquoted. Table scripts are built from Table and
 * Field metadata, and getFieldTypeSQL supplies each column type to both getCreateSQL and
 * getAlterSQL. The class declares no fields of its own.
 */
package com.lemon.sql.db2;

import com.lemon.sql.Field;
import com.lemon.sql.SQLCommand;
import com.lemon.sql.SQLString;
import com.lemon.sql.Table;
import com.lemon.toolkit.DateUtil;
import com.lemon.toolkit.StringUtil;

public class SQLStringImpl extends SQLString
{
      public String bitAnd(String a, String b) {
	            return "bitand(" + a + "," + b + ")";
	          }

	      public String callProc(String procName, String param)
	          {
		        return "call " + procName + "(" + param + ")";
		      }

	      public String chr(String asciiCode)
	          {
		        return "chr(" + asciiCode + ")";
		      }

	      public String charIndex(String srcStr, String searchStr) {
	            // Searches start at position 1, the first character.
	            return charIndex(srcStr, searchStr, 1);
	          }

	      public String charIndex(String srcStr, String searchStr, int fromIndex)
	          {
		        // locate takes the search string first and the source second, the reverse of this
		        // method's parameters; a fromIndex of zero or below is sent as 1.
		        return "locate(" + searchStr + "," + srcStr + "," + (fromIndex > 0 ? fromIndex : 1) + ")";
		      }

	      public String checkEmptyString(String var, boolean isEmpty)
	          {
		        // When isEmpty is true the empty string leaves two spaces, giving "x is  null";
		        // otherwise the result is "x is not null".
		        return var + " is " + (isEmpty ? "" : "not") + " null";
		      }

	      public String concat()
	          {
		        // Returns only the concatenation operator, for callers that place it between
		        // operands themselves; the two-argument form wraps both operands in concat()
		        // instead.
		        return "||";
		      }

	      public String concat(String srcStr, String addedStr)
	          {
		        return "concat(" + srcStr + "," + addedStr + ")";
		      }

	      public String dateAdd(String date, String amount, int addType)
	          {
		        // An empty date yields the SQL literal NULL rather than an expression.
		        if (StringUtil.nullValue(date).length() == 0)
			      {
			          return "NULL";
			        }
			    // A string that DateUtil recognises as a date is reformatted and later wrapped in
			    // quotes as a literal; anything else is embedded unquoted as a column or
			    // expression.
			    boolean isDate = DateUtil.isDate(date);
			    if (isDate)
			        {
			          date = DateUtil.getDateString(date, "YY-MM-DD 0HH24:0MI:0SS");
			        }
			    // Example: date "col", amount "3" and DATE_MONTH give timestamp(timestamp(col)+(3)
			    // month). Types with no case, including DATE_HOUR, fall through to NULL.
			    switch (addType)
			        {
			          case DATE_YEAR:
			            return "timestamp(timestamp(" + (isDate ? "'" + date + "'" : date) + ")+(" + amount + ") year)";
			          case DATE_MONTH:
			            return "timestamp(timestamp(" + (isDate ? "'" + date + "'" : date) + ")+(" + amount + ") month)";
			          case DATE_DAY:
			            return "timestamp(timestamp(" + (isDate ? "'" + date + "'" : date) + ")+(" + amount + ") day)";
			          case DATE_MINUTE:
			            return "timestamp(timestamp(" + (isDate ? "'" + date + "'" : date) + ")+(" + amount + ") minute)";
			          case DATE_SECOND:
			            return "timestamp(timestamp(" + (isDate ? "'" + date + "'" : date) + ")+(" + amount + ") second)";
			        }
			    return "NULL";
			  }

	      public String dateDiff(String srcDate, String destDate, int diffType)
	          {
		        // If either date is empty, the difference is the constant 0.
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
			    // typeStr is the interval code passed to timestampdiff; a diffType with no branch
			    // below, such as DATE_YEAR, keeps code 1.
			    String typeStr = "1";
			    if (diffType == DATE_SECOND) {
			          typeStr = "2";
			        }
			    if (diffType == DATE_MINUTE) {
			          typeStr = "4";
			        }
			    if (diffType == DATE_HOUR) {
			          typeStr = "8";
			        }
			    if (diffType == DATE_DAY) {
			          typeStr = "16";
			        }
			    if (diffType == DATE_MONTH) {
			          typeStr = "64";
			        }

			    // srcDate is subtracted from destDate, so a destDate after srcDate gives a
			    // positive count; the timestamp difference goes through char() before
			    // timestampdiff reads it.
			    return "timestampdiff(" + typeStr + ",char(timestamp(" + (isDate2 ? "'" + destDate + "'" : destDate) + ")-timestamp(" + (isDate1 ? "'" + srcDate + "'" : srcDate) + ")))";
			  }

	      public String delimiter()
	          {
		        // Statements in generated scripts end with a semicolon and a newline; getCreateSQL
		        // uses this to separate the drop, create and index statements.
		        return ";\n";
		      }

	      public String emptyCLOB() {
	            // The empty string literal '' serves as the empty CLOB value.
	            return "''";
	          }

	      public String formatString(String orig, boolean isLongString)
	          {
		        // Single quotes are doubled so the text can sit inside a quoted literal.
		        String res = StringUtil.replace(orig, "'", "''");
		        if (isLongString) {
			        // For long strings each & closes the literal, appends chr(38) and reopens it:
			        // a&b becomes a'||chr(38)||'b, which inside the caller's quotes reads
			        // 'a'||chr(38)||'b'.
			        res = StringUtil.replace(res, "&", "'||chr(38)||'");
			      }
			    return res;
			  }

	      public String getCreateSQL(Table table, boolean isDrop)
	          {
		            new SQLCommand(this.connConfig).setErrorOutput(false);

		        String sql = "";
		        // With isDrop the script first drops the table, so an existing table can be
		        // recreated.
		        if (isDrop) {
			        sql += "drop table " + table.getName() + delimiter();
			      }

			    sql += "create table " + table.getName() + "( \n";
			    // Every field except the last gets a trailing comma; for example, fields id and
			    // name produce "id integer NOT NULL," and then "name varchar (20)".
			    for (int i = 0; i < table.getFieldsCount(); i++)
			        {
			          Field field = table.getField(i);

			          sql += field.getName() + " " + getFieldTypeSQL(field) + (field.getAllowNull() ? "" : " NOT NULL");
			          sql += (i == table.getFieldsCount() - 1 ? "" : ",") + "\n";
			        }

			    // The primary key clause brings its own leading comma, because the last field line
			    // has none.
			    if (table.getPrimaryKeyName().length() > 0) {
			          sql += ",primary key(" + table.getPrimaryKeyName() + ") \n";
			        }

			    sql += ")" + delimiter();
			    // Index statements from the base class follow the closing parenthesis and
			    // delimiter.
			    sql += super.getCreateIndexSQL(table);
			    return sql;
			  }

	      public String isNull(String var, String defaultValue)
	          {
		        return "nvl(" + var + "," + defaultValue + ")";
		      }

	      public String length(String var)
	          {
		        return "length(" + var + ")";
		      }

	      public String lowerCase(String var)
	          {
		        return "lower(" + var + ")";
		      }

	      public String lpad(String var, char padding, String size)
	          {
		        // Example: var 'ab', padding '0' and size 5. REPEAT gives 00000, appending gives
		        // 00000ab, and right keeps 000ab.
		        return "right(REPEAT('" + padding + "'," + size + ")||" + var + "," + size + ")";
		      }

	      public String rpad(String var, char padding, String size)
	          {
		        // Mirror of lpad: it pads on the right and then keeps the leftmost size
		        // characters, so 'ab' becomes ab000.
		        return "left(" + var + "||REPEAT('" + padding + "'," + size + ")," + size + ")";
		      }

	      public String round(String var, String digit, String format)
	          {
		        return "round(" + var + "," + digit + ")";
		      }

	      public String selectConst(String str)
	          {
		        // The text is split at single quotes: tmp collects the current run and sql the
		        // finished output. Text outside quotes is lowercased and its whitespace collapsed;
		        // quoted text is copied unchanged.
		        String tmp = "";
		        String sql = "";
		        boolean inString = false;
		        for (char c : str.toCharArray()) {
			        if (c == '\'')
			          {
			            // The pending unquoted run is rewritten only when a quote opens a literal:
			            // any existing from SYSIBM.SYSDUMMY1 is removed, and one is inserted
			            // before each union so that every branch selects from the dummy table.
			            if (!inString) {
				              tmp = StringUtil.replace(tmp, " from SYSIBM.SYSDUMMY1 ", "");
				              tmp = StringUtil.replace(tmp, " union all ", " from SYSIBM.SYSDUMMY1 \n UNION all \n");
				              tmp = StringUtil.replace(tmp, " union ", " from SYSIBM.SYSDUMMY1 \nunion \n");
				              tmp = StringUtil.replace(tmp, " UNION ", "union ");
			            }
			            sql += tmp;
			            // After the toggle, the quote itself goes into the next run, so an opening
			            // quote starts a quoted run and a closing quote starts an unquoted one.
			            inString = !inString;
			            tmp = "";
			          }
			        if (!inString)
			          {
			            if ((c == '\n') || (c == '\r')) {
				              c = ' ';
				            }
				        if ((c >= 'A') && (c <= 'Z')) {
				              // Adding a space (32) to an ASCII capital gives its lowercase
				              // letter; for example 'A' (65) becomes 'a' (97).
				              c = (char)(c + ' ');
				            }
				        if (c == ' ')
				          {
				            // collapse runs of whitespace into a single space
				            if (tmp.length() == 0 || tmp.charAt(tmp.length() - 1) != ' ')
				              {
				              tmp += c;
				              }
				          }
				        else
				          tmp += c;
				      }
				    else
				      {
				        tmp += c;
				      }
				  }
			    // The trailing run gets the same rewriting, then the last branch gets its own from
			    // clause. Example: "select 1 union select 2" becomes select 1 from
			    // SYSIBM.SYSDUMMY1, a newline, union, a newline, then select 2 from
			    // SYSIBM.SYSDUMMY1.
			    tmp = StringUtil.replace(tmp, " from SYSIBM.SYSDUMMY1 ", "");
			    tmp = StringUtil.replace(tmp, " union all ", " from SYSIBM.SYSDUMMY1 \n UNION all \n");
			    tmp = StringUtil.replace(tmp, " union ", " from SYSIBM.SYSDUMMY1 \n union \n");
			    tmp = StringUtil.replace(tmp, " UNION ", " union ");
			    sql += tmp + " from SYSIBM.SYSDUMMY1";
			    return sql;
			  }

	      public String selectTopNFrom(String sql)
	          {
		        return selectTopNFrom(sql, "1");
		      }

	      public String selectTopNFrom(String sql, String top)
	          {
		        // Rows are numbered with rownumber() OVER() and kept while the number is at most
		        // top; the result carries an extra temp_ident_field column.
		        return "select * from (select top_n_temp.*,rownumber() OVER() as temp_ident_field from (" + sql + ") top_n_temp) t where temp_ident_field<=" + top;
		      }

	      public String selectTopNRandom(String sql, int top)
	          {
		            sql = sql.trim();
		        // Everything from the first space on is kept, dropping the leading keyword, so
		        // that a rnd_id column can be put in front of the original select list; the rows
		        // are then ordered by it. A statement with no space makes indexOf return -1, and
		        // substring throws.
		        int idx = sql.indexOf(" ");
		        return "select * from (select top_n_temp.*,rownumber() OVER() as temp_ident_field from (select bigint(rand()*9000000000) as rnd_id," + sql.substring(idx) + " order by rnd_id) top_n_temp) t where temp_ident_field<=" + top;
		      }

	      public String sign(String var)
	          {
		        return "sign(" + var + ")";
		      }

	      public String sysdate()
	          {
		        return "CURRENT TIMESTAMP";
		      }

	      public String substring(String text, String pos, String len)
	          {
		        return "substr(" + text + "," + pos + "," + len + ")";
		      }

	      public String toChar(String var, int size)
	          {
		        return "varchar(" + var + ")";
		      }

	      public String randId()
	          {
		        // Returns an expression, not a value: each evaluation gives rand() scaled by
		        // 10000000.
		        return "rand()*10000000";
		      }

	      public String toDate(String value)
	          {
		        if (value.length() == 0) {
			        return "NULL";
			      }
			    // The current-timestamp keyword, in any letter case, is returned as it is instead
			    // of being wrapped in timestamp().
			    if (value.equalsIgnoreCase(sysdate())) {
			          return sysdate();
			        }
			    boolean isDate = DateUtil.isDate(value);
			    if (isDate) {
			          value = DateUtil.getDateString(value, "YY-MM-DD HH24:MI:SS");
			        }
			    // A recognised date becomes timestamp('...') around the reformatted literal; other
			    // text is treated as an expression, as in timestamp(created_col).
			    return "timestamp(" + (isDate ? "'" + value + "'" : value) + ")";
			  }

	      public String toInt(String var)
	          {
		        return "bigint(" + var + ")";
		      }

	      public String toDouble(String var)
	          {
		        return "double(" + var + ")";
		      }

	      public String variableName(String name)
	          {
		        // Names are returned unchanged, with no prefix added.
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
			        // All matching columns are added in one ALTER TABLE statement with chained ADD
			        // clauses; if no field matches, the statement is just ALTER TABLE followed by
			        // the table name.
			        sql = "ALTER TABLE " + table.getName();
			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + newColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (newColumns.equals("*")))
			              {
			                sql += " ADD " + field.getName() + " " + getFieldTypeSQL(field);

			                if (!field.getAllowNull()) {
				                  sql += " NOT NULL";
				                }
				              }
				          }
				        sql += ";\n";
				        // Each group ends with a reorg command on the altered table, run through
				        // sysproc.admin_cmd.
				        sql += "call sysproc.admin_cmd ( 'reorg table " + table.getName() + "' );\n";
				      }

			    if ((updateColumns != null) && (updateColumns.length() > 0))
			      {
			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + updateColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (updateColumns.equals("*")))
			              {
			                // Each matching column gets two statements: one that sets or drops NOT
			                // NULL according to the field's allowNull, then one that sets its data
			                // type from getFieldTypeSQL.
			                sql1 += "ALTER TABLE " + table.getName() + " ALTER COLUMN " + field.getName() + (field.getAllowNull() ? " DROP NOT NULL" : " SET NOT NULL");

			                sql1 += ";\n";
			                sql1 += "ALTER TABLE " + table.getName() + " ALTER COLUMN " + field.getName() + " SET DATA TYPE " + getFieldTypeSQL(field);

			                sql1 += ";\n";
			              }
			          }
			        // The reorg call is emitted even when no column matched.
			        sql1 += "call sysproc.admin_cmd ( 'reorg table " + table.getName() + "' );\n";
			      }

			    if ((deleteColumns != null) && (deleteColumns.length() > 0))
			      {
			        sql2 = "ALTER TABLE " + table.getName();

			        for (int i = 0; i < table.getFieldsCount(); i++)
			          {
			            Field field = table.getField(i);
			            if ((("," + deleteColumns.toUpperCase() + ",").indexOf("," + field.getName().toUpperCase() + ",") != -1) || (deleteColumns.equals("*")))
			              {
			                // Drop clauses are chained on one ALTER TABLE statement, as in the add
			                // group.
			                sql2 += " drop column " + field.getName();
			              }
			          }

			        sql2 += ";\n";
			        sql2 += "call sysproc.admin_cmd ( 'reorg table " + table.getName() + "' );\n";
			      }

			    // A group whose column list is null or empty contributes an empty string.
			    return sql + sql1 + sql2;
			  }

	      public String getFieldTypeSQL(Field field)
	          {
		        String sql = "";
		        switch (field.getType())
		          {
		          case Field.TYPE_CLOB:
		          case Field.TYPE_TEXT:
		            sql += "CLOB";
		            break;
		          case Field.TYPE_INT:
		            // Integer fields with a length above 10 map to bigint; for example length 11
		            // gives bigint and length 10 gives integer.
		            if (field.getLength() > 10) {
			                sql += "bigint";
			              }
			            else
			              sql += "integer";
			            break;
			          case Field.TYPE_BOOLEAN:
			        sql += "smallint";
			        break;
			      case Field.TYPE_LONG:
			        sql += "decimal (20,0)";
			        break;
			      case Field.TYPE_STRING:
			        sql += "varchar (" + field.getLength() + ")";
			        break;
			      case Field.TYPE_DATETIME:
			        sql += "Timestamp";
			        break;
			      case Field.TYPE_DATE:
			        sql += "date";
			        break;
			      case Field.TYPE_DOUBLE:
			        sql += "float";
			        break;
			      }
			    // A type with no case returns an empty string.
			    return sql;
			  }

	      public String getDatePart(String date, int type)
	          {
		        // Literal dates are reformatted and quoted; other input is passed through as an
		        // expression.
		        boolean isDate = DateUtil.isDate(date);
		        if (isDate) {
			        date = DateUtil.getDateString(date, "YY-MM-DD HH24:MI:SS");
			      }
			    if (type == DATE_SECOND) {
			          return isDate ? "second('" + date + "')" : "second(" + date + ")";
			        }
			    if (type == DATE_MINUTE) {
			          return isDate ? "minute('" + date + "')" : "minute(" + date + ")";
			        }
			    if (type == DATE_HOUR) {
			          return isDate ? "hour('" + date + "')" : "hour(" + date + ")";
			        }
			    if (type == DATE_DAY) {
			          return isDate ? "day('" + date + "')" : "day(" + date + ")";
			        }
			    if (type == DATE_MONTH) {
			          return isDate ? "month('" + date + "')" : "month(" + date + ")";
			        }
			    if (type == DATE_YEAR) {
			          return isDate ? "year('" + date + "')" : "year(" + date + ")";
			        }
			    // Any other type extracts the date part with date().
			    return isDate ? "date('" + date + "')" : "date(" + date + ")";
			  }

	      public String ltrim(String var)
	          {
		        return "ltrim(" + var + ")";
		      }

	      public String rtrim(String var)
	          {
		        return "rtrim(" + var + ")";
		      }

	      public String trim(String var)
	          {
		        // rtrim is applied first and ltrim then wraps it, so spaces are removed from both
		        // sides.
		        return "ltrim(rtrim(" + var + "))";
		      }

	      public String updateFrom(String target, String columns, String subSelect)
	          {
		            int idx = target.indexOf(' ');
		        // The table name is the text before the first space, so an alias is dropped:
		        // "orders o" gives orders.
		        String tableName = idx == -1 ? target : target.substring(0, idx);
		        StringBuffer resultSql = new StringBuffer();

		            // The result has the form update orders set(a,b)=(select ...), which assigns
		            // the listed columns from the subSelect.
		            resultSql.append("update " + tableName + " set(");
		        resultSql.append(columns).append(")=");
		        resultSql.append("(" + subSelect + ")");
		        return resultSql.toString();
		      }
}
