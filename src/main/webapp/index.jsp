<% response.sendRedirect("getexcel.do"); %>
