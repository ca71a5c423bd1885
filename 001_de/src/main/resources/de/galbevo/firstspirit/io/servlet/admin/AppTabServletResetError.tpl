<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Application tabs</title></head>
<body>
<h1>Application tabs</h1>
<p>Freeing the slots failed:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape)$</pre>
<p><a href="do.AppTabServlet">Back</a></p>
</body>
</html>
