<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Project error</title></head>
<body>
<h1>Project error</h1>
<p>The project data could not be read:</p>
<pre>$CMS_VALUE(stringUtil.normalize(stackTrace))$</pre>
<p><a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
