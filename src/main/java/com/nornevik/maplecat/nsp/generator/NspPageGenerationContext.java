package com.nornevik.maplecat.nsp.generator;

import com.nornevik.maplecat.nsp.NspGenerator;

/**
 * State shared by all node generators of one page: the page generator, which picks the generator
 * for each child node, and whether the page holds any server script.
 */
public class NspPageGenerationContext {
  private NspGenerator nspGenerator = null;
  private boolean fg_contains_server_script = false;

  public NspPageGenerationContext() {
  }

  public NspGenerator getNspGenerator() {
    return nspGenerator;
  }

  public void setNspGenerator(NspGenerator nspGenerator) {
    this.nspGenerator = nspGenerator;
  }

  public void setFg_contains_server_script(boolean fg_contains_server_script) {
    this.fg_contains_server_script = fg_contains_server_script;
  }
}
