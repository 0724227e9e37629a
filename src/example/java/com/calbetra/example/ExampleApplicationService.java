/*
 * Builds an application service for one Vaadin UI with minimal collaborators: a user service and a
 * product service that hand back what they are given, no config manager or mail service, and a
 * fixed user. open creates the service and records it in the session's UI_BUFFER map under the
 * UI's id. It then logs the fixed user in and creates one new product whose content is a freshly
 * created model serialized to bytes.
 */
package com.calbetra.example;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.MailService;
import com.calbetra.services.ProductService;
import com.calbetra.services.UserService;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.config.ConfigManager;
import com.calbetra.services.config.ContentProvider;
import com.calbetra.services.data.ArtifactContent;
import com.calbetra.services.data.ProductMetadata;
import com.calbetra.services.data.User;
import com.calbetra.services.data.UserPreferences;
import com.vaadin.flow.component.UI;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;

/**
 * The application service of the example: one per UI, registered in the session attribute UI_BUFFER, with a
 * user service and a product service that keep what they are given in memory.
 */
public final class ExampleApplicationService extends ApplicationService {

	private static final long serialVersionUID = 1L;

	/**
	 * Persists nothing: saveUser and deleteUser return their argument unchanged, and
	 * findUserByName never finds a user, whatever the name.
	 */
	private final UserService users = new UserService() {
		@Override
		public void initialize(SerializableEventBus bus, AppConfiguration configuration, int proxyMode, Locale locale) {
		}

		@Override
		public User saveUser(User user) {
			return user;
		}

		@Override
		public Optional<User> findUserByName(String userName) {
			return Optional.empty();
		}

		@Override
		public User deleteUser(User user) {
			return user;
		}
	};

	/**
	 * Attaching artifact content leaves the product as it is and returns it, so the content is
	 * dropped.
	 */
	private final ProductService products = new ProductService() {
		@Override
		public ProductMetadata attachArtifactContent(ProductMetadata product, ArtifactContent content) {
			return product;
		}
	};

	private ExampleApplicationService(Locale locale) {
		super(locale, new ConfigManager());
	}

	/**
	 * Registers a new service for the UI and opens a new product of the example's model definition in it.
	 */
	@SuppressWarnings("unchecked")
	static ExampleApplicationService open(UI ui) throws Exception {
		final ExampleApplicationService service = new ExampleApplicationService(ui.getLocale());
		// Only the first open in a session creates the map; later UIs of the same session add to
		// it, and opening again for the same UI id replaces the earlier service.
		if (ui.getSession().getAttribute(UI_BUFFER) == null) {
			ui.getSession().setAttribute(UI_BUFFER, new ConcurrentSkipListMap<Integer, ApplicationService>());
		}
		((ConcurrentSkipListMap<Integer, ApplicationService>) ui.getSession().getAttribute(UI_BUFFER)).put(ui.getUIId(), service);
		service.login(new ExampleUser());
		final ProductMetadata metadata = new ProductMetadata();
		metadata.setName("example");
		metadata.setMetaVersion("example-v1");
		// The new model is written into an in-memory buffer, and its bytes, together with the name
		// and meta version set above, become the content of the new product.
		final ByteArrayOutputStream model = new ByteArrayOutputStream();
		service.createNewModel().write(model);
		service.createNewProduct(metadata, model.toByteArray());
		return service;
	}

	@Override
	protected UserService getUserService() {
		return users;
	}

	@Override
	protected ProductService getProductRepository() {
		return products;
	}

	@Override
	protected Optional<ContentProvider> getConfigManager() {
		return Optional.empty();
	}

	@Override
	protected Optional<MailService> getMailService() {
		return Optional.empty();
	}

	@Override
	public ExecutorService getExecutor() {
		return null;
	}

	/**
	 * A fixed user: id 1, user name and account id "example", no creation or last access date, and
	 * one preferences object per instance.
	 */
	private static final class ExampleUser implements User {
		private static final long serialVersionUID = 1L;
		private final UserPreferences preferences = new UserPreferences();

		@Override
		public Long getId() {
			return 1L;
		}

		@Override
		public String getUserName() {
			return "example";
		}

		@Override
		public String getAccountId() {
			return "example";
		}

		@Override
		public String getFirstName() {
			return "Example";
		}

		@Override
		public String getLastName() {
			return "User";
		}

		@Override
		public String getEmail() {
			return "example@example.org";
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
