/*
 * Builds a Vaadin Crud whose grid is a CrudGrid and whose editor is a BinderCrudEditor over a
 * FormLayout, with one Binder shared by the editor and the bind*ToEditor methods. The constructors
 * create the binder, grid and editor, then initCrud adds the toolbar, the edit and delete icon
 * columns, and the cancel, delete and save listeners. Opening a new or existing item takes an
 * ApplicationService backup keyed by the crud id and points every editor child at the item's
 * identifier; cancel restores the backup, save and delete discard it, and each path resets the
 * children to the grid's value context. On attach it joins the event bus and shows or hides the
 * new-item button from the model's insert permission; on detach it resets context, leaves the bus
 * and discards the backup.
 */
package com.calbetra.component.crud;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.FieldValidationUtil;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.checkbox.IFEntityCheckbox;
import com.calbetra.component.combobox.IFComboBox;
import com.calbetra.component.datepicker.IFDatePicker;
import com.calbetra.component.dialog.IFContextConfirmDialog;
import com.calbetra.component.dialog.IFCrudValidationConfirmDialog;
import com.calbetra.component.grid.CannotRemoveRowException;
import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.grid.IFGridView;
import com.calbetra.component.grid.RemoveRowException;
import com.calbetra.component.grid.common.IFGridHtmlLabel;
import com.calbetra.component.radiobutton.IFRadioButtonGroup;
import com.calbetra.component.select.IFSelect;
import com.calbetra.component.textarea.IFAbstractTextArea;
import com.calbetra.component.textfield.IFAbstractTextField;
import com.calbetra.component.textfield.IFDateField;
import com.calbetra.component.textfield.IFEmailField;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.crud.BinderCrudEditor;
import com.vaadin.flow.component.crud.Crud;
import com.vaadin.flow.component.crud.CrudI18n;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.renderer.TemplateRenderer;
import com.vaadin.flow.i18n.LocaleChangeEvent;
import com.vaadin.flow.i18n.LocaleChangeObserver;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Styles are scoped through themeFor to the vaadin-crud and vaadin-dialog-overlay web components,
 * so they reach inside their shadow DOM rather than the page.
 */
@CssImport.Container({
    @CssImport(value = "./iffc2-vaadin-frontend/styles/components/vaadin-crud.css", themeFor = "vaadin-crud"),
    @CssImport(value = "./iffc2-vaadin-frontend/styles/components/vaadin-dialog-overlay.css", themeFor = "vaadin-dialog-overlay")
})
public class IFAbstractCrud<CGBT extends CrudDataBean> extends Crud<CGBT>
		implements IFHasValueContext, Loggable, LocaleChangeObserver {

	private static final long serialVersionUID = -7894580691615642347L;

	// Left part of the toolbar; initCrud gives it flex 1 so it takes the free toolbar width beside
	// the new-item button.
	private IFGridHtmlLabel crudTitle;

	// Toolbar button that opens the editor on a fresh item; updateComponentUI toggles its
	// visibility unless that has been forced.
	private Button newItem;

	// Shared with the BinderCrudEditor; the bind*ToEditor methods register fields here, and the
	// new-item and edit paths set the edited bean on it.
	private Binder<CGBT> binder;

	// Set to true by setNewItemComponentVisible and never set back to false here, so after one
	// explicit call updateComponentUI stops changing the button.
	private boolean forcedVisibilityForNewItemButton;

	/* crud title and drag and drop both default */
	protected IFAbstractCrud(String id, Class<CGBT> type) {
		// Title visible and drag and drop enabled.
		this(id, type, true, true);
	}

	/* customized drag and drop flag only */
	protected IFAbstractCrud(String id, Class<CGBT> type, boolean dragAndDrop) {
		// Title visible; only drag and drop is chosen by the caller.
		this(id, type, true, dragAndDrop);
	}

	/* customized crud with title visibility and drag and drop */
	protected IFAbstractCrud(String id, Class<CGBT> type, boolean crudTitleVisible, boolean dragAndDrop) {
		super();
		// The binder must exist before the editor is built from it, and the grid must be set
		// before initCrud adds its columns through getGrid().
		binder = new Binder<>(type);
		setGrid(new CrudGrid<>(id, type, dragAndDrop));
		setEditor(new BinderCrudEditor<>(binder, new FormLayout()));
		initCrud(id, type, crudTitleVisible);
	}

	@Override
	public final CrudGrid<CGBT> getGrid() {
		// The constructor installs a CrudGrid, so this cast holds as long as no other grid is set
		// later.
		return (CrudGrid<CGBT>) super.getGrid();
	}

	/**
	 * Crud's FormLayout editor view, so it can be customized without messing with
	 * the crud extension; but member elements should be added using
	 * the *bindTo.*Editor* methods.
	 * 
	 * @return FormLayout editor view.
	 */
	public final FormLayout getEditorView() {
		// Matches the FormLayout passed to BinderCrudEditor in the constructor.
		return (FormLayout) getEditor().getView();
	}

	/**
	 * Crud's BeanBinder editor view, so it can be customized without messing with
	 * the crud extension; but member elements should be added using
	 * the *bindTo.*Editor* methods.
	 * 
	 * @return Binder<CGBT> crud editor binder
	 */
	public final Binder<CGBT> getEditorBinder() {
		return binder;
	}

	public final void setNewItemComponentVisible(boolean visible) {
		getNewItemComponent().setVisible(visible);
		// Marks the choice as explicit so later model updates in updateComponentUI no longer
		// override it.
		this.forcedVisibilityForNewItemButton = true;
	}

	public final void setActionColumnVisible(boolean visible) {
		getGrid().setActionColumnVisible(visible);
	}

	public final void setEditColumnVisible(boolean visible) {
		getGrid().setEditColumnVisible(visible);
	}

	/**
	 * @return the i18n properties for the crud
	 */
	protected final CrudI18n getI18nProperties(Locale locale) {
		// Starts from Vaadin's defaults and overwrites every label with a translation for the
		// given locale; used at construction, on locale change and when an icon column is rebuilt.
		final CrudI18n i18n = CrudI18n.createDefault();
		i18n.setNewItem(getTranslation("ifcrud.i18n.newitem", locale));
		i18n.setEditItem(getTranslation("ifcrud.i18n.edititem", locale));
		i18n.setSaveItem(getTranslation("ifcrud.i18n.saveitem", locale));
		i18n.setDeleteItem(getTranslation("ifcrud.i18n.deleteitem", locale));
		i18n.setEditLabel(getTranslation("ifcrud.i18n.editlabel", locale));
		i18n.setCancel(getTranslation("ifcrud.i18n.cancel", locale));

		// Delete and cancel confirmation dialogs each get a title, a content text and both button
		// labels.
		i18n.getConfirm().getDelete().setTitle(getTranslation("ifcrud.i18n.confirm.delete.title", locale));
		i18n.getConfirm().getDelete().setContent(getTranslation("ifcrud.i18n.confirm.delete.content", locale));
		i18n.getConfirm().getDelete().getButton()
				.setConfirm(getTranslation("ifcrud.i18n.confirm.delete.button.confirm", locale));
		i18n.getConfirm().getDelete().getButton()
				.setDismiss(getTranslation("ifcrud.i18n.confirm.delete.button.dismiss", locale));
		i18n.getConfirm().getCancel().setTitle(getTranslation("ifcrud.i18n.confirm.cancel.title", locale));
		i18n.getConfirm().getCancel().setContent(getTranslation("ifcrud.i18n.confirm.cancel.content", locale));
		i18n.getConfirm().getCancel().getButton()
				.setConfirm(getTranslation("ifcrud.i18n.confirm.cancel.button.confirm", locale));
		i18n.getConfirm().getCancel().getButton()
				.setDismiss(getTranslation("ifcrud.i18n.confirm.cancel.button.dismiss", locale));
		return i18n;
	}

	@Override
	public void localeChange(LocaleChangeEvent event) {
		// refresh only the crud i18n properties
		setI18n(getI18nProperties(event.getLocale()));
	}

	@Subscribe
	public final void onModelChange(ComponentUpdateEvent event) {
		// The event bus may call this outside a request for this UI, so the update runs inside
		// UI.access, which locks the session; when the crud is detached, getUI is empty and the
		// event is dropped.
		getUI().ifPresent(ui -> ui.access(() -> this.updateComponentUI()));
	}

	@Override
	protected void onAttach(AttachEvent event) {
		super.onAttach(event);
		// Registers on the bus and computes the initial new-item button state before the
		// first-level context is set.
		connect(event.getUI());
		setFirstLevelContext(event.getUI());
	}

	@Override
	protected void onDetach(DetachEvent event) {
		// Runs before super.onDetach; clean reads getUI() to reach this UI's ApplicationService.
		clean();
		super.onDetach(event);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFAbstractCrud [crud=");
		builder.append(getGrid());
		builder.append("]");
		return builder.toString();
	}

	public final void bindTextFieldToEditor(IFAbstractTextField field) {
		// One-argument overloads add the component straight to the editor form.
		bindTextFieldToEditor(getEditorView(), field);
	}

	public final void bindTextFieldToEditor(HasComponents container, IFAbstractTextField field) {
		// The component is always added to the container, but it is bound only when the binder has
		// no binding for its model id yet, so a second call with the same id adds the component
		// again and keeps the first binding.
		container.add(field);

		if (!getEditorBinder().getBinding(field.getModelId()).isPresent()) {
			// The model id is used as the bean property name, so the binder's bean type must have
			// a property of that name.
			getEditorBinder().forField(field)
					.withValidator((value, context) -> {
						// Hidden fields always pass; a visible one passes or fails by its own
						// validation status, e.g. status false with message "required" gives an
						// error carrying "required".
						return field.isVisible() ? (field.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(field.getValidationMessage())) : ValidationResult.ok();
					}).bind(field.getModelId());
		}
	}

	public final void bindTextAreaToEditor(IFAbstractTextArea field) {
		bindTextAreaToEditor(getEditorView(), field);
	}

	public final void bindTextAreaToEditor(HasComponents container, IFAbstractTextArea field) {
		// Same add-then-bind-once pattern and visibility-aware validator as the text field
		// binding.
		container.add(field);

		if (!getEditorBinder().getBinding(field.getModelId()).isPresent()) {
			getEditorBinder().forField(field)
					.withValidator((value, context) -> {
						return field.isVisible() ? (field.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(field.getValidationMessage())) : ValidationResult.ok();
					}).bind(field.getModelId());
		}
	}

	public final void bindEmailFieldToEditor(IFEmailField emailField) {
		bindEmailFieldToEditor(getEditorView(), emailField);
	}

	public final void bindEmailFieldToEditor(HasComponents container, IFEmailField emailField) {
		// Same pattern as the text field binding.
		container.add(emailField);

		if (!getEditorBinder().getBinding(emailField.getModelId()).isPresent()) {
			getEditorBinder().forField(emailField)
					.withValidator((value, context) -> {
						return emailField.isVisible() ? (emailField.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(emailField.getValidationMessage())) : ValidationResult.ok();
					}).bind(emailField.getModelId());
		}
	}

	public final void bindComboBoxToEditor(IFComboBox<?> combo) {
		bindComboBoxToEditor(getEditorView(), combo);
	}

	public final void bindComboBoxToEditor(HasComponents container, IFComboBox<?> combo) {
		// Same pattern as the text field binding.
		container.add(combo);

		if (!getEditorBinder().getBinding(combo.getModelId()).isPresent()) {
			getEditorBinder().forField(combo)
					.withValidator((value, context) -> {
						return combo.isVisible() ? (combo.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(combo.getValidationMessage())) : ValidationResult.ok();
					}).bind(combo.getModelId());
		}
	}

	public final void bindSelectToEditor(IFSelect<?> select) {
		bindSelectToEditor(getEditorView(), select);
	}

	public final void bindSelectToEditor(HasComponents container, IFSelect<?> select) {
		// Same pattern as the text field binding.
		container.add(select);

		if (!getEditorBinder().getBinding(select.getModelId()).isPresent()) {
			getEditorBinder().forField(select)
					.withValidator((value, context) -> {
						return select.isVisible() ? (select.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(select.getValidationMessage())) : ValidationResult.ok();
					}).bind(select.getModelId());
		}
	}

	public final void bindDatePickerToEditor(IFDatePicker datePicker) {
		bindDatePickerToEditor(getEditorView(), datePicker);
	}

	public final void bindDatePickerToEditor(HasComponents container, IFDatePicker datePicker) {
		// Same pattern as the text field binding.
		container.add(datePicker);

		if (!getEditorBinder().getBinding(datePicker.getModelId()).isPresent()) {
			getEditorBinder().forField(datePicker)
					.withValidator((value, context) -> {
						return datePicker.isVisible() ? (datePicker.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(datePicker.getValidationMessage())) : ValidationResult.ok();
					}).bind(datePicker.getModelId());
		}
	}

	public final void bindDateFieldToEditor(IFDateField field) {
		bindDateFieldToEditor(getEditorView(), field);
	}

	public final void bindDateFieldToEditor(HasComponents container, IFDateField field) {
		// Same pattern as the text field binding.
		container.add(field);

		if (!getEditorBinder().getBinding(field.getModelId()).isPresent()) {
			getEditorBinder().forField(field)
					.withValidator((value, context) -> {
						return field.isVisible() ? (field.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(field.getValidationMessage())) : ValidationResult.ok();
					}).bind(field.getModelId());
		}
	}

	public final void bindCheckboxToEditor(IFEntityCheckbox checkbox) {
		bindCheckboxToEditor(getEditorView(), checkbox);
	}

	public final void bindCheckboxToEditor(HasComponents container, IFEntityCheckbox checkbox) {
		container.add(checkbox);

		if (!getEditorBinder().getBinding(checkbox.getModelId()).isPresent()) {
			// Bound without a validator, so the checkbox never fails binder validation.
			getEditorBinder().bind(checkbox, checkbox.getModelId());
		}
	}

	public final void bindRadioGroupToEditor(IFRadioButtonGroup<?> radioGroup) {
		bindRadioGroupToEditor(getEditorView(), radioGroup);
	}

	public final void bindRadioGroupToEditor(HasComponents container, IFRadioButtonGroup<?> radioGroup) {

		// Marks the crud dirty only for changes made by the user in the browser, not for values
		// set from the server such as the binder loading a bean; this listener is added on every
		// call, before the binding check.
		radioGroup.addValueChangeListener(event -> {
			if (event.isFromClient()) {
				setDirty(true);
			}
		});

		container.add(radioGroup);

		if (!getEditorBinder().getBinding(radioGroup.getModelId()).isPresent()) {
			getEditorBinder().forField(radioGroup)
					.withValidator((value, context) -> {
						return radioGroup.isVisible() ? (radioGroup.getValidationStatus() ? ValidationResult.ok()
								: ValidationResult.error(radioGroup.getValidationMessage())) : ValidationResult.ok();
					}).bind(radioGroup.getModelId());
		}
	}

	public final void bindGridToEditor(IFGridView<? extends GridDataBean> grid) {
		bindGridToEditor(getEditorView(), grid);
	}

	public final void bindGridToEditor(HasComponents container, IFGridView<? extends GridDataBean> grid) {
		// Grids and cruds are only laid out, not bound; validate picks them up through their
		// grid's model reference instead.
		container.add(grid);
	}

	public final void bindCrudToEditor(IFCrud<? extends CrudDataBean> crud) {
		bindCrudToEditor(getEditorView(), crud);
	}

	public final void bindCrudToEditor(HasComponents container, IFCrud<? extends CrudDataBean> crud) {
		container.add(crud);
	}

	public final Optional<com.calbetra.fk.api.message.ValidationResult> validate() {
		// Collects model references from every descendant of the editor form; a component matching
		// more than one of the checks below contributes once per match.
		ArrayList components = new ArrayList<>();

		IFComponentUtil.getAllChildren(getEditorView()).forEach(component -> {
			if (component instanceof IFHasEntity) {
				components.add(((IFHasEntity) component).getModelReference());
			}
			if (component instanceof IFGridView<?>) {
				components.add(((IFGridView<?>) component).getGrid().getModelReference());
			}
			if (component instanceof IFCrud<?>) {
				components.add(((IFCrud<?>) component).getGrid().getModelReference());
			}
		});

		// The current model's validator decides; a null result gives an empty Optional, which the
		// save listener treats as no problems.
		return Optional.ofNullable(ApplicationService.getCurrent().getCurrentModel().getValidator()
				.validate(components));
	}

	protected void initCrud(String id, Class<CGBT> type, boolean crudTitleVisible) {

		// For id "orders" the crud id is "crud_orders" and the new-item button id is
		// "orders_crud_newItem".
		setId(String.format("crud_%s", id));
		setWidthFull();
		setHeightFull();
		addThemeName(IFCrudVariant.TOOLBAR_ON_TOP.getVariantName());
		addThemeName(IFCrudVariant.MIN_HEIGHT_CRUD_VIEWER.getVariantName());

		// Built once with the current locale and reused for the column titles below.
		final CrudI18n i18n = getI18nProperties(getLocale());
		setI18n(i18n);

		crudTitle = new IFGridHtmlLabel(id, crudTitleVisible);
		crudTitle.getElement().getStyle().set("flex", "1");

		newItem = new Button(getTranslation("ifcrud.newitem.button"),
				VaadinIcon.PLUS_CIRCLE_O.create());
		newItem.setIconAfterText(false);
		newItem.setId(String.format("%s_crud_newItem", id));
		newItem.addThemeVariants(ButtonVariant.LUMO_SMALL,
				ButtonVariant.LUMO_PRIMARY);
		newItem.addThemeName("crud-newitem");
		newItem.getElement().setAttribute("aria-label",
				getTranslation("ifcrud.newitem.button"));
		newItem.getElement().setProperty("title",
				getTranslation("ifcrud.newitem.button"));
		// Backup comes first so a cancel can restore the model; the grid creates the item, binder
		// and editor receive it, the editor children are pointed at its identifier, and only then
		// is the editor opened as a new item. Any failure is logged and the editor is not opened
		// if it happens before edit.
		newItem.addClickListener(event -> {
			try {
				// backup reference
				ApplicationService.getCurrent().backup(this.getId().get());
				CGBT object = getGrid().newItem();
				getEditorBinder().setBean(object);
				getEditor().setItem(object);
				// do validation on context
				setContext(object.getIdentifier(), getEditorView());
				setDirty(true);
				edit(object, Crud.EditMode.NEW_ITEM);
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						String.format("%s#crud new item: error on new item",
								IFAbstractCrud.this.getClass().getSimpleName()),
						e);
			}
		});

		setToolbar(crudTitle, newItem);

		/* Edition column */
		addEditorColumn(i18n);

		/* Deletion column */
		addActionColumn(i18n);

		// cancel crud
		addCancelListener(event -> {
			try {
				// Children go back to the grid's value context before the backup is restored.
				resetContext(getGrid().getValueContext(), getEditorView());
				// restore backup
				ApplicationService.getCurrent().restoreFromBackup(this.getId().get());
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						String.format("%s#crud cancel: error on cancel for item:%s",
								IFAbstractCrud.this.getClass().getSimpleName(), event.getItem()),
						e);
			}
		});

		// delete crud
		addDeleteListener(event -> {
			try {
				resetContext(getGrid().getValueContext(), getEditorView());
				// Only the two row-removal exceptions are caught here; other exceptions propagate
				// after the finally block runs.
				getGrid().removeItem(event.getItem());
				ComponentUtil.fireEvent(getGrid(), new IFCrudRefreshEvent(getGrid(), true));
			} catch (RemoveRowException | CannotRemoveRowException e) {
				getLogger().log(Level.SEVERE,
						String.format("%s#crud delete: error on deleting item:%s",
								IFAbstractCrud.this.getClass().getSimpleName(), event.getItem()),
						e);
				// The finally block still runs after this return, so the backup is discarded even
				// when removal failed.
				return;
			} finally {
				// discard backup
				ApplicationService.getCurrent().discardBackup(this.getId().get());
			}
		});

		// save crud
		addSaveListener(event -> {
			try {
				// check if editedRow is valid to be updated, if not warn user for possible
				// errors on records
				final Optional<com.calbetra.fk.api.message.ValidationResult> validationResult = validate();
				// Problems do not stop the save: the dialog only shows them, and the context reset
				// and refresh event below run either way.
				if (validationResult.isPresent() && validationResult.get().hasProblems()) {
					final IFCrudValidationConfirmDialog<CGBT> dialog = new IFCrudValidationConfirmDialog<>(
							validationResult.get().getProblems(), event.getItem());
					dialog.setCancelButtonClickListener(e -> {
						// Cancelling the dialog reopens the same item through editItem, which
						// takes a new backup since the finally block below discards the current
						// one.
						editItem(dialog.getItem());
						dialog.close();
					});
					dialog.open();
				}
				resetContext(getGrid().getValueContext(), getEditorView());
				// Tells listeners on the grid that its rows changed after the save.
				ComponentUtil.fireEvent(getGrid(), new IFCrudRefreshEvent(getGrid(), true));
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						String.format("%s#crud save: error saving item:%s",
								IFAbstractCrud.this.getClass().getSimpleName(), event.getItem()),
						e);
			} finally {
				ApplicationService.getCurrent().discardBackup(this.getId().get());
			}
		});
	}

	public final void updateComponentUI() {
		try {
			// Acts only when the grid has a model entity whose context identifier equals the
			// grid's value context; for context "A" and value context "B" the button stays as it
			// is.
			ContextList contextList = getGrid().getModelEntity();
			if (contextList != null) {
				String context = contextList.getReference().getContext().getIdentifier();
				if (getGrid().getValueContext().equals(context)) {
					// Insert not allowed hides the button and insert allowed shows it, in both
					// cases only while visibility has not been forced.
					if (getGrid().getModelEntity() != null && !getGrid().getModelEntity().isInsertAllowed()) {
						if (!isForcedVisibilityForNewItemButton()) {
							getNewItemComponent().setVisible(false);
						}
					} else {
						if ((getGrid().getModelEntity() != null && getGrid().getModelEntity().isInsertAllowed())
								&& !isForcedVisibilityForNewItemButton()) {
							getNewItemComponent().setVisible(true);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the button keeps its previous state.
			getLogger().log(Level.SEVERE, String.format("%s#updateComponentUI: error when updating the UI of this Component" , this.getClass().getSimpleName()) , e);
		}
	}

	@Override
	public final void reconnect() {
		// Does nothing while detached; the grid reconnects first so the button state is computed
		// afterwards.
		if (getUI().isPresent()) {
			getGrid().reconnect();
			updateComponentUI();
		}
	}

	@Override
	public void setValueContext(String valueContext) {
		// The value context lives only in the grid; the crud keeps no copy.
		getGrid().setValueContext(valueContext);
	}

	@Override
	public String getValueContext() {
		return getGrid().getValueContext();
	}

	@Override
	public String getValueContextOperation() {
		return getGrid().getValueContextOperation();
	}

	@Override
	public void setValueContextOperation(String valueContextOperation) {
		getGrid().setValueContextOperation(valueContextOperation);
	}

	@Override
	public ModelContext getCurrentModelContext() {
		return getGrid().getCurrentModelContext();
	}

	public final void setDeleteRowIcon(String iconSet, String iconName) {
		if (iconSet != null && iconName != null) {
			// The icon is stored as "set:name", e.g. set "vaadin" and name "trash" give
			// "vaadin:trash".
			getGrid().setDeleteRowIcon(iconSet.concat(":").concat(iconName));
			// The template bakes the icon in at creation, so the column is removed and built
			// again, and its visibility is carried over; the new column is appended after the
			// existing ones.
			boolean visible = getGrid().getColumnByKey(getGrid().getActionColumnKey()).isVisible();
			getGrid().removeColumnByKey(getGrid().getActionColumnKey());
			addActionColumn(getI18nProperties(getLocale()));
			getGrid().getColumnByKey(getGrid().getActionColumnKey()).setVisible(visible);
		} else {
			// Null set or name leaves the column untouched.
			throw new IllegalArgumentException("#setDeleteIcon: parameters cannot be null");
		}
	}

	public final void setEditRowIcon(String iconSet, String iconName) {
		if (iconSet != null && iconName != null) {
			// Same rebuild as the delete icon, applied to the edit column.
			getGrid().setEditRowIcon(iconSet.concat(":").concat(iconName));
			boolean visible = getGrid().getColumnByKey(getGrid().getEditColumnKey()).isVisible();
			getGrid().removeColumnByKey(getGrid().getEditColumnKey());
			addEditorColumn(getI18nProperties(getLocale()));
			getGrid().getColumnByKey(getGrid().getEditColumnKey()).setVisible(visible);
		} else {
			throw new IllegalArgumentException("#setEditRowIcon: parameters cannot be null");
		}
	}

	public final void setDndIcon(String iconSet, String iconName) {
		// Passed to the grid without the null check the other icon setters make.
		getGrid().setDndIcon(iconSet, iconName);
	}

	private final Button getNewItemComponent() {
		return newItem;
	}

	private final void setContext(String context, Component container) {
		IFComponentUtil
				.getAllChildren(container)
				.forEach(component -> {
					// Points each value-context descendant at the given context and reconnects it
					// so it reads from that record.
					if (component instanceof IFHasValueContext) {
						((IFHasValueContext) component).setValueContext(context);
						((IFHasValueContext) component).reconnect();
					}
					// disable client-side validations
					if (component instanceof HasValue) {
						// Only value components that show a required indicator get client-side
						// validation disabled; resetContext does not enable it again.
						if (((HasValue<?, ?>) component).isRequiredIndicatorVisible()) {
							FieldValidationUtil.disableClientValidation(component);
						}
					}
				});
	}

	private final void resetContext(String context, Component container) {
		IFComponentUtil
				.getAllChildren(container)
				.forEach(component -> {
					// Unlike setContext, this only sets the context and does not reconnect the
					// components.
					if (component instanceof IFHasValueContext) {
						((IFHasValueContext) component).setValueContext(context);
					}
				});
	}

	private final void connect(UI ui) {
		// register event bus
		ApplicationService.getCurrent().getEventBus().register(this);
		updateComponentUI();
	}

	private final void clean() {
		try {
			// remove binder context
			resetContext(getGrid().getValueContext(), getEditorView());
			// release events
			ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
		} catch (Exception e) {
			getLogger().log(Level.WARNING, "#clean:", e);
		} finally {
			// Runs even when unregistering fails, so the backup for this crud id is discarded on
			// every detach.
			ApplicationService.getForUi(getUI().get().getUIId())
					.discardBackup(getId().get());
		}
	}

	private final void setFirstLevelContext(UI ui) {
		// if there are no context dialogs in UI then set first level context
		if (IFComponentUtil.getAllChildren(ui)
				.filter(component -> component instanceof IFContextConfirmDialog).count() == 0) {
			try {
				// save position
				int oldPosition = getGrid().getModelEntity().size();
				// With rows present, the editor children stay pointed at the first row's
				// identifier.
				if (oldPosition > 0) {
					setContext(getGrid().getModelEntity().getContexts().get(0).getIdentifier(),
							getEditorView());
				} else {
					// get future item position and set context
					getGrid().getModelEntity().setPosition(oldPosition);
					try {
						String futureContext = getGrid().getModelEntity().get(0).getIdentifier();
						setContext(futureContext, getEditorView());
						// reset context
						resetContext(getGrid().getValueContext(), getEditorView());
					} catch (Exception e) {
						/** we can continue */
						return;
					} finally {
						getGrid().getModelEntity().restorePosition(oldPosition);
					}
				}
			} catch (Exception e) {
				/** we can continue */
			}
		}

	}

	// Opens an existing item from the edit column or from the validation dialog; errors are logged
	// and the editor may stay closed.
	private final void editItem(CGBT object) {
		try {
			// backup reference
			ApplicationService.getCurrent().backup(this.getId().get());
			getEditorBinder().setBean(object);
			setContext(object.getIdentifier(), getEditorView());
			edit(object, Crud.EditMode.EXISTING_ITEM);
			// The crud is marked dirty right after the item is opened.
			setDirty(true);
			// sync the editor's delete button with the action column visibility
			setDeleteButtonVisibility();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#crud edit item: error when trying to edit item:%s",
							IFAbstractCrud.this.getClass().getSimpleName(), object),
					e);
		}
	}

	// Runs a script in the browser that hides the editor dialog's footer delete button when the
	// action column is hidden and shows it otherwise; script errors are caught and written to the
	// browser console.
	private final void setDeleteButtonVisibility() {
		if (!getGrid().getColumnByKey(getGrid().getActionColumnKey()).isVisible()) {
			getElement().executeJs(
					" try{ document.querySelector(\"vaadin-dialog-overlay#overlay\").shadowRoot.querySelector(\"div#overlay div#resizerContainer.resizer-container div#content vaadin-button[slot='footer'][theme='tertiary error']\").setAttribute('hidden', '');} catch(error){console.log(error);} ");
		} else {
			getElement().executeJs(
					" try{ document.querySelector(\"vaadin-dialog-overlay#overlay\").shadowRoot.querySelector(\"div#overlay div#resizerContainer.resizer-container div#content vaadin-button[slot='footer'][theme='tertiary error']\").removeAttribute('hidden');} catch(error){console.log(error);} ");
		}
	}

	private final boolean isForcedVisibilityForNewItemButton() {
		return forcedVisibilityForNewItemButton;
	}

	private final void addActionColumn(CrudI18n i18n) {
		// The delete icon removes the row directly from the click handler, outside the crud's
		// delete listener, so it has no confirmation and no backup handling, but does the same
		// context reset and refresh event.
		Grid.Column<CGBT> actionColumn = getGrid().addColumn(TemplateRenderer.<CGBT>of(String.format(
                    "<vaadin-horizontal-layout id='action-icons' theme='action-icons-container-theme'>"
                            +   "<iron-icon id='deleterow-icon' icon='%s' on-click='deleteItem' title='%s' aria-label='%s'></iron-icon>"
                            + "</vaadin-horizontal-layout>",
                            getGrid().getDeleteRowIcon(), i18n.getDeleteItem(), i18n.getDeleteItem()))
                .withEventHandler("deleteItem", object -> {
                    try {
                        resetContext(getGrid().getValueContext(), getEditorView());
                        getGrid().removeItem(object);
                        ComponentUtil.fireEvent(getGrid(), new IFCrudRefreshEvent(getGrid(), true));
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE,
                        		String.format("%s#crud remove item: error on delete item" , IFAbstractCrud.this.getClass().getSimpleName()),
                                e);
                    }
                }));
        // The key is how setDeleteRowIcon and setDeleteButtonVisibility find this column.
        actionColumn.setKey(getGrid().getActionColumnKey());
        actionColumn.setResizable(false);
        actionColumn.setTextAlign(ColumnTextAlign.START);
        // Fixed icon-sized width, no growth and frozen, so the column stays narrow and visible
        // when the grid scrolls sideways.
        actionColumn.setFlexGrow(0);
        actionColumn.setWidth("var(--lumo-icon-size-m)");
        actionColumn.setFrozen(true);
        actionColumn.setClassNameGenerator(object -> "actionColumnClass");
	}

	private final void addEditorColumn(CrudI18n i18n) {
		// The edit icon's click opens the row through editItem.
		Grid.Column<CGBT> editColumn = getGrid().addColumn(TemplateRenderer.<CGBT>of(
                    String.format("<vaadin-horizontal-layout id='edit-action-container' theme='edit-action-container-theme'><iron-icon id='editcrudrow-icon' icon='%s' on-click='editItem' title='%s' aria-label='%s'></iron-icon></vaadin-horizontal-layout>",
                            getGrid().getEditRowIcon(),  i18n.getEditItem(), i18n.getEditItem()))
            .withEventHandler("editItem", object -> editItem(object)));
        // The key is how setEditRowIcon finds this column when rebuilding it.
        editColumn.setKey(getGrid().getEditColumnKey());
        editColumn.setResizable(false);
        editColumn.setTextAlign(ColumnTextAlign.START);
        editColumn.setFlexGrow(0);
        editColumn.setWidth("var(--lumo-icon-size-m)");
        editColumn.setFrozen(true);
        editColumn.setClassNameGenerator(
                object -> "editColumnClass");
	}
}
