/*
 * Checks that an unload attempt reported to the before-unload observer reaches its registered
 * listeners, with the flag passed in.
 */
package com.calbetra.component.unloadobserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IFBeforeUnloadTest {

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void unloadAttemptReachesTheListeners() {
		// Only a mock UI is needed; no product is opened.
		MockVaadin.setup();
		final IFBeforeUnload observer = new IFBeforeUnload();
		final List<BeforeUnloadEvent> events = new ArrayList<>();
		observer.addBeforeUnloadListener(events::add);
		UI.getCurrent().add(observer);

		// Called directly; the argument is expected to come back from the event's isFromWebtop.
		observer.unloadAttempted(false);

		assertEquals(1, events.size());
		assertEquals(false, events.get(0).isFromWebtop());
	}
}
