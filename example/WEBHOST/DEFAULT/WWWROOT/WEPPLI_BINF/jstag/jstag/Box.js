// <jstag:Box title="...">body</jstag:Box> puts the body in a div with that title.
function handleStartTag() {
  resOut.print("<div title=\"" + tagAttrContext.getAttr("title") + "\">");
  return 1;
}
function handleEndTag() {
  resOut.print("</div>");
  return 1;
}
