/*
 * Checks filterXss: by default tags are removed and a leftover lone < is escaped; with false
 * nothing is removed and all markup is escaped.
 */
package com.nornevik.maplecat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MotorUtilsTest {

  @Test
  void filterXssStripsTagsThenEscapesWhatIsLeft() {
    assertEquals("hi alert(1) &lt;b", MotorUtils.filterXss("hi <script>alert(1)</script> <b"));
    assertEquals("&lt;i&gt;x&lt;/i&gt;", MotorUtils.filterXss("<i>x</i>", false));
  }
}
