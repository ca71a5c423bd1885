<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Services</title></head>
<body>
<h1>Services</h1>
$CMS_IF(!ServicesNames.isNull)$
<table border="1">
<tr><th>Service</th><th>Description</th><th>Module</th><th>Running</th><th>Autostart</th><th>System service</th><th></th></tr>
$CMS_FOR(name, ServicesNames)$
$CMS_SET(i, #for.index)$
<tr><td>$CMS_VALUE(stringUtil.normalize(name))$</td><td>$CMS_VALUE(stringUtil.normalize(ServicesComments[i]))$</td><td>$CMS_VALUE(stringUtil.normalize(ServicesTypes[i]))$</td><td>$CMS_VALUE(ServicesRunning[i])$</td><td>$CMS_VALUE(ServicesAutostart[i])$</td><td>$CMS_VALUE(ServicesSystem[i])$</td>
<td><form method="post" action="do.PluginManagerServlet">$CMS_VALUE(xsrfTokenField)$<input type="hidden" name="service" value="$CMS_VALUE(stringUtil.normalize(name))$">
$CMS_IF(ServicesRunning[i])$<button name="action" value="stop">Stop</button> <button name="action" value="restart">Restart</button>$CMS_ELSE$<button name="action" value="start">Start</button>$CMS_END_IF$
$CMS_IF(ServicesAutostart[i])$<button name="action" value="autoOff">Autostart off</button>$CMS_ELSE$<button name="action" value="autoOn">Autostart on</button>$CMS_END_IF$
</form>
<a href="do.PluginManagerServlet?service=$CMS_VALUE(name.urlEncode("UTF-8"))$&amp;action=config">Configuration</a></td></tr>
$CMS_END_FOR$
</table>
$CMS_ELSE$
$CMS_SET(service, requestParameter.service)$
<h2>Configuration of $CMS_VALUE(stringUtil.normalize(service))$: /$CMS_VALUE(stringUtil.normalize(ServiceConfigDir.path), default:"")$</h2>
$CMS_IF(!ServiceConfigEdit.isNull)$
<form method="post" action="do.PluginManagerServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="service" value="$CMS_VALUE(stringUtil.normalize(service))$">
<input type="hidden" name="action" value="config">
<input type="hidden" name="edit" value="$CMS_VALUE(stringUtil.normalize(ServiceConfigDir.path))$">
Encoding <input type="text" name="encoding" value="$CMS_VALUE(stringUtil.normalize(ServiceConfigEncoding))$"><br>
<textarea name="content" rows="30" cols="100">$CMS_VALUE(stringUtil.normalize(ServiceConfigEdit))$</textarea><br>
<input type="submit" value="Save">
</form>
$CMS_ELSE$
<table border="1">
<tr><th>Name</th><th>Size</th></tr>
$CMS_FOR(file, ServiceConfigDir.listFiles())$
<tr>$CMS_IF(file.directory)$<td><a href="do.PluginManagerServlet?service=$CMS_VALUE(service.urlEncode("UTF-8"))$&amp;action=config&amp;pos=$CMS_VALUE(file.path.urlEncode("UTF-8"))$">$CMS_VALUE(stringUtil.normalize(file.name))$/</a></td><td></td>$CMS_ELSE$<td><a href="do.PluginManagerServlet?service=$CMS_VALUE(service.urlEncode("UTF-8"))$&amp;action=config&amp;edit=$CMS_VALUE(file.path.urlEncode("UTF-8"))$">$CMS_VALUE(stringUtil.normalize(file.name))$</a></td><td>$CMS_VALUE(stringUtil.getHumanReadableSize(file.size))$</td>$CMS_END_IF$</tr>
$CMS_END_FOR$
</table>
<form method="post" action="do.PluginManagerServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="service" value="$CMS_VALUE(stringUtil.normalize(service))$">
<input type="hidden" name="action" value="config">
<input type="hidden" name="pos" value="$CMS_VALUE(stringUtil.normalize(ServiceConfigDir.path), default:"")$">
New folder <input type="text" name="createdir"> <input type="submit" value="Create">
</form>
<form method="post" action="do.PluginManagerServlet">
$CMS_VALUE(xsrfTokenField)$
<input type="hidden" name="service" value="$CMS_VALUE(stringUtil.normalize(service))$">
<input type="hidden" name="action" value="config">
<input type="hidden" name="pos" value="$CMS_VALUE(stringUtil.normalize(ServiceConfigDir.path), default:"")$">
New file <input type="text" name="createfile"> <input type="submit" value="Create">
</form>
$CMS_END_IF$
<p><a href="do.PluginManagerServlet?service=$CMS_VALUE(service.urlEncode("UTF-8"))$&amp;action=config">Configuration root</a> | <a href="do.PluginManagerServlet">Services</a></p>
$CMS_END_IF$
</body>
</html>
