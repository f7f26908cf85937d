/*
 * Renders a checkbox input whose submitted value is "1", followed by a label tied to it through
 * the element id. The checked flag is turned into an attribute only when the HTML is built, and
 * binding always uses an integer field type.
 */
package com.lemon.uiformer;

import com.lemon.sql.Field;

/**
 * 界面元素类：复选框。
 */
public class CheckBox extends InputTag {
    private String sLabel = "";
    boolean bChecked = false;

    public CheckBox() {
        this("");
    }

    /**
     * 构造一个复选框，设置显示文字。
     *
     * @param sLabel 显示文字。
     */
    public CheckBox(String sLabel) {
        super.setType("checkbox");
        sNamePrefix = "chk";
        // The fixed value "1" matches the integer field type used in bind.
        setValue("1");
        setLabel(sLabel);
    }

    /**
     * 设置复选框显示文字。
     *
     * @param sLabel 显示文字。
     */
    public void setLabel(String sLabel) {
        this.sLabel = sLabel;
    }

    /**
     * 获取复选框的显示文字。
     *
     * @return 显示文字。
     */
    public String getLabel() {
        return sLabel;
    }

    /**
     * 设置复选框选中状态。
     *
     * @param bChecked true=选中, false=未选中。
     */
    public void setChecked(boolean bChecked) {
        this.bChecked = bChecked;
    }

    /**
     * 将复选框绑定到指定的数据字段。
     *
     * @param sFieldName  字段名。
     */
    @Override
    public void bind(String sFieldName) {
        super.bind(sFieldName, Field.TYPE_INT);
    }

    /**
     * 获取此复选框的外标签头HTML代码。
     *
     * @return 外标签HTML代码。
     */
    @Override
    public String getOuterHTML() {
        // The checked state is applied as an attribute just before the parent class builds the
        // tag, so setChecked can be called any time before rendering.
        if(bChecked) {
            setAttribute("checked");
        }
        String sHTML = super.getOuterHTML();
        // The label's for attribute points at sId, so clicking the text toggles the box.
        sHTML += " <label for=\"" + sId + "\" name=\"" + sName + "\">" + sLabel + "</label>";
        return sHTML;
    }
}
