<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Session not ended</title></head>
<body>
<h1>Session not ended</h1>
<p>The session$CMS_IF(exception != null)$ of user $CMS_VALUE(exception.xmlEscape)$$CMS_END_IF$ could not be logged out.</p>
<p><a href="do.SessionInfoServlet">Back to the sessions</a></p>
</body>
</html>
