<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server directory</title></head>
<body>
<h1>Server directory: $CMS_IF(directoryHandle.getPath().isEmpty)$/$CMS_ELSE$$CMS_VALUE(directoryHandle.getPath().xmlEscape)$$CMS_END_IF$</h1>
<p><a href="do.SystemConfigurationServlet">System configuration</a>$CMS_IF(!directoryHandle.getPath().isEmpty)$ <a href="do.SystemConfigurationServlet?mode=explorer&amp;current=$CMS_VALUE(directoryHandle.getParent().getPath().urlEncode())$">Up</a>$CMS_END_IF$</p>
<table border="1">
<tr><th>Name</th><th>Size</th><th>Last modified</th></tr>
$CMS_FOR(file, orderedFiles)$<tr><td><a href="do.SystemConfigurationServlet?mode=explorer&amp;current=$CMS_VALUE(file.getPath().urlEncode())$">$CMS_VALUE(file.getName().xmlEscape)$$CMS_IF(file.isDirectory())$/$CMS_END_IF$</a></td><td>$CMS_IF(file.isFile())$$CMS_VALUE(stringUtil.getHumanReadableSize(file.getSize()))$$CMS_END_IF$</td><td>$CMS_VALUE(file.getLastModified().toDate().format("yyyy-MM-dd HH:mm:ss"))$</td></tr>
$CMS_END_FOR$$CMS_IF(orderedFiles.isEmpty)$<tr><td colspan="3">Empty directory.</td></tr>
$CMS_END_IF$</table>
</body>
</html>
