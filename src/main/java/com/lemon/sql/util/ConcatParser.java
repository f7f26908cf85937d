/*
 * Splits an expression on each '+' outside single quotes and parentheses and returns the pieces in
 * order; the separating '+' is dropped, and an empty input gives an empty array.
 */
package com.lemon.sql.util;

import java.util.Vector;

/**
 * ConcatParser 拆分拼接表达式
 * <p>按引号和括号之外的"+"拆分出各个表达式.
 *
 */
public class ConcatParser
{
    public static String[] split(String sExpression)
    {
        Vector expressions = new Vector();
        boolean bString = false;
        int functionLevel = 0;
        char[] chars = sExpression.toCharArray();
        String sExp = "";

        for (int i = 0; i < chars.length; i++)
        {
            // Quote characters stay in the piece; they only toggle whether '+' and parentheses
            // count.
            if (chars[i] == '\'')
            {
                bString = !bString;
            }

            if (!bString && chars[i] == '(')
            {
                functionLevel++;
            }

            if (!bString && chars[i] == ')')
            {
                functionLevel--;
            }

            // The last character always closes the current piece, so "a+f(b+c)+'x+y'" yields a,
            // f(b+c) and 'x+y' with no trailing separator needed.
            if ((!bString && functionLevel == 0 && chars[i] == '+') || i == (chars.length - 1))
            {
                if (i == (chars.length - 1))
                {
                    sExp += chars[i];
                }

                expressions.add(sExp);

                sExp = "";

                continue;
            }

            sExp += chars[i];
        }

        String[] arrayOfExpressions = new String[expressions.size()];

        expressions.toArray(arrayOfExpressions);

        return arrayOfExpressions;
    }
}
