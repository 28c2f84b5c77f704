/*
 * Tests hot reconfiguration of cartons, where a configuration pass is beginConfig, then
 * updateConfig with a parsed DOM element, then commitConfig. Stub listeners keep the latest info
 * each carton pushes. The tests check that a rejected attribute value leaves both the attribute
 * container and the listener unchanged, that InitStrAttr children are added, changed and removed
 * across passes, and that a failed pass brings back a removed child and discards an added one.
 */
package com.nornevik.maplecat.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nornevik.maplecat.config.carton.FilterMapCarton;
import com.nornevik.maplecat.config.carton.JsFilterCarton;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.nihonsoft.util.AttrContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class HotConfigTest {

  /**
   * Uses the default, non-namespace-aware factory and returns the root element.
   */
  static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  /**
   * If updateConfig throws, commitConfig is skipped and the exception reaches the test.
   */
  static void update(IHotConfigurableObj carton, String xml) throws Exception {
    carton.beginConfig();
    carton.updateConfig(parse(xml));
    carton.commitConfig();
  }

  /**
   * The carton reads both keys at init: a parent priority of "0" and the listener under the key
   * the carton expects.
   */
  static AttrContext ctx(String listener_key, Object listener) {
    AttrContext ctx = new AttrContext();
    ctx.setAttr("parent_hierarchy_priority", "0");
    ctx.setAttr(listener_key, listener);
    return ctx;
  }

  static class MapListener implements IFilterMapInfoActionListener {
    /**
     * Holds the last info: add and update replace it, and remove clears it.
     */
    ILoadingMapInfo current = null;
    public void addFilterMapInfo(ILoadingMapInfo info) { current = info; }
    public void removeFilterMapInfo(ILoadingMapInfo info) { current = null; }
    public void updateFilterMapInfo(ILoadingMapInfo oldInfo, ILoadingMapInfo newInfo) { current = newInfo; }
  }

  static class JsListener implements IJsFilterInfoActionListener {
    ILoadingInfo current = null;
    public void addJsFilterInfo(ILoadingInfo info) { current = info; }
    public void removeJsFilterInfo(ILoadingInfo info) { current = null; }
    public void updateJsFilterInfo(ILoadingInfo oldInfo, ILoadingInfo newInfo) { current = newInfo; }
  }

  @Test
  void badAttrValueRollsBackToOldValues() throws Exception {
    MapListener listener = new MapListener();
    FilterMapCarton carton = new FilterMapCarton();
    carton.init(ctx("iFilterMapInfoActionListener", listener));
    update(carton, "<FilterMap idt_name='m' map_pattern='/a/*' priority='3'/>");
    ILoadingMapInfo good = listener.current;
    assertEquals("/a/*", good.getMap_pattern());

    // beginConfig is called directly here so that the failing updateConfig can be asserted on its
    // own, without a commit.
    carton.beginConfig();
    assertThrows(CartonConfigRtException.class,
        () -> carton.updateConfig(parse("<FilterMap idt_name='m' map_pattern='/b/*' priority='x'/>")));
    // No rollbackConfig is called, yet the committed values are already back after the throw.
    assertEquals("/a/*", carton.hotAttrContainer.getAttrValue("map_pattern"));
    assertEquals("3", carton.hotAttrContainer.getAttrValue("priority"));
    // assertSame shows the listener got no event at all, not just an equal info.
    assertSame(good, listener.current);
  }

  @Test
  void childAddedChangedAndRemoved() throws Exception {
    JsListener listener = new JsListener();
    JsFilterCarton carton = new JsFilterCarton();
    carton.init(ctx("iJsFilterInfoActionListener", listener));
    update(carton, "<JsFilter idt_name='f'><InitStrAttr idt_name='a' value='1'/>"
        + "<InitStrAttr idt_name='b' value='2'/></JsFilter>");
    // Both InitStrAttr children end up as attributes of the one JsFilter info.
    assertEquals("1", listener.current.getAttr("a"));
    assertEquals("2", listener.current.getAttr("b"));

    update(carton, "<JsFilter idt_name='f'><InitStrAttr idt_name='a' value='9'/>"
        + "<InitStrAttr idt_name='c' value='3'/></JsFilter>");
    assertEquals("9", listener.current.getAttr("a"));
    // The second pass changed "a" to 9, dropped "b" and added "c", all in one info.
    assertNull(listener.current.getAttr("b"));
    assertEquals("3", listener.current.getAttr("c"));
  }

  @Test
  void failedUpdateRestoresRemovedChildAndDropsAddedOne() throws Exception {
    JsListener listener = new JsListener();
    JsFilterCarton carton = new JsFilterCarton();
    carton.init(ctx("iJsFilterInfoActionListener", listener));
    update(carton, "<JsFilter idt_name='f'><InitStrAttr idt_name='a' value='1'/></JsFilter>");

    carton.beginConfig();
    assertThrows(CartonConfigRtException.class, () -> carton.updateConfig(parse(
        "<JsFilter idt_name='f'><InitStrAttr idt_name='c' value='3'/><Bogus/></JsFilter>")));
    // The added child "c" is gone from the current info.
    assertNull(listener.current.getAttr("c"));

    // "a" is back as a child: a later update that drops it removes its attribute.
    update(carton, "<JsFilter idt_name='f'><InitStrAttr idt_name='d' value='4'/></JsFilter>");
    assertNull(listener.current.getAttr("a"));
    assertEquals("4", listener.current.getAttr("d"));
  }
}
