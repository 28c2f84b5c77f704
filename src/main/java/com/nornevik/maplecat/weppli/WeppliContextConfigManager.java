/*
 * init must run first: it records the config file path from the given attributes and builds the
 * root carton. updateContextConfig then parses that file and applies it to the carton, and destroy
 * tears the carton down. All three lock on this instance, so a reload never overlaps another
 * reload, init or destroy.
 */
package com.nornevik.maplecat.weppli;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.weppli.carton.RootCarton;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Document;

/**
 * Reads one weppli's weppli.xml (root element Weppli) into a weppli RootCarton, in one
 * transaction.
 */
public class WeppliContextConfigManager {
	private AttrContext initAttrContext = null;
	private String context_config_file_path = null;
	private RootCarton weppliRootCarton = null;
	private boolean fg_class_inited = false;

	public WeppliContextConfigManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			// Only the first call takes effect; later calls are ignored, even when they pass
			// different attributes.
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				context_config_file_path = p_initAttrContext.getAttrAsStr("context_config_file_path");
				weppliRootCarton = new RootCarton();
				weppliRootCarton.init(p_initAttrContext.createCopy());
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
				DocumentBuilderFactory docFactoryBuilder = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				docFactoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Entity references are kept as nodes instead of being replaced by their text.
				docFactoryBuilder.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docFactoryBuilder.newDocumentBuilder();
				Document configDoc = docBuilder.parse(configFile);
				// begin, update and commit run in this order so the carton applies the parsed
				// document as one change.
				weppliRootCarton.beginConfig();
				weppliRootCarton.updateConfig(configDoc);
				weppliRootCarton.commitConfig();
			} catch (Exception e) {
				weppliRootCarton.rollbackConfig();
				throw new ConfigException(e);
			}
		}
	}

	public void destroy() {
		synchronized (this) {
			weppliRootCarton.destroy();
		}
	}
}
