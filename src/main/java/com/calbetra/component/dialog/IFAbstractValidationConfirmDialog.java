/*
 * Shows a confirm dialog that sorts a list of validation messages into collapsible error, warning,
 * info and proposal sections under a translated title. The problem list is stored at construction.
 * Each attach runs initLayout, which sets the header, builds the grouped content through
 * getValidationContent and wires the buttons. Each detach removes the registrations collected in
 * the shared listeners list. Section titles come from getGroupTitle and icons from getGroupIcon,
 * so subclasses decide how each group looks. The dialog can be cancelled but has no reject button.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.details.DetailsVariant;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * abstract class of a confirmation dialog that displays a list of validation problems
 *
 */
@SuppressWarnings("serial")
@CssImport(themeFor="vaadin-horizontal-layout", value="./iffc2-vaadin-frontend/styles/components/vaadin-horizontal-layout.css")
public abstract class IFAbstractValidationConfirmDialog extends ConfirmDialog implements HasValidationConfirmDialogGroupIcon, HasValidationConfirmDialogGroupTitle, Loggable {
	
	private static final long serialVersionUID = -4393081913587438310L;

	/**
	 * May be null; getValidationContent treats null like an empty list, which leaves every section
	 * hidden.
	 */
	private List<? extends DialogMessage> validationProblems;
	
	/**
	 * Holds registrations made while the layout is built. clean() removes and empties them on
	 * detach, so a later attach, which rebuilds the layout, does not stack a second
	 * close-on-confirm handler.
	 */
	private final List<Registration> listeners;

	/**
	 * These are translation keys, not display text. They are resolved through getTranslation each
	 * time a getter or the layout needs them, so the current locale applies.
	 */
	private final String dialogTitle = "ifconfirmdialog.validation.title";
	private final String confirmButtonText =  "ifconfirmdialog.validation.confirm.button.text";
	private final String cancelButtonText =  "ifconfirmdialog.validation.cancel.button.text";
	private final String proposalGroupTitle =  "ifconfirmdialog.validation.group.title.proposal";
	private final String infoGroupTitle =  "ifconfirmdialog.validation.group.title.info";
	private final String warningGroupTitle =  "ifconfirmdialog.validation.group.title.warning";
	private final String errorGroupTitle =  "ifconfirmdialog.validation.group.title.error";
	

	/**
	 * accepts the list of validation problems.
	 * @param validationProblems
	 */
	IFAbstractValidationConfirmDialog(List<? extends DialogMessage> validationProblems) {

		listeners = new ArrayList<Registration>();
		
		this.validationProblems = validationProblems;

		// Only confirm and cancel buttons are offered; cancel is the way out without accepting.
		setRejectable(false);
		setCancelable(true);
	}
	
	/**
	 * @return the registered listeners
	 */
	List<Registration> getListeners() {
		// Returns the live list rather than a copy, so registrations a caller adds here are also
		// removed by clean() on detach.
		return listeners;
	}
	
	public final String getDialogTitle() {
		return getTranslation(dialogTitle);
	}

	public final String getConfirmButtonText() {
		return getTranslation(confirmButtonText);
	}
	
	public final String getCancelButtonText() {
		return getTranslation(cancelButtonText);
	}

	/**
	 * Maps a message type to its section title by passing the translated group label to the
	 * matching title hook. DIALOG_ERROR shares the error title, and any other type falls back to
	 * the info title. For example, WARNING yields getWarningGroupTitle applied to the translation
	 * of the warning key.
	 */
	@Override
	public Component getGroupTitle(DialogType messageType) {
		
		Component rv = null;
		
		switch (messageType) {
			
			case PROPOSAL : {
				rv = getProposalGroupTitle(getTranslation(proposalGroupTitle));
				break;
			}
			case INFO: {
				rv = getInfoGroupTitle(getTranslation(infoGroupTitle));
				break;
			}
			case WARNING: {
				rv = getWarningGroupTitle(getTranslation(warningGroupTitle));
				break;
			}
			case ERROR: {
				rv = getErrorGroupTitle(getTranslation(errorGroupTitle));
				break;
			}
			case DIALOG_ERROR: {
				rv = getErrorGroupTitle(getTranslation(errorGroupTitle));
				break;
			}
			default: {
				rv = getInfoGroupTitle(getTranslation(infoGroupTitle));
			}
		}
		
		return rv;
	}

	/**
	 * Adds a cancel listener rather than replacing one. Its registration is not kept in listeners,
	 * so clean() leaves it in place across a detach.
	 */
	public void setCancelButtonClickListener(ComponentEventListener<CancelEvent> listener) {
		addCancelListener(listener);
	}
	
	public final List<? extends DialogMessage> getValidationProblems() {
		return validationProblems;
	}

	/**
	 * Runs on every attach via connect. The header shows a check icon, a spacer and the translated
	 * title, and the content is the grouped problem list. Both buttons use the small theme, and
	 * cancel is also primary. Any exception is logged and leaves the dialog built only as far as
	 * it got.
	 */
	protected void initLayout() {
		
		try {
	
			HorizontalLayout titleLayout = new HorizontalLayout();
			titleLayout.setSizeFull();
			titleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
			titleLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
			titleLayout.setSpacing(true);
			titleLayout.setPadding(false);
			titleLayout.setMargin(false);
			
			titleLayout.add(VaadinIcon.CHECK_CIRCLE_O.create());
			titleLayout.add(new Span(" "));
			titleLayout.add(getDialogTitle());
			
			setHeader(titleLayout);
			
			setText(getValidationContent());
			
			setConfirmText(getConfirmButtonText());
			setConfirmButtonTheme("small");
			// The close-on-confirm handler is tracked here so onDetach can drop it before the next
			// attach registers it again.
			listeners.add(addConfirmListener(e -> close()));
			
			setCancelText(getCancelButtonText());
			setCancelButtonTheme("small primary");

		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#initLayout: failed initializing this validation confirm dialog from the list of validation problems", this.getClass().getSimpleName()), e);
		}
		
		
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		connect(attachEvent.getUI());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Listener registrations are removed before the superclass handles the detach.
		clean();
		super.onDetach(detachEvent);
	}

	private final void connect(UI ui) {
		initLayout();
	}

	private final void clean() {
		
		try {
			listeners.forEach(l -> l.remove());
			listeners.clear();
		}
		catch (Exception e) {}
	}

	/**
	 * Builds four hidden Details sections in the fixed order error, warning, info, proposal. Each
	 * has a themed summary row of group icon and title plus an empty list. It then expands the
	 * section matching the first problem's type and fills the lists; a section becomes visible
	 * only once it receives a message. Example: problems [WARNING, ERROR, WARNING] give a
	 * collapsed error section with one item above an expanded warning section with two, while info
	 * and proposal stay hidden.
	 */
	private final Component getValidationContent() {
		
		VerticalLayout dialogLayout = new VerticalLayout();
		dialogLayout.setMargin(false);
		dialogLayout.setPadding(false);
		dialogLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.START);
		
		Details errorDetails = new Details();
		errorDetails.addThemeVariants(DetailsVariant.SMALL);
		errorDetails.setVisible(false);
		
		HorizontalLayout errorGroupTitleLayout = new HorizontalLayout();
		errorGroupTitleLayout.setSizeFull();
		errorGroupTitleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		errorGroupTitleLayout.getThemeList().add(IFValidationConfirmDialogVariant.CUSTOM_VALIDATION_GROUP.getVariantName());
		
		errorGroupTitleLayout.add(getGroupIcon(DialogType.ERROR));
		errorGroupTitleLayout.add(this.getGroupTitle(DialogType.ERROR));
		
		errorDetails.setSummary(errorGroupTitleLayout);
		
		UnorderedList errorList = new UnorderedList();
		
		errorDetails.addContent(errorList);
		dialogLayout.add(errorDetails);

		Details warningDetails = new Details();
		warningDetails.addThemeVariants(DetailsVariant.SMALL);
		warningDetails.setVisible(false);
		
		HorizontalLayout warningGroupTitleLayout = new HorizontalLayout();
		warningGroupTitleLayout.setSizeFull();
		warningGroupTitleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		warningGroupTitleLayout.getThemeList().add(IFValidationConfirmDialogVariant.CUSTOM_VALIDATION_GROUP.getVariantName());
			
		warningGroupTitleLayout.add(getGroupIcon(DialogType.WARNING));
		warningGroupTitleLayout.add(this.getGroupTitle(DialogType.WARNING));
		
		warningDetails.setSummary(warningGroupTitleLayout);
		
		UnorderedList warningList = new UnorderedList();
				
		warningDetails.addContent(warningList);
		dialogLayout.add(warningDetails);
		
		
		Details infoDetails = new Details();
		infoDetails.addThemeVariants(DetailsVariant.SMALL);
		infoDetails.setVisible(false);
		
		HorizontalLayout infoGroupTitleLayout = new HorizontalLayout();
		infoGroupTitleLayout.setSizeFull();
		infoGroupTitleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		infoGroupTitleLayout.getThemeList().add(IFValidationConfirmDialogVariant.CUSTOM_VALIDATION_GROUP.getVariantName());
	
		
		infoGroupTitleLayout.add(getGroupIcon(DialogType.INFO));
		infoGroupTitleLayout.add(this.getGroupTitle(DialogType.INFO));
		
		infoDetails.setSummary(infoGroupTitleLayout);
		
		UnorderedList infoList = new UnorderedList();
				
		infoDetails.addContent(infoList);
		dialogLayout.add(infoDetails);

		
		Details proposalDetails = new Details();
		proposalDetails.addThemeVariants(DetailsVariant.SMALL);
		proposalDetails.setVisible(false);
		
		HorizontalLayout proposalGroupTitleLayout = new HorizontalLayout();
		proposalGroupTitleLayout.setSizeFull();
		proposalGroupTitleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		proposalGroupTitleLayout.getThemeList().add(IFValidationConfirmDialogVariant.CUSTOM_VALIDATION_GROUP.getVariantName());
		
		proposalGroupTitleLayout.add(getGroupIcon(DialogType.PROPOSAL));
		proposalGroupTitleLayout.add(this.getGroupTitle(DialogType.PROPOSAL));
		
		proposalDetails.setSummary(proposalGroupTitleLayout);
		
		UnorderedList proposalList = new UnorderedList();
		proposalDetails.addContent(proposalList);
		
		dialogLayout.add(proposalDetails);
		
		// Only the first problem decides which section starts expanded. An empty or null list
		// leaves every section collapsed.
		if (getValidationProblems() != null && !getValidationProblems().isEmpty()) {
			
			DialogMessage firstFailure = getValidationProblems().get(0);
			
			if (DialogType.ERROR.equals(firstFailure.getType()) || DialogType.DIALOG_ERROR.equals(firstFailure.getType())) {
				errorDetails.setOpened(true);
			}
			else if (DialogType.WARNING.equals(firstFailure.getType())) {
				warningDetails.setOpened(true);
			}
			else if (DialogType.INFO.equals(firstFailure.getType())) {
				infoDetails.setOpened(true);
			}
			else {
				// Types other than ERROR, DIALOG_ERROR, WARNING and INFO count as proposals, both
				// here and when the lists are filled below.
				proposalDetails.setOpened(true);
			}
		}
		
		
		// The current model supplies the formatter that turns each message into display text for
		// the dialog's locale.
		ActiveModel model = ApplicationService.getCurrent().getCurrentModel();
		
		// A null problem list iterates as empty, so the layout comes back with all four sections
		// hidden.
		for (DialogMessage failure : getValidationProblems() != null ? getValidationProblems() : new ArrayList<DialogMessage>()) {
			
			// format failure, or get what is already available
			final String formated = model.getFormatter().format(getLocale(), model, failure);
		
			final Label label = new Label();
			// The formatted text is set as innerHTML, so any markup in it is rendered rather than
			// shown literally.
			label.getElement().setProperty("innerHTML", formated);
			
			if (DialogType.ERROR.equals(failure.getType()) || DialogType.DIALOG_ERROR.equals(failure.getType())) {
				errorList.add(new ListItem(label));
				errorDetails.setVisible(true);
			}
			else if (DialogType.WARNING.equals(failure.getType())) {
				warningList.add(new ListItem(label));
				warningDetails.setVisible(true);
			}
			else if (DialogType.INFO.equals(failure.getType())) {
				infoList.add(new ListItem(label));
				infoDetails.setVisible(true);
			}
			else {
				proposalList.add(new ListItem(label));
				proposalDetails.setVisible(true);
			}
		}
		
		return dialogLayout;
	}
}
