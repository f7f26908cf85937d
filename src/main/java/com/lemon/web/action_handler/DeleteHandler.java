/*
 * Deletes rows from a table together with the rows that reference them, following trigger entries
 * from a properties mapping. execute applies the DeleteRule filter and lists the main delete.
 * doCheck then walks the references recursively, adding a delete or a null-setting update per
 * linked table, or refusing when a check finds linked rows. The statements go into one SQLBlock in
 * reverse order and run through one SQLCommand. After a refusal, getPrompt gives the message, and
 * errors gather in sError.
 */
package com.lemon.web.action_handler;

import com.lemon.lang.BaseObject;
import com.lemon.sql.ConnectionConfig;
import com.lemon.sql.SQLBlock;
import com.lemon.sql.SQLCommand;
import com.lemon.toolkit.StringUtil;
import com.lemon.web.DefaultDeleteRule;
import com.lemon.web.DeleteRule;
import com.lemon.web.LoginInfo;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.util.Vector;

public class DeleteHandler extends BaseObject {
    protected ConnectionConfig connConf = WebConfig.getInstance();
    protected DeleteRule deleteRule = null;
    protected String sPrompt = "";
    protected String sDBMappingFile = "db";
    private boolean encrypt = true;
    public DeleteHandler() {
        this(new DefaultDeleteRule());
    }
    public DeleteHandler(DeleteRule deleteRule, boolean enc) {
        this.deleteRule = deleteRule;
        encrypt = enc;
    }
    public DeleteHandler(DeleteRule deleteRule) {
        this(deleteRule, true);
    }
    public void setConnectionConfig(ConnectionConfig config) {
        this.connConf = config;
        // The mapping resource follows the config class; for example, pkg.OtherConfig reads
        // pkg.OtherConfig_db.properties, while WebConfig reads db.properties.
        if (!config.getClass().getName().equals("com.lemon.web.WebConfig")) {
            this.sDBMappingFile = config.getClass().getName() + "_db";
        } else {
            this.sDBMappingFile = "db";
        }
    }
    public String getPrompt() {
        return this.sPrompt;
    }
    public boolean execute(String sTable, String sFilter, LoginInfo login) throws IOException {
        SQLBlock sb = SQLBlock.getInstance(this.connConf);
        SQLCommand sqlc = new SQLCommand(this.connConf, login);
        // The rule may rewrite the filter before it is used in the main delete and in every linked
        // filter built from it.
        sFilter = deleteRule.getDeleteFilter(sTable, sFilter);
        Vector vCheck = new Vector();
        vCheck.add("delete from " + sTable + " where " + sFilter);
        if (!doCheck(sTable, sFilter, vCheck)) {
            return false;
        }
        // dependent statements were appended after the main delete, so run them first
        for (int i = vCheck.size() - 1; i >= 0; i--) {
            sb.append((String)vCheck.get(i));
        }
        if (!sqlc.execute(sb.getOutput())) {
            this.sError = this.sError + sqlc.getError();
            return false;
        }
        return true;
    }
    private boolean doCheck(String sTable, String sFilter, Vector vCheck) {
        // An entry such as users.trigger=id,1,orders.user_id says orders.user_id refers to
        // users.id with reference type 1; more triples may follow.
        String sRefs = DBMapping.getValue(sTable + ".trigger", this.sDBMappingFile);
        // trigger entries come in triples: key field, reference type, linked table.field
        String sTables[] = StringUtil.split(sRefs, ",");
        for (int i = 0; sRefs.length() > 0 && i < sTables.length; i += 3) {
            String sLink = sTables[i + 2];
            int iSep = sLink.indexOf('.');
            String sLinkTable = sLink.substring(0, iSep);
            String sLinkField = sLink.substring(iSep + 1);
            int iType = Integer.parseInt(sTables[i + 1]);
            int iDeleteMethod = deleteRule.getDeleteMethod(sLinkTable, sLinkField, iType);
            if (iDeleteMethod != DeleteRule.DELETE_IGNORE) {
                String sSecondFilter = "";
                // A filter of the form key in (...) is reused on the linked field, so id in (3,4)
                // becomes user_id in (3,4); any other filter becomes a subquery over the parent
                // table.
                if (sFilter.indexOf(sTables[i] + " in ") == 0) {
                    sSecondFilter = sLinkField + sFilter.substring(sTables[i].length());
                } else {
                    sSecondFilter = sLinkField + " in (select " + sTables[i] + " from " + sTable + " where " + sFilter + ")";
                }
                String sLinkFilter = deleteRule.getDeleteFilter(sLinkTable, sSecondFilter);
                // A check refuses the whole delete if any linked row matches, taking the message
                // from the rule or a fixed default; when none match, a delete is still queued and
                // deeper links are followed.
                if (iDeleteMethod == DeleteRule.DELETE_CHECK) {
                    SQLCommand sqlc = new SQLCommand(this.connConf);
                    String sCheckSQL = "select " + sLinkField + " from " + sLinkTable + " where " + sLinkFilter;
                    String sValue = sqlc.queryScalar(sCheckSQL);
                    if (sqlc.getError().length() > 0) {
                        this.sError = this.sError + sqlc.getError();
                        return false;
                    }
                    if (sValue.length() > 0) {
                        this.sPrompt = deleteRule.onDeleteCheck(sLinkTable, sLinkField, sValue);
                        if (this.sPrompt == null || this.sPrompt.length() == 0) {
                            this.sPrompt = "删除失败，请先删除关联数据";
                        }
                        return false;
                    }
                    vCheck.add("delete from " + sLinkTable + " where " + sLinkFilter);
                }
                if (iDeleteMethod == DeleteRule.DELETE_ALL) {
                    vCheck.add("delete from " + sLinkTable + " where " + sLinkFilter);
                }
                if (iDeleteMethod == DeleteRule.DELETE_SET_NULL) {
                    vCheck.add("update " + sLinkTable + " set " + sLinkField + "=null where " + sLinkFilter);
                }
                // rows set to null stay, so only deleted rows pass the delete on to their links
                if (iDeleteMethod != DeleteRule.DELETE_SET_NULL && !doCheck(sLinkTable, sLinkFilter, vCheck)) {
                    return false;
                }
            }
        }
        return true;
    }
}
