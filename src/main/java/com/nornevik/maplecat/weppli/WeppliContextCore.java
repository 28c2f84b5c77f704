/*
 * Keeps the runtime state of one web application context mounted under a host context. That state
 * covers its URI path mapping, base and deploy directories, class loader and jar/class
 * repositories, attributes and listeners, and priority-ordered registries for filters, JS filters,
 * end-point filters, content types, weblets, jslets, pagelets and tag managers. init must run
 * first: it registers this object with the host under a path pattern, subscribes to the host's
 * filter, JS filter and end-point filter changes, and copies the host's current entries of those
 * three kinds into local loaders and mappers. rebuildContextPath then fills the directory fields
 * that resource lookups and the repository builders read, and
 * reloadContextRepositoriesAndClassLoader creates the class loader the loading caches use. Request
 * handling maps a URI into a WebUri, picks the first end-point filter that accepts it and builds a
 * dispatcher with an optional filter chain.
 */
package com.nornevik.maplecat.weppli;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.config.ILoadingMapInfo;
import com.nornevik.maplecat.config.IPriorityInfo;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorManager;
import com.nornevik.maplecat.dispatcher.IInternalRequestDispatcher;
import com.nornevik.maplecat.dispatcher.InternalRequestDispatcherImpl;
import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.FilterChainImpl;
import com.nornevik.maplecat.filter.FilterPrioritizedLoadingCache;
import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.filter.IEndPointFilterInfoActionListener;
import com.nornevik.maplecat.filter.IEndPointFilterMapInfoActionListener;
import com.nornevik.maplecat.filter.IFilterInfoActionListener;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.javascriptlet.IJsletInfoActionListener;
import com.nornevik.maplecat.javascriptlet.IJsletMapInfoActionListener;
import com.nornevik.maplecat.javascriptlet.JavaScriptlet;
import com.nornevik.maplecat.javascriptlet.JsletLoader;
import com.nornevik.maplecat.javascriptlet.JsletUtils;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.JsFilterLoader;
import com.nornevik.maplecat.jsfilter.JsFilterUtils;
import com.nornevik.maplecat.jslib.JsLibUtils;
import com.nornevik.maplecat.listener.IHttpSessionContextAttrEventListener;
import com.nornevik.maplecat.listener.IHttpSessionContextEventListener;
import com.nornevik.maplecat.listener.IWeppliContextAttrEventListener;
import com.nornevik.maplecat.listener.IWeppliContextEventListener;
import com.nornevik.maplecat.listener.WeppliContextAttrEvent;
import com.nornevik.maplecat.loader.FirecatContextClassLoader;
import com.nornevik.maplecat.loader.IRepository;
import com.nornevik.maplecat.loader.RepositoryFactory;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.nsp.jstag.IJsTagManager;
import com.nornevik.maplecat.nsp.jstag.JsTagUtils;
import com.nornevik.maplecat.nsp.ntag.ITagManagerInfoActionListener;
import com.nornevik.maplecat.page.IContentTypeMapInfo;
import com.nornevik.maplecat.page.IContentTypeMapInfoActionListener;
import com.nornevik.maplecat.pagelet.IPageletInfoActionListener;
import com.nornevik.maplecat.pagelet.IPageletMapInfoActionListener;
import com.nornevik.maplecat.pagelet.PageletPrioritizedLoadingNoCache;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.priority.PriorityManager;
import com.nornevik.maplecat.weblet.IWebletInfoActionListener;
import com.nornevik.maplecat.weblet.IWebletMapInfoActionListener;
import com.nornevik.maplecat.weblet.WebletPrioritizedLoadingCache;
import com.nornevik.weppli.IFilter;
import com.nornevik.weppli.IHostContext;
import com.nornevik.weppli.IHttpSessionContext;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.IWeblet;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.ntag.ITagManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.ObjVector;
import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.nihonsoft.util.StrAttrContext;
import jp.nihonsoft.util.config.ConfigException;
import jp.nihonsoft.util.config.ConfigRtException;

import org.w3c.www.mime.Utils;

/**
 * Besides being the context itself, this class implements the change-listener interfaces so that a
 * parent can push add, update and remove events into it; init subscribes it to the host's filter,
 * JS filter and end-point filter events. The same methods double as the public way to register
 * entries directly, and each has a flag-taking overload that decides whether the change is passed
 * on to this object's own listeners.
 */
public class WeppliContextCore implements IWeppliContext,
                                        IFilterInfoActionListener,
                                        IFilterMapInfoActionListener,
                                        IEndPointFilterInfoActionListener,
                                        IEndPointFilterMapInfoActionListener,
                                        IWebletInfoActionListener,
                                        IWebletMapInfoActionListener,
                                        IPageletInfoActionListener,
                                        IPageletMapInfoActionListener,
                                        ITagManagerInfoActionListener,
                                        IContentTypeMapInfoActionListener,
                                        IJsletInfoActionListener,
                                        IJsletMapInfoActionListener,
                                        IJsFilterInfoActionListener,
                                        IJsFilterMapInfoActionListener {
    /**
     * The attribute context given to init; updateContextConfig makes a copy of it when creating
     * the config manager, so keys added to those copies do not appear here.
     */
    private AttrContext initAttrContext = null;
    /**
     * Guards init so that only the first successful call builds the object graph; later calls
     * return without doing anything.
     */
    private boolean fg_class_inited = false;
    /**
     * Obtained from Motor with the privilege key found in the init context; used only to fetch the
     * PriorityManager.
     */
    private MotorManager motorManager = null;
    private PriorityManager priorityManager = null;
    /**
     * Version values reported by getMajorVersion and getMinorVersion, giving 1.0.
     */
    private int major_ver_int = 1;
    private int minor_ver_int = 0;
    /**
     * Object-valued context attributes served by getAttr, setAttr and removeAttr; the setters fire
     * attribute events to weppliContextAttrEventListeners.
     */
    private AttrContext weppliAttrContext = null;
    //String attributes
    private StrAttrContext initStrAttrContext = null;

    private String file_separator = System.getProperty("file.separator");

    /**
     * Created in init from a copy of the init context; all session lookups and renewals are
     * delegated to it.
     */
    private WeppliSessionManager weppliSessionManager = null;
    /**
     * Filter mapping: the mapper turns URI patterns into ILoadingMapInfo entries, whose load idt
     * name is then resolved to a filter instance through the loading cache. The two vectors hold
     * this context's own listeners, which receive forwarded info and map changes.
     */
    private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper = null;
    private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache = null;
    private ObjVector filterActionListenerVector = null;
    private ObjVector filterMapActionListenerVector = null;

    /**
     * JS filter counterpart of the filter fields above; jsFilterLoader holds the infos and
     * produces instances by load idt name.
     */
    private JsFilterLoader jsFilterLoader = null;
    private PriorityAndRegExPrecisionSortedParamMapper jsFilterNameMapper = null;
    private ObjVector jsFilterActionListenerVector = null;
    private ObjVector jsFilterMapActionListenerVector = null;

    /**
     * End-point filter registry; unlike the other loading caches it is given this object rather
     * than the proxy as its wrapping context in init.
     */
    private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache = null;
    private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper = null;
    private ObjVector endPointFilterActionListenerVector = null;
    private ObjVector endPointFilterMapActionListenerVector = null;

    /**
     * Maps extension patterns to IContentTypeMapInfo; the two specified defaults are set by "*"
     * and "*.nsp" entries, and while they are null the host's defaults are used instead.
     */
    private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper = null;
    private String specified_default_content_type = null;
    private String specified_default_nsp_content_type = null;

    /**
     * Weblet registry: mapper from URI pattern to map info, plus the cache that loads and keeps
     * weblet instances by load idt name.
     */
    private WebletPrioritizedLoadingCache webletPrioritizedLoadingCache = null;
    private PriorityAndRegExPrecisionSortedParamMapper webletNameMapper = null;
    private ObjVector webletActionListenerVector = null;
    private ObjVector webletMapActionListenerVector = null;

    /**
     * Jslet registry: mapper from URI pattern to map info, plus the loader that turns a load idt
     * name into a JavaScriptlet.
     */
    private JsletLoader jsletLoader = null;
    private PriorityAndRegExPrecisionSortedParamMapper jsletNameMapper = null;
    private ObjVector jsletActionListenerVector = null;
    private ObjVector jsletMapActionListenerVector = null;

    /**
     * Pagelet registry; the loader answers with a pagelet URI path rather than a loaded object.
     */
    private PageletPrioritizedLoadingNoCache pageletPrioritizedLoadingNoCache = null;
    private PriorityAndRegExPrecisionSortedParamMapper pageletNameMapper = null;
    private ObjVector pageletActionListenerVector = null;
    private ObjVector pageletMapActionListenerVector = null;

    /**
     * The parent host context; read from the init context under "hostContextCore" and dereferenced
     * by most methods, so nothing here works before init.
     */
    private HostContextCore hostContextCore = null;
    /**
     * Listener instances created by createAndAddListener, keyed by class name, so that
     * removeListener can find the exact instance to unregister.
     */
    private AttrContext contextEventListenerCache = null;
    private ObjVector weppliContextAttrEventListeners = null;
    private ObjVector weppliContextEventListeners = null;

    /**
     * The context's URI prefix from init's "web_context_path"; mapInitReqUri strips it from
     * request URIs and getRequestDispatcher prepends it.
     */
    private String weppli_context_uri_path = "";
    /**
     * Deploy path string recorded by the last successful rebuildContextPath and returned by
     * getRoot_real_path.
     */
    private String weppli_context_root_real_path = "";
    /**
     * Pattern under which the host routes to this context, derived in init from the URI path;
     * destroy removes the mapping with the same string.
     */
    private String weppli_context_uri_path_map = "*";
    private URI unresolved_real_base_pathUri = null;        //file:///absolute/path/ upper directory of the deployment directory, always having a trailing '/'
    private File unresolved_real_base_pathDir = null;       //for faster access and referencing
    /**
     * base_path value the base URI was last built from; rebuildContextPath compares the two to
     * decide whether a rebuild is due, and resets it to "" on failure so the next call retries.
     */
    private String curr_base_path = "";
    private URI unresolved_real_deploy_pathUri = null;      //file:///absolute/path/ having a trailing '/'
    private File unresolved_real_deploy_pathDir = null;     //for faster access and referencing
    /**
     * deploy_path value the deploy URI was last built from, with the same change-detection and
     * reset-on-failure role as curr_base_path.
     */
    private String curr_deploy_path = "";
    /**
     * File name appended to the conf directory by getUnresolvedRealDeployContextConfigFilePath.
     */
    private String context_config_filename = "weppli.xml";
    /**
     * Created lazily by updateContextConfig while binf configuration is allowed, and destroyed and
     * dropped when it is disallowed.
     */
    private WeppliContextConfigManager local_weppliContextConfigManager = null;

    private String base_path = "";          //relative to the host deploy path unless it starts with '/'
    /**
     * Gates updateContextConfig; isAllowBinfConf and isAllowContextConf both report this same
     * flag.
     */
    private boolean fg_allow_binf_conf = false;
    /**
     * Combined with the host's class-loading permission in isAllowBinfClassLoading; both must be
     * true before any base class or lib repositories are built.
     */
    private boolean fg_allow_binf_class_loading = false;

    /**
     * Relative to the resolved base path unless it starts with '/'; the script readers also use
     * it, with a leading '/', as a resource path under the deploy directory.
     */
    private String binf_path = "WEPPLI_BINF/";
    private String binf_relative_repository_class_path_def = "classes/";
    private String binf_relative_repository_lib_path_def = "lib/";
    /**
     * Defaults used when the matching configurable binf_context_*_path field below is unspecified.
     */
    private String binf_relative_context_conf_path_def = "conf/";
    private String binf_relative_context_jstag_path_def = "jstag/";
    private String binf_relative_context_jslet_path_def = "jslet/";
    private String binf_relative_context_jsfilter_path_def = "jsfilter/";
    private String binf_relative_context_jslib_path_def = "jslib/";
    /**
     * Passed as-is to RepositoryFactory together with the base directory when repositories are
     * built.
     */
    private String binf_repository_class_path = "";
    private String binf_repository_lib_path = "";
    /**
     * Configurable sub-paths under the binf directory; each one starting with '/' is used as an
     * absolute path by the path getters that read it.
     */
    private String binf_context_conf_path = "";         //relative path, defaults to conf/
    private String binf_context_jstag_path = "";        //relative path, defaults to jstag/
    private String binf_context_jslet_path = "";        //relative path, defaults to jslet/
    private String binf_context_jsfilter_path = "";     //relative path, defaults to jsfilter/
    private String binf_context_jslib_path = "";        //relative path, defaults to jslib/

    /**
     * Priority card created in init as ("3", "0") and handed to the config manager, so entries it
     * loads carry this card in their priority strings.
     */
    private FilePriorityCard baseFilePriorityCard = null;
    private String deploy_path = "";      //relative to base_path unless it starts with '/'
    /**
     * Second card, ("3", "1"), registered with the PriorityManager alongside the base card in
     * init.
     */
    private FilePriorityCard deployFilePriorityCard = null;

    /**
     * Repositories for the class loader, keyed by jar path or by the class directory's URI string;
     * the keys let refreshContextRepositoriesAndClassLoader skip jars it already holds.
     */
    private AttrContext baseRepositories = null;
    /**
     * Passed to the class loader as its second repository array; emptied and destroyed along with
     * baseRepositories on reload.
     */
    private AttrContext deployRepositories = null;
    /**
     * Null until rebuildContextClassLoader runs; replaced on each reload and installed into the
     * filter, end-point filter, weblet and pagelet caches.
     */
    private FirecatContextClassLoader firecatContextClassLoader = null;

    /**
     * Wrapper around this object returned by getProxy and set as the wrapping context of most
     * loaders.
     */
    private WeppliContextProxy weppliContextProxy = null;
    /**
     * Created in init on top of the host's tag manager; prefix-to-class registrations from
     * addTagManagerInfo go here.
     */
    private WeppliContextTagManager weppliContextTagManager = null;

    /**
     * This context's half of the linking permission; isAllowContextResourceLinking also requires
     * the host's permission.
     */
    private boolean fg_allow_linking = false;
    /**
     * This context's half of the view-source restriction; isDisallowViewSource reports true if
     * either this or the host's flag is set.
     */
    private boolean fg_disallow_view_src = false;

    /**
     * Passed by getRequestDispatcher as the attach-chain argument; while false, dispatchers from
     * that method get only the end-point filter, without mapped filters.
     */
    private boolean fg_attach_filter_chain_with_dispatcher = false;

    /**
     * While false, getHostContext returns null instead of the host proxy.
     */
    private boolean fg_allow_host_context_access = false;

    /**
     * Thread holding the scope permit from lock(), or null when free; read and written under this
     * object's monitor by lock.
     */
    private Thread lockingThread = null;

    //typed empty arrays used when converting collections to arrays
    private IFilterInfoActionListener[] iFilterInfoActionListener_typeArr = new IFilterInfoActionListener[0];
    private IFilterMapInfoActionListener[] iFilterMapInfoActionListener_typeArr = new IFilterMapInfoActionListener[0];
    private IJsFilterInfoActionListener[] iJsFilterInfoActionListener_typeArr = new IJsFilterInfoActionListener[0];
    private IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_typeArr = new IJsFilterMapInfoActionListener[0];
    private IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_typeArr = new IEndPointFilterInfoActionListener[0];
    private IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_typeArr = new IEndPointFilterMapInfoActionListener[0];
    private IWebletInfoActionListener[] iWebletInfoActionListener_typeArr = new IWebletInfoActionListener[0];
    private IWebletMapInfoActionListener[] iWebletMapInfoActionListener_typeArr = new IWebletMapInfoActionListener[0];
    private IJsletInfoActionListener[] iJsletInfoActionListener_typeArr = new IJsletInfoActionListener[0];
    private IJsletMapInfoActionListener[] iJsletMapInfoActionListener_typeArr = new IJsletMapInfoActionListener[0];
    private IPageletInfoActionListener[] iPageletInfoActionListener_typeArr = new IPageletInfoActionListener[0];
    private IPageletMapInfoActionListener[] iPageletMapInfoActionListener_typeArr = new IPageletMapInfoActionListener[0];
    private ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];
    private ILoadingMapInfo[] iLoadingMapInfo_typeArr = new ILoadingMapInfo[0];
    private IRepository[] iRepository_typeArr = new IRepository[0];
    private IWeppliContextAttrEventListener[] iWeppliContextAttrEventListener_typeArr = new IWeppliContextAttrEventListener[0];
    private String[] str_typeArr = new String[0];

    /**
     * Does nothing; all fields are built by init, which must run before any other method.
     */
    public WeppliContextCore() {
    }

    /**
     * Builds the whole context from the init attributes: host wiring first, then sessions, then
     * the registries (copying inherited host entries), then attribute and listener containers, and
     * finally the priority cards. The order matters: the proxy and host reference must exist
     * before the tag manager and loaders are created, and priorityManager must be set before
     * getVerifiedPriorityStr is used for the inherited entries.
     */
    public void init(AttrContext p_initAttrContext) {
        // Holding the monitor while checking fg_class_inited means two concurrent init calls
        // cannot both build the state.
        synchronized(this) {
            if(fg_class_inited == false) {
                initAttrContext = p_initAttrContext;

                // Created first because every loader below receives it as its wrapping context.
                weppliContextProxy = new WeppliContextProxy(WeppliContextCore.this);
                // The init context must carry the host core under "hostContextCore"; without it
                // the next lines fail with a NullPointerException.
                hostContextCore = (HostContextCore)p_initAttrContext.getAttr("hostContextCore");
                weppliContextTagManager = new WeppliContextTagManager(WeppliContextCore.this, hostContextCore.getHostContextTagManager());
                motorManager = Motor.getMotorManager(
                                            p_initAttrContext.getAttr("privilege_key_obj"));

                weppli_context_uri_path = (String)p_initAttrContext.getAttr("web_context_path");
                weppli_context_uri_path_map = weppli_context_uri_path;
                if(weppli_context_uri_path_map.endsWith("*") == false) {
                    if(weppli_context_uri_path_map.endsWith("/") == false) weppli_context_uri_path_map += "/";
                    weppli_context_uri_path_map = weppli_context_uri_path_map + "*";
                }
                // Registered before any local state is complete, so the host can see this object
                // under the pattern while the rest of init is still running.
                hostContextCore.setWeppliContextCoreMapping(
                                    weppli_context_uri_path_map,
                                    WeppliContextCore.this);

                // Subscribes to host changes for filters, JS filters and end-point filters only;
                // weblets, jslets, pagelets and content types are not inherited from the host.
                hostContextCore.addFilterActionListener(WeppliContextCore.this);
                hostContextCore.addFilterMapActionListener(WeppliContextCore.this);
                hostContextCore.addJsFilterActionListener(WeppliContextCore.this);
                hostContextCore.addJsFilterMapActionListener(WeppliContextCore.this);
                hostContextCore.addEndPointFilterActionListener(WeppliContextCore.this);
                hostContextCore.addEndPointFilterMapActionListener(WeppliContextCore.this);

                //initialize WeppliSessionManager with a copy of initAttrContext
                AttrContext temp_initAttrContext = p_initAttrContext.createCopy();
                // Added to the copy, not to the caller's context, so the session manager sees this
                // context and the host session manager while initAttrContext keeps its original
                // keys.
                temp_initAttrContext.setAttr("iWeppliContext", WeppliContextCore.this);
                temp_initAttrContext.setAttr("hostSessionManager", hostContextCore.getHostSessionManager());

                // Sessions are set up before the registries; nothing in the rest of init depends
                // on it.
                weppliSessionManager = new WeppliSessionManager();
                weppliSessionManager.init(temp_initAttrContext);

                //<<Filters>> inherited from the host context
                priorityManager = motorManager.getPriorityManager();
                // Mapper from URI pattern to filter map info; lookups by weblet full path later
                // return every entry whose pattern matches.
                filterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
                // Filter instances are created with the proxy, not this object, as their context.
                filterPrioritizedLoadingCache.setWrappingContext(weppliContextProxy);
                filterActionListenerVector = new ObjVector();
                filterMapActionListenerVector = new ObjVector();
                // Copies each inherited filter info with a priority string computed here;
                // getVerifiedPriorityStr throws ConfigRtException for an unaccepted card, which
                // aborts init after the host registration above has already happened.
                ILoadingInfo[] iLoadingInfo_arr = hostContextCore.getAllFilterInfo();
                int elem_count = iLoadingInfo_arr.length;
                AppLogger.out.printlnDebug("inherited filterInfos from HostContextCore count: " + elem_count);
                for(int i = 0; i < elem_count; i++) {
                    filterPrioritizedLoadingCache.addCachedObjInfo(
                                    iLoadingInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingInfo_arr[i]));
                }
                // Inherited map infos are added under their own map pattern, each with its
                // verified priority string, so they sort together with this context's own entries.
                ILoadingMapInfo[] iLoadingMapInfo_arr = hostContextCore.getAllFilterMapInfo();
                AppLogger.out.printlnDebug("inherited filterMapInfos from HostContextCore count: " + elem_count);
                elem_count = iLoadingMapInfo_arr.length;
                String map_pattern = null;
                for(int i = 0; i < elem_count; i++) {
                    map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
                    filterNameMapper.addMap(map_pattern,
                                    iLoadingMapInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
                }

                // Same inheritance for JS filters: infos go into the JS filter loader and map
                // infos into jsFilterNameMapper.
                jsFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                jsFilterLoader = new JsFilterLoader();
                jsFilterLoader.setWrappingContext(weppliContextProxy);
                jsFilterActionListenerVector = new ObjVector();
                jsFilterMapActionListenerVector = new ObjVector();
                iLoadingInfo_arr = hostContextCore.getAllJsFilterInfo();
                elem_count = iLoadingInfo_arr.length;
                AppLogger.out.printlnDebug("inherited JsFilterInfos from HostContextCore count: " + elem_count);
                for(int i = 0; i < elem_count; i++) {
                    jsFilterLoader.addJsFilterInfo(
                                    iLoadingInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingInfo_arr[i]));
                }
                iLoadingMapInfo_arr = hostContextCore.getAllJsFilterMapInfo();
                AppLogger.out.printlnDebug("inherited JsFilterMapInfos from HostContextCore count: " + elem_count);
                elem_count = iLoadingMapInfo_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
                    jsFilterNameMapper.addMap(map_pattern,
                                    iLoadingMapInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
                }

                //<<EndPointFilters>>
                endPointFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                // End-point filter infos and map infos are inherited the same way;
                // getAllEndPointFilters later reads every info in this cache, whatever its
                // mapping.
                endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
                endPointFilterPrioritizedLoadingCache.setWrappingContext(WeppliContextCore.this);
                endPointFilterActionListenerVector = new ObjVector();
                endPointFilterMapActionListenerVector = new ObjVector();
                iLoadingInfo_arr = hostContextCore.getAllEndPointFilterInfo();
                elem_count = iLoadingInfo_arr.length;
                // Each inherited end-point filter info is stored with its verified priority
                // string.
                for(int i = 0; i < elem_count; i++) {
                    endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
                                    iLoadingInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingInfo_arr[i]));
                }
                iLoadingMapInfo_arr = hostContextCore.getAllEndPointFilterMapInfo();
                elem_count = iLoadingMapInfo_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
                    endPointFilterNameMapper.addMap(map_pattern,
                                    iLoadingMapInfo_arr[i],
                                    getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
                }

                //<<Content-Type>>
                contentTypeMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);

                //<<Weblets>>
                webletNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                // Weblets, jslets and pagelets start empty here; entries arrive only through the
                // add and update methods.
                webletPrioritizedLoadingCache = new WebletPrioritizedLoadingCache();
                webletPrioritizedLoadingCache.setWrappingContext(weppliContextProxy);
                webletActionListenerVector = new ObjVector();
                webletMapActionListenerVector = new ObjVector();

                //<<JSlets>>
                jsletNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                // The jslet loader, like the weblet cache, gets the proxy as its wrapping context.
                jsletLoader = new JsletLoader();
                jsletLoader.setWrappingContext(weppliContextProxy);
                jsletActionListenerVector = new ObjVector();
                jsletMapActionListenerVector = new ObjVector();

                //<<Pagelets>>
                pageletNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);   //-use PriorityAndRegExPrecisionSortedParamMapper, need to be sorted for accurate path mapping
                // Pagelets use a loader that answers with URI paths; it still receives the proxy
                // and, on reload, the class loader.
                pageletPrioritizedLoadingNoCache = new PageletPrioritizedLoadingNoCache();
                pageletPrioritizedLoadingNoCache.setWrappingContext(weppliContextProxy);
                pageletActionListenerVector = new ObjVector();
                pageletMapActionListenerVector = new ObjVector();

                //create empty baseRepositories and deployRepositories
                baseRepositories = new AttrContext();
                // Both repository maps start empty; reloadContextRepositoriesAndClassLoader fills
                // baseRepositories.
                deployRepositories = new AttrContext();

                // Holds the object attributes served by getAttr and setAttr.
                weppliAttrContext = new AttrContext();
                //Initialize initStrAttrContext and the listener containers
                initStrAttrContext = new StrAttrContext();
                // Pre-seeds one init attribute with the host name in package-name form, taken from
                // the host.
                initStrAttrContext.setAttr("hostname_in_package_name_format", getHostname_in_package_name_format());
                // Containers for listeners created by class name and for directly added context
                // and attribute listeners.
                contextEventListenerCache = new AttrContext();
                weppliContextAttrEventListeners = new ObjVector();
                weppliContextEventListeners = new ObjVector();

                //create BASE and DEPLOY FilePriorityCards
                baseFilePriorityCard = new FilePriorityCard("3", "0");
                // The two cards differ only in sub-priority: base is "3"."0" and deploy is
                // "3"."1", and both values appear as fields of the dotted strings built by
                // getVerifiedPriorityStr.
                deployFilePriorityCard = new FilePriorityCard("3", "1");

                //register the new FilePriorityCards with the PriorityManager
                priorityManager.addFilePriorityCard(baseFilePriorityCard);
                // Both cards are registered with the PriorityManager, which getVerifiedPriorityStr
                // asks to verify each entry's card.
                priorityManager.addFilePriorityCard(deployFilePriorityCard);

                // Set last, so if any step above throws the flag stays false and a later init call
                // starts again from the beginning.
                fg_class_inited = true;
            }
        }
    }
    //+++ [Weppli Context Configuration Information]
    public void updateContextConfig() throws ConfigException {
        //if binf config is allowed, create the config manager that loads it
        synchronized(this) {
            // While binf configuration is allowed, the config manager is created on first use and
            // asked to reload the configuration on each call.
            if(isAllowBinfConf() == true) {
                // The config file path is captured only when the manager is created, so later
                // changes to binf_path or binf_context_conf_path do not move it until the manager
                // is destroyed and rebuilt.
                if(local_weppliContextConfigManager == null) {
                    AttrContext temp_initAttrContext = initAttrContext.createCopy();
                    temp_initAttrContext.setAttr("weppliContextCore", WeppliContextCore.this);
                    temp_initAttrContext.setAttr("context_config_file_path", getUnresolvedRealDeployContextConfigFilePath());
                    // Configuration loaded from the context's own file is stamped with the base
                    // card, ("3", "0").
                    temp_initAttrContext.setAttr("file_priority_card", baseFilePriorityCard);   //base (3.0) priority
                    local_weppliContextConfigManager = new WeppliContextConfigManager();
                    local_weppliContextConfigManager.init(temp_initAttrContext);
                }
                local_weppliContextConfigManager.updateContextConfig();
            }
            else {
                // Turning binf configuration off destroys the manager, so the next allowed call
                // builds a new one with the paths current at that time.
                if(local_weppliContextConfigManager != null) {
                    local_weppliContextConfigManager.destroy();
                    local_weppliContextConfigManager = null;
                }
            }
        }
    }
    //--- [Weppli Context Configuration Information]
    //+++ [Weppli Context Tag Manager]
    public WeppliContextTagManager getWeppliContextTagManager() {
        return weppliContextTagManager;
    }
    //--- [Weppli Context Tag Manager]
    //+++ [Weppli Context Proxy]
    public IWeppliContext getProxy() {
        // Returns the wrapper created in init, which is the object handed to loaded components
        // instead of this one.
        return weppliContextProxy;
    }
    //--- [Weppli Context Proxy]
    //+++ [Host Context]
    public IHostContext getHostContext() {
        // Returns null unless host access was enabled with setHostContextAccessAllowed(true); when
        // enabled, callers get the host proxy rather than the host core.
        if(fg_allow_host_context_access == false) return null;
        return hostContextCore.getProxy();
    }
    /**
     * Returns the host core itself, whether or not host access is allowed.
     */
    public HostContextCore getHostContextCore() {
        return hostContextCore;
    }
    public boolean isHostContextAccessAllowed() {
        return fg_allow_host_context_access;
    }
    public void setHostContextAccessAllowed(boolean fg_allow_host_context_access) {
        this.fg_allow_host_context_access = fg_allow_host_context_access;
    }
    //--- [Host Context]
    //+++ [Context Path]
    public String getWeb_context_path() {
        return weppli_context_uri_path;
    }
    /**
     * "" until rebuildContextPath succeeds; afterwards the unresolved deploy path string with a
     * trailing '/'.
     */
    public String getRoot_real_path() {
        return weppli_context_root_real_path;
    }
    /**
     * Returns the deploy directory as built by rebuildContextPath; unlike the base directory it is
     * not canonicalized, and it is null before the first successful rebuild.
     */
    public File getRoot_real_pathFile() {
        return unresolved_real_deploy_pathDir;
    }
    //--- [Context Path]
    public Object instantiateObject(String class_name) {
        // Loads the named class through this context's class loader, running static initializers,
        // and calls its no-argument constructor. Class-not-found, linkage, initializer,
        // instantiation and access failures all become a null result. Before
        // rebuildContextClassLoader has run, getClassLoader returns null, and Class.forName with a
        // null loader searches only the bootstrap loader.
        Object ret_obj = null;
        try {
            Class clazz = Class.forName(class_name, true, getClassLoader());
            ret_obj = clazz.newInstance();
            if(ret_obj == null) throw new ConfigRtException("Class not found: " + class_name);
        }
        catch(ExceptionInInitializerError eiie) {
            ret_obj = null;
        }
        catch(java.lang.NoClassDefFoundError ncdfe) {
            ret_obj = null;
        }
        catch(InstantiationException ie) {
            ret_obj = null;
        }
        catch(IllegalAccessException iae) {
            ret_obj = null;
        }
        catch(ClassNotFoundException cnfe) {
            ret_obj = null;
        }
        return ret_obj;
    }
    //+++ [Context Event Listener]
    public Object createAndAddListener(String class_name) {
        // Creates one listener per class name and routes it by the first interface it implements:
        // context events, context attribute events, session events, then session attribute events.
        // An object implementing several of these is registered only for the first match. A class
        // name already cached returns null without creating anything, and a class matching none of
        // the interfaces throws ConfigRtException and is not cached.
        synchronized(this) {
            Object ret_obj = null;
            if(contextEventListenerCache.hasAttr(class_name) == false) {
                try {
                    ret_obj = instantiateObject(class_name);
                    // instantiateObject reports every load failure as null, so they all surface
                    // here as the same "Class not found" exception.
                    if(ret_obj == null) throw new ConfigRtException("Class not found: " + class_name);
                    if(ret_obj instanceof IWeppliContextEventListener) {
                        addWeppliContextEventListener((IWeppliContextEventListener)ret_obj);
                    }
                    else if(ret_obj instanceof IWeppliContextAttrEventListener) {
                        addWeppliContextAttrEventListener((IWeppliContextAttrEventListener)ret_obj);
                    }
                    else if(ret_obj instanceof IHttpSessionContextEventListener) {
                        weppliSessionManager.addHttpSessionContextEventListener((IHttpSessionContextEventListener)ret_obj);
                    }
                    else if(ret_obj instanceof IHttpSessionContextAttrEventListener) {
                        weppliSessionManager.addHttpSessionContextAttrEventListener((IHttpSessionContextAttrEventListener)ret_obj);
                    }
                    else {
                        throw new ConfigRtException("Unsupported listener for the Weppli context: " + class_name);
                    }

                    //cache for discarding
                    contextEventListenerCache.setAttr(class_name, ret_obj);
                }
                catch(ClassCastException cce) {
                    // Wrapped so callers see the same ConfigRtException type as for the other
                    // failures.
                    throw new ConfigRtException(cce);
                }
            }
            return ret_obj;
        }
    }
    /**
     * Undoes createAndAddListener for the cached instance, testing the interfaces in the same
     * order so the removal reaches the registry that received it. Returns the removed instance, or
     * null when nothing was cached under that class name.
     */
    public Object removeListener(String class_name) {
        synchronized(this) {
            Object ret_obj = null;
            if(contextEventListenerCache.hasAttr(class_name) == true) {
                ret_obj = contextEventListenerCache.getAttr(class_name);
                if(ret_obj instanceof IWeppliContextEventListener) {
                    removeWeppliContextEventListener((IWeppliContextEventListener)ret_obj);
                }
                else if(ret_obj instanceof IWeppliContextAttrEventListener) {
                    removeWeppliContextAttrEventListener((IWeppliContextAttrEventListener)ret_obj);
                }
                else if(ret_obj instanceof IHttpSessionContextEventListener) {
                    weppliSessionManager.removeHttpSessionContextEventListener((IHttpSessionContextEventListener)ret_obj);
                }
                else if(ret_obj instanceof IHttpSessionContextAttrEventListener) {
                    weppliSessionManager.removeHttpSessionContextAttrEventListener((IHttpSessionContextAttrEventListener)ret_obj);
                }

                // The cache entry is dropped even if the instance matched none of the interfaces,
                // so the same class name can be created again later.
                contextEventListenerCache.removeAttr(class_name);
            }
            return ret_obj;
        }
    }
    //listeners
    public void addWeppliContextEventListener(IWeppliContextEventListener iWeppliContextEventListener) {
        // Duplicate registration is ignored: indexOf must report the listener absent before it is
        // appended.
        synchronized(this) {
            if(weppliContextEventListeners.indexOf(iWeppliContextEventListener) == -1) {
                weppliContextEventListeners.addObj(iWeppliContextEventListener);
            }
        }
    }
    /**
     * Removes from the context event listener list under the monitor; createAndAddListener's cache
     * is not touched.
     */
    public void removeWeppliContextEventListener(IWeppliContextEventListener iWeppliContextEventListener) {
        synchronized(this) {
            weppliContextEventListeners.removeObj(iWeppliContextEventListener);
        }
    }
    /**
     * Same duplicate check for attribute listeners, which setAttr and removeAttr notify.
     */
    public void addWeppliContextAttrEventListener(IWeppliContextAttrEventListener iWeppliContextAttrEventListener) {
        synchronized(this) {
            if(weppliContextAttrEventListeners.indexOf(iWeppliContextAttrEventListener) == -1) {
                weppliContextAttrEventListeners.addObj(iWeppliContextAttrEventListener);
            }
        }
    }
    /**
     * Removes from the attribute listener list under the monitor.
     */
    public void removeWeppliContextAttrEventListener(IWeppliContextAttrEventListener iWeppliContextAttrEventListener) {
        synchronized(this) {
            weppliContextAttrEventListeners.removeObj(iWeppliContextAttrEventListener);
        }
    }
    //--- [Context Event Listener]

    //+++ [Path Information]
    //relative base_path is resolved against the host context deploy path
    public String getUnresolvedRealBasePath() {
        // Example: host deploy path "/srv/host/" with base_path "app" gives "/srv/host/app/";
        // base_path "/opt/app" gives "/opt/app/"; an empty base_path gives the host deploy path
        // itself. The host path is prepended without inserting a separator, so the result depends
        // on the host path's trailing '/'.
        String ret_str = base_path;
        if(GenUtils.strStartsWith(ret_str, "/") == false) ret_str = hostContextCore.getUnresolvedRealDeployPath() + ret_str;
        if(GenUtils.strEndsWith(ret_str, "/") == false) ret_str = ret_str + "/";
        return ret_str;
    }
    /**
     * Example: resolved base "/srv/host/app/" with deploy_path "web" gives "/srv/host/app/web/"; a
     * deploy_path starting with '/' is used on its own, and an empty one yields the base path.
     */
    public String getUnresolvedRealDeployPath() {
        String ret_str = deploy_path;
        if(GenUtils.strStartsWith(ret_str, "/") == false) ret_str = getUnresolvedRealBasePath() + ret_str;
        if(GenUtils.strEndsWith(ret_str, "/") == false) ret_str = ret_str + "/";
        return ret_str;
    }
    /**
     * Example: base "/srv/host/app/" with the default binf_path gives
     * "/srv/host/app/WEPPLI_BINF/jslet/" when no jslet path is configured; a configured relative
     * value replaces "jslet/", and one starting with '/' replaces the whole result.
     */
    public String getUnresolvedRealJsletPath() {
        String ret_str = binf_context_jslet_path;
        if(GenUtils.isSpecified(ret_str) == true) {
            if(GenUtils.strStartsWith(ret_str, "/") == false) ret_str = getUnresolvedBinfPath() + ret_str;
        }
        else ret_str = getUnresolvedBinfPath() + binf_relative_context_jslet_path_def;
        if(GenUtils.strEndsWith(ret_str, "/") == false) ret_str = ret_str + "/";
        return ret_str;
    }
    /**
     * The binf directory hangs off the base path, not the deploy path: "WEPPLI_BINF/" under base
     * "/srv/host/app/" gives "/srv/host/app/WEPPLI_BINF/".
     */
    public String getUnresolvedBinfPath() {
        String ret_str = binf_path;
        if(GenUtils.strStartsWith(ret_str, "/") == false) ret_str = getUnresolvedRealBasePath() + ret_str;
        if(GenUtils.strEndsWith(ret_str, "/") == false) ret_str = ret_str + "/";
        return ret_str;
    }
    /**
     * Same resolution as the jslet path but for the conf directory; with defaults the result is
     * "<base>/WEPPLI_BINF/conf/".
     */
    public String getUnresolvedRealDeployContextConfigPath() {
        String ret_str = binf_context_conf_path;
        if(GenUtils.isSpecified(ret_str) == true) {
            if(GenUtils.strStartsWith(ret_str, "/") == false) ret_str = getUnresolvedBinfPath() + ret_str;
        }
        else ret_str = getUnresolvedBinfPath() + binf_relative_context_conf_path_def;
        if(GenUtils.strEndsWith(ret_str, "/") == false) ret_str = ret_str + "/";
        return ret_str;
    }
    //+++ [Context Configuration Information]
    public String getUnresolvedRealDeployContextConfigFilePath() {
        // With defaults this is "<base>/WEPPLI_BINF/conf/weppli.xml"; updateContextConfig reads it
        // once, when creating the config manager.
        return getUnresolvedRealDeployContextConfigPath() + context_config_filename;
    }
    //--- [Context Configuration Information]
    public void rebuildContextPath() {
        // Rebuilds the base and deploy URI/File pairs only when they were never built or their
        // configured string changed since the last successful build. A base rebuild forces a
        // deploy rebuild because a relative deploy_path resolves against the base. A missing
        // directory clears that URI and its remembered path so the next call retries, then throws
        // ConfigRtException, leaving weppli_context_root_real_path unchanged.
        synchronized(this) {
            try {
                boolean fg_base_path_rebuilt = false;
                if((unresolved_real_base_pathUri == null) || (base_path.equals(curr_base_path) == false)) {
                    fg_base_path_rebuilt = true;
                    curr_base_path = base_path;
                    // The URI keeps the unresolved path; only the File below is canonicalized.
                    unresolved_real_base_pathUri = FileManager.me.createUriObjWithRawPath(getUnresolvedRealBasePath());
                    unresolved_real_base_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_base_pathUri);
                    // getCanonicalFile resolves "." and ".." parts and symbolic links, so the
                    // repository builders work from the real base directory.
                    unresolved_real_base_pathDir = unresolved_real_base_pathDir.getCanonicalFile();        //resolves symbolic/relative parts of the path
                    if(unresolved_real_base_pathDir.exists() == false) {
                        unresolved_real_base_pathUri = null;
                        curr_base_path = "";
                        throw new ConfigRtException("Weppli Context base_path does not exist at path: " + unresolved_real_base_pathDir.toString());
                    }
                }
                // fg_base_path_rebuilt makes a changed base also refresh a deploy directory whose
                // own deploy_path string did not change.
                if((unresolved_real_deploy_pathUri == null) || (deploy_path.equals(curr_deploy_path) == false) || (fg_base_path_rebuilt == true)) {
                    curr_deploy_path = deploy_path;
                    unresolved_real_deploy_pathUri = FileManager.me.createUriObjWithRawPath(getUnresolvedRealDeployPath());
                    unresolved_real_deploy_pathDir = FileManager.me.createFileObjWithUri(unresolved_real_deploy_pathUri);
                    // On failure the deploy File keeps the missing path while its URI is cleared;
                    // only the URI is tested to decide whether to retry.
                    if(unresolved_real_deploy_pathDir.exists() == false) {
                        unresolved_real_deploy_pathUri = null;
                        curr_deploy_path = "";
                        throw new ConfigRtException("Weppli Context deploy_path does not exist at path: " + unresolved_real_deploy_pathDir.toString());
                    }
                }
                //symbolic links of the deploy directory are not resolved here

                weppli_context_root_real_path = getUnresolvedRealDeployPath();
            }
            catch(URISyntaxException use) {
                // Both checked exceptions are rethrown as ConfigRtException so callers deal with a
                // single unchecked type.
                throw new ConfigRtException(use);
            }
            catch(IOException ioe) {
                throw new ConfigRtException(ioe);
            }
        }
    }
    //call after rebuildContextPath()
    public void refreshContextRepositoriesAndClassLoader() {
        // Adds repositories for jars that appeared in the base lib directory since the last build,
        // keyed by path so existing jars are skipped. It adds them to the live class loader, so it
        // must follow reloadContextRepositoriesAndClassLoader, and jars that disappeared are not
        // removed. It does nothing while binf class loading is not allowed.
        if(isAllowBinfClassLoading() == true) {
            String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
                                                                    unresolved_real_base_pathDir,
                                                                    getBinf_repository_lib_path(),
                                                                    isAllowContextResourceLinking());
            //add repositories for newly found jars
            if(base_repository_lib_path_arr != null) {
                int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
                IRepository iRepository = null;
                for(int i = 0; i < base_repository_lib_repository_count; i++) {
                    // A key already present means the jar was loaded earlier, either by a reload
                    // or by a previous refresh.
                    if(baseRepositories.hasAttr(base_repository_lib_path_arr[i]) == false) {
                        iRepository = RepositoryFactory.createJarRepository(
                                                unresolved_real_base_pathDir,
                                                base_repository_lib_path_arr[i],
                                                isAllowContextResourceLinking());
                        baseRepositories.setAttr(base_repository_lib_path_arr[i], iRepository);
                        // Added to the existing loader; cached objects loaded earlier are not
                        // cleared here, unlike on a full reload.
                        firecatContextClassLoader.addSelfRepository(iRepository);
                    }
                }
            }
        }
    }
    //+++ [Utility Methods for reloadContextRepositoriesAndClassLoader()]
    //-clear current repositories and classLoader
    public void reloadContextRepositoriesAndClassLoader() {
        // The order is required: old repositories and the old loader are destroyed first, then
        // repositories are rebuilt, and the loader comes last because its constructor takes the
        // repository arrays.
        synchronized(this) {
            clearContextRepositories(); //baseRepositories and deployRepositories vectors are cleared
            clearContextClassLoader();
            rebuildContextRepositories();
            rebuildContextClassLoader();
        }
    }
    //-clear current repositories
    private void clearContextRepositories() {
        // Destroys every repository before emptying each map, so none stays open once its entry is
        // gone.
        int repository_count = baseRepositories.size();
        IRepository iRepository = null;
        for(int i = 0; i < repository_count; i++) {
            iRepository = (IRepository)baseRepositories.getValueAt(i);
            iRepository.destroy();
        }
        baseRepositories.removeAllAttrs();
        repository_count = deployRepositories.size();
        for(int i = 0; i < repository_count; i++) {
            iRepository = (IRepository)deployRepositories.getValueAt(i);
            iRepository.destroy();
        }
        deployRepositories.removeAllAttrs();
    }
    //-clear current classloader
    private void clearContextClassLoader() {
        // The old loader is destroyed and the field nulled, so between this step and
        // rebuildContextClassLoader getClassLoader returns null.
        if(this.firecatContextClassLoader != null) {
            this.firecatContextClassLoader.destroy();
            this.firecatContextClassLoader = null;
        }
    }
    //-build repositories
    private void rebuildContextRepositories() {
        // Shared jars are added first, whether or not binf class loading is allowed, then the
        // context's own class directory and lib jars when it is.
        synchronized(this) {
            //+++ WEPPLI_SHARE
            String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
            // Example: an app home of "/opt/maplecat" gives "/opt/maplecat/sys/lib/WEPPLI_SHARE/";
            // the '/' is added only when missing.
            if(weppli_share_lib_dir_path.endsWith("/") == false) weppli_share_lib_dir_path += "/";
            weppli_share_lib_dir_path += "sys/lib/WEPPLI_SHARE/";

            // No base directory and linking permitted, so the shared directory is read as an
            // absolute path without the context's linking restriction.
            String[] weppli_share_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
                                                                    null,
                                                                    weppli_share_lib_dir_path,
                                                                    true);
            // A null result means no jars were found, and no shared repositories are added.
            if(weppli_share_repository_lib_path_arr != null) {
                int weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length;
                for(int i = 0; i < weppli_share_repository_lib_repository_count; i++) {
                    // Shared jars are keyed by their path like the context's own jars; a later
                    // entry with an identical key replaces the earlier one in the map.
                    baseRepositories.setAttr(weppli_share_repository_lib_path_arr[i], RepositoryFactory.createJarRepository(
                                                                                        null,
                                                                                        weppli_share_repository_lib_path_arr[i],
                                                                                        true));
                }
            }
            //--- WEPPLI_SHARE

            //add base repositories
            if(isAllowBinfClassLoading() == true) {
                //create and add class_path_repository
                IRepository class_pathRepository = RepositoryFactory.createDirRepository(
                                                                                unresolved_real_base_pathDir,
                                                                                getBinf_repository_class_path(),
                                                                                isAllowContextResourceLinking());
                // The class directory is keyed by its repository URI string, and a null result
                // from the factory adds nothing.
                if(class_pathRepository != null) {
                    baseRepositories.setAttr(class_pathRepository.getRepositoryUri().toString(), class_pathRepository);
                }
                //create lib_path_repository
                String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
                                                                        unresolved_real_base_pathDir,
                                                                        getBinf_repository_lib_path(),
                                                                        isAllowContextResourceLinking());
                //create repositories from jar files in the jar directory
                if(base_repository_lib_path_arr != null) {
                    // Each lib jar found under the base directory becomes its own repository,
                    // keyed by its path string.
                    int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
                    for(int i = 0; i < base_repository_lib_repository_count; i++) {
                        baseRepositories.setAttr(
                                base_repository_lib_path_arr[i],
                                RepositoryFactory.createJarRepository(
                                                    unresolved_real_base_pathDir,
                                                    base_repository_lib_path_arr[i],
                                                    isAllowContextResourceLinking()));
                    }
                }
            }
        }
    }
    //-build classloader from repositories
    private void rebuildContextClassLoader() {
        //add baseRepositories to the new firecatContextClassLoader along with deployRepositories
        synchronized(this) {
            // The host's loader becomes the parent; base repositories come first in the argument
            // list, followed by the deploy repositories.
            firecatContextClassLoader = new FirecatContextClassLoader(
                                                (IRepository[])baseRepositories.getAttrValuesAsArr(iRepository_typeArr),
                                                (IRepository[])deployRepositories.getAttrValuesAsArr(iRepository_typeArr),
                                                getParentClassLoader(),
                                                true);
            //+++ Clear CachedObjects in each Objects which generally depend on a ClassLoader
            filterPrioritizedLoadingCache.clearAllCachedObjs();
            // Cached instances are cleared before the new loader is installed, so the next lookup
            // creates them through the new loader instead of returning objects from the old one.
            // Only these four loaders are reset here; the JS filter and jslet loaders are left
            // unchanged.
            filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);

            // The end-point filter cache is cleared and given the new loader in the same way.
            endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
            endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);

            // The weblet cache is cleared and given the new loader in the same way.
            webletPrioritizedLoadingCache.clearAllCachedObjs();
            webletPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);

            // The pagelet loader is cleared and given the new loader in the same way.
            pageletPrioritizedLoadingNoCache.clearAllCachedObjs();
            pageletPrioritizedLoadingNoCache.setClassLoader(firecatContextClassLoader);
            //--- Clear CachedObjects in each Objects which generally depend on a ClassLoader
        }
    }
    //--- [Utility Methods for reloadContextRepositoriesAndClassLoader()]

    public ClassLoader getClassLoader() {
        // Null before the first reload and briefly during a reload; instantiateObject and the
        // loading caches depend on it.
        return firecatContextClassLoader;
    }
    public ClassLoader getParentClassLoader() {
        // The host's loader, so classes not found in this context's repositories are looked up
        // through the host.
        return hostContextCore.getClassLoader();
    }
    public boolean isAllowContextResourceLinking() {
        // True only when both this context and the host allow linking; the result controls the
        // real-path check in getReal_pathFile and how the repositories are built.
        boolean ret_bool = false;
        if((fg_allow_linking == true)
               &&
           (hostContextCore.isAllowContextResourceLinking() == true)) {
            ret_bool = true;
        }
        return ret_bool;
    }
    public boolean getAllow_linking() {
        return fg_allow_linking;
    }
    public void setAllow_linking(boolean fg_allow_linking) {
        this.fg_allow_linking = fg_allow_linking;
    }
    //+++ [viewsrc]
    public boolean isDisallowViewSource() {
        // Either level can disallow: true if this context's flag or the host's flag is set.
        boolean ret_bool = false;
        if((fg_disallow_view_src == true) || (hostContextCore.isDisallowViewSource() == true))
            ret_bool = true;
        return ret_bool;
    }
    public boolean getDisallow_view_src() {
        return fg_disallow_view_src;
    }
    public void setDisallow_view_src(boolean fg_disallow_view_src) {
        this.fg_disallow_view_src = fg_disallow_view_src;
    }
    //--- [viewsrc]
    //+++ [Client Config]
    public boolean isAllowBinfConf() {
        // Same flag as getAllow_binf_conf; updateContextConfig reads it to decide whether to build
        // or destroy the config manager.
        return fg_allow_binf_conf;
    }
    public boolean isAllowContextConf() {
        // An alias of isAllowBinfConf, reading the same flag.
        return fg_allow_binf_conf;
    }
    public boolean getAllow_binf_conf() {
        return fg_allow_binf_conf;
    }
    public void setAllow_binf_conf(boolean fg_allow_binf_conf) {
        this.fg_allow_binf_conf = fg_allow_binf_conf;
    }
    //--- [Client Config]
    //+++ [Client ClassLoading]
    public boolean isAllowBinfClassLoading() {
        // Requires both this context's flag and the host's permission; setting only the local flag
        // has no effect while the host refuses.
        if((fg_allow_binf_class_loading == true) &&
                (hostContextCore.isAllowClassLoading() == true)) return true;
        return false;
    }
    public boolean isAllowClassLoading() {
        // An alias of isAllowBinfClassLoading.
        return isAllowBinfClassLoading();
    }
    public boolean getAllow_binf_class_loading() {
        return fg_allow_binf_class_loading;
    }
    public void setAllow_binf_class_loading(boolean fg_allow_binf_class_loading) {
        this.fg_allow_binf_class_loading = fg_allow_binf_class_loading;
    }
    //--- [Client Class Loading]

    //+++ [Client Path Config]
    public String getBase_path() {
        return base_path;
    }
    public void setBase_path(String base_path) {
        // Takes effect on the next rebuildContextPath, which notices the difference from
        // curr_base_path; path getters read the new value at once.
        this.base_path = base_path;
    }
    public String getDeploy_path() {
        return deploy_path;
    }
    public void setDeploy_path(String deploy_path) {
        // Also applied on the next rebuildContextPath; a changed base path alone already forces
        // the deploy directory to be rebuilt.
        this.deploy_path = deploy_path;
    }
    public String getBinf_path() {
        return binf_path;
    }
    public void setBinf_path(String binf_path) {
        // Read on every path computation and script lookup, so it applies immediately, except to
        // an existing config manager, whose file path was fixed when it was created.
        this.binf_path = binf_path;
    }
    public String getBinf_repository_class_path() {
        return binf_repository_class_path;
    }
    public void setBinf_repository_class_path(String binf_repository_class_path) {
        // Used only when repositories are rebuilt by reloadContextRepositoriesAndClassLoader.
        this.binf_repository_class_path = binf_repository_class_path;
    }
    public String getBinf_repository_lib_path() {
        return binf_repository_lib_path;
    }
    public void setBinf_repository_lib_path(String binf_repository_lib_path) {
        // Used by both the full rebuild and refreshContextRepositoriesAndClassLoader to find jars
        // under the base directory.
        this.binf_repository_lib_path = binf_repository_lib_path;
    }
    public String getBinf_context_conf_path() {
        return binf_context_conf_path;
    }
    public void setBinf_context_conf_path(String binf_context_conf_path) {
        // An empty value falls back to "conf/" under the binf directory; see
        // getUnresolvedRealDeployContextConfigPath.
        this.binf_context_conf_path = binf_context_conf_path;
    }
    public String getBinf_context_jstag_path() {
        return binf_context_jstag_path;
    }
    public void setBinf_context_jstag_path(String binf_context_jstag_path) {
        // An empty value falls back to "jstag/"; getScriptForTag reads it on every call.
        this.binf_context_jstag_path = binf_context_jstag_path;
    }
    //--- [Client Path Config]
    public URI getContextHomeUri() {
        // The base directory URI with a trailing '/', or null before a successful
        // rebuildContextPath or after a failed base rebuild.
        return unresolved_real_base_pathUri;
    }
    //maps the initial request uri onto the deployment and stores the results in webUri
    public void mapInitReqUri(WebUri webUri) {
        //mapping initial uri from request, to real uri
        String temp_uri = webUri.getNormalized_uri();
        // Splits a normalized request URI into the parts a WebUri carries. Example with context
        // path "/shop/": "/shop/cat/item.html;jsid=1?x=2" gives query "x=2", path param "jsid=1"
        // and scan path "/cat/item.html". If the file lookup reports actual path
        // "<deploy>/cat/item.html", then the relative path is "cat/item.html", the weblet name is
        // "item.html", the directory is "cat/" and the full path is "/shop/cat/item.html".
        int str_ptr = -1;

        //extract weppli_context_path
        if(GenUtils.strStartsWith(temp_uri, weppli_context_uri_path) == true) {
            // A URI outside this context's prefix is rejected with IllegalArgumentException before
            // any field of the WebUri is set.
            webUri.setWeppli_context_path(weppli_context_uri_path);
            temp_uri = temp_uri.substring(weppli_context_uri_path.length());
        }
        else throw new IllegalArgumentException("Context Path mismatch: " + weppli_context_uri_path + ", " + temp_uri);

        //extract query_string - which should follow path_param string
        if((str_ptr = temp_uri.lastIndexOf("?")) != -1) {
            // The query is cut at the last '?', and a trailing '?' with nothing after it is
            // stripped without setting a query; "a?b?c" gives query "c" and leaves "a?b".
            if(str_ptr + 1 < temp_uri.length()) webUri.setQuery_string(temp_uri.substring(str_ptr + 1));
            temp_uri = temp_uri.substring(0, str_ptr);
        }
        //extract path_param_string
        if((str_ptr = temp_uri.lastIndexOf(";")) != -1) {
            // Path parameters are cut after the query is removed, so a ';' inside the query is not
            // seen; the last ';' wins, so "a;x;y" gives "y" and leaves "a;x".
            if(str_ptr + 1 < temp_uri.length()) webUri.setPath_param_string(temp_uri.substring(str_ptr + 1));
            temp_uri = temp_uri.substring(0, str_ptr);
        }
        //set processed scan string
        webUri.setMap_scan_path("/" + temp_uri);        //start with '/' for easy map matching

        //extract file path
        StrAttrContext ret_context = FileManager.me.findActualPath(getUnresolvedRealDeployPath(), temp_uri);
        // The file lookup reports its results as string attributes; the flags are compared with
        // equals on the returned value, so the lookup must set each flag key or this method
        // throws.
        String actual_path = ret_context.getAttr("actual_path");
        boolean fg_is_directory = false;
        if(ret_context.getAttr("fg_is_directory").equals("true")) fg_is_directory = true;

        String virtual_path = ret_context.getAttr("virtual_path");
        boolean fg_is_virtual_path = false;
        if(ret_context.getAttr("fg_is_virtual_path").equals("true")) fg_is_virtual_path = true;

        // Directory, object name, existence and path_info come straight from the lookup, whichever
        // path branch is taken below.
        webUri.setFg_is_directory(fg_is_directory);
        webUri.setActual_obj_name(ret_context.getAttr("actual_obj_name"));

        if(ret_context.getAttr("fg_path_really_exists").equals("true")) webUri.setFg_path_really_exists(true);
        else webUri.setFg_path_really_exists(false);

        webUri.setPath_info(ret_context.getAttr("path_info"));

        //For debug {
        AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): " + getUnresolvedRealDeployPath());
        AppLogger.out.printlnDebug("virtual_path: " + virtual_path);
        AppLogger.out.printlnDebug("actual_path: " + actual_path);
        AppLogger.out.printlnDebug("path_info: " + ret_context.getAttr("path_info"));
        AppLogger.out.printlnDebug("fg_path_really_exists: " + ret_context.getAttr("fg_path_really_exists"));
        AppLogger.out.printlnDebug("fg_is_virtual_path: " + fg_is_virtual_path);
        //}

        if(fg_is_virtual_path == true) {
            // A virtual path equal in length to the deploy path, or empty, is the context root,
            // and the relative path and weblet fields are left unset. Otherwise the deploy prefix
            // is cut off, e.g. "<deploy>docs/" with a directory result gives relative path and
            // directory "docs/".
            if((virtual_path.length() != getUnresolvedRealDeployPath().length()) && (virtual_path.length() != 0)) {
                String weblet_context_relative_path = virtual_path.substring(getUnresolvedRealDeployPath().length());
                webUri.setWeblet_context_relative_path(weblet_context_relative_path);
                if(fg_is_directory == true) {
                    webUri.setWeblet_context_relative_dir(weblet_context_relative_path);
                }
                else {
                    //set weblet name and weblet dir path
                    int last_index_of_slash = weblet_context_relative_path.lastIndexOf('/');
                    // Split at the last '/': "a/b/c.js" gives name "c.js" and directory "a/b/",
                    // while "c.js" alone gives name "c.js" and directory "".
                    if(last_index_of_slash != -1) {
                        webUri.setWeblet_name(weblet_context_relative_path.substring(last_index_of_slash + 1));
                        webUri.setWeblet_context_relative_dir(weblet_context_relative_path.substring(0, last_index_of_slash + 1));
                    }
                    else {
                        webUri.setWeblet_name(weblet_context_relative_path);
                        webUri.setWeblet_context_relative_dir("");
                    }
                }
            }
        }
        else {
            // Same derivation as the virtual branch, but from the actual path the lookup found.
            if((actual_path.length() != getUnresolvedRealDeployPath().length()) && (actual_path.length() != 0)) {
                String weblet_context_relative_path = actual_path.substring(getUnresolvedRealDeployPath().length());
                webUri.setWeblet_context_relative_path(weblet_context_relative_path);
                if(fg_is_directory == true) {
                    webUri.setWeblet_context_relative_dir(weblet_context_relative_path);
                }
                else {
                    //set weblet name and weblet dir path
                    int last_index_of_slash = weblet_context_relative_path.lastIndexOf('/');
                    if(last_index_of_slash != -1) {
                        webUri.setWeblet_name(weblet_context_relative_path.substring(last_index_of_slash + 1));
                        webUri.setWeblet_context_relative_dir(weblet_context_relative_path.substring(0, last_index_of_slash + 1));
                    }
                    else {
                        webUri.setWeblet_name(weblet_context_relative_path);
                        webUri.setWeblet_context_relative_dir("");
                    }
                }
            }
        }

        //Set weblet_full_path
        //weblet_full_path does not contain query_param_string, path_param_string, nor path_info.
        AppLogger.out.printlnDebug("********** Initial Request Uri **********");
        AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): " + getUnresolvedRealDeployPath());
        AppLogger.out.printlnDebug("actual_path: " + actual_path);
        AppLogger.out.printlnDebug("fg_path_really_exists: " + webUri.getFg_path_really_exists());
        // Built from the context path and the relative path only, so query, path parameters and
        // path_info never appear in it; the filter lookups in getInternalRequestDispatcher match
        // against this value.
        webUri.setWeblet_full_path(webUri.getWeppli_context_path() + webUri.getWeblet_context_relative_path());

        AppLogger.out.printlnDebug("raw_uri: " + webUri.getRaw_uri());
        AppLogger.out.printlnDebug("normalized_uri: " + webUri.getNormalized_uri());
        AppLogger.out.printlnDebug("map_scan_path: " + webUri.getMap_scan_path());
        AppLogger.out.printlnDebug("weppli_context_path: " + webUri.getWeppli_context_path());
        AppLogger.out.printlnDebug("weblet_context_relative_path: " + webUri.getWeblet_context_relative_path());
        AppLogger.out.printlnDebug("path_info: " + webUri.getPath_info());
        AppLogger.out.printlnDebug("path_param: " + webUri.getPath_param_string());
        AppLogger.out.printlnDebug("query_String: " + webUri.getQuery_string());

        AppLogger.out.printlnDebug("weblet_full_path: " + webUri.getWeblet_full_path());
        AppLogger.out.printlnDebug("weblet_name: " + webUri.getWeblet_name());
        AppLogger.out.printlnDebug("weblet_context_relative_dir: " + webUri.getWeblet_context_relative_dir());
        AppLogger.out.printlnDebug("/********* Initial Request Uri **********");
    }
    /**
     * Read without taking the monitor, unlike setAttr and removeAttr.
     */
    public Object getAttr(String name) {
        return weppliAttrContext.getAttr(name);
    }
    public String[] getAttrNames() {
        return weppliAttrContext.getAttrKeys();
    }

    //String attributes
    public String getInitAttr(String name) {
        // Init attributes are plain strings, separate from the object attributes, and fire no
        // events.
        return initStrAttrContext.getAttr(name);
    }
    public void setInitAttr(String name, String value) {
        // Only the writes hold the monitor; reads go straight to the string context.
        synchronized(this) {
            initStrAttrContext.setAttr(name, value);
        }
    }
    public String[] getInitAttrNames() {
        return initStrAttrContext.getAttrKeys();
    }
    public void removeInitAttr(String param_attr_name) {
        synchronized(this) {
            initStrAttrContext.removeAttr(param_attr_name);
        }
    }
    public int getMajorVersion() {
        return major_ver_int;
    }
    public String getMimeType(String filename) {
        // Guessed from the file name alone through the W3C mime Utils; the file's contents are not
        // examined.
        return Utils.guessContentTypeFromName(filename);
    }
    public int getMinorVersion() {
        return minor_ver_int;
    }
    public IRequestDispatcher getNamedDispatcher(String name) {
        return null;
    }
    public IRequestDispatcher getNamedDispatcher(String name, String dispatch_param_query_str) {
        return null;
    }
    public String getResolvedRealPath(String virtualPath) {
        synchronized(this) {
            // A null or empty path comes back unchanged; otherwise the canonical path of the
            // checked file is returned, or null when the linking check rejects it or
            // canonicalization fails.
            if((virtualPath == null) || virtualPath.equals("")) return virtualPath;
            String ret_str = null;
            try {
                File real_pathFile = getReal_pathFile(virtualPath);
                if(real_pathFile != null) ret_str = real_pathFile.getCanonicalPath();
            }
            catch(IOException ioe) {
                ret_str = null;
            }
            return ret_str;
        }
    }
    public String getUnresolvedRealPath(String virtualPath) {
        synchronized(this) {
            // Like getResolvedRealPath but returns the path as built, without resolving links or
            // "..".
            if((virtualPath == null) || virtualPath.equals("")) return virtualPath;
            String ret_str = null;
            File real_pathFile = getReal_pathFile(virtualPath);
            if(real_pathFile != null) ret_str = real_pathFile.getPath();
            return ret_str;
        }
    }
    public File getReal_pathFile(String virtualPath) {
        // Builds the file under the deploy directory. When linking is not allowed, it keeps the
        // file only if its canonical path equals its plain path, so a symbolic link or a ".."
        // component that resolves elsewhere makes the result null. When linking is allowed, the
        // file is returned without that check.
        File real_pathFile = FileManager.me.createFileObj(unresolved_real_deploy_pathDir, virtualPath);
        AppLogger.out.printlnDebug("unresolved_real_deploy_pathDir: " + unresolved_real_deploy_pathDir);
        AppLogger.out.printlnDebug("virtualPath: " + virtualPath);
        //without linking allowed, a path resolving elsewhere than it reads is rejected
        if(isAllowContextResourceLinking() == false) {
            try {
                String temp_actual_path = real_pathFile.getCanonicalPath();
                String temp_virtual_path = real_pathFile.getPath();
                if(real_pathFile.isDirectory() == true) {
                    // Both strings get the same trailing '/' treatment for directories, so a
                    // directory whose two forms differ only by that slash still passes the
                    // comparison.
                    if(temp_actual_path.endsWith("/") == false) temp_actual_path += "/";
                    if(temp_virtual_path.endsWith("/") == false) temp_virtual_path += "/";
                }
                AppLogger.out.printlnDebug("temp_actual_path: " + temp_actual_path);
                AppLogger.out.printlnDebug("temp_virtual_path: " + temp_virtual_path);
                if(temp_actual_path.equals(temp_virtual_path) == false) {
                    real_pathFile = null;
                }
            }
            catch(IOException ioe) {
                // An I/O failure during canonicalization is treated the same as a path that
                // resolves elsewhere: the file is rejected.
                real_pathFile = null;
                AppLogger.out.printDebug(ioe);
            }
        }
        return real_pathFile;
    }

    //Uri path must start with '/' and be relative to the context root path
    public IRequestDispatcher getRequestDispatcher(String uri_path) {
        // uri_path must be non-null and start with '/', meaning a path relative to this context's
        // root; anything else throws IllegalArgumentException.
        if(uri_path == null) {
            throw new IllegalArgumentException("getRequestDispatcher(): Uri path not specified.");
        }
        if(uri_path.startsWith("/") == false) {
            throw new IllegalArgumentException("uri_path must start with a '/'.");
        }

        // The leading '/' is dropped before appending, so the context path is expected to end with
        // '/': "/shop/" with "/cat/item" gives "/shop/cat/item", and "/" alone gives "/shop/".
        String temp_str = weppli_context_uri_path;
        if(uri_path.equals("/") == false) {
            temp_str += uri_path.substring(1);
        }
        WebUri uri_pathWebUri = new WebUri(temp_str);
        //Adjust the initial request Uri before creating the dispatcher
        AppLogger.out.printlnDebug("********************");
        AppLogger.out.printlnDebug("Before adjusting Uri");
        // mapInitReqUri fills in the WebUri before the dispatcher is built; it throws if the
        // combined URI does not start with the context path.
        mapInitReqUri(uri_pathWebUri);
        AppLogger.out.printlnDebug("After adjusting Uri");
        AppLogger.out.printlnDebug("********************");
        // Requests a dispatcher only when an execution target exists, so callers can get null
        // back.
        return getInternalRequestDispatcher(uri_pathWebUri, fg_attach_filter_chain_with_dispatcher, true);
    }
    public IInternalRequestDispatcher getInternalRequestDispatcher(WebUri mappedInitReqUri, boolean fg_attach_filter_chain, boolean fg_create_dispatcher_only_if_execution_target_exists) {
        // End-point filters are tried in the order getAllEndPointFilters returns them, and the
        // first whose processRequestUri returns true becomes the target; later ones are not asked.
        // With no filters or no acceptance the target stays null.
        IEndPointFilter[] iEndPointFilter_arr = getAllEndPointFilters();
        IEndPointFilter targetEndPointFilter = null;
        // getAllEndPointFilters returns null rather than an empty array when no infos are
        // registered, hence the null guard.
        int end_point_filter_count = (iEndPointFilter_arr == null) ? 0 : iEndPointFilter_arr.length;
        for(int i = 0; i < end_point_filter_count; i++) {
            //return TRUE when successfully validated and/or processed the request
            AppLogger.out.printlnDebug("trying " + iEndPointFilter_arr[i]);
            if(iEndPointFilter_arr[i].processRequestUri(mappedInitReqUri) == true) {
                //found an EndPointFilter which will be in charge of generating the appropriate response
                targetEndPointFilter = iEndPointFilter_arr[i];
                break;
            }
        }
        //may return null when no execution target exists
        IInternalRequestDispatcher ret_InternalRequestDispatcher = null;
        // The execution-target flag is read after the end-point filters have processed the WebUri.
        // A dispatcher is built when that flag is set or when the caller did not require it;
        // otherwise the method returns null.
        if((mappedInitReqUri.getFg_execution_target_exists() == true) || (fg_create_dispatcher_only_if_execution_target_exists == false)) {
            ret_InternalRequestDispatcher = new InternalRequestDispatcherImpl(WeppliContextCore.this, mappedInitReqUri);
            if(fg_attach_filter_chain == true) {
                //get 'Filters' mapped to the Weblet, and compose an attachable FilterChain
                //JsFilters are always applied after Filters
                IFilter[] iFilter_arr = getMappedFilters(mappedInitReqUri.getWeblet_full_path());
                // Both lookups use weblet_full_path, not map_scan_path, so the matching ignores
                // query and path parameters.
                IFilter[] iJsFilter_arr = getMappedJsFilters(mappedInitReqUri.getWeblet_full_path());
                // Filters come first and JS filters after them, in that fixed order.
                IFilter[] combined_iFilter_arr = combineFilterArrays(iFilter_arr, iJsFilter_arr);
                // A null combined array means neither kind of filter matched; the dispatcher then
                // gets the end-point filter directly instead of a chain.
                if(combined_iFilter_arr != null) {
                    FilterChainImpl filterChainImpl = new FilterChainImpl(combined_iFilter_arr);
                    // The chain ends at the end-point filter chosen above, which may be null.
                    filterChainImpl.setEndPointFilter(targetEndPointFilter);
                    ret_InternalRequestDispatcher.setAttachedFilterChain(filterChainImpl);
                }
                else {
                    ret_InternalRequestDispatcher.setAttachedEndPointFilter(targetEndPointFilter);
                }
            }
            else {
                ret_InternalRequestDispatcher.setAttachedEndPointFilter(targetEndPointFilter);
            }
        }
        return ret_InternalRequestDispatcher;
    }
    IFilter[] combineFilterArrays(IFilter[] filter_arr1, IFilter[] filter_arr2) {
        // Null means "no filters": if one array is null the other is returned as-is (possibly null
        // too). Otherwise the result holds the first array's elements followed by the second's,
        // e.g. [F1, F2] and [J1] give [F1, F2, J1].
        if((filter_arr1 == null) || (filter_arr2 == null)) {
            if(filter_arr1 != null) return filter_arr1;
            else return filter_arr2;
        }

        IFilter[] combined_iFilter_arr = new IFilter[filter_arr1.length + filter_arr2.length];
        //add filter_arr1
        int curr_ptr = 0;
        for(int i = 0; i < filter_arr1.length; i++) {
            combined_iFilter_arr[curr_ptr++] = filter_arr1[i];
        }
        //add filter_arr2
        for(int i = 0; i < filter_arr2.length; i++) {
            combined_iFilter_arr[curr_ptr++] = filter_arr2[i];
        }
        return combined_iFilter_arr;
    }
    public URL getResourceUrl(String virtualPath) {
        synchronized(this) {
            // Only paths starting with '/' are looked up; others give null, as do rejected or
            // malformed paths.
            if(GenUtils.strStartsWith(virtualPath, "/") == false) return null;
            URL ret_url = null;
            try {
                ret_url = getStaticResource(virtualPath);
            }
            catch(MalformedURLException mue) {
                ret_url = null;
            }
            catch(java.net.URISyntaxException use) {
                ret_url = null;
            }
            return ret_url;
        }
    }
    /**
     * The caller owns the returned stream and must close it; null means no URL was found or
     * opening it failed.
     */
    public InputStream getResourceAsStream(String virtualPath) {
        synchronized(this) {
            if(GenUtils.strStartsWith(virtualPath, "/") == false) return null;
            InputStream ret_inputStream = null;
            try {
                // Re-entering the monitor through getResourceUrl is allowed because Java monitors
                // are reentrant.
                URL resourceUrl = getResourceUrl(virtualPath);
                if(resourceUrl != null) ret_inputStream = resourceUrl.openStream();
            }
            catch(MalformedURLException mue) {
                ret_inputStream = null;
            }
            catch(IOException ioe) {
                ret_inputStream = null;
            }
            return ret_inputStream;
        }
    }
    private InputStream getRawResourceAsStream(String raw_path) {
        InputStream ret_inputStream = null;
        File rawfile = FileManager.me.createFileObjWithRawPathUsingUri(raw_path);
        if(rawfile.exists() == true) {
            try {
                ret_inputStream = rawfile.toURL().openStream();
            }
            catch(MalformedURLException e) {
                ret_inputStream = null;
            }
            catch(IOException e) {
                ret_inputStream = null;
            }
        }
        return ret_inputStream;
    }
    public String[] getResourcePaths(String pathPrefix) {
        synchronized(this) {
            // Example: "/img" is treated as "/img/", and a file "a.png" in that deploy
            // subdirectory is returned as "/img/a.png". A non-directory gives null, and the order
            // follows File.list, which the platform does not define.
            if(GenUtils.strStartsWith(pathPrefix, "/") == false) return null;
            String path_prefix = pathPrefix;
            if(GenUtils.strEndsWith(path_prefix, "/") == false) path_prefix += "/";

            File resourceFile = FileManager.me.createFileObj(
                                        unresolved_real_deploy_pathDir,
                                        path_prefix);
            String[] ret_list = null;
            if(resourceFile.isDirectory() == true) {
                ret_list = resourceFile.list();
                int name_count = ret_list.length;
                for(int i = 0; i < name_count; i++) {
                    ret_list[i] = path_prefix + ret_list[i];
                }
            }
            return ret_list;
        }
    }
    public IWeppliContext getWeppliContext(String uri_path) {
        return null;
    }
    public String getWeppliName() {
        return "A Weppli.";
    }
    public void log(String message) {
        synchronized(this) {
            // Writes to the persistent log under the monitor, so the message and the stack trace
            // of the two-argument form stay together among calls made through this object.
            AppLogger.out.persistln(message);
        }
    }
    public void log(String message, Throwable t) {
        synchronized(this) {
            AppLogger.out.persistln(message);
            AppLogger.out.persist(t);
        }
    }
    public void removeAttr(String name) {
        synchronized(this) {
            // Listeners are involved only when at least one is registered. The old value is
            // captured before removal and delivered in the event, which fires even when the name
            // was absent, in which case the old value is null. Listeners run while this object's
            // monitor is held.
            int listener_count = weppliContextAttrEventListeners.size();
            if(listener_count != 0) {
                Object oldValue = weppliAttrContext.getAttr(name);
                weppliAttrContext.removeAttr(name);
                // The listeners are copied to an array, and the loop runs up to the count read
                // earlier in this call.
                IWeppliContextAttrEventListener[] weppliContextAttrEventListener_arr = (IWeppliContextAttrEventListener[])
                                        weppliContextAttrEventListeners.getAllObjsAsArr(
                                                                        iWeppliContextAttrEventListener_typeArr);
                WeppliContextAttrEvent weppliContextAttrEvent = new WeppliContextAttrEvent(
                                                                            WeppliContextCore.this,
                                                                            name,
                                                                            oldValue);
                for(int i = 0; i < listener_count; i++) {
                    weppliContextAttrEventListener_arr[i].weppliContextAttrRemoved(weppliContextAttrEvent);
                }
            }
            else {
                weppliAttrContext.removeAttr(name);
            }
        }
    }
    public void setAttr(String name, Object value) {
        synchronized(this) {
            // Whether the event is an add or a replace is decided before the value is stored: a
            // new name fires weppliContextAttrAdded, an existing one weppliContextAttrReplaced,
            // and both carry the new value.
            int listener_count = weppliContextAttrEventListeners.size();
            if(listener_count != 0) {
                boolean fg_added = false;
                if(weppliAttrContext.hasAttr(name) == false) fg_added = true;
                weppliAttrContext.setAttr(name, value);
                IWeppliContextAttrEventListener[] weppliContextAttrEventListener_arr = (IWeppliContextAttrEventListener[])
                                        weppliContextAttrEventListeners.getAllObjsAsArr(
                                                                        iWeppliContextAttrEventListener_typeArr);
                WeppliContextAttrEvent weppliContextAttrEvent = new WeppliContextAttrEvent(
                                                                            WeppliContextCore.this,
                                                                            name,
                                                                            value);
                for(int i = 0; i < listener_count; i++) {
                    if(fg_added == true) {
                        weppliContextAttrEventListener_arr[i].weppliContextAttrAdded(weppliContextAttrEvent);
                    }
                    else {
                        weppliContextAttrEventListener_arr[i].weppliContextAttrReplaced(weppliContextAttrEvent);
                    }
                }
            }
            else {
                weppliAttrContext.setAttr(name, value);
            }
        }
    }
    public IHttpSessionContext getNewHttpSessionContext() {
        synchronized(this) {
            // Session creation and renewal hold this context's monitor while delegating to the
            // session manager.
            return weppliSessionManager.getNewHttpSessionContext();
        }
    }
    public boolean checkAndRenewHttpSessionContextForSession_id(String session_id) {
        synchronized(this) {
            return weppliSessionManager.checkAndRenewHttpSessionContextForSession_id(session_id);
        }
    }
    public IHttpSessionContext getValidHttpSessionContextForSession_id(String session_id) {
        // Plain lookup delegated to the session manager without taking this object's monitor.
        return weppliSessionManager.getValidHttpSessionContextForSession_id(session_id);
    }
    //private
    private URL getStaticResource(String path) throws MalformedURLException, java.net.URISyntaxException {
        // Goes through getReal_pathFile, so the linking check applies and a rejected path yields a
        // null URL rather than an exception.
        URL ret_url = null;
        File real_pathFile = getReal_pathFile(path);
        if(real_pathFile != null) {
            ret_url = real_pathFile.toURI().toURL();
        }
        return ret_url;
    }

    public IFilter[] getMappedFilters(String mapping) {
        synchronized(this) {
            // Collects every filter map info whose pattern matches, in the mapper's order, then
            // resolves each by load idt name through the cache. A map info whose filter the cache
            // cannot produce throws ConfigRtException, and no match returns null rather than an
            // empty array.
            IFilter[] ret_filter_arr = null;
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])filterNameMapper.getAllMappedParamsForKeyAsArr(
                                                                       mapping, iLoadingMapInfo_typeArr);
            int size = iLoadingMapInfo_arr.length;
            if(size != 0) {
                ret_filter_arr = new IFilter[size];
                for(int i = 0; i < size; i++) {
                    ret_filter_arr[i] = filterPrioritizedLoadingCache.getFilter(
                                                                iLoadingMapInfo_arr[i].getLoad_idt_name());
                    if(ret_filter_arr[i] == null) {
                        throw new ConfigRtException("Cached Filter not found: " +
                                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            return ret_filter_arr;
        }
    }
    public ILoadingInfo[] getAllFilterInfo() {
        // Returns every filter info in the cache, inherited from the host and local ones alike.
        return (ILoadingInfo[])filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removeFilterInfo(ILoadingInfo filterLoadingInitContext) {
        // The one-argument form notifies this context's listeners; the host calls it when one of
        // its filter infos is removed.
        removeFilterInfo(filterLoadingInitContext, true);
    }
    public void removeFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // The info is removed from the cache first, and then the same info is passed on to
            // each listener.
            filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])
                                filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                int elem_count = iFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].removeFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    public void addFilterInfo(ILoadingInfo filterLoadingInitContext) {
        addFilterInfo(filterLoadingInitContext, true);
    }
    public void addFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // The add goes through updateFilterInfo with a null old info and no notification, so
            // listeners receive a single addFilterInfo event rather than an update.
            updateFilterInfo(null, filterLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])
                                filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                int elem_count = iFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].addFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext) {
        // The two-argument form notifies; it is the entry point the host uses for replaced filter
        // infos.
        updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
    }
    public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // The old info is replaced only when the cache holds it, and a null old info means a
            // plain add. An unknown non-null old info changes nothing in the cache, yet listeners
            // are still notified when the flag is set.
            if(filterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext) == true) {
                // The old entry is removed before the new priority is verified, so if
                // getVerifiedPriorityStr throws, the old entry is gone and the new one is not
                // added.
                filterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
                //add the new one
                filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            }
            else if(old_filterLoadingInitContext == null) {   //called from addFilterInfo()
                //add the new one
                filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            }

            // Listeners get the old/new pair unchanged, whichever branch ran above.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])
                                filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                int elem_count = iFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllFilterMapInfo() {
        // Every filter map info across all patterns, as stored in the mapper.
        return (ILoadingMapInfo[])filterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addFilterMapInfo(ILoadingMapInfo filterMapInfo) {
        addFilterMapInfo(filterMapInfo, true);
    }
    /**
     * Entries are keyed by their map pattern; an identical pattern/info pair is not added twice,
     * but listeners are notified either way.
     */
    public void addFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            if(filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == false) {
                filterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
            }
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])
                                filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                int elem_count = iFilterMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].addFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo) {
        removeFilterMapInfo(filterMapInfo, true);
    }
    /**
     * Removes only the exact pattern/info pair; other infos under the same pattern stay, and
     * listeners are notified even when nothing matched.
     */
    public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            if(filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == true) {
                filterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])
                                filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                int elem_count = iFilterMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo) {
        updateFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
    }
    public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo,
                                    boolean fg_notify_action_listeners) {
        // The old entry is searched by value alone, then removed under its own pattern, and the
        // new entry is added under its pattern. The inner calls pass false so listeners get a
        // single update event instead of remove and add events.
        synchronized(this) {
            if(filterNameMapper.hasMapWithValue(old_filterMapInfo) == true) {
                removeFilterMapInfo(old_filterMapInfo, false);
                addFilterMapInfo(filterMapInfo, false);
            }
            else if(old_filterMapInfo == null) {
                addFilterMapInfo(filterMapInfo, false);
            }

            if(fg_notify_action_listeners == true) {
               //fire each listener
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])
                                filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                int elem_count = iFilterMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo, filterMapInfo);
                }
            }
        }
    }
    /**
     * Membership is tested with contains, so each listener object is stored once; these listener
     * add and remove methods do not take the monitor.
     */
    public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {
        if(filterActionListenerVector.contains(iFilterInfoActionListener) == false) {
            filterActionListenerVector.addObj(iFilterInfoActionListener);
        }
    }
    public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {
        if(filterActionListenerVector.contains(iFilterInfoActionListener) == true) {
            filterActionListenerVector.removeObj(iFilterInfoActionListener);
        }
    }
    public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {
        if(filterMapActionListenerVector.contains(iFilterMapInfoActionListener) == false) {
            filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);
        }
    }
    public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {
        if(filterMapActionListenerVector.contains(iFilterMapInfoActionListener) == true) {
            filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);
        }
    }
    public IFilter[] getMappedJsFilters(String mapping) {
        synchronized(this) {
            // Same lookup as getMappedFilters but through the JS filter mapper and loader; a
            // missing JS filter throws, and no match returns null.
            IFilter[] ret_filter_arr = null;
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])jsFilterNameMapper.getAllMappedParamsForKeyAsArr(
                                                                                mapping, iLoadingMapInfo_typeArr);
            int size = iLoadingMapInfo_arr.length;
            // Debug counts of matches, of mapper keys and of loaded infos, useful when a JS filter
            // fails to attach.
            AppLogger.out.printlnDebug("mapped jsfilters found: " + size);
            AppLogger.out.printlnDebug("total jsfilterMapInfos available: " + jsFilterNameMapper.getMapParamKeys().length);
            AppLogger.out.printlnDebug("total jsfilterInfos available: " + jsFilterLoader.getAllJsFilterInfos().length);
            if(size != 0) {
                ret_filter_arr = new IFilter[size];
                for(int i = 0; i < size; i++) {
                    ret_filter_arr[i] = jsFilterLoader.getJsFilter(
                                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    if(ret_filter_arr[i] == null) {
                        throw new ConfigRtException("JsFilter not found: " +
                                    iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            return ret_filter_arr;
        }
    }
    public ILoadingInfo[] getAllJsFilterInfo() {
        // Every JS filter info held by the loader, including the ones inherited from the host in
        // init.
        return (ILoadingInfo[])jsFilterLoader.getAllJsFilterInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removeJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext) {
        removeJsFilterInfo(jsFilterLoadingInitContext, true);
    }
    public void removeJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Removes from the JS filter loader, then forwards the same info to each JS filter
            // listener when asked.
            jsFilterLoader.removeJsFilterInfo(jsFilterLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[])
                                jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
                int elem_count = iJsFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsFilterInfoActionListener_arr[i].removeJsFilterInfo(jsFilterLoadingInitContext);
                }
            }
        }
    }
    public void addJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext) {
        addJsFilterInfo(jsFilterLoadingInitContext, true);
    }
    public void addJsFilterInfo(ILoadingInfo jsFilterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Adds through updateJsFilterInfo with a null old info and no notification, then sends
            // listeners a single add event.
            updateJsFilterInfo(null, jsFilterLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[])
                                jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
                int elem_count = iJsFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsFilterInfoActionListener_arr[i].addJsFilterInfo(jsFilterLoadingInitContext);
                }
            }
        }
    }
    public void updateJsFilterInfo(ILoadingInfo old_jsFilterLoadingInitContext, ILoadingInfo jsFilterLoadingInitContext) {
        updateJsFilterInfo(old_jsFilterLoadingInitContext, jsFilterLoadingInitContext, true);
    }
    public void updateJsFilterInfo(ILoadingInfo old_jsFilterLoadingInitContext, ILoadingInfo jsFilterLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Same three cases as updateFilterInfo: replace a known old info, add when the old
            // info is null, or leave the loader unchanged for an unknown old info.
            if(jsFilterLoader.hasJsFilterInfo(old_jsFilterLoadingInitContext) == true) {
                jsFilterLoader.removeJsFilterInfo(old_jsFilterLoadingInitContext);
                //add the new one
                jsFilterLoader.addJsFilterInfo(jsFilterLoadingInitContext, getVerifiedPriorityStr(jsFilterLoadingInitContext));
            }
            else if(old_jsFilterLoadingInitContext == null) {   //called from addJsFilterInfo()
                //add the new one
                jsFilterLoader.addJsFilterInfo(jsFilterLoadingInitContext, getVerifiedPriorityStr(jsFilterLoadingInitContext));
            }

            // Listeners are notified regardless of which branch ran.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IJsFilterInfoActionListener[] iJsFilterInfoActionListener_arr = (IJsFilterInfoActionListener[])
                                jsFilterActionListenerVector.getAllObjsAsArr(iJsFilterInfoActionListener_typeArr);
                int elem_count = iJsFilterInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsFilterInfoActionListener_arr[i].updateJsFilterInfo(old_jsFilterLoadingInitContext,
                                                                        jsFilterLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllJsFilterMapInfo() {
        // Every JS filter map info across all patterns.
        return (ILoadingMapInfo[])jsFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo) {
        addJsFilterMapInfo(jsFilterMapInfo, true);
    }
    public void addJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = jsFilterMapInfo.getMap_pattern();
            // An identical pattern/info pair is skipped, while listeners are still notified.
            if(jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo) == false) {
                jsFilterNameMapper.addMap(map_pattern, jsFilterMapInfo, getVerifiedPriorityStr(jsFilterMapInfo));
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
               IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[])
                               jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
               int elem_count = iJsFilterMapInfoActionListener_arr.length;
               for(int i = 0; i < elem_count; i++) {
                   iJsFilterMapInfoActionListener_arr[i].addJsFilterMapInfo(jsFilterMapInfo);
               }
            }
        }
    }
    public void removeJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo) {
        removeJsFilterMapInfo(jsFilterMapInfo, true);
    }
    public void removeJsFilterMapInfo(ILoadingMapInfo jsFilterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = jsFilterMapInfo.getMap_pattern();
            // Only the exact pattern/info pair is removed.
            if(jsFilterNameMapper.hasMapWithKeyAndValue(map_pattern, jsFilterMapInfo) == true) {
                jsFilterNameMapper.removeMapWithValue(map_pattern, jsFilterMapInfo);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[])
                                jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
                int elem_count = iJsFilterMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsFilterMapInfoActionListener_arr[i].removeJsFilterMapInfo(jsFilterMapInfo);
                }
            }
        }
    }
    public void updateJsFilterMapInfo(ILoadingMapInfo old_jsFilterMapInfo, ILoadingMapInfo jsFilterMapInfo) {
        updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo, true);
    }
    public void updateJsFilterMapInfo(ILoadingMapInfo old_jsFilterMapInfo, ILoadingMapInfo jsFilterMapInfo,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Uses the non-notifying variants internally, so listeners see one update event.
            if(jsFilterNameMapper.hasMapWithValue(old_jsFilterMapInfo) == true) {
                removeJsFilterMapInfo(old_jsFilterMapInfo, false);
                addJsFilterMapInfo(jsFilterMapInfo, false);
            }
            else if(old_jsFilterMapInfo == null) {
                addJsFilterMapInfo(jsFilterMapInfo, false);
            }

            if(fg_notify_action_listeners == true) {
               //fire each listener
                IJsFilterMapInfoActionListener[] iJsFilterMapInfoActionListener_arr = (IJsFilterMapInfoActionListener[])
                                jsFilterMapActionListenerVector.getAllObjsAsArr(iJsFilterMapInfoActionListener_typeArr);
                int elem_count = iJsFilterMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsFilterMapInfoActionListener_arr[i].updateJsFilterMapInfo(old_jsFilterMapInfo, jsFilterMapInfo);
                }
            }
        }
    }
    /**
     * Each JS filter listener is stored once, checked with contains.
     */
    public void addJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener) {
        if(jsFilterActionListenerVector.contains(iJsFilterInfoActionListener) == false) {
            jsFilterActionListenerVector.addObj(iJsFilterInfoActionListener);
        }
    }
    public void removeJsFilterActionListener(IJsFilterInfoActionListener iJsFilterInfoActionListener) {
        if(jsFilterActionListenerVector.contains(iJsFilterInfoActionListener) == true) {
            jsFilterActionListenerVector.removeObj(iJsFilterInfoActionListener);
        }
    }
    public void addJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener) {
        if(jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener) == false) {
            jsFilterMapActionListenerVector.addObj(iJsFilterMapInfoActionListener);
        }
    }
    public void removeJsFilterMapActionListener(IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener) {
        if(jsFilterMapActionListenerVector.contains(iJsFilterMapInfoActionListener) == true) {
            jsFilterMapActionListenerVector.removeObj(iJsFilterMapInfoActionListener);
        }
    }
    //end point filters
    public IEndPointFilter[] getAllEndPointFilters() {
        synchronized(this) {
            // Returns an instance for every cached end-point filter info, regardless of mapping,
            // looked up by getIdt_Name rather than by a map info's load idt name. The array order
            // decides which filter wins in getInternalRequestDispatcher. No infos gives null, and
            // an info the cache cannot produce throws ConfigRtException.
            IEndPointFilter[] ret_end_point_filter_arr = null;
            ILoadingInfo[] iLoadingInfo_arr = getAllEndPointFilterInfo();
            int size = iLoadingInfo_arr.length;
            if(size != 0) {
                ret_end_point_filter_arr = new IEndPointFilter[size];
                for(int i = 0; i < size; i++) {
                    ret_end_point_filter_arr[i] = (IEndPointFilter)
                                    endPointFilterPrioritizedLoadingCache.getFilter(
                                                                iLoadingInfo_arr[i].getIdt_Name());
                    if(ret_end_point_filter_arr[i] == null) {
                        throw new ConfigRtException("Cached endPointFilter not found: " +
                                            iLoadingInfo_arr[i].getIdt_Name());
                    }
                }
            }
            return ret_end_point_filter_arr;
        }
    }
    public IEndPointFilter[] getMappedEndPointFilters(String mapping) {
        synchronized(this) {
            IEndPointFilter[] ret_end_point_filter_arr = null;
            // Unlike getAllEndPointFilters, this path goes through the pattern mapper and resolves
            // by load idt name; no match gives null.
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])endPointFilterNameMapper.getAllMappedParamsForKeyAsArr(
                                                                        mapping, iLoadingMapInfo_typeArr);
            int size = iLoadingMapInfo_arr.length;
            if(size != 0) {
                ret_end_point_filter_arr = new IEndPointFilter[size];
                for(int i = 0; i < size; i++) {
                    ret_end_point_filter_arr[i] = (IEndPointFilter)
                                endPointFilterPrioritizedLoadingCache.getFilter(
                                                    iLoadingMapInfo_arr[i].getLoad_idt_name());
                    if(ret_end_point_filter_arr[i] == null) {
                        throw new ConfigRtException("Cached endPointFilter not found: " +
                                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            return ret_end_point_filter_arr;
        }
    }
    public ILoadingInfo[] getAllEndPointFilterInfo() {
        // Every end-point filter info in the cache, inherited and local alike.
        return (ILoadingInfo[])endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
        removeEndPointFilterInfo(filterLoadingInitContext, true);
    }
    public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Removes from the end-point filter cache, then forwards the same info to each
            // listener when asked.
            endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])
                                endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                int elem_count = iEndPointFilterActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
        addEndPointFilterInfo(filterLoadingInitContext, true);
    }
    public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Adds through updateEndPointFilterInfo with a null old info and no notification, then
            // sends listeners a single add event.
            updateEndPointFilterInfo(null, filterLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])
                                endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                int elem_count = iEndPointFilterActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext) {
        updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
    }
    public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Same replace, add, or leave-unchanged cases as the other info updates; the old entry
            // is removed before the new priority string is verified.
            if(endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext) == true) {
                endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
                //add the new one
                endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
                                            filterLoadingInitContext,
                                            getVerifiedPriorityStr(filterLoadingInitContext));
            }
            else if(old_filterLoadingInitContext == null) {   //called from addEndPointFilterInfo()
                //add the new one
                endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
                                            filterLoadingInitContext,
                                            getVerifiedPriorityStr(filterLoadingInitContext));
            }

            // Listeners receive the old/new pair whichever branch ran.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])
                                endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                int elem_count = iEndPointFilterActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllEndPointFilterMapInfo() {
        // Every end-point filter map info across all patterns.
        return (ILoadingMapInfo[])endPointFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
        addEndPointFilterMapInfo(filterMapInfo, true);
    }
    public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            // An identical pattern/info pair is not added twice.
            if(endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == false) {
                endPointFilterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
            }
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])
                                endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
        removeEndPointFilterMapInfo(filterMapInfo, true);
    }
    public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            // Only the exact pattern/info pair is removed.
            if(endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == true) {
                endPointFilterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])
                                endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo) {
        updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
    }
    public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Uses the non-notifying variants internally, so listeners see one update event.
            if(endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo) == true) {
                removeEndPointFilterMapInfo(old_filterMapInfo, false);
                addEndPointFilterMapInfo(filterMapInfo, false);
            }
            else if(old_filterMapInfo == null) {
                addEndPointFilterMapInfo(filterMapInfo, false);
            }

            if(fg_notify_action_listeners == true) {
               //fire each listener
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])
                                endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo);
                }
            }
        }
    }
    public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {
        // Each end-point filter listener is stored once, checked with contains.
        if(endPointFilterActionListenerVector.contains(iEndPointFilterActionListener) == false) {
            endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);
        }
    }
    public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {
        if(endPointFilterActionListenerVector.contains(iEndPointFilterActionListener) == true) {
            endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);
        }
    }
    public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {
        if(endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener) == false) {
            endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);
        }
    }
    public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {
        if(endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener) == true) {
            endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);
        }
    }
    //+++ [Content Type]
    public String getDefaultContentType() {
        // A local "*" content-type entry overrides the host's default; while none is set the host
        // answers.
        if(specified_default_content_type != null) return specified_default_content_type;
        return hostContextCore.getDefaultContentType();
    }
    public String getDefaultNspContentType() {
        // Same fallback for the "*.nsp" default.
        if(specified_default_nsp_content_type != null) return specified_default_nsp_content_type;
        return hostContextCore.getDefaultNspContentType();
    }
    public String getMappedContentType(String mapping) {
        synchronized(this) {
            String ret_content_type = null;
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])filterNameMapper.getAllMappedParamsForKeyAsArr(
                                                                       mapping, iLoadingMapInfo_typeArr);
            // Takes the single best-matching local entry; when there is none, the host's mapping
            // for the same key is used, so local entries shadow the host's.
            IContentTypeMapInfo contentTypeMapInfo = (IContentTypeMapInfo)contentTypeMapper.getMappedParam(mapping);
            if(contentTypeMapInfo != null) {
                ret_content_type = contentTypeMapInfo.getContentType();
            }
            else {
                ret_content_type = hostContextCore.getMappedContentType(mapping);
            }
            return ret_content_type;
        }
    }
    public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
        synchronized(this) {
            // A null info is ignored. Each extension is handled separately: "*" sets the general
            // default, "*.nsp" sets the nsp default, and anything else is mapped under that
            // extension unless the same pair already exists. For example, {"*.html", "*"} maps
            // "*.html" and sets the default.
            if(contentTypeMapInfo != null) {
                String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
                int ext_type_count = ext_type_arr.length;
                for(int i = 0; i < ext_type_count; i++) {
                    if(ext_type_arr[i].equals("*")) {
                        specified_default_content_type = contentTypeMapInfo.getContentType();
                    }
                    else if(ext_type_arr[i].equals("*.nsp")) {
                        specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
                    }
                    else if(contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo) == false) {
                        contentTypeMapper.addMap(ext_type_arr[i], contentTypeMapInfo, getVerifiedPriorityStr(contentTypeMapInfo));
                    }
                }
            }
        }
    }
    public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
        synchronized(this) {
            if(contentTypeMapInfo != null) {
                String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
                int ext_type_count = ext_type_arr.length;
                for(int i = 0; i < ext_type_count; i++) {
                    // Removing a "*" or "*.nsp" entry clears the default whichever info set it, so
                    // the host's default applies again.
                    if(ext_type_arr[i].equals("*")) {
                        specified_default_content_type = null;
                    }
                    else if(ext_type_arr[i].equals("*.nsp")) {
                        specified_default_nsp_content_type = null;
                    }
                    else if(contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo) == true) {
                        contentTypeMapper.removeMapWithValue(ext_type_arr[i], contentTypeMapInfo);
                    }
                }
            }
        }
    }
    public void updateContentTypeMapInfo(IContentTypeMapInfo old_contentTypeMapInfo, IContentTypeMapInfo contentTypeMapInfo) {
        synchronized(this) {
            // A replacement is a removal followed by an add; a null old info is skipped by
            // removeContentTypeMapInfo's null check.
            removeContentTypeMapInfo(old_contentTypeMapInfo);
            addContentTypeMapInfo(contentTypeMapInfo);
        }
    }
    //--- [Content Type]
    //+++ [Weblets]
    public IWeblet getMappedWeblet(String mapping) {
        // Uses the single best match from the mapper and loads that weblet by its load idt name;
        // no match gives null. This lookup does not take the monitor.
        ILoadingMapInfo iLoadingMapInfo = (ILoadingMapInfo)webletNameMapper.getMappedParam(mapping);
        if(iLoadingMapInfo == null) return null;
        return webletPrioritizedLoadingCache.getWeblet(iLoadingMapInfo.getLoad_idt_name());
    }
    public ILoadingMapInfo getMappedWebletInfo(String mapping) {
        // Returns the best-matching weblet map info itself, without loading anything.
        return (ILoadingMapInfo)webletNameMapper.getMappedParam(mapping);
    }
    public IWeblet[] getMappedWeblets(String mapping) {
        synchronized(this) {
            // Loads every matching weblet in the mapper's order; a missing cached weblet throws
            // ConfigRtException, and no match returns null.
            IWeblet[] ret_weblet_arr = null;
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])webletNameMapper.getAllMappedParamsForKeyAsArr(
                                                                    mapping, iLoadingMapInfo_typeArr);
            int size = iLoadingMapInfo_arr.length;
            if(size != 0) {
                ret_weblet_arr = new IWeblet[size];
                for(int i = 0; i < size; i++) {
                    ret_weblet_arr[i] = webletPrioritizedLoadingCache.getWeblet(
                                                                iLoadingMapInfo_arr[i].getLoad_idt_name());
                    if(ret_weblet_arr[i] == null) {
                        throw new ConfigRtException("Cached Weblet not found: " +
                                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            return ret_weblet_arr;
        }
    }
    public ILoadingMapInfo[] getMappedWebletInfos(String mapping) {
        // The matching map infos only, with no loading; an empty match yields whatever the mapper
        // returns for it.
        return (ILoadingMapInfo[])webletNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
    }
    public ILoadingInfo[] getAllWebletInfo() {
        return (ILoadingInfo[])webletPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removeWebletInfo(ILoadingInfo webletLoadingInitContext) {
        removeWebletInfo(webletLoadingInitContext, true);
    }
    public void removeWebletInfo(ILoadingInfo webletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Removes from the weblet cache, then forwards the same info to each listener when
            // asked.
            webletPrioritizedLoadingCache.removeCachedObjInfo(webletLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IWebletInfoActionListener[] iWebletInfoActionListener_arr = (IWebletInfoActionListener[])
                                            webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);
                int elem_count = iWebletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletInfoActionListener_arr[i].removeWebletInfo(webletLoadingInitContext);
                }
            }
        }
    }
    public void addWebletInfo(ILoadingInfo webletLoadingInitContext) {
        addWebletInfo(webletLoadingInitContext, true);
    }
    public void addWebletInfo(ILoadingInfo webletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Adds through updateWebletInfo with a null old info and no notification, then sends
            // listeners a single add event.
            updateWebletInfo(null, webletLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IWebletInfoActionListener[] iWebletInfoActionListener_arr = (IWebletInfoActionListener[])
                                            webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);
                int elem_count = iWebletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletInfoActionListener_arr[i].addWebletInfo(webletLoadingInitContext);
                }
            }
        }
    }
    public void updateWebletInfo(ILoadingInfo old_webletLoadingInitContext, ILoadingInfo webletLoadingInitContext) {
        updateWebletInfo(old_webletLoadingInitContext, webletLoadingInitContext, true);
    }
    public void updateWebletInfo(ILoadingInfo old_webletLoadingInitContext, ILoadingInfo webletLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Replaces a known old info, adds when the old info is null, and otherwise leaves the
            // cache unchanged; in every case the priority string is computed for the new info
            // alone.
            if(webletPrioritizedLoadingCache.hasCachedObjInfo(old_webletLoadingInitContext) == true) {
                webletPrioritizedLoadingCache.removeCachedObjInfo(old_webletLoadingInitContext);
                //add the new one
                //Preset a priority id
                webletPrioritizedLoadingCache.addCachedObjInfo(
                                            webletLoadingInitContext,
                                            getVerifiedPriorityStr(webletLoadingInitContext));
            }
            else if(old_webletLoadingInitContext == null) {  //called from addWebletInfo()
                //Preset a priority id
                webletPrioritizedLoadingCache.addCachedObjInfo(
                                            webletLoadingInitContext,
                                            getVerifiedPriorityStr(webletLoadingInitContext));
            }
            // Listeners are notified whichever branch ran.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IWebletInfoActionListener[] iWebletInfoActionListener_arr = (IWebletInfoActionListener[])
                                webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);
                int elem_count = iWebletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletInfoActionListener_arr[i].updateWebletInfo(old_webletLoadingInitContext, webletLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllWebletMapInfo() {
        // Every weblet map info across all patterns.
        return (ILoadingMapInfo[])webletNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addWebletMapInfo(ILoadingMapInfo webletMapInfo) {
        addWebletMapInfo(webletMapInfo, true);
    }
    public void addWebletMapInfo(ILoadingMapInfo webletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = webletMapInfo.getMap_pattern();
            // An identical pattern/info pair is not added twice; listeners are notified either
            // way.
            if(webletNameMapper.hasMapWithKeyAndValue(map_pattern, webletMapInfo) == false) {
                webletNameMapper.addMap(map_pattern, webletMapInfo, getVerifiedPriorityStr(webletMapInfo));
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr = (IWebletMapInfoActionListener[])
                                webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);
                int elem_count = iWebletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletMapInfoActionListener_arr[i].addWebletMapInfo(webletMapInfo);
                }
            }
        }
    }
    public void removeWebletMapInfo(ILoadingMapInfo webletMapInfo) {
        removeWebletMapInfo(webletMapInfo, true);
    }
    public void removeWebletMapInfo(ILoadingMapInfo webletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = webletMapInfo.getMap_pattern();
            // Only the exact pattern/info pair is removed.
            if(webletNameMapper.hasMapWithKeyAndValue(map_pattern, webletMapInfo) == true) {
                webletNameMapper.removeMapWithValue(map_pattern, webletMapInfo);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr = (IWebletMapInfoActionListener[])
                                webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);
                int elem_count = iWebletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletMapInfoActionListener_arr[i].removeWebletMapInfo(webletMapInfo);
                }
            }
        }
    }
    public void updateWebletMapInfo(ILoadingMapInfo old_webletMapInfo, ILoadingMapInfo webletMapInfo) {
        updateWebletMapInfo(old_webletMapInfo, webletMapInfo, true);
    }
    public void updateWebletMapInfo(ILoadingMapInfo old_webletMapInfo, ILoadingMapInfo webletMapInfo,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Uses the non-notifying variants internally, so listeners see one update event.
            if(webletNameMapper.hasMapWithValue(old_webletMapInfo) == true) {
                removeWebletMapInfo(old_webletMapInfo, false);
                addWebletMapInfo(webletMapInfo, false);
            }
            else if(old_webletMapInfo == null) {
                addWebletMapInfo(webletMapInfo, false);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr = (IWebletMapInfoActionListener[])
                                webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);
                int elem_count = iWebletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iWebletMapInfoActionListener_arr[i].updateWebletMapInfo(old_webletMapInfo, webletMapInfo);
                }
            }
        }
    }
    public void addWebletActionListener(IWebletInfoActionListener iWebletInfoActionListener) {
        // Each weblet listener is stored once, checked with contains.
        if(webletActionListenerVector.contains(iWebletInfoActionListener) == false) {
            webletActionListenerVector.addObj(iWebletInfoActionListener);
        }
    }
    public void removeWebletActionListener(IWebletInfoActionListener iWebletInfoActionListener) {
        if(webletActionListenerVector.contains(iWebletInfoActionListener) == true) {
            webletActionListenerVector.removeObj(iWebletInfoActionListener);
        }
    }
    public void addWebletMapActionListener(IWebletMapInfoActionListener iWebletMapInfoActionListener) {
        if(webletMapActionListenerVector.contains(iWebletMapInfoActionListener) == false) {
            webletMapActionListenerVector.addObj(iWebletMapInfoActionListener);
        }
    }
    public void removeWebletMapActionListener(IWebletMapInfoActionListener iWebletMapInfoActionListener) {
        if(webletMapActionListenerVector.contains(iWebletMapInfoActionListener) == true) {
            webletMapActionListenerVector.removeObj(iWebletMapInfoActionListener);
        }
    }
    //--- [Weblets]
    //+++ [JSlets]
    public JavaScriptlet getDefaultJslet(String jslet_prefix, String jslet_package, String jslet_name) {
        // Default jslets come straight from the loader, without going through the pattern mapper.
        return jsletLoader.getDefaultJslet(jslet_prefix, jslet_package, jslet_name);
    }
    public JavaScriptlet getDefaultJslet(String jslet_full_path) {
        return jsletLoader.getDefaultJslet(jslet_full_path);
    }
    public JavaScriptlet getMappedJslet(String mapping) {
        JavaScriptlet ret_jslet = null;
        // Best single match, loaded by load idt name; no match returns null rather than throwing.
        ILoadingMapInfo iLoadingMapInfo = (ILoadingMapInfo)jsletNameMapper.getMappedParam(mapping);
        if(iLoadingMapInfo != null) {
            ret_jslet = jsletLoader.getJslet(iLoadingMapInfo.getLoad_idt_name());
        }
        return ret_jslet;
    }
    public ILoadingMapInfo getMappedJsletInfo(String mapping) {
        return (ILoadingMapInfo)jsletNameMapper.getMappedParam(mapping);
    }
    public JavaScriptlet[] getMappedJslets(String mapping) {
        synchronized(this) {
            JavaScriptlet[] ret_jslet_arr = null;
            // Loads every matching jslet; a missing one throws ConfigRtException, and no match
            // returns null.
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])jsletNameMapper.getAllMappedParamsForKeyAsArr(
                                                                                mapping, iLoadingMapInfo_typeArr);
            int size = iLoadingMapInfo_arr.length;
            if(size != 0) {
                ret_jslet_arr = new JavaScriptlet[size];
                for(int i = 0; i < size; i++) {
                    ret_jslet_arr[i] = jsletLoader.getJslet(
                                                    iLoadingMapInfo_arr[i].getLoad_idt_name());
                    if(ret_jslet_arr[i] == null) {
                        throw new ConfigRtException("Cached Jslet not found: " +
                                    iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            return ret_jslet_arr;
        }
    }
    public ILoadingMapInfo[] getMappedJsletInfos(String mapping) {
        return (ILoadingMapInfo[])jsletNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
    }
    public ILoadingInfo[] getAllJsletInfo() {
        // Every jslet info the loader holds.
        return (ILoadingInfo[])jsletLoader.getAllJsletInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removeJsletInfo(ILoadingInfo jsletLoadingInitContext) {
        removeJsletInfo(jsletLoadingInitContext, true);
    }
    public void removeJsletInfo(ILoadingInfo jsletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Removes from the jslet loader, then forwards the same info to each listener when
            // asked.
            jsletLoader.removeJsletInfo(jsletLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IJsletInfoActionListener[] iJsletInfoActionListener_arr = (IJsletInfoActionListener[])
                                jsletActionListenerVector.getAllObjsAsArr(iJsletInfoActionListener_typeArr);
                int elem_count = iJsletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsletInfoActionListener_arr[i].removeJsletInfo(jsletLoadingInitContext);
                }
            }
        }
    }
    public void addJsletInfo(ILoadingInfo jsletLoadingInitContext) {
        addJsletInfo(jsletLoadingInitContext, true);
    }
    public void addJsletInfo(ILoadingInfo jsletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Adds through updateJsletInfo with a null old info and no notification, then sends
            // listeners a single add event.
            updateJsletInfo(null, jsletLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IJsletInfoActionListener[] iJsletInfoActionListener_arr = (IJsletInfoActionListener[])
                                jsletActionListenerVector.getAllObjsAsArr(iJsletInfoActionListener_typeArr);
                int elem_count = iJsletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsletInfoActionListener_arr[i].addJsletInfo(jsletLoadingInitContext);
                }
            }
        }
    }
    public void updateJsletInfo(ILoadingInfo old_jsletLoadingInitContext, ILoadingInfo jsletLoadingInitContext) {
        updateJsletInfo(old_jsletLoadingInitContext, jsletLoadingInitContext, true);
    }
    public void updateJsletInfo(ILoadingInfo old_jsletLoadingInitContext, ILoadingInfo jsletLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Same replace, add, or leave-unchanged cases as the other info updates.
            if(jsletLoader.hasJsletInfo(old_jsletLoadingInitContext) == true) {
                jsletLoader.removeJsletInfo(old_jsletLoadingInitContext);
                //add the new one
                jsletLoader.addJsletInfo(jsletLoadingInitContext, getVerifiedPriorityStr(jsletLoadingInitContext));
            }
            else if(old_jsletLoadingInitContext == null) {   //called from addJsletInfo()
                //add the new one
                jsletLoader.addJsletInfo(jsletLoadingInitContext, getVerifiedPriorityStr(jsletLoadingInitContext));
            }

            // Listeners get the old/new pair whichever branch ran.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IJsletInfoActionListener[] iJsletInfoActionListener_arr = (IJsletInfoActionListener[])
                                jsletActionListenerVector.getAllObjsAsArr(iJsletInfoActionListener_typeArr);
                int elem_count = iJsletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsletInfoActionListener_arr[i].updateJsletInfo(old_jsletLoadingInitContext,
                                                                        jsletLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllJsletMapInfo() {
        // Every jslet map info across all patterns.
        return (ILoadingMapInfo[])jsletNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addJsletMapInfo(ILoadingMapInfo jsletMapInfo) {
        addJsletMapInfo(jsletMapInfo, true);
    }
    public void addJsletMapInfo(ILoadingMapInfo jsletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = jsletMapInfo.getMap_pattern();
            // An identical pattern/info pair is not added twice.
            if(jsletNameMapper.hasMapWithKeyAndValue(map_pattern, jsletMapInfo) == false) {
                jsletNameMapper.addMap(map_pattern, jsletMapInfo, getVerifiedPriorityStr(jsletMapInfo));
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
               IJsletMapInfoActionListener[] iJsletMapInfoActionListener_arr = (IJsletMapInfoActionListener[])
                               jsletMapActionListenerVector.getAllObjsAsArr(iJsletMapInfoActionListener_typeArr);
               int elem_count = iJsletMapInfoActionListener_arr.length;
               for(int i = 0; i < elem_count; i++) {
                   iJsletMapInfoActionListener_arr[i].addJsletMapInfo(jsletMapInfo);
               }
            }
        }
    }
    public void removeJsletMapInfo(ILoadingMapInfo jsletMapInfo) {
        removeJsletMapInfo(jsletMapInfo, true);
    }
    public void removeJsletMapInfo(ILoadingMapInfo jsletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = jsletMapInfo.getMap_pattern();
            // Only the exact pattern/info pair is removed.
            if(jsletNameMapper.hasMapWithKeyAndValue(map_pattern, jsletMapInfo) == true) {
                jsletNameMapper.removeMapWithValue(map_pattern, jsletMapInfo);
            }
            if(fg_notify_action_listeners == true) {
               //fire each listener
                IJsletMapInfoActionListener[] iJsletMapInfoActionListener_arr = (IJsletMapInfoActionListener[])
                                jsletMapActionListenerVector.getAllObjsAsArr(iJsletMapInfoActionListener_typeArr);
                int elem_count = iJsletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsletMapInfoActionListener_arr[i].removeJsletMapInfo(jsletMapInfo);
                }
            }
        }
    }
    public void updateJsletMapInfo(ILoadingMapInfo old_jsletMapInfo, ILoadingMapInfo jsletMapInfo) {
        updateJsletMapInfo(old_jsletMapInfo, jsletMapInfo, true);
    }
    public void updateJsletMapInfo(ILoadingMapInfo old_jsletMapInfo, ILoadingMapInfo jsletMapInfo,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Uses the non-notifying variants internally, so listeners see one update event.
            if(jsletNameMapper.hasMapWithValue(old_jsletMapInfo) == true) {
                removeJsletMapInfo(old_jsletMapInfo, false);
                addJsletMapInfo(jsletMapInfo, false);
            }
            else if(old_jsletMapInfo == null) {
                addJsletMapInfo(jsletMapInfo, false);
            }

            if(fg_notify_action_listeners == true) {
               //fire each listener
                IJsletMapInfoActionListener[] iJsletMapInfoActionListener_arr = (IJsletMapInfoActionListener[])
                                jsletMapActionListenerVector.getAllObjsAsArr(iJsletMapInfoActionListener_typeArr);
                int elem_count = iJsletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iJsletMapInfoActionListener_arr[i].updateJsletMapInfo(old_jsletMapInfo, jsletMapInfo);
                }
            }
        }
    }
    public void addJsletActionListener(IJsletInfoActionListener iJsletInfoActionListener) {
        // Each jslet listener is stored once, checked with contains.
        if(jsletActionListenerVector.contains(iJsletInfoActionListener) == false) {
            jsletActionListenerVector.addObj(iJsletInfoActionListener);
        }
    }
    public void removeJsletActionListener(IJsletInfoActionListener iJsletInfoActionListener) {
        if(jsletActionListenerVector.contains(iJsletInfoActionListener) == true) {
            jsletActionListenerVector.removeObj(iJsletInfoActionListener);
        }
    }
    public void addJsletMapActionListener(IJsletMapInfoActionListener iJsletMapInfoActionListener) {
        if(jsletMapActionListenerVector.contains(iJsletMapInfoActionListener) == false) {
            jsletMapActionListenerVector.addObj(iJsletMapInfoActionListener);
        }
    }
    public void removeJsletMapActionListener(IJsletMapInfoActionListener iJsletMapInfoActionListener) {
        if(jsletMapActionListenerVector.contains(iJsletMapInfoActionListener) == true) {
            jsletMapActionListenerVector.removeObj(iJsletMapInfoActionListener);
        }
    }
    //--- [JSlets]
    //+++ [Pagelets]
    public String getMappedPageletUriPath(String mapping) {
        // Pagelets resolve to a URI path string, not an object: the best match's load idt name is
        // looked up in the pagelet loader, and no match gives null.
        ILoadingMapInfo iLoadingMapInfo = (ILoadingMapInfo)pageletNameMapper.getMappedParam(mapping);
        if(iLoadingMapInfo == null) return null;
        return pageletPrioritizedLoadingNoCache.getPageletUriPath(iLoadingMapInfo.getLoad_idt_name());
    }
    public ILoadingMapInfo getMappedPageletInfo(String mapping) {
        return (ILoadingMapInfo)pageletNameMapper.getMappedParam(mapping);
    }
    public ILoadingMapInfo[] getMappedPageletInfos(String mapping) {
        return (ILoadingMapInfo[])pageletNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
    }
    public ILoadingInfo[] getAllPageletInfo() {
        // Every pagelet info the loader holds.
        return (ILoadingInfo[])pageletPrioritizedLoadingNoCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    public void removePageletInfo(ILoadingInfo pageletLoadingInitContext) {
        removePageletInfo(pageletLoadingInitContext, true);
    }
    public void removePageletInfo(ILoadingInfo pageletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Removes from the pagelet loader, then forwards the same info to each listener when
            // asked.
            pageletPrioritizedLoadingNoCache.removeCachedObjInfo(pageletLoadingInitContext);
            if(fg_notify_action_listeners == true) {
                IPageletInfoActionListener[] iPageletInfoActionListener_arr = (IPageletInfoActionListener[])
                                        pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);
                int elem_count = iPageletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletInfoActionListener_arr[i].removePageletInfo(pageletLoadingInitContext);
                }
            }
        }
    }
    public void addPageletInfo(ILoadingInfo pageletLoadingInitContext) {
        addPageletInfo(pageletLoadingInitContext, true);
    }
    public void addPageletInfo(ILoadingInfo pageletLoadingInitContext, boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Adds through updatePageletInfo with a null old info and no notification, then sends
            // listeners a single add event.
            updatePageletInfo(null, pageletLoadingInitContext, false);
            if(fg_notify_action_listeners == true) {
                IPageletInfoActionListener[] iPageletInfoActionListener_arr = (IPageletInfoActionListener[])
                                        pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);
                int elem_count = iPageletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletInfoActionListener_arr[i].addPageletInfo(pageletLoadingInitContext);
                }
            }
        }
    }
    public void updatePageletInfo(ILoadingInfo old_pageletLoadingInitContext, ILoadingInfo pageletLoadingInitContext) {
        updatePageletInfo(old_pageletLoadingInitContext, pageletLoadingInitContext, true);
    }
    public void updatePageletInfo(ILoadingInfo old_pageletLoadingInitContext, ILoadingInfo pageletLoadingInitContext,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Same replace, add, or leave-unchanged cases as the other info updates.
            if(pageletPrioritizedLoadingNoCache.hasCachedObjInfo(old_pageletLoadingInitContext) == true) {
                pageletPrioritizedLoadingNoCache.removeCachedObjInfo(old_pageletLoadingInitContext);
                //add the new one
                pageletPrioritizedLoadingNoCache.addCachedObjInfo(
                                                pageletLoadingInitContext,
                                                getVerifiedPriorityStr(pageletLoadingInitContext));
            }
            else if(old_pageletLoadingInitContext == null) {   //called from addPageletInfo()
                //add the new one
                pageletPrioritizedLoadingNoCache.addCachedObjInfo(
                                                pageletLoadingInitContext,
                                                getVerifiedPriorityStr(pageletLoadingInitContext));
            }

            // Listeners get the old/new pair whichever branch ran.
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IPageletInfoActionListener[] iPageletInfoActionListener_arr = (IPageletInfoActionListener[])
                                    pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);
                int elem_count = iPageletInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletInfoActionListener_arr[i].updatePageletInfo(old_pageletLoadingInitContext,
                                                                        pageletLoadingInitContext);
                }
            }
        }
    }
    public ILoadingMapInfo[] getAllPageletMapInfo() {
        // Every pagelet map info across all patterns.
        return (ILoadingMapInfo[])pageletNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    public void addPageletMapInfo(ILoadingMapInfo pageletMapInfo) {
        addPageletMapInfo(pageletMapInfo, true);
    }
    public void addPageletMapInfo(ILoadingMapInfo pageletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = pageletMapInfo.getMap_pattern();
            // Logs each pattern as it is registered, for tracing pagelet mappings.
            AppLogger.out.printlnDebug("pagelet map_pattern: " + map_pattern);
            if(pageletNameMapper.hasMapWithKeyAndValue(map_pattern, pageletMapInfo) == false) {
                pageletNameMapper.addMap(map_pattern, pageletMapInfo, getVerifiedPriorityStr(pageletMapInfo));
            }
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr = (IPageletMapInfoActionListener[])
                                pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);
                int elem_count = iPageletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletMapInfoActionListener_arr[i].addPageletMapInfo(pageletMapInfo);
                }
            }
        }
    }
    public void removePageletMapInfo(ILoadingMapInfo pageletMapInfo) {
        removePageletMapInfo(pageletMapInfo, true);
    }
    public void removePageletMapInfo(ILoadingMapInfo pageletMapInfo, boolean fg_notify_action_listeners) {
        synchronized(this) {
            String map_pattern = pageletMapInfo.getMap_pattern();
            // Only the exact pattern/info pair is removed.
            if(pageletNameMapper.hasMapWithKeyAndValue(map_pattern, pageletMapInfo) == true) {
                pageletNameMapper.removeMapWithValue(map_pattern, pageletMapInfo);
            }
            if(fg_notify_action_listeners == true) {
                //fire each listener
                IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr = (IPageletMapInfoActionListener[])
                                pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);
                int elem_count = iPageletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletMapInfoActionListener_arr[i].removePageletMapInfo(pageletMapInfo);
                }
            }
        }
    }
    public void updatePageletMapInfo(ILoadingMapInfo old_pageletMapInfo, ILoadingMapInfo pageletMapInfo) {
        updatePageletMapInfo(old_pageletMapInfo, pageletMapInfo, true);
    }
    public void updatePageletMapInfo(ILoadingMapInfo old_pageletMapInfo, ILoadingMapInfo pageletMapInfo,
                                    boolean fg_notify_action_listeners) {
        synchronized(this) {
            // Uses the non-notifying variants internally, so listeners see one update event.
            if(pageletNameMapper.hasMapWithValue(old_pageletMapInfo) == true) {
                removePageletMapInfo(old_pageletMapInfo, false);
                addPageletMapInfo(pageletMapInfo, false);
            }
            else if(old_pageletMapInfo == null) {
                addPageletMapInfo(pageletMapInfo, false);
            }

            if(fg_notify_action_listeners == true) {
                //fire each listener
                IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr = (IPageletMapInfoActionListener[])
                                pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);
                int elem_count = iPageletMapInfoActionListener_arr.length;
                for(int i = 0; i < elem_count; i++) {
                    iPageletMapInfoActionListener_arr[i].updatePageletMapInfo(old_pageletMapInfo, pageletMapInfo);
                }
            }
        }
    }
    public void addPageletActionListener(IPageletInfoActionListener iPageletInfoActionListener) {
        // Each pagelet listener is stored once, checked with contains.
        if(pageletActionListenerVector.contains(iPageletInfoActionListener) == false) {
            pageletActionListenerVector.addObj(iPageletInfoActionListener);
        }
    }
    public void removePageletActionListener(IPageletInfoActionListener iPageletInfoActionListener) {
        if(pageletActionListenerVector.contains(iPageletInfoActionListener) == true) {
            pageletActionListenerVector.removeObj(iPageletInfoActionListener);
        }
    }
    public void addPageletMapActionListener(IPageletMapInfoActionListener iPageletMapInfoActionListener) {
        if(pageletMapActionListenerVector.contains(iPageletMapInfoActionListener) == false) {
            pageletMapActionListenerVector.addObj(iPageletMapInfoActionListener);
        }
    }
    public void removePageletMapActionListener(IPageletMapInfoActionListener iPageletMapInfoActionListener) {
        if(pageletMapActionListenerVector.contains(iPageletMapInfoActionListener) == true) {
            pageletMapActionListenerVector.removeObj(iPageletMapInfoActionListener);
        }
    }
    //--- [Pagelets]
    //+++ [TagManagers]
    public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {
        // The info's idt name serves as the tag prefix; the first registration for a prefix wins,
        // and later adds for the same prefix are ignored until it is removed.
        String prefix = tagManagerLoadingInfo.getIdt_Name();
        if(weppliContextTagManager.hasTagManagerInfo(prefix) == false) {
            weppliContextTagManager.setTagManagerInfo(prefix, tagManagerLoadingInfo.getLoadClassName());
        }
    }
    public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {
        // Removal is by prefix alone, so it clears whichever class is registered under that
        // prefix.
        String prefix = tagManagerLoadingInfo.getIdt_Name();
        if(weppliContextTagManager.hasTagManagerInfo(prefix) == true) {
            weppliContextTagManager.removeTagManagerInfo(prefix);
        }
    }
    public void updateTagManagerInfo(ILoadingInfo old_tagManagerLoadingInfo, ILoadingInfo tagManagerLoadingInfo) {
        // An update removes the old prefix first, which lets the new info register even when it
        // reuses the same prefix.
        removeTagManagerInfo(old_tagManagerLoadingInfo);
        addTagManagerInfo(tagManagerLoadingInfo);
    }
    //--- [TagManagers]

    //+++ [Utility Methods]
    public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo) {
        // Builds the dotted sort key for a registry entry after the PriorityManager accepts its
        // card; an unaccepted card throws ConfigRtException. Example: delegate "1", card ("3",
        // "0"), user "5", hierarchy "2" and sibling "0" give "1.3.0.5.2.0".
        FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();
        if(priorityManager.verifyFilePriorityCard(temp_filePriorityCard) == false) {
            throw new ConfigRtException("filePriorityCard not acceptable");
        }
        return iPriorityInfo.getDelegate_priority_str() + "." +
                    temp_filePriorityCard.getPriority_str() + "." +
                        temp_filePriorityCard.getSub_priority_str() + "." +
                            iPriorityInfo.getUsr_specified_priority_str() + "." +
                                iPriorityInfo.getHierarchy_priority_str() + "." +
                                    iPriorityInfo.getSib_priority_str();
    }
    public String getHostname() {
        // Both host-name getters delegate to the host; the package-name form is also copied into
        // the init attributes during init.
        return hostContextCore.getHostname();
    }
    public String getHostname_in_package_name_format() {
        return hostContextCore.getHostname_in_package_name_format();
    }
    //--- [Utility Methods]
    public void destroy() {
        // Removes the host mapping under the same pattern string used in init, and the listeners
        // that init registered on the host context.
        hostContextCore.removeWeppliContextCoreMapping(weppli_context_uri_path_map, WeppliContextCore.this);
        // Only the host-side registrations made in init are undone here; the local registries,
        // sessions and class loader keep their state.
        hostContextCore.removeFilterActionListener(WeppliContextCore.this);
        hostContextCore.removeFilterMapActionListener(WeppliContextCore.this);
        hostContextCore.removeJsFilterActionListener(WeppliContextCore.this);
        hostContextCore.removeJsFilterMapActionListener(WeppliContextCore.this);
        hostContextCore.removeEndPointFilterActionListener(WeppliContextCore.this);
        hostContextCore.removeEndPointFilterMapActionListener(WeppliContextCore.this);
    }
    //===============[Advanced Interfaces]===============
    //+++ [IScopePermit]
    //Scope permit
    public void lock() {
        // Blocks until the scope permit is free, then takes it for the calling thread. A thread
        // already holding it returns at once, with no count kept, so one unlock releases it
        // however many times lock was called. An interrupt while waiting is rethrown as a
        // RuntimeException.
        boolean fg_locked = false;
        Thread currThread = Thread.currentThread();
        //CAUTION:  Need to synchronize to prevent concurrent modification of
        //          lockingThread by multiple locking threads
        //          lockingThread is also accessed by unlocking threads
        synchronized(this) {
            while(fg_locked == false) {
                // A free permit is claimed right away by the current thread.
                if(lockingThread == null) {
                    lockingThread = currThread;
                    fg_locked = true;
                }
                else if(lockingThread == currThread) {
                    fg_locked = true;
                }
                else {
                    try {
                        // Waiting releases this object's monitor, so other synchronized methods
                        // keep running; the loop re-checks the holder after each wake-up.
                        wait();
                    }
                    catch(InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
            }
        }
    }
    /**
     * Only the holding thread can release; calls from other threads do nothing.
     */
    public void unlock() {
        Thread currThread = Thread.currentThread();
        //Only the locking thread can release the lock
        if(lockingThread == currThread) {
            synchronized(this) {
                lockingThread = null;
                // notifyAll wakes every waiting locker; the first to re-acquire the monitor takes
                // the permit and the others wait again.
                notifyAll();
            }
        }
    }
    //--- [IScopePermit]
    //+++ [IWeppliContextCallable]
    public Object createObject(String obj_name) {
        // Object creation by name is delegated entirely to the host.
        return hostContextCore.createObject(obj_name);
    }
    //--- [IWeppliContextCallable]
    //+++ [JS-Ins]
    public String getScriptForJsTag(String tag_prefix, String tag_package, String tag_name) {
        //hostContextCore stores default JS Tag Scripts
        String ret_script = hostContextCore.getScriptForJsTag(tag_prefix, tag_package, tag_name);
        // The host's default scripts take precedence. Only if the host has none is the tag manager
        // for the prefix asked; one that is absent or not an IJsTagManager leaves the result null.
        if(ret_script == null) {
            ITagManager iTagManager = weppliContextTagManager.getTagManager(tag_prefix);
            if(iTagManager instanceof IJsTagManager) {
                IJsTagManager iJsTagManager = (IJsTagManager)iTagManager;
                ret_script = getScriptForTag(iJsTagManager.getTagScriptPath(tag_prefix, tag_package, tag_name), JsTagUtils.getJsTagFullName(tag_prefix, tag_package, tag_name));
            }
        }
        return ret_script;
    }
    /**
     * Reads the script as a resource under the deploy directory, at "/" + binf_path + the jstag
     * directory + the script path, e.g. "/WEPPLI_BINF/jstag/" followed by the tag's path. It goes
     * through getResourceAsStream, so the '/' and linking checks apply.
     */
    private String getScriptForTag(String tag_script_path, String script_name) {
        String ret_str = null;
        String jstag_path = "/" + binf_path;
        if(GenUtils.isSpecified(binf_context_jstag_path) == true) {
            jstag_path = jstag_path + binf_context_jstag_path;
        }
        else {
            jstag_path = jstag_path + binf_relative_context_jstag_path_def;
        }
        InputStream inputStream = getResourceAsStream(jstag_path + tag_script_path);
        ret_str = JsLibUtils.readScript(inputStream, script_name);
        return ret_str;
    }
    /**
     * The host's script is preferred, and this context's own jslet directory is consulted only
     * when the host returns null.
     */
    public String getScriptForJavaScriptlet(String jslet_prefix, String jslet_package, String jslet_name) {
        //fall back to the context's own jslet directory
        String ret_script = hostContextCore.getScriptForJavaScriptlet(jslet_prefix, jslet_package, jslet_name);
        if(ret_script == null) {
            ret_script = getScriptForJslet(getJsletScriptPath(jslet_prefix, jslet_package, jslet_name), JsletUtils.getJsletFullPath(jslet_prefix, jslet_package, jslet_name));
        }
        return ret_script;
    }
    /**
     * No separators are inserted between prefix, package and name, so they must already carry
     * their slashes: prefix "ui", package "/nav/", name "menu" give "ui/nav/menu.js". Without a
     * package one '/' is added, giving "ui/menu.js".
     */
    private String getJsletScriptPath(String jslet_prefix, String jslet_package, String jslet_name) {
        String jslet_script_path = "";
        if(GenUtils.isSpecified(jslet_package) == true) {
            jslet_script_path = jslet_prefix + jslet_package + jslet_name + ".js";
        }
        else {
            jslet_script_path = jslet_prefix + "/" + jslet_name + ".js";
        }
        return jslet_script_path;
    }
    private String getScriptForJslet(String jslet_script_path, String script_name) {
        String ret_str = null;
        // The jslet directory under the binf path: the configured jslet path when set, otherwise
        // "jslet/", read as a deploy-relative resource.
        String jslet_path = "/" + binf_path;
        if(GenUtils.isSpecified(binf_context_jslet_path) == true) {
            jslet_path = jslet_path + binf_context_jslet_path;
        }
        else {
            jslet_path = jslet_path + binf_relative_context_jslet_path_def;
        }
        AppLogger.out.printlnDebug("jslet_path + jslet_script_path: " + jslet_path + jslet_script_path);
        InputStream inputStream = getResourceAsStream(jslet_path + jslet_script_path);
        ret_str = JsLibUtils.readScript(inputStream, script_name);
        return ret_str;
    }
    /**
     * The host's JS filter script is preferred, and the context's jsfilter directory is the
     * fallback.
     */
    public String getScriptForJsFilter(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
        //fall back to the context's own jsfilter directory
        String ret_script = hostContextCore.getScriptForJsFilter(jsfilter_prefix, jsfilter_package, jsfilter_name);
        if(ret_script == null) {
            ret_script = getScriptForJsFilter(getJsFilterScriptPath(jsfilter_prefix, jsfilter_package, jsfilter_name), JsFilterUtils.getJsFilterFullPath(jsfilter_prefix, jsfilter_package, jsfilter_name));
        }
        return ret_script;
    }
    /**
     * Same path rule as jslets: with a package the parts are concatenated as given, and without
     * one prefix + "/" + name + ".js" is used.
     */
    private String getJsFilterScriptPath(String jsfilter_prefix, String jsfilter_package, String jsfilter_name) {
        String jsfilter_script_path = "";
        if(GenUtils.isSpecified(jsfilter_package) == true) {
            jsfilter_script_path = jsfilter_prefix + jsfilter_package + jsfilter_name + ".js";
        }
        else {
            jsfilter_script_path = jsfilter_prefix + "/" + jsfilter_name + ".js";
        }
        return jsfilter_script_path;
    }
    /**
     * The configured jsfilter path or "jsfilter/" under the binf path, read as a deploy-relative
     * resource.
     */
    private String getScriptForJsFilter(String jsfilter_script_path, String script_name) {
        String ret_str = null;
        String jsfilter_path = "/" + binf_path;
        if(GenUtils.isSpecified(binf_context_jsfilter_path) == true) {
            jsfilter_path = jsfilter_path + binf_context_jsfilter_path;
        }
        else {
            jsfilter_path = jsfilter_path + binf_relative_context_jsfilter_path_def;
        }
        AppLogger.out.printlnDebug("jsfilter_path + jsfilter_script_path: " + jsfilter_path + jsfilter_script_path);
        InputStream inputStream = getResourceAsStream(jsfilter_path + jsfilter_script_path);
        ret_str = JsLibUtils.readScript(inputStream, script_name);
        return ret_str;
    }
    /**
     * The host's library script wins; the context's jslib directory is consulted only when the
     * host has none, and the original src is used as the script name.
     */
    public String getScriptForJsLib(String jslib_src) {
        //hostContextCore stores default JS Lib Scripts
        String ret_script = hostContextCore.getScriptForJsLib(jslib_src);
        if(ret_script == null) {
            ret_script = getScriptForJslib(jslib_src, jslib_src);
        }
        return ret_script;
    }
    /**
     * A leading '/' is stripped so the src stays inside the jslib directory: "/lib/util.js"
     * becomes "/WEPPLI_BINF/jslib/lib/util.js", while "./x.js" is kept as is, giving
     * "/WEPPLI_BINF/jslib/./x.js".
     */
    private String getScriptForJslib(String jslib_src, String script_name) {
        String ret_str = null;
        //jslib_src starts with '/' or '.'
        String jslib_script_path = jslib_src;
        if(jslib_src.startsWith("/") == true) {
            jslib_script_path = jslib_src.substring(1);
        }
        String jslib_path = "/" + binf_path;
        if(GenUtils.isSpecified(binf_context_jslib_path) == true) {
            jslib_path = jslib_path + binf_context_jslib_path;
        }
        else {
            jslib_path = jslib_path + binf_relative_context_jslib_path_def;
        }
        InputStream inputStream = getResourceAsStream(jslib_path + jslib_script_path);
        ret_str = JsLibUtils.readScript(inputStream, script_name);
        return ret_str;
    }
    //--- [JS-Ins]
}
