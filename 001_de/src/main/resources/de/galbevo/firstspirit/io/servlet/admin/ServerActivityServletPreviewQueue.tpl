<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Preview queue</title></head>
<body>
<h1>Preview queue</h1>
<p>This server does not count preview calculations; there is no queue to show.</p>
</body>
</html>
