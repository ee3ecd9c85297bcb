<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.lv2000.rep2excel.core.JspHelper" %>
<% JspHelper.printHeader(out, request, 0); %>
<h3>Saved</h3>
<p>The output is saved to <b><%= JspHelper.escapeHtml((String) request.getAttribute("outputfile")) %></b>.</p>
<% if (Boolean.TRUE.equals(request.getAttribute("autoclosewin"))) { %>
<script>window.close();</script>
<% } %>
<% JspHelper.printFooter(out, request); %>
