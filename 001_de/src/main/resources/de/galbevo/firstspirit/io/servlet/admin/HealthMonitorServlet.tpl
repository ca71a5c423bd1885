<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Health monitor</title></head>
<body>
<h1>Health monitor</h1>
<ul>
<li><a href="do.HealthMonitorServlet?json">Server report (JSON)</a></li>
<li><a href="do.HealthMonitorServlet?json&amp;check=true">Check for updates now (JSON)</a></li>
<li><a href="do.HealthMonitorServlet?json&amp;download">Download the report</a></li>
<li><a href="do.HealthMonitorServlet?auto=true$CMS_VALUE(xsrfTokenParam.xmlEscape)$">Check for updates automatically</a></li>
<li><a href="do.HealthMonitorServlet?auto=false$CMS_VALUE(xsrfTokenParam.xmlEscape)$">Do not check for updates automatically</a></li>
</ul>
</body>
</html>
