<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>JAAS configuration</title></head>
<body>
<h1>JAAS configuration</h1>
$CMS_IF(!stackTrace.isNull)$
<p>The configuration could not be read:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape)$</pre>
$CMS_ELSE$
<form method="post" action="do.JaasConfigurationServlet">
$CMS_VALUE(xsrfTokenField)$
<textarea name="jaasconf" rows="30" cols="100">$CMS_VALUE(configContent.xmlEscape, default:"")$</textarea><br>
<input type="submit" value="Save">
</form>
$CMS_END_IF$
</body>
</html>
