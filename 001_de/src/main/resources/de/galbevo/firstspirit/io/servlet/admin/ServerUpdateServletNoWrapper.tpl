<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<p>The server does not run in the service wrapper, so it cannot be updated here.</p>
</body>
</html>
