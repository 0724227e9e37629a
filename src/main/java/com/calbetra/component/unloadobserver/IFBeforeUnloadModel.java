/*
 * An empty template model used to parameterise the IFBeforeUnload template.
 */
package com.calbetra.component.unloadobserver;

import com.vaadin.flow.templatemodel.TemplateModel;

public interface IFBeforeUnloadModel
        extends TemplateModel {
}
