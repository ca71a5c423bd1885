<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Server update</title></head>
<body>
<h1>Server update</h1>
<table border="1">
<tr><th>Server</th><td>$CMS_VALUE(stringUtil.normalize(serverName))$</td></tr>
<tr><th>Version</th><td>$CMS_VALUE(stringUtil.normalize(serverVersion))$</td></tr>
<tr><th>License type</th><td>$CMS_VALUE(stringUtil.normalize(licenseType))$</td></tr>
<tr><th>Modules</th><td>$CMS_FOR(module, modules)$$CMS_VALUE(stringUtil.normalize(module.name))$ $CMS_VALUE(stringUtil.normalize(module.version))$<br>$CMS_END_FOR$</td></tr>
</table>
$CMS_IF(pushEnabled)$
<h2>Upload update</h2>
<form method="post" action="do.ServerUpdateServlet?use=pushUpdate$CMS_VALUE(xsrfTokenParam)$" enctype="multipart/form-data">
<input type="hidden" name="use" value="pushUpdate">
$CMS_VALUE(xsrfTokenField)$
<table>
<tr><td>Server ($CMS_VALUE(stringUtil.normalize(serverJar))$)</td><td><input type="file" name="file" accept=".jar"></td></tr>
<tr><td>Module (.fsm)</td><td><input type="file" name="module1" accept=".fsm"></td></tr>
<tr><td>Module (.fsm)</td><td><input type="file" name="module2" accept=".fsm"></td></tr>
<tr><td>Module (.fsm)</td><td><input type="file" name="module3" accept=".fsm"></td></tr>
</table>
<input type="submit" value="Update">
</form>
$CMS_END_IF$
$CMS_IF(pullEnabled)$
<h2>Update from the update service</h2>
$CMS_IF(!updateServiceError.isNull)$
<p>The update service could not be reached: $CMS_VALUE(stringUtil.normalize(updateServiceError))$</p>
$CMS_ELSE$
<form method="post" action="do.ServerUpdateServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="use" value="pullUpdate">
<select name="build">
$CMS_FOR(build, builds)$<option value="$CMS_VALUE(build.toTransferString())$"$CMS_IF(#for.index == selectedIndex)$ selected$CMS_END_IF$>$CMS_VALUE(stringUtil.normalize(build.humanReadableVersionString))$</option>
$CMS_END_FOR$</select>
<label><input type="checkbox" name="updateModules" value="1"> Update modules</label>
<input type="submit" value="Update">
</form>
$CMS_END_IF$
$CMS_END_IF$
</body>
</html>
