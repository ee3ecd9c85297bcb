<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.lv2000.rep2excel.core.JspHelper" %>
<% JspHelper.printHeader(out, request, 0); %>
<h3>Error</h3>
<p><%= JspHelper.escapeHtml((String) request.getAttribute("errorMessage")) %></p>
<% Throwable ex = (Throwable) request.getAttribute("errorException");
   if (ex != null) { %>
<p>More info: <%= JspHelper.escapeHtml(ex.toString()) %></p>
<% } %>
<% JspHelper.printFooter(out, request); %>
