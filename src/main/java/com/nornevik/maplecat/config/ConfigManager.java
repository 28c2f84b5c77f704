/*
 * Loads the base XML configuration from conf/motor.xml under app_home and applies it to a
 * RootCarton in a transaction. init must be called first; it builds the root carton and two queues
 * that the carton receives through a context. After a successful commit, updateBaseConfig drains
 * those queues and tells each queued host or weppli context core to reload its configuration.
 * handleRefresh triggers a reload, and a failure rolls the carton back and restores the previous
 * document.
 */
package com.nornevik.maplecat.config;

import com.nornevik.maplecat.config.carton.RootCarton;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.weppli.WeppliContextCore;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.UniqueObjQueue;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.config.ConfigRtException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConfigManager implements IRefreshHandler {
  private AttrContext initAttrContext = null;
  String app_home = "";
  String base_config_url_str = "";
  String file_separator = System.getProperty("file.separator");
  Document base_configDoc = null;
  Document base_configDoc_old = null;
  RootCarton baseRootCarton = null;
  UniqueObjQueue updateHostContextConfigQueue = null;
  UniqueObjQueue updateWeppliContextConfigQueue = null;

  /**
   * Guards init so that only the first call sets up the queues and root carton; later calls are
   * ignored.
   */
  private boolean fg_class_inited = false;

  public ConfigManager() {
  }

  public void init(AttrContext p_initAttrContext) {
    synchronized (this) {
      if (fg_class_inited == false) {
        this.initAttrContext = p_initAttrContext;
        app_home = p_initAttrContext.getAttrAsStr("app_home");
        if (app_home == null) {
          throw new ConfigRtException("app.home not found.");
        }
        base_config_url_str = app_home + file_separator + "conf" + file_separator +
            "motor.xml";
        updateHostContextConfigQueue = new UniqueObjQueue();
        updateWeppliContextConfigQueue = new UniqueObjQueue();
        // The queues are set on the result of createCopy rather than on the passed context, and
        // the root carton is initialised with that result.
        AttrContext temp_initAttrContext = p_initAttrContext.createCopy();
        temp_initAttrContext.setAttr("updateHostContextConfigQueue",updateHostContextConfigQueue);
        temp_initAttrContext.setAttr("updateWeppliContextConfigQueue",updateWeppliContextConfigQueue);
        this.baseRootCarton = new RootCarton();
        baseRootCarton.init(temp_initAttrContext);
        this.fg_class_inited = true;
      }
    }
  }

  public Document getBase_configDoc() {
    return base_configDoc;
  }

  public Document getBase_configDoc_old() {
        return base_configDoc_old;
  }

  public Document parse(String file_path_name) throws SAXException,
      IOException, ParserConfigurationException, URISyntaxException {
    Document ret_doc = null;
    DocumentBuilderFactory docFactoryBuilder = DocumentBuilderFactory.
        newInstance();
    // do not resolve external entities
    docFactoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFactoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    docFactoryBuilder.setExpandEntityReferences(false);

    DocumentBuilder docBuilder = docFactoryBuilder.newDocumentBuilder();
    ret_doc = docBuilder.parse(
        FileManager.me.createFileObjWithRawPathUsingUri(file_path_name));
    return ret_doc;
  }

  public void updateBaseConfig() throws ConfigException {
    boolean fg_committed = false;
    try {
      // Keeps the previous document so a failure before commit can put it back.
      this.base_configDoc_old = this.base_configDoc;
      base_configDoc = parse(this.base_config_url_str);
      baseRootCarton.beginConfig();
      baseRootCarton.updateConfig(base_configDoc);
      baseRootCarton.commitConfig();
      // Once set, failures from the context updates below keep the new document instead of
      // restoring the old one.
      fg_committed = true;
      HostContextCore hostContextCore = null;
      // Both queue sizes are read before either loop runs, so each loop takes exactly that many
      // entries.
      int update_host_context_config_queue_length = updateHostContextConfigQueue.size();
      int update_weppli_context_config_queue_length = updateWeppliContextConfigQueue.size();
      for (int i = 0; i < update_host_context_config_queue_length; i++) {
        hostContextCore = (HostContextCore) updateHostContextConfigQueue.get();
        hostContextCore.updateContextConfig();
      }
      WeppliContextCore weppliContextCore = null;
      for (int i = 0; i < update_weppli_context_config_queue_length; i++) {
        weppliContextCore = (WeppliContextCore) updateWeppliContextConfigQueue.get();
        weppliContextCore.updateContextConfig();
      }
    } catch (ConfigException ce) {
      // Called even after a commit; the carton's transaction flag then decides whether anything is
      // undone.
      baseRootCarton.rollbackConfig();
      if (!fg_committed) {
        base_configDoc = base_configDoc_old;
      }
      throw ce;
    } catch (Exception e) {
      baseRootCarton.rollbackConfig();
      if (!fg_committed) {
        base_configDoc = base_configDoc_old;
      }
      throw new ConfigException(e);
    }
  }

  public void handleRefresh(AttrContext eventContext) throws ConfigException {
    synchronized (this) {
      updateBaseConfig();
    }
  }

  public void destroy() {
    synchronized (this) {
      baseRootCarton.destroy();
    }
  }
}
