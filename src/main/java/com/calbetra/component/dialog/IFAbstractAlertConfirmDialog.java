package com.calbetra.component.dialog;

import com.calbetra.component.IFHasValueContext;
import com.calbetra.fk.model.alert.AlertType;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Abstract class for Alerts derived from {@link ConfirmDialog}.
 * <p>
 * A presenter is provided, to obtain context information.
 * <p>
 * Layout elements are built by subclasses in {@link #initLayout()}.
 */
@CssImport(value = "./iffc2-vaadin-frontend/styles/components/vaadin-horizontal-layout.css", themeFor = "vaadin-horizontal-layout")
public abstract class IFAbstractAlertConfirmDialog extends ConfirmDialog implements HasAlertConfirmDialogIcon, HasAlertConfirmDialogTitle, Loggable, IFHasValueContext {
	private static final long serialVersionUID = -4393081913587438310L;
	
	/**
     * The current value context.
     */
    private String valueContext;
    /**
     * The value context operation applied to the value context.
     */
    private String valueContextOperation;
	/**
	 * Presenter used to obtain the model context from the value context.
	 */
	private AbstractModelAccessor presenter;
    /**
     * Listener registrations, removed when cleaning.
     */
    private final List<Registration> listeners;

	/**
	 * Up to 3 action buttons: confirm, cancel and reject.
	 */
	protected final int MAX_NB_OF_ACTION_BUTTONS = 3;
	
    /**
     * Event to launch when user confirms.
     */
    protected Object confirmEvent;
    /**
     * Event to launch when user cancels.
     */
    protected Object cancelEvent;
    /**
     * Event to launch when user rejects.
     */
    protected Object rejectEvent;
    
	/**
	 * These are translation keys, used only when the caller gives no title text.
	 */
	private final String QUESTION_TITLE = "ifalertconfirmdialog.title.question";
	private final String INFO_TITLE = "ifalertconfirmdialog.title.info";
	private final String WARNING_TITLE = "ifalertconfirmdialog.title.warning";
	private final String ERROR_TITLE = "ifalertconfirmdialog.title.error";
	
    
    // CONSTRUCTORS //
    
    /**
     * Builds the dialog with the default value context.
     * 
     * @see #getPresenter()
     */
    IFAbstractAlertConfirmDialog() {
    	// The constructors are package-private, so only subclasses in this package can extend the
    	// dialog.
    	this(null);
    }
    
    /**
     * Builds the dialog with the given value context; when null, the default
     * context of the presenter is used.
     * 
     * @param valueContext
     * @see #getPresenter()
     */
    IFAbstractAlertConfirmDialog(String valueContext) {
        super();
        this.listeners = new ArrayList<>();
        // All three events start as no-op markers, so they are never null until a subclass
        // replaces them.
        this.confirmEvent = new ConfirmDialogNopEvent();
        this.cancelEvent = new ConfirmDialogNopEvent();
        this.rejectEvent = new ConfirmDialogNopEvent();
        // An empty anonymous subclass, as the accessor type is abstract. It must exist before the
        // default context is read below.
        this.presenter = new AbstractModelAccessor() {
        };
        if(valueContext != null) {
			setValueContext(valueContext);
		}
		else {
			setValueContext(getPresenter().getDefaultContextAsString());
		}
    }
    
	
	// PUBLIC API
	
	/**
	 * Obtains the value context of this component.
	 * 
	 * @return This component's value context.
	 */
	@Override
	public String getValueContext() {
		return this.valueContext;
	}

	@Override
	public void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		setValueContextAttribute(this.valueContext);
	}

	@Override
	public String getValueContextOperation() {
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String operation) {
    	this.valueContextOperation = operation;
	}
	
	/**
	 * Computes the {@link ModelContext} from the current model, considering the value context and {@link #valueContextOperation}.
	 */
	@Override
	public ModelContext getCurrentModelContext() {
		ModelContext result = null;
		try {
			// Any failure, including a null presenter after detach, is logged and null is
			// returned; callers must handle null.
			result = getPresenter().getModelContext(ApplicationService.getCurrent().getCurrentModel(), this.getValueContext(), this.getValueContextOperation());
		}
		catch (Exception ex) {
			getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", this), ex);
		}
		return result;
	}
    
    /**
     * Obtains the current listeners list, managing registrations.
     * @return The current reference to listeners list, managing registrations done for this dialog. 
     * @see #clean()
     */
    List<Registration> getListeners() {
  		// This returns the live list, not a copy; registrations added to it are removed and the
  		// list emptied on detach.
  		return listeners;
  	}
    
	/**
	 * Builds the component for the title of the Alert, depending on the alert
	 * type; the default translation is used when no text is given.
	 * 
	 * @return a title dependent of the severity.
	 */
	@Override
	public Component getTitle(AlertType alertType, String translation) {
		Component component = null;
		switch(alertType) {
        case QUESTION:
        	// Null or empty text falls back to the translated default; for example, "" gives the
        	// title for QUESTION_TITLE. A null type throws NullPointerException at the switch.
        	component = (translation != null && ! translation.isEmpty()) ? getQuestionTitle(translation) : getQuestionTitle(getTranslation(QUESTION_TITLE));
        	break;
        case INFO:
        	component = (translation != null && ! translation.isEmpty()) ? getInfoTitle(translation) : getInfoTitle(getTranslation(INFO_TITLE));
        	break;
        case WARNING:
        	component = (translation != null && ! translation.isEmpty()) ? getWarningTitle(translation) : getWarningTitle(getTranslation(WARNING_TITLE));
        	break;
        case ERROR:
        	component = (translation != null && ! translation.isEmpty()) ? getErrorTitle(translation) : getErrorTitle(getTranslation(ERROR_TITLE));
        	break;
    	// Types not listed are shown with the info title.
    	default:
    		component = (translation != null && ! translation.isEmpty()) ? getInfoTitle(translation) : getInfoTitle(getTranslation(INFO_TITLE));
    		break;
		}
		return component;
	}
	
	/**
	 * Invoked on {@link #connect(UI)}.
	 */
	protected abstract void initLayout();
	
	/**
	 * Done on attach.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		connect(attachEvent.getUI());
	}
	
	/**
	 * Components must clean up after themselves. 
	 * @see #clean()
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Cleaning runs before super.onDetach(), while the dialog is still attached.
		clean();
		super.onDetach(detachEvent);
	}
	
	/**
	 * Done on <code>onAttach</code>.
	 * <p>
	 * The presenter is instantiated if needed, and the layout is initialized.
	 * 
	 * @param ui   The UI in charge of this component.
	 * @see #onAttach(AttachEvent)
	 */
	private final void connect(UI ui) {
		// After detach the presenter is null, so it is recreated on each reattach.
		if (getPresenter() == null) {
			this.presenter = new AbstractModelAccessor() {
			};
		}
		// This runs on every attach. clean() removes all contents on detach, so each build starts
		// from an empty dialog.
		initLayout();
	}
	
	/**
	 * Occurs when being {@link #onDetach(DetachEvent)}.
	 * <p>
	 * The presenter is dropped, listeners are removed and all contents
	 * removed.
	 */
	private final void clean() {
		try {
			if (getPresenter() != null) {
				this.presenter = null;
			}
			
			// Each registration is removed before the list is cleared, so the next attach starts
			// with no listeners.
			listeners.forEach(r -> r.remove());
			listeners.clear();
			removeAll();
		}
		catch (Exception ex) {
		}
	}	
		
	private final AbstractModelAccessor getPresenter() {
		return presenter;
	}
	
	/**
	 * Changes the attribute in the element of the component, to store the
	 * current value context.
	 * 
	 * @param valueContext
	 */
	private final void setValueContextAttribute(String valueContext) {
		getElement().setAttribute("valueContext", valueContext);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFAbstractAlertConfirmDialog [valueContext=");
		builder.append(valueContext);
		builder.append("]");
		return builder.toString();
	}
}
