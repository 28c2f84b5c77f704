/*
 * Configures one Weppli element and the WeppliContextCore built from it. init registers the
 * element's hot attributes with their defaults. processBeforeUpdateChildNodes then turns the
 * current attribute values into the core, creating it on the first pass and updating it on later
 * passes, and puts it on the queue taken from the init context. createNewHotConfigObj builds a
 * child carton for each nested element, giving it a copy of the init context with the core as its
 * listener and a priority one level deeper. Children receive whatever core the shared field holds
 * when they are created, and InitStrAttr changes return through attrChanged and attrRemoved to
 * that same core.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.host.carton.IHostCarton;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.maplecat.weppli.carton.AWeppliCarton;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.UniqueObjQueue;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Implements IStrAttrActionListener so that this carton can register itself as the listener of an
 * InitStrAttr child.
 */
public class MotorConfigWeppliCarton extends AWeppliCarton implements IStrAttrActionListener
{
	/**
	 * Context passed to init; it serves as the template copied for the core and for each child,
	 * and is itself never modified here.
	 */
	private AttrContext		initAttrContext = null;
	/**
	 * Parent priority plus one, kept as a string and handed to children as their
	 * parent_hierarchy_priority; it stays empty until init runs.
	 */
	private String			hierarchy_priority_str = "";
	/**
	 * Stays null until the first processBeforeUpdateChildNodes call creates it; the same instance
	 * is then reused and updated.
	 */
	private WeppliContextCore		weppliContextCore = null;

	/**
	 * Taken from the init context; the core is put on it at the end of every successful update.
	 */
	private UniqueObjQueue					updateWeppliContextConfigQueue = null;

	/**
	 * Supplies the HostContextCore, which is read only when the core is first created.
	 */
	private IHostCarton			iHostCarton = null;


	/**
	 * Makes init a one-time step per instance.
	 */
	private boolean		fg_class_inited = false;

	public MotorConfigWeppliCarton()
	{
	}

	/**
	 * Only the first call does anything, and it runs under the instance lock. The context must
	 * hold parent_hierarchy_priority as a decimal string; a null or non-numeric value makes
	 * parseInt throw NumberFormatException.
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
				int parent_hierarchy_priority = Integer.parseInt(p_parent_hierarchy_priority_str);
				// Example: a parent priority of "1" parses to 1, becomes 2 here and is stored as
				// "2".
				int hierarchy_priority = parent_hierarchy_priority+1;
				hierarchy_priority_str = String.valueOf(hierarchy_priority);

				// These casts throw ClassCastException if the context holds a different type under
				// the key.
				iHostCarton = (IHostCarton)p_initAttrContext.getAttr("hostCarton");

				updateWeppliContextConfigQueue = (UniqueObjQueue)initAttrContext.getAttr("updateWeppliContextConfigQueue");



				// 必須IDT属性を設定
				idt_attr_name = "idt_web_context_path";
				// このオブジェクトのエレメント名を設定(終了タグのチェック時に利用)
				element_name = "Weppli";

				// ホット属性設定動’コンテナ
				hotAttrContainer = new HotAttrContainer();
				// Hot属性を追加

				// Web Context Path
				hotAttrContainer.addNewAttr("idt_web_context_path", "/", strValChecker);
				// ベースパス
				hotAttrContainer.addNewAttr("base_path", "WWWROOT/", strValChecker);
			
				// ファイルリンクを許可
				hotAttrContainer.addNewAttr("fg_allow_linking", "false", boolValChecker);
				// ソースコードの参照を禁止
				hotAttrContainer.addNewAttr("fg_disallow_view_src", "false", boolValChecker);
				// ホストContextへのアクセスを許可
				hotAttrContainer.addNewAttr("fg_allow_host_context_access", "false", boolValChecker);

				// BINFベースパス
				hotAttrContainer.addNewAttr("binf_path", "WEPPLI_BINF/", strValChecker);
			
				// BINF設定を許可
				hotAttrContainer.addNewAttr("fg_allow_binf_conf", "false", boolValChecker);

				// Defaults to false; a change in this flag between updates forces a full reload of
				// repositories and class loader.
				hotAttrContainer.addNewAttr("fg_allow_binf_class_loading", "false", boolValChecker);

				// BINFConfディレクトリ
				hotAttrContainer.addNewAttr("binf_context_conf_path", "", strValChecker);

				// BINFjsTagディレクトリ
				hotAttrContainer.addNewAttr("binf_context_jstag_path", "", strValChecker);

				// Classリポジトリ
				hotAttrContainer.addNewAttr("binf_repository_class_path", "", strValChecker);
				// Lib/Resourceリポジトリ
				hotAttrContainer.addNewAttr("binf_repository_lib_path", "", strValChecker);



				// Hot設定動的設定オブジェクトコンテナ
				hotConfigObjContainer = new HotConfigObjContainer();


				// Set last, so if an earlier step throws, the flag stays false and the next init
				// call starts over.
				fg_class_inited = true;
			}
		}
	}

	/**
	 * Returns null until the first update has created the core.
	 */
	public WeppliContextCore getWeppliContextCore()
	{
		return weppliContextCore;
	}

	/**
	 * Reads every hot attribute as a string, creates the core if needed, and pushes all settings
	 * into it on every pass. It then rebuilds the context path, reloads or refreshes the
	 * repositories and class loader, and queues the core.
	 */
	protected void processBeforeUpdateChildNodes()
	throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("Updating MotorConfigWeppliCarton...");

			// ベースパス
			String base_path = hotAttrContainer.getAttrValue("base_path");

			// ファイルリンクを許可
			String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");

			// ソースコードの参照を禁止
			String fg_disallow_view_src = hotAttrContainer.getAttrValue("fg_disallow_view_src");

			// ホストContextへのアクセスを許可
			String fg_allow_host_context_access = hotAttrContainer.getAttrValue("fg_allow_host_context_access");




			// True only on the pass that constructs the core, which forces the full reload later
			// in this method.
			boolean fg_weppli_context_created = false;

			// BINFベースパス
			String binf_path = hotAttrContainer.getAttrValue("binf_path");
			// BINFConfディレクトリ
			String binf_context_conf_path = hotAttrContainer.getAttrValue("binf_context_conf_path");
			// BINFJsTagディレクトリ
			String binf_context_jstag_path = hotAttrContainer.getAttrValue("binf_context_jstag_path");
			// BINFClassディレクトリ
			String binf_repository_class_path = hotAttrContainer.getAttrValue("binf_repository_class_path");
			// BINFLib/Resourceディレクトリ
			String binf_repository_lib_path = hotAttrContainer.getAttrValue("binf_repository_lib_path");


			// Both flags are compared to the exact string "true" below, so "TRUE" or "yes" count
			// as false.
			String fg_allow_binf_conf = hotAttrContainer.getAttrValue("fg_allow_binf_conf");
			String fg_allow_binf_class_loading = hotAttrContainer.getAttrValue("fg_allow_binf_class_loading");


			// Weppli Contextが未作成の場合
			if (weppliContextCore == null)
			{
				// iHostCarton must have been set by init, or this throws NullPointerException,
				// which the catch wraps.
				HostContextCore hostContextCore = (iHostCarton.getHostContextCore());

				// The context path is used only when the core is built, so a later change to this
				// attribute does not reach an existing core through this method.
				String idt_web_context_path = hotAttrContainer.getAttrValue("idt_web_context_path");

				// The host core and context path are set on the copy returned by createCopy, not
				// on initAttrContext.
				AttrContext			temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("hostContextCore", hostContextCore);
				temp_initAttrContext.setAttr("web_context_path", idt_web_context_path);

				weppliContextCore = new WeppliContextCore();
				weppliContextCore.init(temp_initAttrContext);
				
				fg_weppli_context_created = true;
			}


			// The setters below run on every pass, for a new core as well as an existing one.
			weppliContextCore.setBase_path(base_path);
			// Captured before the setter overwrites it, so a change in linking can be detected
			// after all setters have run.
			boolean fg_prev_allow_linking = weppliContextCore.getAllow_linking();

			// String.equals is case-sensitive: only "true" enables linking, and any other value
			// disables it.
			if (fg_allow_linking.equals("true") == true)
			{
				weppliContextCore.setAllow_linking(true);
			}
			else
			{
				weppliContextCore.setAllow_linking(false);
			}

			if (fg_disallow_view_src.equals("true") == true)
			{
				weppliContextCore.setDisallow_view_src(true);
			}
			else
			{
				weppliContextCore.setDisallow_view_src(false);
			}

			if (fg_allow_host_context_access.equals("true") == true)
				weppliContextCore.setHostContextAccessAllowed(true);
			else
				weppliContextCore.setHostContextAccessAllowed(false);



			weppliContextCore.setBinf_path(binf_path);
			weppliContextCore.setBinf_context_conf_path(binf_context_conf_path);
			weppliContextCore.setBinf_context_jstag_path(binf_context_jstag_path);
			weppliContextCore.setBinf_repository_class_path(binf_repository_class_path);
			weppliContextCore.setBinf_repository_lib_path(binf_repository_lib_path);


			if (fg_allow_binf_conf.equals("true") == true)
				weppliContextCore.setAllow_binf_conf(true);
			else
				weppliContextCore.setAllow_binf_conf(false);


			// Captured for the same reason as the previous linking value: the reload decision
			// compares it with the new state.
			boolean fg_prev_allow_binf_class_loading = weppliContextCore.getAllow_binf_class_loading();

			// After these setters, the context path is rebuilt first so that the reload or refresh
			// sees the new paths. Example: a new core gets a full reload; a core whose linking
			// flag went from false to true also reloads; a pass that changes only base_path just
			// refreshes.
			if (fg_allow_binf_class_loading.equals("true") == true)
				weppliContextCore.setAllow_binf_class_loading(true);
			else
				weppliContextCore.setAllow_binf_class_loading(false);




			// Contextパス再構築
			weppliContextCore.rebuildContextPath();
				
			// リポジトリとクラスローダーの再読込／更新
			if (fg_weppli_context_created == true		// 新規作成の場合
				|| fg_prev_allow_linking != weppliContextCore.getAllow_linking()	// ファイルリンク許可の状態が変更の場合
				|| fg_prev_allow_binf_class_loading != weppliContextCore.getAllow_binf_class_loading()	// BINF Classロード許可の状態が変更の場合
			)
				weppliContextCore.reloadContextRepositoriesAndClassLoader();
			else
				weppliContextCore.refreshContextRepositoriesAndClassLoader();


			// Runs only when all earlier steps succeeded, so a failed update never queues the
			// core.
			updateWeppliContextConfigQueue.put(weppliContextCore);

		}
		catch (Exception e)
		{
			// Any exception, including a NullPointerException or ClassCastException from the steps
			// above, is wrapped in ConfigException.
			throw new ConfigException(e);
		}
	}

	/**
	 * Only logs the end of the update.
	 */
	protected void processAfterUpdateChildNodes()
	throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("End MotorConfigWeppliCarton update.");
		}
		catch (Exception e)
		{
			throw new ConfigException("Creation of MotorConfigWeppliCarton" + " - " + hotAttrContainer.getAttrValue("idt_weppli_name") + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Maps a DOM child node to a new child carton that is already configured from that node. Text
	 * and comment nodes yield null, and any other unrecognised element name throws
	 * ConfigException.
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
	throws ConfigException
	{
		String new_node_name = newNode.getNodeName();

		IHotConfigurableObj ret_hotConfigurable = null;


		// "#text" and "#comment" are the DOM node names for text and comment nodes, such as
		// whitespace between elements.
		if (new_node_name.equals("#text")
			|| new_node_name.equals("#comment"))
		{
			;
		}
		else if (new_node_name.equals("Filter"))
		{
			// Each branch works on its own copy of initAttrContext, so the keys it sets or removes
			// never leak into other children.
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			// The listener is the core held in the field at this moment; it is assigned in
			// processBeforeUpdateChildNodes.
			temp_initAttrContext.setAttr("iFilterInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			// Children get this carton's priority as their parent priority; for example, "2" here
			// gives a child priority of 3.
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FilterCarton();

			// Children are initialised, begun and updated in that order, so the child is fully
			// configured with this node before it is returned.
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("FilterMap"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FilterMapCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("JsFilterMapper"))
		{
			// A mapper gets the core under both the filter and filter-map listener keys.
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterMapperCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("JsFilter"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("JsFilterMap"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterMapCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("ContentTypeMap"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new ContentTypeMapCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("Weblet"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new WebletCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}
		else if (new_node_name.equals("WebletMap"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new WebletMapCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}
		else if (new_node_name.equals("JsletMapper"))
		{
			// As with JsFilterMapper, the mapper gets the core under both listener keys.
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsletInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.setAttr("iJsletMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsletMapperCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}
		else if (new_node_name.equals("FwdMapper"))
		{
			// A forward mapper registers the core under both Weblet listener keys.
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FwdMapperCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}
		else if (new_node_name.equals("Pagelet"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletInfoActionListener", weppliContextCore );		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new PageletCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("PageletMap"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletMapInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new PageletMapCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("NCron"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			// NCron gets the core itself under "weppliContextCore", not under a listener key.
			temp_initAttrContext.setAttr("weppliContextCore", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new NCronCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if (new_node_name.equals("TagManager"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", weppliContextCore);		// リスナー変更
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new TagManagerCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}

		else if (new_node_name.equals("InitStrAttr"))
		{
			AttrContext				temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			// Registers this carton, so the child's attribute changes arrive at attrChanged and
			// attrRemoved and are forwarded to the core.
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);	// リスナー変更

			ret_hotConfigurable = new InitStrAttrCarton();

			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}


		else
		{
			// Any element name without a branch here is rejected.
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}

		// Null only for text and comment nodes; every other path has either built a carton or
		// thrown.
		return ret_hotConfigurable;
	}



	/**
	 * Destroys the core created by the update step.
	 */
	protected void processDestroy()
	{
		weppliContextCore.destroy();
	}

	/**
	 * Forwards each init-attribute change from an InitStrAttr child into the core's init
	 * attributes.
	 */
	public void attrChanged(String key, String value)
	{
		weppliContextCore.setInitAttr(key, value);
	}

	/**
	 * Removes the key from the core's init attributes.
	 */
	public void attrRemoved(String key)
	{
		weppliContextCore.removeInitAttr(key);
	}
}
