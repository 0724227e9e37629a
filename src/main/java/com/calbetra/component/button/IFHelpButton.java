package com.calbetra.component.button;

import com.calbetra.component.pdfviewer.IFPdfViewer;
import com.calbetra.fk.model.help.HelpDocumentIndex;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.StreamResource;

import java.util.logging.Level;

/**
 * 
 * The documentName, namedDestination and documentTitle are retrieved from the help document index
 * of the current product model based on the given targetId.
 * 
 */
public final class IFHelpButton extends IFAbstractButton {

	private static final long serialVersionUID = -4741384551060030632L;

	private final String targetId;
	private String documentName;
	private String namedDestination;
	private String documentTitle;
	private String documentPath;	
	
	public IFHelpButton(final String targetId) {
		this(targetId, false);
	}

	/**
	 * 
	 * @param targetId 
	 * @param withText
	 */
	public IFHelpButton(final String targetId, boolean withText) {
		this.targetId = targetId;
		// The id is "help-button-" plus the target id, so targetId must not be null; concat throws
		// on null.
		this.setId("help-button-".concat(targetId));
		this.getElement().setAttribute("title", this.getTranslation("help.button.title"));
		// With text, the translated label is shown; otherwise the button shows only the lifebuoy
		// icon with the icon-only theme.
		if	(withText) {
			this.setText(this.getTranslation("help.button.text"));
		} else
		{
			this.setIcon(VaadinIcon.LIFEBUOY.create());
			this.addThemeVariants(ButtonVariant.LUMO_ICON);
		}
	}
	
	public final String getTargetId() {
		return this.targetId;
	}

	public final String getDocumentName() {
		return this.documentName;
	}

	public final String getNamedDestination() {
		return this.namedDestination;
	}

	/**
	 * @return the documentTitle
	 */
	public final String getDocumentTitle() {
		return this.documentTitle;
	}

	public final String getDocumentPath() {
		return this.documentPath;
	}


	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		// Initialisation code when attached to the UI goes here.
		super.onAttach(attachEvent);
		/*
		 * Resolve the help document and set up the action
		 */
		this.connect(attachEvent.getUI());
		
	}

	/**
	 * @see com.calbetra.component.button.IFAbstractButton#onDetach(com.vaadin.flow.component.DetachEvent)
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		/*
		 * Clean up resources
		 */
		this.clean();
		super.onDetach(detachEvent);
		
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFHelpButton [id=");
		builder.append(this.getId());
		builder.append("]");
		return builder.toString();
	}

	private final void connect(final UI ui) {
		// Requires a current product: Optional.get() throws on attach when none is present.
		final HelpDocumentIndex helpDocumentIndex = ApplicationService.getCurrent().getCurrentProduct().get().getModel().getHelpDocumentIndex();
		/*
		 * Make sure we connect the correct document path + named destinations for this help button
		 */
		this.documentName = helpDocumentIndex.findDocumentName(this.getTargetId(), this.getLocale());
		this.namedDestination = helpDocumentIndex.findNamedDestination(this.getTargetId(), this.getLocale());
		this.documentTitle = helpDocumentIndex.findDocumentTitle(this.getTargetId(), this.getLocale());

		// When no document is found, documentPath is left unchanged, so the action opens nothing
		// unless a path was set on an earlier attach.
		if	(this.getDocumentName() == null) {
			this.getLogger().log(Level.SEVERE, String.format("%s#connect: could not connect help button for target:%s with documentName:%s and namedDestination:%s", 
					this.getClass().getSimpleName(), this.getTargetId(), this.getDocumentName(), this.getNamedDestination()));
		} else
		{
			// The path is the "help.path" message followed by the document name, e.g. "/help/" and
			// "guide.pdf" give "/help/guide.pdf".
			this.documentPath = ApplicationService.getCurrent().getMessages().getString("help.path").concat(this.getDocumentName());
		}

		/*
		 * The namedDestination may be null; the document is then opened without one.
		 */
		if	(this.getNamedDestination() == null) {
			this.getLogger().log(Level.WARNING, String.format("%s#connect: help button for target:%s with documentName:%s has no namedDestination:%s", 
					this.getClass().getSimpleName(), this.getTargetId(), this.getDocumentName(), this.getNamedDestination()));
		} 
		/*
		 * Finally, once everything is connected together, we add the appropriate corresponding command to take action.
		 */
		this.setAction(() -> {
			try {
				if	(this.getDocumentPath() != null) {
					// The stream is opened only when the resource is read. getResourceAsStream
					// resolves the path relative to this class's package unless it starts with
					// "/", and it returns null when nothing is found.
					final StreamResource resource = new StreamResource(this.getDocumentName(), () -> this.getClass().getResourceAsStream(this.getDocumentPath()));
					final IFPdfViewer viewer = new IFPdfViewer(resource, resource.getName());
					// May be null; the document then opens without a destination.
					viewer.setNamedDestination(this.getNamedDestination());
					if	(this.getDocumentTitle() != null) {
						viewer.setTitle(this.getDocumentTitle());
					}
					viewer.open();
				}
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, String.format("%s#connect: could not connect help button for target:%s with documentName:%s and namedDestination:%s", 
						this.getClass().getSimpleName(), this.getTargetId(), this.documentName, this.namedDestination), e);
			}
		});

	}

	/**
	 * Resolved document fields are kept after detach and are overwritten on the next attach.
	 */
	private final void clean() {
		// NOP
	}

}
