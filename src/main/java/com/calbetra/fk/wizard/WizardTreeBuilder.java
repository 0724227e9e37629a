package com.calbetra.fk.wizard;

import com.calbetra.common.Scope;
import com.calbetra.core.RuleEngine;
import com.calbetra.fk.api.controller.WizardController;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.fk.api.message.MessageCounter;
import com.calbetra.fk.api.wizard.WizardData;
import com.calbetra.fk.api.wizard.tree.node.WizardElement;
import com.calbetra.fk.api.wizard.tree.node.WizardNode;
import com.calbetra.fk.events.ModelAccessException;
import com.calbetra.fk.impl.context.ContextKey;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.impl.wizard.tree.node.GroupNode;
import com.calbetra.fk.impl.wizard.tree.node.ValueNode;
import com.calbetra.fk.impl.wizard.tree.node.WizardTree;
import com.calbetra.forms.fieldlocations.LocationKind;
import com.calbetra.forms.fieldlocations.criteria.LabelCriterion;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.data.CurrentProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Builds in its constructor a tree of WizardEntry objects and message counts for the main wizard
 * of the current product. It first reads the active step and counts the model's messages by type,
 * then renders the wizard and walks each top-level node. Visible groups become entries with nested
 * children, and visible value nodes become leaves that carry validity and warning messages. Texts
 * of value nodes on the active step are gathered separately. Results are only exposed through
 * getters, and with no current product the constructor throws ModelAccessException.
 */
public final class WizardTreeBuilder
{

	/**
	 * Null when the wizard reports no active step; then no entry is marked current and no message
	 * text is collected.
	 */
	private String activeStepId;

	/**
	 * Set by createValueEntry whenever an entry matches the active step, so with duplicate step
	 * ids the last matching entry wins; stays null when no visible entry matches.
	 */
	private WizardEntry activeNode;

	/**
	 * For each value node of the active step, its header text, when present, is followed by its
	 * own text.
	 */
	private List<String> messages;

	private List<WizardEntry> entries;

	private WizardController controller;

	private final Locale locale;

	/**
	 * This and the four counts below are a snapshot taken during construction and are not
	 * refreshed afterwards.
	 */
	private int dialogErrorCount;

	private int dialogInfoCount;

	private int errorCount;

	private int warningCount;

	private int infoCount;


	public WizardTreeBuilder()
	{
		super();
		messages = new ArrayList<>();
		entries = new ArrayList<>();
		controller = null;
		final Optional<CurrentProduct> optionalCurrentProduct = ApplicationService.getCurrent().getCurrentProduct();
		if (optionalCurrentProduct.isPresent())
		{
			locale = ApplicationService.getCurrent().getLocale();
			final CurrentProduct product = optionalCurrentProduct.get();
			controller = product.getWizardController("wizard.main");
			// The active step is read before buildTree runs because createValueEntry and
			// collectMessages compare every step id with it.
			final WizardData data = controller.getWizard().getActiveStep(controller.getMainTransientModel());
			activeStepId = data != null ? data.getStepId() : null;
			final ActiveModel model = getController().getMainTransientModel();
			final MessageCounter counter = model.getMessageCounter();
			// Each of the five counts below is taken over this same list of selected messages.
			final List<DialogMessage> collection = counter.select(null).asList();
			dialogErrorCount = counter.count(DialogType.DIALOG_ERROR, collection);
			dialogInfoCount = counter.count(DialogType.DIALOG_INFO, collection);
			errorCount = counter.count(DialogType.ERROR, collection);
			warningCount = counter.count(DialogType.WARNING, collection);
			infoCount = counter.count(DialogType.INFO, collection);
			buildTree(model);
		}
		else
		{
			throw new ModelAccessException(String
					.format("%s#new: cannot build the wizard tree as there is no active case", getClass().getSimpleName()));
		}
	}

	public final List<WizardEntry> getEntries()
	{
		return entries;
	}

	@Nullable
	public final WizardEntry getActiveNode()
	{
		return activeNode;
	}

	public final List<String> getMessages()
	{
		return messages;
	}

	private final void buildTree(final ActiveModel model)
	{
		entries = new ArrayList<>();
		messages = new ArrayList<>();

		// The renderer's result must be a WizardTree; anything else fails here with
		// ClassCastException.
		final WizardTree root = (WizardTree) model.getRenderer().renderWizard(model, getController().getWizard());

		for (final WizardNode node : root.getNodes())
		{
			final List<WizardEntry> nodeEntries = createEntries(node, model);
			// Unlike createEntries, this walk does not check visibility, so hidden value nodes on
			// the active step still contribute their texts.
			collectMessages(node.getChildren(), activeStepId);
			if (nodeEntries != null)
			{
				entries.addAll(nodeEntries);
			}
		}

	}

	private final void collectMessages(final List<WizardElement> elements, final String activeStepId)
	{
		for (final WizardElement node : elements)
		{

			// Groups are searched recursively, and element types other than GroupNode and
			// ValueNode are skipped.
			if (node instanceof GroupNode)
			{
				collectMessages(((GroupNode) node).getChildren(), activeStepId);
			}
			else if (node instanceof ValueNode)
			{
				final ValueNode entry = (ValueNode) node;
				// Value nodes without data are skipped; for the others, a step id that differs
				// from the active one adds nothing.
				if ((entry.getData() != null) && (entry.getData().getStepId().equals(activeStepId)))
				{
					if (node.getHeader() != null)
					{
						messages.add(node.getHeader().getText(getLocale()));
					}
					messages.add(node.getText(getLocale()));

				}

			}
		}

	}

	private final List<WizardEntry> createEntries(final WizardNode node, final ActiveModel model)
	{
		final List<WizardEntry> result = new ArrayList<>();

		for (final WizardElement element : node.getChildren())
		{
			if (element.isVisible())
			{
				final WizardEntry entry = createEntry(element, model);
				if (entry != null)
				{
					result.add(entry);
				}
			}
		}
		return result;
	}

	private final WizardEntry createEntry(final WizardElement node, final ActiveModel model)
	{
		if (node instanceof GroupNode)
		{
			return createEntry((GroupNode) node, model);
		}
		else if (node instanceof ValueNode)
		{
			return createValueEntry((ValueNode) node, model);
		}
		// Any element that is neither a group nor a value node aborts the build with
		// IllegalArgumentException.
		throw new IllegalArgumentException(
				String.format("%s#createDialogEntry: unknown node type: %s", getClass().getSimpleName(), node));
	}

	private final WizardEntry createEntry(final GroupNode dialog, final ActiveModel model)
	{

		final WizardEntry result = new WizardEntry();
		result.setMessage(dialog.getText(getLocale()));
		result.setLabel(dialog.getLabel());

		final List<WizardEntry> subentries = new ArrayList<>();
		boolean valid = true;
		for (final WizardElement node : dialog.getChildren())
		{
			if (node.isVisible())
			{
				final WizardEntry subentry = createEntry(node, model);
				if (subentry != null)
				{
					subentries.add(subentry);
					// A child with null validity counts as valid, so children that are TRUE, null
					// and FALSE make the group false, while TRUE and null make it true.
					valid &= !Boolean.FALSE.equals(subentry.getValid());
				}

			}
		}
		result.setChildren(subentries);
		// With no visible children the group's validity stays null, that is unknown, rather than
		// true.
		if (!subentries.isEmpty())
		{
			result.setValid(Boolean.valueOf(valid));
		}

		return result;
	}

	private final WizardEntry createValueEntry(final ValueNode entry, final ActiveModel model)
	{

		final WizardEntry result = new WizardEntry();

		// The node's data must be non-null here, because its label and step id are read from it
		// without a check.
		final WizardData data = entry.getData();
		final String label = data.getLabel();

		result.setStepId(data.getStepId());
		if ((activeStepId != null) && (activeStepId.equals(result.getStepId())))
		{
			result.setCurrent(true);
			activeNode = result;
		}

		result.setLabel(label);
		result.setMessage(entry.getText(getLocale()));
		result.setValid(Boolean.valueOf(data.isValid()));
		// The model must be an FkModelImpl, or this cast throws ClassCastException, and only
		// warning messages are attached.
		result.setMessages(findMessages(label, DialogType.WARNING, (FkModelImpl) model));

		return result;
	}

	/**
	 * Renders the message in the locale captured when the builder was constructed.
	 */
	public String formatMessage(final DialogMessage message, final ActiveModel model) throws MissingResourceException
	{
		return model.getRenderer().renderMessage(getLocale(), model, message);
	}

	private final List<DialogMessage> findMessages(final String label, final DialogType dialogType,
			final FkModelImpl ruleModel)
	{

		// Rule locations matching the entry's label in the global scope are looked up through the
		// rule engine of the model's product, turned into context keys, and used to select the
		// messages of the requested type.
		final Collection locations = RuleEngine.getInstance(ruleModel.getProductKey()).findLocations(ruleModel.getRuleBase(),
				ruleModel.getFormDefinition(), Scope.GLOBAL, new LabelCriterion(label), false, LocationKind.RULES);

		return ruleModel.getMessageCounter().selectByType(ContextKey.fromLocations(locations), dialogType).asList();
	}

	private final Locale getLocale()
	{
		return locale;
	}

	private final WizardController getController()
	{
		return controller;
	}

	/**
	 * Translates through the rule engine of the model's product; the builder's locale is not
	 * passed on.
	 */
	public String translateKey(final ActiveModel model, final String key) throws MissingResourceException
	{
		return RuleEngine.getInstance(model.getProductKey()).translate(key);
	}

	/**
	 * @return the dialogErrorCount
	 */
	public final int getDialogErrorCount()
	{
		return dialogErrorCount;
	}

	/**
	 * @return the dialogInfoCount
	 */
	public final int getDialogInfoCount()
	{
		return dialogInfoCount;
	}

	/**
	 * @return the errorCount
	 */
	public final int getErrorCount()
	{
		return errorCount;
	}

	/**
	 * @return the warningCount
	 */
	public final int getWarningCount()
	{
		return warningCount;
	}

	/**
	 * @return the infoCount
	 */
	public final int getInfoCount()
	{
		return infoCount;
	}

	/**
	 * @return the sum of all message counts
	 */
	public final int getTotalCount()
	{
		// For example, counts of 2, 0, 3, 1 and 4 give a total of 10.
		return getDialogErrorCount() + getDialogInfoCount() + getErrorCount() + getWarningCount() + getInfoCount();
	}
}
