/*
 * Static helpers for Vaadin component trees, date conversion and a per-UI value context. Tree
 * walks are depth-first streams in which a component comes before its descendants. The value
 * context is one string kept as component data on a UI under a single key; it is written, read and
 * cleared by three helpers that ignore a null UI.
 */
package com.calbetra.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Preferred repository for all utility methods.
 */
public final class IFComponentUtil {
    /**
     * Key under which the value context string is stored in the UI's component data.
     */
    private static final String CURRENT_VALUE_CONTEXT = "CURRENT_VALUE_CONTEXT";

    private IFComponentUtil() {

    }

    public static final Stream<Component> getAllChildren(Component component) {
        // Pre-order walk: the component itself, then each child's whole subtree. For a root with
        // children A and B, where A has child C, the order is root, A, C, B.
        return Stream.concat(Stream.of(component), component.getChildren().flatMap(IFComponentUtil::getAllChildren));
    }

    public static final Stream<Component> getAllChildrenExclusive(Component component) {
        // Same walk, but without the starting component.
        return component.getChildren().flatMap(IFComponentUtil::getAllChildren);
    }

    public static final LocalDate calendarToLocalDate(Calendar calendar) {
        LocalDate result = null;
        if (calendar != null) {
            // Converts in the calendar's own time zone, so the date agrees with the calendar's
            // fields; a null calendar gives null.
            result = calendar.toInstant().atZone(ZoneId.of(calendar.getTimeZone().getID())).toLocalDate();
        }
        return result;
    }

    /**
     * Standardizes conversion of LocalDate into Calendar
     *
     * @param date
     * @param locale
     */
    public static final Calendar localDateToCalendar(LocalDate date, Locale locale) {
        Calendar result = null;
        if (date != null) {
            result = Calendar.getInstance(locale);
            // Midnight at the start of the date in the new calendar's time zone, so
            // calendarToLocalDate on the result gives back the same date; a null date gives null.
            result.setTime(Date.from(date.atStartOfDay(ZoneId.of(result.getTimeZone().getID())).toInstant()));
        }
        return result;
    }

    /**
     * Sets the value context onto the given UI instance.
     *
     * @param valueContext
     */
    public static final void setValueContextOnCurrentUI(UI currentUI, String valueContext) {
        if (currentUI != null) {
            ComponentUtil.setData(currentUI, CURRENT_VALUE_CONTEXT, valueContext);
        }
    }

    /**
     * Gets the non-null value context stored on the given UI, if any.
     */
    public static final Optional<String> getValueContextFromCurrentUI(UI currentUI) {
        Optional<String> result = Optional.empty();
        if (currentUI != null) {
            Object data = ComponentUtil.getData(currentUI, CURRENT_VALUE_CONTEXT);
            if (data != null) {
                // The cast expects a String, which is what setValueContextOnCurrentUI stores.
                result = Optional.of((String) data);
            }
        }
        return result;
    }

    public static final void removeValueContextFromCurrentUI(UI currentUI) {
        if (currentUI != null) {
            // Setting null data removes the entry, so getValueContextFromCurrentUI then returns
            // empty.
            ComponentUtil.setData(currentUI, CURRENT_VALUE_CONTEXT, null);
        }
    }

    /**
     * Utility to remove a specific child component from a parent.
     *
     * @param parent
     * @param id
     */
    public static final void removeComponentFromParent(Component parent, String id) {
        if ((parent != null) && (id != null)) {
            // Only direct children are checked, and every child with a matching id is removed, not
            // just the first.
            parent.getChildren()
                    .filter(child -> child.getId().isPresent() && child.getId().get().equals(id))
                    .forEach(child -> {
                        child.getElement().removeFromParent();
                    });
        }
    }
}
