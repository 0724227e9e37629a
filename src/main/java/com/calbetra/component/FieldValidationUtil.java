package com.calbetra.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.function.SerializableConsumer;

import elemental.json.JsonValue;

import java.io.Serializable;

public final class FieldValidationUtil {

    private FieldValidationUtil() {

    }

    public static final void disableClientValidation(Component component) {
        overrideClientValidation(component);
        component.addAttachListener((ComponentEventListener<AttachEvent> & Serializable) event -> {
            overrideClientValidation(component);
        });
    }

    private static final void overrideClientValidation(Component component) {
        component.getElement().executeJs("this.validate = function () {return true;}").then((SerializableConsumer<JsonValue> & Serializable) result -> {
            if (component instanceof HasValidation) {
                if (((HasValidation) component).isInvalid()) {
                    component.getElement().executeJs("this.invalid = true");
                }
            }
        });
    }

}
