<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Project $CMS_VALUE(stringUtil.normalize(project.name))$</title></head>
<body>
<h1>Project $CMS_VALUE(stringUtil.normalize(project.name))$</h1>
<table border="1">
<tr><th>ID</th><td>$CMS_VALUE(project.id)$</td></tr>
<tr><th>Name</th><td>$CMS_VALUE(stringUtil.normalize(project.name))$</td></tr>
<tr><th>Description</th><td>$CMS_VALUE(stringUtil.normalize(project.description))$</td></tr>
<tr><th>Active</th><td>$CMS_VALUE(project.active)$</td></tr>
<tr><th>Database layers</th><td>$CMS_FOR(layer, project.layers)$$CMS_VALUE(stringUtil.normalize(layer))$<br>$CMS_END_FOR$</td></tr>
<tr><th>Running schedules</th><td>$CMS_VALUE(stringUtil.normalize(idToStatus.get(project.id)))$</td></tr>
<tr><th>Created</th><td>$CMS_VALUE(projectStatistic.created.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Last modified</th><td>$CMS_VALUE(projectStatistic.lastModified.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Last accessed</th><td>$CMS_VALUE(projectStatistic.lastAccessed.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Last released</th><td>$CMS_VALUE(projectStatistic.lastReleased.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Statistic since</th><td>$CMS_VALUE(projectStatistic.statisticStartTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Max. sessions</th><td>$CMS_VALUE(projectStatistic.maxSessions)$</td></tr>
<tr><th>Disk usage</th><td>$CMS_VALUE(stringUtil.getHumanReadableSize(projectStatistic.HDDBytes))$</td></tr>
<tr><th>Last users</th><td>$CMS_FOR(user, lastUsersList)$$CMS_IF(user.loginName.isNull)$$CMS_VALUE(user)$$CMS_ELSE$$CMS_VALUE(stringUtil.normalize(user.loginName))$$CMS_END_IF$<br>$CMS_END_FOR$</td></tr>
</table>
<p><a href="do.ProjectInfoServlet?use=schedule&amp;id=$CMS_VALUE(project.id)$">Schedules</a>
$CMS_IF(hasImportLog)$| <a href="do.ProjectInfoServlet?use=log&amp;id=$CMS_VALUE(project.id)$">Import log</a>$CMS_END_IF$
| <a href="do.ProjectInfoServlet?use=idmap&amp;id=$CMS_VALUE(project.id)$">Import ID map</a>
| <a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
