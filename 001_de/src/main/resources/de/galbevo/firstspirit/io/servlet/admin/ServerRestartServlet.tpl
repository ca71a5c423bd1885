<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server restart</title></head>
<body>
<h1>Server restart</h1>
$CMS_IF(serverRestarting)$
<p>The server is restarting.</p>
$CMS_ELSE$
<form method="post" action="do.ServerRestartServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="action" value="restart">
<input type="submit" value="Restart the server">
</form>
$CMS_END_IF$
</body>
</html>
