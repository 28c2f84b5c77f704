/*
 * Maps logical object names to class names read from two properties files and creates the objects
 * through MotorContextCore. The base ObjectFactory.properties under the base conf path is required
 * and is loaded in the constructor. CustomObjectFactory.properties under the deploy conf path is
 * loaded only if it exists. Read failures surface as WebletRtException.
 */
package com.nornevik.maplecat.core;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.weppli.WebletRtException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class MotorObjectFactory {

	String				obj_factory_conf_file_name = "ObjectFactory.properties";
	String				real_base_context_obj_factory_conf_path = "";
	Properties			objFactoryProperties = null;

	String				custom_obj_factory_conf_file_name = "CustomObjectFactory.properties";
	String				real_deploy_context_custom_obj_factory_conf_path = "";
	Properties			customObjFactoryProperties = null;
	MotorContextCore	motorContextCore = null;

	public MotorObjectFactory(MotorContextCore motorContextCore, String real_base_context_conf_path, String real_deploy_context_conf_path) {
		this.motorContextCore = motorContextCore;
		// Paths are joined by plain concatenation, so both arguments need a trailing separator:
		// /conf/ gives /conf/ObjectFactory.properties, but /conf gives
		// /confObjectFactory.properties.
		real_base_context_obj_factory_conf_path = real_base_context_conf_path + obj_factory_conf_file_name;
		real_deploy_context_custom_obj_factory_conf_path = real_deploy_context_conf_path + custom_obj_factory_conf_file_name;

		try {
			File obj_factory_confFile = FileManager.me.createFileObjWithRawPathUsingUri(real_base_context_obj_factory_conf_path);
			objFactoryProperties = new Properties();
			try (FileInputStream obj_factory_conf_fileInputStream = new FileInputStream(obj_factory_confFile)) {
				objFactoryProperties.load(obj_factory_conf_fileInputStream);
			}
		} catch (IOException ioe) {
			throw new WebletRtException(ioe);
		}

		try {
			File custom_obj_factory_confFile = FileManager.me.createFileObjWithRawPathUsingUri(real_deploy_context_custom_obj_factory_conf_path);
			// A missing custom file leaves customObjFactoryProperties null, which createObject
			// checks before using it.
			if(custom_obj_factory_confFile.exists()) {
				customObjFactoryProperties = new Properties();
				try (FileInputStream custom_obj_factory_conf_fileInputStream = new FileInputStream(custom_obj_factory_confFile)) {
					customObjFactoryProperties.load(custom_obj_factory_conf_fileInputStream);
				}
			}
		} catch (IOException ioe) {
			throw new WebletRtException(ioe);
		}
	}

	public Object  createObject(String obj_name) {
		Object		ret_obj = null;

		// Base entries win: the custom file is consulted only for names the base file lacks, so it
		// can add names but not override them.
		String obj_class_name = objFactoryProperties.getProperty(obj_name);
		if ((obj_class_name == null) && (customObjFactoryProperties != null))
			obj_class_name =  customObjFactoryProperties.getProperty(obj_name);

		if (obj_class_name == null) {
			throw new WebletRtException("Unknown Server Object: " + obj_name);
		}

		ret_obj = motorContextCore.instantiateObject(obj_class_name);

		if (ret_obj == null) {
			throw new WebletRtException("Could not create Server Object: " + obj_name);
		}
		return ret_obj;
	}

}
