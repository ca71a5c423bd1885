<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Session ended</title></head>
<body>
<h1>Session ended</h1>
<p>The session of user $CMS_VALUE(userName.xmlEscape, default:"")$ has been logged out.</p>
<p><a href="do.SessionInfoServlet">Back to the sessions</a></p>
</body>
</html>
