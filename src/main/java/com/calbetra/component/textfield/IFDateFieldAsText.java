package com.calbetra.component.textfield;

import com.calbetra.fk.core.model.DateFilterSpec;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.impl.context.ModelContexts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;

/**
 * Represents a date field that presents date values in a text format based on the component's locale.
 */
public final class IFDateFieldAsText extends IFAbstractTextFieldAsText {
    private static final long serialVersionUID = 5774467171938430620L;
    /**
     * formats to display date: SHORT(dd.mm.yy), MEDIUM(dd.mm.yyyy), LONG(dd. Monat
     * yyyy), FULL(Wochentag, dd. Monat yyyy); indices according to indices of
     * SHORT, MEDIUM, LONG, FULL from DateFormat
     * <p>
     * In addition listed the MEDIUM_WITHOUT_YEAR pattern which is just MEDIUM
     * without year (dd.mm.)
     */
    private DateFormat[] dateFormatsForInput;
    private DateFormat[] dateFormatsForOutput;
    private boolean displayDefaultYear;
    private int datePattern;
    /**
     * Same slot layout as IFDateField: index 4, after FULL, LONG, MEDIUM and SHORT, holds the
     * year-less output format.
     */
    private final int MEDIUM_WITHOUT_YEAR = 4;
    private boolean lenient;
    private int defaultYear;
    private int yearToTakeover;

    /**
     * @return the displayDefaultYear
     */
    public final boolean isDisplayDefaultYear() {
        return displayDefaultYear;
    }

    /**
     * @param displayDefaultYear the displayDefaultYear to set
     */
    public final void setDisplayDefaultYear(final boolean displayDefaultYear) {
        // when not displaying default year, we set a date pattern
        if (!displayDefaultYear) {
            // setDatePattern runs before the flag changes, because it ignores every call once the
            // year is hidden. The year-less format is then built from MEDIUM.
            setDatePattern(SimpleDateFormat.MEDIUM);
        }
        this.displayDefaultYear = displayDefaultYear;
    }

    /**
     * @return the datePattern
     */
    public final int getDatePattern() {
        return datePattern;
    }

    /**
     * @param datePattern the datePattern to set
     */
    public final void setDatePattern(final int datePattern) {
        // Accepts only 0 to 4, and only while the year is displayed. Other values are ignored
        // silently.
        if (isDisplayDefaultYear() && datePattern >= SimpleDateFormat.FULL && datePattern < getDateFormatsForOutput().length) {
            this.datePattern = datePattern;
        }
    }

    /**
     * @return the lenient
     */
    public final boolean isLenient() {
        return lenient;
    }

    /**
     * @param lenient the lenient to set
     */
    public final void setLenient(final boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * @return the defaultYear
     */
    public final int getDefaultYear() {
        return defaultYear;
    }

    /**
     * @return the YearToTakeover
     */
    public final int getYearToTakeover() {
        return yearToTakeover;
    }

    /**
     * Creates a new {@link IFDateFieldAsText} instance using the provided parameters.
     *
     * @param modelId Id to get_put value from/to model.
     */
    public IFDateFieldAsText(final String modelId) {
        this(modelId, ModelContexts.GLOBAL.getIdentifier());
    }

    /**
     * Creates a new {@link IFDateFieldAsText} instance using the provided parameters.
     *
     * @param modelId Id to get_put value from/to model.
     * @param valueContext Value selector context to get_put this field's value.
     */
    public IFDateFieldAsText(final String modelId, final String valueContext) {
        super(modelId, valueContext);
        // Format arrays and defaults are set up only after the super constructor returns.
        init();
    }

    @Override
    public void setComponentValue(final Object componentValue) {
        // A null value shows empty text. Any other value must be a Calendar, or the cast fails.
        // Only the text is set here; nothing is written to the model.
        String value = null;
        if (componentValue == null) {
            value = "";
        } else {
            value = convertAndFormatToText((Calendar) componentValue);
        }
        setText(value);
    }

    @Override
    public Object getComponentValue() {
        // Returns the displayed String, not the Calendar passed to setComponentValue.
        return getText();
    }

    @Override
    public void update(final ModelChange modelChange) {
        try {
            super.update(modelChange);
            // default year configuration:
            final FilterSpec spec = ((ModelEntity) modelChange).getFilterSpec();
            // The cast above is unchecked, so a change that is not a ModelEntity lands in the
            // catch below. Years are only overwritten by non-null spec values. Other spec types
            // are logged, and the value is still shown.
            if (spec instanceof DateFilterSpec) {
                final DateFilterSpec filterSpec = (DateFilterSpec) spec;
                final Integer defaultYear = filterSpec.getDefaultYear();
                if (defaultYear != null) {
                    setDefaultYear(defaultYear);
                }
                final Integer yearToTakeover = filterSpec.getYearToTakeover();
                if (yearToTakeover != null) {
                    setYearToTakeover(yearToTakeover);
                }
            } else {
                getLogger().log(Level.SEVERE, String.format(
                        "%s#update: error trying to configure current "
                                + "component:%s from a model entity which is not of type EntityTypeDate: %s",
                                getClass().getSimpleName(), this, spec));
            }
            // Runs last, so the text reflects the model value after configuration.
            setComponentValue(getModelEntity().getValue());

        } catch (final Exception e) {
            // Any exception is logged and swallowed, which can leave the text unchanged.
            getLogger().log(Level.SEVERE, String.format(
                    "%s#update: error updating component having modelId:%s", getClass().getSimpleName(), getModelId()), e);
        }
    }

    private final void setDefaultYear(final int defaultYear) {
        this.defaultYear = defaultYear;
    }

    private final void setYearToTakeover(final int yearToTakeover) {
        this.yearToTakeover = yearToTakeover;
    }

    /**
     * Formats are created lazily and cached per slot, separately for input and output. A cached
     * slot is never rebuilt, so a later locale change does not reach it.
     */
    private final DateFormat getDateFormatInstance(final boolean input) {
        final DateFormat[] formats = input ? getDateFormatsForInput() : getDateFormatsForOutput();
        // when the default year is not displayed the format is cached under MEDIUM_WITHOUT_YEAR
        final int pattern = isDisplayDefaultYear() ? getDatePattern() : MEDIUM_WITHOUT_YEAR;
        if (formats[pattern] == null) {
            formats[pattern] = DateFormat.getDateInstance(getDatePattern(), getLocale());
            // Only the output format drops the year, e.g. "dd.MM.yyyy" becomes "dd.MM".
            if (!isDisplayDefaultYear() && !input) {
                final SimpleDateFormat format = (SimpleDateFormat) formats[pattern];
                final String medium = format.toPattern();
                // strip the year part and its surrounding separators from the pattern
                format.applyPattern(medium.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
            }
        }
        // Leniency is reapplied on every call, so setLenient also affects cached formats.
        formats[pattern].setLenient(isLenient());
        return formats[pattern];
    }

    private final DateFormat getDateFormatInstanceForOutput() {
        return getDateFormatInstance(false);
    }

    /**
     * Converts the passed Calendar to a string representation taking
     * into account the locale and the date-pattern. We, thus, simulate
     * the same functionality provided by DateField in the com.vaadin
     * package.-
     * 
     * @param cal
     * @return
     */
    private final String convertAndFormatToText(final Calendar cal) {
        // Use cached object to avoid repeated and costly SimpleDateFormat-objects
        // creation.-
        final DateFormat dateFormat = getDateFormatInstanceForOutput();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Initiate date format.
     * <p>
     * Setup defaults for default year, date pattern, lenient mode. Init empty
     * dateFormats for input and output with length of 5 - 4 S, M, L, F and
     * MEDIUM_WITHOUT_YEAR.-
     * 
     */
    private void init() {
        // Five slots: FULL, LONG, MEDIUM, SHORT and MEDIUM_WITHOUT_YEAR.
        dateFormatsForInput = new DateFormat[5];
        dateFormatsForOutput = new DateFormat[5];
        // display default year
        displayDefaultYear = true;
        // medium format
        datePattern = DateFormat.MEDIUM;
        // strict parsing
        lenient = false;
        // no default year
        defaultYear = -1;
        // default year to take over
        yearToTakeover = 36;
    }

    private final DateFormat[] getDateFormatsForInput() {
        return dateFormatsForInput;
    }

    private final DateFormat[] getDateFormatsForOutput() {
        return dateFormatsForOutput;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("IFDateFieldAsText [modelId=");
        builder.append(getModelId());
        builder.append(", initialValueContext=");
        builder.append(getInitialValueContext());
        builder.append(", valueContext=");
        builder.append(getValueContext());
        builder.append("]");
        return builder.toString();
    }
}
