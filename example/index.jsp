<%@ taglib prefix="cj" uri="http://cj.com/js" %>
<html>
<body>
<cj:clientId script="true">This body is never shown.</cj:clientId>
<script type="text/javascript">
<cj:resetId cond="${param.reset == 'yes'}"/>
document.write('Client id: ' + getClientId());
</script>
</body>
</html>
