package com.lemon.uiformer;

import com.lemon.sql.Field;

/**
 * WebGrid表格的数据列类。
 */
public class DataColumn {
    private String sTitle = "";
    private String sField = "";
    private int    nFieldType = Field.TYPE_INT;
    private String sValue;
    private String sCellAttr;
    private String sHeaderAttr;
    private String sTrueValue = "是";
    private String sFalseValue = "否";
    private int    nColumnIndex = 0;
    private boolean bHTMLEncode = true;
    private WebGrid grid = null;

    /**
     * Holds BlockBinding objects. The index returned by addDataCellBlock is the nBinding used by
     * getBinding and the grid callbacks.
     */
    java.util.Vector vecBlockBinding = new java.util.Vector();
    java.util.Vector vecBinding = new java.util.Vector();

    /**
     * DataColumn构建函数。
     *
     * @param grid        所属的WebGrid对象。
     * @param sTitle      题头。
     * @param sField      域值，同时映射到指定的数据库字段。
     * @param nFieldType  域值类型。
     * @param sHeaderAttr 标题单元描述符。
     * @param sCellAttr   内容单元格描述符。
     * @param nColumnIndex 列序号。
     */
    public DataColumn(WebGrid grid, String sTitle, String sField, int nFieldType, String sHeaderAttr,
            String sCellAttr, int nColumnIndex) {
        this.grid = grid;
        this.sTitle = sTitle;
        this.sField = sField;
        this.nFieldType = nFieldType;
        this.sHeaderAttr = sHeaderAttr;
        this.sCellAttr = sCellAttr;
        this.nColumnIndex = nColumnIndex;
    }
    /**
     * 获取列的顺序。
     *
     * @return 返回列的顺序。
     */
    public int getColumnIndex() {
        return nColumnIndex;
    }
    /**
     * 向当前列添加数据。
     *
     * @param sHtml 添加的HTML内容。
     */
    public void append(String sHtml) {
        sValue += sHtml;
    }
    /**
     * 向当前列内容添加数据，添加在已存数据的前面。
     *
     * @param sHtml 添加的HTML内容。
     */
    public void insertBefore(String sHtml) {
        // Used for POS_START bindings, so their placeholders come before the cell text.
        sValue = sHtml + sValue;
    }
    /**
     * 设置当前的列内容，将原来的覆盖掉。
     *
     * @param sValue 单元格的新值。
     */
    public void setCellValue(String sValue) {
        // Used for POS_MANUAL bindings to put the placeholders where the marker was.
        this.sValue = sValue;
    }
    public void setAutoEncoding(boolean b) {
        bHTMLEncode = b;
    }
    /**
     * 获取当前列内容。
     *
     * @return 当前列内容。
     */
    public String getCellValue() {
        return sValue;
    }
    /**
     * 获取列标题。
     *
     * @return 标题内容。
     */
    public String getTitle() {
        return sTitle;
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     *
     * @param cellBlock 表格块。
     * @param fields 关联字段。
     * @param sValueFieldName 输出的字段名或表达式。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, Field[] fields,
            String sValueFieldName) {
        // The grid must be set before the binding's output is set, because setOutput reads the
        // grid's request and response.
        cellBlock.setWebGrid(grid);
        com.lemon.uiformer.BlockBinding binding = new com.lemon.uiformer.BlockBinding(cellBlock, fields);
        // Each result row appends the value of sValueFieldName to the cell, separated by the split
        // string.
        binding.setOutput(sValueFieldName);
        vecBlockBinding.add(binding);
        // The index counts up from 0 in the order bindings are added.
        return vecBlockBinding.size() - 1;
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     * @param cellBlock 表格块。
     * @param field 关联字段。
     * @param sValueFieldName 输出的字段名或表达式。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, Field field,
            String sValueFieldName) {
        return addDataCellBlock(cellBlock, new Field[] {field}, sValueFieldName);
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     * @param cellBlock 表格块。
     * @param sFieldName 关联字段名。
     * @param sValueFieldName 输出的字段名或表达式。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, String sFieldName,
            String sValueFieldName) {
        return addDataCellBlock(cellBlock, new Field(sFieldName, Field.TYPE_INT), sValueFieldName);
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     * @param cellBlock 表格块。
     * @param fields 关联字段。
     * @param output 输出控制对象。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, Field[] fields,
            com.lemon.uiformer.DataBlockOutput output) {
        cellBlock.setWebGrid(grid);
        com.lemon.uiformer.BlockBinding binding = new com.lemon.uiformer.BlockBinding(cellBlock, fields);
        // The given output is reused as is. Only its request and response are replaced with the
        // grid's.
        binding.setOutput(output);
        vecBlockBinding.add(binding);
        return vecBlockBinding.size() - 1;
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     * @param cellBlock 表格块。
     * @param field 关联字段。
     * @param output 输出控制对象。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, Field field,
            com.lemon.uiformer.DataBlockOutput output) {
        return addDataCellBlock(cellBlock, new Field[] {field}, output);
    }
    /**
     * 向当前列添加表格块（DataCellBlock）。
     * @param cellBlock 表格块。
     * @param sFieldName 关联字段名。
     * @param output 输出控制对象。
     * @return 本次绑定的序号。
     */
    public int addDataCellBlock(DataCellBlock cellBlock, String sFieldName,
            com.lemon.uiformer.DataBlockOutput output) {
        return addDataCellBlock(cellBlock, new Field(sFieldName, Field.TYPE_INT), output);
    }
    /**
     * 获取本列中添加的表格块个数。
     *
     * @return 表格块个数。
     */
    public int getCellBlockCount() {
        return vecBlockBinding.size();
    }
    /**
     * 获取DataCellBlock块绑定数据
     * @param nBinding 绑定标识
     * @return BlockBinding
     */
    public BlockBinding getBinding(int nBinding) {
        // An index that was never returned by addDataCellBlock throws
        // ArrayIndexOutOfBoundsException.
        return(BlockBinding)vecBlockBinding.get(nBinding);
    }
    /**
     * 设置第一个绑定没有值时的输出内容。
     *
     * @param s 输出的字串。
     */
    public void setNullOutput(String s) {
        // The overloads without an index act on binding 0, so at least one cell block must have
        // been added.
        setNullOutput(0, s);
    }
    /**
     * 设置指定绑定没有值时的输出内容。
     *
     * @param nBinding 绑定的DataCellBlock标识
     * @param s 输出的字串。
     */
    public void setNullOutput(int nBinding, String s) {
        getBinding(nBinding).getOutput().setNullOutput(s);
    }
    /**
     * 设置第一个绑定多个输出内容之间的分隔字符串。
     *
     * @param s 分隔字符串。
     */
    public void setSplitStr(String s) {
        setSplitStr(0, s);
    }
    /**
     * 设置指定绑定多个输出内容之间的分隔字符串。
     *
     * @param nBinding 绑定的DataCellBlock标识
     * @param s 分隔字符串。
     */
    public void setSplitStr(int nBinding, String s) {
        // This goes through the binding, whose output addDataCellBlock has always set.
        getBinding(nBinding).setSplitStr(s);
    }
    public String getField() { return sField; }
    public int getFieldType() { return nFieldType; }
    public String getCellAttr() { return sCellAttr; }
    public String getHeaderAttr() { return sHeaderAttr; }
    public void setTrueValue(String s) { sTrueValue = s; }
    public void setFalseValue(String s) { sFalseValue = s; }
    public String getTrueValue() { return sTrueValue; }
    public String getFalseValue() { return sFalseValue; }
    public boolean getAutoEncoding() { return bHTMLEncode; }
}
