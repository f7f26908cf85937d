/*
 * Holds one binding of a DataCellBlock to a grid column: the fields whose per-row values become
 * query filters, the DataBlockOutput that formats the query rows, and where the placeholder spans
 * go in the cell. Both setOutput overloads hand the grid's request and response to the output, so
 * the cell block must already have its grid set; DataColumn.addDataCellBlock calls setWebGrid
 * before building the binding.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;
import com.lemon.toolkit.StringUtil;

/**
 * 网格列上的一次绑定，一个网格列单元上可能有多次绑定。
 */
public class BlockBinding {
    /**
     * Set in the constructor to "binding_" plus six random characters. DataCellBlock builds span
     * ids as this id, "_" and the key values, and later strips this id's length plus one to
     * recover the keys.
     */
    protected String sBindingId = "";
    public static final int POS_END    = 1;     //默认值，在后面追加数据
    public static final int POS_START  = 2;     //从前面添加数据
    public static final int POS_MANUAL = 3;     //放于行内，手动控制数据位置
    /**
     * onGridRowChange appends for POS_END, prepends for POS_START, and replaces the toString()
     * marker for POS_MANUAL; any other value places no spans.
     */
    private int nDisplayPos = POS_END;

    private DataCellBlock cellBlock = null;
    private Field[] fields;
    private DataBlockOutput output = null;

    public BlockBinding(DataCellBlock cellBlock, Field[] fields) {
        this.cellBlock = cellBlock;
        this.fields = fields;
        sBindingId = "binding_" + StringUtil.randomString(6);
    }

    public String getBindingId() {
        return sBindingId;
    }

    public void setOutput(DataBlockOutput output) {
        this.output = output;
        this.output.setRequest(cellBlock.getWebGrid().getRequest());
        this.output.setResponse(cellBlock.getWebGrid().getResponse());
    }

    public void setOutput(final String sOutputField) {
        output = new DataBlockOutput() {
            public String onRowChange(String sRow) {
                // Accumulates one value per result row: "" becomes "Tom", then "Tom" becomes "Tom
                // Jerry" with the default split string " ".
                return sRow + (sRow.length()==0 ? "" : getSplitStr()) + getString(sOutputField);
            }
        };
        output.setRequest(cellBlock.getWebGrid().getRequest());
        output.setResponse(cellBlock.getWebGrid().getResponse());
    }

    public void setDisplayPos(int nDisplayPos) {
        this.nDisplayPos = nDisplayPos;
    }

    public int getDisplayPos() {
        return nDisplayPos;
    }

    public DataCellBlock getDataCellBlock() {
        return cellBlock;
    }

    public Field[] getBindingFields() {
        return fields;
    }

    public DataBlockOutput getOutput() {
        return output;
    }

    /**
     * For POS_MANUAL the cell content must contain this exact text, because onGridRowChange passes
     * it as the regex to replaceAll.
     */
    public String toString() {
        return "<SPAN _DataCellBlock_ id=span" + sBindingId + "></SPAN>";
    }

    /**
     * The separator is stored on the output, so an output must be set first.
     */
    public void setSplitStr(String sSplitStr) {
        output.setSplitStr(sSplitStr);
    }
}
