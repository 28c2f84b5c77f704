// A plain JS filter: it marks the request and the response, then passes the request on.
var stamp = null;

function initConfig(filterConfig) {
  stamp = filterConfig.getInitAttr("stamp");
}

function handleFilter(request, response, chain) {
  request.setAttr("jsfilter_stamp", stamp);
  response.setHeader("X-JsFilter", stamp);
  chain.handleFilter(request, response);
}
