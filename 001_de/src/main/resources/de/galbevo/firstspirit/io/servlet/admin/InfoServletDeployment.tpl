<h2>Running schedules</h2>
<table border="1">
<tr><th>Id</th><th>Schedule</th><th>Project</th><th>User</th><th>Started</th><th>State</th><th></th></tr>
$CMS_FOR(control, runningSchedules)$<tr><td>$CMS_VALUE(control.id)$</td><td>$CMS_VALUE(control.scheduleEntry.name, default:"")$</td><td>$CMS_IF(!control.scheduleEntry.project.isNull)$$CMS_VALUE(control.scheduleEntry.project.name)$$CMS_END_IF$</td><td>$CMS_IF(!control.user.isNull)$$CMS_VALUE(control.user.loginName)$$CMS_END_IF$</td><td>$CMS_IF(!control.startTime.isNull)$$CMS_VALUE(control.startTime.format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td><td>$CMS_IF(!control.state.isNull)$$CMS_VALUE(control.state.state, default:"")$$CMS_END_IF$</td><td><form method="post" action="do.InfoServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="deployment"><input type="hidden" name="abort" value="$CMS_VALUE(control.id)$"><input type="submit" value="Abort"></form></td></tr>
$CMS_END_FOR$$CMS_IF(runningSchedules.isEmpty)$<tr><td colspan="7">No schedules are running.</td></tr>
$CMS_END_IF$</table>
<h2>Queued schedules</h2>
<table border="1">
<tr><th>Id</th><th>Schedule</th><th>Project</th><th>Type</th><th>Next run</th></tr>
$CMS_FOR(entry, runningInterval)$<tr><td>$CMS_VALUE(entry.id)$</td><td>$CMS_VALUE(entry.name, default:"")$</td><td>$CMS_IF(!entry.project.isNull)$$CMS_VALUE(entry.project.name)$$CMS_END_IF$</td><td>$CMS_SET(typeKey, entry.executionSchedule.typeString)$$CMS_VALUE(typeKey.substring(typeKey.lastIndexOf(".") + 1))$</td><td>$CMS_IF(!entry.executionSchedule.nextExecutionTime.isNull)$$CMS_VALUE(entry.executionSchedule.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td></tr>
$CMS_END_FOR$$CMS_IF(runningInterval.isEmpty)$<tr><td colspan="5">No schedules are queued.</td></tr>
$CMS_END_IF$</table>
