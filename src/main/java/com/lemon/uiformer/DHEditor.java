/*
 * Renders a hidden text area followed by a script call to writeDHEdFrame, which builds the rich
 * editor in its place. Editor options accumulate in one "&"-separated string through the
 * addEditorParam overloads. getOuterHTML passes the upload folder, the area's attributes with its
 * name swapped for a "dhed" name, and that option string to the script.
 */
package com.lemon.uiformer;

import com.lemon.toolkit.StringUtil;
import com.lemon.web.HTMLCoder;

/**
 * 编辑器的JS-UI封装。
 */
public class DHEditor extends TextArea {
    private String sUploadFolder = "";
    private String sEditorParam = "";

    /**
     * 设置编辑器图片、媒体文件上传文件夹，用于图片选择上传时保存图片目录。
     *
     * @param sFolder 图片上传文件夹名。
     */
    public void setUploadFolder(String sFolder) {
        sUploadFolder = sFolder;
    }

    /**
     * 设置编辑器上下条是否显示，负值表示不设置。
     *
     * @param nButton1 上条是否显示。
     * @param nButton2 下条是否显示。
     */
    public void setButton(int nButton1, int nButton2) {
        // A negative argument leaves that option out; 0 or more appends, for example,
        // "&button1=1".
        if(nButton1 >= 0) addEditorParam("button1", nButton1 + "");
        if(nButton2 >= 0) addEditorParam("button2", nButton2 + "");
    }

    /**
     * 设置编辑器toolbar2参数。
     *
     * @param nDisplayPos toolbar2参数值。
     */
    public void setToolbar2(int nDisplayPos) {
        addEditorParam("toolbar2", nDisplayPos + "");
    }

    /**
     * 添加编辑器参数，自动在前面加上&amp;。
     *
     * @param sParamName  参数名。
     * @param sParamValue 参数值。
     */
    public void addEditorParam(String sParamName, String sParamValue) {
        addEditorParam("&" + sParamName + "=" + sParamValue);
    }

    /**
     * 添加编辑器配置项。
     *
     * @param sParamsSetting 编辑器配置内容。
     */
    public void addEditorParam(String sParamsSetting) {
        // A leading "&" is added only when missing: "a=1" becomes "&a=1", while "&b=2" is kept. An
        // empty argument throws StringIndexOutOfBoundsException from charAt(0).
        sEditorParam += (sParamsSetting.charAt(0) == '&' ? "" : "&") + sParamsSetting;
    }

    /**
     * 获取编辑器的JS代码(内含嵌入的编辑器脚本、编辑器的引用)的HTML字串。
     *
     * @return 编辑器JS代码字串HTML表达。
     */
    public String getOuterHTML() {
        //原文本框隐藏，编辑器使用dhed前缀的名字
        String sOldStyle = this.sStyle;
        // Drops the first three characters of the name: "abcBody" gives "dhedBody". The name must
        // therefore have at least three characters.
        String sEditorName = "dhed" + this.getName().substring(3);
        // sOldStyle was read before this call, so the editor receives the style set by the caller
        // rather than display:none.
        setStyle("display", "none");
        String sHtml = super.getOuterHTML();

        boolean bWithPortal = false;
        com.lemon.toolkit.KeyValuesParse parse = new com.lemon.toolkit.KeyValuesParse();
        parse.setSettingString(sEditorParam);
        // If a non-empty files_portal option is present, the folder is passed as given. Otherwise
        // the script prefixes it with $api.fn.sUploadFolderInEditor and "/": folder "img" becomes
        // $api.fn.sUploadFolderInEditor+"/img".
        bWithPortal = parse.getKeyValue("files_portal").length() > 0;

        // Every occurrence of the area's name in the attribute string is replaced by the editor
        // name. Each argument is JS-string-encoded before it is placed in the quotes.
        sHtml += "<script language=javascript>writeDHEdFrame(" + (bWithPortal ? "\"" : "$api.fn.sUploadFolderInEditor+\"/") + HTMLCoder.jsStringEncode(sUploadFolder) + "\",\""
                + HTMLCoder.jsStringEncode(StringUtil.replace(sAttribute, this.getName(), sEditorName) + (sOldStyle.length()>0 ? " style=\"" + sOldStyle + "\"" : "")) + "\",\""
                + HTMLCoder.jsStringEncode(sEditorParam) + "\");</script>";
        return sHtml;
    }
}
