<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<p>The update failed:</p>
<pre>$CMS_VALUE(stringUtil.normalize(stackTrace))$</pre>
<p><a href="do.ServerUpdateServlet">Back</a></p>
</body>
</html>
