/*
 * Provides an ApplicationService whose user and product services are anonymous in-memory
 * implementations over the public users and products maps, so tests can inspect what was stored.
 * install sets up the mock Vaadin environment, creates the service and stores a map from UI id to
 * service as the session attribute UI_BUFFER. openNewProduct logs in a test user before creating
 * the product from a new model, after which entity resolves model ids in that product. The static
 * type and choose helpers set a field's value and then fire the events that a user's input would.
 */
package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.config.ConfigManager;
import com.calbetra.services.config.ContentProvider;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.ProductArtifact;
import com.calbetra.services.data.ProductArtifactContent;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.ProductMetadataFilter;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserPreferences;
import com.calbetra.services.i18n.CachedI18NProvider;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.mock.MockVaadinServlet;
import com.github.mvysny.kaributesting.v10.mock.MockedUI;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.server.Constants;
import com.vaadin.flow.server.VaadinSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

/**
 * The application service of the tests, as an application subclasses it, with in-memory user and product
 * services, registered for the current (mock) UI.
 */
public class TestApplicationService extends ApplicationService {

  private static final long serialVersionUID = 1L;

  /** users saved by the user service, by user name */
  public final Map<String, User> users = new HashMap<>();
  /** model bytes saved by the product service, by product name */
  public final Map<String, byte[]> products = new HashMap<>();

  /**
   * Stores users by user name, so saving a second user with the same name replaces the first;
   * initialize does nothing.
   */
  private final UserService userService = new UserService() {
    @Override
    public void initialize(SerializableEventBus bus, AppConfiguration configuration, int proxyMode, Locale serviceLocale) {
    }

    @Override
    public User saveUser(User user) {
      users.put(user.getUserName(), user);
      return user;
    }

    @Override
    public Optional<User> findUserByName(String userName) {
      return Optional.ofNullable(users.get(userName));
    }

    @Override
    public Optional<User> findUserByEmail(String email) {
      // Linear search returning the first user in map iteration order whose email matches; a null
      // email argument throws NullPointerException.
      return users.values().stream().filter(u -> email.equals(u.getEmail())).findFirst();
    }

    @Override
    public User deleteUser(User user) {
      // Returns the removed user, or null if none was stored under that name.
      return users.remove(user.getUserName());
    }
  };

  /**
   * Keeps one byte array per product name: attaching an artifact and saving metadata both
   * overwrite the same entry, so the last write wins whatever the artifact.
   */
  private final ProductService productService = new ProductService() {
    @Override
    public ProductMetadata attachArtifactContent(ProductMetadata product, ArtifactContent content) {
      products.put(product.getName(), content.getContent());
      return product;
    }

    @Override
    public ProductMetadata saveProductMetadata(ProductMetadata product, byte[] content, boolean revise) {
      products.put(product.getName(), content);
      return product;
    }

    @Override
    public ArtifactContent loadArtifactContent(ProductArtifact artifact) {
      final ProductArtifactContent content = new ProductArtifactContent();
      content.setArtifactMetadata(artifact);
      // Content is looked up by the artifact's product name, so any artifact of a product yields
      // the last bytes stored for it, and an unknown product gives null content.
      content.setContent(products.get(artifact.getProduct().getName()));
      return content;
    }

    @Override
    public void deleteProductFromPersistence(String installationId, String productId) {
      // The installation id is ignored; only the product id, used as key, matters.
      products.remove(productId);
    }

    @Override
    public void revokeToken(String token) {
    }

    @Override
    public Stream<ProductMetadata> listProductMetadata(int offset, int limit, User owner, ProductMetadataFilter filter,
        List<QuerySortOrder> orders) {
      // Sorting by name keeps pages stable, while owner, filter and sort orders are ignored; with
      // five names, offset 2 and limit 2 give the third and fourth, each as metadata carrying only
      // its name.
      return products.keySet().stream().sorted().skip(offset).limit(limit).map(name -> {
        final ProductMetadata product = new ProductMetadata();
        product.setName(name);
        return product;
      });
    }
  };

  public TestApplicationService() {
    // The service locale is English.
    super(Locale.ENGLISH, new ConfigManager());
  }

  /**
   * Starts a mock Vaadin UI, translated by the library's i18n provider, with a new service registered for it
   * in the session attribute UI_BUFFER.
   */
  public static TestApplicationService install() {
    // The I18N provider property is set before the deployment configuration is created from the
    // init parameters, so it takes effect for the mock servlet.
    MockVaadin.setup(MockedUI::new, new MockVaadinServlet() {
      private static final long serialVersionUID = 1L;

      @Override
      protected DeploymentConfiguration createDeploymentConfiguration(Properties initParameters) {
        initParameters.setProperty(Constants.I18N_PROVIDER, CachedI18NProvider.class.getName());
        return super.createDeploymentConfiguration(initParameters);
      }
    });
    final TestApplicationService service = new TestApplicationService();
    // This map holds only the current UI's service and replaces any map stored earlier in the
    // session.
    final ConcurrentSkipListMap<Integer, ApplicationService> buffer = new ConcurrentSkipListMap<>();
    buffer.put(UI.getCurrent().getUIId(), service);
    VaadinSession.getCurrent().setAttribute(UI_BUFFER, buffer);
    return service;
  }

  /**
   * Logs a user in and creates a new product of the test model definition, which is then opened.
   */
  public ProductMetadata openNewProduct(String name) throws Exception {
    // Each call logs in the same fixed test user before the product is created.
    login(new TestUser("ann", "ann@example.org"));
    final ProductMetadata metadata = new ProductMetadata();
    metadata.setName(name);
    metadata.setMetaVersion("test-v1");
    // The new model is serialized through bytes(FkModel), and the metadata returned by
    // createNewProduct is passed on.
    return createNewProduct(metadata, bytes(createNewModel()));
  }

  /**
   * @return the entity of a model id in the global context of the current model.
   */
  public ModelEntity entity(String modelId) throws ModelContextException {
    final ActiveModel model = getCurrentModel();
    // Resolves the id against the model's root context before fetching the entity.
    return model.getEntity(model.getReference(modelId, model.getRootContext()));
  }

  /**
   * Types a text into a field and leaves it, as a person does.
   */
  public static <C extends Component & HasValue<?, String>> void type(C field, String text) {
    LocatorJ._setValue(field, text);
    // The blur event is fired as from the client after the value is set, so listeners acting on
    // leaving the field see the new text.
    ComponentUtil.fireEvent(field, new BlurNotifier.BlurEvent<>(field, true));
  }

  /**
   * Chooses a value in a field, as a person does.
   */
  public static <C extends AbstractField<C, V>, V> void choose(C field, V value) {
    LocatorJ._setValue(field, value);
    // The value change is fired as from the client, as a user's selection would be.
    LocatorJ._fireValueChange(field, true);
  }

  public static byte[] bytes(FkModel model) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes the whole model into memory and returns its bytes.
    model.write(out);
    return out.toByteArray();
  }

  @Override
  protected UserService getUserService() {
    return userService;
  }

  @Override
  protected ProductService getProductRepository() {
    return productService;
  }

  @Override
  protected Optional<ContentProvider> getConfigManager() {
    // Tests get neither a content provider nor a mail service.
    return Optional.empty();
  }

  @Override
  protected Optional<MailService> getMailService() {
    return Optional.empty();
  }

  @Override
  public ExecutorService getExecutor() {
    // Returns null, so code run in tests gets no executor.
    return null;
  }

  /**
   * A user of the tests.
   */
  public static final class TestUser implements User {
    private static final long serialVersionUID = 1L;
    private final String userName;
    private final String email;
    /**
     * Package-private and mutable, so tests in this package can replace it; one sets it to null
     * before a second login.
     */
    UserPreferences preferences = new UserPreferences();

    public TestUser(String userName, String email) {
      this.userName = userName;
      this.email = email;
    }

    @Override
    public Long getId() {
      // Every test user has id 1, whatever its name.
      return 1L;
    }

    @Override
    public String getUserName() {
      return userName;
    }

    @Override
    public String getAccountId() {
      // Account id, first and last name all repeat the user name, and the date getters return
      // null.
      return userName;
    }

    @Override
    public String getFirstName() {
      return userName;
    }

    @Override
    public String getLastName() {
      return userName;
    }

    @Override
    public String getEmail() {
      return email;
    }

    @Override
    public OffsetDateTime getCreationDate() {
      return null;
    }

    @Override
    public OffsetDateTime getLastAccessDate() {
      return null;
    }

    @Override
    public LocalDateTime getCreationAsLocalDateTime() {
      return null;
    }

    @Override
    public UserPreferences getUserPreferences() {
      return preferences;
    }
  }
}
