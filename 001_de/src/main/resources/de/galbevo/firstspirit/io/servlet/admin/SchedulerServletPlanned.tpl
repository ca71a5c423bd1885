<h2>Planned schedules</h2>
<table border="1">
<tr><th><a href="do.SchedulerServlet?filter=planned&amp;order1=3">ID</a></th><th><a href="do.SchedulerServlet?filter=planned&amp;order1=4">Name</a></th><th><a href="do.SchedulerServlet?filter=planned&amp;order1=5">Project</a></th><th><a href="do.SchedulerServlet?filter=planned&amp;order1=1">Next execution</a></th></tr>
$CMS_FOR(entry, scheduleEntries)$
<tr><td>$CMS_VALUE(entry.id)$</td><td><a href="do.SchedulerServlet?taskId=$CMS_VALUE(entry.id)$">$CMS_VALUE(stringUtil.normalize(entry.name))$</a></td><td>$CMS_IF(!entry.project.isNull)$$CMS_VALUE(stringUtil.normalize(stringUtil.getProjectName(entry.project)))$$CMS_END_IF$</td><td>$CMS_VALUE(entry.executionSchedule.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
$CMS_END_FOR$
</table>
