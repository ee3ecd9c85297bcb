<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ page import="com.lv2000.rep2excel.core.JspHelper,com.lv2000.rep2excel.core.ReportRequestKeys,java.net.URLEncoder" %><%
    String ticket = (String) request.getAttribute(ReportRequestKeys.ParamKeys.TICKET);
    String fetchUrl = request.getContextPath() + "/fetchoutput.do?" + ReportRequestKeys.ParamKeys.TICKET + "=" + URLEncoder.encode(ticket, "UTF-8");
%><html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<meta http-equiv="refresh" content="5;url=<%= JspHelper.escapeHtml(fetchUrl) %>">
<title>Rep2excel</title>
</head>
<body>
<h3>Your report is being converted</h3>
<p>The conversion runs in background under the ticket <b><%= JspHelper.escapeHtml(ticket) %></b>.
This page fetches the output once it is ready.</p>
<p><a href="<%= JspHelper.escapeHtml(fetchUrl) %>">Get the output now</a></p>
</body>
</html>
