<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Application tabs</title></head>
<body>
<h1>Application tabs</h1>
<p>The slots cannot be freed yet. Please try again in $CMS_VALUE(timeoutMinutes)$ minutes.</p>
<p><a href="do.AppTabServlet">Back</a></p>
</body>
</html>
