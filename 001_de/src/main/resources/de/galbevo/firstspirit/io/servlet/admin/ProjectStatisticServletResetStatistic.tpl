<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Project statistics</title></head>
<body>
<h1>Project statistics</h1>
<table border="1">
<tr><th><a href="do.ProjectStatisticServlet?order=id">ID</a></th><th><a href="do.ProjectStatisticServlet?order=name">Project</a></th><th><a href="do.ProjectStatisticServlet?order=lastaccessed">Last accessed</a></th><th><a href="do.ProjectStatisticServlet?order=lastmodified">Last modified</a></th><th><a href="do.ProjectStatisticServlet?order=maxsessions">Max. sessions</a></th><th><a href="do.ProjectStatisticServlet?order=usedmemory">Disk usage</a></th><th></th></tr>
$CMS_FOR(project, projects)$
$CMS_SET(statistic, projectStatistics[#for.index])$
<tr><td>$CMS_VALUE(project.id)$</td><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</td><td>$CMS_VALUE(statistic.lastAccessed.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(statistic.lastModified.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(statistic.maxSessions)$</td><td>$CMS_VALUE(statistic.HDDBytesFormatted)$</td>
<td><form method="post" action="do.ProjectStatisticServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="reset"><input type="hidden" name="project" value="$CMS_VALUE(project.id)$"><input type="submit" value="Reset statistic"></form></td></tr>
$CMS_END_FOR$
</table>
</body>
</html>
