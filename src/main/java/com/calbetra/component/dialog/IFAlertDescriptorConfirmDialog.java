/*
 * Builds a confirm dialog entirely from an alert descriptor. The alert type picks the header icon
 * and title, the message elements become paragraphs and bullet lists, and the button labels become
 * up to MAX_NB_OF_ACTION_BUTTONS buttons. When clicked, each button runs the descriptor's action
 * for its own index against the current model context and model. It then posts the event object
 * assigned to its role on the application event bus and closes the dialog. The constructors only
 * store the descriptor and events; the layout itself is built in initLayout.
 */
package com.calbetra.component.dialog;

import com.calbetra.component.button.IFButton;
import com.calbetra.fk.api.alert.content.DescriptorElement;
import com.calbetra.fk.api.alert.content.DescriptorElementType;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.alert.AlertType;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.shared.Registration;

import java.util.logging.Level;

/**
 * descriptor driven confirm dialog. 
 */
@SuppressWarnings("serial")
public final class IFAlertDescriptorConfirmDialog extends IFAbstractAlertConfirmDialog {

	private static final long serialVersionUID = -1504051267467418621L;

	private AlertDescriptor descriptor;
	
	/**
	 * descriptor based alert confirmation dialog
	 * 
	 * @param descriptor (mandatory)
	 * @param confirmEvent confirm button posted event (optional)
	 */
	public IFAlertDescriptorConfirmDialog(AlertDescriptor descriptor, Object confirmEvent) {
		this(descriptor, confirmEvent, null);
	}
	
	
	/**
	 * descriptor based alert confirmation dialog
	 * 
	 * @param descriptor (mandatory)
	 * @param confirmEvent confirm button posted event (optional)
	 * @param cancelEvent cancel button posted event (optional)
	 */
	public IFAlertDescriptorConfirmDialog(AlertDescriptor descriptor, Object confirmEvent, Object cancelEvent) {
		this(descriptor, confirmEvent, cancelEvent, null, null);
	}

	/**
	 * descriptor based alert confirmation dialog
	 * 
	 * @param descriptor (mandatory)
	 * @param confirmEvent confirm button posted event (optional)
	 * @param cancelEvent cancel button posted event (optional)
	 * @param rejectEvent reject button posted event (optional)
	 * @param dialogId an internal ID assigned to this particular dialog.
	 */
	public IFAlertDescriptorConfirmDialog(AlertDescriptor descriptor, Object confirmEvent, Object cancelEvent, Object rejectEvent, String dialogId) {
		
		super(dialogId);
		
		this.descriptor = descriptor;
		
		// Each event replaces the inherited field only when given, so a null argument keeps
		// whatever value the superclass assigned.
		if (confirmEvent != null) {
			this.confirmEvent = confirmEvent;
		}
		
		if (cancelEvent != null) {
			this.cancelEvent = cancelEvent;
		}
		
		if (rejectEvent != null) {
			this.rejectEvent = rejectEvent;
		}
	}
	
	/**
	 * Assigns a role to each label in order. A button the descriptor marks as confirm, or the only
	 * button, becomes confirm; the first other button becomes cancel and every later one becomes
	 * reject. Example: labels [No, Later, Yes] with index 2 as confirm give cancel No, reject
	 * Later and confirm Yes. The button at the default index also gets the primary theme. A label
	 * past the maximum throws, which the catch below logs, leaving the buttons set before it in
	 * place.
	 */
	@Override
	protected void initLayout() {
		
		try {
	
			HorizontalLayout titleLayout = new HorizontalLayout();
			titleLayout.setSizeFull();
			titleLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
			titleLayout.getThemeList().add(IFAlertConfirmDialogVariant.CUSTOM_HEADER.getVariantName());
			
			final AlertType alertType = getDescriptor().getType();
			
			titleLayout.add(getIcon(alertType));
			titleLayout.add(getTitle(alertType, getDescriptor().getTitle()));

			setHeader(titleLayout);
			
			setText(getMessageContent());
			
			String[] buttons = getDescriptor().getButtonLabels();
			int count = buttons.length;
			boolean cancelAssigned = false;
			
			for (int i = 0; i < count; i++) {
				
				if (i < MAX_NB_OF_ACTION_BUTTONS) {
				
					String buttonCaption = buttons[i];
	
					IFButton button = new IFButton(buttonCaption);
					button.addThemeVariants(ButtonVariant.LUMO_SMALL);
					
					final Integer buttonIndex = i;
					if (buttonIndex.equals(getDescriptor().getDefaultButtonIndex())) {
						button.addThemeName(ButtonVariant.LUMO_PRIMARY.getVariantName());
					}
					
					// With a single label, that button is confirm whatever the descriptor says, so
					// a one-button alert posts confirmEvent.
					if (getDescriptor().isConfirmButton(buttonIndex) || count == 1) {
						setConfirmButton(button);
						getListeners().add(addClickListener(button, getDescriptor(), confirmEvent, buttonIndex));
					}
					else if (cancelAssigned) {
						setRejectButton(button);
						getListeners().add(addClickListener(button, getDescriptor(), rejectEvent, buttonIndex));
					}
					else {
						setCancelButton(button);
						cancelAssigned = true;
						getListeners().add(addClickListener(button, getDescriptor(), cancelEvent, buttonIndex));
					}
				}
				else {
					throw new IllegalArgumentException(String.format("%s#initLayout: failed initializing this confirmation dialog from alert descriptor. Only %s buttons are supported.", this.getClass().getSimpleName(), MAX_NB_OF_ACTION_BUTTONS));
				}
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#initLayout: failed initializing this confirmation dialog from alert descriptor", this.getClass().getSimpleName()), e);
		}
		
		
	}
	
	/** getter
	 * 
	 * @return
	 */
	public final AlertDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * inner add click listener
	 * 
	 * @param button
	 * @param descriptor
	 * @param posted
	 * @param index
	 * @return
	 */
	private final Registration addClickListener(IFButton button, AlertDescriptor descriptor, Object posted, Integer index) {
		
		return button.addClickListener(e -> {
			descriptor.executeAction(getCurrentModelContext(), ApplicationService.getCurrent().getCurrentModel(), index);
			ApplicationService.getCurrent().getEventBus().post(posted);
			this.close();
		});
	}
	
	/**
	 * inner build of the message content component
	 * 
	 * @return
	 */
	private final Component getMessageContent() {
			
		Div contentLayout = new Div();
		
		UnorderedList list = null;
		
		for (DescriptorElement element : getDescriptor().getMessage().getElements()) {
		
			final Label label = new Label();
			// Element text is set as innerHTML, so any markup in it is rendered.
			label.getElement().setProperty("innerHTML", element.getText());
			
			if (DescriptorElementType.LIST_ITEM.equals(element.getType())) {
				
				if (list == null) {
					list = new UnorderedList();
				}
				
				list.add(new ListItem(label));
			}
			else {
				
				if (list != null) {
					contentLayout.add(list);
				}
				
				list = null;
				
				contentLayout.add(new Paragraph(label));
			}
		}
		
		// Adds a list that is still open after the last element.
		if (list != null) {
			contentLayout.add(list);
		}
		
		return contentLayout;
	}
}
