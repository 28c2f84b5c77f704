/*
 * Checks carton configuration rules against stub listeners that record add, update and remove
 * calls and use assertSame to require that each update or remove names the entry currently
 * registered. The cases cover a first add followed by a silent identical reload, rollback of an
 * uncommitted change and then destroy, and rebuilds caused by InitStrAttr children. They also
 * cover a JsFilterMapper whose map entry and derived filter info roll back to the last commit,
 * mapper-built entries that follow every source attribute, splitting of an extension list, and a
 * root carton that accepts only Motor.
 */
package com.nornevik.maplecat.config.carton;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nornevik.maplecat.config.CartonConfigRtException;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.filter.IEndPointFilterInfoActionListener;
import com.nornevik.maplecat.javascriptlet.IJsletInfoActionListener;
import com.nornevik.maplecat.javascriptlet.IJsletMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.page.IContentTypeMapInfo;
import com.nornevik.maplecat.page.IContentTypeMapInfoActionListener;
import com.nornevik.maplecat.weblet.IWebletInfoActionListener;
import com.nornevik.maplecat.weblet.IWebletMapInfoActionListener;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.nihonsoft.util.AttrContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class CartonRulesTest {

  /**
   * Returns the whole Document: most callers take its root element, while rootAcceptsOnlyMotor
   * passes the Document itself.
   */
  static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static AttrContext ctx(String listener_key, Object listener) {
    AttrContext ctx = new AttrContext();
    ctx.setAttr("parent_hierarchy_priority", "0");
    ctx.setAttr(listener_key, listener);
    return ctx;
  }

  static class EndPointListener implements IEndPointFilterInfoActionListener {
    /**
     * Records the call order as "add", "update" and "remove".
     */
    List<String> events = new ArrayList<String>();
    ILoadingInfo current = null;
    public void addEndPointFilterInfo(ILoadingInfo info) { events.add("add"); current = info; }
    /**
     * An AssertionError thrown here surfaces through the carton call that triggered the remove.
     */
    public void removeEndPointFilterInfo(ILoadingInfo info) { events.add("remove"); assertSame(current, info); current = null; }
    public void updateEndPointFilterInfo(ILoadingInfo oldInfo, ILoadingInfo newInfo) {
      events.add("update"); assertSame(current, oldInfo); current = newInfo;
    }
  }

  /**
   * The first %s is the priority, and the second is any extra child markup placed after
   * default_dir_files.
   */
  static final String STATIC_FILTER =
      "<EndPointFilter idt_name='static' filter_class_name='a.Static' priority='%s'>"
      + "<InitStrAttr idt_name='default_dir_files' value='index.html'/>%s</EndPointFilter>";

  /**
   * With commit false the change stays pending, so the test can call rollbackConfig itself or
   * expect the throw.
   */
  static void update(IHotConfigurableObj carton, String xml, boolean commit) throws Exception {
    carton.beginConfig();
    carton.updateConfig(parse(xml).getDocumentElement());
    if (commit) carton.commitConfig();
  }

  @Test
  void firstPassAddsInfoAndUnchangedReloadIsSilent() throws Exception {
    EndPointListener listener = new EndPointListener();
    EndPointFilterCarton carton = new EndPointFilterCarton();
    carton.init(ctx("iEndPointFilterInfoActionListener", listener));

    update(carton, String.format(STATIC_FILTER, "5", ""), true);
    // An identical second pass raises no event, so only the first "add" is recorded.
    update(carton, String.format(STATIC_FILTER, "5", ""), true);

    assertEquals(List.of("add"), listener.events);
    assertEquals("static", listener.current.getIdt_Name());
    assertEquals("a.Static", listener.current.getLoadClassName());
    assertEquals("5", listener.current.getUsr_specified_priority_str());
    // With parent_hierarchy_priority "0" in the context, the info reports a hierarchy priority of
    // "1".
    assertEquals("1", listener.current.getHierarchy_priority_str());
    assertEquals("index.html", ((com.nornevik.maplecat.config.LoadingInfoImpl) listener.current).getAttr("default_dir_files"));
  }

  @Test
  void changeIsRolledBackAndDestroyRemovesTheRestoredInfo() throws Exception {
    EndPointListener listener = new EndPointListener();
    EndPointFilterCarton carton = new EndPointFilterCarton();
    carton.init(ctx("iEndPointFilterInfoActionListener", listener));
    update(carton, String.format(STATIC_FILTER, "5", ""), true);
    ILoadingInfo committed = listener.current;

    // The uncommitted change already reaches the listener as an update.
    update(carton, String.format(STATIC_FILTER, "7", ""), false);
    assertEquals("7", listener.current.getUsr_specified_priority_str());
    // Rollback sends a second update that puts back the exact committed object.
    carton.rollbackConfig();
    assertSame(committed, listener.current);

    carton.destroy();
    // The four events come from the first pass, the priority change, the rollback and destroy, in
    // that order.
    assertEquals(List.of("add", "update", "update", "remove"), listener.events);
    assertNull(listener.current);
  }

  @Test
  void initAttrChildChangeRebuildsInfo() throws Exception {
    EndPointListener listener = new EndPointListener();
    EndPointFilterCarton carton = new EndPointFilterCarton();
    carton.init(ctx("iEndPointFilterInfoActionListener", listener));
    update(carton, String.format(STATIC_FILTER, "5", "<InitStrAttr idt_name='x' value='1'/>"), true);

    // This pass drops child x and changes default_dir_files, and one rebuilt info carries both
    // changes.
    update(carton, "<EndPointFilter idt_name='static' filter_class_name='a.Static' priority='5'>"
        + "<InitStrAttr idt_name='default_dir_files' value='index.nsp'/></EndPointFilter>", true);

    com.nornevik.maplecat.config.LoadingInfoImpl info = (com.nornevik.maplecat.config.LoadingInfoImpl) listener.current;
    assertEquals("index.nsp", info.getAttr("default_dir_files"));
    assertNull(info.getAttr("x"));
  }

  @Test
  void jsFilterMapperFollowsThePathAndRollsBackToTheLastCommit() throws Exception {
    // One-element arrays let the anonymous listeners store values the test reads afterwards.
    ILoadingMapInfo[] map = new ILoadingMapInfo[1];
    ILoadingInfo[] info = new ILoadingInfo[1];
    AttrContext ctx = ctx("iJsFilterMapInfoActionListener", new IJsFilterMapInfoActionListener() {
      public void addJsFilterMapInfo(ILoadingMapInfo i) { map[0] = i; }
      public void removeJsFilterMapInfo(ILoadingMapInfo i) { assertSame(map[0], i); map[0] = null; }
      public void updateJsFilterMapInfo(ILoadingMapInfo o, ILoadingMapInfo n) { assertSame(map[0], o); map[0] = n; }
    });
    ctx.setAttr("iJsFilterInfoActionListener", new IJsFilterInfoActionListener() {
      public void addJsFilterInfo(ILoadingInfo i) { info[0] = i; }
      public void removeJsFilterInfo(ILoadingInfo i) { assertSame(info[0], i); info[0] = null; }
      public void updateJsFilterInfo(ILoadingInfo o, ILoadingInfo n) { assertSame(info[0], o); info[0] = n; }
    });
    JsFilterMapperCarton carton = new JsFilterMapperCarton();
    carton.init(ctx);
    // The format arguments are jsfilter_name and priority.
    String mapper = "<JsFilterMapper map_pattern='/x/*' jsfilter_prefix='p' jsfilter_name='%s' priority='%s'/>";
    update(carton, String.format(mapper, "a", "1"), true);
    update(carton, String.format(mapper, "b", "1"), true);
    // The map entry points at the filter info by name: with prefix "p" and name "b" that name is
    // "/p/b".
    assertEquals(info[0].getIdt_Name(), map[0].getLoad_idt_name());

    // A bad priority rolls back to "b", not to the "a" before the last commit.
    assertThrows(CartonConfigRtException.class, () -> update(carton, String.format(mapper, "c", "x"), false));
    assertEquals("/p/b", map[0].getLoad_idt_name());
    // A valid but uncommitted change to "c", which rollbackConfig then undoes.
    update(carton, String.format(mapper, "c", "1"), false);
    carton.rollbackConfig();
    assertEquals("/p/b", info[0].getIdt_Name());
    // destroy removes both the map entry and the filter info, so both holders end up null.
    carton.destroy();
    assertNull(map[0]);
    assertNull(info[0]);
  }

  /** A listener of an info interface that holds the one entry registered with it in current[0]. */
  static <T> T holding(Class<T> type, Object[] current) {
    // The handler dispatches on the method-name prefix: "add", then "remove", and any other call
    // is treated as update(old, new).
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      // An add while an entry is still registered fails, so a changed entry must arrive as an
      // update or as a remove followed by an add.
      if (name.startsWith("add")) { assertNull(current[0], name + " while an entry is registered"); current[0] = args[0]; }
      else if (name.startsWith("remove")) { assertSame(current[0], args[0]); current[0] = null; }
      else { assertSame(current[0], args[0]); current[0] = args[1]; }
      return null;
    }));
  }

  @Test
  void mapperEntriesFollowEachAttributeTheyAreBuiltFromAndKeepTheirInitValues() throws Exception {
    // The same holders are reused by the Jslet, Fwd and JsFilter parts and cleared between them.
    Object[] map = new Object[1];
    Object[] info = new Object[1];
    AttrContext ctx = ctx("iJsletMapInfoActionListener", holding(IJsletMapInfoActionListener.class, map));
    ctx.setAttr("iJsletInfoActionListener", holding(IJsletInfoActionListener.class, info));
    JsletMapperCarton jslet = new JsletMapperCarton();
    jslet.init(ctx);
    String mapper = "<JsletMapper map_pattern='/api/*' jslet_prefix='demo' jslet_name='%s' sib_priority='%s'>"
        + "<InitStrAttr idt_name='greeting' value='%s'/></JsletMapper>";
    update(jslet, String.format(mapper, "hello", "0", "hi"), true);
    update(jslet, String.format(mapper, "hello", "0", "hey"), true);
    // Only jslet_name changes here, and the assertion below shows that the rebuilt info keeps
    // greeting "hey".
    update(jslet, String.format(mapper, "hello2", "0", "hey"), true);
    assertEquals("hey", ((LoadingInfoImpl) info[0]).getAttr("greeting"));
    // A sib_priority change must reach both the map entry and the info.
    update(jslet, String.format(mapper, "hello2", "2", "hey"), true);
    assertEquals("2", ((ILoadingMapInfo) map[0]).getSib_priority_str());
    assertEquals("2", ((ILoadingInfo) info[0]).getSib_priority_str());

    ctx = ctx("iWebletMapInfoActionListener", holding(IWebletMapInfoActionListener.class, map));
    ctx.setAttr("iWebletInfoActionListener", holding(IWebletInfoActionListener.class, info));
    // Both holders must be null before the new carton's first add, or the assertNull in holding
    // fails.
    map[0] = info[0] = null;
    FwdMapperCarton fwd = new FwdMapperCarton();
    fwd.init(ctx);
    update(fwd, "<FwdMapper map_pattern='/start' target_uri_path='/index.html'><InitStrAttr idt_name='x' value='1'/></FwdMapper>", true);
    // Changing target_uri_path renames both the map entry and the info, and child x survives the
    // change.
    update(fwd, "<FwdMapper map_pattern='/start' target_uri_path='/other.html'><InitStrAttr idt_name='x' value='1'/></FwdMapper>", true);
    assertEquals("/other.html", ((ILoadingMapInfo) map[0]).getLoad_idt_name());
    assertEquals("/other.html", ((ILoadingInfo) info[0]).getIdt_Name());
    assertEquals("1", ((LoadingInfoImpl) info[0]).getAttr("x"));

    info[0] = null;
    JsFilterCarton jsFilter = new JsFilterCarton();
    jsFilter.init(ctx("iJsFilterInfoActionListener", holding(IJsFilterInfoActionListener.class, info)));
    String filter = "<JsFilter idt_name='stamp' jsfilter_prefix='demo' jsfilter_name='%s'><InitStrAttr idt_name='stamp' value='html'/></JsFilter>";
    update(jsFilter, String.format(filter, "stamp"), true);
    // The jsfilter_name change keeps the stamp init value.
    update(jsFilter, String.format(filter, "stamp2"), true);
    assertEquals("html", ((LoadingInfoImpl) info[0]).getAttr("stamp"));
  }

  @Test
  void contentTypeMapSplitsTheExtensionList() throws Exception {
    List<IContentTypeMapInfo> added = new ArrayList<IContentTypeMapInfo>();
    IContentTypeMapInfoActionListener listener = new IContentTypeMapInfoActionListener() {
      public void addContentTypeMapInfo(IContentTypeMapInfo info) { added.add(info); }
      public void removeContentTypeMapInfo(IContentTypeMapInfo info) { }
      public void updateContentTypeMapInfo(IContentTypeMapInfo oldInfo, IContentTypeMapInfo newInfo) { }
    };
    ContentTypeMapCarton carton = new ContentTypeMapCarton();
    carton.init(ctx("iContentTypeMapInfoActionListener", listener));
    carton.beginConfig();
    // The list "*.css, *.less," becomes two entries: spaces are trimmed and the empty tail is
    // dropped. The add arrives during updateConfig, with no commit.
    carton.updateConfig(parse("<ContentTypeMap idt_name='css' ext_types='*.css, *.less,' content_type='text/css'/>").getDocumentElement());

    assertArrayEquals(new String[] {"*.css", "*.less"}, added.get(0).getExtTypes());
    assertEquals("text/css", added.get(0).getContentType());
  }

  @Test
  void rootAcceptsOnlyMotor() throws Exception {
    RootCarton root = new RootCarton();
    root.init(new AttrContext());
    root.beginConfig();
    // A Document whose root is Host is refused.
    assertThrows(CartonConfigRtException.class, () -> root.updateConfig(parse("<Host/>")));
  }
}
