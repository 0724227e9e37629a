/*
 * Checks the grid view for a repeating group of the model. It covers header labels, row count, the
 * add button, editing through cell components, moving and removing rows, drag columns,
 * confirmation before removal and per-row entity buttons. Each test opens a fresh product, and the
 * row bean holds what the grid shows for one row context and position. Cell components are
 * rendered by Karibu and attached to the UI by hand before they are typed into or clicked. Model
 * values are read back through the entity of a model id in a given row context, bypassing the
 * grid.
 */
package com.calbetra.component.grid;

import static com.github.mvysny.kaributesting.v10.GridKt._get;
import static com.github.mvysny.kaributesting.v10.GridKt._getCellComponent;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.button.IFButton;
import com.calbetra.component.button.IFEntityButton;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.component.html.IFHtmlEntityLabel;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.server.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IFGridViewTest {

	/** A row of the grids of the tests. */
	public static final class RowBean extends GridDataBean {
		private static final long serialVersionUID = 1L;
		/**
		 * Property names equal the model ids of the columns added below. childAge is a String, so
		 * an age of 7 stored as a number is shown as "7".
		 */
		private String childName;
		private String childAge;
		private String bank;

		public RowBean(ModelContext context, Integer position) {
			super(context, position);
		}

		public String getChildName() {
			return childName;
		}

		public void setChildName(String childName) {
			this.childName = childName;
		}

		public String getChildAge() {
			return childAge;
		}

		public void setChildAge(String childAge) {
			this.childAge = childAge;
		}

		public String getBank() {
			return bank;
		}

		public void setBank(String bank) {
			this.bank = bank;
		}
	}

	private TestApplicationService service;
	private ActiveModel model;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		model = service.getCurrentModel();
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	/**
	 * Reads the model value of an id in a row context directly from the model, so checks do not
	 * depend on what the grid shows.
	 */
	private Object value(String modelId, ModelContext row) throws Exception {
		return model.getEntity(model.getReference(modelId, row)).getValue();
	}

	/** Attaches a rendered cell, as the browser does, and returns its component. */
	private static <C extends Component> C cell(IFGrid<RowBean> grid, int row, String key, Class<C> type) {
		// Renders the component of the column with this key for the given row index. get(0) below
		// throws if no component of the requested type is inside.
		final Component cell = _getCellComponent(grid, row, key);
		UI.getCurrent().add(cell);
		return _find(cell, type).get(0);
	}

	@Test
	void gridShowsAndEditsTheRowsOfItsGroup() throws Exception {
		final ContextList children = (ContextList) service.entity("children");
		children.addRow(0);
		// The age is set in the model before the view exists, so the grid must read existing rows
		// on attach.
		model.getEntity(model.getReference("childAge", children.get(0))).propagateValue(7);
		final IFGridView<RowBean> view = new IFGridView<>("children", RowBean.class);
		view.addTextFieldColumn("childName");
		view.addIntegerFieldAsTextColumn("childAge");
		UI.getCurrent().add(view);
		final IFGrid<RowBean> grid = view.getGrid();
		final IFHtmlEntityLabel header = _get(grid, IFHtmlEntityLabel.class, spec -> spec.withId("childName"));
		// The header label is expected to put the entity's label as HTML into its first child
		// element.
		assertEquals("Name of the child", header.getElement().getChild(0).getProperty("innerHTML"));
		assertEquals(1, _size(grid));
		assertEquals("7", _get(grid, 0).getChildAge());

		final Button newItem = _get(view, Button.class, spec -> spec.withId("children_grid_addRow"));
		_click(newItem);
		// Runs the pending UI access tasks, so changes queued by the click take effect before rows
		// are counted.
		MockVaadin.runUIQueue();
		assertEquals(2, children.size());
		assertEquals(2, _size(grid));
		// With two rows present, the add button is expected to be hidden.
		assertFalse(newItem.isVisible());
		TestApplicationService.type(cell(grid, 1, "childName", IFTextField.class), "Lea");
		assertEquals("Lea", value("childName", children.get(1)));

		// Moving grid row 1 to position 0 is expected to move the model row too, so the typed
		// value is now found in row context 0.
		grid.moveItem(1, 0);
		assertEquals("Lea", value("childName", children.get(0)));
		// Removing the bean at grid row 1 removes the matching model row, leaving one row in both
		// the model and the grid.
		grid.removeItem(_get(grid, 1));
		assertEquals(1, children.size());
		assertEquals(1, _size(grid));
	}

	@Test
	void viewWithoutHeadersKeepsItsRowsDraggable() {
		// The third argument builds the view without headers. Its rows are still expected to be
		// draggable and to have a drag column.
		final IFGridView<RowBean> view = new IFGridView<>("children", RowBean.class, false);
		UI.getCurrent().add(view);

		assertTrue(view.getGrid().isRowsDraggable());
		assertNotNull(view.getGrid().getColumnByKey(view.getGrid().getDndColumnKey()));
	}

	@Test
	void removalIsConfirmedWhereTheModelAsksIt() throws Exception {
		final ContextList accounts = (ContextList) service.entity("accounts");
		final IFGridView<RowBean> view = new IFGridView<>("accounts", RowBean.class);
		view.addTextFieldAsTextColumn("bank");
		UI.getCurrent().add(view);
		// The row is added after the view is attached. The grid must pick it up, since the removal
		// below finds it at index 0.
		accounts.addRow(0);

		// For this group, removal first asks for confirmation, so the row remains until "Yes" is
		// clicked.
		view.getGrid().removeItem(_get(view.getGrid(), 0));
		assertEquals(1, accounts.size());
		final IFAlertDescriptorConfirmDialog question = _get(IFAlertDescriptorConfirmDialog.class);
		_click(_get(question, IFButton.class, spec -> spec.withCaption("Yes")));

		assertEquals(0, accounts.size());
		assertEquals(0, _size(view.getGrid()));
		// Only opened dialogs are read. The confirmation has closed, leaving an information dialog
		// whose two labels are its caption and message.
		final List<String> texts = _find(IFAlertDescriptorConfirmDialog.class).stream().filter(IFAlertDescriptorConfirmDialog::isOpened)
				.flatMap(dialog -> _find(dialog, Label.class).stream()).map(label -> label.getElement().getProperty("innerHTML"))
				.collect(Collectors.toList());
		assertEquals(List.of("Information", "The account was removed."), texts);
	}

	@Test
	void entityButtonColumnRunsItsActionForItsRow() throws Exception {
		final ContextList children = (ContextList) service.entity("children");
		children.addRow(0);
		children.addRow(1);
		final List<String> rows = new ArrayList<>();
		final IFGridView<RowBean> view = new IFGridView<>("children", RowBean.class);
		// The command records the value context of the current UI at the moment it runs. Clicking
		// row 1's button is expected to yield the identifier of the second row context, so the
		// button sets that context before running the command.
		view.addEntityButtonColumn("childName",
				(Command) () -> rows.add(IFComponentUtil.getValueContextFromCurrentUI(UI.getCurrent()).get()), Pair.of("icons", "create"));
		UI.getCurrent().add(view);

		_click(cell(view.getGrid(), 1, "childName", IFEntityButton.class));

		assertEquals(List.of(children.get(1).getIdentifier()), rows);
	}
}
