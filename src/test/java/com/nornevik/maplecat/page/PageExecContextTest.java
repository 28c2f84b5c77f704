/*
 * Checks PageExecContext scoping: attributes set after pushContext belong to the new level,
 * getBuriedAttr reads the level below, getAttr falls through to outer levels, and popContext
 * restores the outer value.
 */
package com.nornevik.maplecat.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PageExecContextTest {

  @Test
  void nestedTagSeesParentAsBuriedAndPopRestoresIt() {
    PageExecContext pageExecContext = new PageExecContext();
    pageExecContext.setAttr("currOut", "page_out");

    pageExecContext.pushContext();
    pageExecContext.setAttr("currTag", "outer");
    // The first pushed level has nothing below it holding currTag, so the buried lookup finds
    // null.
    assertNull(pageExecContext.getBuriedAttr("currTag"));

    pageExecContext.pushContext();
    pageExecContext.setAttr("currTag", "inner");
    // The inner level hides "outer" from getAttr, but getBuriedAttr still reads it one level down.
    assertEquals("outer", pageExecContext.getBuriedAttr("currTag"));
    // currOut was set before any push, and getAttr finds it two levels out.
    assertEquals("page_out", pageExecContext.getAttr("currOut"));

    // Popping discards "inner", so the outer level's value is visible again.
    pageExecContext.popContext();
    assertEquals("outer", pageExecContext.getAttr("currTag"));
  }
}
