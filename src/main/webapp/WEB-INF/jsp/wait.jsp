<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ page import="com.lv2000.rep2excel.core.JspHelper,com.lv2000.rep2excel.core.ReportRequestKeys,java.net.URLEncoder" %><%
    String ticket = (String) request.getAttribute(ReportRequestKeys.ParamKeys.TICKET);
    String fetchUrl = request.getContextPath() + "/fetchoutput.do?" + ReportRequestKeys.ParamKeys.TICKET + "=" + URLEncoder.encode(ticket, "UTF-8");
    JspHelper.printHeader(out, request, 0);
%>
<h3>Your report is being converted</h3>
<p>The conversion runs in background under the ticket <b><%= JspHelper.escapeHtml(ticket) %></b>.
This page fetches the output once it is ready.</p>
<p><a id="fetch" href="<%= JspHelper.escapeHtml(fetchUrl) %>">Get the output now</a></p>
<script>
setTimeout(function() { window.location.href = document.getElementById("fetch").href; }, 5000);
</script>
<% JspHelper.printFooter(out, request); %>
