/*
 * Builds a SELECT with automatic joins from a comma-separated list of tables, giving each table a
 * short alias and taking join conditions from per-table trigger entries in DBMapping. Aliases are
 * kept in two maps, alias to table and table to alias, which reset clears. Any recorded error
 * makes getSQL return an empty string.
 */
package com.lemon.sql;

import com.lemon.toolkit.StringUtil;
import com.lemon.web.action_handler.DBMapping;

public class AutoSQLBuilder extends SQLBuilder {
	protected java.util.HashMap mapAlias = new java.util.HashMap();
	protected java.util.HashMap mapAlias2 = new java.util.HashMap();
	
	public AutoSQLBuilder() {
		super(com.lemon.web.WebConfig.getInstance());
	}
	
	public AutoSQLBuilder(ConnectionConfig connConfig) {
		super(connConfig);
	}
	
	public boolean autoSelect(String sTables, String sFields) {
		String[] aTable = StringUtil.split(sTables, ",");
		for(int i=0; i<aTable.length; i++) {
			for(int j=0; j<i; j++) {
				//不能包括重复的表名
				if (aTable[i].equalsIgnoreCase(aTable[j])) {
					this.sError = "不支持重复Join："+aTable[j];
					return false;
				}
			}
			if (i != 0) {
				//不是第一个表，需要join
				boolean bJoinError = true;
				
				// The alias is registered before the join search because getJoinFilterImpl reads
				// the aliases of both tables from mapAlias2.
				String sAlias = newTableAlias(aTable[i]);

				// Earlier tables are tried from the nearest back to the first, and only the first
				// one that matches is joined.
				for (int j=i-1; j>=0; j--) {
					String sJoinFilter = getJoinFilter(aTable[i], aTable[j], false);
					if (sJoinFilter.length() > 0) {
						join(aTable[i] + " " + sAlias, "", sJoinFilter);
						bJoinError = false;
						
						break;
					}
				}
				
				if (bJoinError) {
					this.sError += "无法自动Join：" + aTable[i];
					return false;
				}
			} else {
				selectFrom(aTable[i]+" "+newTableAlias(aTable[i]), sFields);
			}
		}

		return true;
	}

	public void reset() {
		super.reset();
		if (mapAlias != null) {
			mapAlias.clear();
			mapAlias2.clear();
		}
	}

	public String getSQL() {
		if (sError.length() > 0) {
			return "";
		} else {
			return super.getSQL();
		}
	}

	private String newTableAlias(String sTableName) {
		String sRet = "";
		String[] aSec = StringUtil.split(sTableName, "_");
		// The alias is the first letter of each underscore-separated part, lowercased, and clashes
		// add _1, _2 and so on: order_item gives oi, then other_info gives oi_1.
		for (int i=0; i<aSec.length; i++) {
			sRet += aSec[i].substring(0, 1);
		}

		sRet = sRet.toLowerCase();
		int nIndex = 0;
		while (true) {
			Object obj = mapAlias.get(sRet + (nIndex == 0 ? "" : "_" + nIndex));
			if (obj == null) {
				break;
			}

			nIndex++;
		}

		sRet = sRet + (nIndex == 0 ? "" : "_" + nIndex);
		mapAlias.put(sRet, sTableName);
		mapAlias2.put(sTableName, sRet);

		return sRet;
	}

	private String getJoinFilter(String sTable1, String sTable2, boolean bThrowsError) {
		// Each direction is tried, so the trigger entry may sit on either table.
		String sFilter = getJoinFilterImpl(sTable1, sTable2);
		if (sFilter.length() == 0) {
			sFilter = getJoinFilterImpl(sTable2, sTable1);
		}
		if (sFilter.length() == 0 && bThrowsError) {
			this.sError += "无法自动Join:"+sTable1+","+sTable2;
		}

		return sFilter;
	}

	private String getJoinFilterImpl(String sTable1, String sTable2) {
		String sRet = "";

		String sTriggers = DBMapping.getValue(sTable1+".trigger");
		if (sTriggers == null || sTriggers.length() == 0) {
			return "";
		}

		sTriggers = sTriggers.toLowerCase();
		String[] aTrigger = StringUtil.split(sTriggers, ",");
		// The lowercased entry is read in groups of three; a group whose third item names
		// sTable2.field yields alias2.field=alias1.firstItem, so order_id,x,orders.id with sTable2
		// orders and aliases o and oi gives o.id=oi.order_id.
		for (int i=0; i<aTrigger.length; i+=3) {
			int nPos = aTrigger[i+2].indexOf(sTable2+".");
			if (nPos != -1) {
				nPos += sTable2.length();
				String sFieldName = aTrigger[i+2].substring(nPos+1);
				sRet = mapAlias2.get(sTable2)+"."+sFieldName + "="+mapAlias2.get(sTable1)+"."+aTrigger[i];
				break;
			}
		}

		return sRet;
	}
}
