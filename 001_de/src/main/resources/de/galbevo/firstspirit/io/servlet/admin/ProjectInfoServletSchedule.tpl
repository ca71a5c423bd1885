<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Schedules of $CMS_VALUE(stringUtil.normalize(project.name))$</title></head>
<body>
<h1>Schedules of $CMS_VALUE(stringUtil.normalize(project.name))$</h1>
<table border="1">
<tr><th>ID</th><th>Name</th><th>Description</th><th>Active</th><th>Type</th><th>Next execution</th><th>Executions</th><th>Average duration</th></tr>
$CMS_FOR(entry, scheduleEntries)$
$CMS_SET(type, entry.executionSchedule.typeString)$
<tr><td>$CMS_VALUE(entry.id)$</td><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_VALUE(stringUtil.normalize(entry.description))$</td><td>$CMS_VALUE(entry.active)$</td><td>$CMS_VALUE(type.substring(type.lastIndexOf(".") + 1))$</td><td>$CMS_VALUE(entry.executionSchedule.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(entry.statistic.executionCount)$</td><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(entry.statistic.averageDuration))$</td></tr>
$CMS_END_FOR$
</table>
<h2>Executions of the last $CMS_VALUE(hours)$ hours (since $CMS_VALUE(from.format("yyyy-MM-dd HH:mm:ss"))$)</h2>
<table border="1">
<tr><th>Name</th><th>Last execution</th><th>End</th><th>Duration</th></tr>
$CMS_FOR(entry, lastExecutionScheduleEntries)$
$CMS_IF(!entry.statistic.lastExecutionTime.isNull && entry.statistic.lastExecutionTime.after(from))$
<tr><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_VALUE(entry.statistic.lastExecutionTime.format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_VALUE(entry.statistic.lastExecutionEndTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(entry.statistic.lastDuration))$</td></tr>
$CMS_END_IF$
$CMS_END_FOR$
</table>
<p><a href="do.ProjectInfoServlet?use=detail&amp;id=$CMS_VALUE(project.id)$">Project</a> | <a href="do.ProjectInfoServlet">Projects</a></p>
</body>
</html>
