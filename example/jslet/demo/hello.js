// A plain JavaScriptlet. By path: /jslet/demo/hello[/path_info]; through the JsletMapper "/api/*"
// of conf/motor.xml, which also gives it the init attribute "greeting".
function handleRequest(request, response) {
  var out = response.getBodyWriter();
  out.println("Hello from jslet " + request.getWebletFullPath()
    + ", path_info=" + request.getPathInfo()
    + ", greeting=" + self.getWebletConfig().getInitAttr("greeting")
    + ", stamp=" + request.getAttr("jsfilter_stamp"));
}
