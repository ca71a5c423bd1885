<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Users</title></head>
<body>
<h1>Users</h1>
$CMS_SET(keep, "")$$CMS_IF(requestParameter.get("pattern") != null)$$CMS_SET(keep, keep + "&amp;pattern=" + requestParameter.get("pattern").urlEncode())$$CMS_END_IF$$CMS_SET(sorted, keep)$$CMS_IF(requestParameter.get("order") != null)$$CMS_SET(sorted, keep + "&amp;order=" + requestParameter.get("order").urlEncode())$$CMS_END_IF$<form method="get" action="do.UserInfoServlet">
Search: <input name="pattern" value="$CMS_VALUE(requestParameter.get("pattern").xmlEscape, default:"")$"> <input type="submit" value="Search">
</form>
<table border="1">
<tr><th><a href="do.UserInfoServlet?order=id$CMS_VALUE(keep)$">ID</a></th><th><a href="do.UserInfoServlet?order=login$CMS_VALUE(keep)$">Login</a></th><th><a href="do.UserInfoServlet?order=name$CMS_VALUE(keep)$">Name</a></th><th><a href="do.UserInfoServlet?order=abbreviation$CMS_VALUE(keep)$">Abbreviation</a></th><th><a href="do.UserInfoServlet?order=email$CMS_VALUE(keep)$">E-mail</a></th><th><a href="do.UserInfoServlet?order=lastlogin$CMS_VALUE(keep)$">Last login</a></th></tr>
$CMS_FOR(user, users)$$CMS_SET(statistic, userStatistics[#for.index])$<tr><td><a href="do.UserInfoServlet?id=$CMS_VALUE(user.getId())$">$CMS_VALUE(user.getId())$</a></td><td>$CMS_VALUE(user.getLoginName().xmlEscape, default:"")$</td><td>$CMS_VALUE(user.getName().xmlEscape, default:"")$</td><td>$CMS_VALUE(user.getAbbreviation().xmlEscape, default:"")$</td><td>$CMS_VALUE(user.getEMail().xmlEscape, default:"")$</td><td>$CMS_IF(statistic.getLastLogin() != null)$$CMS_VALUE(statistic.getLastLogin().format("yyyy-MM-dd HH:mm:ss"))$$CMS_END_IF$</td></tr>
$CMS_END_FOR$$CMS_IF(users.isEmpty)$<tr><td colspan="6">No users.</td></tr>
$CMS_END_IF$</table>
<p>$CMS_IF(prevSite.toString() != "false")$<a href="do.UserInfoServlet?site=$CMS_VALUE(prevSite)$$CMS_VALUE(sorted)$">previous</a> $CMS_END_IF$Page $CMS_VALUE(siteIndex)$$CMS_IF(nextSite.toString() != "false")$ <a href="do.UserInfoServlet?site=$CMS_VALUE(nextSite)$$CMS_VALUE(sorted)$">next</a>$CMS_END_IF$</p>
</body>
</html>
