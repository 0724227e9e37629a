package com.calbetra.component.button;

import com.calbetra.component.info.IFInfo;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * Button that embeds an IFInfo component and opens its viewer when clicked.
 */
public final class IFInfoButton extends IFAbstractButton {

	private static final long serialVersionUID = -4741384551060030632L;
	
	/**
	 * The embedded info component whose viewer is opened by this button
	 */
	private final IFInfo infoComponent;

	public IFInfoButton(final String id, final String property) {
		this(id, property, false);
	}

	/**
	 * 
	 * @param id 
	 * @param property 
	 * @param renderText
	 */
	public IFInfoButton(final String id, final String property, final boolean renderText) {
		// The id is "info-button-" plus the given id, so id must not be null.
		this.setId("info-button-".concat(id));
		this.getElement().setAttribute("title", this.getTranslation("info.button.title"));
		// With text, the info component renders its own text; otherwise the button shows only an
		// info icon.
		if	(renderText) {
			this.infoComponent = new IFInfo(id, property);
		} else
		{
			this.infoComponent = new IFInfo(id, property, false);
			this.setIcon(VaadinIcon.INFO_CIRCLE.create());
			this.addThemeVariants(ButtonVariant.LUMO_ICON);
		}
		// The info element becomes a child of the button's element, so it follows the button into
		// the DOM.
		this.getElement().appendChild(this.infoComponent.getElement());
		/*
		 * The visibility is driven by the visibility of the embedded viewer component
		 */
		this.setVisible(this.infoComponent.isVisible());
		
	}
	
	/**
	 * @see com.calbetra.component.button.IFAbstractButton#onAttach(com.vaadin.flow.component.AttachEvent)
	 */
	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Set after the base attach, replacing any earlier action, so each click opens the
		// embedded component's viewer.
		this.setAction(() -> this.infoComponent.openViewer());
	}

	@Override
	protected void onDetach(final DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFInfoButton [id=");
		builder.append(this.getId());
		builder.append("]");
		return builder.toString();
	}


}
