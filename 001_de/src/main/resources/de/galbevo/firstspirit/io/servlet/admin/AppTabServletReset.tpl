<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Application tabs</title></head>
<body>
<h1>Application tabs</h1>
<p>All application tab slots have been freed.</p>
<p><a href="do.AppTabServlet">Back</a></p>
</body>
</html>
