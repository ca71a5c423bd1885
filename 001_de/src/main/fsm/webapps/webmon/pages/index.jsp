<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The web monitoring's start (ServerMonitorApplicationPlugin links here through jump): its first page. --%>
<% response.sendRedirect("do.InfoServlet"); %>
