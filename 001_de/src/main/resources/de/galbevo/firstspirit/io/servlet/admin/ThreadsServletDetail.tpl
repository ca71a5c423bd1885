<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread $CMS_VALUE(threadInfo.getThreadId())$</title></head>
<body>
<h1>Thread $CMS_VALUE(threadInfo.getThreadId())$: $CMS_VALUE(threadInfo.getThreadName().xmlEscape, default:"")$</h1>
<table border="1">
<tr><th>State</th><td>$CMS_VALUE(threadInfo.getThreadState(), default:"")$</td></tr>
<tr><th>Blocked</th><td>$CMS_VALUE(threadInfo.getBlockedCount())$ times, $CMS_VALUE(threadInfo.getBlockedTime())$ ms</td></tr>
<tr><th>Waited</th><td>$CMS_VALUE(threadInfo.getWaitedCount())$ times, $CMS_VALUE(threadInfo.getWaitedTime())$ ms</td></tr>
<tr><th>Lock</th><td>$CMS_VALUE(threadInfo.getLockName().xmlEscape, default:"")$</td></tr>
<tr><th>Lock owner</th><td>$CMS_IF(threadInfo.getLockOwnerName() != null)$$CMS_VALUE(threadInfo.getLockOwnerName().xmlEscape)$ ($CMS_VALUE(threadInfo.getLockOwnerId())$)$CMS_END_IF$</td></tr>
<tr><th>In native code</th><td>$CMS_VALUE(threadInfo.isInNative())$</td></tr>
<tr><th>Suspended</th><td>$CMS_VALUE(threadInfo.isSuspended())$</td></tr>
</table>
<p><a href="do.ThreadsServlet?use=listcontrol">Threads</a></p>
</body>
</html>
