package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.filter.IEndPointFilterInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Binds one EndPointFilter element to a LoadingInfoImpl (class name from filter_class_name, init
 * attributes from InitStrAttr children) and keeps the IEndPointFilterInfoActionListener in step with it:
 * added once, then replaced on change, restored on rollback, removed on destroy.
 */
public class EndPointFilterCarton extends ACartonBase implements IStrAttrActionListener {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private IEndPointFilterInfoActionListener iEndPointFilterInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;
	private StrAttrContext initStrAttrContext = new StrAttrContext();
	private boolean fg_loading_info_update = false;

	@Override
	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				hierarchy_priority_str = String.valueOf(
						Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1);
				iEndPointFilterInfoActionListener = 
						(IEndPointFilterInfoActionListener)initContext.getAttr("iEndPointFilterInfoActionListener");
				filePriorityCard = (FilePriorityCard)initContext.getAttr("file_priority_card");

				super.idt_attr_name = "idt_name";
				super.element_name = "EndPointFilter";

				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				super.hotAttrContainer.addNewAttr("filter_class_name", "", strValChecker);
				super.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);

				super.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			}
		}
	}

	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;

		// text and comment nodes produce no child object
		if (!new_node_name.equals("#text") && !new_node_name.equals("#comment")) {
			if (new_node_name.equals("InitStrAttr")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
				temp_initAttrContext.setAttr("iStrAttrActionListener", this);

				ret_hotConfigurable = new InitStrAttrCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else {
				throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
			}
		}
		return ret_hotConfigurable;
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// The first pass, or any change of this element's attributes, rebuilds the info.
		if (loadingInfoImpl == null || this.hotAttrContainer.hasChange()) {
			fg_loading_info_update = true;
		}
	}

	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		// Built only after the children ran, so the InitStrAttr values are already in.
		if (fg_loading_info_update) {
			// Within one transaction only the first swap keeps its old info, so rollback goes back
			// to the committed one.
			if (old_loadingInfoImpl == null) {
				old_loadingInfoImpl = loadingInfoImpl;
			}
			reportLoadingInfo();
		}
	}

	/**
	 * Builds the info from the current attributes and InitStrAttr values and hands it to the
	 * listener, as an add the first time and as an update after that.
	 */
	private void reportLoadingInfo() {
		String temp_delegate_priority_str = "0";
		// Only the exact string "true" raises the delegate priority to 1.
		if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
			temp_delegate_priority_str = "1";
		}

		LoadingInfoImpl new_loadingInfoImpl = new LoadingInfoImpl(
				this.hotAttrContainer.getAttrValue("idt_name"), filePriorityCard,
				temp_delegate_priority_str, this.hotAttrContainer.getAttrValue("priority"),
				hierarchy_priority_str, this.hotAttrContainer.getAttrValue("sib_priority"));
		new_loadingInfoImpl.setLoadClassName(this.hotAttrContainer.getAttrValue("filter_class_name"));
		String[] init_attr_name_arr = initStrAttrContext.getAttrKeys();
		for (int i = 0; i < init_attr_name_arr.length; i++) {
			new_loadingInfoImpl.setAttr(init_attr_name_arr[i], initStrAttrContext.getAttr(init_attr_name_arr[i]));
		}

		LoadingInfoImpl prev_loadingInfoImpl = loadingInfoImpl;
		loadingInfoImpl = new_loadingInfoImpl;
		if (prev_loadingInfoImpl != null) {
			this.iEndPointFilterInfoActionListener.updateEndPointFilterInfo(prev_loadingInfoImpl, loadingInfoImpl);
		} else {
			this.iEndPointFilterInfoActionListener.addEndPointFilterInfo(loadingInfoImpl);
		}
		fg_loading_info_update = false;
	}

	@Override
	protected void processCommitConfig() {
		old_loadingInfoImpl = null;
		// InitStrAttr children removed in this transaction are destroyed by the commit, after the
		// update: their removal is reported here.
		if (fg_loading_info_update) {
			reportLoadingInfo();
		}
	}

	@Override
	protected void processRollbackConfig() {
		fg_loading_info_update = false;
		if (old_loadingInfoImpl != null) {
			this.iEndPointFilterInfoActionListener.updateEndPointFilterInfo(loadingInfoImpl, old_loadingInfoImpl);
			loadingInfoImpl = old_loadingInfoImpl;
			old_loadingInfoImpl = null;
		}
	}

	@Override
	protected void processDestroy() {
		if (loadingInfoImpl != null) {
			this.iEndPointFilterInfoActionListener.removeEndPointFilterInfo(loadingInfoImpl);
		}
	}

	@Override
	public void attrChanged(String key, String value) {
		initStrAttrContext.setAttr(key, value);
		fg_loading_info_update = true;
	}

	@Override
	public void attrRemoved(String key) {
		initStrAttrContext.removeAttr(key);
		fg_loading_info_update = true;
	}
}
