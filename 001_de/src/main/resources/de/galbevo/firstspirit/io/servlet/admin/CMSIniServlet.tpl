<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server configuration (fs-server.conf)</title></head>
<body>
<h1>Server configuration (fs-server.conf)</h1>
$CMS_IF(!stackTrace.isNull)$
<p>The configuration could not be read:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape)$</pre>
$CMS_ELSE$
<form method="post" action="do.CMSIniServlet">
$CMS_VALUE(xsrfTokenField)$
<textarea name="cmsini" rows="30" cols="100">$CMS_VALUE(configContent.xmlEscape, default:"")$</textarea><br>
<label><input type="checkbox" name="restart" value="1"> Restart the server after saving</label><br>
<input type="submit" value="Save">
</form>
$CMS_END_IF$
</body>
</html>
