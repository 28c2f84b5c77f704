/*
 * Applies the MotorLogger element to AppLogger's file persistor. init registers the file-naming
 * attributes with their defaults, and after each update processAfterUpdateChildNodes reads them
 * and reconfigures AppLogger.out only when it reports a difference. The element has no children,
 * and the before-update and destroy steps do nothing.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.logger.AppLogger;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

public class MotorLoggerCarton extends AChildlessCartonBase
{
	private AttrContext		initAttrContext = null;
	private String			hierarchy_priority_str = "";
	private boolean		fg_class_inited = false;


	public MotorLoggerCarton()
	{
	}

	/**
	 * Runs once per instance, under the instance lock. The inherited hotAttrContainer is not
	 * created in this method, so it must already exist when init runs.
	 */
	public void init(AttrContext p_initAttrContext)
	{
		synchronized(this)
		{
			if (fg_class_inited != true)
			{
				// キャッシュ
				initAttrContext = p_initAttrContext;

				// 親階層番号
				String p_parent_hierarchy_priority_str = (String)initAttrContext.getAttr("parent_hierarchy_priority");
				// Throws NumberFormatException if parent_hierarchy_priority is missing or not a
				// decimal string.
				int parent_hierarchy_priority = Integer.parseInt(p_parent_hierarchy_priority_str);
				int hierarchy_priority = parent_hierarchy_priority+1;
				hierarchy_priority_str = String.valueOf(hierarchy_priority);

			
				// 必須IDT属性を設定
				idt_attr_name = "idt_class_name";
				// このオブジェクトのエレメント名を設定(終了タグのチェック時に利用)
				element_name = "MotorLogger";


				// Hot属性を追加
				// クラス名
				hotAttrContainer.addNewAttr("idt_class_name", "com.nornevik.maplecat.logger.AppLogger", strValChecker);
				// ファイル名
				hotAttrContainer.addNewAttr("filename", "persistant_event_log", strValChecker);
				// ファイル接頭名
				hotAttrContainer.addNewAttr("filename_prefix", "", strValChecker);
				// ファイル接尾名
				hotAttrContainer.addNewAttr("filename_suffix", ".log", strValChecker);
				// ファイルディレクトリ
				hotAttrContainer.addNewAttr("file_directory", "logs/", strValChecker);
				// タイムスタンプ付加
				hotAttrContainer.addNewAttr("add_timestamp", "true", boolValChecker);


				fg_class_inited = true;

			}
		}
	}

	protected void processBeforeUpdateChildNodes()
	throws ConfigException
	{
	}

	/**
	 * Reads the current attribute values and applies them to the file persistor in a single call.
	 */
	protected void processAfterUpdateChildNodes()
	throws ConfigException
	{
		String filename = hotAttrContainer.getAttrValue("filename");
		String filename_prefix = hotAttrContainer.getAttrValue("filename_prefix");
		String filename_suffix = hotAttrContainer.getAttrValue("filename_suffix");
		String file_directory = hotAttrContainer.getAttrValue("file_directory");
		String add_timestamp = hotAttrContainer.getAttrValue("add_timestamp");

		boolean add_timestamp_bool = false;
		// Only the exact string "true" turns timestamps on; any other value leaves them off.
		if (add_timestamp.equals("true") == true)
			add_timestamp_bool = true;
		
		// Reconfiguring only when hasChangesForFilePersistor reports a difference means an
		// unchanged element leaves the persistor as it is.
		if (AppLogger.out.hasChangesForFilePersistor(filename, filename_prefix, filename_suffix, file_directory, add_timestamp_bool))
		{
			AppLogger.out.configureFilePersistor(filename, filename_prefix, filename_suffix, file_directory, add_timestamp_bool);
		}

	}

	protected void processDestroy()
	{
	}
}
