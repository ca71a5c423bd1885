<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Servlet engine</title></head>
<body>
<h1>Servlet engine</h1>
<form method="post" action="do.JettyControlServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="use" value="restartJetty">
<input type="submit" value="Restart the servlet engine">
</form>
<h2>Running web applications</h2>
<table border="1">
<tr><th>Context</th><th></th></tr>
$CMS_FOR(name, names)$<tr><td>$CMS_VALUE(name)$</td><td><form method="post" action="do.JettyControlServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="restartContext"><input type="hidden" name="name" value="$CMS_VALUE(name.xmlEscape)$"><input type="submit" value="Restart"></form></td></tr>
$CMS_END_FOR$</table>
<h2>Failed web applications</h2>
<table border="1">
<tr><th>Context</th><th></th></tr>
$CMS_FOR(name, namesFailed)$<tr><td>$CMS_VALUE(name)$</td><td><form method="post" action="do.JettyControlServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="restartContext"><input type="hidden" name="name" value="$CMS_VALUE(name.xmlEscape)$"><input type="submit" value="Restart"></form></td></tr>
$CMS_END_FOR$</table>
</body>
</html>
