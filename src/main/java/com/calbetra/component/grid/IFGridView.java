/*
 * Wraps an IFGrid inside the "ifactory-grid" web component. The grid goes into the "ifgrid" slot,
 * and a title label plus a "new item" button go into the "grid-toolbar" slot. Most public methods
 * pass straight through to the wrapped grid. While attached, the view listens on the application
 * event bus. Each ComponentUpdateEvent runs updateComponentUI inside UI.access, which shows or
 * hides the new-item button depending on whether the grid's model entity allows inserts. A call to
 * setNewItemComponentVisible overrides that for good, and detaching unregisters the listener.
 */
package com.calbetra.component.grid;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.grid.common.IFGridHtmlLabel;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.server.Command;

import java.util.Arrays;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;

/*
 * The IFGridView class is a layout component that allows to add a layout to the grid instance (such as a toolbar with clickable icons).
 */

@Tag("ifactory-grid")
@JsModule("./iffc2-vaadin-frontend/ifactory-grid/src/ifactory-grid.js")
public final class IFGridView<T extends GridDataBean> extends Component implements IFHasValueContext, Loggable, HasSize, HasTheme {

    /*
     * Static.
     */

    private static final long serialVersionUID = -3388779961872983468L;

    /**
     * Attribute name that the web component reads to place each child element into a named slot.
     */
    private static final String SLOT_KEY = "slot";

    /**
     * Every child carrying this slot value counts as toolbar content, and setToolbar replaces
     * exactly that set of children.
     */
    private static final String TOOLBAR_SLOT_NAME = "grid-toolbar";

    /**
     * Slot value given to the wrapped grid's element, which keeps it separate from the toolbar
     * children that setToolbar removes.
     */
    private static final String GRID_SLOT_NAME = "ifgrid";

    /*
     * Internal fields.
     */

    private IFGrid<T> grid;

    /**
     * Title label created in initLayout and placed first in the toolbar; its flex 1 style lets it
     * take the free width.
     */
    private IFGridHtmlLabel gridTitle;

    /**
     * The new-item button; its visibility follows the model's insert permission unless it has been
     * forced.
     */
    private Button newItem;

    /**
     * Latched to true by the first setNewItemComponentVisible call and never reset, so from then
     * on updateComponentUI leaves the button's visibility alone.
     */
    private boolean forcedVisibilityForNewItemButton;

    /*
     * Constructors.
     */

    public IFGridView(String id, Class<T> beanType) {
        // Defaults to showing headers and enabling drag and drop.
        this(id, beanType, true, true);
    }

    public IFGridView(String id, Class<T> beanType, boolean headers) {
        this(id, beanType, headers, true);
    }

    public IFGridView(String id, Class<T> beanType, boolean headers, boolean dragAndDrop) {
        // The grid is built from the same arguments first, because initLayout later uses the same
        // id and headers flag for the toolbar.
        grid = new IFGrid<>(id, beanType, headers, dragAndDrop);

        // slot
        grid.getElement().setAttribute(SLOT_KEY, GRID_SLOT_NAME);

        // layout
        getElement().appendChild(grid.getElement());

        // toolbar
        initLayout(id, headers);
    }

    /*
     * API.
     */

    public final IFGrid<T> getGrid() {
        return grid;
    }

    /**
     * Replaces the whole toolbar: every child in the toolbar slot is removed, then the given
     * components are added in argument order. Calling it with no arguments empties the toolbar,
     * and it also drops the title and button set up by initLayout.
     */
    public final void setToolbar(Component... components) {
        // remove children with toolbar slot
        Element[] elements = getElement().getChildren().filter((e) -> TOOLBAR_SLOT_NAME.equals(e.getAttribute(SLOT_KEY))).toArray(Element[]::new);
        // Removal comes before appending, so the toolbar afterwards holds only the components
        // passed in, while the grid child stays in place.
        getElement().removeChild(elements);

        // add children to slot toolbar slot
        Element[] componentElements = Arrays.stream(components)
                .map(Component::getElement)
                .map((e) -> e.setAttribute(SLOT_KEY, TOOLBAR_SLOT_NAME))
                .toArray(Element[]::new);
        // Each element already had its slot attribute set in the stream above, so it lands in the
        // toolbar slot as it is appended.
        getElement().appendChild(componentElements);
    }

    /*
     * Event listeners.
     */

    @Subscribe
    public final void onModelChange(ComponentUpdateEvent event) {
        // update UI
        getUI().ifPresent(u -> u.access(() -> {
            // perform UI update
            updateComponentUI();
        }));
    }

    /*
     * Wrappers.
     */

    public final Grid.Column<T> addCheckboxAsTextColumn(String fieldName) {
        // These column methods only delegate to the wrapped grid and return the column it creates.
        return getGrid().addCheckboxAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addCheckboxColumn(String fieldName) {
        return getGrid().addCheckboxColumn(fieldName);
    }

    public final Grid.Column<T> addComboBoxAsTextColumn(String fieldName) {
        return getGrid().addComboBoxAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addComboBoxColumn(String fieldName) {
        return getGrid().addComboBoxColumn(fieldName);
    }

    public final Grid.Column<T> addSelectAsTextColumn(String fieldName) {
        return getGrid().addSelectAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addSelectColumn(String fieldName) {
        return getGrid().addSelectColumn(fieldName);
    }

    public final Grid.Column<T> addDatePickerAsTextColumn(String fieldName) {
        return getGrid().addDatePickerAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addDatePickerColumn(String fieldName) {
        return getGrid().addDatePickerColumn(fieldName);
    }

    public final Grid.Column<T> addDateFieldAsTextColumn(String fieldName) {
        return getGrid().addDateFieldAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addDateFieldColumn(String fieldName) {
        return getGrid().addDateFieldColumn(fieldName);
    }

    public final Grid.Column<T> addFloatFieldAsTextColumn(String fieldName) {
        return getGrid().addFloatFieldAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addFloatFieldColumn(String fieldName) {
        return getGrid().addFloatFieldColumn(fieldName);
    }

    public final Grid.Column<T> addIntegerFieldAsTextColumn(String fieldName) {
        return getGrid().addIntegerFieldAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addIntegerFieldColumn(String fieldName) {
        return getGrid().addIntegerFieldColumn(fieldName);
    }

    public final Grid.Column<T> addTextFieldAsTextColumn(String fieldName) {
        return getGrid().addTextFieldAsTextColumn(fieldName);
    }

    public final Grid.Column<T> addTextFieldColumn(String fieldName) {
        return getGrid().addTextFieldColumn(fieldName);
    }

    public final Grid.Column<T> addEntityButtonColumn(String name, Command command, Pair<String, String> icon) {
        // Uses the default label for the entity button.
        return addEntityButtonColumn(name, command, icon, true);
    }

    public final Grid.Column<T> addEntityButtonColumn(String name, Command command, Pair<String, String> icon, Boolean withDefaultLabel) {
        return getGrid().addEntityButtonColumn(name, command, icon, withDefaultLabel);
    }

    public final void setNewItemComponentVisible(boolean visible) {
        // Applies the visibility right away and latches the forced flag, so later model updates
        // cannot undo it.
        getNewItemComponent().setVisible(visible);
        forcedVisibilityForNewItemButton = true;
    }

    public final void setActionColumnVisible(boolean visible) {
        getGrid().setActionColumnVisible(visible);
    }

    public final void setEditColumnVisible(boolean visible) {
        getGrid().setEditColumnVisible(visible);
    }

    /**
     * The value-context accessors delegate to the grid, so the view and its grid always share one
     * context; updateComponentUI compares this value with the model's context identifier.
     */
    @Override
    public void setValueContext(String valueContext) {
        getGrid().setValueContext(valueContext);
    }

    @Override
    public String getValueContext() {
        return getGrid().getValueContext();
    }

    @Override
    public String getValueContextOperation() {
        return getGrid().getValueContextOperation();
    }

    @Override
    public void setValueContextOperation(String operation) {
        getGrid().setValueContextOperation(operation);
    }

    @Override
    public ModelContext getCurrentModelContext() {
        return getGrid().getCurrentModelContext();
    }

    public final void setDndIcon(String iconSet, String icon) {
        getGrid().setDndIcon(iconSet, icon);
    }

    public final void setDeleteRowIcon(String iconSet, String icon) {
        getGrid().setDeleteRowIcon(iconSet, icon);
    }

    public final void setEditRowIcon(String iconSet, String icon) {
        getGrid().setEditRowIcon(iconSet, icon);
    }

    public final void setSaveRowIcon(String iconSet, String icon) {
        getGrid().setSaveRowIcon(iconSet, icon);
    }

    @Override
    public final void reconnect() {
        // Does nothing while the view is detached. Once attached, it reconnects the grid first,
        // then recomputes the button state against the grid's refreshed model.
        if (getUI().isPresent()) {
            // grid
            getGrid().reconnect();
            // update this component's UI
            updateComponentUI();
        }
    }

    /*
     * Overrides.
     */

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // super
        super.onAttach(attachEvent);

        // connection
        connect(attachEvent.getUI());
    }

    /**
     * Unregisters from the event bus before the superclass detach runs, while the UI is still
     * reachable through getUI().
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // disconnection
        clean();

        // super
        super.onDetach(detachEvent);
    }

    /*
     * Helpers.
     */

    private final boolean isForcedVisibilityForNewItemButton() {
        return forcedVisibilityForNewItemButton;
    }

    private final Button getNewItemComponent() {
        return newItem;
    }

    /**
     * Sizes the view, builds the title and the new-item button, and slots both into the toolbar.
     * It runs once, from the constructor.
     */
    private final void initLayout(String id, boolean headers) {
        // dimensions
        setWidthFull();
        setHeightFull();

        // grid title
        gridTitle = new IFGridHtmlLabel(id, headers);
        // Flex 1 makes the title fill the remaining toolbar width, which pushes the button to the
        // far end.
        gridTitle.getElement().getStyle().set("flex", "1");

        // new item button
        newItem = new Button(getTranslation("ifcrud.newitem.button"), VaadinIcon.PLUS_SQUARE_O.create());
        // The button id is derived from the grid id; for example, grid id "orders" gives
        // "orders_grid_addRow".
        newItem.setId(String.format("%s_grid_addRow", id));
        newItem.addThemeVariants(ButtonVariant.LUMO_SMALL, ButtonVariant.LUMO_PRIMARY);
        newItem.addThemeName("grid-newitem");
        // The same translated text is used for the visible caption, the aria-label and the title
        // tooltip.
        newItem.getElement().setAttribute("aria-label", getTranslation("ifcrud.newitem.button"));
        newItem.getElement().setProperty("title", getTranslation("ifcrud.newitem.button"));
        // A click asks the grid to add a row. AddRowException is caught before the general
        // Exception, so add-row failures get their own message. Both paths log at SEVERE and show
        // a centred notification for 5000 ms instead of letting the error escape the listener.
        newItem.addClickListener(
        // creates a new row
        event -> {
            try {
                // new item
                getGrid().newItem();
            } catch (AddRowException are) {
                // error occurred while adding the row
                getLogger().log(Level.SEVERE, String.format("#newItem: error when adding a new item"), are);

                // notifies error
                Notification.show(getTranslation("ifgrid.newitem.error"), 5000, Notification.Position.MIDDLE);
            } catch (Exception e) {
                // error occurred
                getLogger().log(Level.SEVERE, String.format("#newItem: no new item can be added to the selected position"), e);

                // notifies error
                Notification.show(getTranslation("ifgrid.newitem.check.error"), 5000, Notification.Position.MIDDLE);
            }
        });

        // set element into slot
        setToolbar(gridTitle, newItem);
    }

    /**
     * Recomputes the new-item button's visibility from the grid's model entity. For example, if
     * the model's reference context identifier equals the grid's value context and
     * isInsertAllowed() is false, the button is hidden; if it is true, the button is shown. If the
     * model is null or the contexts differ, nothing changes. A ModelContextException is logged and
     * the current state is kept.
     */
    private final void updateComponentUI() {
        try {
            ContextList model = getGrid().getModelEntity();
            if (model != null) {
                // first check if the grid is actually impacted based on its value context
                String checkValueContext = model.getReference().getContext().getIdentifier();
                // Update events are received for any model change, so only models whose context
                // matches this grid's value context may change the button.
                if (getGrid().getValueContext().equals(checkValueContext)) {
                    if (getGrid().getModelEntity() != null && !getGrid().getModelEntity().isInsertAllowed()) {
                        // hide component
                        if (!isForcedVisibilityForNewItemButton()) {
                            // hide component only if the developer didn't force it to be visible using setNewItemComponentVisible(boolean)
                            getNewItemComponent().setVisible(false);
                        }
                    } else if (getGrid().getModelEntity() != null && getGrid().getModelEntity().isInsertAllowed()) {
                        // When inserts are allowed, the button is shown again, but only if it has
                        // not been forced.
                        if (!isForcedVisibilityForNewItemButton()) {
                            // show component
                            getNewItemComponent().setVisible(true);
                        }
                    }
                }
            }
        } catch (ModelContextException mce) {
            // error occurred with value context
            getLogger().log(Level.SEVERE,
                    String.format("%s#updateComponentUI: error when updating this component's UI:%s", getClass().getSimpleName(), this), mce);
        }
    }

    /**
     * Registers on the current application's event bus, then runs one update right away so the
     * button state is correct on attach and does not wait for the first event.
     */
    private final void connect(UI currentUi) {
        // register to the event bus
        ApplicationService.getCurrent().getEventBus().register(this);

        // updates UI internal state
        updateComponentUI();
    }

    private final void clean() {
        // Unregisters through the service looked up by this UI's id. Any failure, including
        // getUI() being empty, is swallowed so the detach can still finish.
        try {
            // unregister from the event bus
            ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
        } catch (Exception e) {
            // no need to do anything here
        }
    }
}
