<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<p>An update is already running.</p>
</body>
</html>
