<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<p>The action failed:</p>
<pre>$CMS_VALUE(stackTrace.xmlEscape, default:"")$</pre>
</body>
</html>
