<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import ID map</title></head>
<body>
<h1>Import ID map</h1>
<table border="1">
<tr><th>Old ID</th><th>New ID</th></tr>
$CMS_FOR(oldId, oldIdList)$
<tr><td>$CMS_VALUE(stringUtil.normalize(oldId))$</td><td>$CMS_VALUE(stringUtil.normalize(idMap.get(oldId)))$</td></tr>
$CMS_END_FOR$
</table>
<p><a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
