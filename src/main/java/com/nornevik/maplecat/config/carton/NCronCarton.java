/*
 * Runs a scheduled job through an NCronWorker whose lifecycle follows the configuration cycle.
 * processBeginConfig stops the worker, and processBeforeUpdateChildNodes hands it a new attribute
 * snapshot when the attributes changed. processCommitConfig or processRollbackConfig starts it
 * again. The previous snapshot is kept until commit so that rollback can reconfigure the worker
 * with it. Only text and comment nodes may appear inside the element.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.ncron.NCronWorker;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class NCronCarton extends ACartonBase
{
	private AttrContext		initAttrContext = null;
	private boolean		fg_class_inited = false;

	/**
	 * Snapshot of the attributes last given to the worker; it is null until the first update.
	 */
	private StrAttrContext	cartonAttrContext = null;
	/**
	 * Snapshot from before the current update, kept only until commit or rollback so rollback can
	 * restore it.
	 */
	private StrAttrContext	old_cartonAttrContext = null;
	/**
	 * Set when an update applies a new snapshot and cleared after the update or on rollback, so
	 * each cycle starts false.
	 */
	private boolean		fg_loading_init_attr_context_update = false;

	/**
	 * Created once in init and reused for every configuration cycle.
	 */
	private NCronWorker		nCronWorker = null;

	public NCronCarton()
	{
	}

	public void init(AttrContext p_initAttrContext)
	{
		synchronized(this)
		{
			if (fg_class_inited != true)
			{
				// キャッシュ
				initAttrContext = p_initAttrContext;

				// 必須IDT属性を設定
				idt_attr_name = "idt_name";
				// このオブジェクトのエレメント名を設定(終了タグのチェック時に利用)
				element_name = "NCron";

				// ホット属性設定動’コンテナ
				hotAttrContainer = new HotAttrContainer();
				// Hot属性を追加
				// 名前
				hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);

				// Weppliパス
				hotAttrContainer.addNewAttr("nsp_context_uri_path", "", strValChecker);

				// 曜日
				hotAttrContainer.addNewAttr("day_of_week", "", strValChecker);
				// 月
				hotAttrContainer.addNewAttr("month", "", strValChecker);
				// 日付
				hotAttrContainer.addNewAttr("day_of_month", "", strValChecker);
				// 時間
				hotAttrContainer.addNewAttr("hour", "", strValChecker);
				// 分
				hotAttrContainer.addNewAttr("minute", "", strValChecker);


				// Hot設定動的設定オブジェクトコンテナ
				hotConfigObjContainer = new HotConfigObjContainer();



				// NCronWorker 作成
				AttrContext 			temp_initAttrContext = initAttrContext.createCopy();

				// The worker gets a copy of the init context.
				nCronWorker = new NCronWorker();
				nCronWorker.init(temp_initAttrContext);

				fg_class_inited = true;
			}
		}
	}

	/**
	 * Permits no child elements: text and comment nodes give null, and any other node throws
	 * ConfigException with its name.
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
	throws ConfigException
	{
		String new_node_name = newNode.getNodeName();

		IHotConfigurableObj ret_hotConfigurable = null;


		if (new_node_name.equals("#text")
			|| new_node_name.equals("#comment"))
		{
			;
		}
		else
		{
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}

	/**
	 * Takes a snapshot on the first pass, or when the container reports a change, and configures
	 * the worker with it. Otherwise the worker keeps its current settings.
	 */
	protected void processBeforeUpdateChildNodes()
	throws ConfigException
	{
		// Configuration Copy
		if (cartonAttrContext == null
			|| hotAttrContainer.hasChange() == true)
		{
			// Keeps the outgoing snapshot for rollback; on the first pass this is null.
			old_cartonAttrContext = cartonAttrContext;
			cartonAttrContext = hotAttrContainer.getAttrCopy();

			nCronWorker.configure(cartonAttrContext);

			fg_loading_init_attr_context_update = true;
		}
	}

	protected void processAfterUpdateChildNodes()
	throws ConfigException
	{
		if (fg_loading_init_attr_context_update == true)
		{
			fg_loading_init_attr_context_update = false;
		}
	}

	protected void processDestroy()
	{
		if (nCronWorker != null)
		{
			nCronWorker.stop();
		}
	}

	/**
	 * Restores the previous snapshot if one was kept, then restarts the worker. Example: on a
	 * first configuration the old snapshot is null, so the worker restarts with the settings just
	 * applied; when nothing changed, only the restart happens.
	 */
	protected void processRollbackConfig()
	{
		if (old_cartonAttrContext != null)
		{
			nCronWorker.configure(old_cartonAttrContext);
			old_cartonAttrContext = null;
		}

		if (nCronWorker != null)
		{
			nCronWorker.start();
		}

		if (fg_loading_init_attr_context_update == true)
		{
			fg_loading_init_attr_context_update = false;
		}
	}

	/**
	 * Stops the worker so that no job runs while its settings may be replaced; it stays stopped
	 * until commit or rollback starts it.
	 */
	protected void processBeginConfig()
	{
		if (nCronWorker != null)
		{
			nCronWorker.stop();
		}
	}

	/**
	 * Drops the kept snapshot, since rollback is no longer possible, and restarts the worker with
	 * its new settings.
	 */
	protected void processCommitConfig()
	{
		old_cartonAttrContext = null;

		if (nCronWorker != null)
		{
			nCronWorker.start();
		}
	}

}
