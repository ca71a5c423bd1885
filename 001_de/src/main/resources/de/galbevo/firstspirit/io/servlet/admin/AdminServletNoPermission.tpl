<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>No permission</title></head>
<body>
<h1>No permission</h1>
<p>You are not an administrator: you have no permission to view this page.</p>
</body>
</html>
