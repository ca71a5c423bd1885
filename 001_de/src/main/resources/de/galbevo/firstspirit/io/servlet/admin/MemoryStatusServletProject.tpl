<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Project memory status</title></head>
<body>
<h1>Project memory status</h1>
<table border="1">
<tr><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=id">ID</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=name">Name</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=active">Active</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=usedmemory">Disk usage</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=maxsessions">Max. sessions</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=lastmodified">Last modified</a></th><th><a href="do.MemoryStatusServlet?use=projectsTable&amp;order=lastaccessed">Last accessed</a></th></tr>
$CMS_FOR(project, Projects)$
$CMS_SET(statistic, ProjectStatistics[#for.index])$
<tr><td>$CMS_VALUE(project.id)$</td><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</td><td>$CMS_VALUE(project.active)$</td><td>$CMS_VALUE(stringUtil.getHumanReadableSize(statistic.HDDBytes))$</td><td>$CMS_VALUE(statistic.maxSessions)$</td><td>$CMS_VALUE(statistic.lastModified.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(statistic.lastAccessed.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
$CMS_END_FOR$
</table>
<p><a href="do.MemoryStatusServlet">Memory status</a></p>
</body>
</html>
