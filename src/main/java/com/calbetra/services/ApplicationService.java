/*
 * Holds the per-UI state of one user session: the signed-in user, at most one open product with
 * its model, and in-memory backups of that model. It also fronts the user, product, configuration
 * and mail services that subclasses supply. Instances are found through the session's UI_BUFFER
 * map by UI id. A product becomes current either by opening stored content or by a ProductPayload
 * on the service's own event bus, which createNewProduct posts. In both cases createModel builds
 * the model and this service registers as its observer, so model changes are re-posted on the bus;
 * an EmptyState event disposes the product and drops every backup.
 */
package com.calbetra.services;

import com.google.common.eventbus.Subscribe;
import com.calbetra.build.BuildProperties;
import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.fk.api.FkModelFactory;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.events.EmptyState;
import com.calbetra.fk.events.ProductPayload;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.impl.model.FkModelInternals;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.impl.observer.ModelListener;
import com.calbetra.fk.impl.observer.ModelObserver;
import com.calbetra.fk.wizard.call.CallToStart;
import com.calbetra.services.util.MimeType;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.config.ConfigException;
import com.calbetra.services.config.ConfigManager;
import com.calbetra.services.config.ContentProvider;
import com.calbetra.services.config.LongProperty;
import com.calbetra.services.config.StringProperty;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.data.Annex;
import com.calbetra.services.data.AnnexContent;
import com.calbetra.services.data.AnnexMetadata;
import com.calbetra.services.data.AnnexMetadataFilter;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.CurrentProduct;
import com.calbetra.services.data.CurrentUser;
import com.calbetra.services.data.DropBoxMetadata;
import com.calbetra.services.data.MailMetadata;
import com.calbetra.services.data.Product;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductArtifactContent;
import com.calbetra.services.data.ProductArtifactMetadata;
import com.calbetra.services.data.ProductArtifactType;
import com.calbetra.services.data.ProductBinArtifactMetadata;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.SharedProductMetadata;
import com.calbetra.services.data.SharedProductMetadataFilter;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserPreferences;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.i18n.LocaleChangeEvent;
import com.vaadin.flow.i18n.LocaleChangeObserver;
import com.vaadin.flow.server.VaadinSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ProxySelector;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses supply five hooks: user service, product repository, optional content provider,
 * optional mail service and executor. The rest of the class is built on them. It implements
 * ModelObserver so that each registered model can report changes back, and LocaleChangeObserver so
 * that a Vaadin locale change reaches setLocale.
 */
public abstract class ApplicationService implements ModelObserver, Loggable, LocaleChangeObserver
{
   private static final long serialVersionUID = -9143767876949726694L;
   /**
    * Session attribute name under which a ConcurrentSkipListMap from UI id to service instance is
    * kept. getCurrent and getForUi read it, but nothing in this class writes it, so the entry must
    * be put there before either lookup runs.
    */
   public static final String UI_BUFFER = "UI_BUFFER";
   /** The JVM's proxy selector before any user's proxy: the one a user's proxy hands other schemes on to. */
   private static final ProxySelector DEFAULT_PROXY_SELECTOR = ProxySelector.getDefault();
   /**
    * Pushed into the open product by setLocale and copied into each new CurrentProduct; null after
    * the no-argument constructor until setLocale or a locale change event sets it.
    */
   private Locale locale;
   /**
    * Copied into each new CurrentProduct and pushed to an open one by setTimeZoneOffset; stays 0
    * until set.
    */
   private int timeZoneOffset;
   /**
    * Handed to the repository's revokeToken when an open product is disposed; only setArchiveKey
    * assigns it.
    */
   private String archiveKey;
   /**
    * Source of the main configuration used for every message text; getMessages dereferences it, so
    * it must be set before product creation or artifact naming.
    */
   private ConfigManager configProvider;
   /**
    * Private bus of this service: model changes, product payloads, CallToStart, Sentinel and
    * EmptyState events all travel over it.
    */
   private final SerializableEventBus eventBus;
   /**
    * Empty until login, setCurrentUser or refreshCurrentUser runs; several methods call get() on
    * it without a check and then fail with NoSuchElementException when nobody is signed in.
    */
   private Optional<CurrentUser> currentUser;
   /**
    * At most one product is open per service; empty means none. setCurrentProduct fills it and
    * onProductDispose is the only place that empties it.
    */
   private Optional<CurrentProduct> currentProduct;
   /**
    * Serialized snapshots of the current model keyed by a caller-chosen source id. Being a
    * ConcurrentHashMap it rejects null keys, which is why callers guard against null ids;
    * onProductDispose clears it completely.
    */
   private final Map<String, byte[]> backupStore;
   /**
    * Plain flag exposed through isInitialized and setInitialized; nothing else in this class reads
    * or writes it.
    */
   private boolean initialized;
   private final NavigationState state;
   
   /**
    * Leaves locale and configuration provider null, so setLocale and setConfigProvider must follow
    * before any locale- or message-dependent call.
    */
   public ApplicationService()
   {
      this(null, null);
   }
   
   public ApplicationService(final Locale locale, final ConfigManager provider)
   {
      super();
      this.locale = locale;
      this.currentUser = Optional.empty();
      this.currentProduct = Optional.empty();
      this.backupStore = new ConcurrentHashMap<>();
      this.configProvider = provider;
      this.eventBus = new SerializableEventBus();
      // Registering this instance wires its @Subscribe handlers, onProductReady and
      // onProductDispose, to its own bus, so posting a ProductPayload or EmptyState on it opens or
      // disposes a product.
      this.eventBus.register(this);
      this.state = new NavigationState();
   }
   /*
    * Returns the Application Service instance associated with the current UI via the UI_BUFFER session attribute.
    * The UI_BUFFER maps each UI id of the session to its service instance.
    */
   public static ApplicationService getCurrent()
   {
      ApplicationService service = null;
      
      // UI.getCurrent is bound to the thread handling a UI request; code running elsewhere, such
      // as executor tasks, gets null and thus the exception below.
      UI current = UI.getCurrent();
      if (current != null)
      {
         // The map value for this UI's id is returned as found; a UI without an entry yields null,
         // not an exception.
         service = (ApplicationService)((ConcurrentSkipListMap)current.getSession().getAttribute(UI_BUFFER)).get(current.getUIId());
      }
      
      else
      {
         throw new RuntimeException(String.format("%s#get: could not obtain application service as no current UI is present", ApplicationService.class.getSimpleName()));
      }
      
      return service;
   }
   /*
    * Returns the Application Service instance associated with a specified UI via the UI_BUFFER session attribute.
    * The UI_BUFFER maps each UI id of the session to its service instance.
    */
   @SuppressWarnings("unchecked")
   public static ApplicationService getForUi(final int uiId)
   {
      ApplicationService service = null;
      // Without a current session there is no list of UIs to search, so the method throws instead
      // of returning null.
      if (VaadinSession.getCurrent() != null)
      {
         // Scans every UI of the current session for the requested id and takes the first match;
         // UIs of other sessions are never found.
         Optional<UI> first = VaadinSession.getCurrent().getUIs().stream().filter(ui -> ui.getUIId() == uiId).findFirst();
         if (first.isPresent())
         {
            // Same map lookup as in getCurrent; a matching UI with no registered service still
            // yields null.
            service = ((ConcurrentSkipListMap<Integer, ApplicationService>)first.get().getSession().getAttribute(UI_BUFFER)).get(first.get().getUIId());
         }
         else
         {
            throw new RuntimeException(String.format("%s#get: no application service available for ui:%s", 
                                       ApplicationService.class.getSimpleName(), uiId));
         }
      }
      else
      {
         throw new RuntimeException(String.format("%s#get: could not search for ui:%s as no session is present", 
               ApplicationService.class.getSimpleName(), uiId));
      }
      
      return service;
   }
   
   /**
    * Supplies the service used to persist users; login and refreshCurrentUser save through it.
    */
   protected abstract UserService getUserService();
   
   /**
    * Supplies the repository that almost every product, annex, artifact and sharing call below
    * delegates to.
    */
   protected abstract ProductService getProductRepository();
   
   /**
    * Empty when no configuration content provider exists; the setting and resource lookups then
    * throw UnsupportedOperationException.
    */
   protected abstract Optional<ContentProvider> getConfigManager();
   
   /**
    * Empty when mail is not available; sendMail then throws UnsupportedOperationException.
    */
   protected abstract Optional<MailService> getMailService();
   
   public abstract ExecutorService getExecutor();
   
   public Optional<CurrentUser> getCurrentUser()
   {
      return currentUser;
   }
   
   public void login(final User user) throws UserException
   {
      // Saves the user through the user service first, so the current user becomes the persisted
      // copy. Proxy preferences are then applied with userRefreshed false, so a disabled proxy
      // leaves any existing JVM selector in place.
      setCurrentUser(user, true);
   }
   
   public void setCurrentUser(final User user, final boolean fromService) throws UserException
   {
      // With fromService true the user is saved and proxy settings applied; with false the given
      // object is wrapped as is, with no save and no proxy change.
      if (fromService)
      {
         User savedUser = getUserService().saveUser(user);
         // CurrentUser is filled by a lambda returning the saved user; a lambda is never null, so
         // the optional is present even if the service returned null.
         currentUser = Optional.ofNullable(()-> savedUser);
         configureProxy(savedUser, false);
      }
      
      else
      {
         // Same wrapping as above, but around the caller's object rather than a saved copy.
         currentUser = Optional.ofNullable(()-> user);
      }
   }
   
   public void refreshCurrentUser(final User user) throws UserException
   {
      // Unlike login this passes userRefreshed true. A user who has switched the proxy off
      // therefore also clears the JVM-wide selector.
      User savedUser = getUserService().saveUser(user);
      currentUser = Optional.ofNullable(()-> savedUser);
      configureProxy(savedUser, true);
   }
   
   public Optional<User> findUser(final String email) throws UserException
   {
      // Plain lookup by email through the user service; it does not change the current user.
      return getUserService().findUserByEmail(email);
   }
   
   public static String getTaxPeriod()
   {
      // Reads the tax.period build property. When it is null or empty the result is the current
      // calendar year of the system clock, formatted as digits. createNewProduct feeds this into
      // Integer.parseInt, so a non-numeric property value makes product creation fail.
      String taxPeriod = BuildProperties.getProperty("tax.period");
      if (StringUtils.isNotEmpty(taxPeriod))
      {
         return taxPeriod;
      }
      else
      {
         return String.valueOf(OffsetDateTime.now().getYear()); 
      }
   }
   
   public AppConfiguration getMessages()
   {
      // Dereferences configProvider without a check; after the no-argument constructor this needs
      // setConfigProvider first.
      return configProvider.getMainConfig();
   }
   
   public void setConfigProvider(final ConfigManager provider)
   {
      this.configProvider = provider;
   }
   
   public SerializableEventBus getEventBus()
   {
      return eventBus;
   }
   
   /*
    * Returns the currently set locale for this Application Service.
    */
   public Locale getLocale()
   {
      return locale;
   }
   
   /*
    * Sets the locale for this Application Service and for the current product, if any.
    */
   public void setLocale(final Locale locale)
   {
      this.locale = locale;
      // Keeps an open product in step with the service, so model texts follow the new locale at
      // once; with no product open only the field changes.
      getCurrentProduct().ifPresent(product -> product.setLocale(locale));
   }
   
   @Override
   public void localeChange(LocaleChangeEvent event)
   {
      // Invoked by Vaadin on a locale change and routed through setLocale, so the open product is
      // updated too.
      setLocale(event.getLocale());
   }
   
   /*
    * Returns the currently set time zone offset for this Application Service.
    */
   public int getTimeZoneOffset()
   {
      return timeZoneOffset;
   }
   
   /*
    * Sets the time zone offset for this Application Service and for the current product, if any.
    */
   public void setTimeZoneOffset(final int timeZoneOffset)
   {
      this.timeZoneOffset = timeZoneOffset;
      // Same propagation as setLocale: the open product receives the new offset immediately.
      getCurrentProduct().ifPresent(product -> product.setTimeZoneOffset(timeZoneOffset));
   }
   
   public String getArchiveKey()
   {
      return archiveKey;
   }
   
   public void setArchiveKey(final String archiveKey)
   {
      this.archiveKey = archiveKey;
   }

   public boolean isInitialized()
   {
      return initialized;
   }
   
   public void setInitialized(boolean initialized)
   {
      this.initialized = initialized;      
   }
   
   public final NavigationState getState()
   {
      return state;
   }
   
   public List<ProductMetadata> getSessionProducts()
   {
      List<ProductMetadata> result = null;
      if (VaadinSession.getCurrent() != null)
      {
         // The session stores this list under its class key, List.class, so only one such list can
         // live there. The cast is unchecked and element types are not verified; outside a session
         // the method returns null.
         @SuppressWarnings("unchecked")
         List<ProductMetadata> productList = VaadinSession.getCurrent().getAttribute(List.class);
         result = productList;
      }
      
      return result;
   }
   
   @Override
   public void modelChanged(final ComponentUpdateEvent event)
   {
      // Called by each model this service registered with; the change is re-posted on the service
      // bus so subscribers react without holding a reference to the model.
      getEventBus().post(event);
   }
   
   @Subscribe
   public void onProductReady(final ProductPayload payload) throws ServiceRuntimeException
   {
      try
      {
         // The model is built for the meta version stored in the payload's metadata, so the bytes
         // are read by the meta model of that same version.
         FkModel model = createModel(payload.getMetadata().getMetaVersion());
         model.read(new ByteArrayInputStream(payload.getBytes()));
         // The product is wrapped with this service's bus, locale and offset, and the service then
         // registers as observer on the model, so later edits flow back through modelChanged.
         CurrentProduct product = new CurrentProduct(model, payload.getMetadata(), getEventBus(), getLocale(), getTimeZoneOffset());
         ((FkModelImpl)model).getObserverRegistry().addObserver(this);
         // The product becomes current before CallToStart is posted, so handlers of that event can
         // already reach it through getCurrentProduct.
         setCurrentProduct(product);
         getEventBus().post(new CallToStart());
      }
      catch(Exception e)
      {   
         // Any failure, from a missing meta model to unreadable bytes, is logged and rethrown
         // unchecked. A failure before setCurrentProduct leaves the current product as it was.
         getLogger().log(Level.SEVERE, String.format("%s#onProductReadyForPublish: error when trying to make a product available to the app:%s", 
                                                      this.getClass().getSimpleName(), payload.getMetadata().getName()), e);
         throw new ServiceRuntimeException(String.format("%s#onProductReadyForPublish: error when trying to make a product available to the app:%s", 
               this.getClass().getSimpleName(), payload.getMetadata().getName()), e);
      }
   }
   
/*
 * Returns a new model instance designed to work with the preferred kernel version indicated in the config properties.
 */
   public FkModel createNewModel() throws ServiceRuntimeException
   {
      FkModel model = null;
      String kernelVersion = null;
      try
      {
         // The kernel version comes from the factory properties under kernel.preferred.version; if
         // that key is absent, null is passed to createModel.
         kernelVersion = FkModelFactory.getProperties().getProperty("kernel.preferred.version");
         model = createModel(kernelVersion);
      }
      
      catch(Exception e)
      {
         // createModel already logs and wraps its own failures, so one failure here is logged
         // twice and nested two ServiceRuntimeExceptions deep.
         getLogger()
            .log(Level.SEVERE, 
              String.format("%s#getNewModel: error in initializing a new FK model for kernel version:%s", 
                 this.getClass().getSimpleName(), kernelVersion), e);
         throw new ServiceRuntimeException(String.format("%s#getNewModel: error in initializing a new FK model for kernel version:%s", 
              this.getClass().getSimpleName(), kernelVersion), e);
      }
      
      return model;
   }
   
/*
 * Returns a new model instance designed to work with the specified kernel version.
 */
   public FkModel createModel(final String kernelVersion) throws ServiceRuntimeException
   {
      FkModel model = null;
      try
      {
         // The meta model is looked up by kernel version. A null result is turned into a
         // ServiceRuntimeException here, which the catch below logs and wraps once more.
         FkMetaModel metaModel = FkModelFactory.findMetaModel(kernelVersion);
         if (metaModel != null)
         {
            // Every model returned has been prepared and carries a fresh ModelListener, so callers
            // only read or load content into it.
            model = metaModel.newModel();
            model.prepare();
            ((FkModelImpl)model).setListener(new ModelListener());
         }
         else
         {
            throw new ServiceRuntimeException(String.format("%s#getNewModel: no meta model found for kernel version: %s", 
                  this.getClass().getSimpleName(), kernelVersion));
         }
      }
      catch(Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#getNewModel: error in initializing a new FK model for kernel version:%s", 
               this.getClass().getSimpleName(), kernelVersion), e);
         throw new ServiceRuntimeException(String.format("%s#getNewModel: error in initializing a new FK model for kernel version: %s", 
               this.getClass().getSimpleName(), kernelVersion), e);
      }
      return model;
   }
   /*
    * Returns true if there is a current product and it reports unsaved changes.
    */
   public boolean isDirty()
   {
      // Reports false when nothing is open, so callers can ask without checking for a product
      // first.
      return getCurrentProduct().isPresent() ? getCurrentProduct().get().isDirty() : false;
   }
   
   /*
    * Returns true if there is a currently open product in this application session.
    */
   public boolean hasCurrentProduct()
   {
      return getCurrentProduct().isPresent();
   }
   
   public void discardBackup(final String sourceId)
   {
      // The null check is needed because ConcurrentHashMap.remove throws NullPointerException for
      // a null key; an unknown id is simply a no-op.
      if (sourceId != null )
      {
         getBackupStore().remove(sourceId);
      }
   }
   
   /*
    * Returns the current product, if available, otherwise an empty optional. 
    */
   public Optional<CurrentProduct> getCurrentProduct()
   {
      return currentProduct;
   }
   
   /*
    * Returns an optional with a product of the current user, if found in persistence.
    */
   public Optional<Product> getProduct(final String metaVersion, final String name) throws ServiceException
   {
      // A signed-in user is required, since products are looked up per user; without one this
      // throws IllegalStateException before the repository is called.
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#getProduct: no current user available to the application", 
                                                                                  this.getClass().getSimpleName()));
      return getProductRepository().findProduct(getCurrentUser().get().getUser(), metaVersion, name);
   }
   
   /*
    * Returns a stream of product metadata of the current user, based on the specified filter, sort orders and limits.
    */
   public Stream<ProductMetadata> findProducts(final int nRecordsPerFetch, final int alreadyFetched, final ProductMetadataFilter filter, 
                                               final List<QuerySortOrder> sortOrders) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#getProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // The repository takes offset first and page size second, the reverse of this method's
      // parameters. For example, findProducts(50, 100, f, s) calls listProductMetadata(100, 50,
      // user, f, s).
      return getProductRepository().listProductMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter, sortOrders);
   }
   
   /*
    * Counts the product metadata of the current user, based on the specified filter and limits.
    */
   public int countProducts(final int nRecordsPerFetch, final int alreadyFetched, final ProductMetadataFilter filter) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#countProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Same offset/size swap as findProducts, so counts match the page the grid asked for.
      return getProductRepository().countProductMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter);
   }
   
   /*
    * Returns a stream of shared product metadata of the current user, based on the specified filter, sort orders and limits.
    */
   public Stream<SharedProductMetadata> findSharedProducts(final int nRecordsPerFetch, final int alreadyFetched, final SharedProductMetadataFilter filter, 
                                                           final List<QuerySortOrder> sortOrders) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#getSharedProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Lists shares scoped to the current user, with the same parameter swap as findProducts.
      return getProductRepository().listSharedProductMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter, sortOrders);
   }
   
   public Stream<SharedProductMetadata> findSharedWithMeProducts(final int nRecordsPerFetch, final int alreadyFetched, final SharedProductMetadataFilter filter, 
                                                                 final List<QuerySortOrder> sortOrders) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#getSharedWithMeProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Requires a signed-in user, yet passes null in the user position of the same repository
      // call that findSharedProducts uses; what null selects is decided by the repository.
      return getProductRepository().listSharedProductMetadata(alreadyFetched, nRecordsPerFetch, null, filter, sortOrders);
   }
   
   /*
    * Counts the shared product metadata of the current user, based on the specified filter and limits.
    */
   public int countSharedProducts(final int nRecordsPerFetch, final int alreadyFetched, final SharedProductMetadataFilter filter) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#countSharedProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Counterpart of findSharedProducts, scoped to the current user.
      return getProductRepository().countSharedProductMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter);
   }
   
   public int countSharedWithMeProducts(final int nRecordsPerFetch, final int alreadyFetched, final SharedProductMetadataFilter filter) throws ServiceRuntimeException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#countSharedWithMeProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Counterpart of findSharedWithMeProducts: again null in the user position.
      return getProductRepository().countSharedProductMetadata(alreadyFetched, nRecordsPerFetch, null, filter);
   }
   
   public int unshareProducts(final List<SharedProductMetadata> toUnshare) throws ServiceException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#unshareProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Returns whatever count the repository reports for the removed shares of the current user.
      return getProductRepository().removeSharedProductMetadata(getCurrentUser().get().getUser(), toUnshare);
   }
   
   public void shareProducts(final List<SharedProductMetadata> toShare) throws ServiceException
   {
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#shareProducts: no current user available to the application", 
            this.getClass().getSimpleName()));
      // Adds each given share under the current user; an empty list is passed through unchanged.
      getProductRepository().addSharedProductMetadata(getCurrentUser().get().getUser(), toShare);
   }
   
   public void clearSharedAccess() throws ServiceException
   {
      // Has no user check of its own: with nobody signed in, Optional.get throws
      // NoSuchElementException before the repository is reached.
      getProductRepository().logout(getCurrentUser().get().getUser());
   }
   
   public Pair<List<String>, List<String>> getSharedUsers() throws ServiceException
   {
      // Returns the repository's pair of user lists for the current user; same unchecked get() as
      // clearSharedAccess.
      return getProductRepository().getUserAccess(getCurrentUser().get().getUser());
   }
   
   public final byte[] processBytes(final byte[] bytes)
   {
      // Pure delegation to the repository; no user or product state is touched.
      return getProductRepository().transformBytes(bytes);
   }
   
   public void resetSharing() throws ServiceException
   {
      // Calls the repository's unlockUser for the current user; same precondition as
      // clearSharedAccess.
      getProductRepository().unlockUser(getCurrentUser().get().getUser());
   }
   
   public ActiveModel getCurrentModel()
   {
      // Unlike getCurrentProduct this refuses the empty case with IllegalStateException, so
      // callers always get a model.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getCurrentModel: no current product available to the application", 
                                                                                      this.getClass().getSimpleName()));
      return getCurrentProduct().get().getModel();
   }
   
   public void backup(final String sourceId) throws ServiceRuntimeException
   {
      // Needs an open product and a non-null, non-empty source id; anything else is logged and
      // thrown instead of being ignored.
      if ((getCurrentProduct().isPresent() && sourceId != null) && !sourceId.isEmpty())
      {
         try
         {
            // 32768 is only the initial buffer capacity; the stream grows as large as the saved
            // model needs.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(32768))
            {
               ((FkModel)getCurrentProduct().get().getModel()).save(out);
               // put replaces any earlier snapshot under the same id, so only the latest backup
               // per source id survives.
               getBackupStore().put(sourceId, out.toByteArray());
            }
         }
         catch (Exception e)
         {
            getLogger().log(Level.SEVERE, String.format("%s#backup: failed to backup current product for source identifier:%s", 
                                                        this.getClass().getSimpleName(), sourceId), e);
            throw new ServiceRuntimeException(String.format("%s#backup: failed to backup current product for source identifier:%s", 
                                                            this.getClass().getSimpleName(), sourceId), e);
         }
      }
      
      else
      {
         getLogger().log(Level.SEVERE, String.format("%s#backup: cannot backup non-existent current product for source identifier:%s", 
                                                     this.getClass().getSimpleName(), sourceId));
         throw new ServiceRuntimeException(String.format("%s#backup: cannot backup non-existent current product for source identifier:%s", 
                                                         this.getClass().getSimpleName(), sourceId));
      }
      
   }
   
   public void restoreFromBackup(final String sourceId) throws ServiceRuntimeException
   {
      // Reached only when a product is open and a backup exists under the id; both must hold.
      if (getCurrentProduct().isPresent() && getBackupStore().containsKey(sourceId))
      {
         try (ByteArrayInputStream in = new ByteArrayInputStream(getBackupStore().get(sourceId)))
         {
            // A fresh model for the product's meta version is built and filled from the snapshot
            // rather than refilling the live one, and is then swapped into the current product.
            FkModel model = createModel(getCurrentProduct().get().getMetadata().getMetaVersion());
            model.read(in);
            getCurrentProduct().get().setModel(model);
            ((FkModelImpl)model).getObserverRegistry().addObserver(this);
            // Sentinel is posted after the swap and observer registration, so its handlers see the
            // restored model.
            getEventBus().post(new Sentinel());
         }
         catch(Exception e)
         {
            getLogger().log(Level.SEVERE, String.format("%s#restoreFromBackup: error when trying to restore product for source identifier:%s", 
                                                        this.getClass().getSimpleName(), sourceId), e);
            throw new ServiceRuntimeException(String.format("%s#restoreFromBackup: error when trying to restore product for source identifier:%s", 
                                                            this.getClass().getSimpleName(), sourceId), e);
         }
         finally
         {
            // The backup is removed whether the restore succeeded or failed, so each snapshot can
            // be restored at most once.
            getBackupStore().remove(sourceId);
         }
      }
      
      else
      {
         // Covers both no open product and no backup stored under the id.
         getLogger().log(Level.SEVERE, String.format("%s#restoreFromBackup: could not restore product for source identifier:%s as no current product is present", 
                                                     this.getClass().getSimpleName(), sourceId));
         throw new ServiceRuntimeException(String.format("%s#restoreFromBackup: error when trying to restore product for source identifier:%s as no current product is present", 
                                                         this.getClass().getSimpleName(), sourceId));
      }
   }
   
   @Subscribe
   public void onProductDispose(final EmptyState emptyState)
   {
      try
      {
         try
         {
            // The archive token is revoked only while a product is open, using whatever archiveKey
            // was last set.
            if (getCurrentProduct().isPresent())
            {
               getProductRepository().revokeToken(getArchiveKey());
            }
         }
         catch(Exception e)
         {
            // A failed revocation is only logged as a warning, so disposal of the product still
            // goes ahead.
            getLogger().log(Level.WARNING, String.format("%s#onProductReadyForDispose: errors when disposing of current archive from memory", 
                                                         this.getClass().getSimpleName()), e);
         }
         // The service detaches from the model before the product is disposed with the bus, so no
         // change events reach it during teardown.
         getCurrentProduct().ifPresent(product ->
            {
               ((FkModelImpl)product.getModel()).getObserverRegistry().removeObserver(this);
               product.dispose(getEventBus());
            });
      }
      catch(Exception e)
      {
         // Errors in the dispose step are logged as warnings and not rethrown, since the finally
         // block must still reset state.
         getLogger().log(Level.WARNING, String.format("%s#onProductReadyForDispose: errors when disposing of current product", 
                                                      this.getClass().getSimpleName()), e);
      }
      finally
      {
         // Runs even after failures: no product stays current and every backup is dropped, ready
         // for the next open.
         currentProduct = Optional.empty();
         getBackupStore().clear();               
      }
   }
   
   public final Pair<ProductMetadata, byte[]> saveCurrentProduct() throws ServiceException
   {
      // Alias for updateProduct(false), used before creating artifacts and archives.
      return updateProduct(false);
   }
   
   public final Pair<ProductMetadata, byte[]> updateProduct(final boolean afterLogin) throws ServiceException
   {
      Pair<ProductMetadata, byte[]> result = null;
      // Returns null when no product is open instead of throwing, so callers that need data must
      // check for a product first.
      if (getCurrentProduct().isPresent())
      {
         try
         {
            // preUpdateProduct serializes the model and stamps change date, user and size into the
            // current metadata, returning both for the save.
            Pair<ProductMetadata, byte[]> updatedData = preUpdateProduct();
            // The afterLogin flag is passed straight to the repository; this class gives it no
            // meaning of its own.
            ProductMetadata updatedRef = getProductRepository().saveProductMetadata(updatedData.getKey(), updatedData.getValue(), afterLogin);
            // The result pairs the repository's returned metadata with the same bytes that were
            // written, not with a re-read copy.
            result = Pair.of(updatedRef, updatedData.getValue());
            // The returned metadata replaces the product's copy, so later saves and artifact links
            // start from what the repository holds.
            getCurrentProduct().get().setMetadata(updatedRef);
         }
         catch (Exception e)
         {
            // Any failure, including a ServiceException from preUpdateProduct, is logged and
            // wrapped anew.
            getLogger().log(Level.SEVERE, String.format("%s#updateProduct: failed to update currently opened product:%s", 
                                                        this.getClass().getSimpleName(), getCurrentProduct().get().getMetadata().getName()), e);
            throw new ServiceException(String.format("%s#updateProduct: failed to update currently opened product:%s", 
                                                     this.getClass().getSimpleName(), getCurrentProduct().get().getMetadata().getName()), e);
         }
      }
      return result;
   }
   
   public void createProductArtifact(final ProductArtifact artifact, final byte[] bytes) throws ServiceException
   {
      // An artifact always belongs to the open product; without one this throws
      // IllegalStateException before any save.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#createNewProductArtifact: " +
              "creating a new product artifact without a current product opened is not supported:%s", 
             this.getClass().getSimpleName(), artifact.getName()));
      
      //save the current product before creating the artifact
      saveCurrentProduct();
      
      try
      {
         // Its hash code serves as a per-call token inside the generated file name.
         OffsetDateTime stamp = OffsetDateTime.now();
         // The cast requires every ProductArtifact passed here to also be a
         // ProductArtifactMetadata, or a ClassCastException is wrapped below.
         ProductArtifactMetadata metadata = (ProductArtifactMetadata)artifact;
         metadata.setCreationDate(OffsetDateTime.now());
         // Only product, receipt and calculation PDFs get a generated name: a message pattern
         // filled with the stamp hash and the MIME subtype found for the artifact's MIME type.
         // Other types keep the caller's name.
         if (ProductArtifactType.PRODUCT_PDF.equals(metadata.getArtifactType()))
         {
            metadata.setName(getCurrent().getMessages().getFormattedString("taxcase.artifacts.product.name", 
                                                                           String.valueOf(stamp.hashCode()), 
                                                                           MimeType.findByType(metadata.getMimeType()).getSubtype()));
         }
         
         else if (ProductArtifactType.RECEIPT_PDF.equals(metadata.getArtifactType()))
         {
            metadata.setName(getCurrent().getMessages().getFormattedString("taxcase.artifacts.receipt.name", 
                                                                           String.valueOf(stamp.hashCode()), 
                                                                           MimeType.findByType(metadata.getMimeType()).getSubtype()));
         }
         
         else if (ProductArtifactType.CALCULATION_PDF.equals(metadata.getArtifactType()))
         {
            metadata.setName(getCurrent().getMessages().getFormattedString("taxcase.artifacts.calculation.name", 
                                                                           String.valueOf(stamp.hashCode()), 
                                                                           MimeType.findByType(metadata.getMimeType()).getSubtype()));
         }
         // The artifact is linked to the open product's metadata and its size set to the byte
         // count, e.g. 2048 for a 2048-byte PDF.
         metadata.setProduct(getCurrentProduct().get().getMetadata());
         metadata.setSize((long) bytes.length);
         ProductArtifactContent artifactContent = new ProductArtifactContent();
         artifactContent.setArtifactMetadata(artifact);
         artifactContent.setContent(bytes);
         // When the repository returns updated product metadata it replaces the open product's
         // copy; an empty result leaves the metadata untouched.
         getProductRepository()
            .uploadProductArtifact(artifact, artifactContent)
             .ifPresent(updatedMetadata -> getCurrentProduct().ifPresent(product -> product.setMetadata(updatedMetadata)));
      }
      catch (Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#createNewProductArtifact: failed to create a new product artifact:%s", 
                                                     this.getClass().getSimpleName(), artifact.getName()), e);
         throw new ServiceException(String.format("%s#createNewProductArtifact: failed to create a new product artifact:%s", 
                                                  this.getClass().getSimpleName(), artifact.getName()), e);
      }
   }
   
   public Optional<Pair<ProductArtifact, ArtifactContent>> getLastReceipt() throws ServiceException
   {
      // Only the open product's receipts are searched, so one must be open.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getLastReceipt: " +
                                                             "obtaining the last receipt for a product which is not opened is not supported", 
                                                             this.getClass().getSimpleName()));
      Optional<Pair<ProductArtifact, ArtifactContent>> result = Optional.empty();
      Optional<CurrentProduct> openedProduct = getCurrentProduct();
      // A null or empty receipt list yields an empty optional, with no repository call.
      if (openedProduct.isPresent() && 
          openedProduct.get().getMetadata().getReceiptArtifacts() != null && 
          !openedProduct.get().getMetadata().getReceiptArtifacts().isEmpty())
      {
         try
         {
            // Sorting by creation date descending and taking the first element picks the newest
            // receipt; with receipts dated day 1, day 3 and day 2, the day 3 receipt is
            // downloaded.
            Optional<ProductArtifact> lastReceipt = openedProduct
                                                       .get()
                                                       .getMetadata()
                                                       .getReceiptArtifacts()
                                                       .stream()
                                                       .map(ProductArtifact.class::cast)
                                                       .sorted(Comparator.comparing(ProductArtifact::getCreationDate).reversed())
                                                       .findFirst();
            // Returns the artifact together with its downloaded content.
            if (lastReceipt.isPresent()) result = Optional.of(Pair.of(lastReceipt.get(), getProductRepository().downloadArtifact(lastReceipt.get())))      ;
         }
         catch(Exception e)
         {
            throw new ServiceException(String.format("%s#getLastReceipt: failed to obtain last receipt for product:%s", 
                  this.getClass().getSimpleName(), openedProduct.get().getMetadata().getName()), e);
         }
      }
      return result;
   }
   
   public Optional<Pair<ProductArtifact, ArtifactContent>> getLastProductPdf() throws ServiceException
   {
      // Same precondition as getLastReceipt.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getLastProductPdf: " +
                                                             "obtaining the last product pdf for a product which is not opened is not supported", 
                                                             this.getClass().getSimpleName()));
      Optional<CurrentProduct> openedProduct = getCurrentProduct();
      Optional<Pair<ProductArtifact, ArtifactContent>> result = Optional.empty();
      // A null or empty list of product PDFs yields an empty optional, with no repository call.
      if (openedProduct.isPresent() && 
          openedProduct.get().getMetadata().getProductPdfArtifacts() != null && 
          !openedProduct.get().getMetadata().getProductPdfArtifacts().isEmpty())
      {
         try
         {
            // Same newest-first selection as getLastReceipt, applied to product PDF artifacts.
            Optional<ProductArtifact> lastPdf = openedProduct
                                                   .get()
                                                   .getMetadata()
                                                   .getProductPdfArtifacts()
                                                   .stream()
                                                   .map(ProductArtifact.class::cast)
                                                   .sorted(Comparator.comparing(ProductArtifact::getCreationDate).reversed())
                                                   .findFirst();
            // Downloads only the newest PDF.
            if (lastPdf.isPresent()) result = Optional.of(Pair.of(lastPdf.get(), getProductRepository().downloadArtifact(lastPdf.get())));
         }
         catch(Exception e)
         {
            getLogger().log(Level.SEVERE, String.format("%s#getLastProductPdf: failed to obtain last product pdf artifact for product:%s", 
                                                        this.getClass().getSimpleName(), openedProduct.get().getMetadata().getName()), e);
            throw new ServiceException(String.format("%s#getLastProductPdf: failed to obtain last product pdf artifact for product:%s", 
                  this.getClass().getSimpleName(), openedProduct.get().getMetadata().getName()), e);
         }
      }
      return result;
   }
   
   public Pair<ProductMetadata, byte[]> createProductArchiveForPublish() throws ServiceException
   {
      // Publishing always works on the open product, so one must be open.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#createProductArchiveForPublish: " +
                                                                    "creating a product archive for publishing while there is no opened product is not supported", 
                                                                    this.getClass().getSimpleName()));
      //ensure the current model version is up-to-date before publish...:
      Pair<ProductMetadata, byte[]> refreshedData = saveCurrentProduct();
      // The archive is built from the freshly saved binary pointer and bytes, so the published
      // copy matches the model at this moment.
      ProductArtifactContent artifactContent = new ProductArtifactContent();
      artifactContent.setArtifactMetadata(refreshedData.getLeft().getProductBinArtifact());
      artifactContent.setContent(refreshedData.getRight());
      // The repository's pair is returned unchanged.
      return getProductRepository().loadProductArtifact(refreshedData.getLeft(), artifactContent);
   }
   
   public DropBoxMetadata createDropBoxTicket(final Product product, final String annexType, final String ticket) throws ServiceException
   {
      // An open product is required, but the ticket is tied to the product argument, which need
      // not be the open one.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#createNewDropBoxTicket: " +
                                               "creating an IF DropBox Ticket while there is no opened product, is not supported", 
                                                this.getClass().getSimpleName()));
      // The ticket metadata is built here with the current time as creation date, then stored and
      // returned by the repository.
      DropBoxMetadata meta = new DropBoxMetadata();
      meta.setAnnexType(annexType);
      meta.setCreationDate(OffsetDateTime.now());
      meta.setProduct(product);
      meta.setTicket(ticket);
      return getProductRepository().updateDropBox(meta);
   }
   
   public Optional<DropBoxMetadata> getDropBoxTicket(final Product product, final String annexType) throws ServiceException
   {
      // Lookup by product and annex type; needs an open product like the other ticket calls.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getDropBoxTicket: " +
                                               "searching for an IF DropBox Ticket while there is no opened product, is not supported", 
                                                this.getClass().getSimpleName()));
      return getProductRepository().findDropBox(product, annexType);
   }
   
   public List<DropBoxMetadata> getAllDropBoxTickets(final Product product) throws ServiceException
   {
      // Lists every ticket of the given product; same open-product precondition.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getAllDropBoxTickets: " +
                                               "searching for all IF DropBox Tickets linked to a product, while there is no opened product, is not supported", 
                                               this.getClass().getSimpleName()));
      return getProductRepository().listDropBoxes(product);
   }
   
   public void removeDropBoxTicket(final DropBoxMetadata metadata) throws ServiceException
   {
      // Deletes the given ticket; same open-product precondition.
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#removeDropBoxTicket: " +
                                               "removing an IF DropBox Ticket linked to a product, while there is no opened product, is not supported", 
                                               this.getClass().getSimpleName()));
      getProductRepository().deleteDropBox(metadata);
   }
   
   public Annex saveAnnex(final Annex annex) throws ServiceException
   {
      // Delegates to the repository and returns its stored annex; no product check here.
      return getProductRepository().updateAnnex(annex);
   }
   
   public List<AnnexContent> getAllAnnexes() throws ServiceException
   {
      if (!getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#getAllAnnexes: " +
                                               "searching for annexes while a product is not opened, is not supported", 
                                               this.getClass().getSimpleName()));
      // Lists annex contents of the open product only.
      return getProductRepository().listAnnexContents(getCurrentProduct().get().getMetadata());
   }
   
   public AnnexContent getAnnexContent(final Annex annex) throws ServiceException
   {
      // Loads one annex's content without any user or product check.
      return getProductRepository().loadAnnexContent(annex);
   }
   
   /*
    * Returns a stream of annex metadata of the current user, based on the specified filter, sort orders and limits.
    */
   public final Stream<AnnexMetadata> findAnnexes(final int nRecordsPerFetch, final int alreadyFetched, final AnnexMetadataFilter filter, 
                                                  final List<QuerySortOrder> sortOrders)
   {
      // Needs a signed-in user because of the unchecked get(); same offset/size swap as
      // findProducts.
      return getProductRepository().listAnnexMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter, sortOrders);
   }
   
   /*
    * Counts the annex metadata of the current user, based on the specified filter and limits.
    */
   public int countAnnexes(final int nRecordsPerFetch, final int alreadyFetched, final AnnexMetadataFilter filter)
   {
      // Count counterpart of findAnnexes with the same swap and precondition.
      return getProductRepository().countAnnexMetadata(alreadyFetched, nRecordsPerFetch, getCurrentUser().get().getUser(), filter);
   }
   
   
   public Map<String, Integer> getAnnexSizes() throws ServiceException
   {
      // Calls get() on the current product without a check, so a product must be open.
      return getProductRepository().getAnnexCounts(currentProduct.get().getMetadata());
   }
   /*
    * Returns the total size of all the annexes associated with the currently opened product.
    */
   public int getTotalAnnexesSize() throws ServiceException
   {
      int totalSize = 0;
      try
      {
         // The total comes from the repository's countArtifacts for the open product; with none
         // open, the NoSuchElementException is caught and wrapped below.
         totalSize = getProductRepository().countArtifacts(currentProduct.get().getMetadata());
      }
      catch(Exception e)
      {
         // The ternary keeps the message from failing again when no product is open and prints
         // "null" as the id instead.
         throw new ServiceException(String.format("%s#getTotalAnnexesSize: failed to calculate total size of annexes for product:%s", 
                                                  this.getClass().getSimpleName(), currentProduct.isPresent() ? currentProduct.get().getMetadata().getId() : "null"), e);
      }
      return totalSize; 
   }
   
   public int getTotalNumberOfAnnexes() throws ServiceException
   {
      int total = 0;
      try
      {
         // Same pattern as getTotalAnnexesSize, using the repository's annex count.
         total = getProductRepository().countAnnexes(currentProduct.get().getMetadata());
      }
      catch(Exception e)
      {
         throw new ServiceException(String.format("%s#getTotalNumberOfAnnexes: failed to obtain total number of annexes for product:%s", 
               this.getClass().getSimpleName(), currentProduct.isPresent() ? currentProduct.get().getMetadata().getId() : "null"), e);
      }
      return total; 
   }
   
   public Annex createNewAnnex(final Annex annex, final byte[] bytes) throws ServiceException
   {
      Annex result = null;
      try
      {
         // The content object carries both the bytes and the annex, and both are handed to the
         // repository in one call.
         AnnexContent annexContent = new AnnexContent();
         annexContent.setContent(bytes);
         annexContent.setAnnexMetadata(annex);
         result = getProductRepository().attachAnnexContent(annex, annexContent);
      }
      catch (Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#createNewAnnex: failed to create a new annex for product:%s", 
                                                     this.getClass().getSimpleName(), annex.getName()), e);
         throw new ServiceException(String.format("%s#createNewAnnex: failed to create a new annex for product:%s", 
                                                  this.getClass().getSimpleName(), annex.getName()), e);
      }
      return result;
   }
   
   public Optional<Annex> findAnnex(final Product product, final String annexName) throws ServiceException
   {
      // Search by product and annex name, delegated as is.
      return getProductRepository().findAnnex(product, annexName);
   }
   
   public void deleteAnnex(final Annex annex) throws ServiceException
   {
      // Deletion is left entirely to the repository.
      getProductRepository().deleteAnnex(annex);
   }
   
   public ProductMetadata createNewProduct(final ProductMetadata metadata, final byte[] bytes) throws ServiceException
   {
      ProductMetadata newMetadata = null; 
      // Only one product may be open; creating while one is open throws IllegalStateException.
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#createNewProduct: " +
                                                                    "creating a new product while there is one already opened is not supported", 
                                                                    this.getClass().getSimpleName()));
      try
      {
         // Names of the metadata record and of the annex and artifact containers come from message
         // patterns; the metadata name includes the meta version.
         metadata.setMetadataName(getMessages().getFormattedString("taxcase.metadata.name", 
                                                                   metadata.getMetaVersion()));
         metadata.setAnnexesContainerName(getMessages().getString("taxcase.annexes.container.name"));
         metadata.setArtifactsContainerName(getMessages().getString("taxcase.artifacts.container.name"));
         // Owner and last-change user are both the signed-in user, whose presence is assumed
         // through get().
         metadata.setUser(getCurrentUser().get().getUser());
         metadata.setLastChangeUser(getCurrentUser().get().getUser().getUserName());
         // The application year is the numeric tax period; a non-numeric value throws
         // NumberFormatException, which is wrapped below.
         metadata.setApplicationYear(Integer.parseInt(getTaxPeriod()));
         metadata.setCreationDate(OffsetDateTime.now());
         metadata.setLastChangeDate(OffsetDateTime.now());
         // A storage location given by the caller wins; otherwise the user's preferred location is
         // used when preferences exist.
         if (!metadata.getLocation().isPresent())
         {
            UserPreferences userPreferences = getCurrentUser().get().getUser().getUserPreferences();
            if (userPreferences != null)
            {
               metadata.setLocation(userPreferences.getProductStorageLocation());
            }
         }
         // The binary artifact pointer records the model byte count and a name built from the meta
         // version.
         ProductBinArtifactMetadata binPointer = new ProductBinArtifactMetadata();
         binPointer.setSize((long) bytes.length);
         binPointer.setName(getMessages().getFormattedString("taxcase.product.name", 
                                                              metadata.getMetaVersion()));
         // The pointer and metadata refer to each other, so either can reach the other after
         // upload.
         binPointer.setProduct(metadata);
         binPointer.setCreationDate(OffsetDateTime.now());
         metadata.setProductBinArtifact(binPointer);
         ProductArtifactContent productContent = new ProductArtifactContent();
         productContent.setContent(bytes);
         productContent.setArtifactMetadata(binPointer);
         // The repository stores metadata and content together and returns the metadata to use
         // from here on.
         newMetadata = getProductRepository().attachArtifactContent(metadata, productContent);
         // Posting the payload makes onProductReady, subscribed on this bus, turn the new bytes
         // into the current product.
         getEventBus().post(new ProductPayload(bytes, newMetadata));
      }
      catch (Exception e)
      {
         // Any failure before the post leaves no product open.
         getLogger().log(Level.SEVERE, String.format("%s#createNewProduct: failed to create new product for metadata:%s", 
                                                     this.getClass().getSimpleName(), metadata.getName()), e);
         throw new ServiceException(String.format("%s#createNewProduct: failed to create new product for metadata:%s", 
                                                  this.getClass().getSimpleName(), metadata.getName()), e);
      }
      return newMetadata;
   }
   
   @Deprecated
   public Optional<ProductMetadata> createNewProductFromArchive(final String location, final String name, final String version) 
                                          throws ServiceException, AuthException, ArchiveException
   {
      Optional<ProductMetadata> result = Optional.empty();
      // Requires a signed-in user and no open product; either violation throws
      // IllegalStateException.
      if (!getCurrentUser().isPresent()) throw new IllegalStateException(String.format("%s#createNewProductFromArchive: " +
              "no current user available to the application", 
            this.getClass().getSimpleName()));
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#createNewProductFromArchive: " +
              "creating a product from an archive when another one is opened is not supported", 
            this.getClass().getSimpleName()));
      try
      {
         // Only a lookup: it returns the repository's metadata, if any, and opens nothing.
         result = getProductRepository().findProductMetadata(getCurrentUser().get().getUser(), location, name, version);
      }
      catch(ArchiveException e1)
      {
         // ArchiveException is logged only as a warning and rethrown unchanged.
         getLogger().log(Level.WARNING, String.format("%s#createNewProduct: failed to create new product from archive:%s", 
                                                      this.getClass().getSimpleName(), name), e1);
         throw e1;
      }
      catch(AuthException e2)
      {
         // AuthException and ServiceException are logged as severe and rethrown unchanged, keeping
         // their types for callers.
         getLogger().log(Level.SEVERE, String.format("%s#createNewProduct: failed to create new product from archive:%s", 
                                                     this.getClass().getSimpleName(), name), e2);
         throw e2;
      }
      catch(ServiceException e3)
      {
         getLogger().log(Level.SEVERE, String.format("%s#createNewProduct: failed to create new product from archive:%s", 
                                                     this.getClass().getSimpleName(), name), e3);
         throw e3;
      }
      catch(Exception e4)
      {
         // Any other exception is wrapped in a ServiceException.
         getLogger().log(Level.SEVERE, String.format("%s#createNewProduct: failed to create new product from archive:%s", 
                                                     this.getClass().getSimpleName(), name), e4);
         throw new ServiceException(String.format("%s#createNewProduct: failed to create new product from archive:%s", 
                                                  this.getClass().getSimpleName(), name), e4);
      }
      return result;
   }
   
   public void openProduct(final ProductArtifact artifact) throws ServiceException
   {
      // Opening is refused while another product is open.
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#openProduct: " +
                                                                    "opening a product when another one is already opened is not supported", 
                                                                    this.getClass().getSimpleName()));
      try
      {
         // Content is loaded first, then handed to openProductFromContent; its own
         // ServiceException is wrapped again here.
         openProductFromContent(getProductRepository().loadArtifactContent(artifact));
      }
      catch(Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#openProduct: error opening product:%s", 
                                                     this.getClass().getSimpleName(), artifact.getName()), e);
         throw new ServiceException(String.format("%s#openProduct: error opening product:%s", 
                                                  this.getClass().getSimpleName(), artifact.getName()), e);
      }
   }
   
   public final void openProductFromContent(final ArtifactContent content) throws ServiceException
   {
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#open: " +
                                                                    "opening a product when another one is already opened is not supported", 
                                                                    this.getClass().getSimpleName()));
      // The stream over the stored bytes is closed automatically once the model has loaded.
      try(ByteArrayInputStream in = new ByteArrayInputStream(content.getContent()))
      {
         // The meta version comes from the product linked to the artifact, so the matching meta
         // model interprets the bytes.
         FkModel model = createModel(content.getArtifactMetadata().getProduct().getMetaVersion());
         // Stored content is brought in through load with a null second argument, whereas payloads
         // and backups use read.
         model.load(in, null);
         CurrentProduct product = new CurrentProduct(model, content.getArtifactMetadata().getProduct(), getEventBus(), getLocale(), getTimeZoneOffset());
         ((FkModelImpl)model).getObserverRegistry().addObserver(this);
         // As in onProductReady, the product becomes current before CallToStart is posted.
         setCurrentProduct(product);
         getEventBus().post(new CallToStart());
      }
      catch(Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#open: error opening product for metadata:%s", 
                                                     this.getClass().getSimpleName(), content.getArtifactMetadata().getProduct().getName()), e);
         throw new ServiceException(String.format("%s#open: error opening product for metadata:%s", 
                                                  this.getClass().getSimpleName(), content.getArtifactMetadata().getProduct().getName()), e);
      }
   }
   
   public void updateProductMetadata(final ProductMetadata metadata) throws ServiceException
   {
      try
      {
         // Change date and user are stamped on the argument before the open-product check, so they
         // stay changed even when the update is refused.
         metadata.setLastChangeDate(OffsetDateTime.now());
         metadata.setLastChangeUser(getCurrentUser().get().getUser().getUserName());
         // Any open product blocks the update; the branches only choose which message to use.
         if (getCurrentProduct().isPresent())
         {
            if (getCurrentProduct().isPresent() && getCurrentProduct().get().getMetadata().getName().equals(metadata.getName()))
               throw new IllegalStateException(String.format("%s#updateProductMetadata: " +
                     "updating product metadata for current opened product is not supported", 
                     this.getClass().getSimpleName()));
            else throw new IllegalStateException(String.format("%s#updateProductMetadata: " +
              "updating product metadata for a product while another one is opened is not supported", 
              this.getClass().getSimpleName()));
         }
         // Reached only when no product is open.
         getProductRepository().refreshProductMetadata(metadata);
      }
      catch(Exception e)
      {
         // The IllegalStateExceptions above are caught here and reach callers as ServiceException.
         getLogger().log(Level.SEVERE, String.format("%s#updateProductMetadata: error updating metadata for product:%s", 
                                                     this.getClass().getSimpleName(), metadata.getId()), e);
         throw new ServiceException(String.format("%s#updateProductMetadata: error updating metadata for product:%s", 
                                                  this.getClass().getSimpleName(), metadata.getId()), e);
      }
   }
   
   public void deleteProduct(final Product product) throws ServiceException
   {
      // An open product blocks deletion, even if it is a different one.
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#deleteProduct: " +
                                                              "product cannot be deleted wile it is opened:%s", 
                                                              this.getClass().getSimpleName(), product.getName()));
      try
      {
         // Deletion is delegated to the repository's archiveProduct.
         getProductRepository().archiveProduct(product);
      }
      catch(Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#deleteProduct: error deleting product:%s", 
                                                     this.getClass().getSimpleName(), product.getName()), e);
         throw new ServiceException(String.format("%s#deleteProduct: error deleting product:%s",
                                                  this.getClass().getSimpleName(), product.getName()), e);
      }
   }
   
   public void deleteProductFromPersistence(final String installationId, final String productId) throws ServiceException
   {
      // Same rule as deleteProduct: no product may be open.
      if (getCurrentProduct().isPresent()) throw new IllegalStateException(String.format("%s#deleteProduct: " +
            "product cannot be deleted from persistence while it is opened:%s", 
            this.getClass().getSimpleName(), installationId));
      try
      {
         getProductRepository().deleteProductFromPersistence(installationId, productId);
      }
      catch(Exception e)
      {
         getLogger().log(Level.SEVERE, String.format("%s#deleteProduct: error deleting product from persistence:%s", 
                                                     this.getClass().getSimpleName(), installationId), e);
         throw new ServiceException(String.format("%s#deleteProduct: error deleting product from persistence:%s",
                   this.getClass().getSimpleName(), installationId), e);
      }
   }
   
   public ArtifactContent getArtifactContent(final ProductArtifact artifact) throws ServiceException
   {
      return getProductRepository().downloadArtifact(artifact);
   }
   
   public Optional<ProductMetadata> findProduct(final String name, final String productId, final String metaVersion) 
                                                throws ServiceException, AuthException
   {
      // Needs a signed-in user through get(); the lookup uses name, product id and meta version.
      return getProductRepository().findProductMetadataByName(getCurrentUser().get().getUser(), name, productId, metaVersion);
   }
   
   public Pair<ProductMetadata, byte[]> createProductArchiveForExport(final ProductMetadata metadata) throws ServiceException
   {
      Pair<ProductMetadata, byte[]> result = null;
      // With a product open it is saved first so the package holds the latest model.
      if (getCurrentProduct().isPresent())
      {
         Pair<ProductMetadata, byte[]> savedData = null;
         try
         {
            savedData = saveCurrentProduct();
         }
         catch(Exception e)
         { 
            // A failed save is only logged; the export then falls back to the caller's metadata
            // below.
            getLogger().log(Level.SEVERE, String.format("%s#createProductArchiveForExport: " +
                                                        "could not save the product and product metadata before creating the archive:%s " +
                                                        "The archive will be created from ", 
                                                       this.getClass().getSimpleName(), metadata.getName()), e);
         }
         // A successful save supplies the repository's fresh metadata; otherwise the argument is
         // used.
         if (savedData != null)
         {
            result = getProductRepository().loadProductPackage(savedData.getKey());
         }
         else
         {
            result = getProductRepository().loadProductPackage(metadata);
         }
      }
      
      else
      {
         // With no product open, the package is built from the given metadata as stored.
         result = getProductRepository().loadProductPackage(metadata);
      }
      return result;
   }
   
   public Optional<LongProperty> getIntegerSetting(final String name) throws ConfigException
   {
      // Without a content provider this throws the unchecked UnsupportedOperationException rather
      // than ConfigException.
      if (getConfigManager().isPresent())
      {
         return getConfigManager().get().findLongProperty(name);
      }
      
      else throw new UnsupportedOperationException(String.format("#getIntegerSetting: " +
                                                                 "cannot obtain configuration option:%s " +
                                                                 "-> no configuration service manager present for this application", name));
   }
   
   public Optional<StringProperty> getStringSetting(final String name) throws ConfigException
   {
      // Same rule as getIntegerSetting, for string properties.
      if (getConfigManager().isPresent())
      {
         return getConfigManager().get().findStringProperty(name);
      }
      
      else throw new UnsupportedOperationException(String.format("#getIntegerSetting: " +
                                                                 "cannot obtain configuration option:%s " +
                                                                 "-> no configuration service manager present for this application", name));
   }
   
   public Pair<String, byte[]> getConfigurationResource(final int year) throws ConfigException
   {
      if (getConfigManager().isPresent())
      {
         // Loads a configuration resource for a year, returned as a name and bytes pair; needs a
         // content provider.
         return getConfigManager().get().loadResource(year);
      }
      
      else throw new UnsupportedOperationException(String.format("#getIntegerSetting: " +
                                                                 "cannot obtain configuration resource for year:%s " +
                                                                 "-> no configuration service manager present for this application", year));
   }
   
   public void sendMail(final MailMetadata toSend) throws MailException
   {
      // Without a mail service this throws UnsupportedOperationException; MailException only comes
      // from the service itself.
      if (getMailService().isPresent())
      {
         getMailService().get().sendMail(toSend);
      }
      
      else throw new UnsupportedOperationException(String.format("#sendMail: " +
                                                                 "cannot send mail " +
                                                                 "-> no mail service present for this application"));
   }
   
   private void setCurrentProduct(final CurrentProduct product)
   {
      // A null argument empties the current product instead of failing.
      currentProduct = Optional.ofNullable(product);
   }
   
   private Map<String, byte[]> getBackupStore()
   {
      return backupStore;
   }
   
   private final void configureProxy(final User savedUser, final boolean userRefreshed)
   {
         // A proxy is installed only when preferences exist, the proxy is enabled and both host
         // and port are set. For example, enabled with host set but port null installs nothing.
         if (savedUser != null && savedUser.getUserPreferences() != null && savedUser.getUserPreferences().isUseProxy() && 
             savedUser.getUserPreferences().getProxyHost() != null && savedUser.getUserPreferences().getProxyPort() != null)
         {
            // ProxySelector.setDefault is JVM-wide, so this selector serves every session in the
            // process. It gets the captured default as fallback.
            ProxySelector.setDefault(new HttpProxySelector(savedUser.getUserPreferences().getProxyHost(), 
                                                           savedUser.getUserPreferences().getProxyPort(), DEFAULT_PROXY_SELECTOR));
         }
         else if (savedUser != null && savedUser.getUserPreferences() != null && !savedUser.getUserPreferences().isUseProxy() && userRefreshed)
         {
            // Only on refresh with the proxy disabled is the JVM-wide selector cleared; at login a
            // disabled proxy leaves the selector alone.
            ProxySelector.setDefault(null);
         }
   }
   /*
    * Turns off change tracking, serializes the current model and refreshes the change data of the
    * current product metadata; returns the metadata together with the serialized model bytes.
    */
   private final Pair<ProductMetadata, byte[]> preUpdateProduct() throws ServiceException
   {
      Pair<ProductMetadata, byte[]> result = null;
      byte[] updated;
      // 32768 is only the initial buffer size; the stream grows with the model.
      try(ByteArrayOutputStream out = new ByteArrayOutputStream(32768))
      {
         ((FkModelInternals)getCurrentModel()).getChangeTracker().setTracking(false);
         ((FkModel)getCurrentModel()).write(out);
         // The written bytes are both returned to the caller and measured for the binary artifact
         // size.
         updated = out.toByteArray();
         // The metadata is changed in place, so the open product's copy carries the new date, user
         // and size even if the later repository save fails.
         ProductMetadata metadata = (ProductMetadata)getCurrentProduct().get().getMetadata();
         metadata.setLastChangeDate(OffsetDateTime.now());
         metadata.setLastChangeUser(getCurrentUser().get().getUser().getUserName());
         // The recorded size equals the serialized length, e.g. 40000 for a 40000-byte model.
         metadata.getProductBinArtifact().setSize((long) updated.length);
         result = Pair.of(metadata, updated);
      }
      catch(Exception e)
      {
         // Any failure while serializing or stamping is logged and turned into ServiceException,
         // which updateProduct wraps again.
         getLogger().log(Level.SEVERE, String.format("%s#preUpdate: pre-update operation failed for current product", 
                                                     this.getClass().getSimpleName()), e);
         throw new ServiceException(String.format("%s#preUpdate: pre-updat operation failed for current product", 
                                                  this.getClass().getSimpleName()), e);
      }
      return result;
   }
}
