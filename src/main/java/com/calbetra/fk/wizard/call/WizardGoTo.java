package com.calbetra.fk.wizard.call;

/**
 * Command to execute a go-to on a certain wizard.
 *
 */
public final class WizardGoTo extends AbstractWizardCommand {

	/** Serial UID */
	private static final long serialVersionUID = -8890693963046681911L;

	/** Field identifier. */
	public static final String PARAMETER_FIELD_ID = "fieldId";
	/** Field context. */
	public static final String PARAMETER_FIELD_CONTEXT = "fieldContext";

	/** Target field identifier. */
	private String fieldId;

	/** Field context. */
	private String fieldContext;

	/**
	 * Constructor - default - with user interaction on.
	 */
	public WizardGoTo() {
		// No field id or context; WizardStateEvent then uses the plain state name.
		this(true);
	}

	/**
	 * Construct the object with user interaction.
	 * 
	 * @param userInteraction
	 *            user interaction directive
	 */
	public WizardGoTo(final boolean userInteraction) {
		// Both field values are null, so getFieldIdOptional is empty.
		this(null, null, userInteraction);
	}

	/**
	 * Construct the object with user interaction and field information.
	 * 
	 * @param fieldId
	 *            field identifier
	 * @param fieldContext
	 *            field context
	 * @param userInteraction
	 *            user interaction directive
	 */
	public WizardGoTo(final String fieldId, final String fieldContext, final boolean userInteraction) {
		// The field values come from CallToGoTo unchanged and have no setters.
		super(userInteraction);

		this.fieldId = fieldId;
		this.fieldContext = fieldContext;
	}

	/**
	 * Read by WizardStateEvent to build the qualified state name; null or empty means no field
	 * part.
	 */
	public final String getFieldId() {
		return this.fieldId;
	}

	public final String getFieldContext() {
		return this.fieldContext;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// build
		final StringBuilder builder = new StringBuilder();
		builder.append("WizardGoTo [");
		builder.append("canProceed=");
		builder.append(this.isCanProceed());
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
