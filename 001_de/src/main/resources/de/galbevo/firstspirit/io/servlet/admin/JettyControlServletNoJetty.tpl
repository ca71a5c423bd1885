<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Servlet engine</title></head>
<body>
<h1>Servlet engine</h1>
<p>The server does not run its internal servlet engine.</p>
</body>
</html>
