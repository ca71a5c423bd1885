<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Schedule $CMS_VALUE(stringUtil.normalize(scheduleEntry.name))$</title></head>
<body>
<h1>Schedule $CMS_VALUE(stringUtil.normalize(scheduleEntry.name))$</h1>
$CMS_SET(type, scheduleEntry.executionSchedule.typeString)$
<table border="1">
<tr><th>ID</th><td>$CMS_VALUE(scheduleEntry.id)$</td></tr>
<tr><th>Name</th><td>$CMS_VALUE(stringUtil.normalize(scheduleEntry.name))$</td></tr>
<tr><th>Description</th><td>$CMS_VALUE(stringUtil.normalize(scheduleEntry.description))$</td></tr>
<tr><th>Project</th><td>$CMS_IF(scheduleEntry.project.isNull)$-$CMS_ELSE$$CMS_VALUE(stringUtil.normalize(scheduleEntry.project.name))$ (ID: $CMS_VALUE(scheduleEntry.project.id)$)$CMS_END_IF$</td></tr>
<tr><th>Active</th><td>$CMS_VALUE(scheduleEntry.active)$</td></tr>
<tr><th>Type</th><td>$CMS_VALUE(type.substring(type.lastIndexOf(".") + 1))$</td></tr>
<tr><th>Next execution</th><td>$CMS_VALUE(scheduleEntry.executionSchedule.nextExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Last execution</th><td>$CMS_VALUE(scheduleEntry.statistic.lastExecutionTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td></tr>
<tr><th>Last duration</th><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(scheduleEntry.statistic.lastDuration))$</td></tr>
<tr><th>Average duration</th><td>$CMS_VALUE(stringUtil.getHumanReadableDuration(scheduleEntry.statistic.averageDuration))$</td></tr>
<tr><th>Executions</th><td>$CMS_VALUE(scheduleEntry.statistic.executionCount)$</td></tr>
</table>
<h2>Tasks</h2>
<table border="1">
<tr><th>Name</th><th>Type</th><th>Description</th><th>Active</th></tr>
$CMS_FOR(task, scheduleEntry.tasks)$
<tr><td>$CMS_VALUE(stringUtil.normalize(task.name))$</td><td>$CMS_IF(!task.getType().isNull)$$CMS_VALUE(bundle.getStringOrBase(task.getType()))$$CMS_END_IF$</td><td>$CMS_VALUE(stringUtil.normalize(task.description))$</td><td>$CMS_VALUE(task.active)$</td></tr>
$CMS_END_FOR$
</table>
<h2>History</h2>
<table border="1">
<tr><th>ID</th><th>Start</th><th>End</th><th>State</th><th>User</th><th>Warnings</th><th>Errors</th></tr>
$CMS_FOR(control, scheduleHistory)$
$CMS_SET(warnings, 0)$$CMS_SET(errors, 0)$
$CMS_FOR(result, control.state.taskResults)$$CMS_SET(warnings, warnings + result.warningCount)$$CMS_SET(errors, errors + result.errorCount + result.fatalErrorCount)$$CMS_END_FOR$
<tr><td>$CMS_VALUE(control.id)$</td><td>$CMS_VALUE(control.startTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(control.finishTime.format("yyyy-MM-dd HH:mm:ss"), default:"-")$</td><td>$CMS_VALUE(control.state.state, default:"-")$</td><td>$CMS_VALUE(stringUtil.normalize(control.user.loginName))$</td><td>$CMS_VALUE(warnings)$</td><td>$CMS_VALUE(errors)$</td></tr>
$CMS_END_FOR$
</table>
</body>
</html>
