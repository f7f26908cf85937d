/*
 * Supplies a ConnectionConfig chosen for the current HTTP request and response.
 */
package com.lemon.sql;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebConnectionConfigProvider
{
    public ConnectionConfig getConfigObject(HttpServletRequest request,HttpServletResponse response);
}
