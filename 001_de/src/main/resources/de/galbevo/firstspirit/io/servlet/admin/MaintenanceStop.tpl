<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Maintenance</title></head>
<body>
<h1>Maintenance</h1>
<p>The maintenance has been stopped.</p>
<p><a href="do.MaintenanceModeServlet">Back</a></p>
</body>
</html>
