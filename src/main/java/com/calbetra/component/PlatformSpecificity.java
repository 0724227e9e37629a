/*
 * Mixin that tags components with a platform attribute and strips from a component tree the tagged
 * components meant for the other platform. applyPlatformSpecificity asks the current application
 * whether it runs as a web application. It then collects the matching components from the whole
 * subtree, root included, and removes each one. When a component has no parent and the root cannot
 * remove children, the failure is logged.
 */
package com.calbetra.component;

import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;

import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Implements a mixin pattern for adding platform specific attribute|logic to
 * components
 */
public interface PlatformSpecificity extends Loggable {

    /**
     * Attribute name set on the element; a component without it is kept on both platforms.
     */
    static final String PLATFORM = "platform";
    static final String WEB_PLATFORM = "web";
    static final String WEBTOP_PLATFORM = "webtop";

    public default void setForWebOnly(Component component) {
        component.getElement().setAttribute(PLATFORM, WEB_PLATFORM);
    }

    public default void setForWebtopOnly(Component component) {
        component.getElement().setAttribute(PLATFORM, WEBTOP_PLATFORM);
    }

    public default boolean isComponentForWebOnly(Component component) {
        // hasAttribute is checked first, so an untagged element yields false instead of calling
        // equals on a missing value.
        return (component.getElement().hasAttribute(PLATFORM)) && (component.getElement().getAttribute(PLATFORM).equals(WEB_PLATFORM));
    }

    public default boolean isComponentForWebtopOnly(Component component) {
        return (component.getElement().hasAttribute(PLATFORM)) && (component.getElement().getAttribute(PLATFORM).equals(WEBTOP_PLATFORM));
    }

    public default void applyPlatformSpecificity(Component component) {
        List<Component> componentsToRemove;
        if (ApplicationService.getCurrent().getMessages().isWebApplication()) {
            // Collecting into a list before any removal keeps the tree unchanged while it is being
            // streamed.
            componentsToRemove = IFComponentUtil.getAllChildren(component)
                    .filter(child -> child != null)
                    .filter(this::isComponentForWebtopOnly)
                    .collect(Collectors.toList());
        } else {
            componentsToRemove = IFComponentUtil.getAllChildren(component)
                    .filter(child -> child != null)
                    .filter(this::isComponentForWebOnly)
                    .collect(Collectors.toList());
        }
        componentsToRemove
                .forEach(child -> {
                    // first try to remove from parent
                    if (child.getParent().isPresent()) {
                        // Removing a tagged component detaches its subtree too, so any tagged
                        // descendants collected above go with it.
                        child.getElement().removeFromParent();
                    } else {
                        // otherwise try to remove directly from the given component
                        if (component instanceof HasComponents) {
                            ((HasComponents) component).remove(child);
                        } else {
                            getLogger().log(Level.SEVERE, String.format("%s#applyPlatformSpecificity: failed to apply platform specificity for component:%s", this.getClass().getSimpleName(), child));
                        }
                    }
                });
    }
}
