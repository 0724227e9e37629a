/*
 * Checks that the image viewer, opened for a stream resource, gives its client element the
 * resource URL, an alt text with unsafe characters replaced and a close title. It also checks that
 * closing the viewer removes it from the UI.
 */
package com.calbetra.component.imgviewer;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IFImageViewerTest {

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void viewerShowsTheImageAndCloses() {
		// Installed for the mock UI the viewer opens in; no product is opened because no model
		// entity is used.
		TestApplicationService.install();
		final IFImageViewer viewer = new IFImageViewer(new StreamResource("scan.png", () -> new ByteArrayInputStream(new byte[] { 1 })));
		viewer.setImgAltText("scan 1/2.png");
		viewer.open();

		assertTrue(_get(IFImageViewer.class).getElement().getProperty("dataSrc").endsWith("/scan.png"));
		// The space and the slash of the given alt text are each expected to become an underscore,
		// turning "scan 1/2.png" into "scan_1_2.png".
		assertEquals("scan_1_2.png", viewer.getElement().getProperty("imgAltText"));
		assertEquals("Close", viewer.getElement().getProperty("closeTitle"));
		viewer.close();
		assertTrue(_find(IFImageViewer.class).isEmpty());
	}
}
