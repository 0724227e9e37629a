/*
 * Gives an implementing class two route helpers: its own route path, read from its Route
 * annotation with a fallback to its RouteAlias value, and the component class registered for a
 * given path.
 */
package com.calbetra.component.router;

import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.internal.RouteUtil;

import java.util.Optional;

public interface HasRoute extends Loggable {

    default Optional<String> getRouteValue() {
        String routeValue = null;

        if (this.getClass().isAnnotationPresent(Route.class)) {
            final Route route = this.getClass().getAnnotation(Route.class);
            // RouteUtil resolves the path as Vaadin does; an empty result still falls through to
            // the alias check.
            routeValue = RouteUtil.resolve(this.getClass(), route);
        }

        // Fall back to the RouteAlias value:
        if ((routeValue == null || routeValue.isEmpty()) && this.getClass().isAnnotationPresent(RouteAlias.class)) {
            final RouteAlias routeAlias = this.getClass().getAnnotation(RouteAlias.class);
            routeValue = routeAlias.value();
        }
        // A blank resolved Route path with no alias returns an Optional holding an empty string.
        return Optional.ofNullable(routeValue);
    }

    default Optional<Class<? extends Component>> getRegisteredRoute(final String pPath) {
        // Needs a current Vaadin session on the calling thread.
        return RouteConfiguration.forSessionScope().getRoute(pPath);
    }

}
