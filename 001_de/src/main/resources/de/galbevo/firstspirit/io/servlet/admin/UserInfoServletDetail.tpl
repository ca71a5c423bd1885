<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>User $CMS_VALUE(user.getLoginName().xmlEscape, default:"")$</title></head>
<body>
<h1>User $CMS_VALUE(user.getLoginName().xmlEscape, default:"")$</h1>
<table border="1">
<tr><th>ID</th><td>$CMS_VALUE(user.getId())$</td></tr>
<tr><th>Name</th><td>$CMS_VALUE(user.getName().xmlEscape, default:"")$</td></tr>
<tr><th>Abbreviation</th><td>$CMS_VALUE(user.getAbbreviation().xmlEscape, default:"")$</td></tr>
<tr><th>E-mail</th><td>$CMS_VALUE(user.getEMail().xmlEscape, default:"")$</td></tr>
<tr><th>Phone</th><td>$CMS_VALUE(user.getPhoneNumber().xmlEscape, default:"")$</td></tr>
<tr><th>Server administrator</th><td>$CMS_VALUE(user.isServerAdmin())$</td></tr>
<tr><th>Active</th><td>$CMS_VALUE(user.isActive())$</td></tr>
<tr><th>Last login</th><td>$CMS_IF(userStatistic.getLastLogin() != null)$$CMS_VALUE(userStatistic.getLastLogin().format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td></tr>
</table>
<h2>Projects</h2>
<table border="1">
<tr><th>Project</th><th>Access</th><th>Administrator</th></tr>
$CMS_FOR(project, projects)$<tr><td>$CMS_VALUE(project.getName().xmlEscape)$</td><td>$CMS_IF(project.accessAllowed(user))$yes$CMS_ELSE$no$CMS_END_IF$</td><td>$CMS_IF(project.isAdmin(user))$yes$CMS_ELSE$no$CMS_END_IF$</td></tr>
$CMS_END_FOR$</table>
<p><a href="do.UserInfoServlet">All users</a></p>
</body>
</html>
