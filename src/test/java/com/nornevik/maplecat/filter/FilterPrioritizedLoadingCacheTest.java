/*
 * Tests FilterPrioritizedLoadingCache. The first getFilter call builds the filter from the loading
 * info's class name and hands the info's attributes to initConfig; later calls return that same
 * object. Cached infos come back ordered by priority.
 */
package com.nornevik.maplecat.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;

import org.junit.jupiter.api.Test;

class FilterPrioritizedLoadingCacheTest {

  /**
   * Counts initConfig calls in a static field so a test can tell whether the cache built the
   * filter again; keeps the config so its init attributes can be read back.
   */
  public static class CountingFilter implements IFilter {
    static int init_count = 0;
    IFilterConfig config = null;
    public void initConfig(IFilterConfig config) { this.config = config; init_count++; }
    public void handleFilter(IHttpWebletRequest req, IHttpWebletResponse res, IFilterChain chain) { }
    public void destroy() { }
  }

  /**
   * Builds a loading info with the given name and priority and the other constructor values fixed;
   * the load class name points at CountingFilter so the cache instantiates it.
   */
  static LoadingInfoImpl info(String name, String priority) {
    LoadingInfoImpl info = new LoadingInfoImpl(name, null, "0", priority, "1", "0");
    info.setLoadClassName(CountingFilter.class.getName());
    return info;
  }

  @Test
  void createsFilterByClassNameOnceAndHandsOutTheSameOne() {
    FilterPrioritizedLoadingCache cache = new FilterPrioritizedLoadingCache();
    LoadingInfoImpl info = info("f", "0");
    info.setAttr("k", "v");
    cache.addCachedObjInfo(info, "0");
    // The static counter is shared by every use of CountingFilter, so it is reset just before
    // getFilter to count only what getFilter creates.
    CountingFilter.init_count = 0;

    IFilter first = cache.getFilter("f");
    // A second lookup must return the very same instance, and initConfig must still have run only
    // once.
    assertSame(first, cache.getFilter("f"));
    assertEquals(1, CountingFilter.init_count);
    assertEquals("v", ((CountingFilter) first).config.getInitAttr("k"));
  }

  @Test
  void infosComeInPriorityOrder() {
    FilterPrioritizedLoadingCache cache = new FilterPrioritizedLoadingCache();
    LoadingInfoImpl low = info("low", "1");
    LoadingInfoImpl high = info("high", "5");
    // Priority 1 and priority 5 are added; the expected array puts the priority 1 info first.
    cache.addCachedObjInfo(low, "0.0.0.1.1.0");
    cache.addCachedObjInfo(high, "0.0.0.5.1.0");
    assertArrayEquals(new ILoadingInfo[] {low, high},
        cache.getAllCachedObjInfosAsArr(new ILoadingInfo[0]));
  }
}
