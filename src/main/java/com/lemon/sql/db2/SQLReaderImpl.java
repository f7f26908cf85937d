/*
 * Builds a DB2 paging query that numbers rows with rownumber() over the parsed ordering and keeps
 * only the current page's range.
 */
package com.lemon.sql.db2;

import com.lemon.sql.SQLReader;
import com.lemon.sql.util.OrderParser;

/**
 * 针对DB2定制的类
 * 
 */
public class SQLReaderImpl extends SQLReader
{
	/**
	 * 根据条件构造符合SQL语法的分页SQL语句
	 * 
	 * @return 构造的SQL语句
	 */
	public String getPageSQL()
	{
		OrderParser orderParser = new OrderParser( aOrderBy[0] );

		String sOrderBy = orderParser.getOrder( true , false );
		String sTop = "";

		// The select list is passed through OrderParser.addOrderField before super.getSQL builds
		// the inner query from it.
		aFields[0] = orderParser.addOrderField( aFields[0] );
		
		String sColumn = super.getSQL(false, false);
		sColumn += ") as temp_tbl" ;
		String sSQL = sTop + "select temp_tbl.*,rownumber() OVER(";

		if( sOrderBy.length() > 0 )
			sSQL += "order by " + sOrderBy ;
		sSQL += ") as temp_ident_field \n" +
				"From (\n" + sColumn + " \n" ;
				
		String sMaxRow = "" ;
		if( super.getMaxRow() > 0 )
			sMaxRow = "top " + super.getMaxRow() + " " ;
		// Bounds are inclusive and start at 1, so page 3 with page size 20 selects rows 41 through
		// 60. sTop is always empty here.
		sSQL = "select " + sMaxRow + "* from (" + sSQL + ") as t where temp_ident_field between " + 
			( 1 + ( nCurrentPage  - 1 ) * nPageSize ) + " and " + ( nCurrentPage * nPageSize ) + "\n" ;
		return sSQL ;
	}
}
