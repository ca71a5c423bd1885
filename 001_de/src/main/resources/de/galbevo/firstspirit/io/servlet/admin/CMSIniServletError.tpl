<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server configuration (fs-server.conf)</title></head>
<body>
<h1>Server configuration (fs-server.conf)</h1>
<p>The configuration could not be saved:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape)$</pre>
<p><a href="do.CMSIniServlet">Back</a></p>
</body>
</html>
