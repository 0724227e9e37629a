package com.calbetra.fk.wizard.call;

/**
 * Call to go to a certain identifier.
 *
 */
public final class CallToGoTo extends AbstractCallTo {

	/** Serial UID */
	private static final long serialVersionUID = -5772544802276406405L;

	/** Target identifier. */
	private final String identifier;

	/** Target field identifier. */
	private String fieldId;

	/** Field context. */
	private String fieldContext;

	/**
	 * Construct the object with target identifier.
	 *
	 * @param identifier
	 *            target identifier
	 */
	public CallToGoTo(final String identifier) {
		// One-argument form: interactive, with no field id or context.
		this(identifier, true);
	}

	/**
	 * Construct the object with target identifier and user interaction.
	 *
	 * @param identifier
	 *            target identifier
	 * @param userInteraction
	 *            user interaction directive
	 */
	public CallToGoTo(final String identifier, final boolean userInteraction) {
		this(identifier, null, null, userInteraction);
	}

	/**
	 * Construct the object with target identifier and user interaction and field
	 * identifier.
	 *
	 * @param identifier
	 *            target identifier
	 * @param fieldId
	 *            field identifier
	 * @param fieldContext
	 *            field context
	 * @param userInteraction
	 *            user interaction directive
	 */
	public CallToGoTo(final String identifier, final String fieldId, final String fieldContext,
			final boolean userInteraction) {
		super(userInteraction);

		// The identifier is passed to the wizard's findState; an unknown one ends the go-to with a
		// log entry.
		this.identifier = identifier;
		// Field id and context are not used for lookup, only copied into the resulting WizardGoTo.
		this.fieldId = fieldId;
		this.fieldContext = fieldContext;
	}

	/**
	 * Field id and context have no setters, so all values are fixed after construction.
	 */
	public final String getIdentifier() {
		return this.identifier;
	}

	public final String getFieldId() {
		return this.fieldId;
	}

	public final String getFieldContext() {
		return this.fieldContext;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// build
		final StringBuilder builder = new StringBuilder();
		builder.append("CallToGoTo [");
		builder.append("identifier=");
		builder.append(this.identifier);
		builder.append(", isUserInteraction=");
		builder.append(this.isUserInteraction());
		builder.append(", fieldId=");
		builder.append(this.fieldId);
		builder.append(", fieldContext=");
		builder.append(this.fieldContext);
		builder.append("]");

		return builder.toString();
	}
}
