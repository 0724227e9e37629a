/*
 * Drives an IFCrud over the "accounts" context list of a fresh "tax-2021" product. The crud has a
 * text column and an editor field, both bound to "bank". Rows are created with the crud's new-item
 * button, and saves, deletes and cancels are fired directly as Crud events. Results are checked on
 * the model rows, the grid and the dialogs the crud opens. Each new item adds a model row at once,
 * before any save.
 */
package com.calbetra.component.crud;

import static com.github.mvysny.kaributesting.v10.GridKt._get;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFButton;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.component.dialog.IFCrudValidationConfirmDialog;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.crud.Crud;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IFCrudTest {

	/** A row of the crud of the tests. */
	public static final class AccountBean extends CrudDataBean {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the bank of one grid row; after a save the test reads it back from the grid item.
		 */
		private String bank;

		public AccountBean(ModelContext context, Integer position) {
			super(context, position);
		}

		public String getBank() {
			return bank;
		}

		public void setBank(String bank) {
			this.bank = bank;
		}
	}

	private TestApplicationService service;
	private ContextList accounts;
	private IFCrud<AccountBean> crud;
	private IFTextField bank;

	@BeforeEach
	void openCrud() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		accounts = (ContextList) service.entity("accounts");
		crud = new IFCrud<>("accounts", AccountBean.class);
		// The grid column and the editor field use the same entity name, so both show the same row
		// value.
		crud.addTextFieldAsTextColumn("bank");
		bank = new IFTextField("bank");
		crud.bindTextFieldToEditor(bank);
		UI.getCurrent().add(crud);
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	/**
	 * Looks for the new-item button only inside the crud by its id, then runs the UI queue so that
	 * the row and editor exist before the caller checks them.
	 */
	private void newItem() {
		_click(_get(crud, Button.class, spec -> spec.withId("accounts_crud_newItem")));
		MockVaadin.runUIQueue();
	}

	private String bankOfRow(int row) throws Exception {
		// Resolves the bank entity in the context of the given row and reads its model value.
		return (String) service.getCurrentModel().getEntity(service.getCurrentModel().getReference("bank", accounts.get(row))).getValue();
	}

	@Test
	void newItemIsEditedSavedAndDeleted() throws Exception {
		newItem();
		assertEquals(1, accounts.size());
		// The editor's item is bound to the row the new-item click added.
		assertEquals(accounts.get(0), crud.getEditor().getItem().getContext());
		TestApplicationService.type(bank, "UBS");
		// The save event is fired as if from the client, with no button.
		ComponentUtil.fireEvent(crud, new Crud.SaveEvent<>(crud, true, null));
		assertEquals("UBS", bankOfRow(0));
		assertEquals("UBS", _get(crud.getGrid(), 0).getBank());

		newItem();
		assertEquals(2, accounts.size());
		assertTrue(_get(crud, Button.class, spec -> spec.withId("accounts_crud_newItem")).isVisible());

		// A delete first asks for confirmation; the row is removed only after "Yes" is clicked.
		ComponentUtil.fireEvent(crud, new Crud.DeleteEvent<>(crud, true, null));
		_click(_get(_get(IFAlertDescriptorConfirmDialog.class), IFButton.class, spec -> spec.withCaption("Yes")));
		assertEquals(1, accounts.size());
		assertEquals(1, _size(crud.getGrid()));
	}

	@Test
	void invalidItemOpensTheValidationDialogAndCancelRestoresTheModel() throws Exception {
		// A row added directly to the model shows up in the grid at once. It is removed again so
		// the test starts with an empty list.
		accounts.addRow(0);
		assertEquals(1, _size(crud.getGrid()));
		accounts.removeRow(0);

		newItem();
		// Saving with an empty bank opens the validation dialog instead of completing the save.
		ComponentUtil.fireEvent(crud, new Crud.SaveEvent<>(crud, true, null));
		assertTrue(_get(IFCrudValidationConfirmDialog.class).isOpened());

		newItem();
		TestApplicationService.type(bank, "ZKB");
		ComponentUtil.fireEvent(crud, new Crud.CancelEvent<>(crud, true, null));
		// After the cancel, the second new row and the typed "ZKB" are gone. The first row, whose
		// save was refused, stays with a null bank.
		accounts = (ContextList) service.entity("accounts");
		assertEquals(1, accounts.size());
		assertEquals(null, bankOfRow(0));
	}
}
