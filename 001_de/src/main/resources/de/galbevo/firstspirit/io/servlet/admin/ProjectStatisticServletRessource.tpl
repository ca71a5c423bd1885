<h2>Project resources</h2>
<table border="1">
<tr><th><a href="do.ProjectStatisticServlet?mode=ressource&amp;order=name">Project</a></th><th><a href="do.ProjectStatisticServlet?mode=ressource&amp;order=usedmemory">Disk usage</a></th><th><a href="do.ProjectStatisticServlet?mode=ressource&amp;order=maxmemory">Disk quota</a></th><th><a href="do.ProjectStatisticServlet?mode=ressource&amp;order=maxsessions">Max. sessions</a></th></tr>
$CMS_FOR(project, projects)$
$CMS_SET(statistic, projectStatistics[#for.index])$
<tr><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</td><td>$CMS_VALUE(statistic.HDDBytesFormatted)$</td><td>$CMS_IF(project.quotaHDD > 0)$$CMS_VALUE(project.quotaHDD)$ MB$CMS_ELSE$-$CMS_END_IF$</td><td>$CMS_VALUE(statistic.maxSessions)$</td></tr>
$CMS_END_FOR$
</table>
