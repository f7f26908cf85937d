/*
 * Builds SQL select statements as text, keeping one set of clause strings (table, fields, joins,
 * filters, group by, order by, distinct flag) per nesting level in parallel arrays indexed by
 * nCurrentNesting. reset opens level 0, and beginSubQuery opens a deeper level. selectFrom, join,
 * addFilter and the setters write only to the current level. endSubQuery renders that level with
 * getSQL and attaches it to the parent level, either as its from source or as a joined table.
 * Callers must pair each beginSubQuery with an endSubQuery, and at most MAX_NESTING levels fit in
 * the arrays.
 */
package com.lemon.sql;

import com.lemon.lang.BaseObject;
import com.lemon.web.WebConfig;

public class SQLBuilder extends BaseObject
{
	protected String[] aTable = null;
	protected String[] aFields = null;
	protected String[] aJoin = null;
	protected String[] aFilters = null;
	protected String[] aGroupBy = null;
	protected String[] aOrderBy = null;
	protected boolean[] aDistinct = null;
	/**
	 * Length of every per-level array, so valid levels are 0 to 4; opening a sixth level throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static final int MAX_NESTING = 5;

	/**
	 * -1 means no open level; because reset calls beginSubQuery, a constructed builder is always
	 * at level 0.
	 */
	protected int nCurrentNesting = -1;

	protected ConnectionConfig connConfig = null;

	public SQLBuilder()
	{
		this(WebConfig.getInstance());
	}

	public SQLBuilder(ConnectionConfig connConfig)
	{
		// reset must run first, because it allocates the arrays that setConnectionConfig's
		// neighbours index into.
		reset();
		setConnectionConfig(connConfig);
	}

	public void setConnectionConfig(ConnectionConfig connConfig)
	{
		this.connConfig=connConfig;
	}

	public ConnectionConfig getConnectionConfig()
	{
		return connConfig;
	}

	public void resetSelectFields() {
		// Clears the level 0 field list whatever the current nesting is.
		aFields[0] = "";
	}

	public void reset()
	{
		nCurrentNesting = -1;
		aTable = new String[MAX_NESTING];
		aFields = new String[MAX_NESTING];
		aJoin = new String[MAX_NESTING];
		aFilters = new String[MAX_NESTING];
		aGroupBy = new String[MAX_NESTING];
		aOrderBy = new String[MAX_NESTING];
		aDistinct = new boolean[MAX_NESTING];

		beginSubQuery();
	}

	public void beginSubQuery()
	{
		nCurrentNesting++;
		// Every clause starts as an empty string, so later concatenation never yields "null" and
		// the length checks in getSQL work.
		aTable[nCurrentNesting] = "";
		aFields[nCurrentNesting] = "";
		aJoin[nCurrentNesting] = "";
		aFilters[nCurrentNesting] = "";
		aGroupBy[nCurrentNesting] = "";
		aOrderBy[nCurrentNesting] = "";
		aDistinct[nCurrentNesting] = false;
	}

	public void endSubQuery(String asPrefix, String asExtendedFields, String asExtendedFilter) {
		endSubQuery(asPrefix, asExtendedFields, asExtendedFilter, SQLString.INNER_JOIN);
	}

	// Closes the current subquery and uses it as the source (or a joined source) of the enclosing level
	public void endSubQuery(String asPrefix, String asExtendedFields, String asExtendedFilter, String asJoinType) {
		// The inner level is rendered before the decrement. If level 0 is being closed, there is
		// nothing to attach to and the text is dropped.
		String asSQL = getSQL();
		nCurrentNesting--;
		if(nCurrentNesting < 0) {
			return;
		}

		// A parent level with no table yet takes the subquery as its from source; otherwise the
		// subquery is joined with asExtendedFilter as the condition. For example, prefix "s" gives
		// "(select ...) s".
		if(aTable[nCurrentNesting].length() == 0) {
			selectFrom("(" + asSQL + ") " + asPrefix, asExtendedFields);
		} else {
			join("(" + asSQL + ") " + asPrefix, asExtendedFields, asExtendedFilter, asJoinType);
		}
	}

	public int getCurrentNesting() {
		return nCurrentNesting;
	}

	public void selectFrom(String asTableName) {
		selectFrom(asTableName, "*");
	}

	public void selectFrom(String asTableName, String asFields) {
		selectFrom(asTableName, asFields, false);
	}

	public void selectFrom(String asTableName, String asFields, boolean abDistinct) {
		// Newlines become spaces, so "SELECT\nid" still matches. Raw select text is wrapped as a
		// derived table aliased sql_reader_temp.
		if (asTableName.replace('\n', ' ').trim().toLowerCase().startsWith("select ")) {
			asTableName = "(" + asTableName + ") sql_reader_temp";
		}

		aTable[nCurrentNesting] = asTableName;
		aDistinct[nCurrentNesting] = abDistinct;

		addFields(asTableName, asFields);
	}

	public void join(String asTableName, String asFields, String asJoinCondition) {
		join(asTableName, asFields, asJoinCondition, SQLString.INNER_JOIN);
	}

	public void join(String asTableName, String asFields, String asJoinCondition, String asJoinType) {
		// An unrecognised join type adds nothing, not even its fields.
		if(!asJoinType.equals(SQLString.INNER_JOIN) && !asJoinType.equals(SQLString.LEFT_JOIN) && !asJoinType.equals(SQLString.RIGHT_JOIN) && !asJoinType.equals(SQLString.CROSS_JOIN)) {
			return;
		}

		aJoin[nCurrentNesting] = aJoin[nCurrentNesting] + asJoinType + " " + asTableName;
		if(!asJoinType.equalsIgnoreCase(SQLString.CROSS_JOIN)) {
			aJoin[nCurrentNesting] = aJoin[nCurrentNesting] + " on " + asJoinCondition;
		}

		aJoin[nCurrentNesting] = aJoin[nCurrentNesting] + " \n";

		addFields(asTableName, asFields);
	}

	public void setFilter(String asFilter) {
		aFilters[nCurrentNesting] = asFilter;
	}

	public void addFilter(String asFilter) {
		addFilter(asFilter, " and ");
	}

	public void addFilter(String asFilter, String asOperator) {
		if(asFilter == null || asFilter.length() == 0) {
			return;
		}
		// Each filter is parenthesised, and the operator is placed only between filters.
		// addFilter("a=1") then addFilter("b=2") gives "   (a=1)   and  (b=2)".
		aFilters[nCurrentNesting] = aFilters[nCurrentNesting] + "  " + (aFilters[nCurrentNesting].length() == 0 ? "" : asOperator) + " (" + asFilter + ")";
	}

	public void setOrder(String asOrderBy) {
		aOrderBy[nCurrentNesting] = asOrderBy;
	}

	public void setGroupBy(String asGroupBy) {
		aGroupBy[nCurrentNesting] = asGroupBy;
	}

	public String getFields() {
		// Returns level 0 only, as getTable does.
		return aFields[0];
	}

	public String getTable() {
		return aTable[0];
	}

	public String getOrder(boolean abCurrentNesting) {
		// false reads the top level, true reads the current one.
		return aOrderBy[abCurrentNesting ? nCurrentNesting : 0];
	}

	// Splits the field list on top-level commas (outside quotes and parentheses)
	// and prefixes plain field names with the table alias
	public void addFields(String asTableName, String asFields) {
		SQLString.getObjectName(asTableName);
		String sTableAlias = SQLString.getObjectAlias(asTableName);

		String sField = "";
		int nParamCount = 0;
		boolean bInString = false;
		// Commas inside double quotes or parentheses do not split, so "f(a,b)" stays one field. An
		// empty asFields adds nothing.
		for(int i = 0; i < asFields.length(); i++) {
			char c = asFields.charAt(i);
			if(c == '"') {
				bInString = !bInString;
			}
			if(!bInString && c == '(') {
				nParamCount++;
			}
			if(!bInString && c == ')') {
				nParamCount--;
			}
			if((nParamCount == 0 && !bInString && c == ',') || (i == asFields.length() - 1)) {
				// The last character closes the final field and is kept unless it is a comma.
				if(c != ',') {
					sField = sField + c;
				}
				if(aFields[nCurrentNesting].length() > 0) {
					aFields[nCurrentNesting] = aFields[nCurrentNesting] + ",";
				}
				// Only bare names get the alias. With alias a, "id, count(*),t.x" becomes
				// "a.id,count(*),t.x".
				sField = sField.trim();
				if(sField.indexOf(' ') == -1 && sField.indexOf('(') == -1 && sField.indexOf(".") == -1) {
					sField = sTableAlias + "." + sField;
				}
				aFields[nCurrentNesting] = aFields[nCurrentNesting] + sField;
				sField = "";
				continue;
			}
			sField = sField + c;
		}
	}

	public String getSQL() {
		// Each clause is read from the current level only; outer levels are rendered when
		// endSubQuery returns to them.
		String sSQL = "select " + (aDistinct[nCurrentNesting] ? " distinct " : "") + aFields[nCurrentNesting];
		sSQL = sSQL + "\n from " + aTable[nCurrentNesting] + " \n" + aJoin[nCurrentNesting];
		if(aFilters[nCurrentNesting].length() > 0) {
			// Filters get an outer pair of parentheses, so operators passed to addFilter stay
			// grouped inside the where clause.
			sSQL = sSQL + " where (" + aFilters[nCurrentNesting] + ") \n";
		}
		if(aGroupBy[nCurrentNesting].length() > 0) {
			sSQL = sSQL + " group by " + aGroupBy[nCurrentNesting] + " \n";
		}
		if(aOrderBy[nCurrentNesting].length() > 0) {
			sSQL = sSQL + " order by " + aOrderBy[nCurrentNesting] + " \n";
		}
		return sSQL;
	}

	public String toString() {
		return getSQL();
	}
}
