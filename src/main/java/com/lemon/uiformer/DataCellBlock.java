/*
 * Adds extra per-cell content to a WebGrid by running one batched query per binding instead of one
 * query per row. While the grid renders rows, onGridRowChange merges each bound field's row values
 * into that Field's value and drops placeholder spans into the cell. After rendering, onGridOutput
 * turns the collected values into IN filters and runs the query. It groups the result rows by
 * their key values through the binding's output and swaps each placeholder for its group's text.
 * Placeholders with no matching rows get the output's null text, so every row must pass through
 * onGridRowChange before onGridOutput runs.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

/**
 * 界面元素之一：网格单元内容模块设置及输出。
 * 用以向一个单元格中按条件输出补充信息。
 */
public class DataCellBlock extends com.lemon.sql.SQLBuilder {
    protected javax.sql.RowSet  rs = null;
    /**
     * Starts as "," so each name can be matched as ",name,". It lives across onGridOutput calls on
     * this block, so a filter name already added is never added twice.
     */
    protected String            sFilterFields = ",";
    protected com.lemon.uiformer.WebGrid grid = null;

    /**
     * 设置表格的 WebGrid 父对象。
     * 由添加界面元素时自动设置。
     *
     * @param grid WebGrid 表格父对象。
     */
    public void setWebGrid(com.lemon.uiformer.WebGrid grid) { this.grid = grid; }
    /**
     * 获取表格的 WebGrid 父对象。
     *
     * @return WebGrid 表格父对象。
     */
    public com.lemon.uiformer.WebGrid getWebGrid() { return grid; }

    /**
     * grid每输出一行时调用，收集绑定字段的值作为过滤条件，并在单元格中放置占位标记。
     * 由grid自动调用。
     *
     * @param nColumn     列位置
     * @param nBinding    绑定序号
     */
    public void onGridRowChange(int nColumn, int nBinding) {
        com.lemon.uiformer.BlockBinding binding = grid.getColumn(nColumn).getBinding(nBinding);
        String sCurDataBlockId = binding.getBindingId();
        String sLastStatus = "";
        Field[] fModels = binding.getBindingFields();
        String sSplitStr = binding.getOutput().getSplitStr();
        // For each field, sLastStatus becomes every combination of the earlier combinations with
        // this field's row values, joined by "_". With combinations "1,2" and values "7,8" it
        // becomes "1_7,2_7,1_8,2_8".
        for(int nCondition=0; fModels!=null && nCondition<fModels.length; nCondition++) {
            Field f = fModels[nCondition];
            String sFieldName = getJoinFieldName(f.getName());
            // The grid row is read by alias, or by the name without its table prefix.
            String[] ss = com.lemon.toolkit.StringUtil.split(grid.getString(sFieldName), ",");
            String[] ss2 = com.lemon.toolkit.StringUtil.split(sLastStatus, ",");
            sLastStatus = "";
            String sValue = com.lemon.toolkit.StringUtil.nullValue(f.getValue());
            for(int nValue=0; nValue<ss.length; nValue++) {
                for(int nLastStatus=0; nLastStatus<ss2.length; nLastStatus++)
                    sLastStatus += ( sLastStatus.length()>0 ? "," : "") + ss2[nLastStatus] + (ss2[nLastStatus].length()>0 ? "_" : "") + ss[nValue];
                // Non-empty values are merged into the field's value without duplicates: with
                // "3,5", a row value "5" changes nothing and "6" gives "3,5,6".
                if(ss[nValue].length()>0 && (","+sValue+",").indexOf(","+ss[nValue]+",")==-1) {
                    sValue += (sValue.length()==0 ? "" : ",") + ss[nValue];
                }
            }
            // The Field object carries the merged values from row to row and on into onGridOutput.
            f.setValue(sValue);
        }
        String sResult = "";
        String[] ss = com.lemon.toolkit.StringUtil.split(sLastStatus,",");
        for(int n=0; n<ss.length; n++)
            sResult += (sResult.length()>0 ? sSplitStr : "") + "<SPAN _DataCellBlock_=1 id=" + sCurDataBlockId + "_" + ss[n] + "></SPAN>";
        if(binding.getDisplayPos() == binding.POS_END) {
            grid.getColumn(nColumn).append(sResult);
        } else if(binding.getDisplayPos() == binding.POS_START) {
            grid.getColumn(nColumn).insertBefore(sResult);
        } else if(binding.getDisplayPos() == binding.POS_MANUAL) {
            // replaceAll treats the marker as a regex and sResult as replacement text, in which
            // "$" and "\" have special meaning.
            String sCellValue = grid.getColumn(nColumn).getCellValue().
                    replaceAll(binding.toString(), sResult);
            grid.getColumn(nColumn).setCellValue(sCellValue);
        }
    }

    /**
     * 按收集到的过滤条件执行查询，并将结果替换到grid输出的占位标记上。
     * 本方法由grid最终调用。
     *
     * @param buffer   grid已生成的HTML
     * @param nColumn  列位置
     * @param nBinding 绑定序号
     * @return 成功返回true
     */
    public boolean onGridOutput(StringBuffer buffer, int nColumn, int nBinding) {
        com.lemon.uiformer.BlockBinding binding = grid.getColumn(nColumn).getBinding(nBinding);
        Field[] fs = binding.getBindingFields();
        com.lemon.uiformer.DataBlockOutput output = binding.getOutput();
        String sSqlCmd = "";
        Field f = null;
        for(int i=0; i<fs.length; i++) {
            f = (Field)fs[i];
            // Fields with no collected values add no filter.
            if(f.getValue()==null || f.getValue().length()==0)
                continue;
            String sFilterName = getFilterFieldName(f.getName(), false);
            if(sFilterFields.indexOf(","+sFilterName+",")==-1) {
                sFilterFields += sFilterName + ",";
                sSqlCmd = sFilterName + " in (";
                String sValue = f.getValue();
                // Values are quoted unless the field is numeric and holds only digits and commas.
                // "12,30" gives "f in (12,30)", while "a,b'c" gives "f in ('a','b''c')" with
                // quotes doubled.
                boolean bTreatAsString = f.getType()==Field.TYPE_STRING;
                for(int j=0; !bTreatAsString && j<sValue.length(); j++) {
                    char c = sValue.charAt(j);
                    if(!(c==',' || c>='0' && c<='9')) { bTreatAsString = true; break; }
                }
                if(bTreatAsString) {
                    sValue = com.lemon.toolkit.StringUtil.replace(com.lemon.toolkit.StringUtil.replace(sValue, "'", "''"), ",", "','");
                    sSqlCmd += "'" + sValue + "')";
                } else {
                    // An empty value between two commas becomes 0, so the IN list has no empty
                    // item.
                    sValue = com.lemon.toolkit.StringUtil.replace(sValue, ",,", ",0,");  //防止 in (1,,2) 形式的语法错误
                    sSqlCmd += "" + sValue + ")";
                }
                addFilter(sSqlCmd);
            }
        }
        // The debug text is appended before the buffer is copied, so it appears in the final HTML.
        if(grid.getDebug()) { buffer.append("<pre>" + getSQL() + "\n" + sError + "</pre>"); }
        String sResult = buffer.toString();
        // When the first filter slot is empty, no query runs and every placeholder of this binding
        // gets the null output.
        if(aFilters[0].length() != 0) {
            try {
                com.lemon.sql.SQLCommand cmd = new com.lemon.sql.SQLCommand(connConfig);
                javax.sql.RowSet rs = cmd.queryRowSet(getSQL());
                if(rs == null) {
                    sError += cmd.getError();
                    if(grid.getDebug()) { grid.print(cmd.getError()); }
                    return false;
                }
                java.util.HashMap hmValues = new java.util.HashMap();
                String sKey = "", sName = "";
                output.setRowSet(rs);
                while(rs.next()) {
                    sKey = binding.getBindingId();
                    for(int c=0; c<fs.length; c++) {
                        f = (Field)fs[c];
                        String sFilterName = getJoinFieldName(f.getName());
                        // If the alias is not a result column, the name with alias and table
                        // prefix removed is used. Values 1 and 7 give the key binding_ab12cd_1_7,
                        // which matches the span id built per row.
                        try { rs.findColumn(sFilterName); } catch(Exception ex) {
                            sFilterName = getFilterFieldName(f.getName(), true);
                        }
                        sKey += "_" + rs.getString(sFilterName);
                    }
                    sName = (String)hmValues.get(sKey);
                    if(sName == null) sName = "";
                    // Rows with the same key add to one accumulated string, so several matches for
                    // one cell are joined by the output's separator.
                    sName = output.onRowChange(sName);
                    hmValues.put(sKey, sName);
                }
                rs.close();
                java.util.Set sets  = hmValues.keySet();
                java.util.Iterator it = sets.iterator();
                while(it.hasNext()) {
                    String sSpanId = (String)it.next();
                    sName = (String)hmValues.get(sSpanId);
                    // The key values are passed as a comma list: "binding_ab12cd_1_7" gives "1,7".
                    sName = output.onOutput(sSpanId.substring(binding.getBindingId().length()+1).replace('_', ','), sName);
                    // Empty text leaves the span in place, so the null output replaces it on the
                    // next step.
                    if(sName.length() != 0)
                        sResult = sResult.replace("<SPAN _DataCellBlock_=1 id="+sSpanId+"></SPAN>", sName);
                }
                // Any span of this binding that is still left had no matching rows or produced
                // empty text.
                sResult = sResult.replaceAll("<SPAN _DataCellBlock_=1 id="+binding.getBindingId()+".[^>]*></SPAN>", output.getNullOutput());
                hmValues.clear();
                hmValues = null;
                rs = null;
            } catch (Exception e) {
                sError += e.toString();
                if(grid.getDebug()) { grid.print(e.toString()); }
                e.printStackTrace();
                return false;
            }
        } else {
            sResult = sResult.replaceAll("<SPAN _DataCellBlock_=1 id="+binding.getBindingId()+".[^>]*></SPAN>", output.getNullOutput());
        }
        sError += output.getError();
        // The grid's HTML is replaced with the substituted copy; the buffer argument only receives
        // the debug text.
        grid.setHTML(sResult);
        return true;
    }
    /**
     * 从字段表达式中去掉别名，得到过滤用的字段名。
     *
     * @param sName 表达式
     * @param stripTable 为true时同时去掉表名前缀
     * @return 字段名
     */
    private String getFilterFieldName(String sName, boolean stripTable) {
        String sFN = sName.trim();
        int nPos = sFN.lastIndexOf(" ");
        // "t.code AS c" and "t.code c" both give "t.code"; when stripTable is true the result is
        // "code".
        if(nPos != -1) {
            sFN = sFN.substring(0, nPos).trim();
            if(sFN.toLowerCase().endsWith(" as"))
                sFN = sFN.substring(0, sFN.length()-3);
        }
        if(stripTable) {
            nPos = sFN.lastIndexOf(".");
            if(nPos != -1)
                sFN = sFN.substring(nPos+1);
        }
        return sFN;
    }
    /**
     * 从字段表达式中取出别名（无别名时为去掉表名前缀的字段名），用于与结果集字段对应。
     *
     * @param sName 表达式
     * @return 别名
     */
    private String getJoinFieldName(String sName) {
        String sFN = sName.trim();
        int nPos = sFN.lastIndexOf(" ");
        // "t.code AS c" gives "c", and "t.code" gives "code".
        if(nPos != -1) {
            sFN = sFN.substring(nPos+1);
        }
        nPos = sFN.lastIndexOf(".");
        if(nPos != -1)
            sFN = sFN.substring(nPos+1);
        return sFN;
    }
}
