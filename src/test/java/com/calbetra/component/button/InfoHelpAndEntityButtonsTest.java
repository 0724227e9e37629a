/*
 * Checks the info, help and entity buttons against a fresh "tax-2021" product opened before each
 * test. MockVaadin is torn down after each test. The info and help buttons are clicked and the
 * dialog or PDF viewer they open is inspected. The entity button records the value context that is
 * current while its action runs.
 */
package com.calbetra.component.button;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.dialog.IFInfoConfirmDialog;
import com.calbetra.component.help.IFHelp;
import com.calbetra.component.html.IFHtmlKeyText;
import com.calbetra.component.pdfviewer.IFPdfViewer;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InfoHelpAndEntityButtonsTest {

	private TestApplicationService service;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void infoButtonOpensTheInfoText() {
		UI.getCurrent().add(new IFInfoButton("income", "info.income"));

		// Karibu's _get fails unless exactly one matching component exists, so this also checks
		// that only one info button is attached.
		_click(_get(IFInfoButton.class));

		final IFInfoConfirmDialog dialog = _get(IFInfoConfirmDialog.class);
		assertTrue(dialog.isOpened());
		assertEquals("The taxable income of the year.", _get(dialog, IFHtmlKeyText.class).getElement().getProperty("innerHTML"));
	}

	@Test
	void helpOpensThePdfViewerAtTheDocumentsDestination() {
		UI.getCurrent().add(new IFHelpButton("personal"));
		_click(_get(IFHelpButton.class));

		final IFPdfViewer viewer = _get(IFPdfViewer.class);
		// For the help key "personal", the model points the viewer at the named destination
		// "income" of the guide PDF.
		assertEquals("income", viewer.getElement().getProperty("namedDest"));
		assertEquals("Guide to personal data", viewer.getElement().getProperty("title"));
		assertTrue(viewer.getElement().getProperty("dataSrc").endsWith("/guide.pdf"));
		// The first viewer is closed so that the _get after openViewer finds only the viewer that
		// call opened.
		viewer.close();

		final IFHelp help = new IFHelp("personal");
		UI.getCurrent().add(help);
		help.openViewer();
		assertEquals("income", _get(IFPdfViewer.class).getElement().getProperty("namedDest"));
	}

	@Test
	void entityButtonRunsItsActionInItsRowContext() throws Exception {
		final ContextList children = (ContextList) service.entity("children");
		// Inserts one row at position 0; its identifier is the context the button is bound to.
		children.addRow(0);
		final String row = children.get(0).getIdentifier();
		final List<String> contexts = new ArrayList<>();
		final IFEntityButton button = new IFEntityButton("childName", row, true);
		// The action records the value context that the current UI reports while the action runs.
		button.setAction((Command) () -> contexts.add(IFComponentUtil.getValueContextFromCurrentUI(UI.getCurrent()).get()));
		UI.getCurrent().add(button);
		assertEquals("Name of the child", button.getText());

		_click(button);
		// Detaching and reattaching the button checks that its row context survives; the second
		// click must record the same row.
		UI.getCurrent().remove(button);
		UI.getCurrent().add(button);
		_click(button);

		assertEquals(List.of(row, row), contexts);
	}
}
