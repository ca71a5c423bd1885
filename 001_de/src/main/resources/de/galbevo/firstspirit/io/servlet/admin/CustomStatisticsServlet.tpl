<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Custom statistics</title></head>
<body>
<h1>Custom statistics</h1>
$CMS_IF(mbeanNames.isEmpty)$
<p>No MBean properties are logged.</p>
$CMS_ELSE$
<table border="1">
<tr><th>MBean property</th><th>Last 24 hours</th></tr>
$CMS_FOR(name, mbeanNames)$<tr><td>$CMS_VALUE(name.xmlEscape)$</td><td><img src="do.ShowStatisticServlet?data=mbean&amp;time=day&amp;beanName=$CMS_VALUE(name.urlEncode)$" alt="$CMS_VALUE(name.xmlEscape)$"></td></tr>
$CMS_END_FOR$</table>
$CMS_END_IF$
</body>
</html>
