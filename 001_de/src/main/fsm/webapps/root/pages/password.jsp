<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Change of the user's own password: PasswordChangeServlet checks the old one, sets the new one and
     returns to the start page, or comes back here with error=wrongPassword. --%>
<!DOCTYPE html>
<html>
<head><title>Change password</title></head>
<body>
<h1>Change password</h1>
<% if ("wrongPassword".equals(request.getParameter("error"))) { %>
<p class="error">The old password is wrong, or the new one is empty.</p>
<% } %>
<form method="post" action="do.PasswordChangeServlet">
	<p><label>Old password <input type="password" name="passwordOld"></label></p>
	<p><label>New password <input type="password" name="passwordNew"></label></p>
	<p><input type="submit" value="Change"></p>
</form>
<p><a href="index.jsp">Back</a></p>
</body>
</html>
