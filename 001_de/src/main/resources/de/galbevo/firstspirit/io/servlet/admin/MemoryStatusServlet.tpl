<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Memory status</title></head>
<body>
<h1>Memory status</h1>
<table border="1">
<tr><th>Used memory</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.usedMem))$</td></tr>
<tr><th>Allocated memory</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.allocMem))$</td></tr>
<tr><th>Free disk space</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.freeHD))$</td></tr>
<tr><th>Used disk space</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.usedHD))$</td></tr>
<tr><th>Export directory</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.exportDirSize))$</td></tr>
<tr><th>Backup directory</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.backupDirSize))$</td></tr>
</table>
<p><a href="do.MemoryStatusServlet?use=projectsTable">Projects</a></p>
</body>
</html>
