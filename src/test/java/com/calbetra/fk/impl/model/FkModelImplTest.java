/*
 * Checks the model implementation directly, without any UI, on a fresh model of a test meta model
 * that is prepared before each test. Tests cover value conversion and validation, change events
 * and change tracking, rows of a repeating group, saving and reading a model, texts from message
 * bundles and counting of failed validations. Entities are reached through a reference built from
 * a model id and a context, which is the root context unless a row context is given. A refused
 * value surfaces as a ValidationException whose message is the key of the failed rule.
 */
package com.calbetra.fk.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.fk.api.FkModelFactory;
import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FkModelImplTest {

	private FkModel model;

	@BeforeEach
	void newModel() {
		// prepare is called before any use, and every test relies on the prepared state.
		model = FkModelFactory.findMetaModel("test-v1").newModel();
		model.prepare();
	}

	private ModelEntity entity(String modelId, ModelContext context) throws ModelContextException {
		return model.getEntity(model.getReference(modelId, context));
	}

	private ModelEntity entity(String modelId) throws ModelContextException {
		return entity(modelId, model.getRootContext());
	}

	/**
	 * Returns the message of the expected ValidationException. The test fails if the value is
	 * accepted.
	 */
	private String refusal(String modelId, Object value) throws ModelContextException {
		return assertThrows(ValidationException.class, () -> entity(modelId).propagateValue(value)).getMessage();
	}

	@Test
	void valuesAreConvertedAndValidated() throws Exception {
		// The String "42" is converted to the Long 42, and the int 1500 to the Double 1500.0.
		entity("age").propagateValue("42");
		entity("income").propagateValue(1500);

		assertEquals(42L, entity("age").getValue());
		assertEquals(1500.0, entity("income").getValue());
		// The country is never set, so "CH" is its initial value.
		assertEquals("CH", entity("country").getValue());
		assertEquals("validation.max", refusal("age", 130));
		assertEquals("validation.integer", refusal("age", 2.5));
		assertEquals("validation.type", refusal("income", "much"));
		assertEquals("validation.required", refusal("firstName", " "));
		assertEquals("validation.maxLength", refusal("firstName", "Annemarie-Sophie"));
		assertEquals("validation.option", refusal("country", "FR"));
		// The refused values left both the current and the old value at 42.
		assertEquals(42L, entity("age").getValue());
		assertEquals(42L, entity("age").getOldValue());
	}

	@Test
	void changesReachTheObserversAndTheTracker() throws Exception {
		final List<ComponentUpdateEvent> events = new ArrayList<>();
		((FkModelImpl) model).getObserverRegistry().addObserver(events::add);

		// The same value set twice produces a single event, since the second assignment changes
		// nothing.
		entity("firstName").propagateValue("Ann");
		entity("firstName").propagateValue("Ann");

		assertEquals(1, events.size());
		// The event lists the references of the changed entities, here only the first name in the
		// root context.
		assertEquals(List.of(model.getReference("firstName", model.getRootContext())), events.get(0).getReferences());
		assertTrue(((FkModelImpl) model).getChangeTracker().hasChanges());
		((FkModelImpl) model).getChangeTracker().setTracking(false);
		// Turning tracking off also reports no changes afterwards.
		assertFalse(((FkModelImpl) model).getChangeTracker().hasChanges());
	}

	@Test
	void repeatingGroupRowsAreAddedMovedAndRemoved() throws Exception {
		final ContextList children = (ContextList) entity("children");
		// getNextRowPosition gives the position after the last row, here 0 and then 1.
		children.addRow(children.getNextRowPosition());
		children.addRow(children.getNextRowPosition());
		final ModelContext first = children.get(0);
		final ModelContext second = children.get(1);
		entity("childName", first).propagateValue("Tom");
		entity("childName", second).propagateValue("Lea");

		// The group is expected to hold at most two rows, so adding a third throws.
		assertFalse(children.canAddRow(2));
		assertThrows(IllegalStateException.class, () -> children.addRow(2));
		// Moving row 1 to index 0 reorders the context objects themselves, and their values move
		// with them.
		children.moveRow(1, 0);
		assertEquals(List.of(second, first), children.getContexts());
		// Index 1 now holds the first context, so removing it keeps the second row and its value.
		// A reference built on the removed context then throws.
		children.removeRow(1);
		assertEquals(1, children.size());
		assertEquals("Lea", entity("childName", children.get(0)).getValue());
		assertThrows(ModelContextException.class, () -> entity("childName", first));
		// The child name has no value in the root context, because its values live in the row
		// contexts.
		assertNull(entity("childName").getValue());
		assertEquals("Name of the child", model.getMessageSource().renderLabel(Locale.ENGLISH, entity("childName")));
	}

	@Test
	void savedModelReadsBackEveryContext() throws Exception {
		final ContextList children = (ContextList) entity("children");
		children.addRow(0);
		entity("childAge", children.get(0)).propagateValue(7);
		entity("firstName").propagateValue("Ann");
		((FkModelImpl) model).setWizardStep("main", 2);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.save(out);

		final FkModel copy = model.getMetaModel().newModel();
		copy.read(new ByteArrayInputStream(out.toByteArray()));

		final ContextList copiedChildren = (ContextList) copy.getEntity(copy.getReference("children", copy.getRootContext()));
		// Contexts of two separate models compare equal, so context equality does not rest on
		// object identity.
		assertEquals(children.getContexts(), copiedChildren.getContexts());
		assertEquals(7L, copy.getEntity(copy.getReference("childAge", copiedChildren.get(0))).getValue());
		assertEquals("Ann", copy.getEntity(copy.getReference("firstName", copy.getRootContext())).getValue());
		assertEquals(2, ((FkModelImpl) copy).getWizardStep("main"));
		// The read model reports changes.
		assertTrue(((FkModelImpl) copy).getChangeTracker().hasChanges());
	}

	@Test
	void textsComeFromTheBundlesWithModelValues() throws Exception {
		entity("firstName").propagateValue("Ann");
		entity("age").propagateValue(42);
		final FkMessageSource texts = model.getMessageSource();

		assertEquals("Age", texts.renderLabel(Locale.ENGLISH, entity("age")));
		assertEquals("Ann is 42 years old", texts.getContextText(Locale.ENGLISH, "summary", model, model.getRootContext()));
		final ContextList children = (ContextList) entity("children");
		children.addRow(0);
		// The summary rendered in a row context still uses the values from the root context,
		// giving the same text.
		assertEquals("Ann is 42 years old", texts.getContextText(Locale.ENGLISH, "summary", model, children.get(0)));
		assertThrows(MissingResourceException.class, () -> texts.getText(Locale.ENGLISH, "no.such.text"));
		// -1 breaks the minimum rule. The alert descriptor turns the refusal into an English
		// message that names the limit of 0.
		final ValidationException refused = assertThrows(ValidationException.class, () -> entity("age").propagateValue(-1));
		assertEquals("The value must be at least 0.", model.createAlertDescriptor(refused, Locale.ENGLISH)
				.getValidationMessage().getMessages().get(0).getText());
	}

	@Test
	void messageCounterCountsTheFailedValidations() throws Exception {
		// A fresh model is expected to count two errors. They are expected to vanish once first
		// name and email hold valid values.
		final List<DialogMessage> messages = model.getMessageCounter().getMessages(null).getList();

		assertEquals(2, model.getMessageCounter().countMessages(DialogType.ERROR, messages));
		entity("firstName").propagateValue("Ann");
		entity("email").propagateValue("ann@example.org");
		assertTrue(model.getMessageCounter().getMessages(null).getList().isEmpty());
	}
}
