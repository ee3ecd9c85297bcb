<%@ page trimDirectiveWhitespaces="true" import="java.io.InputStream,com.lv2000.rep2excel.core.JspHelper" %><%
    InputStream in = (InputStream) request.getAttribute("InputStream");
    JspHelper.download(response, (String) request.getAttribute("file-name-prefix"), ".zip", "application/zip");
    try {
        in.transferTo(response.getOutputStream());
    } finally {
        in.close();
    }
%>
