<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>JAAS configuration</title></head>
<body>
<h1>JAAS configuration</h1>
<p>The configuration could not be saved:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape)$</pre>
<p><a href="do.JaasConfigurationServlet">Back</a></p>
</body>
</html>
