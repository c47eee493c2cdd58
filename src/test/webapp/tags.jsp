<%@ taglib prefix="cj" uri="http://cj.com/js" %>
<script>
<cj:clientId/>
</script>
<cj:resetId script="true">This body is never shown.</cj:resetId>
