<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Servlet engine</title></head>
<body>
<h1>Servlet engine</h1>
<p>The servlet engine has been restarted.</p>
<p><a href="do.JettyControlServlet">Back</a></p>
</body>
</html>
