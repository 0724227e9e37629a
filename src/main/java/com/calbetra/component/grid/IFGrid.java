package com.calbetra.component.grid;

import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.checkbox.IFCheckboxAsText;
import com.calbetra.component.checkbox.IFEntityCheckbox;
import com.calbetra.component.combobox.IFComboBox;
import com.calbetra.component.combobox.IFComboBoxAsText;
import com.calbetra.component.datepicker.IFDatePicker;
import com.calbetra.component.datepicker.IFDatePickerAsText;
import com.calbetra.component.dialog.ConfirmDialogNopEvent;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.component.grid.common.CheckboxAsTextCell;
import com.calbetra.component.grid.common.CheckboxCell;
import com.calbetra.component.grid.common.ComboBoxCell;
import com.calbetra.component.grid.common.DateFieldCell;
import com.calbetra.component.grid.common.DatePickerCell;
import com.calbetra.component.grid.common.EntityButtonCell;
import com.calbetra.component.grid.common.FloatFieldCell;
import com.calbetra.component.grid.common.IFGridVariant;
import com.calbetra.component.grid.common.IntegerFieldCell;
import com.calbetra.component.grid.common.MoveRowException;
import com.calbetra.component.grid.common.SelectCell;
import com.calbetra.component.grid.common.TextFieldCell;
import com.calbetra.component.html.IFHtmlEntityLabel;
import com.calbetra.component.select.IFSelect;
import com.calbetra.component.select.IFSelectAsText;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.component.textfield.IFDateField;
import com.calbetra.component.textfield.IFDateFieldAsText;
import com.calbetra.component.textfield.IFFloatField;
import com.calbetra.component.textfield.IFFloatFieldAsText;
import com.calbetra.component.textfield.IFIntegerField;
import com.calbetra.component.textfield.IFIntegerFieldAsText;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.component.textfield.IFTextFieldAsText;
import com.calbetra.fk.events.ModelEntityBinding;
import com.calbetra.fk.events.ModelEntityContext;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.action.ActionMessage;
import com.calbetra.fk.model.action.AlertActionType;
import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dnd.DropEffect;
import com.vaadin.flow.component.dnd.EffectAllowed;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.LocalDateRenderer;
import com.vaadin.flow.data.renderer.TemplateRenderer;
import com.vaadin.flow.server.Command;

import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>A grid with an external data model associated to this component. The value context of this component
 * is used to determine the value to represent in the grid.</p> 
 * <p>
 * <b>Note</b>: the initial value context is built using the key of the default context.
 * <br>
 * Also, if we set the property {@code autoSelectionOfFirstItem} to {@code false}, the selection mode will be set 
 * to <i>none</i>. To customize that, either disable the auto selection of the first item using the method 
 * {@link IFGrid#setAutoSelectionOfFirstItem(boolean)} then add a listener to this component and call the method 
 * {@link IFGrid#setSelectionMode(SelectionMode)} in order to set the appropriate selection mode.</p>
 */
@NpmPackage(value = "@polymer/iron-icons", version = "3.0.1")
@JsModule("@polymer/iron-icons/iron-icons.js")
@JsModule("@polymer/iron-icons/editor-icons.js")
public final class IFGrid<GBT extends GridDataBean> extends Grid<GBT> implements IFHasEntity, Loggable {
	
	/**
	 * Serial.
	 */
	private static final long serialVersionUID = -668050987603886596L;
	
	/**
	 * Model identifier.
	 */
	private final String modelId;

	/**
	 * Key of the default value context. Declared final and should be initialized at construction time because we don't
	 * want this value to change during the component's life-cycle. It's used to revert back {@code valueContext} to
	 * its initial state after the component gets detached.
	 */
	private final String initialValueContext;

	/**
	 * Key of the value context used to retrieve data from this component's related model entity.
	 */
	private String valueContext;

	/**
	 * Operation on the value context used to retrieve data from this component's related model entity.
	 */
	private String valueContextOperation;

	/**
	 * Model entity.
	 */
	private ContextList modelEntity;

	/**
	 * Presenter connecting this component to its related model data definition.
	 */
	private ModelEntityPresenter entityPresenter;

	/**
	 * Column descriptors in the order the add...Column methods created them. They carry the header
	 * components and editable flags used for value context changes, refreshes and the edit
	 * column's visibility.
	 */
	private final List<IFGridColumn<GBT>> internalColumns;
	
	/**
	 * Binder allowing connecting with the model.
	 */
	private Binder<GBT> binder;

	/**
	 * Key associated with the drag and drop column.
	 */
	private final String dndColumnKey = "dndColumn";

	/**
	 * Key associated with the action column.
	 */
	private final String actionColumnKey = "actionColumn";

	/**
	 * Key associated with the edit column.
	 */
	private final String editColumnKey = "editColumn";

	/**
	 * Determine if the first row is automatically selected or not.
	 */
	private boolean autoSelectionOfFirstItem;

	/**
	 * The row being dragged. It is set on drag start and cleared on drag end.
	 */
	private GBT draggedItem;
	
	/**
	 * Drag and drop is set by default, but if the value passed in via the
	 * constructor is “false”, no drag and drop related code is executed, no drag
	 * and drop column is added and so no dragging can be performed at all.
	 */
	private boolean dragAndDrop;
	
	/**
	 * Icon for the drag and drop column.
	 */
	private String dndIcon = "icons:more-vert";

	/**
	 * Icon for the edit row button column.
	 */
	private String editRowIcon = "editor:mode-edit";

	/**
	 * Icon for the save row button column.
	 */
	private String saveRowIcon = "icons:check";

	/**
	 * Icon for the delete row button column.
	 */
	private String deleteRowIcon = "icons:delete-forever";
	
	/**
	 * Set once setActionColumnVisible has been called. From then on, updateComponentUI leaves the
	 * action column alone.
	 */
	private boolean forcedVisibilityForActionColumn;
	
	/**
	 * Set once setEditColumnVisible has been called. From then on, updateComponentUI leaves the
	 * edit column alone.
	 */
	private boolean forcedVisibilityForEditColumn;

	/**
	 * Constructor.
	 * 
	 * @param modelId  model identifier
	 * @param beanType the type of items represented by this Grid
	 */
	public IFGrid(final String modelId, final Class<GBT> beanType) {
		// Headers and drag and drop are both on by default.
		this(modelId, beanType, true, true);
	}

	/**
	 * Constructor.
	 * 
	 * @param modelId  model identifier
	 * @param beanType the type of items represented by this Grid
	 * @param dragAndDrop whether the row(s) can be dragged or not
	 */
	public IFGrid(final String modelId, final Class<GBT> beanType, final boolean dragAndDrop) {
		this(modelId, beanType, true, dragAndDrop);
	}

	/**
	 * Constructor.
	 * 
	 * @param modelId    model identifier
	 * @param beanType the type of items represented by this Grid
	 * @param headers    headers flag, passed on to the grid initialization
	 * @param dragAndDrop whether the row(s) can be dragged or not
	 */
	public IFGrid(final String modelId, final Class<GBT> beanType, final boolean headers, final boolean dragAndDrop) {
		// False turns off automatic column creation from bean properties. Only the columns added
		// by initGrid and the add...Column methods exist.
		super(beanType, false);
		this.modelId = modelId;
		// This must be created before setValueContext below, which walks the internal columns to
		// update their header labels.
		this.internalColumns = new ArrayList<>();
		this.dragAndDrop = dragAndDrop;
		this.entityPresenter = new ModelEntityPresenter(this);
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(this.initialValueContext);
		this.initGrid(modelId, headers);
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public String getValueContext() {
		return this.valueContext;
	}

	@Override
	public void setValueContext(final String valueContext) {
		this.valueContext = valueContext;
		this.setValueContextForColumnHeaders(valueContext);
		this.setValueContextAttribute(valueContext);
	}

	@Override
	public String getValueContextOperation() {
		return this.valueContextOperation;
	}

	@Override
	public void setValueContextOperation(final String valueContextOperation) {
		this.valueContextOperation = valueContextOperation;
	}

	@Override
	public ContextList getModelEntity() {
		return this.modelEntity;
	}
	
	@Override
	public ModelContext getCurrentModelContext() {
		// Before the first update there is no model entity, so the presenter's default context is
		// used.
		return this.modelEntity == null
			? this.getEntityPresenter().getDefaultContext()
			: this.modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference() {
		// Without a model entity, the reference is built from the model id and the default
		// context.
		return this.modelEntity == null
			? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext())
			: this.modelEntity.getReference();
	}

	@Override
	public Locale getLocale() {
		return super.getLocale();
	}
	
	@Override
	public void setDefaultLabel(String defaultLabel) {
	}
	
	@Override
	public boolean isWithDefaultLabel() {
		return false;
	}

	/**
	 * Gets the key associated with the action column.
	 *
	 * @return action column key
	 */
	public final String getActionColumnKey() {
		return actionColumnKey;
	}

	/**
	 * Gets the key associated with the edit column.
	 *
	 * @return edit column key
	 */
	public final String getEditColumnKey() {
		return editColumnKey;
	}

	@Override
	public void update(final ModelChange event) {
		try {
			// The event must be a ContextList. Any other ModelChange fails the cast and is only
			// logged by the outer catch. The grid is enabled exactly when the model entity is
			// editable.
			this.modelEntity = (ContextList) event;
			if (!getModelEntity().isEditable()) {
				super.setEnabled(false);
			}else {
				super.setEnabled(true);
			}
			this.refreshData();
			// Only data columns take their visibility from the model. The drag and drop, edit and
			// action columns are skipped, and so are columns without a key. A failure on one
			// column is logged, and the remaining columns still update.
			this.getColumns().stream().filter(column -> column.getKey() != null && !column.getKey().equals(this.getActionColumnKey()) && !column.getKey().equals(editColumnKey) && !column.getKey().equals(this.getDndColumnKey())).forEach(column -> {
				try {
					column.setVisible(this.getModelEntity().isColumnVisible(column.getKey()));
				} catch (ModelContextException e) {
					getLogger().log(Level.SEVERE,
							String.format("%s#update: error updating/initializing field:%s", this.getClass().getSimpleName(), this.getModelId()), e);
				}
			});
			// This runs after refreshData, so the selection points at a bean from the new item
			// list.
			this.autoSelectFirstItem();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#update: error updating/initializing field:%s", this.getClass().getSimpleName(), this.getModelId()),
					e);
		}
	}

	/**
	 * Intended to be used with boolean properties.
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addCheckboxAsTextColumn(final String key) {
		final Column<GBT> column = this.addComponentColumn(entity -> new CheckboxAsTextCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFEntityCheckbox box = new IFEntityCheckbox(key, false);
			box.setWidthFull();
			// The editor field takes the row's identifier as its value context, which connects it
			// to that row's data.
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			// The field is bound to this.binder, which the edit click installs before the editor
			// opens.
			this.binder.bind(box, key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFCheckboxAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		// Only the "AsText" columns are marked editable. While the model entity is editable,
		// updateComponentUI shows the edit column only if at least one internal column is
		// editable, unless its visibility was forced.
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Intended to be used with boolean properties.
	 * @param key key of the property
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addCheckboxColumn(final String key) {
		final Column<GBT> column = this.addComponentColumn(entity -> new CheckboxCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFCheckboxAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}

	/**
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addComboBoxAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFComboBox<Object> box = new IFComboBox<Object>(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.bind(box, key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFComboBoxAsText<Object>(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addComboBoxColumn(final String key) {
		final Column<GBT> column = this.addComponentColumn(entity -> new ComboBoxCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFComboBoxAsText<Object>(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}

	/**
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addSelectAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFSelect<Object> box = new IFSelect<Object>(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.bind(box, key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFSelectAsText<Object>(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}

	/**
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addSelectColumn(final String key) {
		final Column<GBT> column = this.addComponentColumn(entity -> new SelectCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFSelectAsText<Object>(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}

	/**
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addDatePickerAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(new LocalDateRenderer<GBT>(entity -> (LocalDate) entity.callGetter(key),
				DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(this.getLocale())));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFDatePicker box = new IFDatePicker(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.bind(box, key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFDatePickerAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Adds a column to render a {@link DatePickerCell}.
	 * 
	 * @param key parameter name
	 * @return column component
	 */
	public final Column<GBT> addDatePickerColumn(final String key){
		final Column<GBT> column = this.addComponentColumn(entity -> new DatePickerCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFDatePickerAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addDateFieldAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFDateField box = new IFDateField(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.bind(box, key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFDateFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Adds a column to render a {@link DateFieldCell}.
	 * 
	 * @param key parameter name
	 * @return column component
	 */
	public final Column<GBT> addDateFieldColumn(final String key){
		final Column<GBT> column = this.addComponentColumn(entity -> new DateFieldCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFDateFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addFloatFieldAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setNumberColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFFloatField box = new IFFloatField(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			// The binder rule only mirrors the field's own validation status, and its error
			// message is empty.
			this.binder.forField(box).withValidator((value, context) -> {
				if(box.getValidationStatus()) {
					return ValidationResult.ok();
				}else {
					return ValidationResult.error("");
				}
			}).bind(key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFFloatFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Adds a column to render a {@link FloatFieldCell}.
	 * 
	 * @param key parameter name
	 * @return column component
	 */
	public final Column<GBT> addFloatFieldColumn(final String key){
		final Column<GBT> column = this.addComponentColumn(entity -> new FloatFieldCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFFloatFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addIntegerFieldAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setNumberColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFIntegerField box = new IFIntegerField(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.forField(box).withValidator((value, context) -> {
				if(box.getValidationStatus()) {
					return ValidationResult.ok();
				}else {
					return ValidationResult.error("");
				}
			}).bind(key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFIntegerFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Adds a column to render a {@link IntegerFieldCell}.
	 * 
	 * @param key parameter name
	 * @return column component
	 */
	public final Column<GBT> addIntegerFieldColumn(final String key){
		final Column<GBT> column = this.addComponentColumn(entity -> new IntegerFieldCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFIntegerFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * 
	 * @param key parameter name
	 * @return column component
	 * @see IFGridColumn#setEditable(boolean)
	 * @see IFGridColumn#setHeaderComponent(IFHasEntity)
	 */
	public final Column<GBT> addTextFieldAsTextColumn(final String key) {
		final Column<GBT> column = this.addColumn(entity -> entity.callGetter(key));
		final Optional<IFHasEntity> headerComponent = this.setTextColumnProperties(key, column);
		column.setEditorComponent(item -> {
			final IFTextField box = new IFTextField(key, false);
			box.setWidthFull();
			box.setValueContext(item.getIdentifier());
			box.explicitConnect();
			this.binder.forField(box).withValidator((value, context) -> {
				if(box.getValidationStatus()) {
					return ValidationResult.ok();
				}else {
					return ValidationResult.error("");
				}
			}).bind(key);
			return box;
		});
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFTextFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		internalColumn.setEditable(true);
		this.getInternalColumns().add(internalColumn);
		return column;
	}
	
	/**
	 * Adds a column to render a {@link TextFieldCell}.
	 * 
	 * @param key parameter name
	 * @return column component
	 */
	public final Column<GBT> addTextFieldColumn(final String key){
		final Column<GBT> column = this.addComponentColumn(entity -> new TextFieldCell<GBT>(entity, key));
		final Optional<IFHasEntity> headerComponent = this.setEditableColumnProperties(key, column);
		final IFGridColumn<GBT> internalColumn = new IFGridColumn<GBT>(key, new IFTextFieldAsText(key));
		if(headerComponent.isPresent()) {
			internalColumn.setHeaderComponent(headerComponent.get());
		}
		this.getInternalColumns().add(internalColumn);
		return column;
	}

	/**
	 * This column is not tracked as an internal column. Its header does not follow value context
	 * changes, and it plays no part in refreshItem or in the edit column's visibility.
	 */
	public final Column<GBT> addEntityButtonColumn(final String key, final Command command, final Pair<String, String> iconActionPair,
			final Boolean withDefaultLabel) {
		final Column<GBT> column = this
				.addComponentColumn(entity -> new EntityButtonCell<GBT>(entity, key, command, iconActionPair, withDefaultLabel));
		this.setTextColumnProperties(key, column);
		return column;
	}

	public final void newItem() throws AddRowException {
		try {
			// Clearing the sort keeps the row added at the next position last, where the scroll
			// triggered by the event below brings the view.
			this.sort(null);
			this.getModelEntity().addRow(this.getModelEntity().getNextRowPosition());
			// The IFGridNewItemEvent listener registered in initGrid scrolls to the end.
			this.getEventBus().fireEvent(new IFGridNewItemEvent(this));
		} catch (final Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#newItem: failed to add a new item to the grid with identifier:%s", this.getClass().getSimpleName(),
					this.getModelId()), e);
			throw new AddRowException(String.format("%s#newItem: failed to add a new item to the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()),
					e);
		}
	}
	
	public final void moveItem(final int fromPosition, final int toPosition) throws MoveRowException {
		try {
			// Positions are row positions in the model entity, the same ones
			// GridDataBean#getPosition carries in the drop listener.
			this.getModelEntity().moveRow(fromPosition, toPosition);
		} catch (final Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#moveItem: failed to move item from index:%s to index:%s for grid:%s", this.getClass().getSimpleName(), fromPosition,
							toPosition, this.getModelId()),
					e);
			throw new MoveRowException(String.format("%s#moveItem: failed to move item from index:%s to index:%s for grid:%s", this.getClass().getSimpleName(),
					fromPosition, toPosition, this.getModelId()), e);
		}
	}

	public final void removeItem(final GBT gridItem) throws RemoveRowException, CannotRemoveRowException {
		try {
			// A null item is ignored without error.
			if (gridItem != null) {
				final ModelValue modelValue = this.getModelEntity().getRemovalValue();
				final List<ModelContext> contextList = new ArrayList<ModelContext>();
				// When the model defines a removal value, the row is not removed here. Removal is
				// delegated by posting a ModelEntityBinding for this row's context on the
				// application event bus.
				if (modelValue != null) {
					contextList.add(gridItem.getContext());
					ApplicationService.getCurrent().getEventBus().post(new ModelEntityBinding(modelValue, contextList, new ValueContext(this)));
				} else {
					final int rowIndex = this.getModelEntity().indexOf(gridItem.getContext());
					// The model entity can veto removing a row. A veto is logged as a warning and
					// reaches the caller as CannotRemoveRowException.
					if (this.getModelEntity().canRemoveRow(rowIndex)) {
						this.getModelEntity().removeRow(rowIndex);
					}else {
						this.getLogger().log(Level.WARNING,
								String.format("%s#removeItem: model entity says that no row can be removed at position:%s for grid:%s", this.getClass().getSimpleName(), rowIndex,
										this.getModelId()));
						throw new CannotRemoveRowException(
								String.format("%s#removeItem: model entity says that no row can be removed at position:%s for grid:%s", this.getClass().getSimpleName(), rowIndex,
										this.getModelId()));
					}
				}
			}
		} catch (final CannotRemoveRowException e) {
			throw e;
		} catch (final Exception e) {
			this.getLogger().log(Level.SEVERE,
					String.format("%s#removeItem: failed to remove row from the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()), e);
			throw new RemoveRowException(
					String.format("%s#removeItem: failed to remove row from the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()), e);
		}
	}
	
	@Subscribe
	public final void onConfirmExecutionModelAction(final ModelEntityContext entityContext) {
		// The event's value context must hold a component, and that component must implement
		// IFHasEntity.
		final IFHasEntity modelEntityAware = (IFHasEntity)entityContext.getValueContext().getComponent().get();
		// Events arrive on a shared bus. Only events from a component with the same model id and
		// model context are handled here.
		if (Objects.equals(this.getModelId(), modelEntityAware.getModelId()) && Objects.equals(this.getCurrentModelContext(), modelEntityAware.getCurrentModelContext())) {
			try {
				for (final ModelContext context : entityContext.getContexts()) {
					// A confirm dialog opens for each context that yields an action message.
					// Contexts without an action type or message are skipped silently, and a
					// message without an alert is logged.
					final AlertActionType actionType = entityContext.getEntity().getActionResult(ApplicationService.getCurrent().getCurrentModel(), context, modelEntityAware.getLocale())
							.getActionType();
					if (actionType != null) {
						final ActionMessage alertAction = actionType.getActionMessage();
						if (alertAction != null) {
							final AlertDescriptor alert = AlertDescriptorFactory.create(alertAction, ApplicationService.getCurrent().getCurrentModel().getMetaModel(),
									modelEntityAware.getLocale());
							if (alert != null) {
								final IFAlertDescriptorConfirmDialog dialog = new IFAlertDescriptorConfirmDialog(alert, new ConfirmDialogNopEvent());
								dialog.open();
							} else {
								this.getLogger().log(Level.SEVERE, String.format(
										"%s#onConfirmExecutionModelAction: action message present but alert is null for component:%s", this.getClass().getSimpleName(),
										entityContext.getValueContext().getComponent()));
							}
						}
					}
				}
			} catch (final Exception e) {
				this.getLogger().log(Level.SEVERE,
						String.format("%s#onConfirmExecutionModelAction: error when executing model action for component:%s", this.getClass().getSimpleName(),
								entityContext.getValueContext().getComponent()),
						e);
			}
		}
	}

	/**
	 * Handling item change event for all types of grids using the generic bean.
	 * 
	 * @param event grid item change event
	 */
	@Subscribe
	public final void onGridItemChange(final IFGridItemChangeEvent<GBT> event) {
		// The class must match exactly, so items of a subclass of the bean type are not refreshed.
		if (event.getGridItem().getClass().equals(this.getBeanType())) {
			this.getDataProvider().refreshItem(event.getGridItem());
		}
	}

	@Subscribe
	public final void onModelReplacedEvent(final Sentinel event) {
		this.reconnect();
	}

	@Subscribe
	public final void onModelChange(final ComponentUpdateEvent event) {
		// The update runs through ui.access so UI changes happen under the session lock. A
		// detached grid ignores the event.
		this.getUI().ifPresent(ui -> ui.access(() -> this.updateComponentUI()));
	}

	@Override
	public final void reconnect() {
		// Only an attached grid reconnects. The old presenter and bus registrations are dropped
		// and new ones made. Header labels are then rebound to the current value context.
		if (this.getUI().isPresent()) {
			this.clean();
			this.connect(this.getUI().get());
			this.reconnectColumnHeaders();
		}
	}

	@Override
	protected void onAttach(final AttachEvent event) {
		super.onAttach(event);
		// The fixed columns go first: drag and drop, then edit, then action, then the data columns
		// in their current order. This also puts back a fixed column that an icon setter removed
		// and re-added at the end.
		this.reorderColumns();
		this.connect(event.getUI());
	}

	@Override
	protected void onDetach(final DetachEvent event) {
		// clean runs while the component still belongs to its UI, whose id it needs. The value
		// context is then reset so a later attach starts from the default context.
		this.clean();
		this.setValueContext(this.initialValueContext);
		super.onDetach(event);
	}

	/**
	 * Allows to automatically select the first row of data, if any.
	 * 
	 * @param autoSelectionOfFirstItem whether the first row is selected automatically
	 */
	public void setAutoSelectionOfFirstItem(final boolean autoSelectionOfFirstItem) {
		this.autoSelectionOfFirstItem = autoSelectionOfFirstItem;
		// The selection mode follows this flag and replaces any mode set before. True gives single
		// selection, false gives none.
		if(autoSelectionOfFirstItem) {
			this.setSelectionMode(SelectionMode.SINGLE);
		}else {
			this.setSelectionMode(SelectionMode.NONE);
		}
	}

	public final boolean isAutoSelectionOfFirstItem() {
		return autoSelectionOfFirstItem;
	}
	
	/**
	 * @return the dragAndDrop
	 */
	public final boolean isDragAndDrop() {
		return dragAndDrop;
	}

	/**
	 * Gets the key associated with the drag and drop column.
	 *
	 * @return drag and drop column key
	 */
	public final String getDndColumnKey() {
		return dndColumnKey;
	}

	final Binder<GBT> getBinder() {
		return binder;
	}

	final void setBinder(final Binder<GBT> binder) {
		this.binder = binder;
	}

	final List<IFGridColumn<GBT>> getInternalColumns() {
		return this.internalColumns;
	}

	final void reorderColumns() {
		final List<Column<GBT>> newColumnOrdering = new ArrayList<Column<GBT>>();
		final Column<GBT> dndColumn = this.getColumnByKey(this.getDndColumnKey());
		if (dndColumn != null) {
			newColumnOrdering.add(dndColumn);
		}
		final Column<GBT> editColumn = this.getColumnByKey(this.getEditColumnKey());
		if (editColumn != null) {
			newColumnOrdering.add(editColumn);
		}
		// The action column is always present because initGrid adds it unconditionally.
		newColumnOrdering.add(this.getColumnByKey(this.getActionColumnKey()));
		this.getColumns().stream().filter(column -> !this.getDndColumnKey().equals(column.getKey()) && !editColumnKey.equals(column.getKey()) && !this.getActionColumnKey().equals(column.getKey()))
				.forEachOrdered(column -> newColumnOrdering.add(column));
		this.setColumnOrder(newColumnOrdering);
	}

	/**
	 * Sets the drag icon name for the drag and drop column.
	 * 
	 * @param iconSet iron icon set
	 * @param iconName the name of the icon
	 */
	final void setDndIcon(final String iconSet, final String iconName) {
		if(iconSet == null || iconName == null) {
			throw new IllegalArgumentException(String.format("#setDndIcon: parameters cannot be null"));
		}
		if(this.isDragAndDrop()) {
			// The icon is stored as "set:name", for example "icons:more-vert". A grid without drag
			// and drop has no such column, so the call changes nothing beyond the null check.
			this.dndIcon = iconSet.concat(":").concat(iconName);
			final boolean visible = this.getColumnByKey(this.getDndColumnKey()).isVisible();
			// The template renderer bakes the icon into the column's HTML, so the column is
			// rebuilt. Its visibility carries over, and it sits at the end until reorderColumns
			// runs on attach.
			this.removeColumnByKey(this.getDndColumnKey());
			this.addDndColumn();
			this.getColumnByKey(this.getDndColumnKey()).setVisible(visible);
		}
	}

	/**
	 * Sets the delete icon name for the delete column.
	 * 
	 * @param iconSet iron icon set
	 * @param iconName the name of the icon
	 */
	final void setDeleteRowIcon(final String iconSet, final String iconName) {
		if(iconSet == null || iconName == null) {
			throw new IllegalArgumentException(String.format("#setDeleteIcon: parameters cannot be null"));
		}
		this.deleteRowIcon = iconSet.concat(":").concat(iconName);
		// This assumes the action column exists, which initGrid ensures.
		final boolean visible = this.getColumnByKey(this.getActionColumnKey()).isVisible();
		this.removeColumnByKey(this.getActionColumnKey());
		this.addActionColumn();
		this.getColumnByKey(this.getActionColumnKey()).setVisible(visible);
	}

	/**
	 * Sets the edit icon name for the edit column.
	 * 
	 * @param iconSet iron icon set
	 * @param iconName the name of the icon
	 */
	final void setEditRowIcon(final String iconSet, final String iconName) {
		if(iconSet == null || iconName == null) {
			throw new IllegalArgumentException(String.format("#setEditRowIcon: parameters cannot be null"));
		}
		this.editRowIcon = iconSet.concat(":").concat(iconName);
		final boolean visible = this.getColumnByKey(this.getEditColumnKey()).isVisible();
		this.removeColumnByKey(this.getEditColumnKey());
		this.addEditorColumn();
		this.getColumnByKey(this.getEditColumnKey()).setVisible(visible);
	}

	/**
	 * Sets the save icon name for the edit column.
	 * 
	 * @param iconSet iron icon set
	 * @param iconName the name of the icon
	 */
	final void setSaveRowIcon(final String iconSet, final String iconName) {
		if(iconSet == null || iconName == null) {
			throw new IllegalArgumentException(String.format("#setSaveRowIcon: parameters cannot be null"));
		}
		this.saveRowIcon = iconSet.concat(":").concat(iconName);
		// The edit and save icons share the edit column, so changing either one rebuilds it.
		final boolean visible = this.getColumnByKey(this.getEditColumnKey()).isVisible();
		this.removeColumnByKey(this.getEditColumnKey());
		this.addEditorColumn();
		this.getColumnByKey(this.getEditColumnKey()).setVisible(visible);
	}
	
	/**
	 * Sets action column visibility.
	 * 
	 * @param visible whether the action column is visible
	 */
	final void setActionColumnVisible(final boolean visible) {
		final Column<GBT> column = this.getColumnByKey(this.getActionColumnKey());
		if (column != null) {
			column.setVisible(visible);
			// The flag is never reset. Once it is set, updateComponentUI stops changing this
			// column's visibility.
			this.forcedVisibilityForActionColumn = true;
		}
	}
	
	/**
	 * Sets edit column visibility.
	 * 
	 * @param visible whether the edit column is visible
	 */
	final void setEditColumnVisible(final boolean visible) {
		final Column<GBT> column = this.getColumnByKey(this.getEditColumnKey());
		if (column != null) {
			column.setVisible(visible);
			this.forcedVisibilityForEditColumn = true;
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("IFGrid [modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Gets the component's {@link ModelEntityPresenter} instance.
	 *
	 * @return entity presenter
	 */
	private final ModelEntityPresenter getEntityPresenter() {
		return this.entityPresenter;
	}

	/**
	 * Refreshes data presented within this grid.
	 * 
	 * @throws IFGridInitializationException if it fails to refresh data
	 */
	private final int refreshData() throws IFGridInitializationException {
		int itemCount = 0;
		try {
			final List<GBT> items = new ArrayList<GBT>();
			// The bean type must declare a public constructor taking a ModelContext and an
			// Integer. Without one, getConstructor throws and the refresh ends in
			// IFGridInitializationException. Each bean receives its row's position from indexOf on
			// the model entity.
			final Constructor<GBT> beanConstructor = this.getBeanType().getConstructor(ModelContext.class, Integer.class);
			for (final ModelContext context : this.getModelEntity().getContexts()) {
				final GBT dataBean = beanConstructor.newInstance(context, this.getModelEntity().indexOf(context));
				items.add(dataBean);
				for (final IFGridColumn<GBT> column : this.getInternalColumns()) {
					column.refreshItem(dataBean);
				}
			}
			this.setItems(items);
			itemCount = this.getDataProvider().size(new Query<>());
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#refreshData: failed to refresh data in grid:%s", this.getClass().getSimpleName(), this.getModelId()), e);
			throw new IFGridInitializationException(
					String.format("%s#refreshData: failed to refresh data in grid:%s:", this.getClass().getSimpleName(), this.getModelId()), e);
		}finally {
			// This runs even when the refresh fails, and itemCount is then still 0. An empty grid
			// shows all rows and sizes itself to them. With at least one item, the grid keeps its
			// own height and its rows scroll.
			if(itemCount == 0) {
				this.setAllRowsVisible(true);
			}else {
				this.setAllRowsVisible(false);
			}
		}
		return itemCount;
	}

	/**
	 * Sets the enumerated type property of the target {@link Column} instance to
	 * {@link ColumnTextAlign#START}. This property affects column descriptions and
	 * cell values alignment within the column.
	 * 
	 * @param key parameter name
	 * @param column target column
	 * @return internal component
	 * @see IFHasEntity
	 */
	private final Optional<IFHasEntity> setTextColumnProperties(final String key, final Column<GBT> column) {
		column.setTextAlign(ColumnTextAlign.START);
		return this.setColumnProperties(key, column);
	}

	/**
	 * Sets the enumerated type property of the target {@link Column} instance to
	 * {@link ColumnTextAlign#END}. This property affects column descriptions and
	 * cell values alignment within the column.
	 * 
	 * @param key parameter name
	 * @param column target column
	 * @return internal component
	 * @see IFHasEntity
	 */
	private final Optional<IFHasEntity> setNumberColumnProperties(final String key, final Column<GBT> column) {
		// Numeric columns align to the end. Text columns align to the start, and component cells
		// to the center.
		column.setTextAlign(ColumnTextAlign.END);
		return this.setColumnProperties(key, column);
	}

	/**
	 * Sets the enumerated type property of the target {@link Column} instance to
	 * {@link ColumnTextAlign#CENTER}. This property affects column descriptions and
	 * cell values alignment within the column.
	 * 
	 * @param key parameter name
	 * @param column target column
	 * @return internal component
	 * @see IFHasEntity
	 */
	private final Optional<IFHasEntity> setEditableColumnProperties(final String key, final Column<GBT> column) {
		column.setTextAlign(ColumnTextAlign.CENTER);
		return this.setColumnProperties(key, column);
	}
	
	/**
	 * Sets additional properties to the target {@link Column} instance. This method
	 * sets the target column's identifier and key, then uses an entity label built
	 * from the key and the current value context as header for the column.
	 * 
	 * @param key parameter name
	 * @param column the target column
	 * @return internal component
	 * @see IFHasEntity
	 */
	private final Optional<IFHasEntity> setColumnProperties(final String key, final Column<GBT> column) {
		// Id and key are both the property key. update and getColumnByKey look columns up by this
		// key.
		column.setId(key);
		column.setKey(key);
		// The header label uses the value context current when the column is created.
		// setValueContext and reconnect later push new contexts into it through the returned
		// component.
		IFHtmlEntityLabel internalComponent = null;
		try {
			internalComponent = new IFHtmlEntityLabel(key, this.getValueContext());
			if (internalComponent != null) {
				column.setHeader(internalComponent);
			}
		} catch (final MissingResourceException e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#addComponentColumn: failed to set header for column with key:%s", this.getClass().getSimpleName(), column.getKey()),
					e);
		}
		return Optional.ofNullable(internalComponent);
	}

	/**
	 * Initializes the component grid including drag and drop and event listening.
	 * 
	 * @param id component identifier
	 * @param headers headers flag, not used by this initialization
	 */
	private final void initGrid(final String id, final boolean headers) {
		this.setId(id);
		// Selection stays off until setAutoSelectionOfFirstItem(true) is called.
		this.setSelectionMode(SelectionMode.NONE);
		this.setColumnReorderingAllowed(false);
		this.setAllRowsVisible(true);
		this.appendHeaderRow();
		this.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
		ComponentUtil.addListener(this, IFGridNewItemEvent.class, (event) -> {
			this.scrollToEnd();
		});
		ComponentUtil.addListener(this, IFGridRefreshEvent.class, (event) -> {
			try {
				// Only events whose source is an IFHasEntity with this grid's model id trigger a
				// refresh. A failed refresh is logged, not rethrown.
				if (event.getSource() instanceof IFHasEntity && ((IFHasEntity) event.getSource()).getModelId().equals(this.getModelId())) {
					this.refreshData();
				}
			} catch (IFGridInitializationException e) {
				this.getLogger().log(Level.SEVERE, String.format("%s#refreshData: failed to refresh data in grid:%s", this.getClass().getSimpleName(), this.getModelId()), e);
			}
		});
		if (this.isDragAndDrop()) {
			this.setRowsDraggable(true);
			this.addThemeName(IFGridVariant.DRAG_AND_DROP.getVariantName());
			// The enum's name is lowercased to "move" for the client property.
			this.getElement().setProperty("__dropEffect", DropEffect.MOVE.toString().toLowerCase(this.getLocale()));
			this.getElement().setProperty("__effectAllowed", EffectAllowed.MOVE.getClientPropertyValue());
			this.addDragStartListener((event) -> {
				this.setDraggedItem(event.getDraggedItems().get(0));
				// Drops are possible only while a drag is in progress. BETWEEN lets a row land
				// above or below another row. Only the first dragged item is tracked.
				this.setDropMode(GridDropMode.BETWEEN);
			});
			this.addDragEndListener((event) -> {
				this.setDraggedItem(null);
				// A null drop mode means the grid accepts no drops outside a drag.
				this.setDropMode(null);
			});
			this.addDropListener((event) -> {
				final Optional<GBT> droppedItem = event.getDropTargetItem();
				// The drop is ignored when there is no target row, no tracked dragged item, or
				// when both rows share a position.
				if (droppedItem.isPresent() && this.getDraggedItem() != null
						&& !droppedItem.get().getPosition().equals(this.getDraggedItem().getPosition())) {
					try {
						this.moveItem(this.getDraggedItem().getPosition(), droppedItem.get().getPosition());
					} catch (final Exception e) {
						this.getLogger().log(Level.SEVERE, String.format("%s#drag&drop: error moving item:%s", this.getClass().getSimpleName(), this.getDraggedItem()), e);
						// The error notification is shown for 3000 ms.
						final Notification notification = new Notification(this.getTranslation("ifgrid.moveitem.error"), 3000, Notification.Position.MIDDLE);
						notification.setThemeName(NotificationVariant.LUMO_ERROR.getVariantName());
						notification.open();
					}
				}
			});
		}
		// The fixed columns are created in this order, before any data column. A grid without drag
		// and drop gets no drag and drop column.
		this.addDndColumn();
		this.addEditorColumn();
		this.addActionColumn();
	}

	private final void reconnectColumnHeaders() {
		this.getInternalColumns().forEach(column -> {
			if(column.getHeaderComponent() != null && column.getHeaderComponent() instanceof IFHasValueContext) {
				((IFHasValueContext)column.getHeaderComponent()).setValueContext(this.getValueContext());
				((IFHasValueContext)column.getHeaderComponent()).reconnect();
			}
		});
	}

	private final void setValueContextForColumnHeaders(final String valueContext) {
		this.getInternalColumns().forEach(column -> {
			// Header components that hold a value context receive the grid's current one.
			if(column.getHeaderComponent() != null && column.getHeaderComponent() instanceof IFHasValueContext) {
				((IFHasValueContext)column.getHeaderComponent()).setValueContext(this.getValueContext());
			}
		});
	}

	private final void connect(final UI ui) {
		if (this.getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// The presenter runs as a Command under the session lock before it is registered.
		// updateComponentUI then applies the column visibility rules.
		ui.accessSynchronously(this.getEntityPresenter());
		// Registration uses the current application service's bus. clean unregisters from the bus
		// of the UI id the grid is attached to.
		ApplicationService.getCurrent().getEventBus().register(this.getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);
		this.updateComponentUI();
	}

	private final void clean() {
		if (this.getEntityPresenter() != null) {
			try {
				// dispose receives the id of the UI the grid is leaving.
				this.getEntityPresenter().dispose(this.getUI().get().getUIId());
				ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this.getEntityPresenter());
			} catch (final Exception e) {
				this.getLogger().log(Level.WARNING, "#clean:", e);
			} finally {
				// The presenter is cleared even when dispose or unregister fails, so the next
				// connect builds a fresh one.
				entityPresenter = null;
			}
		}
		try {
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		} catch (Exception e) {
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}

	private final void autoSelectFirstItem() {
		if (this.isAutoSelectionOfFirstItem()) {
			// Only the first fetched item is selected, and an empty grid selects nothing.
			final Optional<GBT> dataItem = this.getDataProvider().fetch(new Query<>()).findFirst();
			if (dataItem.isPresent()) {
				this.select(dataItem.get());
			}
		}
	}

	private final void setValueContextAttribute(final String valueContext) {
		this.getElement().setAttribute("valueContext", valueContext);
	}

	private final GBT getDraggedItem() {
		return draggedItem;
	}

	private final void setDraggedItem(final GBT draggedItem) {
		this.draggedItem = draggedItem;
	}

	private final void addEditorColumn() {
		// Weak keys let cell layouts the grid discards be garbage collected. Layouts still held
		// stay reachable for the open and close listeners.
		final Set<HorizontalLayout> actionLayouts = Collections.newSetFromMap(new WeakHashMap<>());
		final Column<GBT> column = this.addComponentColumn((item) -> {
			final HorizontalLayout layout = new HorizontalLayout();
			layout.setId("edit-action-container");
			layout.setPadding(false);
			layout.setMargin(false);
			layout.setSpacing(false);
			layout.getElement().setAttribute("theme", "edit-action-container-theme");
			layout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
			final IronIcon editRow = this.getEditRowIcon();
			editRow.setId("editrow-icon");
			editRow.getElement().setAttribute("aria-label", this.getTranslation("ifgrid.edititem"));
			editRow.getElement().setAttribute("title", this.getTranslation("ifgrid.edititem"));
			editRow.addClickListener(event -> {
				// A new Binder is built on every edit click and installed before editItem. The
				// editor generators of the "AsText" columns bind their fields to this.binder, and
				// the binder stays null until the first click.
				this.setBinder(new Binder<GBT>(this.getBeanType()));
				this.getEditor().setBinder(this.getBinder());
				this.getEditor().editItem(item);
			});
			// Cells rendered while the editor is open start with the edit icon hidden.
			editRow.setVisible(!this.getEditor().isOpen());
			layout.add(editRow);
			actionLayouts.add(layout);
			return layout;
		});
		final HorizontalLayout layout = new HorizontalLayout();
		layout.setId("close-roweditor-action-container");
		layout.setPadding(false);
		layout.setMargin(false);
		layout.setSpacing(false);
		layout.getElement().setAttribute("theme", "close-roweditor-action-container-theme");
		layout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		final IronIcon closeOpenedEditor = this.getSaveRowIcon();
		closeOpenedEditor.setId("close-roweditor-icon");
		closeOpenedEditor.getElement().setAttribute("aria-label", this.getTranslation("ifgrid.close.editor"));
		closeOpenedEditor.getElement().setAttribute("title", this.getTranslation("ifgrid.close.editor"));
		// The check icon closes the editor through cancel, like the Escape key below.
		closeOpenedEditor.addClickListener(event -> this.getEditor().cancel());
		layout.add(closeOpenedEditor);
		// edit icons are hidden while the editor is open
		this.getEditor().addOpenListener(event -> actionLayouts.stream().forEach(actionLayout -> actionLayout.setVisible(!this.getEditor().isOpen())));
		this.getEditor().addCloseListener(event -> actionLayouts.stream().forEach(actionLayout -> actionLayout.setVisible(!this.getEditor().isOpen())));
		// The client-side filter sends only Escape key releases from anywhere in the grid to the
		// server.
		this.getElement().addEventListener("keyup", handler -> this.getEditor().cancel()).setFilter("event.key === 'Escape' || event.key === 'Esc'");
		// This layout appears in the edit column of the row being edited.
		column.setEditorComponent(layout);
		column.setKey(this.getEditColumnKey());
		// The column is frozen, with a fixed width and no flex, so the icon stays in view during
		// horizontal scrolling.
		column.setFrozen(true);
		column.setResizable(false);
		column.setTextAlign(ColumnTextAlign.START);
		column.setFlexGrow(0);
		column.setWidth("var(--lumo-icon-size-l)");
		column.setClassNameGenerator(item -> "editColumnClass");
	}
	
	private final void addDndColumn() {
		if (this.isDragAndDrop()) {
			// The icon and the translated titles are formatted into the template once, when the
			// column is created.
			final Column<GBT> dndColumn = this.addColumn(TemplateRenderer
					.<GBT>of(String.format(
							"<vaadin-horizontal-layout id='dnd-action-container' theme='dnd-action-container-theme'><iron-icon id='dnd-icon' icon='%s' title='%s' aria-label='%s'></iron-icon></vaadin-horizontal-layout>",
							this.getDndIcon(), this.getTranslation("ifgrid.draganddrop"), this.getTranslation("ifgrid.draganddrop"))));
			dndColumn.setKey(this.getDndColumnKey());
			dndColumn.setResizable(false);
			dndColumn.setTextAlign(ColumnTextAlign.START);
			dndColumn.setFlexGrow(0);
			// The width is 1.5 times the medium icon size.
			dndColumn.setWidth("calc(var(--lumo-icon-size-m)*1.5)");
			dndColumn.setFrozen(true);
			dndColumn.setClassNameGenerator(item -> "dndColumnClass");
		}
	}
	
	private final void addActionColumn() {
		final Column<GBT> actionColumn = this.addColumn(TemplateRenderer
				.<GBT>of(String.format("<vaadin-horizontal-layout id='action-icons' theme='action-icons-container-theme'>"
						+ "<iron-icon id='deleterow-icon' icon='%s' on-click='deleteItem' title='%s' aria-label='%s'></iron-icon>"
				        + "</vaadin-horizontal-layout>", this.getDeleteRowIcon(), this.getTranslation("ifgrid.removeitem"), this.getTranslation("ifgrid.removeitem")))
				.withEventHandler("deleteItem", (item) -> {
					try {
						this.removeItem(item);
						// Fired after both direct and delegated removal, so the refresh listener
						// reloads this grid's rows.
						ComponentUtil.fireEvent(this, new IFGridRefreshEvent(this, true));
					} catch (final Exception e) {
						this.getLogger().log(Level.SEVERE, String.format("#removeItem: item(s) can not be removed at the selected position"), e);
						// Any failure, including a veto from the model entity, ends in a 5000 ms
						// notification instead of propagating.
						Notification.show(this.getTranslation("ifgrid.removeitem.check.error"), 5000, Notification.Position.MIDDLE);
					}
				}));
		actionColumn.setKey(this.getActionColumnKey());
		actionColumn.setResizable(false);
		actionColumn.setTextAlign(ColumnTextAlign.START);
		actionColumn.setFlexGrow(0);
		actionColumn.setWidth("var(--lumo-icon-size-m)");
		actionColumn.setFrozen(true);
		actionColumn.setClassNameGenerator(item -> "actionColumnClass");
	}
	
	public final void updateComponentUI() {
		try {
			final ContextList contextList = this.getModelEntity();
			if (contextList != null) {
				final String key = contextList.getReference().getContext().getIdentifier();
				// Visibility is adjusted only when this grid's value context is the context the
				// model entity was loaded for.
				if (this.getValueContext().equals(key)) {
					if (this.getModelEntity() != null && !this.getModelEntity().isEditable()) {
						// When the model entity is not editable, the action and edit columns are
						// hidden unless their visibility was forced.
						if (!this.isForcedVisibilityForActionColumn()) {
							final Column<GBT> column = this.getColumnByKey(this.getActionColumnKey());
							if (column != null) {
								column.setVisible(false);
							}
						}
						if(!this.isForcedVisibilityForEditColumn()) {
							final Column<GBT> column = this.getColumnByKey(this.getEditColumnKey());
							if (column != null) {
								column.setVisible(false);
							}
						}
					} else if (this.getModelEntity() != null && this.getModelEntity().isEditable()) {
						if(!this.isForcedVisibilityForActionColumn()) {
							final Column<GBT> column = this.getColumnByKey(this.getActionColumnKey());
							if (column != null) {
								column.setVisible(true);
							}
						}
						if(!this.isForcedVisibilityForEditColumn()) {
							final Column<GBT> column = this.getColumnByKey(this.getEditColumnKey());
							if (column != null) {
								final Optional<IFGridColumn<GBT>> internalColumn = this.getInternalColumns().stream().filter(c -> c.isEditable()).findFirst();
								if(!internalColumn.isPresent()) {
									column.setVisible(false);
								}else {
									column.setVisible(true);
								}
							}
						}
					}
				}
			}
		} catch (final ModelContextException e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#updateComponentUI: error when updating this component's UI:%s", this.getClass().getSimpleName(), this), e);
		}
	}

	private final String getDndIcon() {
		return dndIcon;
	}

	private final IronIcon getEditRowIcon() {
		// A limit of 2 splits only at the first colon: "editor:mode-edit" gives set "editor" and
		// name "mode-edit". The setters always insert the colon.
		final String[] splittedEditRowIcon = editRowIcon.split(":", 2);
		return new IronIcon(splittedEditRowIcon[0], splittedEditRowIcon[1]);
	}

	private final IronIcon getSaveRowIcon() {
		final String[] splittedSaveRowIcon = saveRowIcon.split(":", 2);
		return new IronIcon(splittedSaveRowIcon[0], splittedSaveRowIcon[1]);
	}

	private final String getDeleteRowIcon() {
		return deleteRowIcon;
	}

	private final boolean isForcedVisibilityForActionColumn() {
		return forcedVisibilityForActionColumn;
	}

	private final boolean isForcedVisibilityForEditColumn() {
		return forcedVisibilityForEditColumn;
	}

}
