<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Web application configuration</title></head>
<body>
<h1>Web application configuration</h1>
$CMS_IF(resultMessage != null && resultMessage)$<p>The configuration has been saved.</p>
$CMS_END_IF$<form method="post" action="do.WebappConfigurationServlet">
$CMS_VALUE(xsrfTokenField)$
<textarea name="webappXML" rows="30" cols="100">$CMS_VALUE(webappXML.xmlEscape, default:"")$</textarea><br>
$CMS_IF(isServerAdmin)$<input type="submit" value="Save">
$CMS_END_IF$</form>
</body>
</html>
