/*
 * A form layout bound to one model id, which it also uses as its element id. It holds a value
 * context, mirrored into an element attribute. A ModelEntityPresenter links it to the model, and
 * update calls store the latest entity and set visibility from it. On attach it runs the
 * presenter, registers itself and the presenter on the application event bus, and pushes its value
 * context down to matching descendants. On detach it disposes the presenter, unregisters, and
 * restores the initial context. A posted Sentinel event triggers a full reconnect.
 */
package com.calbetra.component.formlayout;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.formlayout.FormLayout;

import java.util.Locale;
import java.util.logging.Level;

public class IFFormLayout extends FormLayout implements IFHasEntity, Loggable {

	private static final long serialVersionUID = -8124144944289990257L;

	private final String modelId;

	private final String initialValueContext;

	private String valueContext;

	private String valueContextOperation;

	private final boolean withDefaultLabel;

	private ModelEntity modelEntity;

	private ModelEntityPresenter entityPresenter;

	public IFFormLayout(final String theModelId) {
		this(theModelId, new Component[]{});
	}

	public IFFormLayout(final String theModelId, final Component... children) {
		super(children);
		withDefaultLabel=false;
		modelId = theModelId;

		setId(modelId);

		entityPresenter = new ModelEntityPresenter(this);

		// This is captured once from the presenter's default context and restored on every detach,
		// so a re-attached layout starts from the same context.
		initialValueContext = getEntityPresenter().getDefaultContextAsString();
		setValueContext(initialValueContext);
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public ModelContext getCurrentModelContext() {
		// Until the first update stores an entity, the presenter's default context is used. After
		// that, the entity's own reference wins.
		return (modelEntity==null)
				? getEntityPresenter().getDefaultContext()
				: modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference() {
		return (modelEntity==null)
				? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext())
				: modelEntity.getReference();
	}

	@Override
	public String getValueContext() {
		return valueContext;
	}

	@Override
	public void setValueContext(final String theValueContext) {
		valueContext=theValueContext;
		// The field and the element attribute are kept in step, so the client-side element always
		// shows the current context.
		setValueContextAttribute(valueContext);
	}

	@Override
	public String getValueContextOperation() {
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(final String theValueContextOperation) {
		// Unlike setValueContext, this only stores the value; no element attribute is written.
		valueContextOperation=theValueContextOperation;

	}

	@Override
	public ModelEntity getModelEntity() {
		return modelEntity;
	}


	@Override
	public Locale getLocale() {

		return super.getLocale();
	}

	/**
	 * This is deliberately empty: labels are not taken, and isWithDefaultLabel always returns
	 * false.
	 */
	@Override
	public void setDefaultLabel(final String theDefaultLabel) {
	}

	@Override
	public boolean isWithDefaultLabel() {
		return withDefaultLabel;
	}

	@Override
	public void update(final ModelChange theModelChange) {
		try {
			// A ModelChange that is not a ModelEntity throws on the cast before the assignment, so
			// the previous entity stays and the error is logged. A null change is stored, and the
			// visibility call then fails and is logged.
			modelEntity = (ModelEntity)theModelChange;
			setVisible(getModelEntity().isVisible());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s", getClass().getSimpleName(), this), e);
		}
	}

	@Subscribe
	public final void onModelReplacedEvent(final Sentinel theSentinel) {
		reconnect();
	}

	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The context is pushed to children only after connecting, and each child is then
		// reconnected under the new context.
		connect(attachEvent.getUI());
		propagateContextToChildren();
	}

	@Override
	protected void onDetach(final DetachEvent detachEvent) {
		clean();
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}

	@Override
	public final void reconnect() {
		// While detached there is no UI to clean or connect with, so the call does nothing.
		if (getUI().isPresent()) {
			clean();
			connect(getUI().get());
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFFormLayout [initialValueContext=");
		builder.append(initialValueContext);
		builder.append(", modelId=");
		builder.append(modelId);
		builder.append(", valueContext=");
		builder.append(valueContext);
		builder.append("]");
		return builder.toString();
	}

	private final void connect(final UI theUI) {
		if (getEntityPresenter()==null) {
			// clean sets the presenter to null, so each reconnect builds a fresh one here.
			entityPresenter = new ModelEntityPresenter(this);
		}
		// Vaadin runs the presenter as a command under this UI's session lock before the bus
		// registrations happen.
		theUI.accessSynchronously(getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);
	}

	private final void clean() {
		if (getEntityPresenter()!=null) {
			try {
				// Dispose and unregister share one try block. If either fails, it is logged as a
				// warning, and finally still clears the presenter so the next connect creates a
				// new one.
				getEntityPresenter().dispose(getUI().get().getUIId());
				ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(getEntityPresenter());
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "#clean:", e);
			} finally {
				entityPresenter = null;
			}
		}
		// This has its own try block, so unregistering the layout is still attempted when
		// presenter cleanup failed. Without a UI, get() throws, and that is only logged.
		try {
			ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
		} catch (Exception e) {
			getLogger().log(Level.WARNING, "#clean:", e);
		}
	}

	private final ModelEntityPresenter getEntityPresenter() {
		return entityPresenter;
	}

	private final void setValueContextAttribute(final String theValue) {
		getElement().setAttribute("valueContext", theValue);
	}

	private final void propagateContextToChildren() {
		// Each returned child that has a value context gets this layout's context and is
		// reconnected. Other children are left as they are.
		IFComponentUtil.getAllChildrenExclusive(this)
			.forEach(child -> {
				if (child instanceof IFHasValueContext) {
					((IFHasValueContext)child).setValueContext(getValueContext());
					((IFHasValueContext)child).reconnect();
				}
			});
	}
}
