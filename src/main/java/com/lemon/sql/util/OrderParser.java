/*
 * Splits an ORDER BY clause into its comma-separated expressions once, at construction, and keeps
 * them for two uses. addOrderField appends each expression to a select list under the alias
 * sys_o_<index>. getOrder rebuilds the clause over those aliases or over the original expressions,
 * optionally flipping every direction. An empty clause leaves the expression array null;
 * addOrderField then returns the select unchanged and getOrder returns an empty string.
 */
package com.lemon.sql.util;

import java.util.Vector;

/**
 * OrderParser 解析排序字段信息
 * <p>把order by子句拆分为各个排序表达式,
 * 可以把排序表达式追加到select列表中(别名为sys_o_序号),
 * 并生成使用新列名或反转升降序的排序子句.</p>
 *
 */
public class OrderParser
{
    private static final String _SYS_ORDER_FIELD_PRE = "sys_o";
    String sOrderBy = "";
    String[] orderExpressions = null;

    public OrderParser(String sOrderBy)
    {
        this.sOrderBy = sOrderBy;
        analyse(sOrderBy);
    }

    private void analyse(String sOrderBy)
    {
        if (sOrderBy.length() == 0)
        {
            return;
        }

        // trailing line breaks and tabs are dropped, so the last character closes the last expression
        char[] chars = sOrderBy.trim().toCharArray();
        boolean bString = false;
        int functionLevel = 0;
        String sExp = "";
        Vector exps = new Vector();
        boolean bAddExp = false;

        for (int i = 0; i < chars.length; i++)
        {
            bAddExp = false;

            if (chars[i] == '\'')
            {
                bString = !bString;
            }

            if (chars[i] == '(')
            {
                functionLevel++;
            }

            if (chars[i] == ')')
            {
                functionLevel--;
            }

            // outside quotes only printable ASCII characters are kept
            if (bString || (chars[i] >= 32 && chars[i] < 127))
            {
                // A comma at depth zero or the final character ends an expression. The separating
                // comma is not copied, and leading spaces and line breaks are skipped: "a desc,
                // max(b,c)" gives "a desc" and "max(b,c)".
                if (!bString && ((chars[i] == ',' && functionLevel == 0) || (i == (chars.length - 1))))
                {
                    bAddExp = true;
                }

                if (chars[i] != ',' || functionLevel != 0)
                {
                    if (bString || (sExp.length() > 0 || (chars[i] != ' ' && chars[i] != 13 && chars[i] != 10)))
                    {
                        sExp += chars[i];
                    }
                }

                if (bAddExp)
                {
                    sExp = sExp.trim();

                    // A piece that trims to nothing, such as the gap in a doubled comma, is not
                    // stored.
                    if (sExp.length() > 0)
                    {
                        exps.add(sExp);
                        sExp = "";
                    }
                }
            }
        }

        orderExpressions = new String[exps.size()];
        exps.toArray(orderExpressions);
    }

    public String addOrderField(String sSelect)
    {
        String sField = "";
        String sLast = "";
        String sOldSelect = sSelect;

        for (int i = 0; orderExpressions != null && i < orderExpressions.length; i++)
        {
            sField = orderExpressions[i].trim();

            // The direction suffix is stripped so the alias holds only the expression: with "a
            // desc, max(b,c)", "select x" becomes "select x,a as sys_o_0,max(b,c) as sys_o_1".
            if (sField.toLowerCase().endsWith(" desc") || sField.toLowerCase().endsWith(" asc"))
            {
                sLast = sField.substring(sField.lastIndexOf(" ") + 1);
                sField = sField.substring(0, sField.lastIndexOf(" "));
            }
            else
            {
                sLast = "";
            }

            sOldSelect += ',' + sField + " as " + _SYS_ORDER_FIELD_PRE + "_" + i;
        }

        return sOldSelect;
    }

    public String getOrder(boolean bAddField, boolean bReverseAscDesc)
    {
        String sOrder = "";
        String sField = "";
        boolean bAsc = true;

        // With neither option set, the stored clause is returned as it was given rather than
        // rebuilt.
        if (!bAddField && !bReverseAscDesc)
        {
            return sOrderBy;
        }

        for (int i = 0; orderExpressions != null && i < orderExpressions.length; i++)
        {
            String sExp = orderExpressions[i].trim();

            // An expression without asc or desc counts as ascending. With both flags, "a desc,
            // max(b,c)" becomes "sys_o_0 asc,sys_o_1 desc".
            if (sExp.toLowerCase().endsWith(" desc") || sExp.toLowerCase().endsWith(" asc"))
            {
                sField = sExp.substring(0, sExp.lastIndexOf(" "));
                bAsc = !sExp.toLowerCase().endsWith(" desc");
            }
            else
            {
                sField = sExp;
                bAsc = true;
            }

            if (bReverseAscDesc)
            {
                bAsc = !bAsc;
            }

            sOrder += (i == 0 ? "" : ",") + (bAddField ? (_SYS_ORDER_FIELD_PRE + "_" + i) : sField) + (bAsc ? " asc" : " desc");
        }

        return sOrder;
    }
}
