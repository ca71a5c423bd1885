<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<p>The server is being updated and will restart. This can take some minutes.</p>
<p><a href="do.ServerUpdateServlet">Server update</a></p>
</body>
</html>
