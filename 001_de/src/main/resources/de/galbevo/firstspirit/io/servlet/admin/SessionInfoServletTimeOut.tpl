<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Session already ended</title></head>
<body>
<h1>Session already ended</h1>
<p>The session no longer exists: it has timed out or was logged out already.</p>
<p><a href="do.SessionInfoServlet">Back to the sessions</a></p>
</body>
</html>
