<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Import log</title></head>
<body>
<h1>Import log</h1>
$CMS_IF(importLog.isEmpty)$
<p>No import log.</p>
$CMS_ELSE$
<table border="1">
<tr><th>Time</th><th>Message</th></tr>
$CMS_FOR(entry, importLog)$
<tr><td>$CMS_VALUE(entry.entryDate.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(stringUtil.normalize(entry.entryMessage))$</td></tr>
$CMS_END_FOR$
</table>
$CMS_END_IF$
<p><a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
