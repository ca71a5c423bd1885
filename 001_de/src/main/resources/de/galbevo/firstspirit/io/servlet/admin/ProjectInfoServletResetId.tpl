<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Projects</title></head>
<body>
<h1>Projects</h1>
<p>The project stores have been reset.</p>
<p><a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
