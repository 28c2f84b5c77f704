package com.nornevik.maplecat.core;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.config.IPriorityInfo;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.FilterPrioritizedLoadingCache;
import com.nornevik.maplecat.filter.IEndPointFilterInfoActionListener;
import com.nornevik.maplecat.filter.IEndPointFilterMapInfoActionListener;
import com.nornevik.maplecat.filter.IFilterInfoActionListener;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.host.HostManager;
import com.nornevik.maplecat.javascriptlet.JsletUtils;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.JsFilterLoader;
import com.nornevik.maplecat.jsfilter.JsFilterUtils;
import com.nornevik.maplecat.jslib.JsLibUtils;
import com.nornevik.maplecat.loader.FirecatContextClassLoader;
import com.nornevik.maplecat.loader.IRepository;
import com.nornevik.maplecat.loader.RepositoryFactory;
import com.nornevik.maplecat.nsp.jstag.IJsTagManager;
import com.nornevik.maplecat.nsp.jstag.JsTagUtils;
import com.nornevik.maplecat.nsp.ntag.ITagManagerInfoActionListener;
import com.nornevik.maplecat.page.IContentTypeMapInfo;
import com.nornevik.maplecat.page.IContentTypeMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.priority.PriorityManager;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IMotorContext;
import com.nornevik.weppli.nsp.ntag.ITagManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.ObjVector;
import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * Besides IMotorContext it implements every listener interface whose callbacks it also exposes as
 * public methods, so an instance can be passed wherever one of those listeners is expected,
 * including to the add...ActionListener methods of another context.
 */
public class MotorContextCore implements IMotorContext,
	IFilterInfoActionListener,
	IFilterMapInfoActionListener,
	IEndPointFilterInfoActionListener,
	IEndPointFilterMapInfoActionListener,
	ITagManagerInfoActionListener,
	IContentTypeMapInfoActionListener,
	IJsFilterInfoActionListener,
	IJsFilterMapInfoActionListener{

	/**
	 * Attribute context handed to init; its "privilege_key_obj" attribute is what selects the
	 * MotorManager.
	 */
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	/**
	 * Free-form runtime attributes behind getAttr/setAttr; these accessors do not synchronize on
	 * this context.
	 */
	private AttrContext motorAttrContext = null;
	/**
	 * String-valued init attributes; writes synchronize on this context, reads do not.
	 */
	private StrAttrContext initStrAttrContext = null;
	/**
	 * Store of plain filter definitions, each added with a verified priority string;
	 * getMappedFilters asks it for filter instances by load name, and rebuildContextClassLoader
	 * swaps its class loader and clears its cached objects.
	 */
	private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache = null;
	/**
	 * Maps URL patterns to ILoadingMapInfo entries whose load name points into
	 * filterPrioritizedLoadingCache; getMappedFilters joins the two.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper = null;
	/**
	 * Registered plain filter definition listeners; each add, remove or update called with
	 * notification enabled is forwarded to all of them.
	 */
	private ObjVector filterActionListenerVector = null;
	/**
	 * Registered plain filter mapping listeners, notified the same way for map info changes.
	 */
	private ObjVector filterMapActionListenerVector = null;
	
	/**
	 * Loader holding js filter definitions; getMappedJsFilters asks it for filters by load name.
	 */
	private JsFilterLoader jsFilterLoader = null;
	/**
	 * Maps URL patterns to js filter map infos whose load names point into jsFilterLoader.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper jsFilterNameMapper = null;
	private ObjVector jsFilterActionListenerVector = null;
	private ObjVector jsFilterMapActionListenerVector = null;
	
	/**
	 * Store of end-point filter definitions, kept apart from plain filters but given the same
	 * class loader on every rebuild.
	 */
	private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache = null;
	/**
	 * Maps URL patterns to end-point filter map infos whose load names point into
	 * endPointFilterPrioritizedLoadingCache.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper = null;
	private ObjVector endPointFilterActionListenerVector = null;
	private ObjVector endPointFilterMapActionListenerVector = null;
	
	/**
	 * Maps extension patterns to content type infos; the "*" and "*.nsp" patterns are never stored
	 * here but go to the two specified defaults below.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper = null;
	private String DEFAULT_CONTENT_TYPE = "content/unknown";
	/**
	 * Set by a content type info listing "*"; while null, getDefaultContentType falls back to
	 * DEFAULT_CONTENT_TYPE.
	 */
	private String specified_default_content_type = null;

	private String DEFAULT_NSP_CONTENT_TYPE = "text/html; charset=ISO-8859-1";
	/**
	 * Set by a content type info listing "*.nsp"; while null, getDefaultNspContentType falls back
	 * to DEFAULT_NSP_CONTENT_TYPE.
	 */
	private String specified_default_nsp_content_type = null;
	
	/**
	 * Taken from motorManager in init; reloadContextRepositoriesAndClassLoader uses it to reach
	 * every host context.
	 */
	private HostManager hostManager = null;
	private MotorManager motorManager = null;
	/**
	 * Taken from motorManager in init; getVerifiedPriorityStr uses it to accept or reject each
	 * priority card.
	 */
	private PriorityManager priorityManager = null;

	/**
	 * Null until rebuildContextPath resolves the base directory and reset to null when that
	 * directory does not exist, which also forces the next call to resolve again.
	 */
	private URI unresolved_real_base_pathUri = null;
	/**
	 * Canonical form of the base directory; repository building reads jars and classes relative to
	 * it.
	 */
	private File unresolved_real_base_pathDir = null;
	/**
	 * The base_path value the two fields above were built from; rebuildContextPath compares it
	 * with base_path to spot a change.
	 */
	private String curr_base_path = "";
	
	/**
	 * Null until the deploy directory resolves and reset to null when it does not exist, so the
	 * next rebuild retries.
	 */
	private URI unresolved_real_deploy_pathUri = null;
	private File unresolved_real_deploy_pathDir = null;
	/**
	 * The deploy_path value the deploy fields were built from, compared in rebuildContextPath.
	 */
	private String curr_deploy_path = "";
	
	private String context_config_filename = "motor.xml";
	private String base_path = "";
	/**
	 * Relative to the base directory; RepositoryFactory receives it together with
	 * unresolved_real_base_pathDir.
	 */
	private String base_repository_class_path = "MOTOR_BINF/classes/";
	/**
	 * Directory under the base directory whose jar files each become one repository.
	 */
	private String base_repository_lib_path = "MOTOR_BINF/lib/";
	/**
	 * Like the other base_context_* paths, used as is when it starts with "/", otherwise appended
	 * to the resolved base path.
	 */
	private String base_context_conf_path = "sys/conf/";
	private String base_context_jstag_path = "sys/jstag/";
	private String base_context_jslet_path = "sys/jslet/";
	private String base_context_jsfilter_path = "sys/jsfilter/";
	private String base_context_jslib_path = "sys/jslib/";
	private FilePriorityCard baseFilePriorityCard = null;

	/**
	 * Relative to the resolved base path unless it starts with "/".
	 */
	private String deploy_path = "WEBHOST/";
	/**
	 * Like the other deploy_context_* paths, appended to the resolved deploy path unless absolute,
	 * so "../" here names a directory beside the deploy directory.
	 */
	private String deploy_context_conf_path = "../conf/";
	private String deploy_context_jstag_path = "../jstag/";
	private String deploy_context_jslet_path = "../jslet/";
	private String deploy_context_jslib_path = "../jslib/";
	private String deploy_context_jsfilter_path = "../jsfilter/";
	private FilePriorityCard deployFilePriorityCard = null;

	/**
	 * Base repositories keyed by the class directory's URI string or by each jar's path string;
	 * refreshContextRepositoriesAndClassLoader checks these keys to skip jars already loaded.
	 */
	private AttrContext baseRepositories = null;
	/**
	 * Destroyed and cleared together with baseRepositories, and passed as the second repository
	 * set when the class loader is built.
	 */
	private AttrContext deployRepositories = null;
	/**
	 * Passed to every RepositoryFactory call, so a change takes effect only at the next repository
	 * rebuild or refresh.
	 */
	private boolean fg_allow_linking = false;
	private boolean fg_disallow_view_src = false;
	/**
	 * Null before the first reloadContextRepositoriesAndClassLoader and between its clear and
	 * rebuild steps.
	 */
	private FirecatContextClassLoader firecatContextClassLoader = null;
	private MotorContextProxy motorContextProxy = null;
	private MotorContextTagManager motorContextTagManager = null;
	private MotorObjectFactory motorObjectFactory = null;
	/**
	 * Thread that currently owns the lock()/unlock() lock, or null when no thread owns it.
	 */
	private Thread lockingThread = null;

	/**
	 * Zero-length arrays passed to the ...AsArr calls; the results of those calls are cast to
	 * these same array types.
	 */
	private IFilterInfoActionListener[] iFilterInfoActionListener_typeArr = new IFilterInfoActionListener[0];
	private IFilterMapInfoActionListener[] iFilterMapInfoActionListener_typeArr = new IFilterMapInfoActionListener[0];
	private IJsFilterInfoActionListener[] iJsFilterInfoActionListener_typeArr = new IJsFilterInfoActionListener[0];
	private IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_typeArr = new IJsFilterMapInfoActionListener[0]; 
	private IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_typeArr = new IEndPointFilterInfoActionListener[0];
	private IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_typeArr = new IEndPointFilterMapInfoActionListener[0];
	private ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];
	private ILoadingMapInfo[] iLoadingMapInfo_typeArr = new ILoadingMapInfo[0];
	private IRepository[] iRepository_typeArr = new IRepository[0];

	/**
	 * Must run before any other method, since every store, mapper and manager used elsewhere is
	 * created here; the whole setup runs under this context's monitor.
	 */
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				motorContextProxy = new MotorContextProxy(this);
				// motorManager has to be set first because the host and priority managers below
				// come from it, and the conf path calls at the end read its app home.
				motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
				motorContextTagManager = new MotorContextTagManager(this);
				hostManager = motorManager.getHostManager();
				priorityManager = motorManager.getPriorityManager();
				filterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
				filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				// Each loading cache and the js filter loader get a reference back to this
				// context.
				filterPrioritizedLoadingCache.setWrappingContext(this);
				filterActionListenerVector = new ObjVector();
				filterMapActionListenerVector = new ObjVector();
				
				jsFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
				jsFilterLoader = new JsFilterLoader();
				jsFilterLoader.setWrappingContext(this);
				jsFilterActionListenerVector = new ObjVector();
				jsFilterMapActionListenerVector = new ObjVector();
				endPointFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
				endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				endPointFilterPrioritizedLoadingCache.setWrappingContext(this);
				endPointFilterActionListenerVector = new ObjVector();
				endPointFilterMapActionListenerVector = new ObjVector();
				contentTypeMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
				baseRepositories = new AttrContext();
				deployRepositories = new AttrContext();
				motorAttrContext = new AttrContext();
				initStrAttrContext = new StrAttrContext();
				baseFilePriorityCard = new FilePriorityCard("1", "0");
				deployFilePriorityCard = new FilePriorityCard("1", "1");
				// Created last because the conf paths it receives are computed through
				// getUnresolvedRealBasePath, which needs motorManager; they reflect the base_path
				// and deploy_path values current at this moment.
				motorObjectFactory = new MotorObjectFactory(
					this,
					getUnresolvedRealBaseContextConfPath(),
					getUnresolvedRealDeployContextConfPath());
			}
		}
	}

	public MotorContextTagManager getMotorContextTagManager() {
		return motorContextTagManager;
	}

	/**
	 * Returns the MotorContextProxy built in init around this context, or null before init.
	 */
	public IMotorContext getProxy() {
		return motorContextProxy;
	}

	public Object getAttr(String param_attr_name) {
		return motorAttrContext.getAttr(param_attr_name);
	}

	public String[] getAttrNames() {
		return motorAttrContext.getAttrKeys();
	}

	public void setAttr(String param_attr_name, Object param_attr_value) {
		motorAttrContext.setAttr(param_attr_name, param_attr_value);
	}

	public void removeAttr(String param_attr_name) {
		motorAttrContext.removeAttr(param_attr_name);
	}

	/**
	 * Reads without synchronizing, while setInitAttr and removeInitAttr hold this context's
	 * monitor.
	 */
	public String getInitAttr(String param_attr_name) {
		return initStrAttrContext.getAttr(param_attr_name);
	}

	public void setInitAttr(
		String param_attr_name,
		String param_attr_value) {
		synchronized (this) {
			initStrAttrContext.setAttr(param_attr_name, param_attr_value);
		}
	}

	public void removeInitAttr(String param_attr_name) {
		synchronized (this) {
			initStrAttrContext.removeAttr(param_attr_name);
		}
	}

	public String[] getInitAttrNames() {
		return initStrAttrContext.getAttrKeys();
	}
	
	/**
	 * Adds repositories only for jar files that appeared under the lib directory since the last
	 * build; it needs a built class loader, so it belongs after
	 * reloadContextRepositoriesAndClassLoader.
	 */
	public void refreshContextRepositoriesAndClassLoader() {
		
		/* base repositories: lib repositories */
		String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(unresolved_real_base_pathDir, base_repository_lib_path, fg_allow_linking);
		// A null result means no jar paths were returned, and nothing is added.
		if (base_repository_lib_path_arr != null){
			int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
			IRepository iRepository = null;
			for (int i = 0; i < base_repository_lib_repository_count; i++) {
				// Jars already keyed in baseRepositories are skipped, so a refresh never registers
				// the same jar twice; jars that vanished stay registered until a full reload.
				if (!baseRepositories.hasAttr(base_repository_lib_path_arr[i])){
					iRepository = RepositoryFactory.createJarRepository(unresolved_real_base_pathDir, base_repository_lib_path_arr[i], fg_allow_linking);
					baseRepositories.setAttr(base_repository_lib_path_arr[i], iRepository);
					// The new repository goes straight into the live class loader instead of
					// rebuilding it, so already loaded classes and cached filters are kept.
					firecatContextClassLoader.addSelfRepository(iRepository);
				}
			}	
		}
		
	}
	
	
	/**
	 * All the *ContextConfPath, *JsTagPath, *JsletPath, *JsFilterPath and *JslibPath getters share
	 * this shape: an absolute setting is kept, a relative one is prefixed with the resolved base
	 * or deploy path, and a trailing "/" is ensured.
	 */
	public String getUnresolvedRealBaseContextConfPath(){
		String ret_str = base_context_conf_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			// With a resolved base path of "/srv/app/", the default "sys/conf/" becomes
			// "/srv/app/sys/conf/".
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		// The trailing "/" lets callers append a file name by plain concatenation.
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	public String getUnresolvedRealDeployContextConfPath(){
		// With a deploy path of "/srv/app/WEBHOST/", the default "../conf/" becomes
		// "/srv/app/WEBHOST/../conf/"; the ".." stays unresolved in the string.
		String ret_str = deploy_context_conf_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealDeployPath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}

	/**
	 * Base js tag directory; getScriptForTag reads here before trying the deploy one.
	 */
	public String getUnresolvedRealBaseContextJsTagPath(){
		String ret_str = base_context_jstag_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	/**
	 * Deploy js tag directory, the fallback in getScriptForTag.
	 */
	public String getUnresolvedRealDeployContextJsTagPath(){
		String ret_str = deploy_context_jstag_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealDeployPath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}

	/**
	 * Base jslet directory, read first by getScriptForJslet.
	 */
	public String getUnresolvedRealBaseContextJsletPath(){
		String ret_str = base_context_jslet_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	/**
	 * Deploy jslet directory, the fallback in getScriptForJslet.
	 */
	public String getUnresolvedRealDeployContextJsletPath(){
		String ret_str = deploy_context_jslet_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealDeployPath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	/**
	 * Base js filter directory, read first by the private getScriptForJsFilter.
	 */
	public String getUnresolvedRealBaseContextJsFilterPath(){
		String ret_str = base_context_jsfilter_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	/**
	 * Deploy js filter directory, the fallback for js filter scripts.
	 */
	public String getUnresolvedRealDeployContextJsFilterPath(){
		String ret_str = deploy_context_jsfilter_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealDeployPath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}

	/**
	 * Base jslib directory, read first by getScriptForJsLib.
	 */
	public String getUnresolvedRealBaseContextJslibPath(){
		String ret_str = base_context_jslib_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}

	/**
	 * Deploy jslib directory, the fallback in getScriptForJsLib.
	 */
	public String getUnresolvedRealDeployContextJslibPath(){
		String ret_str = deploy_context_jslib_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealDeployPath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}

	/**
	 * Root of every base-relative path: a relative base_path is joined to the motor manager's app
	 * home by plain concatenation.
	 */
	public String getUnresolvedRealBasePath(){
		String ret_str = base_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			// With an app home of "/srv/app/", an empty base_path gives "/srv/app/" and "site/"
			// gives "/srv/app/site/"; no separator is inserted between the two parts.
			ret_str = motorManager.getApp_home() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	
	/**
	 * A relative deploy_path resolves against the base path, so the default "WEBHOST/" gives
	 * "/srv/app/WEBHOST/" for a base of "/srv/app/".
	 */
	public String getUnresolvedRealDeployPath(){
		String ret_str = deploy_path;
		if (!GenUtils.strStartsWith(ret_str, "/")){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if (!GenUtils.strEndsWith(ret_str, "/")){
			ret_str = ret_str + "/";
		}
		return ret_str;
	}
	

	/**
	 * Resolves and checks the base and deploy directories, only redoing the work whose inputs
	 * changed; it must succeed before repositories are built, since they read the canonical base
	 * directory.
	 */
	public void rebuildContextPath() {
		synchronized (this) {
			try {
				boolean fg_base_path_rebuilt = false;
				// Rebuilds on first use (URI still null) or when base_path differs from the value
				// last resolved.
				if (unresolved_real_base_pathUri == null || base_path.equals(curr_base_path) == false) {
					fg_base_path_rebuilt = true;
					curr_base_path = base_path;
					unresolved_real_base_pathUri = FileManager.me.createUriObjWithRawPath(getUnresolvedRealBasePath());
					unresolved_real_base_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_base_pathUri);
					// Canonicalizing folds "." and ".." parts, so the directory object no longer
					// holds the unresolved form.
					unresolved_real_base_pathDir = unresolved_real_base_pathDir.getCanonicalFile();
					// On a missing directory the URI and curr_base_path are reset before throwing,
					// so the next call tries again instead of treating the bad path as current.
					if (!unresolved_real_base_pathDir.exists()) {
						unresolved_real_base_pathUri = null;
						curr_base_path = "";
						throw new ConfigRtException("Motor Context base_path does not exist at path: " + unresolved_real_base_pathDir.toString());
					}
				}
	
				// The deploy directory is also redone whenever the base was, because a relative
				// deploy_path resolves against the base path.
				if (
					unresolved_real_deploy_pathUri == null || 
					deploy_path.equals(curr_deploy_path) == false ||
					fg_base_path_rebuilt == true) {
	
					curr_deploy_path = deploy_path;
					unresolved_real_deploy_pathUri = FileManager.me.createUriObjWithRawPath(getUnresolvedRealDeployPath());
					unresolved_real_deploy_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_deploy_pathUri);
					unresolved_real_deploy_pathDir = unresolved_real_deploy_pathDir.getCanonicalFile();
					if (!unresolved_real_deploy_pathDir.exists()) {
						unresolved_real_deploy_pathUri = null;
						curr_deploy_path = "";
						throw new ConfigRtException("Motor Context deploy_path does not exist at path: " + unresolved_real_deploy_pathDir.toString());
					}
				}
			} catch (URISyntaxException use) {
				throw new ConfigRtException(use);
			} catch (IOException ioe) {
				throw new ConfigRtException(ioe);
			}
		}
	}

	/**
	 * Full rebuild under this context's monitor: old repositories and loader are destroyed first,
	 * then the repositories are rebuilt before the loader, because the loader is built from the
	 * repository arrays as they are at that moment.
	 */
	public void reloadContextRepositoriesAndClassLoader() {
		synchronized (this) {
			clearContextRepositories();
			clearContextClassLoader();
			rebuildContextRepositories();
			rebuildContextClassLoader();
			// Host contexts are reloaded only after this context has its new class loader in
			// place.
			HostContextCore[] hostContextCore_arr = hostManager.getAllHostContextCores();
			int context_count = hostContextCore_arr.length;
			for (int i = 0; i < context_count; i++) {
				hostContextCore_arr[i].reloadContextRepositoriesAndClassLoader();
			}
		}
	}

	private void clearContextRepositories() {
		// Each repository is destroyed before the map is emptied, for base and deploy sets alike.
		int repository_count = baseRepositories.size();
		IRepository iRepository = null;
		for (int i = 0; i < repository_count; i++) {
			iRepository = (IRepository) baseRepositories.getValueAt(i);
			iRepository.destroy();
		}
		baseRepositories.removeAllAttrs();
		repository_count = deployRepositories.size();
		for (int i = 0; i < repository_count; i++) {
			iRepository = (IRepository) deployRepositories.getValueAt(i);
			iRepository.destroy();
		}
		deployRepositories.removeAllAttrs();
	}

	private void clearContextClassLoader() {
		synchronized (this) {
			// Destroying the old loader and nulling the field leaves getClassLoader returning null
			// until rebuildContextClassLoader runs.
			if (firecatContextClassLoader != null) {
				firecatContextClassLoader.destroy();
				firecatContextClassLoader = null;
			}
		}
	}

	/**
	 * Registers the classes directory and every jar in the lib directory as base repositories;
	 * deploy repositories are not added here.
	 */
	private void rebuildContextRepositories() {
		synchronized (this) {
			/* base repository: classes repository */
			IRepository class_pathRepository = RepositoryFactory.createDirRepository(unresolved_real_base_pathDir, base_repository_class_path, fg_allow_linking);
			// When the factory returns no repository for the classes directory, that directory is
			// simply left out.
			if (class_pathRepository != null) {
				// Keyed by the repository URI string, unlike the jars below, which are keyed by
				// their path string.
				baseRepositories.setAttr(class_pathRepository.getRepositoryUri().toString(), class_pathRepository);
			}

			String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(unresolved_real_base_pathDir, base_repository_lib_path, fg_allow_linking);
			if (base_repository_lib_path_arr != null) {
				int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
				for (int i = 0; i < base_repository_lib_repository_count; i++) {
					baseRepositories.setAttr(
						base_repository_lib_path_arr[i],
						RepositoryFactory.createJarRepository(
							unresolved_real_base_pathDir,
							base_repository_lib_path_arr[i],
							fg_allow_linking));
				}
			}
		}
	}

	private void rebuildContextClassLoader() {
		synchronized (this) {
			// The new loader takes both repository sets as arrays and the system class loader as
			// parent.
			firecatContextClassLoader =
				new FirecatContextClassLoader(
					(IRepository[]) baseRepositories.getAttrValuesAsArr(iRepository_typeArr),
					(IRepository[]) deployRepositories.getAttrValuesAsArr(iRepository_typeArr),
					getParentClassLoader(),
					true);
			// Each cache is cleared before it receives the new loader, so no filter object created
			// through the destroyed loader stays cached.
			filterPrioritizedLoadingCache.clearAllCachedObjs();
			filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
			endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
			endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
		}
	}

	/**
	 * Null until the first reload has built a loader.
	 */
	public ClassLoader getClassLoader() {
		return firecatContextClassLoader;
	}

	public ClassLoader getParentClassLoader() {
		return ClassLoader.getSystemClassLoader();
	}

	/**
	 * Returns the same flag as getAllow_linking.
	 */
	public boolean isAllowContextResourceLinking() {
		return fg_allow_linking;
	}

	public boolean getAllow_linking() {
		return fg_allow_linking;
	}

	/**
	 * Takes effect the next time repositories are built or refreshed, since RepositoryFactory
	 * reads it only then.
	 */
	public void setAllow_linking(boolean fg_allow_linking) {
		this.fg_allow_linking = fg_allow_linking;
	}

	/**
	 * Returns the same flag as getDisallow_view_src.
	 */
	public boolean isDisallowViewSource() {
		return fg_disallow_view_src;
	}

	public boolean getDisallow_view_src() {
		return fg_disallow_view_src;
	}

	public void setDisallow_view_src(boolean fg_disallow_view_src) {
		this.fg_disallow_view_src = fg_disallow_view_src;
	}

	public String getBase_path() {
		return base_path;
	}

	/**
	 * A non-empty stored value always ends in "/", so "site" becomes "site/". rebuildContextPath()
	 * compares this normalised form. deploy_path is stored exactly as given.
	 */
	public void setBase_path(String base_path) {
		// An empty value is kept empty, so getUnresolvedRealBasePath resolves it to the app home
		// itself.
		if(!GenUtils.strEndsWith(base_path, "/") && !"".equals(base_path)){
			this.base_path = base_path + "/";
		}
		else{
			this.base_path = base_path;
		}
	}

	public String getDeploy_path() {
		return deploy_path;
	}

	/**
	 * Any trailing "/" is added at resolution time instead; rebuildContextPath notices the change
	 * by comparing against curr_deploy_path.
	 */
	public void setDeploy_path(String deploy_path) {
		this.deploy_path = deploy_path;
	}

	/**
	 * Null before rebuildContextPath succeeds, and again after a failed base directory check.
	 */
	public URI getContextHomeUri() {
		return unresolved_real_base_pathUri;
	}

	/***********************************************
	 * instantiate object
	 ***********************************************/
	public Object instantiateObject(String class_name) {

		Object ret_obj = null;
		try {
			// Passing true runs static initializers now; a failure there surfaces as
			// ExceptionInInitializerError.
			Class clazz = Class.forName(class_name, true, this.getClassLoader());
				// newInstance needs an accessible no-argument constructor; without one it throws
				// InstantiationException or IllegalAccessException.
				ret_obj = clazz.newInstance();
				if (ret_obj == null) {
					throw new ConfigRtException("Class not found: " + class_name);
				}
		} 
		catch (ExceptionInInitializerError eiie) {ret_obj = null;}
		catch (NoClassDefFoundError ncdfe){ret_obj = null;}
		catch (InstantiationException ie) {ret_obj = null;}
		catch (IllegalAccessException iae){ret_obj = null;}
		catch (ClassNotFoundException cnfe){ret_obj = null;}
		return ret_obj;
	}


	
	
	// +++++++++++++++++++++++++
	// ++++++ filter +++++++
	// +++++++++++++++++++++++++
	public IFilter[] getMappedFilters(String mapping) {
		synchronized (this) {
			IFilter[] ret_filter_arr = null;
			ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[]) filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			int size = iLoadingMapInfo_arr.length;
			// No matching mapping returns null, not an empty array, so callers must check for
			// null.
			if(size!=0) {
				ret_filter_arr = new IFilter[size];
				for (int i = 0; i < size; i++) {
					// A mapping whose load name has no definition in the cache makes the whole
					// call throw, instead of returning a partial list.
					ret_filter_arr[i] = filterPrioritizedLoadingCache.getFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());
					if (ret_filter_arr[i] ==  null) {
						throw new ConfigRtException("Cached Filter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}
			
			return ret_filter_arr;
		}
	}

	/**
	 * Reads the cache without synchronizing on this context.
	 */
	public ILoadingInfo[] getAllFilterInfo() {
		return (ILoadingInfo[]) filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
	}

	/**
	 * The one-argument forms of remove, add and update all notify the listeners; the two-argument
	 * forms with false are used internally to avoid duplicate notifications.
	 */
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext) {
		removeFilterInfo(filterLoadingInitContext, true);
	}

	public void removeFilterInfo(
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
			if (fg_notify_action_listeners) {
				// Listeners run while this context's monitor is held, so a listener that waits on
				// another thread which needs this context would block.
				IFilterInfoActionListener[] iFilterInfoActionListener_arr =
					(IFilterInfoActionListener[]) filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterInfoActionListener_arr[i].removeFilterInfo(filterLoadingInitContext);
				}
			}
		}

	}

	public void addFilterInfo(ILoadingInfo filterLoadingInitContext) {
		addFilterInfo(filterLoadingInitContext, true);
	}

	public void addFilterInfo(
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The cache change goes through updateFilterInfo with a null old entry and
			// notification off, so listeners then receive a single addFilterInfo call, not an
			// update.
			updateFilterInfo(null, filterLoadingInitContext, false);
			if (fg_notify_action_listeners) {
				IFilterInfoActionListener[] iFilterInfoActionListener_arr =
					(IFilterInfoActionListener[]) filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterInfoActionListener_arr[i].addFilterInfo(filterLoadingInitContext);
				}
			}
		}

	}

	/**
	 * Replaces one definition with another in the filter cache and tells the listeners.
	 */
	public void updateFilterInfo(
		ILoadingInfo old_filterLoadingInitContext,
		ILoadingInfo filterLoadingInitContext) {
		updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}

	public void updateFilterInfo(
		ILoadingInfo old_filterLoadingInitContext,
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// Three cases: a cached old entry is swapped for the new one, a null old entry means a
			// plain add, and an old entry not in the cache changes nothing.
			if (filterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)) {
				filterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				filterPrioritizedLoadingCache.addCachedObjInfo(
					filterLoadingInitContext,
					getVerifiedPriorityStr(filterLoadingInitContext));
			} else if (old_filterLoadingInitContext == null) {
				filterPrioritizedLoadingCache.addCachedObjInfo(
					filterLoadingInitContext,
					getVerifiedPriorityStr(filterLoadingInitContext));
			}
			// Listeners are told about the update even when the old entry was unknown and the
			// cache stayed unchanged.
			if (fg_notify_action_listeners) {
				IFilterInfoActionListener[] iFilterInfoActionListener_arr =
					(IFilterInfoActionListener[]) filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterInfoActionListener_arr[i].updateFilterInfo(
						old_filterLoadingInitContext,
						filterLoadingInitContext);
				}
			}
		}
	}

	/**
	 * Returns the map infos across all patterns, unsynchronized.
	 */
	public ILoadingMapInfo[] getAllFilterMapInfo() {
		return (ILoadingMapInfo[]) filterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
	}

	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		addFilterMapInfo(filterMapInfo, true);
	}

	public void addFilterMapInfo(
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The map info's own pattern is its key in the mapper.
			String map_pattern = filterMapInfo.getMap_pattern();
			// An identical pattern and value pair is added only once, so repeated adds do not
			// create duplicate matches in getMappedFilters.
			if (!filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
				filterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
			}
			if (fg_notify_action_listeners) {
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[]) filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterMapInfoActionListener_arr[i].addFilterMapInfo(filterMapInfo);
				}
			}
		}
	}

	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		removeFilterMapInfo(filterMapInfo, true);
	}

	public void removeFilterMapInfo(
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			String map_pattern = filterMapInfo.getMap_pattern();
			// Only the pair under this info's own pattern is removed; a missing pair is ignored,
			// and listeners are still notified.
			if (filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
				filterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}
			if (fg_notify_action_listeners) {
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[]) filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);
				}
			}
		}

	}

	public void updateFilterMapInfo(
		ILoadingMapInfo old_filterMapInfo,
		ILoadingMapInfo filterMapInfo) {
		updateFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}

	public void updateFilterMapInfo(
		ILoadingMapInfo old_filterMapInfo,
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The old info is looked up as a value under any pattern; when found, it is removed
			// and the new one added without notifications, and one update call then reaches the
			// listeners.
			if (filterNameMapper.hasMapWithValue(old_filterMapInfo)) {
				removeFilterMapInfo(old_filterMapInfo, false);
				addFilterMapInfo(filterMapInfo, false);
			} else if (old_filterMapInfo == null) {
				addFilterMapInfo(filterMapInfo, false);
			}
			if (fg_notify_action_listeners) {
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[]) filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo, filterMapInfo);
				}
			}
		}
	}

	/**
	 * Adding an already registered listener does nothing, so one listener receives each event
	 * once; registration is not synchronized on this context.
	 */
	public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {
		if (filterActionListenerVector.contains(iFilterInfoActionListener) == false) {
			filterActionListenerVector.addObj(iFilterInfoActionListener);
		}
	}

	public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {
		if (filterActionListenerVector.contains(iFilterInfoActionListener)) {
			filterActionListenerVector.removeObj(iFilterInfoActionListener);
		}
	}

	public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {
		if (filterMapActionListenerVector.contains(iFilterMapInfoActionListener) == false) {
			filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);
		}
	}

	public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {
		if (filterMapActionListenerVector.contains(iFilterMapInfoActionListener)) {
			filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);
		}
	}

	
	// +++++++++++++++++++++++++
	// ++++++ jsfilter +++++++
	// +++++++++++++++++++++++++
	public IFilter[] getMappedJsFilters(String mapping) {
		synchronized (this) {
			IFilter[] ret_filter_arr = null;
			ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[]) jsFilterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			int size = iLoadingMapInfo_arr.length;
			// No matching mapping returns null, not an empty array.
			if(size!=0) {
				ret_filter_arr = new IFilter[size];
				for (int i = 0; i < size; i++) {
					ret_filter_arr[i] = jsFilterLoader.getJsFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());
					if (ret_filter_arr[i] ==  null) {
						throw new ConfigRtException("JsFilter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}
			return ret_filter_arr;
		}
	}

	/**
	 * Reads the js filter loader without synchronizing on this context.
	 */
	public ILoadingInfo[] getAllJsFilterInfo() {
		return (ILoadingInfo[]) jsFilterLoader.getAllJsFilterInfosAsArr(iLoadingInfo_typeArr);
	}

	public void removeJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext) {
		removeJsFilterInfo(jsFilterLoadingInitContext, true);
	}

	public void removeJsFilterInfo(
		ILoadingInfo jsFilterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The loader entry is removed before any listener is told.
			jsFilterLoader.removeJsFilterInfo(jsFilterLoadingInitContext);
			if (fg_notify_action_listeners) {
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr =
					(IJsFilterInfoActionListener[]) jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterInfoActionListener_arr[i].removeJsFilterInfo(jsFilterLoadingInitContext);
				}
			}
		}
	}

	public void addJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext) {
		addJsFilterInfo(jsFilterLoadingInitContext, true);
	}

	public void addJsFilterInfo(
		ILoadingInfo jsFilterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The change goes through updateJsFilterInfo with a null old entry and notification
			// off, so listeners get just one addJsFilterInfo call.
			updateJsFilterInfo(null, jsFilterLoadingInitContext, false);
			if (fg_notify_action_listeners) {
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr =
					(IJsFilterInfoActionListener[]) jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterInfoActionListener_arr[i].addJsFilterInfo(jsFilterLoadingInitContext);
				}
			}
		}
	}

	public void updateJsFilterInfo(
		ILoadingInfo old_jsFilterLoadingInitContext,
		ILoadingInfo jsFilterLoadingInitContext) {
		updateJsFilterInfo(old_jsFilterLoadingInitContext, jsFilterLoadingInitContext, true);
	}

	public void updateJsFilterInfo(
		ILoadingInfo old_jsFilterLoadingInitContext,
		ILoadingInfo jsFilterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// Same three cases as updateFilterInfo: swap a known old entry, add when old is null,
			// otherwise leave the loader unchanged.
			if (jsFilterLoader.hasJsFilterInfo(old_jsFilterLoadingInitContext)) {
				jsFilterLoader.removeJsFilterInfo(old_jsFilterLoadingInitContext);
				jsFilterLoader.addJsFilterInfo(
					jsFilterLoadingInitContext,
					getVerifiedPriorityStr(jsFilterLoadingInitContext));
			} else if (old_jsFilterLoadingInitContext == null) {
				jsFilterLoader.addJsFilterInfo(
					jsFilterLoadingInitContext,
					getVerifiedPriorityStr(jsFilterLoadingInitContext));
			}
			// Listeners are notified whether or not the loader changed.
			if (fg_notify_action_listeners) {
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr =
					(IJsFilterInfoActionListener[]) jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterInfoActionListener_arr[i].updateJsFilterInfo(
						old_jsFilterLoadingInitContext,
						jsFilterLoadingInitContext);
				}
			}
		}
	}

	public ILoadingMapInfo[] getAllJsFilterMapInfo() {
		return (ILoadingMapInfo[]) jsFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
	}

	/**
	 * Notifies js filter map listeners by default.
	 */
	public void addJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo) {
		addJsFilterMapInfo(jsFilterMapInfo, true);
	}

	public void addJsFilterMapInfo(
		ILoadingMapInfo jsFilterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			String map_pattern = jsFilterMapInfo.getMap_pattern();
			// A pattern and value pair already in the mapper is not added again.
			if (!jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo)) {
				jsFilterNameMapper.addMap(map_pattern, jsFilterMapInfo, getVerifiedPriorityStr(jsFilterMapInfo));
			}
			if (fg_notify_action_listeners) {
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr =
					(IJsFilterMapInfoActionListener[]) jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterMapInfoActionListener_arr[i].addJsFilterMapInfo(jsFilterMapInfo);
				}
			}
		}
	}

	public void removeJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo) {
		removeJsFilterMapInfo(jsFilterMapInfo, true);
	}

	public void removeJsFilterMapInfo(
		ILoadingMapInfo jsFilterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			String map_pattern = jsFilterMapInfo.getMap_pattern();
			// Only the pair under this info's own pattern is removed; a missing pair is ignored.
			if (jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo)) {
				jsFilterNameMapper.removeMapWithValue(map_pattern, jsFilterMapInfo);
			}
			if (fg_notify_action_listeners) {
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr =
					(IJsFilterMapInfoActionListener[]) jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterMapInfoActionListener_arr[i].removeJsFilterMapInfo(jsFilterMapInfo);
				}
			}
		}

	}

	public void updateJsFilterMapInfo(
		ILoadingMapInfo old_jsFilterMapInfo,
		ILoadingMapInfo jsFilterMapInfo) {
		updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo, true);
	}

	public void updateJsFilterMapInfo(
		ILoadingMapInfo old_jsFilterMapInfo,
		ILoadingMapInfo jsFilterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The old info is found as a value under any pattern, then swapped without
			// notifications so listeners receive one update call.
			if (jsFilterNameMapper.hasMapWithValue(old_jsFilterMapInfo)) {
				this.removeJsFilterMapInfo(old_jsFilterMapInfo, false);
				this.addJsFilterMapInfo(jsFilterMapInfo, false);
			} else if (old_jsFilterMapInfo == null) {
				this.addJsFilterMapInfo(jsFilterMapInfo, false);
			}
			if (fg_notify_action_listeners) {
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr =
					(IJsFilterMapInfoActionListener[]) jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iJsFilterMapInfoActionListener_arr[i].updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo);
				}
			}
		}
	}

	/**
	 * Duplicate registrations are ignored; not synchronized on this context.
	 */
	public void addJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener) {
		if (jsFilterActionListenerVector.contains(iJsFilterInfoActionListener) == false) {
			jsFilterActionListenerVector.addObj(iJsFilterInfoActionListener);
		}
	}

	public void removeJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener) {
		if (jsFilterActionListenerVector.contains(iJsFilterInfoActionListener)) {
			jsFilterActionListenerVector.removeObj(iJsFilterInfoActionListener);
		}
	}

	public void addJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener) {
		if (jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener) == false) {
			jsFilterMapActionListenerVector.addObj(iJsFilterMapInfoActionListener);
		}
	}

	public void removeJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener) {
		if (jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener)) {
			jsFilterMapActionListenerVector.removeObj(iJsFilterMapInfoActionListener);
		}
	}

	
	// +++++++++++++++++++++++++++++++++++++
	// ++++++ endPointFilter +++++++
	// +++++++++++++++++++++++++++++++++++++
	public IFilter[] getMappedEndPointFilters(String mapping) {
		synchronized (this) {
			IFilter[] ret_filter_arr = null;
			ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[]) endPointFilterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			int size = iLoadingMapInfo_arr.length;
			// No matching mapping returns null, not an empty array.
			if(size!=0) {
				ret_filter_arr = new IFilter[size];
				for (int i = 0; i < size; i++) {
					ret_filter_arr[i] = endPointFilterPrioritizedLoadingCache.getFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());
					if (ret_filter_arr[i] ==  null) {
						throw new ConfigRtException("Cached endPointFilter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}
			return ret_filter_arr;
		}
	}

	/**
	 * Reads the end-point cache without synchronizing on this context.
	 */
	public ILoadingInfo[] getAllEndPointFilterInfo() {
		return (ILoadingInfo[]) endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
	}

	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
		removeEndPointFilterInfo(filterLoadingInitContext, true);
	}

	public void removeEndPointFilterInfo(
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The cache entry is removed before any listener is told.
			endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
			if (fg_notify_action_listeners) {
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
					(IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);
				}
			}
		}

	}

	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
		addEndPointFilterInfo(filterLoadingInitContext, true);
	}

	public void addEndPointFilterInfo(
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The change goes through updateEndPointFilterInfo with a null old entry and
			// notification off, so listeners get just one add call.
			updateEndPointFilterInfo(null, filterLoadingInitContext, false);
			if (fg_notify_action_listeners) {
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
					(IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);
				}
			}
		}

	}

	public void updateEndPointFilterInfo(
		ILoadingInfo old_filterLoadingInitContext,
		ILoadingInfo filterLoadingInitContext) {
		updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}

	public void updateEndPointFilterInfo(
		ILoadingInfo old_filterLoadingInitContext,
		ILoadingInfo filterLoadingInitContext,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// Swap a cached old entry, add when old is null, otherwise leave the cache unchanged;
			// the verified priority string comes from getVerifiedPriorityStr.
			if (endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)) {
				endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
					filterLoadingInitContext,
					getVerifiedPriorityStr(filterLoadingInitContext));
			} else if (old_filterLoadingInitContext == null) {
				endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
					filterLoadingInitContext,
					getVerifiedPriorityStr(filterLoadingInitContext));
			}
			// Listeners are notified whether or not the cache changed.
			if (fg_notify_action_listeners) {
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
					(IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterActionListener_arr[i].updateEndPointFilterInfo(
						old_filterLoadingInitContext,
						filterLoadingInitContext);
				}
			}
		}
	}

	public ILoadingMapInfo[] getAllEndPointFilterMapInfo() {
		return (ILoadingMapInfo[]) endPointFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
	}

	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		addEndPointFilterMapInfo(filterMapInfo, true);
	}

	public void addEndPointFilterMapInfo(
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			String map_pattern = filterMapInfo.getMap_pattern();
			// A pattern and value pair already in the end-point mapper is not added again.
			if (!endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
				endPointFilterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
			}
			if (fg_notify_action_listeners) {
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
					(IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);
				}
			}
		}
	}

	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		removeEndPointFilterMapInfo(filterMapInfo, true);
	}

	public void removeEndPointFilterMapInfo(
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			String map_pattern = filterMapInfo.getMap_pattern();
			// Only the pair under this info's own pattern is removed; a missing pair is ignored.
			if (endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
				endPointFilterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}
			if (fg_notify_action_listeners) {
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
					(IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);
				}
			}
		}

	}

	public void updateEndPointFilterMapInfo(
		ILoadingMapInfo old_filterMapInfo,
		ILoadingMapInfo filterMapInfo) {
		updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}

	public void updateEndPointFilterMapInfo(
		ILoadingMapInfo old_filterMapInfo,
		ILoadingMapInfo filterMapInfo,
		boolean fg_notify_action_listeners) {

		synchronized (this) {
			// The old info is found as a value under any pattern, then swapped without
			// notifications so listeners receive one update call.
			if (endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo)) {
				this.removeEndPointFilterMapInfo(old_filterMapInfo, false);
				this.addEndPointFilterMapInfo(filterMapInfo, false);
			} else if (old_filterMapInfo == null) {
				this.addEndPointFilterMapInfo(filterMapInfo, false);
			}
			if (fg_notify_action_listeners) {
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
					(IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++) {
					iEndPointFilterMapActionListener_arr[i].updateEndPointFilterMapInfo(
						old_filterMapInfo,
						filterMapInfo);
				}
			}
		}
	}

	/**
	 * Duplicate registrations are ignored; not synchronized on this context.
	 */
	public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {
		if (endPointFilterActionListenerVector.contains(iEndPointFilterActionListener) == false) {
			endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);
		}
	}

	public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {
		if (endPointFilterActionListenerVector.contains(iEndPointFilterActionListener)) {
			endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);
		}
	}

	public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {
		if (endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener) == false) {
			endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);
		}
	}

	public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {
		if (endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener)) {
			endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);
		}
	}

	
	// +++++++++++++++++++++++++++++++++++++
	// ++++++ contentTypeMap +++++++
	// +++++++++++++++++++++++++++++++++++++
	public String getDefaultContentType() {
		if (specified_default_content_type != null) {
			return specified_default_content_type;
		}
		return DEFAULT_CONTENT_TYPE; // "content/unknown"
	}

	/**
	 * Returns the type from the last content type info that listed "*.nsp", or the ISO-8859-1 HTML
	 * default when none is set.
	 */
	public String getDefaultNspContentType() {
		if (specified_default_nsp_content_type != null) {
			return specified_default_nsp_content_type;
		}
		return DEFAULT_NSP_CONTENT_TYPE; // "text/html; charset=ISO-8859-1"
	}
	
	/**
	 * Looks up the mapping key in contentTypeMapper and returns the content type of the single
	 * info the mapper picks, or null when nothing matches; the "*" and "*.nsp" defaults are not
	 * consulted here.
	 */
	public String getMappedContentType(String mapping) {
		synchronized (this) {
			String ret_content_type = null;
			ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[]) filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			IContentTypeMapInfo contentTypeMapInfo =(IContentTypeMapInfo)contentTypeMapper.getMappedParam(mapping);
			if (contentTypeMapInfo != null) {
				ret_content_type = contentTypeMapInfo.getContentType();
			}
			return ret_content_type;
			
		}
	}

	/**
	 * Each extension pattern of the info is handled on its own: for extension types "*" and
	 * "*.css", "*" replaces the default content type and "*.css" is added to the mapper. A null
	 * info is ignored.
	 */
	public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
		synchronized (this) {
			if (contentTypeMapInfo != null) {
				String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
				int ext_type_count = ext_type_arr.length;
				for (int i = 0; i < ext_type_count; i++) {
					// "*" and "*.nsp" set a default without entering the mapper, and a later info
					// listing the same pattern overwrites the earlier default.
					if(ext_type_arr[i].equals("*")){
						specified_default_content_type = contentTypeMapInfo.getContentType(); 
					}
					else if(ext_type_arr[i].equals("*.nsp")){
						specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
					}
					else if (contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo) == false) {
						contentTypeMapper.addMap(ext_type_arr[i], contentTypeMapInfo, getVerifiedPriorityStr(contentTypeMapInfo));
					}
				}
			}
		}
	}

	/**
	 * Undoes addContentTypeMapInfo per extension; a null info is ignored.
	 */
	public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
		synchronized (this) {
			if (contentTypeMapInfo != null) {
				String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
				int ext_type_count = ext_type_arr.length;
				for (int i = 0; i < ext_type_count; i++) {
					// Removing any info that lists "*" resets the default to null, even if another
					// info set the current value, so getDefaultContentType reverts to
					// "content/unknown".
					if(ext_type_arr[i].equals("*")){
						specified_default_content_type = null; 
					}
					else if(ext_type_arr[i].equals("*.nsp")){
						specified_default_nsp_content_type = null;
					}
					else if (contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo)) {
						contentTypeMapper.removeMapWithValue(ext_type_arr[i], contentTypeMapInfo);
					}
				}
			}
		}
	}

	/**
	 * Remove then add under one monitor; since both ignore null, a null old info makes this a
	 * plain add and a null new one a plain remove.
	 */
	public void updateContentTypeMapInfo(IContentTypeMapInfo old_contentTypeMapInfo, IContentTypeMapInfo contentTypeMapInfo) {
		synchronized (this) {
			removeContentTypeMapInfo(old_contentTypeMapInfo);
			addContentTypeMapInfo(contentTypeMapInfo);
		}
	}


	// +++++++++++++++++++++++++
	// ++++ tagManager +++++++
	// +++++++++++++++++++++++++
	public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {
		String prefix = tagManagerLoadingInfo.getIdt_Name();
		if (motorContextTagManager.hasTagManagerInfo(prefix) == false) {
			motorContextTagManager.setTagManagerInfo(prefix, tagManagerLoadingInfo.getLoadClassName());
		}
	}

	/**
	 * Unbinds the prefix only when it is bound; an unknown prefix is ignored.
	 */
	public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {
		String prefix = tagManagerLoadingInfo.getIdt_Name();
		if (motorContextTagManager.hasTagManagerInfo(prefix)) {
			motorContextTagManager.removeTagManagerInfo(prefix);
		}
	}

	/**
	 * Removing first lets the new info rebind a prefix, whether or not it matches the old one.
	 */
	public void updateTagManagerInfo(
		ILoadingInfo old_tagManagerLoadingInfo,
		ILoadingInfo tagManagerLoadingInfo) {
		removeTagManagerInfo(old_tagManagerLoadingInfo);
		addTagManagerInfo(tagManagerLoadingInfo);
	}

	
	/**
	 * Builds the dotted sort key used for every definition and mapping: delegate, card priority,
	 * card sub-priority, user-specified, hierarchy and sibling priorities, in that order. With
	 * values "1", "1", "0", "5", "2", "3" the result is "1.1.0.5.2.3".
	 */
	public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo) {
		FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();
		// A card the priority manager rejects aborts the add with ConfigRtException, so nothing is
		// registered under it.
		if (priorityManager.verifyFilePriorityCard(temp_filePriorityCard) == false) {
			throw new ConfigRtException("filePriorityCard not acceptable");
		}
		return iPriorityInfo.getDelegate_priority_str()
			+ "."
			+ temp_filePriorityCard.getPriority_str()
			+ "."
			+ temp_filePriorityCard.getSub_priority_str()
			+ "."
			+ iPriorityInfo.getUsr_specified_priority_str()
			+ "."
			+ iPriorityInfo.getHierarchy_priority_str()
			+ "."
			+ iPriorityInfo.getSib_priority_str();
	}

	
	public void destroy() {

	}

	/***********************************************
	 * lock
	 ***********************************************/
	public void lock() {

		boolean fg_locked = false;
		Thread currThread = Thread.currentThread();

		synchronized (this) {

			// The loop re-checks after every wake, because notifyAll wakes all waiting threads and
			// only one of them becomes the new owner.
			while (fg_locked == false) {
				if (lockingThread == null) {
					lockingThread = currThread;
					fg_locked = true;
				} 
				else if (lockingThread == currThread) {
					fg_locked = true;
				} 
				else {
					try {
						// wait releases this context's monitor, so the owner can enter unlock
						// while others are waiting.
						wait();
					} catch (InterruptedException ie) {
						// Interruption while waiting is rethrown unchecked and the thread does not
						// get the lock.
						throw new RuntimeException(ie);
					}
				}
			}
		}
	}

	/***********************************************
	 * unlock
	 ***********************************************/
	public void unlock() {
		// A call from a thread that does not own the lock changes nothing.
		Thread currThread = Thread.currentThread();
		if (lockingThread == currThread) {
			synchronized (this) {
				lockingThread = null;
				// Clears the owner and wakes every thread waiting in lock so they can compete for
				// it.
				notifyAll();
			}
		}
	}


	/**
	 * Delegates to the factory built in init with the base and deploy conf paths.
	 */
	public Object createObject(String obj_name) {
		return motorObjectFactory.createObject(obj_name);
	}


	

	/***********************************************
	 * getRawResourceAsStream
	 ***********************************************/
	/**
	 * Fetches the raw inputStream of a file with the given path.
	 *
	 * @param raw_path the raw path to the resource, resolved through a URI.
	 * @return an InputStream of the contents of the file, or null if the file
	 * does not exist or cannot be opened.
	 */
	private InputStream getRawResourceAsStream(String raw_path) {
		InputStream ret_inputStream = null;
		// FileManager turns the raw path into a File through a URI, so the path must be acceptable
		// as raw URI path text.
		File rawfile = FileManager.me.createFileObjWithRawPathUsingUri(raw_path);
		if (rawfile.exists()) {
			try {
				// Opened through a file URL; both URL and IO failures end in the same null as a
				// missing file.
				ret_inputStream = rawfile.toURL().openStream();
			} catch (MalformedURLException e) {
				ret_inputStream = null;
			} catch (IOException e) {
				ret_inputStream = null;
			}
		}
		return ret_inputStream;
	}

	
	
	// +++++++++++++++++++++++++
	// +++++ jstag ++++++++
	// +++++++++++++++++++++++++
	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name) {

		String ret_script = null;
		ITagManager iTagManager = motorContextTagManager.getTagManager(tag_prefix);
		if (iTagManager instanceof IJsTagManager) {
			IJsTagManager iJsTagManager = (IJsTagManager) iTagManager;
			// The tag manager decides the script path relative to the jstag directories, and
			// JsTagUtils supplies the full tag name passed as the script name.
			ret_script = getScriptForTag(
				iJsTagManager.getTagScriptPath(tag_prefix, tag_package, tag_name),
				JsTagUtils.getJsTagFullName(tag_prefix, tag_package, tag_name));
		}
		return ret_script;
	}

	
	/***********************************************
	 * getScriptForTag
	 ***********************************************/
	/**
	 * Reads the script of a js tag, looking first under the base jstag path
	 * and then under the deploy jstag path.
	 *
	 * @param tag_script_path path of the script file relative to the jstag
	 * directories.
	 * @param script_name name passed along when reading the script.
	 * @return the script read from the file.
	 */
	private String getScriptForTag(
		String tag_script_path,
		String script_name) {

		String ret_str = null;
		
		// The base directory wins when the same script exists in both places.
		InputStream inputStream =
		getRawResourceAsStream(
		getUnresolvedRealBaseContextJsTagPath() + tag_script_path);
		// Only a missing or unopenable base file falls back to the deploy directory; if both fail,
		// null is passed on to JsLibUtils.readScript.
		if (inputStream == null){
			inputStream =
				getRawResourceAsStream(
				getUnresolvedRealDeployContextJsTagPath() + tag_script_path);
		}

		ret_str = JsLibUtils.readScript(inputStream, script_name);
		return ret_str;

	}


	
	// +++++++++++++++++++++++++
	// +++++ jslet ++++++++
	// +++++++++++++++++++++++++
	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name) {

		String ret_script = null;
		
		if (ret_script == null) {
			/* get javascriptlet from its source */
			ret_script =	getScriptForJslet(
				getJsletScriptPath(jslet_prefix, jslet_package, jslet_name),
				JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name));
		}
		return ret_script;
	}

	
	/**
	 * Turns the jslet parts into a path relative to the jslet directories.
	 */
	private String getJsletScriptPath(String jslet_prefix, String jslet_package, String jslet_name) {
		String jslet_script_path = "";
		if (isSpecified(jslet_package)){
			// With a package the parts are joined without separators, so these must come with the
			// inputs: prefix "app", package "/ui/" and name "menu" give "app/ui/menu.js".
			jslet_script_path = jslet_prefix+jslet_package+jslet_name + ".js";
		}
		else{
			// Without a package a "/" is inserted: prefix "app" and name "menu" give
			// "app/menu.js".
			jslet_script_path = jslet_prefix + "/" + jslet_name + ".js";
		}
		return jslet_script_path;
	}

	
	/**
	 * Reads the script of a javascriptlet, looking first under the base jslet
	 * path and then under the deploy jslet path.
	 *
	 * @param jslet_script_path path of the script file relative to the jslet
	 * directories.
	 * @param script_name name passed along when reading the script.
	 * @return the script read from the file.
	 */
	private String getScriptForJslet(
		String jslet_script_path,
		String script_name) {

		String ret_str = null;
		
		InputStream inputStream =
		getRawResourceAsStream(
		getUnresolvedRealBaseContextJsletPath() + jslet_script_path);
		// Falls back to the deploy jslet directory only when the base file is missing or cannot be
		// opened.
		if (inputStream == null){
			inputStream =
				getRawResourceAsStream(
				getUnresolvedRealDeployContextJsletPath() + jslet_script_path);
		}

		ret_str = JsLibUtils.readScript(inputStream, script_name);
		return ret_str;

	}


	
	
	// +++++++++++++++++++++++++
	// +++++ jsFilter ++++++++
	// +++++++++++++++++++++++++
	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {

		String ret_script = null;
		
		if (ret_script == null) {
			/* get jsFilter from its source */
			ret_script =	getScriptForJsFilter(
				getJsFilterScriptPath(jsfilter_prefix, jsfilter_package, jsfilter_name),
				JsFilterUtils.getJsFilterFullPath(jsfilter_prefix, jsfilter_package, jsfilter_name));
		}
		return ret_script;
	}

	
	/**
	 * Same path rules as getJsletScriptPath: parts joined without separators when the package is
	 * specified, otherwise prefix, "/", name and ".js".
	 */
	private String getJsFilterScriptPath(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
		String jsfilter_script_path = "";
		if (isSpecified(jsfilter_package)){
			jsfilter_script_path = jsfilter_prefix+jsfilter_package+jsfilter_name + ".js";
		}
		else{
			jsfilter_script_path = jsfilter_prefix + "/" + jsfilter_name + ".js";
		}
		return jsfilter_script_path;
	}

	
	/**
	 * Reads the script of a jsFilter, looking first under the base jsfilter
	 * path and then under the deploy jsfilter path.
	 *
	 * @param jsfilter_script_path path of the script file relative to the
	 * jsfilter directories.
	 * @param script_name name passed along when reading the script.
	 * @return the script read from the file.
	 */
	private String getScriptForJsFilter(
		String jsfilter_script_path,
		String script_name) {

		String ret_str = null;
		
		InputStream inputStream =
		getRawResourceAsStream(
		getUnresolvedRealBaseContextJsFilterPath() + jsfilter_script_path);
		// Falls back to the deploy js filter directory only when the base file is missing or
		// cannot be opened.
		if (inputStream == null){
			inputStream =
				getRawResourceAsStream(
				getUnresolvedRealDeployContextJsFilterPath() + jsfilter_script_path);
		}

		ret_str = JsLibUtils.readScript(inputStream, script_name);
		return ret_str;

	}


	
	// +++++++++++++++++++++++++
	// +++++ jslib ++++++++
	// +++++++++++++++++++++++++
	public String getScriptForJsLib(String jslib_src) {

		String ret_str = null;
		
		/* get jslib from its source */
		String jslib_script_path = jslib_src;
		// One leading "/" is dropped because the jslib directory already ends with "/":
		// "/util/date.js" becomes "util/date.js", giving ".../sys/jslib/util/date.js" instead of a
		// double slash.
		if(jslib_src.startsWith("/")){
			jslib_script_path = jslib_src.substring(1);
		}
		
		InputStream inputStream =
		getRawResourceAsStream(
		getUnresolvedRealBaseContextJslibPath() + jslib_script_path);
		if (inputStream == null){
			inputStream =
				getRawResourceAsStream(
			getUnresolvedRealDeployContextJslibPath() + jslib_script_path);
		}
		
		System.out.println("getUnresolvedRealBaseContextJslibPath() + jslib_script_path: " + getUnresolvedRealBaseContextJslibPath()+jslib_script_path);
		// The caller's original jslib_src, leading slash included, is the name handed to
		// readScript.
		ret_str = JsLibUtils.readScript(inputStream, jslib_src);
		return ret_str;
	}


	
	/**
	 * Treats null, the empty string and the literal text "null" as unspecified; any other string,
	 * even whitespace, counts as specified.
	 */
	public boolean isSpecified(String str){
		boolean result = false;
		if (str != null){
			if (!str.equals("") && !str.equals("null")){
				result = true;
			}
		}
		return result;
	}
}
