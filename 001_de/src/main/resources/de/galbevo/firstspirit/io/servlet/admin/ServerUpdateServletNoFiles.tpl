<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<p>No update file was uploaded.</p>
<p><a href="do.ServerUpdateServlet">Back</a></p>
</body>
</html>
