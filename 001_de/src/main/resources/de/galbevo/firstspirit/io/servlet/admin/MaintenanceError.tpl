<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Maintenance error</title></head>
<body>
<h1>Maintenance error</h1>
<p>The request could not be carried out:</p>
<pre>$CMS_VALUE(stringUtil.normalize(stackTrace))$</pre>
<p><a href="do.MaintenanceModeServlet">Back</a></p>
</body>
</html>
