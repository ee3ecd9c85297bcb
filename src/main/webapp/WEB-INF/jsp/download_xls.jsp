<%@ page trimDirectiveWhitespaces="true" import="java.io.InputStream,com.lv2000.rep2excel.core.JspHelper,com.lv2000.rep2excel.core.model.types.FileFormat" %><%
    InputStream in = (InputStream) request.getAttribute("InputStream");
    String prefix = (String) request.getAttribute("file-name-prefix");
    if (request.getAttribute("OutputFileFormat") == FileFormat.delimited) {
        JspHelper.download(response, prefix, ".txt", "text/plain");
    } else {
        JspHelper.download(response, prefix, ".xls", "application/vnd.ms-excel");
    }
    try {
        in.transferTo(response.getOutputStream());
    } finally {
        in.close();
    }
%>
