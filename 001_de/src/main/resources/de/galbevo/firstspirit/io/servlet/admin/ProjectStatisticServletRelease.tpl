<h2>Project schedules</h2>
<table border="1">
<tr><th><a href="do.ProjectStatisticServlet?mode=release&amp;order=name">Project</a></th><th>Schedule</th><th>Last execution</th><th>Last duration</th><th>Executions</th></tr>
$CMS_FOR(project, projects)$
$CMS_FOR(entry, projectSchedules[#for.index])$
<tr><td>$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(project)))$</td><td><a href="do.ProjectStatisticServlet?mode=release&amp;taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_VALUE(entry.statistic.lastExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(entry.statistic.lastDuration))$</td><td>$CMS_VALUE(entry.statistic.executionCount)$</td></tr>
$CMS_END_FOR$
$CMS_END_FOR$
</table>
