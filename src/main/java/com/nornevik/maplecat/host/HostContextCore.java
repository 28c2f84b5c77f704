/*
 * Holds the per-host state of a server. It is created empty; then init wires it to the motor-level
 * context, copies that context's filter, script-filter, end-point filter and mapping entries into
 * host-local caches and mappers, and maps the host name to this object in the host manager. After
 * that, the host takes in motor-level changes through the listener interfaces it implements,
 * applies them locally, and passes them on to its own registered listeners. Directory paths are
 * resolved lazily from strings such as base_path and binf_path, and rebuildContextPath must
 * succeed before the repository and class-loader methods, which read the resolved base directory.
 * Script lookups ask the motor context first and fall back to files under this host's own
 * directories.
 */
package com.nornevik.maplecat.host;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.config.IPriorityInfo;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorContextCore;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.FilterPrioritizedLoadingCache;
import com.nornevik.maplecat.filter.IEndPointFilterInfoActionListener;
import com.nornevik.maplecat.filter.IEndPointFilterMapInfoActionListener;
import com.nornevik.maplecat.filter.IFilterInfoActionListener;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.javascriptlet.JsletUtils;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.JsFilterLoader;
import com.nornevik.maplecat.jsfilter.JsFilterUtils;
import com.nornevik.maplecat.jslib.JsLibUtils;
import com.nornevik.maplecat.loader.FirecatContextClassLoader;
import com.nornevik.maplecat.loader.IRepository;
import com.nornevik.maplecat.loader.RepositoryFactory;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.jstag.IJsTagManager;
import com.nornevik.maplecat.nsp.jstag.JsTagUtils;
import com.nornevik.maplecat.nsp.ntag.ITagManagerInfoActionListener;
import com.nornevik.maplecat.page.IContentTypeMapInfo;
import com.nornevik.maplecat.page.IContentTypeMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.priority.PriorityManager;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IHostContext;
import com.nornevik.weppli.IMotorContext;
import com.nornevik.weppli.nsp.ntag.ITagManager;

import java.io.IOException;
import java.net.URISyntaxException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.ObjVector;
import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.nihonsoft.util.SortedAttrMapper;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.config.ConfigRtException;

/**
 * The six filter listener interfaces let the motor context push its changes into this host. The
 * same method names, with an extra boolean flag, also serve local edits, and that flag decides
 * whether the change travels on to this host's own listeners.
 */
public class HostContextCore implements IHostContext,

		IFilterInfoActionListener, IFilterMapInfoActionListener,

		IEndPointFilterInfoActionListener, IEndPointFilterMapInfoActionListener,

		ITagManagerInfoActionListener,

		IContentTypeMapInfoActionListener,

		IJsFilterInfoActionListener, IJsFilterMapInfoActionListener
{

	/**
	 * Kept from init so that updateContextConfig can build its configuration manager from a copy
	 * of the same attributes.
	 */
	private AttrContext initAttrContext = null;

	/**
	 * Set at the end of init while the instance monitor is held. Any later init call sees true and
	 * does nothing, so the wiring and listener registration happen only once.
	 */
	private boolean fg_class_inited = false;

	/**
	 * Runtime attributes read and written through getAttr and setAttr; these are separate from the
	 * string-only init attributes in initStrAttrContext.
	 */
	private AttrContext hostAttrContext = null;

	private StrAttrContext initStrAttrContext = null;

	private MotorManager motorManager = null;

	private HostManager hostManager = null;

	private HostSessionManager hostSessionManager = null;

	/**
	 * Created lazily by updateContextConfig while binf configuration is allowed, and destroyed and
	 * set back to null when it is not.
	 */
	private HostContextConfigManager local_hostContextConfigManager = null;

	private PriorityManager priorityManager = null;

	/**
	 * Holds the child contexts keyed by mapping pattern; reloadContextRepositoriesAndClassLoader
	 * walks all of its values to cascade a reload.
	 */
	private SortedAttrMapper weppliContextMapper = null;

	/**
	 * Holds filter loading infos, each keyed with the priority string from getVerifiedPriorityStr,
	 * along with the filter instances loaded from them. Its cached instances are cleared whenever
	 * rebuildContextClassLoader runs.
	 */
	private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache = null;

	/**
	 * Maps URL patterns to filter map infos. Each info names, through getLoad_idt_name, the entry
	 * in filterPrioritizedLoadingCache that getMappedFilters fetches.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper = null;

	/**
	 * Listeners told about filter info changes made through this host when the notify flag is
	 * true. The add and remove methods keep at most one entry per listener.
	 */
	private ObjVector filterActionListenerVector = null;

	private ObjVector filterMapActionListenerVector = null;

	/**
	 * Holds script-filter infos. It is wrapped with the proxy rather than with this object, and
	 * rebuildContextClassLoader does not reset it.
	 */
	private JsFilterLoader jsFilterLoader = null;

	private PriorityAndRegExPrecisionSortedParamMapper jsFilterNameMapper = null;

	private ObjVector jsFilterActionListenerVector = null;

	private ObjVector jsFilterMapActionListenerVector = null;

	private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache = null;

	private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper = null;

	private ObjVector endPointFilterActionListenerVector = null;

	private ObjVector endPointFilterMapActionListenerVector = null;

	/**
	 * Maps extension patterns to content-type infos for every pattern except the two wildcards,
	 * which go into the specified_default fields instead.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper = null;

	/**
	 * Null means there is no host default, so getDefaultContentType falls back to the motor
	 * context. Only the "*" extension pattern sets or clears it.
	 */
	private String specified_default_content_type = null;

	/**
	 * Null means the motor context's NSP default applies. Only the "*.nsp" extension pattern sets
	 * or clears it.
	 */
	private String specified_default_nsp_content_type = null;

	private String hostname = "";

	/**
	 * The host name with dots replaced by underscores, so shop.local becomes shop_local; it is
	 * computed once in init.
	 */
	private String hostname_in_package_name_format = "";

	/**
	 * Null until rebuildContextPath resolves the base directory. It is reset to null when that
	 * directory is found missing, which forces the next rebuild to try again.
	 */
	private java.net.URI unresolved_real_base_pathUri = null;

	private java.io.File unresolved_real_base_pathDir = null;

	/**
	 * The base_path value that the cached URI and directory were built from. Comparing it with
	 * base_path tells rebuildContextPath whether the setting has changed since the last build.
	 */
	private String curr_base_path = "";

	private java.net.URI unresolved_real_deploy_pathUri = null;

	private java.io.File unresolved_real_deploy_pathDir = null;

	/**
	 * The deploy_path value behind the cached deploy URI and directory; it is compared with
	 * deploy_path the same way.
	 */
	private String curr_deploy_path = "";

	/**
	 * File name appended to the resolved configuration directory by
	 * getUnresolvedRealBaseContextConfigFilePath.
	 */
	private String context_config_filename = "host.xml";

	private String base_path = "";

	/**
	 * Gates updateContextConfig. It is false by default, so no host configuration file is read
	 * until it is set.
	 */
	private boolean fg_allow_binf_conf = false;
	/**
	 * Gates every repository method. While it is false, no repositories are added and the class
	 * loader is built from empty repository maps.
	 */
	private boolean fg_allow_binf_class_loading = false;

	/**
	 * A relative value resolves against the base directory, while a value starting with '/' is
	 * used as is. The default gives <base>/HOST_BINF/.
	 */
	private String binf_path = "HOST_BINF/";

	/**
	 * Default subdirectories of the binf directory, used by the path getters when the matching
	 * binf_* override below is unspecified.
	 */
	private String binf_relative_repository_class_path_def = "classes/";

	private String binf_relative_repository_lib_path_def = "lib/";

	private String binf_relative_context_conf_path_def = "conf/";

	private String binf_relative_context_jstag_path_def = "jstag/";

	private String binf_relative_context_jslet_path_def = "jslet/";

	private String binf_relative_context_jsfilter_path_def = "jsfilter/";

	private String binf_relative_context_jslib_path_def = "jslib/";

	/**
	 * Overrides for those subdirectories. Null, empty, or the text null count as unspecified; a
	 * leading '/' makes the value absolute; anything else is relative to the binf directory.
	 */
	private String binf_repository_class_path = "";

	private String binf_repository_lib_path = "";

	private String binf_context_conf_path = "";

	private String binf_context_jstag_path = "";

	private String binf_context_jslet_path = "";

	private String binf_context_jsfilter_path = "";

	private String binf_context_jslib_path = "";

	/**
	 * Registered with the priority manager in init and handed to the configuration manager in
	 * updateContextConfig. It is created with the same first value as deployFilePriorityCard and a
	 * different second value.
	 */
	private FilePriorityCard baseFilePriorityCard = null;

	private String deploy_path = "";

	private FilePriorityCard deployFilePriorityCard = null;

	/**
	 * Repositories keyed by location: the class directory by its repository URI string, and each
	 * jar by the path returned from getJarPathsFromDir. The refresh method uses the jar keys to
	 * skip jars that are already loaded.
	 */
	private AttrContext baseRepositories = null;

	private AttrContext deployRepositories = null;

	private MotorContextCore motorContextCore = null;

	/**
	 * Built by rebuildContextClassLoader from both repository maps, with the motor context's
	 * loader as parent. It is null before the first build and between clearContextClassLoader and
	 * rebuildContextClassLoader during a reload.
	 */
	private FirecatContextClassLoader firecatContextClassLoader = null;

	/**
	 * Created in init around this object; getProxy and the script-filter loader hand it out
	 * instead of this instance.
	 */
	private HostContextProxy hostContextProxy = null;

	private HostContextTagManager hostContextTagManager = null;

	/**
	 * Linking is allowed only when this flag and the motor context's setting are both true.
	 */
	private boolean fg_allow_linking = false;

	/**
	 * Source viewing is refused when either this flag or the motor context's setting is true.
	 */
	private boolean fg_disallow_view_src = false;

	/**
	 * When this is false, getMotorContext returns null instead of the motor context's proxy.
	 */
	private boolean fg_allow_motor_context_access = false;

	/**
	 * The thread that owns the lock taken through lock, or null when the lock is free.
	 */
	private Thread lockingThread = null;

	/**
	 * Zero-length arrays passed to the array-conversion calls so that the results come back with
	 * the right element type.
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

	private WeppliContextCore[] weppliContextCore_typeArr = new WeppliContextCore[0];

	/**
	 * Leaves every collection null. init must run before any other method, since nearly all of
	 * them dereference the objects that init builds.
	 */
	public HostContextCore()
	{
	}

	/**
	 * The order of steps matters. The proxy and tag manager need this object; listener
	 * registration needs motorContextCore read from the attributes; and copying the motor entries
	 * needs priorityManager for getVerifiedPriorityStr. The attributes hostname, motorContextCore
	 * and privilege_key_obj are read, and a null hostname fails at the replace call.
	 */
	public void init(AttrContext p_initAttrContext)
	{
		synchronized (this)
		{
			if (!fg_class_inited)
			{
				initAttrContext = p_initAttrContext;
				hostContextProxy = new HostContextProxy(this);
				hostname = (String) (p_initAttrContext.getAttr("hostname"));
				hostname_in_package_name_format = hostname.replace('.', '_');
				motorContextCore = (MotorContextCore) p_initAttrContext.getAttr("motorContextCore");
				hostContextTagManager = new HostContextTagManager(this, motorContextCore.getMotorContextTagManager());
				// Registering here makes the motor context call this object's addFilterInfo and
				// related methods whenever its own entries change, which keeps the host copies in
				// step. destroy removes the same six registrations.
				motorContextCore.addFilterActionListener(this);
				motorContextCore.addFilterMapActionListener(this);
				motorContextCore.addJsFilterActionListener(this);
				motorContextCore.addJsFilterMapActionListener(this);
				motorContextCore.addEndPointFilterActionListener(this);
				motorContextCore.addEndPointFilterMapActionListener(this);
				// The motor manager is fetched with the privilege key from the attributes. The
				// host then maps its own name to itself, so lookups by host name reach this
				// object.
				motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
				hostManager = motorManager.getHostManager();
				hostManager.setHostMapping(hostname, this);

				hostSessionManager = new HostSessionManager();
				priorityManager = motorManager.getPriorityManager();

				AttrContext temp_initAttrContext = p_initAttrContext.createCopy();
				hostSessionManager.init(temp_initAttrContext);

				weppliContextMapper = new SortedAttrMapper(false);

				filterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);

				filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				filterPrioritizedLoadingCache.setWrappingContext(this);

				filterActionListenerVector = new ObjVector();
				filterMapActionListenerVector = new ObjVector();

				ILoadingInfo[] iLoadingInfo_arr = null;

				// Seeds the host cache with every filter the motor context already has. Each entry
				// is keyed by its verified priority string, so an entry whose priority card the
				// priority manager rejects throws ConfigRtException and aborts init before
				// fg_class_inited is set.
				iLoadingInfo_arr = motorContextCore.getAllFilterInfo();

				int elem_count = iLoadingInfo_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					filterPrioritizedLoadingCache.addCachedObjInfo(iLoadingInfo_arr[i], getVerifiedPriorityStr(iLoadingInfo_arr[i]));
				}

				ILoadingMapInfo[] iLoadingMapInfo_arr = null;

				iLoadingMapInfo_arr = motorContextCore.getAllFilterMapInfo();

				elem_count = iLoadingMapInfo_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					String map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
					FilePriorityCard temp_filePriorityCard = iLoadingMapInfo_arr[i].getFilePriorityCard();
					// Each map info is filed under its own pattern, together with its verified
					// priority string.
					filterNameMapper.addMap(map_pattern, iLoadingMapInfo_arr[i], getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
				}

				jsFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);

				jsFilterLoader = new JsFilterLoader();
				jsFilterLoader.setWrappingContext(hostContextProxy);

				jsFilterActionListenerVector = new ObjVector();
				jsFilterMapActionListenerVector = new ObjVector();

				iLoadingInfo_arr = null;

				iLoadingInfo_arr = motorContextCore.getAllJsFilterInfo();

				elem_count = iLoadingInfo_arr.length;
				AppLogger.out.printlnDebug("inherited JsFilterInfos from HostContextCore count: " + elem_count);
				for (int i = 0; i < elem_count; i++)
				{
					jsFilterLoader.addJsFilterInfo(iLoadingInfo_arr[i], getVerifiedPriorityStr(iLoadingInfo_arr[i]));
				}

				iLoadingMapInfo_arr = null;

				iLoadingMapInfo_arr = motorContextCore.getAllJsFilterMapInfo();
				AppLogger.out.printlnDebug("inherited JsFilterMapInfos from HostContextCore count: " + iLoadingMapInfo_arr.length);
				elem_count = iLoadingMapInfo_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					String map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
					jsFilterNameMapper.addMap(map_pattern, iLoadingMapInfo_arr[i], getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
				}

				// End-point filters get their own mapper, cache and listener lists, kept apart
				// from ordinary filters but seeded from the motor context the same way.
				endPointFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);

				endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				endPointFilterPrioritizedLoadingCache.setWrappingContext(this);

				endPointFilterActionListenerVector = new ObjVector();
				endPointFilterMapActionListenerVector = new ObjVector();

				iLoadingInfo_arr = motorContextCore.getAllEndPointFilterInfo();

				elem_count = iLoadingInfo_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					endPointFilterPrioritizedLoadingCache.addCachedObjInfo(iLoadingInfo_arr[i], getVerifiedPriorityStr(iLoadingInfo_arr[i]));
				}

				iLoadingMapInfo_arr = motorContextCore.getAllEndPointFilterMapInfo();

				elem_count = iLoadingMapInfo_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					String map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
					endPointFilterNameMapper.addMap(map_pattern, iLoadingMapInfo_arr[i], getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
				}

				contentTypeMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);

				baseRepositories = new AttrContext();
				deployRepositories = new AttrContext();
				hostAttrContext = new AttrContext();
				initStrAttrContext = new StrAttrContext();

				// Both cards are registered with the priority manager, which
				// getVerifiedPriorityStr consults for every entry. They share the first value and
				// differ in the second.
				baseFilePriorityCard = new FilePriorityCard("2", "0");
				deployFilePriorityCard = new FilePriorityCard("2", "1");

				priorityManager.addFilePriorityCard(baseFilePriorityCard);
				priorityManager.addFilePriorityCard(deployFilePriorityCard);

				fg_class_inited = true;
			}
		}

	}

	public HostContextTagManager getHostContextTagManager()
	{
		return hostContextTagManager;
	}

	public IHostContext getProxy()
	{
		return hostContextProxy;
	}

	/**
	 * Returns null unless motor access has been allowed, so callers must handle a null context.
	 */
	public IMotorContext getMotorContext()
	{
		if (fg_allow_motor_context_access)
		{
			return motorContextCore.getProxy();
		}

		return null;
	}

	public MotorContextCore getMotorContextCore()
	{
		return motorContextCore;
	}

	public boolean isMotorContextAccessAllowed()
	{
		return fg_allow_motor_context_access;
	}

	public void setMotorContextAccessAllowed(boolean fg_allow_motor_context_access)
	{
		this.fg_allow_motor_context_access = fg_allow_motor_context_access;
	}

	public Object getAttr(String param_attr_name)
	{
		return hostAttrContext.getAttr(param_attr_name);
	}

	public String[] getAttrNames()
	{
		return hostAttrContext.getAttrKeys();
	}

	public void setAttr(String param_attr_name, Object param_attr_value)
	{
		hostAttrContext.setAttr(param_attr_name, param_attr_value);
	}

	public void removeAttr(String param_attr_name)
	{
		hostAttrContext.removeAttr(param_attr_name);
	}

	public String getInitAttr(String param_attr_name)
	{
		return initStrAttrContext.getAttr(param_attr_name);
	}

	public void setInitAttr(String param_attr_name, String param_attr_value)
	{
		synchronized (this)
		{
			initStrAttrContext.setAttr(param_attr_name, param_attr_value);
		}

	}

	public String[] getInitAttrNames()
	{
		return initStrAttrContext.getAttrKeys();
	}

	public void removeInitAttr(String param_attr_name)
	{
		synchronized (this)
		{
			initStrAttrContext.removeAttr(param_attr_name);
		}

	}

	public HostSessionManager getHostSessionManager()
	{
		return hostSessionManager;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getHostname_in_package_name_format()
	{
		return hostname_in_package_name_format;
	}

	/**
	 * Aliases live in the shared host manager, so this reports whether any host holds the name,
	 * not only this one.
	 */
	public boolean hasHostAlias(String alias_hostname)
	{
		return (hostManager.hasHostMapping(alias_hostname));
	}

	/**
	 * Maps the alias to this host in the shared host manager, alongside the primary name set in
	 * init.
	 */
	public void addHostAlias(String alias_hostname)
	{
		hostManager.setHostMapping(alias_hostname, this);
	}

	public void removeHostAlias(String alias_hostname)
	{
		hostManager.removeHostMapping(alias_hostname, this);
	}

	public WeppliContextCore getWeppliContextCoreWithMapping(String mapping)
	{
		return (WeppliContextCore) (weppliContextMapper.getAttr(mapping));
	}

	/**
	 * Resolves a URI through getMappedAttr, whereas the lookup above reads the entry stored under
	 * the exact pattern.
	 */
	public WeppliContextCore getWeppliContextCoreForUri(String uri)
	{
		return (WeppliContextCore) (weppliContextMapper.getMappedAttr(uri));
	}

	public void setWeppliContextCoreMapping(String mapping, WeppliContextCore weppliContextCore)
	{
		weppliContextMapper.setMap(mapping, weppliContextCore);
	}

	/**
	 * Removes the pattern only if it still maps to the given context, so a context cannot drop a
	 * mapping that another context has since taken over.
	 */
	public void removeWeppliContextCoreMapping(String mapping, WeppliContextCore weppliContextCore)
	{
		if (weppliContextMapper.getAttr(mapping) == weppliContextCore)
		{
			weppliContextMapper.removeMap(mapping);
		}

	}

	/**
	 * A base_path starting with '/' is absolute; any other value is appended to the motor
	 * context's deploy path, and a trailing '/' is added if missing. If the motor path is /srv/mc/
	 * and base_path is hosts/www, the result is /srv/mc/hosts/www/. The empty default gives the
	 * motor path itself.
	 */
	public String getUnresolvedRealBasePath()
	{
		String ret_str = base_path;

		if (!GenUtils.strStartsWith(ret_str, "/"))
		{
			ret_str = motorContextCore.getUnresolvedRealDeployPath() + ret_str;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * Same rule, with the base path as parent. A deploy_path of web under the base
	 * /srv/mc/hosts/www/ gives /srv/mc/hosts/www/web/, and the empty default gives the base path.
	 */
	public String getUnresolvedRealDeployPath()
	{
		String ret_str = deploy_path;

		if (!GenUtils.strStartsWith(ret_str, "/"))
		{
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * With the default HOST_BINF/ and the base above, this returns /srv/mc/hosts/www/HOST_BINF/.
	 */
	public String getUnresolvedBinfPath()
	{
		String ret_str = binf_path;

		if (!GenUtils.strStartsWith(ret_str, "/"))
		{
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * An unspecified override falls back to the default subdirectory under the binf path, a
	 * relative one is appended to that path, and an absolute one stands alone. Unset gives
	 * /srv/mc/hosts/www/HOST_BINF/conf/, conf2 gives .../HOST_BINF/conf2/, and /etc/h/ stays
	 * /etc/h/. The getters below apply the same rule to their own override and default.
	 */
	public String getUnresolvedRealBaseContextConfigPath()
	{
		String ret_str = binf_context_conf_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_conf_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	public String getUnresolvedRealBaseContextJsTagPath()
	{
		String ret_str = binf_context_jstag_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_jstag_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	public String getUnresolvedRealBaseContextJsletPath()
	{
		String ret_str = binf_context_jslet_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_jslet_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	public String getUnresolvedRealBaseContextJsFilterPath()
	{
		String ret_str = binf_context_jsfilter_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_jsfilter_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	public String getUnresolvedRealBaseContextJslibPath()
	{
		String ret_str = binf_context_jslib_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_jslib_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * This directory becomes the class directory repository in rebuildContextRepositories.
	 */
	public String getUnresolvedRealBaseRepositoryClassPath()
	{
		String ret_str = binf_repository_class_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_repository_class_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * Jars are listed from this directory by both rebuildContextRepositories and
	 * refreshContextRepositoriesAndClassLoader.
	 */
	public String getUnresolvedRealBaseRepositoryLibPath()
	{
		String ret_str = binf_repository_lib_path;

		if (isSpecified(ret_str))
		{
			if (!GenUtils.strStartsWith(ret_str, "/"))
			{
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else
		{
			ret_str = getUnresolvedBinfPath() + binf_relative_repository_lib_path_def;
		}

		if (!GenUtils.strEndsWith(ret_str, "/"))
		{
			ret_str = ret_str + "/";
		}

		return ret_str;
	}

	/**
	 * With the defaults, this path ends in HOST_BINF/conf/host.xml. It is read when
	 * updateContextConfig first creates its manager.
	 */
	public String getUnresolvedRealBaseContextConfigFilePath()
	{
		return getUnresolvedRealBaseContextConfigPath() + context_config_filename;
	}

	/**
	 * Caches the resolved base and deploy directories and redoes each one only when needed. The
	 * deploy directory is also redone after any base rebuild, because a relative deploy_path
	 * resolves against the base. getCanonicalFile normalizes the path before the existence check.
	 * URI and I/O failures are rethrown wrapped in ConfigRtException.
	 */
	public void rebuildContextPath()
	{
		synchronized (this)
		{
			try
			{
				boolean fg_base_path_rebuilt = false;
				if (unresolved_real_base_pathUri == null || !base_path.equals(curr_base_path))
				{
					fg_base_path_rebuilt = true;
					curr_base_path = base_path;
					unresolved_real_base_pathUri = FileManager.me.createUriObjWithRawPath(getUnresolvedRealBasePath());
					unresolved_real_base_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_base_pathUri);
					unresolved_real_base_pathDir = unresolved_real_base_pathDir.getCanonicalFile();

					if (!unresolved_real_base_pathDir.exists())
					{
						// Resetting both values makes the next call rebuild, instead of keeping a
						// directory known to be missing.
						unresolved_real_base_pathUri = null;
						curr_base_path = "";
						throw new ConfigRtException("Host Context base_path does not exist at path: " + unresolved_real_base_pathDir.toString());
					}
				}
				if (unresolved_real_deploy_pathUri == null || !deploy_path.equals(curr_deploy_path) || fg_base_path_rebuilt)
				{
					curr_deploy_path = deploy_path;
					unresolved_real_deploy_pathUri =

					FileManager.me.createUriObjWithRawPath(getUnresolvedRealDeployPath());
					unresolved_real_deploy_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_deploy_pathUri);
					unresolved_real_deploy_pathDir = unresolved_real_deploy_pathDir.getCanonicalFile();

					if (!unresolved_real_deploy_pathDir.exists())
					{
						// As with the base directory, the reset lets the next call retry the
						// deploy directory before the error is thrown.
						unresolved_real_deploy_pathUri = null;
						curr_deploy_path = "";
						throw new ConfigRtException("Host Context deploy_path does not exist at path: " + unresolved_real_deploy_pathDir.toString());
					}
				}

			}
			catch (URISyntaxException use)
			{
				throw new ConfigRtException(use);
			}
			catch (IOException ioe)
			{
				throw new ConfigRtException(ioe);
			}

		}
	}

	/**
	 * Adds jars that have appeared in the lib directory since the last build to the existing class
	 * loader, without a reload. Jars already keyed in baseRepositories are skipped, and jars that
	 * were deleted are not dropped. It reads the base directory set by rebuildContextPath and the
	 * loader built by rebuildContextClassLoader, so both must have run first.
	 */
	public void refreshContextRepositoriesAndClassLoader()
	{
		if (isAllowBinfClassLoading())
		{
			String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(unresolved_real_base_pathDir, getUnresolvedRealBaseRepositoryLibPath(),
					isAllowContextResourceLinking());
			if (base_repository_lib_path_arr != null)
			{
				IRepository iRepository = null;

				int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
				for (int i = 0; i < base_repository_lib_repository_count; i++)
				{
					if (!baseRepositories.hasAttr(base_repository_lib_path_arr[i]))
					{
						iRepository = RepositoryFactory.createJarRepository(unresolved_real_base_pathDir, base_repository_lib_path_arr[i],
								isAllowContextResourceLinking());
						baseRepositories.setAttr(base_repository_lib_path_arr[i], iRepository);
						firecatContextClassLoader.addSelfRepository(iRepository);
					}

				}

			}

		}

	}

	/**
	 * Tears down and rebuilds in a fixed order. The repositories are destroyed before the loader
	 * that used them, and the new repositories must exist before rebuildContextClassLoader reads
	 * them into the new loader. Each child context is reloaded only after this host's new loader
	 * is in place.
	 */
	public void reloadContextRepositoriesAndClassLoader()
	{
		synchronized (this)
		{

			clearContextRepositories();
			clearContextClassLoader();
			rebuildContextRepositories();
			rebuildContextClassLoader();

			WeppliContextCore[] weppliContextCore_arr = (WeppliContextCore[]) (weppliContextMapper.getMapAttrValuesAsArr(weppliContextCore_typeArr));
			int context_count = weppliContextCore_arr.length;

			for (int i = 0; i < context_count; i++)
			{
				weppliContextCore_arr[i].reloadContextRepositoriesAndClassLoader();
			}

		}

	}

	/**
	 * Destroys every repository before emptying the maps; removing the keys alone would leave the
	 * repositories undestroyed.
	 */
	private void clearContextRepositories()
	{
		int repository_count = baseRepositories.size();
		IRepository iRepository = null;
		for (int i = 0; i < repository_count; i++)
		{
			iRepository = (IRepository) (baseRepositories.getValueAt(i));
			iRepository.destroy();
		}
		baseRepositories.removeAllAttrs();

		repository_count = deployRepositories.size();
		for (int i = 0; i < repository_count; i++)
		{
			iRepository = (IRepository) (deployRepositories.getValueAt(i));
			iRepository.destroy();
		}
		deployRepositories.removeAllAttrs();
	}

	/**
	 * Does nothing when no loader has been built yet, such as on the first reload.
	 */
	private void clearContextClassLoader()
	{
		if (firecatContextClassLoader != null)
		{
			firecatContextClassLoader.destroy();
			firecatContextClassLoader = null;
		}
	}

	/**
	 * Adds the class directory repository when the factory returns one, then one jar repository
	 * per path found in the lib directory. A null path array from the factory means there are no
	 * jars.
	 */
	private void rebuildContextRepositories()
	{
		synchronized (this)
		{
			if (isAllowBinfClassLoading())
			{
				IRepository iRepository = null;

				iRepository = RepositoryFactory.createDirRepository(unresolved_real_base_pathDir, getUnresolvedRealBaseRepositoryClassPath(), isAllowContextResourceLinking());
				if (iRepository != null)
				{
					baseRepositories.setAttr(iRepository.getRepositoryUri().toString(), iRepository);
				}

				AppLogger.out.printlnDebug("getUnresolvedRealBaseRepositoryLibPath(): " + getUnresolvedRealBaseRepositoryLibPath());
				String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(unresolved_real_base_pathDir, getUnresolvedRealBaseRepositoryLibPath(),
						isAllowContextResourceLinking());
				if (base_repository_lib_path_arr != null)
				{
					int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
					for (int i = 0; i < base_repository_lib_repository_count; i++)
					{
						AppLogger.out.printlnDebug("base_repository_lib_path_arr[" + i + "]: " + base_repository_lib_path_arr[i]);
						baseRepositories.setAttr(
								base_repository_lib_path_arr[i],
								RepositoryFactory.createJarRepository(unresolved_real_base_pathDir, base_repository_lib_path_arr[i],
										isAllowContextResourceLinking()));
					}

				}
			}
		}

	}

	/**
	 * The two filter caches are emptied because their cached instances came from the previous
	 * loader, which was destroyed; each cache is then pointed at the new loader.
	 */
	private void rebuildContextClassLoader()
	{
		synchronized (this)
		{

			firecatContextClassLoader = new FirecatContextClassLoader(

			(IRepository[]) (baseRepositories.getAttrValuesAsArr(iRepository_typeArr)),

			(IRepository[]) (deployRepositories.getAttrValuesAsArr(iRepository_typeArr)), getParentClassLoader(),

			true

			);

			filterPrioritizedLoadingCache.clearAllCachedObjs();
			filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);

			endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
			endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
		}

	}

	public ClassLoader getClassLoader()
	{
		return firecatContextClassLoader;
	}

	public ClassLoader getParentClassLoader()
	{
		return motorContextCore.getClassLoader();
	}

	public boolean isAllowContextResourceLinking()
	{
		boolean ret_bool = false;
		if (fg_allow_linking && motorContextCore.isAllowContextResourceLinking())
		{
			ret_bool = true;
		}

		return ret_bool;
	}

	public boolean getAllow_linking()
	{
		return fg_allow_linking;
	}

	public void setAllow_linking(boolean fg_allow_linking)
	{
		this.fg_allow_linking = fg_allow_linking;
	}

	public boolean isDisallowViewSource()
	{
		boolean ret_bool = false;
		if (fg_disallow_view_src || motorContextCore.isDisallowViewSource())
		{
			ret_bool = true;
		}

		return ret_bool;
	}

	public boolean getDisallow_view_src()
	{
		return fg_disallow_view_src;
	}

	public void setDisallow_view_src(boolean fg_disallow_view_src)
	{
		this.fg_disallow_view_src = fg_disallow_view_src;
	}

	public boolean isAllowBinfConf()
	{
		return fg_allow_binf_conf;
	}

	public boolean isAllowContextConf()
	{
		return fg_allow_binf_conf;
	}

	public boolean getAllow_binf_conf()
	{
		return fg_allow_binf_conf;
	}

	public void setAllow_binf_conf(boolean fg_allow_binf_conf)
	{
		this.fg_allow_binf_conf = fg_allow_binf_conf;
	}

	public boolean isAllowBinfClassLoading()
	{
		return fg_allow_binf_class_loading;
	}

	public boolean isAllowClassLoading()
	{
		return fg_allow_binf_class_loading;
	}

	public boolean getAllow_binf_class_loading()
	{
		return fg_allow_binf_class_loading;
	}

	public void setAllow_binf_class_loading(boolean fg_allow_binf_class_loading)
	{
		this.fg_allow_binf_class_loading = fg_allow_binf_class_loading;
	}

	public String getBase_path()
	{
		return base_path;
	}

	public void setBase_path(String base_path)
	{
		this.base_path = base_path;
	}

	public String getDeploy_path()
	{
		return deploy_path;
	}

	public void setDeploy_path(String deploy_path)
	{
		this.deploy_path = deploy_path;
	}

	public String getBinf_path()
	{
		return binf_path;
	}

	public void setBinf_path(String binf_path)
	{
		this.binf_path = binf_path;
	}

	public String getBinf_repository_class_path()
	{
		return binf_repository_class_path;
	}

	public void setBinf_repository_class_path(String binf_repository_class_path)
	{
		this.binf_repository_class_path = binf_repository_class_path;
	}

	public String getBinf_repository_lib_path()
	{
		return binf_repository_lib_path;
	}

	public void setBinf_repository_lib_path(String binf_repository_lib_path)
	{
		this.binf_repository_lib_path = binf_repository_lib_path;
	}

	public String getBinf_context_conf_path()
	{
		return binf_context_conf_path;
	}

	public void setBinf_context_conf_path(String binf_context_conf_path)
	{
		this.binf_context_conf_path = binf_context_conf_path;
	}

	public String getBinf_context_jstag_path()
	{
		return binf_context_jstag_path;
	}

	public void setBinf_context_jstag_path(String binf_context_jstag_path)
	{
		this.binf_context_jstag_path = binf_context_jstag_path;
	}

	public String getBinf_context_jslet_path()
	{
		return binf_context_jslet_path;
	}

	public void setBinf_context_jslet_path(String binf_context_jslet_path)
	{
		this.binf_context_jslet_path = binf_context_jslet_path;
	}

	/**
	 * Null until rebuildContextPath succeeds, and null again after a rebuild that finds the base
	 * directory missing.
	 */
	public java.net.URI getContextHomeUri()
	{
		return unresolved_real_base_pathUri;
	}

	/**
	 * Loads and initializes the class through this host's loader and calls its no-argument
	 * constructor. A missing class, a failing static initializer, a missing dependency, or an
	 * inaccessible or abstract class all yield null rather than an exception.
	 */
	public Object instantiateObject(String class_name)
	{
		Object ret_obj = null;

		try
		{
			Class clazz = Class.forName(class_name, true, getClassLoader());
			ret_obj = clazz.newInstance();
			if (ret_obj == null)
			{
				throw new ConfigRtException("Class not found: " + class_name);
			}
		}
		catch (ExceptionInInitializerError eiie)
		{
			ret_obj = null;
		}
		catch (NoClassDefFoundError ncdfe)
		{
			ret_obj = null;
		}
		catch (InstantiationException ie)
		{
			ret_obj = null;
		}
		catch (IllegalAccessException iae)
		{
			ret_obj = null;
		}
		catch (ClassNotFoundException cnfe)
		{
			ret_obj = null;
		}

		return ret_obj;
	}

	/**
	 * While binf configuration is allowed, builds the configuration manager on first use and then
	 * asks it to update. The manager gets a copy of the init attributes plus this host, the config
	 * file path and the base priority card. Turning the flag off destroys the manager, so turning
	 * it on again starts a fresh manager with the path current at that time.
	 */
	public void updateContextConfig() throws ConfigException
	{
		synchronized (this)
		{
			if (isAllowBinfConf())
			{
				if (local_hostContextConfigManager == null)
				{
					AttrContext temp_initAttrContext = initAttrContext.createCopy();
					temp_initAttrContext.setAttr("hostContextCore", this);
					temp_initAttrContext.setAttr("context_config_file_path", getUnresolvedRealBaseContextConfigFilePath());
					temp_initAttrContext.setAttr("file_priority_card", baseFilePriorityCard);

					local_hostContextConfigManager = new HostContextConfigManager();
					local_hostContextConfigManager.init(temp_initAttrContext);
				}

				local_hostContextConfigManager.updateContextConfig();
			}
			else
			{
				if (local_hostContextConfigManager != null)
				{
					local_hostContextConfigManager.destroy();
					local_hostContextConfigManager = null;
				}
			}

		}
	}

	/**
	 * Returns the filters whose patterns match the mapping, in the order the mapper returns them,
	 * or null rather than an empty array when none match. Each map info names a filter by its load
	 * name. If the cache cannot supply that filter, the lookup stops with ConfigRtException
	 * instead of returning a partial chain.
	 */
	public IFilter[] getMappedFilters(String mapping)
	{
		synchronized (this)
		{
			IFilter[] ret_filter_arr = null;

			ILoadingMapInfo[] iLoadingMapInfo_arr = null;

			iLoadingMapInfo_arr = (ILoadingMapInfo[]) (filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr));

			int size = iLoadingMapInfo_arr.length;

			AppLogger.out.printlnDebug("mapped filters found: " + size);
			AppLogger.out.printlnDebug("total filterMapInfos available: " + filterNameMapper.getMapParamKeys().length);
			AppLogger.out.printlnDebug("total filterInfos available: " + filterPrioritizedLoadingCache.getAllCachedObjInfos().length);

			if (size != 0)
			{
				ret_filter_arr = new IFilter[size];

				for (int i = 0; i < size; i++)
				{
					ret_filter_arr[i] = filterPrioritizedLoadingCache.getFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());

					if (ret_filter_arr[i] == null)
					{
						throw new ConfigRtException("Cached Filter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}

			return ret_filter_arr;
		}

	}

	/**
	 * Returns the loading infos, not loaded filter objects; init makes the same kind of call on
	 * the motor context to seed this host.
	 */
	public ILoadingInfo[] getAllFilterInfo()
	{
		return (ILoadingInfo[]) (filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr));
	}

	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext)
	{
		removeFilterInfo(filterLoadingInitContext, true);
	}

	/**
	 * Removes the info from this host's cache only, and tells listeners when the flag is true. The
	 * one-argument form, which the motor context calls as a listener, passes true, so motor
	 * changes travel on to this host's listeners.
	 */
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);

			if (fg_notify_action_listeners)
			{
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[]) (filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr));
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterInfoActionListener_arr[i].removeFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}

	public void addFilterInfo(ILoadingInfo filterLoadingInitContext)
	{
		addFilterInfo(filterLoadingInitContext, true);
	}

	/**
	 * Adds through updateFilterInfo with no old entry and no notification, then notifies listeners
	 * itself so that they receive an add event rather than an update.
	 */
	public void addFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			updateFilterInfo(null, filterLoadingInitContext, false);

			if (fg_notify_action_listeners)
			{
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[]) (filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr));
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterInfoActionListener_arr[i].addFilterInfo(filterLoadingInitContext);
				}
			}

		}
	}

	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext)
	{
		updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}

	/**
	 * Replaces old with the new info when the cache holds old, adds the new info when old is null,
	 * and otherwise leaves the cache as it is. When the flag is true, listeners are notified in
	 * every case, even if nothing changed locally.
	 */
	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (filterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext))
			{
				filterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				// The new info is keyed by a freshly verified priority string, so a changed
				// priority card or priority value moves it to its new place in the ordering.
				filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}
			else if (old_filterLoadingInitContext == null)
			{
				filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}

			if (fg_notify_action_listeners)
			{
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[]) (filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr));
				int elem_count = iFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterInfoActionListener_arr[i].updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
				}
			}
		}
	}

	public ILoadingMapInfo[] getAllFilterMapInfo()
	{
		return (ILoadingMapInfo[]) (filterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr));
	}

	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo)
	{
		addFilterMapInfo(filterMapInfo, true);
	}

	/**
	 * A pattern-and-info pair already present is not added twice, but listeners are still
	 * notified.
	 */
	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = filterMapInfo.getMap_pattern();

			if (!filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo))
			{
				filterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
			}

			if (fg_notify_action_listeners)
			{
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[]) (filterMapActionListenerVector
						.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr));
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterMapInfoActionListener_arr[i].addFilterMapInfo(filterMapInfo);
				}
			}

		}
	}

	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo)
	{
		removeFilterMapInfo(filterMapInfo, true);
	}

	/**
	 * Removes the pair only when old's own pattern maps to that info; listeners are notified
	 * either way.
	 */
	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = filterMapInfo.getMap_pattern();

			if (filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo))
			{
				filterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}
			if (fg_notify_action_listeners)
			{
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[]) (filterMapActionListenerVector
						.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr));
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);
				}
			}
		}
	}

	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo)
	{
		updateFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}

	/**
	 * Unlike remove, the presence test here matches old under any pattern. The inner calls pass
	 * false, so listeners get a single update event instead of a remove followed by an add.
	 */
	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (filterNameMapper.hasMapWithValue(old_filterMapInfo))
			{
				removeFilterMapInfo(old_filterMapInfo, false);
				addFilterMapInfo(filterMapInfo, false);
			}
			else if (old_filterMapInfo == null)
			{
				addFilterMapInfo(filterMapInfo, false);
			}

			if (fg_notify_action_listeners)
			{
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[]) (filterMapActionListenerVector
						.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr));
				int elem_count = iFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo, filterMapInfo);
				}
			}
		}
	}

	/**
	 * A listener already registered is ignored, so each listener is notified once per event.
	 */
	public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener)
	{
		if (!filterActionListenerVector.contains(iFilterInfoActionListener))
		{
			filterActionListenerVector.addObj(iFilterInfoActionListener);
		}
	}

	public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener)
	{
		if (filterActionListenerVector.contains(iFilterInfoActionListener))
		{
			filterActionListenerVector.removeObj(iFilterInfoActionListener);
		}
	}

	public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener)
	{
		if (!filterMapActionListenerVector.contains(iFilterMapInfoActionListener))
		{
			filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);
		}
	}

	public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener)
	{
		if (filterMapActionListenerVector.contains(iFilterMapInfoActionListener))
		{
			filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);
		}
	}

	/**
	 * Same contract as getMappedFilters, with scripts served by jsFilterLoader: null when nothing
	 * matches, and ConfigRtException when a named script filter cannot be loaded.
	 */
	public IFilter[] getMappedJsFilters(String mapping)
	{
		synchronized (this)
		{
			IFilter[] ret_filter_arr = null;

			ILoadingMapInfo[] iLoadingMapInfo_arr = null;

			iLoadingMapInfo_arr = (ILoadingMapInfo[]) (jsFilterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr));

			int size = iLoadingMapInfo_arr.length;

			if (size != 0)
			{
				ret_filter_arr = new IFilter[size];

				for (int i = 0; i < size; i++)
				{
					ret_filter_arr[i] = jsFilterLoader.getJsFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());

					if (ret_filter_arr[i] == null)
					{
						throw new ConfigRtException("JsFilter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}

			return ret_filter_arr;
		}

	}

	/**
	 * Same listing as getAllFilterInfo, taken from jsFilterLoader.
	 */
	public ILoadingInfo[] getAllJsFilterInfo()
	{
		return (ILoadingInfo[]) (jsFilterLoader.getAllJsFilterInfosAsArr(iLoadingInfo_typeArr));
	}

	public void removeJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext)
	{
		removeJsFilterInfo(jsFilterLoadingInitContext, true);
	}

	/**
	 * Mirrors removeFilterInfo, with jsFilterLoader in place of the filter cache.
	 */
	public void removeJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			jsFilterLoader.removeJsFilterInfo(jsFilterLoadingInitContext);

			if (fg_notify_action_listeners)
			{
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[]) (jsFilterActionListenerVector
						.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr));
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterInfoActionListener_arr[i].removeJsFilterInfo(jsFilterLoadingInitContext);
				}
			}
		}
	}

	public void addJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext)
	{
		addJsFilterInfo(jsFilterLoadingInitContext, true);
	}

	/**
	 * Adds through updateJsFilterInfo without notifying, then sends listeners an add event.
	 */
	public void addJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			updateJsFilterInfo(null, jsFilterLoadingInitContext, false);

			if (fg_notify_action_listeners)
			{
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[]) (jsFilterActionListenerVector
						.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr));
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterInfoActionListener_arr[i].addJsFilterInfo(jsFilterLoadingInitContext);
				}
			}

		}
	}

	public void updateJsFilterInfo(ILoadingInfo old_jsFilterLoadingInitContext, ILoadingInfo jsFilterLoadingInitContext)
	{
		updateJsFilterInfo(old_jsFilterLoadingInitContext, jsFilterLoadingInitContext, true);
	}

	/**
	 * Applies the same replace, add-when-old-is-null, or leave-alone rule as updateFilterInfo, to
	 * jsFilterLoader.
	 */
	public void updateJsFilterInfo(ILoadingInfo old_jsFilterLoadingInitContext, ILoadingInfo jsFilterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (jsFilterLoader.hasJsFilterInfo(old_jsFilterLoadingInitContext))
			{
				jsFilterLoader.removeJsFilterInfo(old_jsFilterLoadingInitContext);
				jsFilterLoader.addJsFilterInfo(jsFilterLoadingInitContext, getVerifiedPriorityStr(jsFilterLoadingInitContext));
			}
			else if (old_jsFilterLoadingInitContext == null)
			{
				jsFilterLoader.addJsFilterInfo(jsFilterLoadingInitContext, getVerifiedPriorityStr(jsFilterLoadingInitContext));
			}

			if (fg_notify_action_listeners)
			{
				IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[]) (jsFilterActionListenerVector
						.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr));
				int elem_count = iJsFilterInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterInfoActionListener_arr[i].updateJsFilterInfo(old_jsFilterLoadingInitContext, jsFilterLoadingInitContext);
				}
			}
		}
	}

	public ILoadingMapInfo[] getAllJsFilterMapInfo()
	{
		return (ILoadingMapInfo[]) (jsFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr));
	}

	public void addJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo)
	{
		addJsFilterMapInfo(jsFilterMapInfo, true);
	}

	/**
	 * A duplicate pattern-and-info pair is skipped, while listeners are still told.
	 */
	public void addJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = jsFilterMapInfo.getMap_pattern();

			if (!jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo))
			{
				jsFilterNameMapper.addMap(map_pattern, jsFilterMapInfo, getVerifiedPriorityStr(jsFilterMapInfo));
			}

			if (fg_notify_action_listeners)
			{
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[]) (jsFilterMapActionListenerVector
						.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr));
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterMapInfoActionListener_arr[i].addJsFilterMapInfo(jsFilterMapInfo);
				}
			}

		}
	}

	public void removeJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo)
	{
		removeJsFilterMapInfo(jsFilterMapInfo, true);
	}

	public void removeJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = jsFilterMapInfo.getMap_pattern();

			if (jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo))
			{
				jsFilterNameMapper.removeMapWithValue(map_pattern, jsFilterMapInfo);
			}
			if (fg_notify_action_listeners)
			{
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[]) (jsFilterMapActionListenerVector
						.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr));
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterMapInfoActionListener_arr[i].removeJsFilterMapInfo(jsFilterMapInfo);
				}
			}
		}
	}

	public void updateJsFilterMapInfo(ILoadingMapInfo old_jsFilterMapInfo, ILoadingMapInfo jsFilterMapInfo)
	{
		updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo, true);
	}

	/**
	 * Same rules as updateFilterMapInfo, applied to the script-filter mapper.
	 */
	public void updateJsFilterMapInfo(ILoadingMapInfo old_jsFilterMapInfo, ILoadingMapInfo jsFilterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (jsFilterNameMapper.hasMapWithValue(old_jsFilterMapInfo))
			{
				removeJsFilterMapInfo(old_jsFilterMapInfo, false);
				addJsFilterMapInfo(jsFilterMapInfo, false);
			}
			else if (old_jsFilterMapInfo == null)
			{
				addJsFilterMapInfo(jsFilterMapInfo, false);
			}

			if (fg_notify_action_listeners)
			{
				IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[]) (jsFilterMapActionListenerVector
						.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr));
				int elem_count = iJsFilterMapInfoActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iJsFilterMapInfoActionListener_arr[i].updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo);
				}
			}
		}
	}

	public void addJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener)
	{
		if (!jsFilterActionListenerVector.contains(iJsFilterInfoActionListener))
		{
			jsFilterActionListenerVector.addObj(iJsFilterInfoActionListener);
		}
	}

	public void removeJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener)
	{
		if (jsFilterActionListenerVector.contains(iJsFilterInfoActionListener))
		{
			jsFilterActionListenerVector.removeObj(iJsFilterInfoActionListener);
		}
	}

	public void addJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener)
	{
		if (!jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener))
		{
			jsFilterMapActionListenerVector.addObj(iJsFilterMapInfoActionListener);
		}
	}

	public void removeJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener)
	{
		if (jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener))
		{
			jsFilterMapActionListenerVector.removeObj(iJsFilterMapInfoActionListener);
		}
	}

	/**
	 * Same contract as getMappedFilters, using the end-point mapper and cache.
	 */
	public IFilter[] getMappedEndPointFilters(String mapping)
	{
		synchronized (this)
		{
			IFilter[] ret_filter_arr = null;

			ILoadingMapInfo[] iLoadingMapInfo_arr = null;

			iLoadingMapInfo_arr = (ILoadingMapInfo[]) (endPointFilterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr));

			int size = iLoadingMapInfo_arr.length;

			if (size != 0)
			{
				ret_filter_arr = new IFilter[size];

				for (int i = 0; i < size; i++)
				{
					ret_filter_arr[i] = endPointFilterPrioritizedLoadingCache.getFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());

					if (ret_filter_arr[i] == null)
					{
						throw new ConfigRtException("Cached endPointFilter not found: " + iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}

			return ret_filter_arr;
		}

	}

	public ILoadingInfo[] getAllEndPointFilterInfo()
	{
		return (ILoadingInfo[]) (endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr));
	}

	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext)
	{
		removeEndPointFilterInfo(filterLoadingInitContext, true);
	}

	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);

			if (fg_notify_action_listeners)
			{
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[]) (endPointFilterActionListenerVector
						.getAllObjsAsArr(iEndPointFilterActionListener_typeArr));
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}

	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext)
	{
		addEndPointFilterInfo(filterLoadingInitContext, true);
	}

	/**
	 * Adds through updateEndPointFilterInfo without notifying, then sends listeners an add event.
	 */
	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			updateEndPointFilterInfo(null, filterLoadingInitContext, false);

			if (fg_notify_action_listeners)
			{
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[]) (endPointFilterActionListenerVector
						.getAllObjsAsArr(iEndPointFilterActionListener_typeArr));
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);
				}
			}

		}
	}

	public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext)
	{
		updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}

	/**
	 * Same rules as updateFilterInfo, applied to the end-point cache.
	 */
	public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext))
			{
				endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				endPointFilterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}
			else if (old_filterLoadingInitContext == null)
			{
				endPointFilterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}

			if (fg_notify_action_listeners)
			{
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[]) (endPointFilterActionListenerVector
						.getAllObjsAsArr(iEndPointFilterActionListener_typeArr));
				int elem_count = iEndPointFilterActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterActionListener_arr[i].updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
				}
			}
		}
	}

	public ILoadingMapInfo[] getAllEndPointFilterMapInfo()
	{
		return (ILoadingMapInfo[]) (endPointFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr));
	}

	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo)
	{
		addEndPointFilterMapInfo(filterMapInfo, true);
	}

	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = filterMapInfo.getMap_pattern();

			if (!endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo))
			{
				endPointFilterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
			}

			if (fg_notify_action_listeners)
			{
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[]) (endPointFilterMapActionListenerVector
						.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr));
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);
				}
			}
		}
	}

	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo)
	{
		removeEndPointFilterMapInfo(filterMapInfo, true);
	}

	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{
			String map_pattern = filterMapInfo.getMap_pattern();

			if (endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo))
			{
				endPointFilterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}

			if (fg_notify_action_listeners)
			{
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[]) (endPointFilterMapActionListenerVector
						.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr));
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);
				}
			}

		}
	}

	public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo)
	{
		updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}

	/**
	 * Same rules as updateFilterMapInfo, applied to the end-point mapper.
	 */
	public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
	{
		synchronized (this)
		{

			if (endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo))
			{
				removeEndPointFilterMapInfo(old_filterMapInfo, false);
				addEndPointFilterMapInfo(filterMapInfo, false);
			}
			else if (old_filterMapInfo == null)
			{
				addEndPointFilterMapInfo(filterMapInfo, false);
			}

			if (fg_notify_action_listeners)
			{
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[]) (endPointFilterMapActionListenerVector
						.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr));
				int elem_count = iEndPointFilterMapActionListener_arr.length;
				for (int i = 0; i < elem_count; i++)
				{
					iEndPointFilterMapActionListener_arr[i].updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo);
				}
			}
		}
	}

	public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener)
	{
		if (!endPointFilterActionListenerVector.contains(iEndPointFilterActionListener))
		{
			endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);
		}
	}

	public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener)
	{
		if (endPointFilterActionListenerVector.contains(iEndPointFilterActionListener))
		{
			endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);
		}
	}

	public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener)
	{
		if (!endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener))
		{
			endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);
		}
	}

	public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener)
	{
		if (endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener))
		{
			endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);
		}
	}

	/**
	 * The host default, set by a "*" content-type entry, takes precedence; otherwise the motor
	 * context's default applies.
	 */
	public String getDefaultContentType()
	{
		if (specified_default_content_type != null)
		{
			return specified_default_content_type;
		}

		return motorContextCore.getDefaultContentType();
	}

	public String getDefaultNspContentType()
	{
		if (specified_default_nsp_content_type != null)
		{
			return specified_default_nsp_content_type;
		}

		return motorContextCore.getDefaultNspContentType();
	}

	/**
	 * Looks the mapping up in the host's content-type mapper first and asks the motor context only
	 * when no host entry matches, so a host entry overrides the motor entry for the same
	 * extension.
	 */
	public String getMappedContentType(String mapping)
	{
		synchronized (this)
		{
			String ret_content_type = null;

			ILoadingMapInfo[] iLoadingMapInfo_arr = null;

			iLoadingMapInfo_arr = (ILoadingMapInfo[]) (filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr));

			IContentTypeMapInfo contentTypeMapInfo = (IContentTypeMapInfo) (contentTypeMapper.getMappedParam(mapping));
			if (contentTypeMapInfo != null)
			{
				ret_content_type = contentTypeMapInfo.getContentType();
			}
			else
			{
				ret_content_type = motorContextCore.getMappedContentType(mapping);
			}

			return ret_content_type;
		}

	}

	/**
	 * Each extension type of the info is handled on its own: "*" sets the host default, "*.nsp"
	 * sets the NSP default, and any other pattern is mapped once per pattern-and-info pair. A null
	 * info is ignored.
	 */
	public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo)
	{
		synchronized (this)
		{
			if (contentTypeMapInfo != null)
			{
				String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
				int ext_type_count = ext_type_arr.length;
				for (int i = 0; i < ext_type_count; i++)
				{
					if (ext_type_arr[i].equals("*"))
					{
						specified_default_content_type = contentTypeMapInfo.getContentType();
					}
					else if (ext_type_arr[i].equals("*.nsp"))
					{
						specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
					}
					else if (!contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo))
					{
						contentTypeMapper.addMap(ext_type_arr[i], contentTypeMapInfo, getVerifiedPriorityStr(contentTypeMapInfo));
					}
				}
			}
		}
	}

	/**
	 * A wildcard type clears the host default regardless of which info set it. Other patterns are
	 * removed only when they map to this same info.
	 */
	public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo)
	{
		synchronized (this)
		{
			if (contentTypeMapInfo != null)
			{
				String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
				int ext_type_count = ext_type_arr.length;
				for (int i = 0; i < ext_type_count; i++)
				{
					if (ext_type_arr[i].equals("*"))
					{
						specified_default_content_type = null;
					}
					else if (ext_type_arr[i].equals("*.nsp"))
					{
						specified_default_nsp_content_type = null;
					}
					else if (contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo))
					{
						contentTypeMapper.removeMapWithValue(ext_type_arr[i], contentTypeMapInfo);
					}
				}
			}
		}
	}

	/**
	 * Removal comes first. If the new info were added first, removing an old "*" or "*.nsp" entry
	 * would clear the default that the new info had just set.
	 */
	public void updateContentTypeMapInfo(IContentTypeMapInfo old_contentTypeMapInfo, IContentTypeMapInfo contentTypeMapInfo)
	{
		synchronized (this)
		{
			removeContentTypeMapInfo(old_contentTypeMapInfo);
			addContentTypeMapInfo(contentTypeMapInfo);
		}
	}

	/**
	 * The prefix is the info's identifying name. The first info registered for a prefix is kept,
	 * and later ones are ignored until it is removed.
	 */
	public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo)
	{
		String prefix = tagManagerLoadingInfo.getIdt_Name();

		if (!hostContextTagManager.hasTagManagerInfo(prefix))
		{
			hostContextTagManager.setTagManagerInfo(prefix, tagManagerLoadingInfo.getLoadClassName());
		}
	}

	public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo)
	{
		String prefix = tagManagerLoadingInfo.getIdt_Name();

		if (hostContextTagManager.hasTagManagerInfo(prefix))
		{
			hostContextTagManager.removeTagManagerInfo(prefix);
		}

	}

	/**
	 * Removing first lets a new info with the same prefix replace the old one, which
	 * addTagManagerInfo alone would skip.
	 */
	public void updateTagManagerInfo(ILoadingInfo old_tagManagerLoadingInfo, ILoadingInfo tagManagerLoadingInfo)
	{
		removeTagManagerInfo(old_tagManagerLoadingInfo);
		addTagManagerInfo(tagManagerLoadingInfo);
	}

	/**
	 * Builds the sort key used by every cache and mapper in this class, after checking the entry's
	 * file priority card with the priority manager; a rejected card throws ConfigRtException. With
	 * delegate 1, a card of 2 and 0, user value 5, hierarchy 0 and sibling 3, the key is
	 * 1.2.0.5.0.3.
	 */
	public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo)
	{
		FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();
		if (!(priorityManager.verifyFilePriorityCard(temp_filePriorityCard)))
		{
			throw new ConfigRtException("filePriorityCard not acceptable");
		}
		// dot-separated sort key: delegate.file.sub_file.user.hierarchy.sibling
		return ("" + iPriorityInfo.getDelegate_priority_str() + "." + temp_filePriorityCard.getPriority_str() + "." + temp_filePriorityCard.getSub_priority_str() + "."
				+ iPriorityInfo.getUsr_specified_priority_str() + "." + iPriorityInfo.getHierarchy_priority_str() + "." + iPriorityInfo.getSib_priority_str());
	}

	/**
	 * Removes only the primary hostname mapping, and the listeners that init registered on the
	 * motor context. Aliases added with addHostAlias are not removed here.
	 */
	public void destroy()
	{
		hostManager.removeHostMapping(hostname, this);
		motorContextCore.removeFilterActionListener(this);
		motorContextCore.removeFilterMapActionListener(this);
		motorContextCore.removeJsFilterActionListener(this);
		motorContextCore.removeJsFilterMapActionListener(this);
		motorContextCore.removeEndPointFilterActionListener(this);
		motorContextCore.removeEndPointFilterMapActionListener(this);
	}

	/**
	 * Takes a lock owned by the calling thread, waiting on this object's monitor while another
	 * thread owns it. wait releases the monitor, so other synchronized methods keep running in the
	 * meantime. A repeat lock by the owner returns at once and is not counted, so one unlock frees
	 * the lock however many lock calls came before. An interrupt while waiting is rethrown as a
	 * RuntimeException.
	 */
	public void lock()
	{
		boolean fg_locked = false;
		Thread currThread = Thread.currentThread();

		synchronized (this)
		{
			while (!fg_locked)
			{
				if (lockingThread == null)
				{
					lockingThread = currThread;
					fg_locked = true;
				}
				else if (lockingThread == currThread)
				{
					fg_locked = true;
				}
				else
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						throw new RuntimeException(ie);
					}
				}
			}
		}

	}

	/**
	 * Only the owning thread can release the lock; calls from any other thread do nothing.
	 * notifyAll wakes every waiter so that each can recheck lockingThread.
	 */
	public void unlock()
	{
		Thread currThread = Thread.currentThread();
		if (lockingThread == currThread)
		{
			synchronized (this)
			{
				lockingThread = null;
				this.notifyAll();
			}
		}
	}

	/**
	 * Object creation is handed entirely to the motor context.
	 */
	public Object createObject(String obj_name)
	{
		return motorContextCore.createObject(obj_name);
	}

	/**
	 * Returns null when the file does not exist or cannot be opened, and the callers pass the
	 * result on to readScript either way.
	 */
	private java.io.InputStream getRawResourceAsStream(String raw_path)
	{
		java.io.InputStream ret_inputStream = null;
		java.io.File rawfile = FileManager.me.createFileObjWithRawPathUsingUri(raw_path);
		if (rawfile.exists())
		{
			try
			{
				ret_inputStream = rawfile.toURL().openStream();
			}
			catch (java.net.MalformedURLException e)
			{
				ret_inputStream = null;
			}
			catch (java.io.IOException e)
			{
				ret_inputStream = null;
			}
		}

		return ret_inputStream;
	}

	/**
	 * The motor context is asked first, so a motor-level script shadows a host script with the
	 * same prefix, package and name. The host copy is read only when the prefix's tag manager is a
	 * script tag manager; otherwise the result stays null.
	 */
	public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name)
	{
		String ret_script = null;

		ret_script = motorContextCore.getScriptForJsTag(tag_prefix, tag_package, tag_name);

		if (ret_script == null)
		{
			ITagManager iTagManager = hostContextTagManager.getTagManager(tag_prefix);
			if (iTagManager instanceof IJsTagManager)
			{
				IJsTagManager iJsTagManager = (IJsTagManager) iTagManager;
				String tag_script_path = iJsTagManager.getTagScriptPath(tag_prefix, tag_package, tag_name);
				String script_name = JsTagUtils.getJsTagFullName(tag_prefix, tag_package, tag_name);

				ret_script = getScriptForTag(tag_script_path, script_name);
			}
		}

		return ret_script;
	}

	private String getScriptForTag(String tag_script_path, String script_name)
	{
		String ret_str = null;

		// The tag manager's script path is taken as relative to the host's jstag directory.
		java.io.InputStream inputStream = getRawResourceAsStream(getUnresolvedRealBaseContextJsTagPath() + tag_script_path);

		ret_str = JsLibUtils.readScript(inputStream, script_name);

		return ret_str;
	}

	/**
	 * Uses the motor context's script if there is one, and otherwise the file under the host's
	 * jslet directory.
	 */
	public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name)
	{
		String ret_script = null;

		ret_script = motorContextCore.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);

		if (ret_script == null)
		{
			String jslet_script_path = getJsletScriptPath(jslet_prefix, jslet_package, jslet_name);
			String script_name = JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name);

			ret_script = getScriptForJslet(jslet_script_path, script_name);
		}

		return ret_script;
	}

	/**
	 * With a package, the parts are joined with no separator added, so the package must carry its
	 * own slashes: ui, /forms/ and edit give ui/forms/edit.js. Without a package, a slash is
	 * inserted: ui and edit give ui/edit.js.
	 */
	private String getJsletScriptPath(String jslet_prefix, String jslet_package, String jslet_name)
	{
		String jslet_script_path = "";

		if (isSpecified(jslet_package))
		{
			jslet_script_path = jslet_prefix + jslet_package + jslet_name + ".js";
		}
		else
		{
			jslet_script_path = jslet_prefix + "/" + jslet_name + ".js";
		}
		return jslet_script_path;
	}

	private String getScriptForJslet(String jslet_script_path, String script_name)
	{
		String ret_str = null;

		// jslet_path is a host-relative form built for the debug line; the file itself is read
		// from the resolved jslet directory below.
		String jslet_path = "/" + binf_path;
		if (isSpecified(binf_context_jslet_path))
		{
			jslet_path += binf_context_jslet_path;
		}
		else
		{
			jslet_path += binf_relative_context_jslet_path_def;
		}

		AppLogger.out.printlnDebug("jslet_path + jslet_script_path: " + jslet_path + jslet_script_path);

		java.io.InputStream inputStream = getRawResourceAsStream(getUnresolvedRealBaseContextJsletPath() + jslet_script_path);

		ret_str = JsLibUtils.readScript(inputStream, script_name);

		return ret_str;
	}

	/**
	 * Uses the motor context's script if there is one, and otherwise the file under the host's
	 * script-filter directory, located by the path rule below.
	 */
	public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name)
	{
		String ret_script = null;

		ret_script = motorContextCore.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);

		if (ret_script == null)
		{
			String jsfilter_script_path = getJsFilterScriptPath(jsfilter_prefix, jsfilter_package, jsfilter_name);
			String script_name = JsFilterUtils.getJsFilterFullPath(jsfilter_prefix, jsfilter_package, jsfilter_name);

			ret_script = getScriptForJsFilter(jsfilter_script_path, script_name);
		}

		return ret_script;
	}

	/**
	 * Same joining rule as getJsletScriptPath: the package is concatenated as given, and a slash
	 * is inserted only when there is no package.
	 */
	private String getJsFilterScriptPath(String jsfilter_prefix, String jsfilter_package, String jsfilter_name)
	{
		String jsfilter_script_path = "";

		if (isSpecified(jsfilter_package))
		{
			jsfilter_script_path = jsfilter_prefix + jsfilter_package + jsfilter_name + ".js";
		}
		else
		{
			jsfilter_script_path = jsfilter_prefix + "/" + jsfilter_name + ".js";
		}
		return jsfilter_script_path;
	}

	/**
	 * Overloads the public lookup; this two-argument form reads the file from the resolved
	 * script-filter directory.
	 */
	private String getScriptForJsFilter(String jsfilter_script_path, String script_name)
	{
		String ret_str = null;

		String jsfilter_path = "/" + binf_path;
		if (isSpecified(binf_context_jsfilter_path))
		{
			jsfilter_path += binf_context_jsfilter_path;
		}
		else
		{
			jsfilter_path += binf_relative_context_jsfilter_path_def;
		}

		AppLogger.out.printlnDebug("jsfilter_path + jsfilter_script_path: " + jsfilter_path + jsfilter_script_path);

		java.io.InputStream inputStream = getRawResourceAsStream(getUnresolvedRealBaseContextJsFilterPath() + jsfilter_script_path);

		ret_str = JsLibUtils.readScript(inputStream, script_name);

		return ret_str;
	}

	/**
	 * The source string serves as both the relative path and the script name.
	 */
	public String getScriptForJsLib(String jslib_src)
	{
		String ret_script = null;

		ret_script = motorContextCore.getScriptForJsLib(jslib_src);

		if (ret_script == null)
		{
			ret_script = getScriptForJslib(jslib_src, jslib_src);
		}

		return ret_script;
	}

	private String getScriptForJslib(String jslib_src, String script_name)
	{
		String ret_str = null;

		String jslib_script_path = jslib_src;

		// A leading slash is dropped so the path stays under the jslib directory: /util/dom.js is
		// read as <jslib dir>util/dom.js.
		if (jslib_src.startsWith("/"))
		{
			jslib_script_path = jslib_src.substring(1);
		}

		String jslib_path = "/" + binf_path;
		if (isSpecified(binf_context_jslib_path))
		{
			jslib_path += binf_context_jslib_path;
		}
		else
		{
			jslib_path += binf_relative_context_jslib_path_def;
		}

		java.io.InputStream inputStream = getRawResourceAsStream(getUnresolvedRealBaseContextJslibPath() + jslib_script_path);

		ret_str = JsLibUtils.readScript(inputStream, script_name);

		return ret_str;
	}

	/**
	 * Treats null, the empty string and the literal text null as unset. Every path override and
	 * the jslet and script-filter package parts go through this test.
	 */
	public boolean isSpecified(String str)
	{
		boolean result = false;

		if (str == null || str.equals("") || str.equals("null"))
		{

		}
		else
		{
			result = true;
		}

		return result;
	}

}
