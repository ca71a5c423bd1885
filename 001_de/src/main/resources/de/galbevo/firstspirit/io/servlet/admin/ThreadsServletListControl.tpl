<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Threads</title></head>
<body>
<h1>Threads</h1>
<p><a href="do.ThreadsServlet">List of threads</a></p>
<form method="post" action="do.ThreadsServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="use" value="dump">
Dumps: <input name="count" size="3" value="1"> Interval (seconds): <input name="interval" size="3" value="0">
<input type="submit" value="Thread dump">
</form>
</body>
</html>
