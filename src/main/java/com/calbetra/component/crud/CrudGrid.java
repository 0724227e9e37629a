package com.calbetra.component.crud;

import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.checkbox.IFCheckboxAsText;
import com.calbetra.component.combobox.IFComboBoxAsText;
import com.calbetra.component.datepicker.IFDatePickerAsText;
import com.calbetra.component.dialog.ConfirmDialogNopEvent;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.component.grid.AddRowException;
import com.calbetra.component.grid.CannotAddRowException;
import com.calbetra.component.grid.CannotRemoveRowException;
import com.calbetra.component.grid.IFGridInitializationException;
import com.calbetra.component.grid.RemoveRowException;
import com.calbetra.component.grid.common.IFGridVariant;
import com.calbetra.component.grid.common.MoveRowException;
import com.calbetra.component.html.IFHtmlEntityLabel;
import com.calbetra.component.select.IFSelectAsText;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.component.textfield.IFDateFieldAsText;
import com.calbetra.component.textfield.IFFloatFieldAsText;
import com.calbetra.component.textfield.IFIntegerFieldAsText;
import com.calbetra.component.textfield.IFTextFieldAsText;
import com.calbetra.fk.events.ModelEntityBinding;
import com.calbetra.fk.events.ModelEntityContext;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.model.action.ActionMessage;
import com.calbetra.fk.model.action.AlertActionType;
import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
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
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.LocalDateRenderer;
import com.vaadin.flow.data.renderer.TemplateRenderer;

import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

/**
 * A crud grid is a grid whose rows are based on a model entity context.
 * 
 * A crud grid supports basic CRUD (Create/Read/Update/Delete) operations on beans
 * that can be added, deleted or updated from and to the model entity context.
 * 
 * Based on grid extension, this class is a grid with proper handling of add/remove and update operations.
 * Updates are not handled in this component but can be done using specific/adhoc editors.
 * 
 * @param <CGBT> The type of the bean that must be a {@link CrudDataBean} type corresponding to the row.
 * This class controls updates in the fields of the CGBT typed bean in order to maintain the same
 * state that the one of the model entity.
 *  
 * @see CrudDataBean
 *
 */
@NpmPackage(value = "@polymer/iron-icons", version = "3.0.1")
@JsModule("@polymer/iron-icons/iron-icons.js")
@JsModule("@polymer/iron-icons/editor-icons.js")
public final class CrudGrid<CGBT extends CrudDataBean> extends Grid<CGBT> implements IFHasEntity, Loggable {

	private static final long serialVersionUID = -6966518043605575897L;
	private final String modelId;
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	private ModelEntityPresenter entityPresenter;
	private ContextList modelEntity;
	private final List<IFCrudGridColumn<CGBT>> internalColumns;
	private final String dndColumnKey = "dndColumn";
	private final String actionColumnKey = "actionColumn";
	private final String editColumnKey = "editColumn";
	
	//for drag and drop when activated
	private CGBT draggedItem;
	private boolean dragAndDrop;
	
	//the Icon for drag and drop
	private String dndIcon = "icons:more-vert";
	private String editRowIcon = "editor:mode-edit";
	private String deleteRowIcon = "icons:delete-forever";
	
	/**
	 * if true, the visibility of the column for editing rows/delete rows has been forced
	 * and is not changed on model changes.
	 * Otherwise, it is managed from the executable state of the model entity.
	 */
	private boolean forcedVisibilityForActionColumn;

	/**
	 * if true, the visibility of the column for editing has been forced
	 * and is not changed on model changes.
	 * Otherwise, it is managed from the executable state of the model entity.
	 */
	private boolean forcedVisibilityForEditColumn;
	
	/**
	 * 
	 * @see CrudGrid#CrudGrid(String, Class, boolean).
	 * 
	 * This constructor will call {@link CrudGrid#CrudGrid(String, Class, boolean)}
	 * with parameter dnd equals true.
	 * 
	 * @param modelId the model id. Must not be empty or null.
	 * @param beanType the bean type that should be the type of the adapter implementation. Must not be null.
	 */
	public CrudGrid(String modelId, Class<CGBT> beanType) {
		this(modelId,beanType,true);
	}
	
	/**
	 * 
	 * @param modelId the model id. Must not be empty or null.
	 * @param beanType the bean type that should be the type of the adapter implementation. Must not be null.
	 * @param enabledDragAndDrop true to enabled drag and drop actions for rows.  
	 */
	public CrudGrid(String modelId, Class<CGBT> beanType, boolean enabledDragAndDrop) {
		// false means no columns are generated from the bean properties; every column comes from
		// the add*Column methods.
		super(beanType, false);
		
		this.modelId = modelId;
		this.internalColumns = new ArrayList<IFCrudGridColumn<CGBT>>();
		this.dragAndDrop = enabledDragAndDrop;
		this.entityPresenter = new ModelEntityPresenter(this);
		// The initial context is kept so onDetach can restore it.
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(this.initialValueContext);

		initGrid(modelId);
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
	public void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		setValueContextAttribute(valueContext);
	}
	
	@Override
	public String getValueContextOperation() {
		return this.valueContextOperation;
	}
	
	@Override
	public void setValueContextOperation(String valueContextOperation) {
		this.valueContextOperation = valueContextOperation;
	}

	@Override
	public ContextList getModelEntity() {
		return this.modelEntity;
	}
	
	@Override
	public ModelContext getCurrentModelContext() {
		// Before the first update the grid has no entity, so the presenter's default context and
		// reference are used.
		return (this.modelEntity == null) ? this.getEntityPresenter().getDefaultContext() : this.modelEntity.getReference().getContext();
	}
	
	@Override
	public ModelReference getModelReference() {
		return (this.modelEntity == null) ? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext()) : this.modelEntity.getReference();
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
	
	@Override
	public void update(ModelChange change) {
		try {
			// A change that is not a ContextList fails this cast and is only logged by the outer
			// catch, leaving the previous entity state untouched.
			this.modelEntity = (ContextList)change;
			
			//disable this grid if model context not enabled and/or executable in the UI too.
			if (!this.getModelEntity().isEditable()) setEnabled(false); else setEnabled(true);
			// If refreshData throws, the column visibility step below is skipped for this change.
			this.refreshData();
						
			//handling column visibility
			this.getColumns().stream().filter(column -> (!this.getActionColumnKey().equals(column.getKey()) && !this.getEditColumnKey().equals(column.getKey())) && this.getInternalColumn(column.getKey()).isPresent()).forEach(column -> {
				try {
					column.setVisible(this.getModelEntity().isColumnVisible(column.getKey()));
				}
				catch(ModelContextException e) {
					this.getLogger().log(Level.SEVERE,  String.format("%s#update: error updating/initializing field:%s", this.getClass().getSimpleName(), this.getModelId()), e);
				}
			});
			
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#update: error updating/initializing field:%s", this.getClass().getSimpleName(), this.getModelId()), e);
		}
		
	}
	
	/**
	 * Updates the UI of this component.
	 * 
	 * When the model entity belongs to the current value context, the action and edit columns
	 * are shown or hidden depending on whether the model entity is executable, unless
	 * their visibility has been forced.
	 */
	public final void updateComponentUI() {
		try {
			ContextList updatedModelEntity = this.getModelEntity();
			if(updatedModelEntity != null) {
				String updatedContext = updatedModelEntity.getReference().getContext().getIdentifier();
				// Only changes for the context this grid currently shows may toggle the action and
				// edit columns; other contexts leave them unchanged.
				if(this.getValueContext().equals(updatedContext)) {
					if(this.getModelEntity() != null && !this.getModelEntity().isEditable()) {
						// A forced visibility from setActionColumnVisible or setEditColumnVisible
						// wins over the editable state of the model entity.
						if(!this.isForcedVisibilityForActionColumn()) {
							Column<?> actionColumn = this.getColumnByKey(this.getActionColumnKey());
							if(actionColumn != null) actionColumn.setVisible(false);
						}
						if(!this.isForcedVisibilityForEditColumn()) {
							Column<?> editColumn = this.getColumnByKey(this.getEditColumnKey());
							if(editColumn != null) editColumn.setVisible(false);
						}
					}
					else
						if(this.getModelEntity() != null && this.getModelEntity().isEditable()) {
							if(!this.isForcedVisibilityForActionColumn()) {
								Column<?> actionColumn = this.getColumnByKey(this.getActionColumnKey());
								if(actionColumn != null) actionColumn.setVisible(true);
							}
							if(!this.isForcedVisibilityForEditColumn()) {
								Column<?> editColumn = this.getColumnByKey(this.getEditColumnKey());
								if(editColumn != null) editColumn.setVisible(true);
							}
						}
				}
			}
		}
		catch(ModelContextException e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#updateComponentUI: error when updating this component's UI:%s",this.getClass().getSimpleName(), this), e);
		}
	}
	
	/**
	 * 
	 * @return a new bean of this grid's bean type. The bean is sets at the next available
	 * position in the grid. No need to refresh the data since this is done internally.
	 * @throws AddRowException if any problem occurs when creating the new bean.
	 * @throws CannotAddRowException in case no row can be added to this grid
	 */
	public final CGBT newItem() throws AddRowException, CannotAddRowException {

		int position = 0;
		
		try {
			
			//unsort this grid since we need to query data in the order of the model entity
			this.sort(null);
			
			//position of the new row
			position = this.getModelEntity().getNextRowPosition();

			if(this.getModelEntity().canAddRow(position)) {
				this.getModelEntity().addRow(position);
				//we do not refresh data here since it is done in the model change!!!
				return this.getBeanType().getConstructor(ModelContext.class,Integer.class).newInstance(this.getModelEntity().get(position), position);
			}
			else {
				this.getLogger().log(Level.SEVERE, String.format("%s#addRow: model entity says that no row can be added for grid:%s at position:%s", this.getClass().getSimpleName(), this.getModelId(), position));
				throw new CannotAddRowException(String.format("%s#addRow: model entity says that no row can be added for grid:%s at position:%s", this.getClass().getSimpleName(), this.getModelId(), position));
			}
			
		}
		catch(CannotAddRowException e) {
			throw e;
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#addRow: failed to add a new row to the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()), e);
			throw new AddRowException(String.format("%s#addRow: failed to add a new row to the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()), e);
		}
		
	}

	/**
	 * Removes the row corresponding to the crud's grid bean {@link CrudDataBean} in the grid.
	 * 
	 * @param bean the bean corresponding to the row/item in the grid that will be removed.
	 * @throws RemoveRowException if an exception occurs when processed the deletion. 
	 * @throws CannotRemoveRowException if delete on the selected row is not authorized. 
	 * 
	 * @see ModelContext
	 * @see CrudDataBean
	 */
	public final void removeItem(CGBT bean) throws RemoveRowException, CannotRemoveRowException {
		Set<CGBT> itemsToDelete = new HashSet<CGBT>();
		itemsToDelete.add(bean);
		removeItems(itemsToDelete);
	}
	
	/**
	 * Call this method to move a grid item to the position indicated by the position parameter.
	 * This method will send a refresh event to let components separated by server push react to this event change.
	 *  
	 * @param fromPosition
	 * @param toPosition
	 * @throws MoveRowException if an exception occurs when processed the move. 
	 *
	 */
	public final void moveItem(int fromPosition, int toPosition) throws MoveRowException {
		
		try {
			this.getModelEntity().moveRow(fromPosition, toPosition);
			
			//here we send a refresh data event for ui components that could
			//react to this this event.
			IFCrudRefreshEvent refreshEvent = new IFCrudRefreshEvent(this,true);
			// The refresh event has this grid as source and the same model id, so the listener
			// registered in initGrid refreshes this grid as well as any other listener that reacts
			// to it.
			fireEvent(refreshEvent);
			
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#moveItem: failed to move item from index:%s to index:%s for grid:%s", this.getClass().getSimpleName(), fromPosition, toPosition, this.getModelId()), e);
			throw new MoveRowException(String.format("%s#moveItem: failed to move item from index:%s to index:%s for grid:%s", this.getClass().getSimpleName(), fromPosition, toPosition, this.getModelId()),e);
		}
		
	}
	
	/**
	 * on grid item change event.
	 * We just refresh the data in case the type of the item is
	 * what this grid expects. In such a case, it means that the current grid
	 * can be refreshed.
	 * 
	 * @param event the event holding the grid item that has been changed.
	 */
	@Subscribe
	public final void onGridItemChange(CrudGridItemChangeEvent<CGBT> event) {
		// Exact class equality: an item whose class is a subclass of the bean type is ignored.
		if(event.getGridItem().getClass().equals(this.getBeanType()))
			this.getDataProvider().refreshItem(event.getGridItem());

	}

	/**
	 * on confirm execution model action.
	 * Action component events with action message to be confirmed
	 * by the end user.
	 * Here we open an alert dialog to give more information
	 * to the end user.
	 * 
	 * @param context the model entity transport to be executed	
	 * 
	 */
	@Subscribe
	public final void onConfirmExecutionModelAction(ModelEntityContext context) {
		IFHasEntity self = (IFHasEntity) context.getValueContext().getComponent().get();
		// Only reacts to actions raised for the same model id and the same model context, so
		// several grids on one bus do not open duplicate dialogs.
		if((Objects.equals(this.getModelId(), self.getModelId()) && Objects.equals(this.getCurrentModelContext(),self.getCurrentModelContext()))) {
			try {
				// One confirm dialog opens for each execution context whose action result carries
				// a message; contexts without an action type or message open nothing.
				for(ModelContext executionContext : context.getContexts()) {
					AlertActionType actionType = context.getEntity().getActionResult(ApplicationService.getCurrent().getCurrentModel(), executionContext, self.getLocale()).getActionType();
					if(actionType != null) {
						ActionMessage actionInfo = actionType.getActionMessage();
						if(actionInfo != null) {
							AlertDescriptor alertDescriptor = AlertDescriptorFactory.create(actionInfo, ApplicationService.getCurrent().getCurrentModel().getMetaModel(), self.getLocale());
							if(alertDescriptor != null) {
								//we show the alert to the end user.
								IFAlertDescriptorConfirmDialog dialog = new IFAlertDescriptorConfirmDialog(alertDescriptor,new ConfirmDialogNopEvent());
								dialog.open();
							}
							else
								this.getLogger().log(Level.SEVERE, String.format("%s#onConfirmExecutionModelAction: action message present but alert is null for component:%s", this.getClass().getSimpleName(), context.getValueContext().getComponent()));
						}
					}
				}
				
				//we propagate the refresh event to the source component
				//so as to get a chance to react to model update.
				IFCrudRefreshEvent refreshEvent = new IFCrudRefreshEvent(this,false);
				// The refresh goes to the source component with false as second argument, as
				// opposed to the true used by moveItem.
				ComponentUtil.fireEvent(context.getValueContext().getComponent().get(), refreshEvent);
				
			}
			catch(Exception e) {
				this.getLogger().log(Level.SEVERE,  String.format("%s#onConfirmExecutionModelAction: error when executing model action for component:%s", this.getClass().getSimpleName(), context.getValueContext().getComponent()), e);
			}
		}
	}
	
	@Subscribe
	public final void onModelReplacedEvent(Sentinel sentinel) {
		this.reconnect();
	}
	
	@Subscribe
	public final void onModelChange(ComponentUpdateEvent event) {
		this.getUI().ifPresent(ui -> {
			// Event bus handlers may run outside the UI's session lock, so the UI update is queued
			// through access. Nothing happens while the grid is detached.
			ui.access(() -> updateComponentUI());
		});
	}
	
	@Override
	public final void reconnect() {
		// Nothing happens while detached; the next attach connects again through onAttach.
		if(this.getUI().isPresent()) {
			this.clean();
			this.connect(this.getUI().get());
		}
	}
	
	public final boolean isDragAndDrop() {
		return this.dragAndDrop;
	}
	
	/**
	 * 
	 * @return key of the column of icon for drag and drop. Clients should
	 * not use this method. Intetionally, this method is not designed to be used 
	 * outside this class, and more precisely, outside CrudGrid engine.
	 */
	final String getDndColumnKey() {
		return this.dndColumnKey;
	}
	
	/**
	 * 
	 * @return key of the action column for edit/removal.
	 * Clients should	not use this method. Intetionally, 
	 * this method is not designed to be used outside this class, and more precisely, 
	 * outside CrudGrid engine.
	 */
	final String getActionColumnKey() {
		return this.actionColumnKey;
	}
	
	/**
	 * 
	 * @return key of the crud grid's column for editing.
	 * Clients should not use this method. Intetionally, this method is not designed to be used 
	 * outside this class, and more precisely, outside CrudGrid engine.
	 */
	final String getEditColumnKey() {
		return this.editColumnKey;
	}

	/**
	 * 
	 * @return the icon that will be put in the delete column of the grid.
	 */
	final String getDeleteRowIcon() {
		return this.deleteRowIcon;
	}
	
	/**
	 * Clients should not use this method. Intetionally, this method is not designed to be used 
	 * outside this class, and more precisely, outside CrudGrid engine.
	 * 
	 * @param editRowIcon
	 */
	final void setEditRowIcon(String editRowIcon) {
		this.editRowIcon = editRowIcon;
	}
	
	/**
	 * Clients should not use this method. Intetionally, this method is not designed to be used 
	 * outside this class, and more precisely, outside CrudGrid engine.
	 * 
	 * @param deleteRowIcon the icon that will be put in the delete column of the grid.
	 */
	final void setDeleteRowIcon(String deleteRowIcon) {
		this.deleteRowIcon = deleteRowIcon;
	}
	
	/**
	 * allows to reorder columns based on columns grid keys.
	 * 1. keep key of dnd column for the first column.
	 * 2. keep edit column next
	 * 3. keep delete column next.
	 */
	final void reorderColumns() {
		List<Grid.Column<CGBT>> order = new ArrayList<Grid.Column<CGBT>>();
		Grid.Column<CGBT> dndColumn = getColumnByKey(this.getDndColumnKey());
		if(dndColumn != null) order.add(dndColumn);
		Grid.Column<CGBT> editColumn = getColumnByKey(this.getEditColumnKey());
		if(editColumn != null) order.add(editColumn);
		// The action column is always placed next; the remaining columns keep their current
		// relative order after it.
		order.add(getColumnByKey(this.getActionColumnKey()));
		this.getColumns().stream().filter(column -> (!this.getDndColumnKey().equals(column.getKey()) && !this.getEditColumnKey().equals(column.getKey()) && !this.getActionColumnKey().equals(column.getKey()))).forEachOrdered(column -> order.add(column));
		this.setColumnOrder(order);
	}

	/**
	 * Sets the visibility of the action column and keeps it from being changed on model changes.
	 * 
	 * @param isActionColumnVisible true to show the action column.
	 */
	public final void setActionColumnVisible(boolean isActionColumnVisible) {
		Grid.Column<?> actionColumn = getColumnByKey(this.getActionColumnKey());
		if(actionColumn != null) {
			actionColumn.setVisible(isActionColumnVisible);
			// The flag is set only when the column exists and is not reset in this class, so from
			// then on updateComponentUI leaves this column alone.
			this.forcedVisibilityForActionColumn = true;
		}
	}
	
	/**
	 * Sets the visibility of the edit column and keeps it from being changed on model changes.
	 * 
	 * @param isEditColumnVisible true to show the edit column.
	 */
	final void setEditColumnVisible(boolean isEditColumnVisible) {
		Grid.Column<?> editColumn = getColumnByKey(this.getEditColumnKey());
		if(editColumn != null) {
			editColumn.setVisible(isEditColumnVisible);
			// As with the action column, the flag is set only when the column exists.
			this.forcedVisibilityForEditColumn = true;
		}
	}
	
	/**
	 * You should be using this method carefully if you use server push capabilities for this component.
	 * When you set the value for drag and drop icons at runtime you push the icons with the other components.
	 * 
	 * By default, the drag and drop icon is 'icons:more-vert'
	 * @param iconSetName The name of the iron icon set in which the icon called iconName will be pick up. default is "icons".
	 * @param iconName name of the icon available in the iconSetName.
	 */
	final void setDndIcon(String iconSetName, String iconName) {
		if(iconSetName != null && iconName != null) {
			// When drag and drop is disabled this is a no-op, but null arguments are still
			// rejected.
			if(this.isDragAndDrop()) {
				// For example, ("icons", "more-vert") gives "icons:more-vert", the default value.
				this.dndIcon = iconSetName.concat(":").concat(iconName);
				// The template renderer embeds the icon when the column is created, so the column
				// has to be removed and added again to show a new icon. Its visibility is saved
				// first and restored afterwards.
				boolean visibleColumn = this.getColumnByKey(this.getDndColumnKey()).isVisible();
				this.removeColumnByKey(this.getDndColumnKey());
				this.addDndColumn();
				this.getColumnByKey(this.getDndColumnKey()).setVisible(visibleColumn);
			}
		}
		else
			throw new IllegalArgumentException(String.format("#setDndIcon: parameters cannot be null"));
	}
	
	final Column<CGBT> addCheckboxAsTextColumn(String fieldName) {
		// The column key set below is the field name; update uses it to find the internal column
		// and to ask the model whether the column is visible.
		Column<CGBT> column = addComponentColumn(bean -> new CrudCheckboxAsTextCell<CGBT>(bean, fieldName, fieldName));
		
		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFCheckboxAsText(fieldName)));
		return column;
	}
	
	/**
	 * Registers the field for refreshData and column lookup only; no grid column is added.
	 */
	final void addCheckboxTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFCheckboxAsText(fieldName)));
	}
	
	final Column<CGBT> addComboBoxAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFComboBoxAsText<Object>(fieldName)));
		return column;
	}
	
	final void addComboBoxTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFComboBoxAsText<Object>(fieldName)));
	}

	final Column<CGBT> addSelectAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFSelectAsText<Object>(fieldName)));
		return column;
	}
	
	final void addSelectTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFSelectAsText<Object>(fieldName)));
	}

	final Column<CGBT> addDatePickerAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(new LocalDateRenderer<CGBT>(bean -> {
			return (LocalDate) bean.callGetter(fieldName);
		},DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(this.getLocale())));
		
		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFDatePickerAsText(fieldName)));
		return column;
	}

	final void addDatePickerTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFDatePickerAsText(fieldName)));
	}

	final Column<CGBT> addDateFieldAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFDateFieldAsText(fieldName)));
		return column;
	}

	final void addDateFieldTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFDateFieldAsText(fieldName)));
	}

	final Column<CGBT> addFloatFieldAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		// Numeric columns are aligned to the end, text columns to the start.
		this.setNumberColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFFloatFieldAsText(fieldName)));
		return column;
	}

	final void addFloatFieldTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFFloatFieldAsText(fieldName)));
	}

	final Column<CGBT> addIntegerFieldAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		this.setNumberColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFIntegerFieldAsText(fieldName)));
		return column;
	}
	
	final void addIntegerFieldTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFIntegerFieldAsText(fieldName)));
	}
	
	final Column<CGBT> addTextFieldAsTextColumn(String fieldName) {
		Column<CGBT> column = addColumn(bean -> {
			return bean.callGetter(fieldName);
		});

		this.setTextColumnProperties(fieldName, column);
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFTextFieldAsText(fieldName)));
		return column;
	}

	final void addTextFieldTypeToCard(String fieldName) {
		this.internalColumns.add(new IFCrudGridColumn<CGBT>(fieldName, new IFTextFieldAsText(fieldName)));
	}
	
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		
		//we reorder columns
		this.reorderColumns();
		
		//we connect to underneath infrastructure
		this.connect(attachEvent.getUI());
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean needs getUI(), so it runs before super.onDetach. The value context goes back to
		// its initial value so a later attach starts from the default context.
		this.clean();
		this.setValueContext(this.initialValueContext);
		super.onDetach(detachEvent);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CrudGrid [modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * to refresh the grid's columns.
	 * 
	 * @return the number of items refreshed.
	 * @throws IFGridInitializationException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final int refreshData() throws IFGridInitializationException {
		int refreshedRows = 0;
		try {
			List<CGBT> items = new ArrayList<CGBT>();
			Constructor<CGBT> constructor = this.getBeanType().getConstructor(ModelContext.class,Integer.class);
			for(ModelContext entityContext : this.getModelEntity().getContexts()) {
				// Beans are rebuilt for every context on each refresh, so a bean instance held
				// outside the grid is not updated afterwards; its position is the context's index
				// in the model entity.
				CGBT row = constructor.newInstance(entityContext, getModelEntity().indexOf(entityContext));
				items.add(row);
				
				//internal columns refresh
				for(IFCrudGridColumn<CGBT> item : this.internalColumns) {
					// Card-only entries added by the *TypeToCard methods have no grid column but
					// are refreshed here too.
					item.refreshItem(row);
				}
			}
			this.setItems(items);
						
			// A fresh Query counts every item in the in-memory provider, that is, the number of
			// contexts loaded above.
			refreshedRows = this.getDataProvider().size(new Query());
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#refreshData: failed to refresh data in grid:%s",this.getClass().getSimpleName(), this.getModelId()), e);
			throw new IFGridInitializationException(String.format("%s#refreshData: failed to refresh data in grid:%s:",this.getClass().getSimpleName(), this.getModelId()),e);
		}
		finally {
			// This runs in the finally block, so after a failed refresh the count stays 0 and all
			// rows are made visible. With no rows the grid sizes to its content; with rows it
			// keeps a fixed height and scrolls.
			if(refreshedRows == 0)
				this.setAllRowsVisible(true);
			else this.setAllRowsVisible(false);
		}

		return refreshedRows;
	}
	
	private final void connect(UI ui) {
		if(this.getEntityPresenter() == null) {
			// clean sets the presenter to null, so a reconnect or a new attach needs a fresh one.
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// The presenter runs right away under the session lock, before the event bus registrations
		// below.
		ui.accessSynchronously(this.getEntityPresenter());
		
		//when the component is attached, we register
		//itself to the event bus.
		ApplicationService.getCurrent().getEventBus().register(this.getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);

		//update ui
		this.updateComponentUI();
		
		//refresh data
		this.getEventBus().fireEvent(new IFCrudRefreshEvent(this,false));
	}
	
	/**
	 * cleans the component's attributes, listeners and registrations.
	 */
	private final void clean() {
		if(this.getEntityPresenter() != null) {
			try {
				// getUI().get() throws when the grid is no longer attached; that failure is logged
				// as a warning and the presenter is still dropped in the finally block.
				this.getEntityPresenter().dispose(this.getUI().get().getUIId());
				ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this.getEntityPresenter());
			}
			catch(Exception e) {
				this.getLogger().log(Level.WARNING, "#clean:",e);
			}
			finally {
				this.entityPresenter = null;				
			}
		}		
		try {
			// Unregistering goes through the event bus of this grid's UI id, while registering in
			// connect uses ApplicationService.getCurrent().
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		}
		catch(Exception e) {
			this.getLogger().log(Level.WARNING, "#clean:",e);
		}
	}
	
	/**
	 * remove the selected items.
	 * @param itemsToRemove the items to be removed
	 * @throws RemoveRowException if the model entity has not been removed the item for any reason, this method throws this exception.
	 * @throws CannotRemoveRowException if delete on the selected row is not authorized. 
	 */
	private final void removeItems(Set<CGBT> itemsToRemove) throws RemoveRowException, CannotRemoveRowException {
		
		try {
		
			// A null or empty set does nothing and throws nothing.
			if(itemsToRemove != null && !itemsToRemove.isEmpty()) {
				
				ModelValue removalValue = this.getModelEntity().getRemovalValue();
				
				
				//optimistic removal of the item given it has been correctly validated
				if(removalValue != null) {
					// When the model supplies a removal value, all selected rows go out as one
					// ModelEntityBinding on the event bus and canRemoveRow is not consulted here;
					// the grid is not refreshed directly and relies on the resulting model change.
					List<ModelContext> contextsToRemove = new ArrayList<ModelContext>();
					itemsToRemove.forEach(item -> {
						contextsToRemove.add(item.getContext());
					});
					ApplicationService.getCurrent().getEventBus().post(new ModelEntityBinding(removalValue,contextsToRemove,new ValueContext(this)));
				}
				else
					//otherwise each row is removed from the model entity if it says the row can be removed
					for(CGBT itemToRemove : itemsToRemove) {
						// The index is looked up again for each item because every removeRow
						// shifts the positions of the rows after it. The loop stops at the first
						// row the model refuses, and rows removed before it stay removed.
						int currentPos = this.getModelEntity().indexOf(itemToRemove.getContext());
						if(this.getModelEntity().canRemoveRow(currentPos)) {
							this.getModelEntity().removeRow(currentPos);
						}
						else {
							this.getLogger().log(Level.WARNING, String.format("%s#removeRow: model entity says that no row can be removed at position:%s for grid:%s", this.getClass().getSimpleName(), currentPos, this.getModelId()));
							throw new CannotRemoveRowException(String.format("%s#removeRow: model entity says that no row can be removed at position:%s for grid:%s", this.getClass().getSimpleName(), currentPos, this.getModelId()));
						}
					}
			}
		}
		catch(CannotRemoveRowException e) {
			throw e;
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#removeRow: failed to remove row(s) from the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()), e);
			throw new RemoveRowException(String.format("%s#addRow: failed to remove row(s) from the grid with identifier:%s", this.getClass().getSimpleName(), this.getModelId()),e);
		}
		
	}
	
	private final Optional<IFCrudGridColumn<CGBT>> getInternalColumn(String colName) {
		return this.internalColumns.stream().filter(column -> column.getColumnKey().equals(colName)).findFirst();
	}
	
	private final ModelEntityPresenter getEntityPresenter() {
		return this.entityPresenter;
	}

	private final void setValueContextAttribute(String valueContext) {
		this.getElement().setAttribute("valueContext", valueContext);
	}

	private final void setTextColumnProperties(String fieldName, Column<CGBT> column) {
		column.setTextAlign(ColumnTextAlign.START);
		this.setColumnProperties(fieldName, column);
	}

	private final void setNumberColumnProperties(String fieldName, Column<CGBT> column) {
		column.setTextAlign(ColumnTextAlign.END);
		this.setColumnProperties(fieldName, column);
	}
	
	private final void setColumnProperties(String fieldName, Column<CGBT> column) {
		column.setId(fieldName);
		column.setKey(fieldName);
		try {
			// A missing translation for the header is only logged and the column stays without a
			// header.
			column.setHeader(new IFHtmlEntityLabel(fieldName));
		} catch (MissingResourceException e) {
			this.getLogger().log(Level.SEVERE,  String.format("%s#addComponentColumn: failed to set header for column with key:%s", this.getClass().getSimpleName(), column.getKey()), e);
		}
	}
	
	private final CGBT getDraggedItem() {
		return this.draggedItem;
	}

	private final void setDraggedItem(CGBT draggedItem) {
		this.draggedItem = draggedItem;
	}

	private final boolean isForcedVisibilityForActionColumn() {
		return forcedVisibilityForActionColumn;
	}

	private final boolean isForcedVisibilityForEditColumn() {
		return forcedVisibilityForEditColumn;
	}

	private final String getDndIcon() {
		return this.dndIcon;
	}

	/**
	 * 
	 * @return the icon that will be put in the edit column of the grid.
	 */
	final String getEditRowIcon() {
		return this.editRowIcon;
	}
	
	/**
	 * When clients decide to activate drag and drop for this component, This method
	 * is called and adds the drag and drop column, that is, the column at the left
	 * side of the grid containing the drag and drop action. Clients want to change
	 * the icon for this action have to use {@link CrudGrid#setDndIcon(String, String)} method.
	 */
	private final void addDndColumn() {
		if(this.isDragAndDrop()) {
			Column<CGBT> column = addColumn(TemplateRenderer.of(String.format("<vaadin-horizontal-layout id='dnd-action-container' theme='dnd-action-container-theme'><iron-icon id='dnd-icon' icon='%s' title='%s' aria-label='%s'>"
																					+ "</iron-icon></vaadin-horizontal-layout>",
																					this.getDndIcon(),
																					this.getTranslation("ifgrid.draganddrop"),
																					this.getTranslation("ifgrid.draganddrop"))));
			column.setKey(this.getDndColumnKey());
			column.setResizable(false);
			column.setTextAlign(ColumnTextAlign.START);
			column.setFlexGrow(0);
			column.setWidth("calc(var(--lumo-icon-size-m)*1.5)");
			column.setFrozen(true);
			column.setClassNameGenerator(bean -> "dndColumnClass");
		}
	}
	/**
	 * Initialization of the grid
	 */
	private final void initGrid(String id) {

		//init from properties
		this.setId(id);
		// Rows are not selectable; removal works on explicit beans instead of a selection.
		this.setSelectionMode(SelectionMode.NONE);
		this.setDetailsVisibleOnClick(false);

		this.setColumnReorderingAllowed(false);
		// Starts with all rows visible; refreshData switches this depending on the row count.
		this.setAllRowsVisible(true);
		
		this.appendHeaderRow();
		
		//we add the ability to wrap the content of cells.
		this.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);

		//here we register a listener for the refresh event for this component.
		ComponentUtil.addListener(this, IFCrudRefreshEvent.class, event -> {
			try {
				// Only refresh events from an entity component with the same model id trigger a
				// reload; events from other grids are ignored.
				if(event.getSource() instanceof IFHasEntity && ((IFHasEntity)event.getSource()).getModelId().equals(this.getModelId()))
					this.refreshData();
			}
			catch(IFGridInitializationException ex) {
				this.getLogger().log(Level.SEVERE,  String.format("%s#refreshData: failed to refresh data in crud's grid:%s", this.getClass().getSimpleName(), this.getModelId()), ex);
			}
		});
		
		//if drag and drop is allowed on this grid, we set
		//the drop mode and localize some attributes for drag and drop feature
		if(this.isDragAndDrop()) {
			this.setRowsDraggable(true);
			this.addThemeName(IFGridVariant.DRAG_AND_DROP.getVariantName());
			// DropEffect.MOVE lowercased gives "move".
			this.getElement().setProperty("__dropEffect", DropEffect.MOVE.toString().toLowerCase(this.getLocale()));
			this.getElement().setProperty("__effectAllowed", EffectAllowed.MOVE.getClientPropertyValue());
			
			
			//Drag start listener
			  this.addDragStartListener(event -> {
				  // Only the first dragged item is tracked; rows are moved one at a time.
				  setDraggedItem(event.getDraggedItems().get(0));
				  // The drop mode is set only while a drag from this grid is in progress and
				  // cleared at drag end, so the grid accepts drops only during its own drags.
				  setDropMode(GridDropMode.BETWEEN);
			  });

			//Drag end listener
			  this.addDragEndListener(event -> {
				  setDraggedItem(null);
				  setDropMode(null);
				  
			  });

			//Drop listener
			this.addDropListener(event -> {
				Optional<CGBT> dropTargetItem = event.getDropTargetItem();
				// A drop without a target row, or without a drag started in this grid, is ignored.
				if(dropTargetItem.isPresent() && this.getDraggedItem() != null) {
					//Move item only if target different from source.
					if(!dropTargetItem.get().getPosition().equals(this.getDraggedItem().getPosition())) {
						try {
							this.moveItem(this.getDraggedItem().getPosition(),dropTargetItem.get().getPosition());
						}
						catch(Exception e) {
							this.getLogger().log(Level.SEVERE,  String.format("%s#drag&drop: error moving item:%s", this.getClass().getSimpleName(), this.getDraggedItem()), e);
							// The error notification stays open for 3000 ms.
							Notification notification = new Notification(this.getTranslation("ifgrid.moveitem.error"), 3000, Notification.Position.MIDDLE);
							notification.setThemeName(NotificationVariant.LUMO_ERROR.getVariantName());
							notification.open();
						}
					}
				}
			});			
			
		}
		
		//adding drag and drop column
		this.addDndColumn();
	}

}
