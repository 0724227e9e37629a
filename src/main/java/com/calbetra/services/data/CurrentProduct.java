package com.calbetra.services.data;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.fk.api.message.MessageCounter;
import com.calbetra.fk.api.pdf.PdfGenerator;
import com.calbetra.fk.api.pdf.PdfTarget;
import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.impl.model.FkModelInternals;
import com.calbetra.fk.wizard.NoBackupWizardController;
import com.calbetra.fk.wizard.WizardController;
import com.calbetra.services.core.Loggable;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Defines a model representation of the current product
 *
 */
@SuppressWarnings("rawtypes")
public final class CurrentProduct implements Loggable {

	/**
	 * Keyed by wizard name. The left value is the controller handed out by getWizardController;
	 * the right value is the adapter registered on the event bus. Only wizard.main is ever put
	 * here.
	 */
	private final Map<String, Pair<com.calbetra.fk.api.controller.WizardController, WizardController>> wizards;
	private Product metadata;
	private ActiveModel model;
	private Locale locale;
	private int timeZoneOffset;

	/**
	 * Constructor
	 * 
	 * @param model
	 * @param metadata
	 * @param eventBus
	 * @param locale
	 * @param timeZoneOffset
	 */
	public CurrentProduct(ActiveModel model, Product metadata, SerializableEventBus eventBus, Locale locale, int timeZoneOffset) {
		this.model = model;
		this.metadata = metadata;
		this.locale = locale;
		wizards = Collections.synchronizedMap(new HashMap<>());
		this.timeZoneOffset = timeZoneOffset;
		// Runs last, so the model and locale are already set when the main wizard controller reads
		// them.
		initMainWizard(eventBus);
	}

	/**
	 * Initializes the main wizard
	 * 
	 * @param eventBus the event bus used for registering the wizard controller
	 */
	@SuppressWarnings("unchecked")
	private final void initMainWizard(SerializableEventBus eventBus) {
		// The model must be an FkModel. When it defines no main wizard, the product still works,
		// but without wizard navigation.
		Wizard mainWizard = ((FkModel) getModel()).getWizard("wizard.main", getModel().getRootContext());
		if (mainWizard != null) {
			com.calbetra.fk.api.controller.WizardController mainWizardController = new NoBackupWizardController();
			mainWizardController.setLocale(getLocale());
			mainWizardController.setWizard(mainWizard);
			mainWizardController.setMainTransientModel(getModel());
			WizardController wizardControllerAdapter = new WizardController(mainWizardController);
			wizards.put("wizard.main", Pair.of(mainWizardController, wizardControllerAdapter));
			// The adapter stays registered until dispose is called with this same bus.
			eventBus.register(wizardControllerAdapter);
		} else {
			getLogger().log(Level.WARNING,
					String.format(
							"%s#initMainWizard: warning - no wizard defined in FK -> Wizard navigation will not be possible",
							getClass().getSimpleName()));
		}
	}

	/**
	 * @return the model
	 */
	public final ActiveModel getModel() {
		return model;
	}

	/**
	 * @return the metadata
	 */
	public final Product getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata
	 *            the metadata to set
	 */
	public final void setMetadata(Product metadata) {
		this.metadata = metadata;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	@SuppressWarnings("unchecked")
	public final void setModel(ActiveModel model) {
		this.model = model;
		// Holds the map lock for the whole traversal. A controller that throws is skipped, so the
		// rest still get the new model.
		synchronized (wizards) {
			wizards.forEach((wizardName, pair) -> {
				try {
					pair.getLeft().setMainTransientModel(model);
				} catch (Exception e1) {
					// ignored
				}
			});
		}
	}

	/**
	 * @param wizardName name of the wizard
	 * @return the wizard controller if it exists or null
	 */
	@SuppressWarnings("unchecked")
	public final com.calbetra.fk.api.controller.WizardController getWizardController(String wizardName) {
		com.calbetra.fk.api.controller.WizardController wc = null;
		if (wizards.containsKey(wizardName))
			wc = wizards.get(wizardName).getLeft();
		return wc;
	}

	/**
	 * Disposes current product - unregisters all wizard controllers from the event
	 * bus and clears the wizards
	 * 
	 * @param eventBus the event bus used for registering the wizard controllers
	 */
	public final void dispose(SerializableEventBus eventBus) {
		synchronized (wizards) {
			// Unregister failures are ignored, so every adapter is tried before the map is
			// cleared.
			wizards.forEach((wizardName, pair) -> {
				try {
					eventBus.unregister(pair.getRight());
				} catch (Exception e1) {
					// ignored
				}
			});
		}
		wizards.clear();
	}

	/**
	 * Generates a PDF for product main model
	 * 
	 * @return the content of the PDF
	 */
	public final CurrentProductPdf generatePdf() {
		return generatePdf(false);
	}

	/**
	 * Generates a PDF for product main model
	 * 
	 * @param forApplication flag passed to the pdf generator
	 * 
	 * @return the content of the PDF
	 */
	public final CurrentProductPdf generatePdf(boolean forApplication) {
		CurrentProductPdf currentProductPdf = new CurrentProductPdf();
		try {
			// The initial buffer is 128 * 1024 = 131072 bytes and grows for larger PDFs.
			try (ByteArrayOutputStream pdfStream = new ByteArrayOutputStream(128 * 1024)) {
				// Count the errors
				MessageCounter messageCounter = getModel().getMessageCounter();
				List messageList = messageCounter.getMessages(null).getList();
				// Counts ERROR and DIALOG_ERROR messages together, from the model state at the
				// time of this call.
				int nbOfErrors = messageCounter.countMessages(DialogType.ERROR, messageList)
						+ messageCounter.countMessages(DialogType.DIALOG_ERROR, messageList);
				currentProductPdf.setNbOfErrors(nbOfErrors);
				// Locale and offset are read on each call, so setLocale and setTimeZoneOffset
				// affect later PDFs.
				PdfGenerator generator = getModel().getMetaModel().createPdfGenerator(getLocale(), getTimeZoneOffset());
				if (forApplication) {
					// forApplication changes only the fourth argument of generate.
					generator.generate((FkModel) getModel(), pdfStream, PdfTarget.MAIN, true, false, new String[0]);
				} else {
					generator.generate((FkModel) getModel(), pdfStream, PdfTarget.MAIN, false, false, new String[0]);	
				}
				currentProductPdf.setContent(pdfStream.toByteArray());
			}
			return currentProductPdf;
		} catch (Exception ex) {
			// Any failure, including a ClassCastException from the casts, is logged and rethrown
			// unchecked; no partial PDF is returned.
			getLogger().log(Level.SEVERE,
					String.format("%s#generatePDF: error in generating the pdf for the current model", getClass().getSimpleName()), ex);
			throw new RuntimeException(String.format("%s#generatePDF: error in generating the pdf for the current model", getClass().getSimpleName()), ex);
		}
	}

	/**
	 * @param locale locale used for the wizard
	 */
	@SuppressWarnings("unchecked")
	public final void setLocale(Locale locale) {
		this.locale = locale;
		synchronized (wizards) {
			// Unlike setModel, an exception from one controller leaves this loop, and the
			// remaining controllers keep the old locale.
			wizards.forEach((wizardName, pair) -> pair.getLeft().setLocale(locale));
		}
	}

	/**
	 * Used only for PDF generation; wizard controllers are not updated.
	 */
	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	/**
	 * @return true if the model is dirty
	 */
	public final boolean isDirty() {
		// A null model counts as not dirty. Otherwise the model must implement FkModelInternals.
		return getModel() != null ? ((FkModelInternals) getModel()).getChangeTracker().hasChanges() : false;
	}

	/**
	 * @return the time zone offset
	 */
    private int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	/**
	 * @return the locale
	 */
	private final Locale getLocale() {
		return locale;
	}
}
