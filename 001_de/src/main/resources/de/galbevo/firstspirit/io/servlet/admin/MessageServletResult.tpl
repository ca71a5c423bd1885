<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Send message</title></head>
<body>
<h1>Send message</h1>
$CMS_IF(exception.isNull)$
<p>The message has been sent.</p>
$CMS_ELSE$
<p>The message could not be sent:</p>
<pre>$CMS_VALUE(stringUtil.normalize(exception.toString()))$</pre>
$CMS_END_IF$
<p><a href="do.MessageServlet">Back</a></p>
</body>
</html>
