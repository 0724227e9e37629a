package com.calbetra.component;

import com.calbetra.component.server.ModelValuePresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelReference;

/**
 * Behavioral contract for components that have a corresponding entity in the data model.
 */
public interface IFHasEntity extends IFCustomComponent, IFHasDefaultLabel, IFHasAriaLabel, IFHasValueContext {

    /**
     * @return the name of the corresponding entity in the model.
     */
    public String getModelId();

    /**
     * Updates the components internal data according to the current state of model.
     *
     * @param modelChange
     */
    public void update(ModelChange modelChange);

    /**
     * @return the current entity corresponding to this component.
     */
    public ModelChange getModelEntity();

    /**
     * @return the current model reference for this component
     */
    public ModelReference getModelReference();

    /**
     * Default implementation for the components that manually require a {#update}
     */
    public default void explicitConnect() {
        // Runs a new ModelValuePresenter on each call. This is for components that need their
        // update triggered by hand instead of on attach.
        new ModelValuePresenter(this).execute();
    }
}
