/*
 * Makes a component's client-side validate function always return true, leaving validity to the
 * server, and repeats this on every later attach.
 */
package com.calbetra.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;

public final class FieldValidationUtil {

    private FieldValidationUtil() {

    }

    public static final void disableClientValidation(Component component) {
        overrideClientValidation(component);
        component.addAttachListener(event -> {
            overrideClientValidation(component);
        });
    }

    private static final void overrideClientValidation(Component component) {
        // Once the override has run, an invalid flag already set on the server is copied to the
        // client, so the field still shows as invalid.
        component.getElement().executeJs("this.validate = function () {return true;}").then(result -> {
            if (component instanceof HasValidation) {
                if (((HasValidation) component).isInvalid()) {
                    component.getElement().executeJs("this.invalid = true");
                }
            }
        });
    }

}
