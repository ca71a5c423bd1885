<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server load</title></head>
<body>
<h1>Server load</h1>
<table border="1">
<tr><th>Active projects</th><td>$CMS_VALUE(loadInfo.activeProjects)$</td></tr>
<tr><th>Active users</th><td>$CMS_VALUE(loadInfo.activeUsers)$</td></tr>
<tr><th>Active sessions</th><td>$CMS_VALUE(loadInfo.activeSessions)$</td></tr>
<tr><th>Preview calculations</th><td>$CMS_VALUE(loadInfo.preview)$</td></tr>
<tr><th>Generating projects</th><td>$CMS_VALUE(loadInfo.generatingProjects)$</td></tr>
<tr><th>Running schedules</th><td>$CMS_VALUE(loadInfo.runningScheduleEntries)$</td></tr>
<tr><th>CPU load</th><td>$CMS_VALUE(loadInfo.cpu)$%</td></tr>
<tr><th>Running threads</th><td>$CMS_VALUE(loadInfo.runningThreads)$</td></tr>
<tr><th>Free disk space</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(loadInfo.freeHDSpace))$</td></tr>
<tr><th>Memory load</th><td>$CMS_VALUE(systemInfo.memoryLoad)$%</td></tr>
<tr><th>Memory free</th><td>$CMS_VALUE(systemInfo.memoryFreeFormatted)$</td></tr>
<tr><th>Memory used</th><td>$CMS_VALUE(systemInfo.memoryTotalFormatted)$</td></tr>
<tr><th>Memory maximum</th><td>$CMS_VALUE(systemInfo.memoryMaxFormatted)$</td></tr>
</table>
</body>
</html>
