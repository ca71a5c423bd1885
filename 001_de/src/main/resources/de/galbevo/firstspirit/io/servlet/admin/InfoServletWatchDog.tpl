<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server status</title></head>
<body>
<h1>Server status</h1>
<p>$CMS_VALUE(serverStatus)$</p>
</body>
</html>
