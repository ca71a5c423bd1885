<h2>Schedules</h2>
<table border="1">
<tr><th><a href="do.SchedulerServlet?order1=3">ID</a></th><th><a href="do.SchedulerServlet?order1=4">Name</a></th><th><a href="do.SchedulerServlet?order1=5">Project</a></th><th><a href="do.SchedulerServlet?order1=6">Type</a></th><th><a href="do.SchedulerServlet?order1=7">Active</a></th><th><a href="do.SchedulerServlet?order1=1">Next execution</a></th><th><a href="do.SchedulerServlet?order1=2">Last execution</a></th><th><a href="do.SchedulerServlet?order1=8">Last duration</a></th></tr>
$CMS_FOR(entry, scheduleEntries)$
$CMS_SET(type, entry.executionSchedule.typeString)$
<tr><td>$CMS_VALUE(entry.id)$</td><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_IF(!entry.project.isNull)$$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(entry.project)))$$CMS_END_IF$</td><td>$CMS_VALUE(type.substring(type.lastIndexOf(".") + 1))$</td><td>$CMS_VALUE(entry.active)$</td><td>$CMS_VALUE(entry.executionSchedule.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(entry.statistic.lastExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(entry.statistic.lastDuration))$</td></tr>
$CMS_END_FOR$
</table>
<h2>Executions of the last $CMS_VALUE(hours)$ hours</h2>
<form method="get" action="do.SchedulerServlet">
Days <input type="text" name="days" size="3" value="$CMS_VALUE(hours / 24)$"> <input type="submit" value="Show">
</form>
<table border="1">
<tr><th>Name</th><th>Project</th><th>Last execution</th><th>End</th><th>Duration</th></tr>
$CMS_SET(since, #now.time - hours * 3600000)$
$CMS_FOR(entry, scheduleHistory)$
$CMS_IF(!entry.statistic.lastExecutionTime.isNull && entry.statistic.lastExecutionTime.time > since)$
<tr><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_IF(!entry.project.isNull)$$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(entry.project)))$$CMS_END_IF$</td><td>$CMS_VALUE(entry.statistic.lastExecutionTime.format("yyyy-MM-dd HH:mm:ss"))$</td><td>$CMS_VALUE(entry.statistic.lastExecutionEndTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(entry.statistic.lastDuration))$</td></tr>
$CMS_END_IF$
$CMS_END_FOR$
</table>
