<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Missing id</title></head>
<body>
<h1>Missing id</h1>
<p>The request names no project id (parameter "id").</p>
</body>
</html>
