<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Maintenance</title></head>
<body>
<h1>Maintenance</h1>
<h2>Maintenances</h2>
<table border="1">
<tr><th>ID</th><th>Schedule</th><th>State</th><th>Projects</th><th>Next step</th><th>Period</th><th></th></tr>
$CMS_FOR(info, maintenanceInfos)$
<tr><td>$CMS_VALUE(info.id)$</td><td>$CMS_VALUE(info.schedule)$</td><td>$CMS_VALUE(info.state)$</td><td>$CMS_VALUE(info.projects)$</td><td>$CMS_VALUE(info.nextStep)$</td><td>$CMS_VALUE(info.period)$</td>
<td><form method="post" action="do.MaintenanceModeServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="stopMaintenance"><input type="hidden" name="maintenanceId" value="$CMS_VALUE(info.id)$"><input type="submit" value="Stop"></form></td></tr>
$CMS_END_FOR$
</table>
<h2>Planned maintenances</h2>
<table border="1">
<tr><th>Schedule</th><th>Projects</th><th>Next step</th><th>Period</th></tr>
$CMS_FOR(info, scheduleInfos)$
<tr><td>$CMS_VALUE(info.schedule)$</td><td>$CMS_VALUE(info.projects)$</td><td>$CMS_VALUE(info.nextStep)$</td><td>$CMS_VALUE(info.period)$</td></tr>
$CMS_END_FOR$
</table>
<h2>Maintenance schedules</h2>
<table border="1">
<tr><th>ID</th><th>Name</th><th>Active</th><th>Next execution</th><th></th></tr>
$CMS_FOR(entry, maintenanceEntries)$
<tr><td>$CMS_VALUE(entry.id)$</td><td>$CMS_VALUE(stringUtil.normalize(entry.name))$</td><td>$CMS_VALUE(entry.active)$</td><td>$CMS_VALUE(entry.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td>
<td><form method="post" action="do.MaintenanceModeServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="use" value="startSchedule"><input type="hidden" name="scheduleId" value="$CMS_VALUE(entry.id)$"><input type="submit" value="Start"></form></td></tr>
$CMS_END_FOR$
</table>
</body>
</html>
