<%@ page contentType="text/html; charset=UTF-8" import="de.galbevo.common.xml.XmlUtilities, de.galbevo.firstspirit.io.servlet.WebAuthentication" %>
<%-- The web login of all web apps (WebAuthentication.requestAuthentication). The form goes to the
     start page, whose filter reads login.user, login.password and loginTargetId, logs in and sends
     the browser on to the login target; a failed login comes back here. --%>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<% final Object loginException = session.getAttribute(WebAuthentication.SESSION_ATTR_LOGIN_EXCEPTION);
   if (loginException != null || session.getAttribute(WebAuthentication.SESSION_ATTR_LOGIN_FAILED) != null) { %>
<p class="error">Login failed: <%= loginException != null ? XmlUtilities.normalizeText(((Exception) loginException).getMessage()) : "wrong user name or password." %></p>
<% } %>
<form method="post" action="index.jsp">
<% for (final String name : new String[]{WebAuthentication.LOGIN_TARGET_ID_PARAMETER, "locale"}) {
     final String value = request.getParameter(name);
     if (value != null) { %>
	<input type="hidden" name="<%= name %>" value="<%= XmlUtilities.normalizeAttribute(value) %>">
<% } } %>
	<p><label>User <input type="text" name="login.user"></label></p>
	<p><label>Password <input type="password" name="login.password"></label></p>
	<p><input type="submit" value="Login"></p>
</form>
</body>
</html>
