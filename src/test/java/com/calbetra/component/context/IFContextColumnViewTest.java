/*
 * Checks that IFContextColumnView keeps one column per row of a context list and stays in step
 * with the model. The view instantiates the given content class, ChildColumn or AccountColumn, for
 * each row; that class supplies a text field bound to an entity of the row. Rows are added and
 * removed through the view's buttons with ids "<list>_addRow" and "<list>_removeRow".
 * MockVaadin.runUIQueue runs the queued UI work before anything is counted. The model can refuse a
 * removal, and then the column stays and a notification is shown.
 */
package com.calbetra.component.context;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calbetra.component.button.IFButton;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IFContextColumnViewTest {

	/** A column of the view: the name of one child. */
	public static final class ChildColumn extends IFAbstractContextContent {
		private static final long serialVersionUID = 1L;

		public ChildColumn(ModelContext context, Integer modelIndex) {
			super(context, modelIndex);
		}

		@Override
		public Component getContent() {
			// A new field per column; its entity is resolved in that column's row context.
			return new IFTextField("childName");
		}
	}

	/** A column of the view: the bank of one account. */
	public static final class AccountColumn extends IFAbstractContextContent {
		private static final long serialVersionUID = 1L;

		public AccountColumn(ModelContext context, Integer modelIndex) {
			super(context, modelIndex);
		}

		@Override
		public Component getContent() {
			return new IFTextField("bank");
		}
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void columnsAreAddedAndRemovedInTheModel() throws Exception {
		final TestApplicationService service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		final ContextList children = (ContextList) service.entity("children");
		final IFContextColumnView view = new IFContextColumnView("children", ChildColumn.class);
		UI.getCurrent().add(view);

		// Two clicks add two rows. The queue is run so that the new columns exist before they are
		// counted.
		_click(_get(IFButton.class, spec -> spec.withId("children_addRow")));
		_click(_get(IFButton.class, spec -> spec.withId("children_addRow")));
		MockVaadin.runUIQueue();
		assertEquals(2, children.size());
		assertEquals(2, _find(view, IFContextColumn.class).size());

		final IFTextField second = _find(view, IFTextField.class).get(1);
		TestApplicationService.type(second, "Lea");
		// The reference is resolved in the context of the second row, showing that the second
		// column's field is bound to row 1.
		assertEquals("Lea", service.getCurrentModel().getEntity(service.getCurrentModel().getReference("childName", children.get(1))).getValue());

		// Selecting the first column and removing it drops row 0. The remaining column is
		// re-indexed to 0 and bound to the row that moved to position 0.
		_find(view, IFContextColumn.class).get(0).getSelector().setValue(true);
		_click(_get(IFButton.class, spec -> spec.withId("children_removeRow")));
		MockVaadin.runUIQueue();
		assertEquals(1, children.size());
		assertEquals(1, _find(view, IFContextColumn.class).size());
		final IFAbstractContextContent remaining = _find(view, IFContextColumn.class).get(0).getContextContent();
		assertEquals(0, remaining.getIndex());
		assertEquals(children.get(0), remaining.getContext());

		// Reconnecting rebuilds from the model without duplicating the existing column.
		view.reconnect();
		assertEquals(1, _find(view, IFContextColumn.class).size());

		service.backup("dialog");
		service.restoreFromBackup("dialog");
		_click(_get(IFButton.class, spec -> spec.withId("children_addRow")));
		MockVaadin.runUIQueue();
		// The list is fetched again after the restore instead of reusing the earlier reference,
		// and the view must still add rows to it.
		assertEquals(2, ((ContextList) service.entity("children")).size());
	}

	@Test
	void removalTheModelRefusesKeepsTheColumn() throws Exception {
		final TestApplicationService service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		final ContextList accounts = (ContextList) service.entity("accounts");
		// The row exists before the view is built, so the view starts with one column.
		accounts.addRow(0);
		final IFContextColumnView view = new IFContextColumnView("accounts", AccountColumn.class);
		UI.getCurrent().add(view);

		_find(view, IFContextColumn.class).get(0).getSelector().setValue(true);
		_click(_get(IFButton.class, spec -> spec.withId("accounts_removeRow")));
		MockVaadin.runUIQueue();

		assertEquals(1, accounts.size());
		assertEquals(1, _find(view, IFContextColumn.class).size());
		// The model keeps the row, the column stays, and the refusal is reported in this
		// notification.
		NotificationsKt.expectNotifications("The column cannot be removed.");
	}
}
