<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server configuration (fs-server.conf)</title></head>
<body>
<h1>Server configuration (fs-server.conf)</h1>
<p>The configuration has been saved$CMS_IF(reloading)$ and reloaded$CMS_END_IF$.</p>
$CMS_IF(!restarting.isNull)$<p>The server is restarting.</p>$CMS_END_IF$
<pre>$CMS_VALUE(configContent.xmlEscape, default:"")$</pre>
<p><a href="do.CMSIniServlet">Back</a></p>
</body>
</html>
