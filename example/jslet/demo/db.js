// A JavaScriptlet that queries PostgreSQL through Database/RowSet. The JsletMapper "/db/*" of
// conf/motor.xml gives it the JDBC settings db_url, db_user and db_password.
function handleRequest(request, response) {
  var config = self.getWebletConfig();
  var out = response.getBodyWriter();
  var db = new Database("org.postgresql.Driver");
  if (!db.connect(config.getInitAttr("db_url"), config.getInitAttr("db_user"), config.getInitAttr("db_password"))) {
    out.println("connect failed: " + db.getLastError());
    return;
  }
  db.executeCommand("CREATE TEMP TABLE fruit (name text, qty int)");
  db.executeCommand("INSERT INTO fruit VALUES ('apple', 3), ('pear', 5)");
  var rs = db.executeRetrieval("SELECT name, qty FROM fruit ORDER BY name");
  while (rs.next()) {
    out.println(rs.getColumnItem("name") + "=" + rs.getColumnItem("qty"));
  }
  rs.release();
  db.disconnect();
}
