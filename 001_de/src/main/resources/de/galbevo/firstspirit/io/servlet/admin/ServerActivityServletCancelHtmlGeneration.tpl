<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Cancel generation</title></head>
<body>
<h1>Cancel generation</h1>
<p>The generation could not be cancelled:</p>
<pre>$CMS_VALUE(exception.toString().xmlEscape)$</pre>
</body>
</html>
