<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>JAAS configuration</title></head>
<body>
<h1>JAAS configuration</h1>
<p>The configuration has been saved.</p>
<pre>$CMS_VALUE(configContent.xmlEscape)$</pre>
<p><a href="do.JaasConfigurationServlet">Back</a></p>
</body>
</html>
