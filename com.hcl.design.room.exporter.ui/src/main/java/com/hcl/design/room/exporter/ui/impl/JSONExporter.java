/*
 * Exports UML models from workspace resources, and any explicitly given EObjects, into a folder of
 * JSON files, then optionally zips the folder and uploads it to an HTTP(S) server. Callers
 * configure an instance through chained setters and then call call() once. call() sets up the
 * logger and filter, forces modeler preferences and closes views in preLoad, loads the .emx files,
 * runs run() under a busy cursor, and afterwards restores everything in postLoad. run() writes
 * chunk families in a fixed order: models, libraries, profiles, project and working-set maps, ID
 * mapping and manifest, links, diagrams, icons. mgen() appends array entries to the current chunk
 * and nextChunk() closes it, while shared queues and the processed set let each object walk queue
 * later work without writing anything twice.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.hcl.design.room.exporter.ui.i18n.DRExporterMessages;
import com.hcl.design.room.exporter.ui.impl.relationships.IRelationshipsInfoProvider;
import com.hcl.design.room.exporter.ui.impl.relationships.RelationshipsProviderFactory;
import com.hcl.design.room.keycloak.common.DRHttpClientContext;
import com.hcl.design.room.keycloak.core.KeycloakDesktop;
import com.ibm.xtools.modeler.ui.UMLModeler;
import com.ibm.xtools.modeler.ui.internal.ModelerPlugin;
import com.ibm.xtools.modeler.ui.internal.profile.AppliedVersionExtractor;
import com.ibm.xtools.modeler.ui.internal.ui.preferences.NavigatorLabelAlgorithm;
import com.ibm.xtools.modeler.ui.internal.ui.preferences.PropertiesViewPreferenceGetter;
import com.ibm.xtools.modeler.ui.internal.ui.resources.resolution.ResolutionSettings;
import com.ibm.xtools.modeler.ui.navigator.internal.providers.content.UMLNavigatorLabelProvider;
import com.ibm.xtools.modeler.ui.navigator.internal.providers.filter.UMLElementsFilter;
import com.ibm.xtools.modeler.ui.navigator.internal.providers.filter.UMLInteractionContentsFilter;
import com.ibm.xtools.uml.core.internal.util.UMLTypeUtil;
import com.ibm.xtools.uml.msl.internal.operations.ProfileOperations;
import com.ibm.xtools.uml.msl.internal.resources.DiagramHolder;
import com.ibm.xtools.uml.msl.internal.resources.LogicalUMLResourceProvider;
import com.ibm.xtools.uml.navigator.IBaseViewerElement;
import com.ibm.xtools.uml.navigator.ModelServerElement;
import com.ibm.xtools.uml.navigator.factory.UMLNavigatorWrapperFactory;
import com.ibm.xtools.uml.navigator.internal.util.VirtualElementManager;
import com.ibm.xtools.uml.ui.diagrams.sequence.internal.SequenceDiagramPlugin;
import com.ibm.xtools.umlnotation.UMLDiagram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.edit.MRunnable;
import org.eclipse.gmf.runtime.emf.core.exceptions.MSLActionAbandonedException;
import org.eclipse.gmf.runtime.emf.core.util.CrossReferenceAdapter;
import org.eclipse.gmf.runtime.emf.core.util.EMFCoreUtil;
import org.eclipse.gmf.runtime.emf.core.util.PackageUtil;
import org.eclipse.gmf.runtime.emf.type.core.IElementType;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.decorators.DecoratorDefinition;
import org.eclipse.ui.internal.decorators.DecoratorManager;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.uml2.uml.AcceptEventAction;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralNull;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.ReceiveOperationEvent;
import org.eclipse.uml2.uml.RedefinableTemplateSignature;
import org.eclipse.uml2.uml.SendOperationEvent;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The instance is single-use: executed guards call(), and every queue, set and counter keeps
 * growing for the whole run, so a second export needs a new JSONExporter. run() must only be
 * reached through call(), which creates the logger and filter that run() relies on.
 */
@SuppressWarnings("restriction")
public class JSONExporter implements IRunnableWithProgress
{
    // file name prefixes
    public static final String LIBS_CHUNK_FILE_PREFIX = "libraries";
    /**
     * Each prefix names one chunk family; fileName() appends an eight-digit index and EXT, so the
     * first model chunk is models.00000000.json. writeManifest records these same prefixes so a
     * reader of the output can find every family.
     */
    public static final String MODEL_CHUNK_FILE_PREFIX = "models";
    public static final String PROFILES_CHUNK_FILE_PREFIX = "profiles";
    public static final String DIAGRAMS_CHUNK_FILE_PREFIX = "diagrams";
    public static final String LINKS_CHUNK_FILE_PREFIX = "links";
    public static final String IDS_FILE_PREFIX = "ids";
    public static final String ICONS_FILE_PREFIX = "icons";
    // general data interchange extension
    public static final String EXT = "json";
    // well known file names
    public static final String PROJECTS_FILE = "projects.json";
    /**
     * Unlike the chunk families, the projects and working-set maps are single files written with
     * gen(). The manifest name is prefixed with the store folder's name and the file is placed
     * beside that folder rather than inside it.
     */
    public static final String WORKING_SETS_FILE = "workingsets.json";
    public static final String MANIFEST_FILE = "manifest.json";
    // chunk size is around 4Mb
    public final static long DEFAULT_CHUNK_LIMIT = 4 * 1024 * 1024;
    // UML STEREOTYPE RELATIONSHIP
    private static final String ASSOCIATIONS = "associations";
    // WEBTEAM Relationship Info
    private static final String EANNOTATION_SOURCE_FOR_PROPERTIES = "com.hcl.xtools.properties";
    // Active export mode
    enum Mode
    {
        /**
         * RECURSIVE nests contained objects inside their parent's JSON object, omits container
         * metadata and forbids chunk rollover. SERIAL writes each object as its own top-level
         * array entry, lists containments by id and queues them on exportQueue.
         */
        RECURSIVE, SERIAL
    }

    /**
     * 
     * Export result
     * 
     */
    public static class Report
    {
        // number of exported objects
        public final long nExportedObjects;
        // number of issues that happened during export.
        public final int nIssues;
        // Overall status of export operation
        public final MultiStatus status;

        /**
         * Built only by getReport(), which snapshots the counters at that moment. status is the
         * exporter's own verdict object, so statuses added after the report was taken also show up
         * in it.
         */
        Report(MultiStatus status, long exported, int issues)
        {
            this.nExportedObjects = exported;
            this.nIssues = issues;
            this.status = status;
        }
    }

    // target server URL
    String targetURL;
    // do not validate certificates
    boolean insecure = false;
    // user and password for a target URL
    String user;
    /**
     * Kept as given, without the trimming applied to user. It is sent URL-encoded in the token
     * request only during batch-mode uploads to a server that reports keycloak auth.
     */
    String password;
    // name of a target design
    String designName;

    /**
     * Access token from the keycloak password grant in uploadFile. The Uploader receives whatever
     * value the field holds, including null when no login took place.
     */
    String token;
    // log file
    String logFile;
    // clear log before writing to it
    boolean clearLog = false;
    // clear image cache
    boolean clearCache = false;
    // make zip after export is done
    boolean makeZip = true;
    // generate diagram images
    boolean generateImages = true;
    // embed images in JSON output instead writing them to individual files.
    boolean embedImages = true;
    // batch mode : no views are closed or restored and no dialogs are shown
    boolean batchMode = false;
    // local configuration to use
    String localConfiguration = null;
    // exported elements, can be projects, files, folders
    Set<IResource> resources = Collections.emptySet();
    // list of explicitly marked up elements, may be empty
    List<? extends EObject> eobjects = Collections.emptyList();
    // map of working sets
    Map<Configuration.WorkingSetRef, Set<IResource>> workingSets = new LinkedHashMap<>();
    // advanced settings
    String extraSettings;
    // filter
    String filterText;
    // image cache path
    String imageCachePath = "local";
    // chunk size in bytes.
    long chunkLimit = DEFAULT_CHUNK_LIMIT;
    // log factory
    LoggerFactory loggerFactory = new LoggerFactory()
    {
        // Default factory. setLoggerFactory can replace it, but call() reads it exactly once, with
        // the logFile and clearLog values current at that moment.
        @Override
        public ExportLogger create(String logFile, boolean clearLog) throws IOException
        {
            return new ExportLogger(logFile, clearLog);
        }
    };
    // export logger
    ExportLogger logger;
    // JSON factory
    final JsonFactory factory = new JsonFactory();
    // guards against repeated execution
    final AtomicBoolean executed = new AtomicBoolean(false);
    // log output stream
    PrintStream log = System.out;

    /**
     * Defines if an upload has to be performed to the server
     */
    boolean uploadToServer = false;

    // current chunk output stream
    ByteCountingStream currOutput;
    // file system data store
    File fsStore;
    // current JSON generator
    JsonGenerator gen;
    // current chunk number
    int chunk = 0;
    // file prefix of the current chunk type
    String chunkPrefix;

    // project to root elements mapping
    final Map<IProject, List<EObject>> project2RootMap = new LinkedHashMap<>();
    // total number of exported objects
    final AtomicLong objectCounter = new AtomicLong(0);

    // SHA1 for combined path names of exported files
    String resourcesSHA;
    // ID generator
    final IDGenerator idGenerator = new IDGenerator(this);

    // This field holds all potential diagrams to be exported.
    final Deque<Diagram> diagrams = new ArrayDeque<>();
    // Export queue
    final Deque<EObject> exportQueue = new ArrayDeque<>();

    // This set holds already exported elements
    final Set<EObject> processed = new HashSet<>();
    final Set<String> generatedDiagrams = new HashSet<>();
    // Image cache
    final ImageCache imageCache = new ImageCache(this);
    // Compiled filter
    TextUtils.Filter filter;
    // This field holds libraries
    final Deque<org.eclipse.uml2.uml.Package> libs = new ArrayDeque<>();
    // This set holds already processed libraries
    final Set<org.eclipse.uml2.uml.Package> processedLibs = new HashSet<>();
    /**
     * Library resource URIs, with fragment and query trimmed, that addLib has already examined.
     * Each pathmap .emx or .uml resource is therefore searched for its root package only once,
     * however many references point into it.
     */
    final Set<URI> pathMapResources = new HashSet<>();
    // This field holds dependent profiles
    final Deque<Profile> profiles = new ArrayDeque<>();

    // Maps stereotype applications to their base elements
    final Map<EObject, EObject> baseElements = new HashMap<>();

    // Modes stack machine
    final Deque<Mode> modes = new ArrayDeque<>();
    // Links queue
    final Deque<Link.LinkContainer> links = new ArrayDeque<>();
    /**
     * IDs already written by writeEObjectMetadata. A second object producing the same id
     * increments issueCounter and logs both URIs, but that object is still written with the
     * duplicate id.
     */
    final Set<String> duplicateIds = new HashSet<>();
    // Issue counter
    final AtomicInteger issueCounter = new AtomicInteger(0);
    /**
     * Created in call() together with the logger. If creating it throws an IOException, the export
     * stops before any loading, just as a logger failure does.
     */
    Path tempImageFile;
    // Start time
    long startTime;
    // Views data
    ViewUtils.ViewsData viewData;
    /**
     * Decorator definitions disabled during export
     */
    List<DecoratorDefinition> disabledDecoratorDefinitions = new ArrayList<>();
    // icons
    final IconsDB iconsDB = new IconsDB(this);
    // label provider
    ILabelProvider labelProvider = null;
    // project explorer viewer
    CommonViewer viewer = null;
    // Completion callback instance
    CompletionCallback completionCallback;
    // number of diagrams to export
    int diagramCount;
    // number of processed diagrams
    int diagramProcessed;
    // manifest file
    File manifestFile;
    // zip file location
    File zipFile;

    /**
     * Its only caller is triggerCallback, which runs after run() and postLoad have finished, or
     * directly from call() when setup fails. The exporter itself is passed so the callback can
     * read getReport() or getDesignURL().
     */
    public interface CompletionCallback
    {
        void done(JSONExporter exporter);
    }

    public interface LoggerFactory
    {
        // creates new logger from arguments
        ExportLogger create(String logFile, boolean clearLog) throws IOException;
    }

    /**
     * Collects every status passed to addStatus. It starts OK, and once an ERROR child is added
     * isOK() turns false, which run()'s finally block reports as EXPORT FAILED followed by each
     * child.
     */
    final MultiStatus verdict = new MultiStatus(ExporterUIPlugin.PLUGIN_ID, IStatus.OK, "", null);

    /**
     * UI-dependent setup happens here rather than in call(). It aligns the shared navigator label
     * algorithm with the properties-view preference, picks the RT navigator label provider when
     * one is registered, and looks up the Project Explorer viewer. bUseNavigatorProviders is fixed
     * here and later switches on the children output, property annotations and navigator-based
     * diagram names.
     */
    public JSONExporter()
    {
        // Instance field initializers run before this constructor body, so iso8601Format already
        // exists here even though it is declared at the end of the class. UTC matches the literal
        // 'Z' in its pattern.
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        NavigatorLabelAlgorithm alg = PropertiesViewPreferenceGetter.getInstance().getNavigatorLabelAlgorithm();
        // The label algorithm is static state of UMLNavigatorLabelProvider. Aligning it with the
        // user's preference makes both _displayName and diagram names follow the label style set
        // in the properties view.
        if (UMLNavigatorLabelProvider.getLabelAlgorithm() != alg)
        {
            UMLNavigatorLabelProvider.setLabelAlgorithm(alg);
        }
        labelProvider = getRTLabelProvider();
        // True only when an RT label provider was found. When none is found, the plain
        // UMLNavigatorLabelProvider below still supplies labels, but every navigator-based feature
        // stays off.
        bUseNavigatorProviders = labelProvider != null;
        if (labelProvider == null)
        {
            labelProvider = new UMLNavigatorLabelProvider();
        }
        // The viewer lookup may open the Project Explorer, which is a workbench UI operation, so
        // the assignment goes through SyncUtils.syncExec.
        SyncUtils.syncExec(() -> viewer = getViewer());
    }

    /**
     * Returns the Project Explorer's CommonViewer and opens the view first if it is not open. The
     * result is null when there is no workbench page, when the view cannot be created, or when it
     * is not a CommonNavigator; a null viewer makes writeChildren write no children.
     */
    private CommonViewer getViewer()
    {
        // The single-element array lets the lambda hand the page back, because locals captured by
        // a lambda must be effectively final.
        IWorkbenchPage[] pages = new IWorkbenchPage[1];
        SyncUtils.syncExec(() ->
        {
            pages[0] = ViewUtils.getWorkbenchPage();
        });
        IWorkbenchPage page = pages[0];
        if (page == null)
        {
            return null;
        }
        IViewPart projectExplorer = page.findView("org.eclipse.ui.navigator.ProjectExplorer");
        if (projectExplorer == null)
        {
            // A PartInitException leaves projectExplorer null, so the method ends at the final
            // return null.
            try
            {
                projectExplorer = page.showView("org.eclipse.ui.navigator.ProjectExplorer");
            }
            catch (PartInitException e)
            {
            }
        }
        if (projectExplorer instanceof CommonNavigator)
        {
            CommonNavigator navigator = (CommonNavigator)projectExplorer;
            return navigator.getCommonViewer();
        }
        return null;
    }

    /**
     * Scans the navigatorContent extensions for a labelProvider class name ending in
     * UMLRTNavigatorLabelProvider and returns the first instance that is an ILabelProvider. A
     * CoreException during creation skips that extension and the scan continues; null means no
     * such provider exists.
     */
    private ILabelProvider getRTLabelProvider()
    {
        IConfigurationElement[] navigatorExtensions =
                Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.navigator.navigatorContent");
        for (IConfigurationElement ext : navigatorExtensions)
        {
            String labelProviderName = ext.getAttribute("labelProvider");
            if (labelProviderName != null
                    && labelProviderName.endsWith("UMLRTNavigatorLabelProvider"))
            {
                try
                {
                    Object rtProvider = ext.createExecutableExtension("labelProvider");
                    if (rtProvider instanceof ILabelProvider)
                        return (ILabelProvider)rtProvider;
                }
                catch (CoreException e)
                {
                }
            }
        }
        return null;
    }

    /**
     * Set target URL
     */
    public JSONExporter setTargetURL(String url)
    {
        // Trimmed because getFSStore and uploadFile later parse it with URI.createURI. A null URL
        // stays null.
        this.targetURL = url != null ? url.trim() : null;
        return this;
    }

    /**
     * Should certificate validation be skipped
     */
    public JSONExporter setInsecure(boolean value)
    {
        this.insecure = value;
        return this;
    }

    /**
     * Set user and password
     */
    public JSONExporter setUser(String user, String password)
    {
        this.user = user != null ? user.trim() : null;
        this.password = password;
        return this;
    }

    /**
     * Set a design name.
     */
    public JSONExporter setDesignName(String name)
    {
        // Null falls back to "Design". A name of only blanks trims to the empty string, which is
        // then written as is into the manifest and encoded into the design URLs.
        this.designName = name != null ? name.trim() : "Design";
        return this;
    }

    /**
     * @return the design name
     */
    public String getDesignName()
    {
        return designName;
    }

    /**
     * Set resources to export.
     */
    public JSONExporter setResources(Collection<? extends IResource> res)
    {
        // LinkedHashSet keeps the caller's order and drops duplicates. The SHA over the paths
        // names the store folder in getFSStore, so exporting the same resource set again wipes and
        // reuses the same folder; resourcesSHA stays null until this setter is called.
        this.resources = new LinkedHashSet<>(res);
        this.resourcesSHA = HashUtils.sha1FromPaths(this.resources);
        return this;
    }

    /**
     * Set log file name.
     */
    public JSONExporter setLogFile(String file)
    {
        this.logFile = file != null ? file.trim() : file;
        return this;
    }

    /**
     * Should clear cache?
     */
    public JSONExporter setClearCache(boolean value)
    {
        this.clearCache = value;
        return this;
    }

    /**
     * Should clear log before writing to it?
     */
    public JSONExporter setClearLog(boolean value)
    {
        this.clearLog = value;
        return this;
    }

    /**
     * Make a zip file after export is done?
     */
    public JSONExporter setMakeZip(boolean value)
    {
        this.makeZip = value;
        return this;
    }

    /**
     * Set extra settings
     */
    public JSONExporter setExtraSettings(String settings)
    {
        this.extraSettings = settings != null ? settings.trim() : settings;
        return this;
    }

    /**
     * Set export filter
     */
    public JSONExporter setFilter(String filter)
    {
        this.filterText = filter != null ? filter.trim() : filter;
        return this;
    }

    /**
     * Set generateImages
     */
    public JSONExporter setGenerateImages(boolean value)
    {
        this.generateImages = value;
        return this;
    }

    /**
     * Set explicit list of eobjects to export.
     */
    public JSONExporter setEObjects(Collection<? extends EObject> coll)
    {
        // Copied into a new list, so later changes to the caller's collection do not affect the
        // export. Null means there are no explicit roots.
        this.eobjects = coll != null ? new ArrayList<>(coll) : Collections.emptyList();
        return this;
    }

    /**
     * Set image cache to use.
     */
    public JSONExporter setImageCache(String file)
    {
        // Null and blank input both end as "local"; for example, "  " trims to "", which fails the
        // length test and falls back.
        file = file != null ? file.trim() : "local";
        this.imageCachePath = file != null && file.length() > 0 ? file : "local";
        return this;
    }

    /**
     * Should images be embedded in JSON output?
     */
    public JSONExporter setEmbedImages(boolean value)
    {
        this.embedImages = value;
        return this;
    }

    /**
     * Set chunk limit.
     */
    public JSONExporter setChunkLimit(long limit)
    {
        // Zero or negative limits keep the previous value, so setChunkLimit(0) on a fresh instance
        // leaves the 4 MiB default.
        this.chunkLimit = limit > 0 ? limit : this.chunkLimit;
        return this;
    }

    /**
     * Set working sets for the export.
     */
    public JSONExporter setWorkingSets(Map<Configuration.WorkingSetRef, Set<IResource>> sets)
    {
        // Null becomes an immutable empty map, which writeWorkingSets treats as "no working sets",
        // so no working-set file is written.
        this.workingSets = sets != null ? sets : Collections.emptyMap();
        return this;
    }

    /**
     * Set ID Gen mode.
     */
    public JSONExporter setIDMode(String mode)
    {
        // Delegates to the ID generator. The mode must be set before call(), because the ids are
        // produced during the run and the mode is logged at its start.
        idGenerator.setMode(mode);
        return this;
    }

    /**
     * Get ID Gen mode.
     */
    public String getIDMode()
    {
        return idGenerator.mode.name();
    }

    /**
     * Set a new log factory.
     */
    public JSONExporter setLoggerFactory(LoggerFactory newFactory)
    {
        // The factory is used only once, inside call(), so replacing it afterwards has no effect
        // on this instance.
        this.loggerFactory = newFactory;
        return this;
    }

    /**
     * Set new completion callback. Callback will be invoked <b>asynchronously</b> at the very end of execution.
     */
    public JSONExporter setCompletionCallback(CompletionCallback callback)
    {
        // The callback runs on the thread that finishes the export work: the UI thread after an
        // asynchronous run, or the calling thread when setup fails inside call().
        this.completionCallback = callback;
        return this;
    }

    /**
     * Set the batch mode
     */
    public JSONExporter setBatchMode(boolean batch)
    {
        this.batchMode = batch;
        return this;
    }

    /**
     * Null is ignored instead of clearing an earlier name. A non-null name is written into the
     * manifest and appended to the design URL.
     */
    public JSONExporter setLocalConfiguration(String name)
    {
        if (name != null)
        {
            this.localConfiguration = name;
        }
        return this;
    }

    /**
     * Asynchronously run export.
     */
    public void call()
    {
        // compareAndSet makes call() single-use even across threads, and a second call throws
        // below. Setup runs on the calling thread, while loading, exporting and restoring run
        // later on the UI thread through asyncExec, so call() returns before any file is written.
        if (executed.compareAndSet(false, true))
        {
            try
            {
                startTime = System.currentTimeMillis();
                // Apply advanced settings
                new AdvancedSettings(this, extraSettings).apply();
                // Apply filter
                filter = TextUtils.createFilter(this.filterText);
                // Create logger
                logger = loggerFactory.create(logFile, clearLog);
                // From here on, log() writes to the logger's stream instead of System.out.
                log = logger.getOutStream();
                // The temporary image file is created before any work starts, so a failure here
                // aborts the export as cleanly as a logger failure does.
                tempImageFile = Files.createTempFile("img", ".svg");
            }
            catch (IOException e1)
            {
                // Without its log or temporary image file the export cannot run; it ends here
                // with the failure in its report.
                addStatus(IStatus.ERROR, e1.getLocalizedMessage(), e1);
                ExporterUIPlugin.log(e1);
                // The callback still fires, so a waiting caller's done() runs and can read the
                // ERROR status through getReport().
                triggerCallback();
                return;
            }
            // Print out ID mode
            log("ID Generation mode: %s", idGenerator.mode.name());
            // Only IFile members are preloaded. Projects and folders in resources are not opened
            // here, and load() later accepts only .emx files.
            log("Loading models....");
            // Resolve workspace resources
            List<IFile> tmp = new ArrayList<>();
            resources.forEach((res) ->
            {
                if (res instanceof IFile)
                    tmp.add((IFile)res);
            });
            // Create progress dialog and start process.
            SyncUtils.asyncExec(() ->
            {
                // Any exception from preloading or from the export run goes only to the plugin
                // log. The finally block still restores preferences, views and decorators, closes
                // the logger and fires the callback.
                try
                {
                    IWorkbench workbench = PlatformUI.getWorkbench();
                    IProgressService service = workbench.getProgressService();
                    // preLoad must run before the models load, so that the forced resolution and
                    // broken-reference preferences are in effect while the resources open.
                    preLoad();
                    // Preload resources
                    service.busyCursorWhile(new IRunnableWithProgress()
                    {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                        {
                            // Opens every selected file up front with a busy cursor, so the later
                            // per-resource load() calls in run() find their models already loaded.
                            ModelLoader.loadUMLModels(tmp, monitor);
                        }
                    });
                    // The exporter itself is the second runnable, so run(IProgressMonitor) gets
                    // the progress service's monitor, and a cancel there is seen by checkCanceled.
                    service.busyCursorWhile(JSONExporter.this);
                }
                catch (Exception e)
                {
                    ExporterUIPlugin.log(e);
                }
                finally
                {
                    try
                    {
                        // postLoad and logger.close share one guard, so a Throwable from either is
                        // logged and the callback below still runs.
                        postLoad();
                        logger.close();
                    }
                    catch (Throwable e)
                    {
                        ExporterUIPlugin.log(e);
                    }
                    // Trigger the callback
                    triggerCallback();
                }
            });
        }
        else
        {
            throw new IllegalStateException("call() can be called only once for this instance");
        }
    }

    void triggerCallback()
    {
        // A missing callback is allowed; the export then ends silently apart from the log and the
        // report.
        if (this.completionCallback != null)
        {
            completionCallback.done(this);
        }
    }

    // disable all the decorators
    void preLoad()
    {
        // Saves the modeler's resolution method and broken-reference warning, taking the stored
        // value if one exists and otherwise the default. It then forces MARK resolution, turns the
        // warning dialog off and sets sequence diagram stereotype migration to "always". postLoad
        // writes the saved values back, so the two must always run as a pair.
        IPreferenceStore prefs = ModelerPlugin.getInstance().getPreferenceStore();
        // Get current values.
        if (prefs.contains(RESOURCE_RESOLUTION_METHOD))
        {
            repairFlag = prefs.getInt(RESOURCE_RESOLUTION_METHOD);
        }
        else
        {
            repairFlag = prefs.getDefaultInt(RESOURCE_RESOLUTION_METHOD);
        }
        if (prefs.contains(WARN_FOR_BROKEN_REFERENCES))
        {
            showBRWarnDialog = prefs.getBoolean(WARN_FOR_BROKEN_REFERENCES);
        }
        else
        {
            showBRWarnDialog = prefs.getDefaultBoolean(WARN_FOR_BROKEN_REFERENCES);
        }
        // Set forced values
        prefs.setValue(RESOURCE_RESOLUTION_METHOD, ResolutionSettings.ResolutionType.MARK.ordinal());
        prefs.setValue(WARN_FOR_BROKEN_REFERENCES, false);
        // From this line on, prefs refers to the sequence diagram plugin's store, not the
        // modeler's.
        prefs = SequenceDiagramPlugin.getInstance().getPreferenceStore();
        seqDiagMigrate = prefs.getString(SEQDIAG_STEREOTYPE_MIGRATE);
        prefs.setValue(SEQDIAG_STEREOTYPE_MIGRATE, "always");
        // In batch mode the log editor, the open views and the decorators are left untouched, and
        // postLoad mirrors this.
        if (!batchMode)
        {
            // Close log editor and wait
            logger.closeLogEditor();
            // Close all open views.
            viewData = ViewUtils.saveStateAndCloseViews(true, true,!bUseNavigatorProviders);
            // Disable Project explorer decorators
            removeDecoratorManagerDefinitions();
        }
    }

    // enable all the decorators
    void postLoad()
    {
        // Restores preLoad's changes: the three saved preference values first, then, outside batch
        // mode, the views and the decorators.
        IPreferenceStore prefs = ModelerPlugin.getInstance().getPreferenceStore();
        // set back preference values previously set
        prefs.setValue(RESOURCE_RESOLUTION_METHOD, repairFlag);
        prefs.setValue(WARN_FOR_BROKEN_REFERENCES, showBRWarnDialog);
        SequenceDiagramPlugin.getInstance().getPreferenceStore().setValue(SEQDIAG_STEREOTYPE_MIGRATE, seqDiagMigrate);
        if (!batchMode)
        {
            // Open all previously open views.
            ViewUtils.restoreViews(viewData);
            // Enable Project explorer decorators
            addDecoratorDefinitions();
        }
        // Shown only outside batch mode and only when at least one issue was counted, such as a
        // duplicate id.
        if (issueCounter.get() > 0 && !batchMode)
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Detected issues during export",
                    String.format("At least one problem occurred when exporting this model. " +
                            "Please see the log file for more information."));
    }

    // Disable all decorators for project explorer view
    void removeDecoratorManagerDefinitions()
    {
        // Records only the decorators that were enabled and then disables all of them.
        // addDecoratorDefinitions later re-enables just the recorded ones, so decorators the user
        // had already turned off stay off.
        DecoratorManager manager = WorkbenchPlugin.getDefault().getDecoratorManager();
        if (manager == null)
            return;
        manager.clearCaches();
        DecoratorDefinition[] definitions = manager.getAllDecoratorDefinitions();
        for (int i = 0; i < definitions.length; i++)
        {
            if (definitions[i].isEnabled())
                disabledDecoratorDefinitions.add(definitions[i]);
            definitions[i].setEnabled(false);
        }
        manager.clearCaches();
        manager.updateForEnablementChange();
    }

    // Enable all decorators for project explorer view
    void addDecoratorDefinitions()
    {
        // Re-enables only the definitions recorded by removeDecoratorManagerDefinitions and then
        // refreshes the manager, as the disabling step did.
        DecoratorManager manager = WorkbenchPlugin.getDefault().getDecoratorManager();
        if (manager == null)
            return;
        manager.clearCaches();
        DecoratorDefinition[] definitions = manager.getAllDecoratorDefinitions();
        for (int i = 0; i < definitions.length; i++)
        {
            if (disabledDecoratorDefinitions.contains(definitions[i]))
                definitions[i].setEnabled(true);
        }
        manager.clearCaches();
        manager.updateForEnablementChange();
        // Clearing the list makes a second restore re-enable nothing.
        disabledDecoratorDefinitions.clear();
    }

    /**
     * Main export method that is created as external runner
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        // Chunk order matters here. Each nextChunk closes the previous family's array, and mgen
        // opens the next file lazily on its first write, so a family with no entries leaves no
        // file. Libraries and profiles are only known once the models have been walked, and links
        // and diagrams only once everything else has been, which fixes this sequence.
        try
        {
            monitor.beginTask("Preparing export data", IProgressMonitor.UNKNOWN);
            // Clear caches
            clearCaches(monitor);
            // Design name
            log("Design name : %s", designName);
            // Target directory
            log("Exporting data to : %s", targetURL);
            // Configure storage
            fsStore = getFSStore(monitor);
            // Check storage
            if (fsStore == null)
            {
                // Without a store there is nowhere to write. The monitor is marked canceled, so
                // the finally block reports a cancel instead of a result.
                log("Cannot create temporary folder for exported data.");
                monitor.setCanceled(true);
                return;
            }
            // log storage area
            log("Temporary store: %s", fsStore);
            // Start model chunks
            log("Writing models...");
            nextChunk(MODEL_CHUNK_FILE_PREFIX);
            // log usage of RT Label provider
            log("Project Explorer children computation: " + (bUseNavigatorProviders ? "ON" : "OFF"));
            // eobjects
            for (EObject root : eobjects)
            {
                // Queue diagrams for export
                if (root instanceof Diagram)
                {
                    // Explicit Diagram roots are not walked. They join the diagram queue and are
                    // written in the diagrams chunk like diagrams found on model elements.
                    diagrams.add((Diagram)root);
                    continue;
                }
                log("Exporting explicit root %s", EcoreUtil.getURI(root));
                try
                {
                    // Each root is walked inside a write action of the editing domain. An
                    // abandoned action is printed to the log, and the loop moves on to the next
                    // root.
                    MEditingDomain.INSTANCE.runAsWrite(new MRunnable()
                    {
                        public Object run()
                        {
                            export(root, monitor);
                            return null;
                        }
                    });
                }
                catch (MSLActionAbandonedException e)
                {
                    e.printStackTrace(log);
                }
                log("Done explicit root.");
            }
            // resources
            for (IResource res : resources)
            {
                // Check filter
                if (!shouldExport(res))
                {
                    log("Skipping resource %s because of filter", res.getFullPath());
                    continue;
                }
                log("Processing %s", res.getFullPath());
                // load returns null for files that are not .emx and for files that fail to open,
                // so such resources are skipped without a root mapping.
                final Element element = load(monitor, res);
                monitor.worked(1);
                if (element == null)
                    continue;
                // Only successfully loaded roots are mapped, grouped per project in the order they
                // were first seen. writeRootMapping and writeWorkingSets both read this map.
                project2RootMap.computeIfAbsent(res.getProject(), k -> new ArrayList<>()).add(element);
                // export resource content on the edit queue
                try
                {
                    MEditingDomain.INSTANCE.runAsWrite(new MRunnable()
                    {
                        public Object run()
                        {
                            export(element, monitor);
                            return null;
                        }
                    });
                }
                catch (MSLActionAbandonedException e)
                {
                    e.printStackTrace(log);
                }
                log("Done resource %s", res.getFullPath());
            }
            // Done models
            log("Done models.");
            // export libs
            log("Writing libraries...");
            // Start Libs chunk
            nextChunk(LIBS_CHUNK_FILE_PREFIX);
            // Drains the libraries queued by collectLibs and addLib while the models were walked,
            // writing them into the libraries chunk.
            writeLibs(monitor);
            log("Done libraries.");
            // export profiles
            log("Writing profiles.");
            // Start profiles chunk
            nextChunk(PROFILES_CHUNK_FILE_PREFIX);
            writeProfiles(monitor);
            log("Done profiles.");
            // Write resources to project mapping
            writeRootMapping(monitor);
            writeWorkingSets(monitor);
            // Start mapping chunk
            nextChunk(IDS_FILE_PREFIX);
            // IDs
            writeIDMapping(monitor);
            // The manifest is written beside the store folder while the ID chunk is still open,
            // and it is closed by its own try block.
            writeManifest(monitor);
            // Start links chunk
            nextChunk(LINKS_CHUNK_FILE_PREFIX);
            // links
            log("Writing links...");
            // Links are written after every model, library and profile walk, because each walk can
            // add more link containers.
            writeLinks(monitor);
            // Start diagrams chunk
            nextChunk(DIAGRAMS_CHUNK_FILE_PREFIX);
            log("Writing diagrams...");
            // The count is taken before the diagram queue drains and feeds the "[n / count]"
            // progress text in writeImage.
            diagramCount = diagrams.size();
            diagramProcessed = 0;
            writeDiagrams(monitor);
            log("Done diagrams.");
            // Icons come last, because every written object and diagram may have registered an
            // icon through writeIconRef.
            nextChunk(ICONS_FILE_PREFIX);
            // Write icons
            writeIcons(monitor);
            // Close last generator
            closeGenerator();
            // Make a zip for all files
            makeZip(monitor);
            // Upload needs zipFile, so makeZip must run first. With zipping turned off, or when it
            // failed, uploadFile returns at once.
            uploadFile(monitor);
        }
        catch (Exception e)
        {
            // Record failure to the log
            addStatus(IStatus.ERROR, e.getLocalizedMessage(), e);
            // InterruptedException and InvocationTargetException are rethrown as they are.
            // Anything else, including the OperationCanceledException from checkCanceled, is first
            // recorded as an ERROR in the verdict and then wrapped.
            if (e instanceof InterruptedException)
                throw (InterruptedException)e;
            if (e instanceof InvocationTargetException)
                throw (InvocationTargetException)e;
            else
                throw new InvocationTargetException(e);
        }
        finally
        {
            // On success closeGenerator has already finished the last chunk. On failure
            // closeStreams closes the open chunk without writing its closing bracket.
            closeStreams();
            log("Number of issues during export: %d", this.issueCounter.get());
            // A canceled monitor, whether from the user, a failed upload check or a write error in
            // writeEObject, logs only the elapsed time. Otherwise the verdict decides between the
            // failed and completed messages.
            if (!monitor.isCanceled())
            {
                log("Number of exported objects : %s", String.valueOf(objectCounter.get()));
                log("Number of exported diagrams : %d", this.diagramCount);
                if (!verdict.isOK())
                {
                    log("EXPORT FAILED. See errors below for details. ELAPSED TIME %s",
                            timeToString(System.currentTimeMillis() - startTime));
                    for (IStatus status : this.verdict.getChildren())
                    {
                        log(status.toString());
                        if (status.getException() != null)
                        {
                            status.getException().printStackTrace(log);
                        }
                    }
                }
                else
                    log("EXPORT COMPLETED. ELAPSED TIME %s", timeToString(System.currentTimeMillis() - startTime));
            }
            else
            {
                log("Export has been canceled. Elapsed time %s", timeToString(System.currentTimeMillis() - startTime));
            }
            monitor.done();
        }
    }

    /**
     * Each icon becomes one entry in the icons chunk holding its reference as _id and its bytes,
     * which Jackson writes as base64. An IOException skips that icon and the loop continues.
     */
    protected void writeIcons(IProgressMonitor monitor)
    {
        monitor.subTask("Writing icons");
        log("Writing icons...");
        for (IconsDB.Data data : iconsDB.getIcons())
        {
            try
            {
                // mgen is called once per entry, so the chunk can roll over between icons once the
                // size limit is passed.
                JsonGenerator mapgen = mgen(fsStore);
                checkCanceled(monitor);
                mapgen.writeStartObject();
                mapgen.writeStringField("_id", data.ref);
                mapgen.writeBinaryField("icon", data.data);
                mapgen.writeEndObject();
            }
            catch (IOException e)
            {
                e.printStackTrace(log);
            }
        }
        log("Done icons.");
    }

    /**
     * Drains the links queue filled by export(). Each non-empty container becomes one entry keyed
     * by its owner's id, and each link lists URL, label, type and any extra properties as string
     * fields. An exception is printed to the log and the loop moves on to the next container.
     */
    protected void writeLinks(IProgressMonitor monitor)
    {
        while (!links.isEmpty())
        {
            checkCanceled(monitor);
            Link.LinkContainer linkContainer = links.poll();
            // export() queues only non-empty containers, so this check only matters for containers
            // queued by other means.
            if (linkContainer.isEmpty)
            {
                continue;
            }
            try
            {
                JsonGenerator linkGen = mgen(fsStore);
                linkGen.writeStartObject();
                linkGen.writeStringField("_id", id(linkContainer.owner));
                linkGen.writeArrayFieldStart("links");
                for (Link link : linkContainer.links)
                {
                    linkGen.writeStartObject();
                    linkGen.writeStringField("URL", link.URL);
                    linkGen.writeStringField("label", link.displayName);
                    linkGen.writeStringField("type", link.type);
                    for (Map.Entry<String, String> entry : link.getProperties().entrySet())
                    {
                        linkGen.writeStringField(entry.getKey(), entry.getValue());
                    }
                    linkGen.writeEndObject();
                }
                linkGen.writeEndArray();
                linkGen.writeEndObject();
            }
            catch (Exception e)
            {
                e.printStackTrace(log);
            }
        }
    }

    /**
     * zip file upload to server
     */
    protected void uploadFile(IProgressMonitor monitor)
    {
        // The target scheme decides what happens. A file URI or the file scheme means the zip is
        // already in place; http or https starts the upload; any other scheme throws
        // IllegalArgumentException, which run() records as an error.
        if (this.zipFile == null)
        {
            return;
        }
        URI uri = URI.createURI(this.targetURL);
        if (uri.isFile() || uri.scheme().equals("file"))
        {
            // Write to filesystem. Nothing to do.
            return;
        }
        if (uri.scheme().equals("http") || uri.scheme().equals("https"))
        {
            // The version and keycloak checks run only in batch mode. Outside batch mode the
            // upload goes ahead with whatever token the field holds.
            if (batchMode)
            {
                VersionChecker checker = new VersionChecker().setURL(this.targetURL, this.insecure).fetch(new NullProgressMonitor());
                String thisVersion = String.valueOf(ExporterVersion.getNum());
                // The server's internal version must equal ExporterVersion.getNum() exactly, as a
                // string. An empty server version selects the second, generic message.
                if (!thisVersion.equals(checker.getInternalVersion()))
                {
                    String msg;
                    if (checker.getInternalVersion().length() == 0)
                        msg = DRExporterMessages.wzIncompatibleVersions2;
                    else
                        msg = NLS.bind(DRExporterMessages.wzIncompatibleVersions, checker.getInternalVersion(),
                                thisVersion);
                    addStatus(new Status(IStatus.ERROR, ExporterUIPlugin.PLUGIN_ID, msg));
                    log(msg);
                    // Do not upload to server because Exporter versions don't match
                    log("Canceling upload to server");
                    monitor.setCanceled(true);
                    return;
                }
                else
                {
                    // get auth server properties; if keycloak is enabled, log in to keycloak
                    // with the password grant and use the returned access token for the upload
                    try
                    {
                        // The server's auth description decides whether a login is needed; any
                        // auth_enabled value other than "keycloak" skips straight to the upload.
                        JSONObject authResponse = KeycloakDesktop.getAuth(this.targetURL, this.insecure);
                        String authEnabled = (String)authResponse.get("auth_enabled");
                        if ("keycloak".equals(authEnabled))
                        {
                            Map properties = (Map)authResponse.get("properties");
                            String authServerUrl = (String)properties.get("auth-server-url");
                            URI authServerUri = URI.createURI(authServerUrl);
                            // A keycloak server cannot be used without both credentials, so the
                            // export is canceled before any request is sent.
                            if (this.user == null || this.password == null)
                            {
                                log(DRExporterMessages.missingCred);
                                monitor.setCanceled(true);
                                return;
                            }
                            // Form body for the OpenID Connect password grant. User and password
                            // are URL-encoded, so characters such as & or = in them cannot break
                            // the form fields.
                            StringEntity entity = new StringEntity("client_id=" + KeycloakDesktop.DRONE_CLIENT + "&username="
                                    + URLEncoder.encode(this.user, "UTF-8")
                                    + "&password=" + URLEncoder.encode(this.password, "UTF-8")
                                    + "&grant_type=password");
                            entity.setContentType("application/x-www-form-urlencoded");
                            // A missing auth-server port defaults to 443 whatever the scheme. For
                            // example, an auth URL whose host has no port connects on 443, and one
                            // with :8443 connects on 8443.
                            DRHttpClientContext httpClientContext = new DRHttpClientContext(authServerUri.host(),
                                    authServerUri.port() == null || authServerUri.port().length() == 0 ? 443
                                            : Integer.parseInt(authServerUri.port()), this.insecure);
                            String url = authServerUrl + "/realms/drone/protocol/openid-connect/token";
                            HttpResponse response = httpClientContext.post(url, entity);
                            if (response == null)
                            {
                                log(DRExporterMessages.authServerNotAccessibleError);
                                monitor.setCanceled(true);
                                return;
                            }
                            String jsonString = EntityUtils.toString(response.getEntity());
                            JSONParser parser = new JSONParser();
                            JSONObject jsonResponse = (JSONObject)parser.parse(jsonString);
                            if (jsonResponse.get("error") != null)
                            {
                                log("Invalid user credentials");
                                monitor.setCanceled(true);
                                return;
                            }
                            // The token is kept in the field so that both the design-access check
                            // below and the Uploader can use it.
                            this.token = jsonResponse.get("access_token").toString();
                            // The write-access check runs after login, so a user who can log in
                            // but not write to this design is stopped before the zip is sent.
                            if (!this.hasAccessDesign(this.targetURL, this.token, this.designName))
                            {
                                log(NLS.bind(DRExporterMessages.noDesignAccess, this.designName));
                                monitor.setCanceled(true);
                                return;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        log(DRExporterMessages.authServerNotAccessibleError);
                        e.printStackTrace(log);
                        monitor.setCanceled(true);
                        return;
                    }
                }
            }
            // Upload to HTTP(S) server
            int port = 443;
            String url;
            // set default port if no port is included in targetURL
            if (uri.port() == null || uri.port().length() == 0)
            {
                url = String.format("%s://%s%s", uri.scheme(), uri.host(), "/dr/api/import/upload");
            }
            else
            {
                port = Integer.parseInt(uri.port());
                url = String.format("%s://%s:%s%s", uri.scheme(), uri.host(), port, "/dr/api/import/upload");
            }
            DRHttpClientContext httpClientContext = new DRHttpClientContext(uri.host(), port, this.insecure);
            // The manifest and the zip travel separately, because writeManifest puts the manifest
            // beside the store folder rather than inside it.
            Uploader uploader = new Uploader(this, this.manifestFile, this.zipFile.toPath(), url, httpClientContext, this.token);
            uploader.upload(new SubProgressMonitor(monitor, -1));
            return;
        }
        // Reached only for schemes other than file, http and https; run() turns the exception into
        // an ERROR status.
        throw new IllegalArgumentException();
    }

    /**
     * Checks if the user has write access to the design. Returns false if the request fails.
     */
    boolean hasAccessDesign(String serverURL, String accessToken, String designName) throws UnsupportedEncodingException
    {
        URI serverUri = URI.createURI(serverURL);
        // Without a port in the server URL the scheme's default is used, as for the upload.
        boolean noPort = serverUri.port() == null || serverUri.port().length() == 0;
        // For a design named "My Design", encode() yields "My%20Design", so the path becomes
        // /dr/api/designs/My%20Design/canwrite.
        String url = String.format("%s://%s%s%s%s%s", serverUri.scheme(), serverUri.host(), noPort ? "" : ":" + serverUri.port(),
                "/dr/api/designs/", encode(designName), "/canwrite");
        DRHttpClientContext httpClientContext = new DRHttpClientContext(serverUri.host(), noPort ? 443 : Integer.parseInt(serverUri.port()),
                this.insecure);
        try
        {
            httpClientContext.get(url, accessToken);
            return true;
        }
        catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e)
        {
            e.printStackTrace(log);
            return false;
        }
    }

    protected void clearCaches(IProgressMonitor monitor)
    {
        // Cache cleaning is optional and is skipped when the export was already canceled.
        if (!monitor.isCanceled() && this.clearCache)
        {
            monitor.subTask("Cleaning caches...");
            log("Cleaning caches...");
            imageCache.clean(monitor);
            log("Done cache cleanup.");
        }
    }

    protected void writeManifest(IProgressMonitor monitor) throws InvocationTargetException
    {
        monitor.subTask("Writing manifest");
        log("Writing manifest...");
        // The manifest sits beside the store folder and is named after it, for example
        // <sha>manifest.json next to <sha>/. It is therefore not part of the zip made from that
        // folder and is handed to the Uploader on its own.
        this.manifestFile = new File(fsStore.getParentFile(), fsStore.getName() + MANIFEST_FILE);
        // try-with-resources closes the generator, and because gen() enables AUTO_CLOSE_TARGET
        // this also closes the file stream.
        try (JsonGenerator mapgen = gen(fsStore.getParentFile(), fsStore.getName() + MANIFEST_FILE))
        {
            mapgen.writeStartObject();
            mapgen.writeStringField("design", designName);
            // The timestamp is the current time formatted in UTC by getISO8601StringForDate.
            mapgen.writeStringField("time", getISO8601StringForDate(System.currentTimeMillis()));
            if (localConfiguration != null)
            {
                mapgen.writeObjectFieldStart("localConfiguration");
                mapgen.writeStringField("name", localConfiguration);
                mapgen.writeEndObject();
            }
            mapgen.writeNumberField("exporterVersion", ExporterVersion.getNum());
            mapgen.writeFieldName("content");
            mapgen.writeStartObject();
            mapgen.writeStringField("extension", EXT);
            mapgen.writeStringField("modelPrefix", MODEL_CHUNK_FILE_PREFIX);
            mapgen.writeStringField("profilePrefix", PROFILES_CHUNK_FILE_PREFIX);
            mapgen.writeStringField("libPrefix", LIBS_CHUNK_FILE_PREFIX);
            mapgen.writeStringField("idPrefix", IDS_FILE_PREFIX);
            mapgen.writeStringField("projectMap", PROJECTS_FILE);
            mapgen.writeStringField("workingSets", WORKING_SETS_FILE);
            mapgen.writeStringField("diagramPrefix", DIAGRAMS_CHUNK_FILE_PREFIX);
            mapgen.writeStringField("imageFormat", "svg");
            mapgen.writeStringField("linksPrefix", LINKS_CHUNK_FILE_PREFIX);
            mapgen.writeStringField("iconsPrefix", ICONS_FILE_PREFIX);
            // The two keys are mutually exclusive: embedImages true means the images sit inside
            // the diagram entries, otherwise image files are referenced relative to an images
            // folder.
            if (embedImages)
                mapgen.writeBooleanField("embedImages", true);
            else
                mapgen.writeStringField("imageFolder", "images");
            mapgen.writeEndObject();
            mapgen.writeEndObject();
        }
        catch (Exception e)
        {
            throw new InvocationTargetException(e);
        }
        log("Done manifest");
    }

    protected void writeDiagrams(IProgressMonitor monitor)
    {
        // The queue is filled by explicit Diagram roots and by writeDiagrams(EObject…).
        // diagramProcessed is incremented before each write so the progress text starts at 1, and
        // a cancel stops the loop through its condition.
        while (!diagrams.isEmpty() && !monitor.isCanceled())
        {
            diagramProcessed++;
            Diagram diagram = diagrams.poll();
            writeDiagram(diagram, monitor);
        }
    }

    /**
     * Resets the index to 0 for the new prefix and finishes any open chunk with its closing
     * bracket, so the next mgen call opens <prefix>.00000000.json. Errors become
     * IllegalStateException, which run() records and wraps.
     */
    protected void nextChunk(String prefix)
    {
        try
        {
            chunkPrefix = prefix;
            chunk = 0;
            if (gen != null)
            {
                gen.writeEndArray();
                gen.flush();
                gen.close();
                currOutput.close();
                currOutput = null;
                gen = null;
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each library package is walked by export() into the libraries chunk. Those walks can queue
     * further libraries through collectLibs and addLib, and the loop keeps draining until none are
     * left; packages already written as part of a model are skipped.
     */
    protected void writeLibs(IProgressMonitor monitor)
    {
        checkCanceled(monitor);
        while (!libs.isEmpty())
        {
            org.eclipse.uml2.uml.Package curr = libs.poll();
            if (processed.contains(curr))
                continue;
            export(curr, monitor);
        }
    }

    /**
     * Profiles come from collectProfiles on every exported root, so duplicates are common, and
     * processed filters them out. Unresolved proxy profiles are skipped because they have no
     * content to walk.
     */
    protected void writeProfiles(IProgressMonitor monitor)
    {
        checkCanceled(monitor);
        while (!profiles.isEmpty())
        {
            Profile curr = profiles.poll();
            if (curr.eIsProxy() || processed.contains(curr))
                continue;
            export(curr, monitor);
        }
    }

    /**
     * One entry per URI known to the ID generator, holding the id, the URI and, when the generator
     * has one, the common name. A failed entry is printed to the log and the loop continues.
     */
    protected void writeIDMapping(IProgressMonitor monitor) throws InvocationTargetException
    {
        monitor.subTask("Writing ID mapping");
        log("Writing ID mapping...");
        for (Map.Entry<String, String> entry : idGenerator.getURIMap().entrySet())
        {
            try
            {
                JsonGenerator mapgen = mgen(fsStore);
                checkCanceled(monitor);
                mapgen.writeStartObject();

                String id = entry.getValue();

                // write id
                mapgen.writeStringField("_id", id);

                // write uri (mapped to id)
                mapgen.writeStringField("uri", entry.getKey());

                // write common name of object
                String name = idGenerator.getName(id);
                if (name != null) mapgen.writeStringField("name", name);

                mapgen.writeEndObject();
            }
            catch (IOException e)
            {
                e.printStackTrace(log);
            }
        }
        log("Done ID mapping.");
    }

    /**
     * The zip goes beside the store folder as <folder>.zip, and the store folder is the only input
     * to it.
     */
    protected void makeZip(IProgressMonitor monitor)
    {
        if (!this.makeZip)
        {
            return;
        }
        try
        {
            monitor.subTask("Creating zip file");
            // zipFile is set before zipping, so the catch block below must reset it to null to
            // keep uploadFile from sending a missing or partial archive.
            zipFile = new File(fsStore.getParentFile(), fsStore.getName() + ".zip");
            log("Creating zip %s...", zipFile.getAbsolutePath());
            ZipUtils.makeZip(monitor, new File(fsStore.getParentFile(), fsStore.getName() + ".zip"),
                    Collections.singleton(fsStore));
            monitor.worked(1);
            log("Done.");
        }
        catch (Exception e)
        {
            log("Failed to create zip from %s", fsStore.getAbsolutePath());
            e.printStackTrace(log);
            // A missing or partial archive is not uploaded, and the export reports the failure.
            zipFile = null;
            addStatus(IStatus.ERROR, "Failed to create zip from " + fsStore.getAbsolutePath(), e);
        }
    }

    /**
     * Writes projects.json as an array of objects, each holding a project name and the ids of its
     * exported roots in load order.
     */
    protected void writeRootMapping(IProgressMonitor monitor) throws InvocationTargetException
    {
        monitor.subTask("Writing project to root mapping");
        log("Writing project to root elements mapping...");
        try (JsonGenerator mapgen = gen(fsStore, PROJECTS_FILE))
        {
            mapgen.writeStartArray();
            for (Map.Entry<IProject, List<EObject>> entry : project2RootMap.entrySet())
            {
                checkCanceled(monitor);
                mapgen.writeStartObject();
                mapgen.writeStringField("project", entry.getKey().getName());
                mapgen.writeArrayFieldStart("roots");
                for (EObject root : entry.getValue())
                {
                    checkCanceled(monitor);
                    mapgen.writeString(id(root));
                }
                mapgen.writeEndArray();
                mapgen.writeEndObject();
            }
            mapgen.writeEndArray();
            log("Done project to root elements mapping.");
        }
        catch (IOException e)
        {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * For each working set it lists the names of its IProject members and, for its IFile members,
     * the ids of exported roots whose resource is that file's logical UML resource. Roots come
     * from project2RootMap, so a file that was filtered out or is not an .emx contributes nothing.
     */
    protected void writeWorkingSets(IProgressMonitor monitor) throws InvocationTargetException
    {
        monitor.subTask("Writing working sets");
        log("Writing working sets...");
        // ignore empty entries
        if (workingSets.isEmpty())
        {
            log("No working sets defined.");
            return;
        }
        try (JsonGenerator out = gen(fsStore, WORKING_SETS_FILE))
        {
            out.writeStartArray();
            for (Map.Entry<Configuration.WorkingSetRef, Set<IResource>> entry : workingSets.entrySet())
            {
                // check user cancellation
                checkCanceled(monitor);
                // write working set id and name
                out.writeStartObject();
                // name - identifier
                out.writeStringField("name", entry.getKey().name);
                // label - display name
                out.writeStringField("label", entry.getKey().label);
                // list all the projects
                out.writeArrayFieldStart("projects");
                for (IResource res : entry.getValue())
                {
                    if (res instanceof IProject)
                    {
                        out.writeString(((IProject)res).getName());
                    }
                }
                out.writeEndArray();
                // list all the roots (models)
                out.writeArrayFieldStart("roots");
                for (IResource res : entry.getValue())
                {
                    if (res instanceof IFile)
                    {
                        // Roots are matched by resource identity, which works because load() and
                        // LogicalUMLResourceProvider both hand back the loaded resource of the
                        // resource set.
                        Resource logicalRes = LogicalUMLResourceProvider.getResource(res);
                        if (logicalRes != null)
                        {
                            for (EObject root : project2RootMap.getOrDefault(res.getProject(), Collections.emptyList()))
                            {
                                if (root.eResource() == logicalRes)
                                {
                                    out.writeString(id(root));
                                }
                            }
                        }
                    }
                }
                out.writeEndArray();
                // end object
                out.writeEndObject();
            }
            out.writeEndArray();
            log("Done working sets.");
        }
        catch (IOException e)
        {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * Ends the last chunk's array and closes it, but leaves gen and currOutput assigned, so
     * closeStreams in run()'s finally block closes them a second time.
     */
    protected void closeGenerator()
    {
        try
        {
            if (gen != null)
            {
                gen.writeEndArray();
                gen.flush();
                gen.close();
                currOutput.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(log);
        }
    }

    /**
     * Cleanup for the finally block: it flushes and closes without writing the closing bracket and
     * clears both fields. Errors are ignored so the summary logging that follows still runs.
     */
    protected void closeStreams()
    {
        try
        {
            if (gen != null)
            {
                gen.flush();
                gen.close();
                gen = null;
            }
        }
        catch (Exception e)
        {
            // Ignore
        }
        try
        {
            if (currOutput != null)
            {
                currOutput.close();
                currOutput = null;
            }
        }
        catch (Exception e)
        {
            // Ignore
        }
    }

    /**
     * Walks breadth-first from root using exportQueue. Each object is marked processed and its
     * links are collected, and unless it is a Diagram, an EAnnotation or a link it is written by
     * writeEObject, which may queue containments and stereotype applications. When the queue is
     * empty, collectLibs adds workspace imports to the same queue and the loop repeats; the
     * applied profiles of root are queued last.
     */
    protected void export(EObject root, IProgressMonitor monitor)
    {
        checkCanceled(monitor);
        monitor.subTask("Exporting resource content");
        // processed is shared across calls, so an object reachable from several roots is written
        // only once, under the root that reached it first.
        exportQueue.clear();
        exportQueue.add(root);
        boolean work = true;
        while (work)
        {
            while (!exportQueue.isEmpty())
            {
                // processed.add returns false for an object seen before, which breaks cycles and
                // skips objects already written.
                EObject curr = exportQueue.poll();
                // avoid cycles and skip processed objects
                if (!processed.add(curr))
                    continue;
                // Links are collected for every object, diagrams and annotations included, before
                // the type check below skips writing them.
                Link.LinkContainer linkContainer = Link.collect(curr);
                if (!linkContainer.isEmpty)
                {
                    links.add(linkContainer);
                }
                // skip diagrams that are processed in a different step
                if (curr instanceof Diagram || curr instanceof EAnnotation || Link.isLink(curr))
                    continue;
                writeEObject(curr, monitor);
            }
            // collect libs
            collectLibs(root);
            // collectLibs adds only imports it has not seen, so a second pass finds nothing new
            // and the loop ends.
            work = !exportQueue.isEmpty();
        }
        // collect profiles.
        collectProfiles(root);
    }

    protected void writeDiagram(Diagram diagram, IProgressMonitor monitor)
    {
        if (!shouldExport(diagram))
        {
            log("Skipping diagram %s because of filter", EMFCoreUtil.getQualifiedName(diagram, true));
            return;
        }
        try
        {

            // create JSON
            JsonGenerator out = mgen(fsStore);

            out.writeStartObject();
            // write metadata
            writeEObjectMetadata(diagram, monitor, out);
            // write digest to support image caching
            String key = this.imageCache.sha1(diagram);
            // The content hash lets the image cache recognise a diagram whose content is unchanged
            // since an earlier export.
            out.writeStringField("_contentHash", key);
            // name
            out.writeStringField("name", getDiagramName(diagram));
            // type
            out.writeStringField("type", diagram.getType());
            // description
            String description = null;
            // Only UMLDiagram carries a description; other diagrams get no description field.
            if (diagram instanceof UMLDiagram)
            {
                UMLDiagram ud = (UMLDiagram)diagram;
                description = ud.getDescription();
            }
            if (description != null)
                out.writeStringField("description", description);

            // write icon reference (if exists)
            writeIconRef(diagram, monitor, out);

            // write image (if enabled)
            try
            {
                // Image failures are caught separately, so a diagram whose image cannot be made is
                // still written with its metadata and the object is still closed.
                writeImage(diagram, monitor, out);
            }
            catch (Throwable e)
            {
                log("Unable to export diagram %s with uri %s", EMFCoreUtil.getQualifiedName(diagram, true), EcoreUtil.getURI(diagram).toString());
                e.printStackTrace(log);
            }
            // end the whole thing
            out.writeEndObject();
        }
        catch (Exception e)
        {
            log("Unable to export diagram %s with uri %s", EMFCoreUtil.getQualifiedName(diagram, true), EcoreUtil.getURI(diagram).toString());
            e.printStackTrace(log);
        }
    }

    /**
     * Returns Diagram name
     */
    protected String getDiagramName(Diagram diagram)
    {
        // With navigator providers the label provider's text is used; otherwise it is the stored
        // diagram name.
        String name;
        if (bUseNavigatorProviders)
        {
            name = labelProvider.getText(diagram);
        }
        else
            name = diagram.getName();
        return name;
    }

    protected void writeImage(Diagram diagram, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        checkCanceled(monitor);
        if (!generateImages)
        {
            // skip images
            return;
        }
        String msg = String.format("[%d / %d] Generating image for diagram: %s", diagramProcessed, diagramCount,
                EMFCoreUtil.getQualifiedName(diagram, true));
        monitor.subTask(msg);
        log(msg);
        // Flushed so the progress line is in the log before image generation begins.
        log.flush();
        // Embed mode writes the image bytes as base64 under _rawData, and external mode writes a
        // file reference under _imageFile. A null result from ImageGen writes neither, leaving the
        // entry without an image field.
        if (embedImages)
        {
            byte[] rawData = new ImageGen(this, diagram).embedData(monitor);
            if (rawData != null)
            {
                out.writeFieldName("_rawData");
                out.writeBinary(rawData);
            }
        }
        else
        {
            // write image to an external file
            String file = new ImageGen(this, diagram).externalImage(monitor);
            // write image-file reference
            if (file != null)
                out.writeStringField("_imageFile", file);
        }
        log("Done image generation.");
    }

    /**
     * getAllAppliedProfiles includes profiles applied to enclosing packages. Duplicates across
     * roots are filtered later in writeProfiles.
     */
    protected void collectProfiles(EObject curr)
    {
        if (!(curr instanceof org.eclipse.uml2.uml.Package))
            return;
        org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package)curr;
        this.profiles.addAll(pack.getAllAppliedProfiles());
    }

    protected void collectLibs(final EObject root)
    {
        if (!(root instanceof org.eclipse.uml2.uml.Package))
            return;
        final org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package)root;
        pack.getImportedPackages().forEach(imported ->
        {
            // Add to processed libs sets
            if (!processedLibs.add(imported))
                return;
            // collect libraries on workspace
            URI uri = EcoreUtil.getURI(imported);
            // Imports from platform:/resource URIs are workspace models and join the current walk,
            // landing in the same chunk as the importing model. All other imports, such as pathmap
            // libraries, wait in libs for the libraries chunk.
            if (uri != null && uri.isPlatformResource())
            {
                this.exportQueue.add(imported);
            }
            else
            {
                this.libs.add(imported);
            }
        });
    }

    /**
     * Opens one JSON object for root on the current chunk and fills it in a fixed order: metadata,
     * diagram links, annotations, features, _refs, keywords, stereotypes, display name, icon,
     * properties info, children and the code flag. The mode is pushed first and popped in finally,
     * so nested calls from writeEContainments give the parent its mode back.
     */
    protected void writeEObject(EObject root, IProgressMonitor monitor)
    {

        try
        {
            // Inside a recursive parent the mode stays RECURSIVE. A stereotype application, which
            // has an entry in baseElements, starts RECURSIVE so its contained values nest inside
            // it; every other object is SERIAL.
            pushMode(isRecursive() ? Mode.RECURSIVE : (baseElements.get(root) != null ? Mode.RECURSIVE : Mode.SERIAL));
            // In recursive mode mgen never rolls over, so a nested object is written on the same
            // generator, inside the array field its parent has open.
            JsonGenerator out = mgen(this.fsStore);
            out.writeStartObject();

            writeEObjectMetadata(root, monitor, out);
            // write references to owned diagrams
            writeDiagrams(root, monitor, out);
            // write EAnnotations
            writeEAnnotations(root, monitor, out);
            // write all features
            Set<String> refs = new LinkedHashSet<>();
            // refs is a LinkedHashSet, so ids keep first-seen order without duplicates. writeRefs
            // writes it right after the features, so _refs holds only feature references, while
            // writePropertiesInfo later adds more ids before writing _graph.
            writeEFeatures(root, monitor, out, refs);
            // write refs (dependencies).
            writeRefs(refs, monitor, out);
            // keywords
            writeKeywords(root, monitor, out);
            // stereotypes application
            writeStereotypes(root, monitor, out);
            // cached computed name
            writeDisplayName(root, monitor, out);
            // icon reference
            writeIconRef(root, monitor, out);
            // properties info
            writePropertiesInfo(root, monitor, out, refs);

            // write parent-child relationship
            // This is added for PE filter logic
            writeChildren(root, monitor, out);

            // CodeInfo
            writeCode(root, monitor, out);

            // The counter also counts objects nested in recursive mode, because each nested
            // writeEObject call reaches this line.
            out.writeEndObject();
            // increment counter
            objectCounter.incrementAndGet();
        }
        catch (IOException e)
        {
            log("Unable to write %s. Cancelling export", root);
            e.printStackTrace(log);
            // A write error cancels the whole export through the monitor rather than skipping just
            // this object, because the shared chunk generator may be left mid-object.
            monitor.setCanceled(true);
        }
        finally
        {
            popMode();
        }
    }

    /**
     * Writes the children of the current eobject as computed by the project explorer
     */
    private void writeChildren(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // Asks the Project Explorer content provider for the children of the element's viewer
        // wrapper and writes the ids of model-server children that pass both UML filters. It is
        // skipped without navigator providers or without a viewer, and a NullPointerException from
        // the content provider means no children field at all.
        checkCanceled(monitor);
        if (!bUseNavigatorProviders || viewer == null)
            return;
        Object nearestViewerElement = null;
        // The virtual-element lookup is tried first, and the navigator wrapper factory only when
        // it finds nothing.
        nearestViewerElement = VirtualElementManager.getInstance().getNearestViewerElement(root, null);
        if (nearestViewerElement == null)
            nearestViewerElement = UMLNavigatorWrapperFactory.getInstance().getViewerElement(root);
        Object[] children = null;
        try
        {
            // A new content provider is created for each element written.
            children = viewer.getNavigatorContentService().createCommonContentProvider().getChildren(nearestViewerElement);
        }
        catch (NullPointerException e)
        {
        }
        if (children == null)
            return;
        out.writeArrayFieldStart("children");
        for (Object child : children)
        {
            if (child instanceof ModelServerElement)
            {
                // nearestViewerElement is passed as the filters' parent and is cast to
                // IBaseViewerElement here.
                EObject eObj = filterChild(viewer,(IBaseViewerElement)nearestViewerElement, child);
                if (eObj != null)
                    out.writeString(id(eObj));
            }
        }
        out.writeEndArray();
    }
    // Filters for PE child processing.
    private ViewerFilter[] viewerFilters = null;
    /**
     * Fixed in the constructor and true only when an RT label provider was found. It switches on
     * children output, property annotations, Dependency stereotype refs and label-based diagram
     * names, and it is passed negated when views are closed in preLoad.
     */
    private final boolean bUseNavigatorProviders;

    private ViewerFilter[] getFilters()
    {
        if (this.viewerFilters != null)
            return viewerFilters;
        // Created on first use and reused for every later child, so both filters are shared by the
        // whole export.
        viewerFilters = new ViewerFilter[] { new UMLElementsFilter(), new UMLInteractionContentsFilter() };
        return viewerFilters;
    }
    private EObject filterChild(CommonViewer viewer, IBaseViewerElement parent, Object child)
    {
        Object element = ((ModelServerElement)child).getElement();
        if (!(element instanceof EObject))
            return null;
        // Diagrams are written in their own chunk, so they are never listed as children.
        if (element instanceof Diagram)
            return null;
        for (ViewerFilter viewerFilter : getFilters())
        {
            if (!viewerFilter.select(viewer, parent, child))
                return null;
        }
        return (EObject)element;
    }

    /**
     * Adds the ids of every stereotype application on element to refs, which carries them into
     * _graph.
     */
    protected void addStereotypeApplicationIds(Set<String> refs, Element element)
    {
        for (EObject stereotypeAppl : element.getStereotypeApplications())
        {
            refs.add(id(stereotypeAppl));
        }
    }

    /**
     * Gathers extra ids into refs and writes _graph, _profileApplications and _presentOnDiagrams.
     * Named elements also get _incomingRelationships and _outgoingRelationships, and a
     * ProfileApplication gets its profile version fields. refs is the same set already written as
     * _refs, so _graph always holds everything in _refs.
     */
    protected void writePropertiesInfo(EObject root, IProgressMonitor monitor, JsonGenerator out, Set<String> refs)
            throws IOException
    {
        checkCanceled(monitor);
        // WEBTEAM relationship
        Set<String> profileApps = new HashSet<String>();
        EObject parent = root;
        // Climbs the containment chain from root itself to the top, adding each id to refs and
        // collecting profile applications from every enclosing package. For a Property in a Class
        // in package P, refs gains the ids of the Property, the Class and P, and profileApps gains
        // the ids of P's applications.
        while (parent != null)
        {
            if (parent instanceof org.eclipse.uml2.uml.Package)
            {
               for (ProfileApplication pa : ((org.eclipse.uml2.uml.Package)parent).getProfileApplications())
               {
                   profileApps.add(id(pa));
               }
            }
            refs.add(id(parent));
            parent = parent.eContainer();
        }
        if (root instanceof ProfileApplication)
        {
            // A ProfileApplication records the applied profile version; without an owner no
            // version fields are written.
            ProfileApplication pa = (ProfileApplication)root;
            Element pack = ((Element)root).getOwner();
            if (pack != null)
            {
                // The value -1 means no version was found, and _profileVersion is written only for
                // 0 and above.
                int appliedVersion = -1;
                AppliedVersionExtractor vsExtractor = new AppliedVersionExtractor(pa);
                appliedVersion = vsExtractor.getAppliedVersion();
                if (appliedVersion > -1)
                {
                    out.writeStringField("_profileVersion", String.valueOf(appliedVersion));
                }
                Profile profile = pa.getAppliedProfile();
                // The release label is looked up even for version -1, and a missing label is
                // written as the empty string, so _profileReleaseLabel is always present here.
                String releaseLabel = ProfileOperations.getReleaseLabel(profile, String.valueOf(appliedVersion));
                if (releaseLabel == null)
                    releaseLabel = "";
                out.writeStringField("_profileReleaseLabel", releaseLabel);
            }
        }

        EList<EObject> appliedStereotype;
        if (root instanceof Element)
        {
            Element elem = (Element)root;
            // add stereotype
            appliedStereotype = elem.getStereotypeApplications();
            for (EObject obj : appliedStereotype)
            {
                refs.add(id(obj));
            }
            // comments
            for (Comment comment : elem.getOwnedComments())
            {
                refs.add(id(comment));
                addStereotypeApplicationIds(refs, comment);
            }
        }
        if (root instanceof Namespace)
        {
            // Owned members and their stereotype applications join the graph, so a namespace entry
            // refers to everything it directly owns.
            for (NamedElement member : ((Namespace)root).getOwnedMembers())
            {
                refs.add(id(member));
                addStereotypeApplicationIds(refs, member);
            }
        }

        // The two providers report incoming and outgoing relationships. Each relationship's id is
        // written in its array, and the relationship together with its related elements, plus
        // association members and ends, goes into refs.
        if (root instanceof NamedElement)
        {
            // add incoming
            IRelationshipsInfoProvider provider = RelationshipsProviderFactory.getProvider(root, true);
            List<EObject> incoming = provider.getRelationships();
            // toAdd starts with the incoming relationships themselves; outgoing ones are added
            // below.
            Set<EObject> toAdd = new HashSet<>(incoming);
            if (!incoming.isEmpty())
            {
                out.writeArrayFieldStart("_incomingRelationships");
                for (EObject rel : incoming)
                {
                    toAdd.addAll(provider.getRelatedElements(rel));
                    if (rel instanceof org.eclipse.uml2.uml.Association)
                    {
                        toAdd.addAll(((org.eclipse.uml2.uml.Association)rel).getOwnedMembers());
                    }
                    out.writeString(id(rel));
                }
                out.writeEndArray();
            }
            // add outgoing
            provider = RelationshipsProviderFactory.getProvider(root, false);
            List<EObject> outgoing = provider.getRelationships();
            toAdd.addAll(outgoing);
            if (!outgoing.isEmpty())
            {
                out.writeArrayFieldStart("_outgoingRelationships");
                for (EObject rel : outgoing)
                {
                    toAdd.addAll(provider.getRelatedElements(rel));
                    if (rel instanceof org.eclipse.uml2.uml.Association)
                    {
                        toAdd.addAll(((org.eclipse.uml2.uml.Association)rel).getOwnedEnds());
                        toAdd.addAll(((org.eclipse.uml2.uml.Association)rel).getMemberEnds());
                    }
                    // Stereotype applications of outgoing dependencies are included only when
                    // navigator providers are active.
                    if (bUseNavigatorProviders && rel instanceof org.eclipse.uml2.uml.Dependency)
                    {
                        org.eclipse.uml2.uml.Dependency dep = (org.eclipse.uml2.uml.Dependency)rel;
                        toAdd.addAll(dep.getStereotypeApplications());
                    }
                    out.writeString(id(rel));
                }
                out.writeEndArray();
            }
            // add ids of all collected elements
            for (EObject obj : toAdd)
            {
                refs.add(id(obj));
            }
        }
        // WEBTEAM relationship ends here
        if (root instanceof Message)
        {
            // For messages, the operation behind each end's send or receive event is added,
            // together with its owner and its parameters.
            addMessageEndInfo((((Message)root).getReceiveEvent()), refs);
            addMessageEndInfo((((Message)root).getSendEvent()), refs);
        }
        else if (root instanceof Transition)
        {
            // Walks the redefinition chain and adds the triggers, trigger ports, effect and guard
            // of every transition in it, so inherited behaviour appears in the graph.
            for (Transition trans = (Transition)root; trans != null; trans = trans.getRedefinedTransition())
            {
                for (Trigger trigger : trans.getTriggers())
                {
                    refs.add(id(trigger));
                    for (Port port : trigger.getPorts())
                    {
                        refs.add(id(port));
                    }
                }
                if (trans.getEffect() != null)
                    refs.add(id(trans.getEffect()));
                if (trans.getGuard() != null)
                    refs.add(id(trans.getGuard()));
            }
        }
        else if (root instanceof State)
        {
            boolean entrySnippet = false;
            boolean exitSnippet = false;
            // Walks redefined states until both an entry and an exit have been found. For S2 with
            // only an entry, redefining S1 with both, the first pass adds S2's entry, the second
            // adds S1's entry and exit, and the loop then stops.
            for (State state = (State)root; state != null && (!entrySnippet || !exitSnippet); state = state.getRedefinedState())
            {
                if (state.getEntry() != null)
                {
                    refs.add(id(state.getEntry()));
                    entrySnippet = true;
                }
                if (state.getExit() != null)
                {
                    refs.add(id(state.getExit()));
                    exitSnippet = true;
                }
            }
        }
        else if (root instanceof AcceptEventAction)
        {
            for (Trigger trigger : ((AcceptEventAction)root).getTriggers())
            {
                refs.add(id(trigger));
            }
        }
        else if (root instanceof Collaboration)
        {
            addRefsForCollaboration(refs, (Collaboration)root);
        }
        else if (root instanceof CallEvent)
        {
            addRefsForCallEvent(refs, (CallEvent)root);
        }
        else if (root instanceof Trigger)
        {
            addRefsForTrigger(refs, (Trigger)root);
        }
        else if (root instanceof RedefinableTemplateSignature)
        {
            RedefinableTemplateSignature template = (RedefinableTemplateSignature)root;
            if (template != null)
            {
                for (TemplateParameter param : template.getOwnedParameters())
                {
                    if (param.getOwnedParameteredElement() != null)
                        refs.add(id(param.getOwnedParameteredElement()));
                    if (param.getOwnedDefault() != null)
                    {
                        refs.add(id(param.getOwnedDefault()));
                    }
                }
            }
        }
        else if (root instanceof Operation)
        {
            Operation op = (Operation)root;
            if (op != null)
            {
                for (Parameter p : op.getOwnedParameters())
                {
                    if (p.getType() != null) refs.add(id(p.getType()));
                }
                // Only the first method of an operation is added.
                if (!op.getMethods().isEmpty())
                    refs.add(id(op.getMethods().get(0)));
            }
        }
        // Add a list of all references recorded before this point
        out.writeArrayFieldStart("_graph");
        for (String ref : refs)
        {
            out.writeString(ref);
        }
        out.writeEndArray();
        // Add profile application information
        out.writeArrayFieldStart("_profileApplications");

        for (String profileApp : profileApps)
        {
            out.writeString(profileApp);
        }
        out.writeEndArray();
        // add presence information on diagrams
        Resource res = root.eResource();
        // Lists the diagram of every visible notation View whose element is root, found through
        // the resource set's cross-reference adapter. A diagram that shows the element twice is
        // listed twice, and an object without a resource gets no field.
        if (res != null)
        {
            out.writeArrayFieldStart("_presentOnDiagrams");
            @SuppressWarnings("deprecation")
            CrossReferenceAdapter adapter = CrossReferenceAdapter.getCrossReferenceAdapter(res.getResourceSet());
            for (Object view : adapter.getInverseReferencers(root,NotationPackage.Literals.VIEW__ELEMENT, null))
            {
                if (view instanceof View && ((View)view).isVisible())
                    out.writeString(id(((View)view).getDiagram()));
            }
            out.writeEndArray();
        }
    }

    /**
     * Runs only with navigator providers and only for Property, Class and Operation. Each
     * annotation with the properties source becomes a nested object of its details under
     * _eAnnotations, and a failure on one detail is logged while the others are still written.
     */
    private void writeEAnnotations(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        checkCanceled(monitor);
        boolean bFirstAnnotation = true;

        if (shouldAnalyzeEAnnotations(root))
        {
            EModelElement me = (EModelElement)root;
            for (EAnnotation annotation : me.getEAnnotations())
            {
                if (isPropertyAnnotation(annotation))
                {
                    // The wrapper object opens on the first matching annotation, so elements
                    // without such annotations get no _eAnnotations field, and the final check
                    // closes it only when it was opened.
                    if (bFirstAnnotation)
                    {
                        out.writeObjectFieldStart("_eAnnotations");
                        bFirstAnnotation = false;
                    }

                    // Both the annotation source and each detail key pass through
                    // getKeyValueForDB, so no key in this section contains a dot.
                    out.writeObjectFieldStart(getKeyValueForDB(annotation.getSource()));

                    EMap<String, String> details = annotation.getDetails();
                    if (details != null)
                    {
                        details.map().forEach((k, v) ->
                        {
                            try
                            {
                                out.writeStringField(getKeyValueForDB(k), v);
                            }
                            catch (Exception e)
                            {
                                log("Error writing annotation", e.toString());
                            }
                        });
                    }

                    out.writeEndObject();
                }
            }
        }
        // close the eannotation object if annotations exist
        if (!bFirstAnnotation)
            out.writeEndObject();

    }

    /**
     * Replaces every dot with a fixed bracketed placeholder, so "a.b" becomes "a", the
     * placeholder, then "b". Values are left untouched.
     */
    private String getKeyValueForDB(String k)
    {
        // replace dots in keys with a placeholder
        return k.replace(".", "[hcl_dot]");
    }

    /**
     * Only annotations whose source equals the properties constant are exported; all others on the
     * element are ignored.
     */
    private boolean isPropertyAnnotation(EAnnotation annotation)
    {
        return EANNOTATION_SOURCE_FOR_PROPERTIES.equals(annotation.getSource());
    }

    /**
     * Limits annotation export to navigator mode and to the three element kinds named below.
     */
    private boolean shouldAnalyzeEAnnotations(EObject root)
    {
        if (!bUseNavigatorProviders)
            return false;
        if (root instanceof Property || root instanceof org.eclipse.uml2.uml.Class || root instanceof Operation)
            return true;
        else
            return false;
    }

    /**
     * Adds the called operation, each of its parameters and each parameter's type. A call event
     * without an operation adds nothing.
     */
    private void addRefsForCallEvent(Set<String> refs, CallEvent call)
    {
        Operation operation = call.getOperation();
        if (operation != null)
        {
            refs.add(id(operation));
            // add an associated parameters
            for (Parameter p : operation.getOwnedParameters())
            {
                refs.add(id(p));
                Type paramType = p.getType();
                if (paramType != null)
                {
                    refs.add(id(paramType));
                }
            }
        }
    }

    /**
     * Adds the trigger's event. For call events it also adds the operation refs and the event's
     * stereotype applications.
     */
    private void addRefsForTrigger(Set<String> refs, Trigger trig)
    {
        Event event = trig.getEvent();
        if (event != null)
        {
            refs.add(id(event));
        }
        if (event instanceof CallEvent)
        {
            CallEvent call = (CallEvent)event;
            addRefsForCallEvent(refs, call);
            addStereotypeApplicationIds(refs, event);
        }
    }

    /**
     * Adds every packaged element of the collaboration's owning package, and for each call event
     * among them its stereotype applications and operation refs. A collaboration outside a package
     * adds nothing.
     */
    private void addRefsForCollaboration(Set<String> refs, Collaboration collab)
    {
        EObject owner = collab.eContainer();
        if (owner instanceof org.eclipse.uml2.uml.Package)
        {
            for (PackageableElement packed : ((org.eclipse.uml2.uml.Package)owner).getPackagedElements())
            {
                refs.add(id(packed));
                if (packed instanceof CallEvent)
                {
                    addStereotypeApplicationIds(refs, packed);
                    CallEvent call = (CallEvent)packed;
                    addRefsForCallEvent(refs, call);
                }
            }
        }
    }

    /**
     * Only MessageOccurrenceSpecification ends with a send or receive operation event contribute;
     * they add the operation, its container and its parameters. A null end fails the instanceof
     * test and adds nothing.
     */
    private void addMessageEndInfo(MessageEnd end, Set<String> deps)
    {
        Operation op = null;
        if (end instanceof MessageOccurrenceSpecification)
        {
            Event event = ((MessageOccurrenceSpecification)end).getEvent();
            if (event instanceof SendOperationEvent)
            {
                op = ((SendOperationEvent)event).getOperation();
            }
            else if (event instanceof ReceiveOperationEvent)
            {
                op = ((ReceiveOperationEvent)event).getOperation();
            }
            if (op != null)
            {
                deps.add(id(op));
                deps.add(id(op.eContainer()));
                // add an associated parameters
                for (Parameter p : op.getOwnedParameters())
                {
                    deps.add(id(p));
                }
            }
        }
    }

    /**
     * _displayName comes from the label provider and is omitted when empty. _displayType prefers
     * the registered element type's display name and falls back to the EMF display name of the
     * eClass.
     */
    protected void writeDisplayName(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        checkCanceled(monitor);

        // the label provider computes the displayed name
        String displayName = labelProvider.getText(root);

        if (displayName != null && displayName.length() > 0)
            out.writeStringField("_displayName", displayName);
        IElementType type = UMLTypeUtil.getTypeInfo(root);
        if (type == null)
        {
            String displayType = PackageUtil.getDisplayName(root.eClass());
            if (displayType != null && !displayType.isEmpty())
            {
                out.writeStringField("_displayType", displayType);
            }
        }
        else
        {
            out.writeStringField("_displayType", type.getDisplayName());
        }
    }

    /**
     * Add references to specified JSON generator
     */
    protected void writeRefs(Set<String> refs, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // The field is always written, as an empty array when nothing was referenced.
        checkCanceled(monitor);
        out.writeArrayFieldStart("_refs");
        for (String ref : refs)
        {
            out.writeString(ref);
        }
        out.writeEndArray();
    }

    /**
     * Write stereotype information.
     */
    protected void writeStereotypes(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // Writes the ids of the applied stereotypes and of their applications, then queues each
        // application for a serial walk. baseElements links each application to root, which later
        // makes writeEObject choose recursive mode for it and writeEObjectMetadata write its
        // _base.
        checkCanceled(monitor);
        if (!(root instanceof Element))
            return;
        Element c = (Element)root;
        EList<EObject> applications = c.getStereotypeApplications();
        if (applications.isEmpty())
            return;
        out.writeArrayFieldStart("appliedStereotypes");
        for (EObject obj : applications)
        {
            out.writeString(id(UMLUtil.getStereotype(obj)));
        }
        out.writeEndArray();
        out.writeArrayFieldStart("stereotypeApplications");
        // An application is queued even when it was written before; export() then skips it through
        // processed.
        for (EObject obj : applications)
        {
            // stereotype application id
            out.writeString(id(obj));
            // Stereotype Application
            this.exportQueue.add(obj);
            // Add to base elements
            this.baseElements.put(obj, root);
        }
        out.writeEndArray();
    }

    /**
     * Write keywords information.
     */
    protected void writeKeywords(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // Non-Element objects and elements without keywords get no keywords field.
        checkCanceled(monitor);
        if (root instanceof Element)
        {
            EList<String> keywords = ((Element)root).getKeywords();
            if (keywords.isEmpty())
                return;
            out.writeArrayFieldStart("keywords");
            for (String k : keywords)
            {
                out.writeString(k);
            }
            out.writeEndArray();
        }
    }

    /**
     * Includes code information - as required for PE filter.
     */
    protected void writeCode(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // _hasCode is the string "true", not a JSON boolean, and appears only for the listed
        // kinds; for all others it is absent.
        checkCanceled(monitor);
        if (root instanceof Transition || root instanceof State || root instanceof Operation
                || root instanceof Property || root instanceof Parameter || root instanceof org.eclipse.uml2.uml.Class
                || root instanceof Interface || root instanceof Artifact || root instanceof Enumeration
                || root instanceof EnumerationLiteral || root instanceof Generalization)
            out.writeStringField("_hasCode", "true");
    }

    /**
     * Write link to diagrams.
     */
    protected void writeDiagrams(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // Collects diagrams from DiagramHolder annotations and from Diagram contents of other
        // annotations. Each one is queued for the diagrams chunk and its id is listed under
        // "diagrams", with the array opened at the first diagram so elements without diagrams get
        // no field.
        if (!(root instanceof EModelElement))
            return;
        EModelElement me = (EModelElement)root;
        EList<EAnnotation> elist = me.getEAnnotations();
        boolean first = true;
        for (EAnnotation annotation : elist)
        {
            // DiagramHolder exposes diagrams through getOwnedDiagrams, which may hold non-Diagram
            // objects; those are skipped.
            if (annotation instanceof DiagramHolder)
            {
            	DiagramHolder holder = (DiagramHolder) annotation;
                for (Object ownedDiagram : holder.getOwnedDiagrams())
                {
                    if (!(ownedDiagram instanceof Diagram))
                        continue;
                    if (first)
                    {
                        first = false;
                        out.writeArrayFieldStart("diagrams");
                    }
                    this.diagrams.add((Diagram)ownedDiagram);
                    out.writeString(id((EObject)ownedDiagram));
                }
            }
            else
            {
                // Annotations other than a DiagramHolder are searched directly for Diagram
                // contents.
                for (EObject content : annotation.getContents())
                {
                    if (content instanceof Diagram)
                    {
                        if (first)
                        {
                            first = false;
                            out.writeArrayFieldStart("diagrams");
                        }
                        this.diagrams.add((Diagram)content);
                        out.writeString(id(content));
                    }
                }
            }
        }
        if (!first)
        {
            out.writeEndArray();
        }
    }

    /**
     * Write e-structural features of given object to the specified output.
     */
    protected void writeEFeatures(EObject root, IProgressMonitor monitor, JsonGenerator out, Set<String> refs) throws IOException
    {
        // ECache sorts the eClass's features into attributes, values, references and containments,
        // and the JSON fields follow the order of the calls below.
        ECache.FeaturesInfo featuresInfo = ECache.getFeaturesInfo(root);
        // profile definition
        if (root instanceof Stereotype)
            writeDefinition((Stereotype)root, monitor, out);
        // write e-attributes
        writeEAttributes(root, monitor, out, featuresInfo);
        // write values
        writeValues(root, monitor, out, featuresInfo);
        // write references
        writeEReferences(root, monitor, out, featuresInfo, refs);
        // write containments
        writeEContainments(root, monitor, out, featuresInfo);
        // write derived features (associations)
        writeDerivedFeatures(root, monitor, out);
    }

    /**
     * Write stereotype definition to the specified output stream.
     */
    protected void writeDefinition(Stereotype root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // Describes a stereotype's defined EClass: non-derived attributes, references other than
        // derived, container, containment and base_ extension references, and non-derived
        // containments. A stereotype without a definition gets no _definition field.
        EClass eClass = root.getDefinition();
        if (eClass == null)
            return;
        out.writeObjectFieldStart("_definition");
        out.writeArrayFieldStart("_eAttributes");
        for (EAttribute f : eClass.getEAllAttributes())
        {
            // skip derived features
            if (f.isDerived())
                continue;
            checkCanceled(monitor);
            writeEFeatureDefinition(f, monitor, out);
        }
        out.writeEndArray();
        // write references
        out.writeArrayFieldStart("_eReferences");
        // base_ references link an application to its base element, which _base in the metadata
        // already covers.
        for (EReference f : eClass.getEAllReferences())
        {
            // skip derived, containers, containments, and base element references
            if (f.isDerived() || f.isContainer() || f.isContainment() || f.getName().startsWith("base_"))
                continue;
            checkCanceled(monitor);
            writeEFeatureDefinition(f, monitor, out);
        }
        out.writeEndArray();
        // write containments
        out.writeArrayFieldStart("_eContainments");
        for (EReference f : eClass.getEAllContainments())
        {
            // skip derived features
            if (f.isDerived())
                continue;
            checkCanceled(monitor);
            writeEFeatureDefinition(f, monitor, out);
        }
        out.writeEndArray();
        out.writeEndObject();
    }

    /**
     * Write E-feature definition to the output stream.
     */
    protected void writeEFeatureDefinition(EStructuralFeature feature, IProgressMonitor monitor, JsonGenerator out)
            throws IOException
    {
        // Writes the feature's name and multiplicity, and for attributes also the data type name,
        // the Java instance class when known and the default value as text.
        out.writeStartObject();
        out.writeStringField("name", feature.getName());
        out.writeBooleanField("isMany", feature.isMany());
        if (feature instanceof EAttribute)
        {
            EAttribute attr = (EAttribute)feature;
            out.writeStringField("type", attr.getEAttributeType().getName());
            String javaClass = attr.getEAttributeType().getInstanceClassName();
            if (javaClass != null)
                out.writeStringField("instanceClass", javaClass);
            Object defaultValue = attr.getDefaultValue();
            if (defaultValue != null)
            {
                out.writeStringField("defaultValue", defaultValue.toString());
            }
        }
        out.writeEndObject();
    }

    /**
     * Writes containment features to the output.
     */
    protected void writeEContainments(EObject root, IProgressMonitor monitor, JsonGenerator out,
            ECache.FeaturesInfo featuresInfo) throws IOException
    {
        // Unset features and link objects are skipped, and a feature holding only links writes no
        // field. In recursive mode each child is written inline as a full object; in serial mode
        // only its id is written and the child is queued to become its own top-level entry.
        for (EReference feature : featuresInfo.containments)
        {
            checkCanceled(monitor);
            if (!root.eIsSet(feature))
                continue;
            List<EObject> elements = new ArrayList<>();
            // Lists may contain non-EObject items, which are dropped together with links.
            if (feature.isMany())
            {
                EList<?> lst = (EList<?>)root.eGet(feature, true);
                for (Object it : lst)
                {
                    if (Link.isLink(it) || !(it instanceof EObject))
                        continue;
                    elements.add((EObject)it);
                }
            }
            else
            {
                EObject eObject = (EObject)root.eGet(feature, true);
                if (!Link.isLink(eObject))
                    elements.add(eObject);
            }
            if (elements.isEmpty())
                continue;
            out.writeArrayFieldStart(feature.getName());
            for (EObject it : elements)
            {
                // The mode is read per child, but writeEObject pushes and pops its own mode, so it
                // stays the same across the loop.
                if (isRecursive())
                {
                    writeEObject(it, monitor);
                }
                else
                {
                    out.writeString(id(it));
                    exportQueue.add(it);
                }
            }
            out.writeEndArray();
        }
    }

    /**
     * Write references to output.
     */
    protected void writeEReferences(EObject root, IProgressMonitor monitor, JsonGenerator out,
            ECache.FeaturesInfo featuresInfo, Set<String> refs) throws IOException
    {
        // Every set reference is written as an array of ids, single-valued ones included, so a
        // single reference x becomes x: [id]. Each target id also goes into refs, and addLib
        // checks whether the target lives in a pathmap library.
        for (EReference feature : featuresInfo.references)
        {
            checkCanceled(monitor);
            if (!root.eIsSet(feature))
                continue;
            out.writeArrayFieldStart(feature.getName());
            // Non-EObject list items are skipped without an entry.
            if (feature.isMany())
            {
                EList<?> lst = (EList<?>)root.eGet(feature, true);
                for (Object it : lst)
                {
                    if (it instanceof EObject)
                    {
                        EObject eObj = (EObject)it;
                        // write reference
                        String id = id(eObj);
                        out.writeString(id);
                        //add libraries if defined outside
                        addLib(eObj);
                        // add refs
                        refs.add(id);
                    }
                }
            }
            else
            {
                // write reference
                EObject eObject = (EObject)root.eGet(feature, true);
                String id = id(eObject);
                out.writeString(id);
                // Targets in external libraries are queued here, which is how a referenced library
                // gets exported even when no package imports it.
                addLib(eObject);
                // add refs
                refs.add(id);
            }
            out.writeEndArray();
        }
    }

    protected void addLib(EObject eObject)
    {
        URI uri = EcoreUtil.getURI(eObject).trimFragment().trimQuery();
        // Only pathmap resources with an .emx or .uml extension count as libraries;
        // platform:/resource targets are handled by collectLibs instead.
        if ("pathmap".equals(uri.scheme()) && ("emx".equals(uri.fileExtension()) || "uml".equals(uri.fileExtension())))
        {
            if (!pathMapResources.add(uri))
                return;
            EObject root = getRoot(eObject);
            // processedLibs is shared with collectLibs, so a package queued by either path is
            // queued only once.
            if (root instanceof org.eclipse.uml2.uml.Package && processedLibs.add((org.eclipse.uml2.uml.Package)root))
                libs.add((org.eclipse.uml2.uml.Package)root);
        }
    }

    /**
     * Follows eContainer up to the top object; it returns null only for null input.
     */
    static EObject getRoot(EObject eObject)
    {
        while (eObject != null)
        {
            EObject container = eObject.eContainer();
            if (container == null)
                return eObject;
            eObject = container;
        }
        return null;
    }

    /**
     * Given the element exports values of that element.
     */
    protected void writeValues(EObject root, IProgressMonitor monitor, JsonGenerator out, ECache.FeaturesInfo featuresInfo)
            throws IOException
    {
        // featuresInfo.values are references to ValueSpecifications. List values become arrays of
        // rawValue strings with unsupported items dropped, and single values go through
        // writeValue, which may write a typed field.
        for (EReference feature : featuresInfo.values)
        {
            checkCanceled(monitor);
            if (!root.eIsSet(feature))
                continue;
            Object v = root.eGet(feature);
            if (v instanceof EList)
            {
                out.writeArrayFieldStart(feature.getName());
                for (Object it : (EList<?>)v)
                {
                    String raw = rawValue(it);
                    if (raw != null)
                        out.writeString(raw);
                }
                out.writeEndArray();
            }
            else
            {
                writeValue(out, feature, v);
            }
        }
    }

    /**
     * Gives the string form of a value specification. Booleans and integers become decimal text,
     * LiteralNull becomes "null", an opaque expression its first non-empty body, and an instance
     * value the instance id; other ValueSpecifications fall back to stringValue(). The specific
     * checks must come before the generic ValueSpecification branch, which would otherwise catch
     * them all.
     */
    String rawValue(Object v)
    {
        if (v instanceof LiteralBoolean)
        {
            return Boolean.toString(((LiteralBoolean)v).booleanValue());
        }
        else if (v instanceof LiteralInteger)
        {
            return Integer.toString(((LiteralInteger)v).getValue());
        }
        else if (v instanceof LiteralString)
        {
            return ((LiteralString)v).getValue();
        }
        else if (v instanceof LiteralNull)
        {
            return "null";
        }
        else if (v instanceof LiteralUnlimitedNatural)
        {
            // UML2 stores an unlimited natural of * as -1, so it appears here as "-1".
            return String.valueOf(((LiteralUnlimitedNatural)v).getValue());
        }
        else if (v instanceof OpaqueExpression)
        {
            OpaqueExpression opaque = (OpaqueExpression)v;
            List<String> bodies = getBody(opaque.getBodies());
            // An opaque expression with no non-empty body falls through to the final return null.
            if (bodies.size() >= 1)
            {
                return bodies.get(0);
            }
        }
        else if (v instanceof InstanceValue)
        {
            InstanceSpecification is = ((InstanceValue)v).getInstance();
            if (is == null)
                return null;
            return id(is);
        }
        else if (v instanceof ValueSpecification)
        {
            String strValue = (((ValueSpecification)v).stringValue());
            return strValue;
        }
        return null;
    }

    /**
     * Unlike rawValue, this writes typed fields: booleans as JSON booleans, integers and unlimited
     * naturals as numbers. Non-ValueSpecification values, instance values without an instance and
     * empty stringValue() results write nothing.
     */
    void writeValue(JsonGenerator out, EReference feature, Object v) throws IOException
    {
        if (!(v instanceof ValueSpecification))
            return;
        if (v instanceof LiteralBoolean)
        {
            out.writeBooleanField(feature.getName(), ((LiteralBoolean)v).booleanValue());
        }
        else if (v instanceof LiteralInteger)
        {
            out.writeNumberField(feature.getName(), ((LiteralInteger)v).getValue());
        }
        else if (v instanceof LiteralString)
        {
            out.writeStringField(feature.getName(), ((LiteralString)v).getValue());
        }
        else if (v instanceof LiteralNull)
        {
            out.writeStringField(feature.getName(), "null");
        }
        else if (v instanceof LiteralUnlimitedNatural)
        {
            out.writeNumberField(feature.getName(), ((LiteralUnlimitedNatural)v).getValue());
        }
        else if (v instanceof OpaqueExpression)
        {
            OpaqueExpression opaque = (OpaqueExpression)v;
            List<String> bodies = getBody(opaque.getBodies());
            // One non-empty body becomes a plain string and more than one becomes an array; with
            // none, no field is written.
            if (bodies.size() == 1)
            {
                out.writeStringField(feature.getName(), bodies.get(0));
            }
            else if (bodies.size() > 1)
            {
                out.writeArrayFieldStart(feature.getName());
                for (String opq : opaque.getBodies())
                {
                    out.writeString(opq);
                }
                out.writeEndArray();
            }
        }
        else if (v instanceof InstanceValue)
        {
            InstanceSpecification is = ((InstanceValue)v).getInstance();
            if (is == null)
                return;
            // A single instance is still written as a one-element array, matching how
            // writeEReferences writes references.
            out.writeArrayFieldStart(feature.getName());
            out.writeString(id(is));
            out.writeEndArray();
        }
        else
        {
            String strValue = (((ValueSpecification)v).stringValue());
            if (strValue == null || strValue.isEmpty())
                return;
            out.writeStringField(feature.getName(), strValue);
        }
    }

    /**
     * Skips unset and empty values, converts the rest to text through the attribute type's package
     * factory and logs non-datatype attributes. A list with exactly one item is written as that
     * single value rather than an array, so readers must accept both forms.
     */
    protected void writeEAttributes(EObject root, IProgressMonitor monitor, JsonGenerator out,
            ECache.FeaturesInfo featuresInfo) throws IOException
    {
        for (EAttribute feature : featuresInfo.attributes)
        {
            checkCanceled(monitor);
            if (!root.eIsSet(feature))
                continue;
            Object value = root.eGet(feature);
            if (isEmptyValue(value))
                continue;
            if (feature.getEType() instanceof EDataType)
            {
                EDataType type = (EDataType)feature.getEType();
                EFactory eFactory = type.getEPackage().getEFactoryInstance();
                // For a list of two items a and b the field holds ["a","b"], while a list holding
                // only a gives just "a".
                if (value instanceof EList)
                {
                    EList<?> lst = (EList<?>)value;
                    if (lst.size() != 1)
                    {
                        out.writeArrayFieldStart(feature.getName());
                        for (Object it : (EList<?>)value)
                        {
                            writeText(out, it, eFactory.convertToString(type, it));
                        }
                        out.writeEndArray();
                    }
                    else
                    {
                        out.writeFieldName(feature.getName());
                        writeText(out, lst.get(0), eFactory.convertToString(type, lst.get(0)));
                    }
                }
                else
                {
                    out.writeFieldName(feature.getName());
                    String strValue = eFactory.convertToString(type, value);
                    // unescape comment bodies that contain no HTML markup
                    if(feature == UMLPackage.Literals.COMMENT__BODY)
                    {
                        // Only comment bodies are touched, and only when the pattern finds no
                        // HTML-like tag. Entity references are then turned back into characters,
                        // with &amp; replaced after &lt;, &gt;, &quot; and &apos;, so "&amp;lt;"
                        // becomes "&lt;" rather than "<".
                        if (strValue!= null && !Pattern.compile("<(?=.*? .*?\\/ ?>|br|hr|input|!--|wbr)[a-z]+.*?>|<([a-z]+).*?<\\/\\1>").matcher(strValue).find()) {// Regex to match Html tags
                            strValue = strValue.replace("&lt;", "<");
                            strValue = strValue.replace("&gt;", ">");
                            strValue = strValue.replace("&quot;", "\"");
                            strValue = strValue.replace("&apos;", "\'");
                            strValue = strValue.replace("&amp;", "&");
                            strValue = strValue.replace("&nbsp;", " ");
                        }
                    }
                    // The original value is passed along so writeText can tell strings, which may
                    // be split into lines, from other values.
                    writeText(out, value, strValue);
                }
            }
            else
            {
                log("Found non-datatype attribute: %s %s", feature.getName(), feature.getEType());
            }
        }
    }

    /**
     * Finds the associations among the owned members of the classifier's nearest package that have
     * the classifier as an end type. Their ids are written under "associations" and each one is
     * checked as a possible library; associations in other packages are not found.
     */
    protected void writeDerivedFeatures(EObject root, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        if (root instanceof org.eclipse.uml2.uml.Classifier)
        {
            Classifier cls = (Classifier)root;
            org.eclipse.uml2.uml.Package pkg = cls.getNearestPackage();
            if (pkg == null)
            {
                return;
            }
            List<EObject> associations = new ArrayList<>();
            // The break stops scanning one association's end types after the first match, so each
            // association is listed once even when both of its ends have this type.
            for (NamedElement elem : pkg.getOwnedMembers())
            {
                if (elem instanceof org.eclipse.uml2.uml.Association)
                {
                    for (Type type : ((org.eclipse.uml2.uml.Association)elem).getEndTypes())
                    {
                        if (type == cls)
                        {
                            associations.add(elem);
                            break;
                        }
                    }
                }
            }
            if (!associations.isEmpty())
            {
                out.writeArrayFieldStart(ASSOCIATIONS);
                for (EObject obj : associations)
                {
                    out.writeString(id(obj));
                    this.addLib(obj);
                }
                out.writeEndArray();
            }
        }
    }

    /**
     * Drops null and empty bodies, so the list size reflects only bodies with text.
     */
    protected List<String> getBody(EList<String> bodies)
    {
        return bodies.stream().filter(s -> s != null && s.length() > 0).collect(Collectors.toList());
    }

    /**
     * Null, "", an empty list, or a list of only nulls and empty strings count as empty. [null,
     * ""] is empty, while any non-String item, such as an Integer, makes the list non-empty.
     */
    protected boolean isEmptyValue(Object value)
    {
        if (value instanceof String)
        {
            if (((String)value).length() == 0)
                return true;
            return false;
        }
        if (value instanceof EList)
        {
            EList<?> lst = (EList<?>)value;
            if (lst.isEmpty())
                return true;
            for (Object it : lst)
            {
                if (it == null)
                    continue;
                if (!(it instanceof String))
                    return false;
                if (((String)it).length() != 0)
                    return false;
            }
            return true;
        }
        if (value == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Strings that contain line breaks and do not start with "<p" are written as an array of
     * lines, so "a\nb" becomes ["a","b"]. split drops trailing empty pieces, so "a\n" yields one
     * piece and is written unsplit as "a\n"; a lone \r does not split.
     */
    protected void writeText(JsonGenerator out, Object value, String str) throws IOException
    {

        if (value instanceof String && !str.startsWith("<p"))
        {
            String[] lines = str.split("(\r\n)|\n");
            if (lines.length > 1)
            {
                out.writeStartArray();
                for (String line : lines)
                {
                    out.writeString(line);
                }
                out.writeEndArray();
                return;
            }
        }
        out.writeString(str);
    }

    /**
     * Writes _id, the namespace URI and prefix, and the eClass name. In serial mode it adds the
     * container id and containing feature, which nesting already implies in recursive mode;
     * stereotype applications get _base, and dynamic objects whose stereotype resolves get
     * _stereotype.
     */
    protected void writeEObjectMetadata(EObject eObject, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        
        String id = id(eObject);
        // On a duplicate id the URI map is scanned for the first URI mapped to that id, so both
        // URIs can be logged. The object is still written, and the issue makes postLoad show its
        // warning outside batch mode.
        if(!duplicateIds.add(id)) {
            issueCounter.incrementAndGet();
            String conflictingUri = "not found";
            for(Map.Entry<String, String> entry : idGenerator.getURIMap().entrySet()) {
                if(id.equals(entry.getValue())) {
                    conflictingUri = entry.getKey();
                    break;
                }
            }              
                
            log("WARNING: Duplicate id='%s' was generated for uris", id );
            log("uri1='%s'",  EcoreUtil.getURI(eObject) );
            log("uri2='%s'", conflictingUri);
        }
        out.writeStringField("_id", id(eObject));
        out.writeStringField("_ns", eObject.eClass().getEPackage().getNsURI());
        out.writeStringField("_nsPrefix", eObject.eClass().getEPackage().getNsPrefix());
        out.writeStringField("_eClass", eObject.eClass().getName());
        // A diagram's container is its annotation, so eContainer skips one level to the
        // annotation's owner, and eContainingFeature returns null for diagrams, leaving them
        // without _eContainingFeature.
        EObject eContainer = eContainer(eObject);
        EObject base = baseElements.get(eObject);
        EStructuralFeature eContainerFeature = eContainingFeature(eObject, eContainer);
        // We do not need to write this meta information if export
        // is running in recursive mode
        if (!isRecursive())
        {
            if (eContainer != null)
                out.writeStringField("_eContainer", id(eContainer));
            if (eContainerFeature != null)
                out.writeStringField("_eContainingFeature", eContainerFeature.getName());
        }

        // if it is a stereotype application, then refer to base
        // if any
        if (base != null)
            out.writeStringField("_base", id(base));

        // If this is a stereotype application - write a reference to the stereotype
        Stereotype stereotype = eObject instanceof DynamicEObjectImpl ? UMLUtil.getStereotype(eObject) : null;
        if (stereotype != null)
            out.writeStringField("_stereotype", id(stereotype));
    }

    /**
     * Writes reference to icon
     */
    protected void writeIconRef(EObject eObject, IProgressMonitor monitor, JsonGenerator out) throws IOException
    {
        // When IconsDB returns a reference, the entry points to /dr/api/icons/<ref>. The icon data
        // is written later, from iconsDB.getIcons(), in writeIcons.
        String ref = iconsDB.iconRef(eObject);
        if (ref != null)
        {
            String href = String.format("/dr/api/icons/%s", ref);
            out.writeStringField("_icon", href);
        }
    }

    /**
     * Diagrams have no containing feature in the output, and a top-level object without a
     * container gets none either.
     */
    protected EStructuralFeature eContainingFeature(EObject eObject, EObject eContainer)
    {
        if (eObject instanceof Diagram)
            return null;
        return eContainer != null ? eObject.eContainingFeature() : null;
    }

    /**
     * Diagrams sit inside an annotation, so their reported container is the annotation's owner,
     * the model element that holds the diagram.
     */
    protected EObject eContainer(EObject eObject)
    {
        if (eObject instanceof Diagram)
            return eObject.eContainer().eContainer();
        return eObject.eContainer();
    }

    /**
     * The parent folder is the plugin state area's export folder, or the target folder itself for
     * a file URI, which must already exist. The store is <parent>/<resourcesSHA>, deleted and
     * recreated on each run, and any failure is logged and returns null, which run() treats as a
     * cancel.
     */
    protected File getFSStore(IProgressMonitor monitor)
    {
        // Create export folder
        URI uri = URI.createURI(this.targetURL);
        // Try to create FS store
        try
        {
            IPath container = ExporterUIPlugin.getDefault().getStateLocation().append("export");
            // if target is on the file system, use it as the parent folder.
            if (uri.isFile())
            {
                // A file target that does not exist throws, and the catch below turns that into a
                // null store.
                File file = new File(uri.toFileString());
                if (!Files.exists(file.toPath()))
                {
                    throw new IOException("File " + this.targetURL + " does not exists");
                }
                container = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
            }
            // Naming the folder after the resources SHA gives the same folder, and so the same zip
            // name, whenever the same resource set is exported.
            IPath tmp = container.append(resourcesSHA);
            // Delete content
            deleteTree(tmp.toFile(), monitor);
            Files.createDirectories(tmp.toFile().toPath());
            return tmp.toFile();
        }
        catch (Exception e)
        {
            // Record failure to the log
            ExporterUIPlugin.log("Cannot create temporary folder for export", e);
            return null;
        }
    }

    protected Element load(final IProgressMonitor monitor, final IResource resource)
    {
        // The extension test ignores case, so MODEL.EMX is accepted; every other file type returns
        // null.
        if (!"emx".equalsIgnoreCase(resource.getFileExtension()))
        {
            return null;
        }
        final Element[] result = new Element[1];
        try
        {
            MEditingDomain.INSTANCE.runAsWrite(new MRunnable()
            {
                @Override
                public Object run()
                {
                    try
                    {
                        monitor.subTask("Opening " + resource.getFullPath());
                        // The model opens inside a write action through its platform resource URI.
                        // An IOException is printed to the export log, other failures go to the
                        // plugin log, and both leave the result null.
                        result[0] = UMLModeler.openModelResource(
                                URI.createPlatformResourceURI(resource.getFullPath().toString(), true));
                    }
                    catch (IOException e)

                    {
                        e.printStackTrace(log);
                    }
                    return null;
                }
            });
            return result[0];
        }
        catch (Exception e)
        {
            ExporterUIPlugin.log(e);
            return null;
        }
    }

    /**
     * The OperationCanceledException unwinds to run()'s catch block, which records it and rethrows
     * it wrapped.
     */
    protected void checkCanceled(IProgressMonitor monitor)
    {
        if (monitor.isCanceled())
        {
            log("Export canceled by user");
            throw new OperationCanceledException();
        }
    }

    public void log(String msg, Object... args)
    {
        // Each line starts with the logger's time prefix and " : ".
        log.print(ExportLogger.timePrefix());
        log.print(" : ");
        // msg is used as a format string only when arguments are given, so log("100%") prints
        // unchanged, while log("%d items", 3) prints "3 items".
        if (args != null && args.length > 0)
            log.println(String.format(msg, args));
        else
            log.println(msg);
    }

    /**
     * Opens a standalone pretty-printed UTF-8 file that is independent of the shared chunk
     * generator. AUTO_CLOSE_TARGET makes closing the generator also close the file stream.
     */
    protected JsonGenerator gen(File fsStore, String fileName) throws IOException
    {
        File file = new File(fsStore, fileName);
        JsonGenerator result = factory.createGenerator(Files.newOutputStream(file.toPath()), JsonEncoding.UTF8);
        result.useDefaultPrettyPrinter();
        result.enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        return result;
    }

    /**
     * Returns the shared chunk generator and opens <prefix>.<index>.json with an opening bracket
     * when none is open; chunk++ makes the first file index 0. Rollover is checked only between
     * calls, so a chunk can pass the limit by one entry, and it is skipped in recursive mode
     * because a parent object is still open.
     */
    protected JsonGenerator mgen(File fsStore) throws IOException
    {
        // After nextChunk or closeStreams has nulled gen, the next call opens a new file for the
        // current prefix.
        if (this.gen == null)
        {
            // Create the first chunk
            String fileName = fileName(chunkPrefix, chunk++, EXT);
            File file = new File(fsStore, fileName);
            this.currOutput = new ByteCountingStream(Files.newOutputStream(file.toPath()));
            this.gen = factory.createGenerator(currOutput, JsonEncoding.UTF8);
            this.gen.useDefaultPrettyPrinter();
            this.gen.writeStartArray();
            log("Created %s", file);
            return this.gen;
        }
        // Next chunk
        if (this.currOutput.getBytesCount() > this.chunkLimit && !this.isRecursive())
        {
            // With a 4 MiB limit and 4 MiB plus 10 bytes already counted, the current array is
            // closed and the next entry starts the file with the next index.
            this.gen.writeEndArray();
            this.gen.flush();
            this.gen.close();
            this.currOutput.close();
            // Create next chunk
            String fileName = fileName(chunkPrefix, chunk++, EXT);
            File file = new File(fsStore, fileName);
            this.currOutput = new ByteCountingStream(Files.newOutputStream(file.toPath()));
            this.gen = factory.createGenerator(currOutput, JsonEncoding.UTF8);
            this.gen.useDefaultPrettyPrinter();
            this.gen.writeStartArray();
            log("Created %s", file);
            return this.gen;
        }
        return this.gen;
    }

    protected boolean shouldExport(IResource resource)
    {
        // The filter is an exclusion list: a match on the resource's full path means the resource
        // is skipped.
        return !this.filter.match(resource.getFullPath().toString());
    }

    protected boolean shouldExport(EObject eObject)
    {
        // Only diagrams are filtered, by qualified name; every other object is always written.
        if (eObject instanceof Diagram)
            return !this.filter.match(EMFCoreUtil.getQualifiedName(eObject, true));
        // All other elements should be written
        return true;
    }

    /**
     * Pushed by writeEObject and always popped in its finally block, so the stack depth follows
     * the nesting depth of inline writes.
     */
    protected void pushMode(Mode mode)
    {
        modes.push(mode);
    }

    protected void popMode()
    {
        if (!modes.isEmpty())
            modes.pop();
    }

    /**
     * An empty stack counts as serial, which is the state between top-level objects.
     */
    protected boolean isRecursive()
    {
        if (!modes.isEmpty() && modes.peek() == Mode.RECURSIVE)
        {
            return true;
        }
        return false;
    }

    /**
     * All ids come from the shared idGenerator, so the same object keeps one id across chunks,
     * maps and references.
     */
    public String id(EObject eObject)
    {
        return idGenerator.getID(eObject);
    }

    protected String id(URI uri)
    {
        return idGenerator.getID(uri);
    }

    protected String id(String uri)
    {
        return idGenerator.getID(uri);
    }

    /**
     * Generate a file name from the given chunk prefix.
     * 
     * @param prefix
     *            a file prefix
     * @param index
     *            a file index
     * @param ext
     *            a file extension
     * @return file name
     */
    static String fileName(String prefix, int index, String ext)
    {
        // fileName("models", 3, "json") gives "models.00000003.json", and the zero padding keeps
        // the files in order when sorted by name.
        return String.format("%s.%08d.%s", prefix, index, ext);
    }

    static String timeToString(long time)
    {
        // For 3723000 ms, sec is 3723, min is 62 and h is 1, giving "3723000 ms ( 1 h 2 min 3
        // sec)".
        long sec = time / 1000;
        long min = sec / 60;
        long h = min / 60;
        return String.format("%d ms ( %d h %d min %d sec)", time, h, min % 60, sec % 60);
    }

    /**
     * Delete resources
     * 
     * @param file
     * @param monitor
     */
    static void deleteTree(File file, IProgressMonitor monitor)
    {
        // Deletes depth-first, children before their folder. A cancel stops the deletion and
        // leaves the rest in place.
        if (file == null || !file.exists())
            return;
        if (monitor.isCanceled())
            return;
        monitor.subTask("Cleaning temporary storage..");
        if (file.isDirectory())
        {
            for (File nested : file.listFiles())
            {
                monitor.worked(1);
                deleteTree(nested, monitor);
            }
        }
        // The result of delete is ignored, so undeletable files stay, and getFSStore's
        // createDirectories then reuses the existing folder.
        file.delete();
    }

    public String getISO8601StringForDate(long time)
    {
        // non-positive times are written as -1
        if (time <= 0)
            return "-1";
        // The shared format is set to UTC, so 1000 gives "1970-01-01T00:00:01Z", while 0 and
        // negative times return "-1" above.
        Date date = new Date(time);
        return iso8601Format.format(date);
    }

    /**
     * Serializes engine configuration into a binary blob.
     */
    public byte[] getEncodedConfiguration()
    {
        byte[] result = ExporterVersion.get();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            out.write(ExporterVersion.get());
            // The ID mode ordinal is written as one byte after the version bytes, so mode ordinal
            // 1 appends 0x01. If anything fails, the result falls back to the version bytes alone.
            out.write(this.idGenerator.mode.ordinal());
            result = out.toByteArray();
        }
        catch (Exception e)
        {
            // ignore
        }
        return result;
    }

    /**
     * Returns an export report.
     */
    public Report getReport()
    {
        // Returns a snapshot of the counters; the status is the live verdict object.
        return new Report(verdict, objectCounter.get(), issueCounter.get());
    }

    /**
     * Add new status.
     */
    public JSONExporter addStatus(int sev, String msg, Throwable e)
    {
        // Wraps the message and exception in a Status with this plugin's id before adding it to
        // the verdict.
        return addStatus(new Status(sev, ExporterUIPlugin.PLUGIN_ID, msg, e));
    }

    /**
     * Fail with specified status.
     */
    public JSONExporter addStatus(IStatus status)
    {
        // A null status is ignored, and the exporter is returned for chaining.
        if (status != null)
            verdict.add(status);
        return this;
    }

    private String encode(String str) throws UnsupportedEncodingException
    {
        // URLEncoder applies form encoding, which turns spaces into "+"; these become %20 for use
        // in paths and query values. A literal "+" in the input is already %2B and stays
        // unaffected, so "A B+C" becomes "A%20B%2BC".
        return URLEncoder.encode(str, "UTF-8").replaceAll("[+]", "%20");
    }

    /**
     * Returns a URL corresponding to the recently exported design
     */
    public String getDesignURL() throws UnsupportedEncodingException
    {
        // Appends /web?design=<encoded name> to the target URL as given, plus the encoded local
        // configuration when one is set; a design "A B" with configuration "c" adds
        // /web?design=A%20B&oslc_config.context=c.
        String url = targetURL + "/web?design=" + encode(designName);
        if (this.localConfiguration != null)
        {
            url += "&oslc_config.context=" + encode(this.localConfiguration);
        }
        return url;
    }

    // date format
    public final DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    // sequence diagram stereotype handling
    static final String SEQDIAG_STEREOTYPE_MIGRATE = "SEQDIAG_STEREOTYPE_MIGRATE";

    // modeler preference keys changed during export
    private static final String RESOURCE_RESOLUTION_METHOD = "resolution_method";
    /**
     * preLoad forces both modeler preferences and postLoad writes their saved values back.
     */
    private static final String WARN_FOR_BROKEN_REFERENCES = "warn_broken_references";

    // saved preference values restored after export
    private int repairFlag;
    /**
     * These three fields are written by preLoad and read by postLoad; they only hold the user's
     * values once preLoad has run.
     */
    private boolean showBRWarnDialog;
    private String seqDiagMigrate;
}
