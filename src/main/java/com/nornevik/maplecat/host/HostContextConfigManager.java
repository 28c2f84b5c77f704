package com.nornevik.maplecat.host;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.host.carton.RootCarton;
import com.nornevik.maplecat.weppli.WeppliContextCore;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.UniqueObjQueue;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Document;

/**
 * Reads one host's host.xml (root element Host) into a host RootCarton, in one transaction.
 * Weppli cores that the file creates or changes are queued here and get their own weppli.xml
 * right after the commit.
 */
public class HostContextConfigManager {
	private AttrContext initAttrContext = null;
	private String context_config_file_path = null;
	private RootCarton hostRootCarton = null;
	private UniqueObjQueue updateWeppliContextConfigQueue = null;
	private boolean fg_class_inited = false;

	public HostContextConfigManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				context_config_file_path = p_initAttrContext.getAttrAsStr("context_config_file_path");
				updateWeppliContextConfigQueue = new UniqueObjQueue();
				AttrContext temp_initAttrContext = p_initAttrContext.createCopy();
				temp_initAttrContext.setAttr("updateWeppliContextConfigQueue", updateWeppliContextConfigQueue);
				hostRootCarton = new RootCarton();
				hostRootCarton.init(temp_initAttrContext);
				fg_class_inited = true;
			}
		}
	}

	/**
	 * A missing file leaves the configuration as it is. A bad file is rolled back and reported as
	 * ConfigException.
	 */
	public void updateContextConfig() throws ConfigException {
		synchronized (this) {
			File configFile = FileManager.me.createFileObjWithRawPathUsingUri(context_config_file_path);
			if (!configFile.exists()) {
				return;
			}
			try {
				Document configDoc = parse(configFile);
				hostRootCarton.beginConfig();
				hostRootCarton.updateConfig(configDoc);
				hostRootCarton.commitConfig();
			} catch (Exception e) {
				hostRootCarton.rollbackConfig();
				throw new ConfigException(e);
			}
			int queue_length = updateWeppliContextConfigQueue.size();
			for (int i = 0; i < queue_length; i++) {
				((WeppliContextCore)updateWeppliContextConfigQueue.get()).updateContextConfig();
			}
		}
	}

	public void destroy() {
		synchronized (this) {
			hostRootCarton.destroy();
		}
	}

	static Document parse(File configFile) throws Exception {
		DocumentBuilderFactory docFactoryBuilder = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		docFactoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactoryBuilder.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docFactoryBuilder.newDocumentBuilder();
		return docBuilder.parse(configFile);
	}
}
