package com.calbetra.component.textfield;

import com.calbetra.fk.core.model.DateFilterSpec;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Text field bound to a Calendar model value. It parses typed text, including short digit-only and
 * default-year forms, into a Calendar, and it shows that value with a cached locale date format.
 */
public final class IFDateField extends IFAbstractTextField {
    private static final long serialVersionUID = 6661417966331141575L;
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
     * Slot after DateFormat.FULL (0), LONG (1), MEDIUM (2) and SHORT (3). It holds the format used
     * while the year is hidden, which is why both format arrays have five slots.
     */
    private final int MEDIUM_WITHOUT_YEAR = 4;
    private boolean lenient;
    private int defaultYear;
    private int yearToTakeover;
    private boolean withDefaultPlaceholder;

    // TODO: notify in case of default year : our underlying entityType is
    // defaulted to a "current date field" for example.-

    /**
     * Equivalent of IFDateField(modelId, true, true).-
     * 
     * @param modelId
     */
    public IFDateField(final String modelId) {
        this(modelId, true, true);
    }

    /**
     * Equivalent of IFDateField(modelId, withDefaultLabel, true).-
     * 
     * @param modelId
     * @param withDefaultLabel
     */
    public IFDateField(final String modelId, final boolean withDefaultLabel) {
        this(modelId, withDefaultLabel, true);
    }

    /**
     * @param modelId              Id to get_put value from/to model.-
     * @param withDefaultLabel     <code>true</code> if the model entity title is used
     *                             for the default label, <code>false</code> otherwise.-
     * @param withDefaultPlaceholder <code>true</code> will supply the date field with a default placeholder with information
     *                             about user's date format input.
     */
    public IFDateField(final String modelId, final boolean withDefaultLabel, final boolean withDefaultPlaceholder) {
        super(modelId, withDefaultLabel);
        this.withDefaultPlaceholder = withDefaultPlaceholder;
        init();
    }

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
            // setDatePattern runs while the old flag still holds, because it ignores every call
            // once the year is hidden. The year-less format is then built from MEDIUM.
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
        // Accepts only 0 to 4, and only while the year is displayed. Any other value is ignored
        // silently and the current pattern is kept.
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
     * @return the withDefaultPlaceholder
     */
    public final boolean isWithDefaultPlaceholder() {
        return withDefaultPlaceholder;
    }

    /**
     * @param withDefaultPlaceholder the withDefaultPlaceholder to set
     */
    public final void setWithDefaultPlaceholder(final boolean withDefaultPlaceholder) {
        this.withDefaultPlaceholder = withDefaultPlaceholder;
    }

    @Override
    public Object getComponentValue() {
        return this.getValue();
    }

    @Override
    public void setComponentValue(final Object componentValue) {
        // A null value shows the empty text. Any other value must be a Calendar, or the cast
        // fails. Display text, persisted text and model value are set together so they stay in
        // step.
        String value = null;
        if (componentValue == null) {
            value = getEmptyValue();
        } else {
            value = convertAndFormatToText((Calendar) componentValue);
        }
        this.setValue(value);
        this.setPersistedValue(value);
        this.setValueForModel(componentValue);
    }

    @Override
    protected void parseFieldText() {
        // Typed text is ignored while the field is disabled or read-only.
        if (isEnabled() && !isReadOnly()) {
            final String date = getValue();
            if (date != null && !date.isEmpty()) {
                String toConvert = date.trim();
                // The separator is read from the current locale on every parse, so normalisation
                // follows the locale.
                final String separator = String.valueOf(getDateSeparatorSymbol(getLocale()));
                try {
                    /*
                     * For date without separator we normalize it so it can be parsed. Something
                     * like ddmm or ddmmyyyy will be converted in dd.mm respectively dd.mm.yyyy for
                     * the locale de.
                     */
                    if (toConvert.indexOf(separator) < 0 && toConvert.length() >= 4 && toConvert.length() <= 8) {
                        // Inserts separators into input of 4 to 8 characters that has no
                        // separator. With "." as separator, "2512" becomes "25.12", "251224"
                        // becomes "25.12.24" and "25122024" becomes "25.12.2024".
                        if (toConvert.length() == 4) {
                            // ddmm
                            toConvert = toConvert.substring(0, 2).concat(separator).concat(toConvert.substring(2));
                        } else {
                            // ddmmyy or ddmmyyyy
                            toConvert = toConvert.substring(0, 2).concat(separator).concat(toConvert.substring(2, 4))
                            .concat(separator).concat(toConvert.substring(4));
                        }
                    }
                    // "00" is checked before "0", so "1.1.00" becomes "1.1.2000" in one step.
                    // Either way, an explicit zero year becomes 2000 before the default-year
                    // handling below.
                    if (toConvert.endsWith(separator + "00")) {
                        // trying to overwrite the default year with 00 or 0
                        toConvert = toConvert.substring(0, toConvert.length() - 2) + "2000";
                    }
                    if (toConvert.endsWith(separator + "0")) {
                        // trying to overwrite the default year with 00 or 0
                        toConvert = toConvert.substring(0, toConvert.length() - 1) + "2000";
                    }
                    // in case the user fills in a date with default year (dd or dd.mm)
                    if (-1 != getDefaultYear()) {
                        // Runs only when a default year is configured, since -1 means none. Text
                        // with no separator, or with only a trailing one, is a bare day, so the
                        // current month (1-based) is appended. For example, "15" or "15." becomes
                        // "15.3." in March.
                        if (toConvert.indexOf(separator) < 0 || toConvert.indexOf(separator) == toConvert.length() - 1) {
                            // dd or dd. takes the current month
                            toConvert = StringUtils.removeEnd(toConvert, separator) + separator + (Calendar.getInstance().get(Calendar.MONTH) + 1) + separator;
                        }
                        // A trailing separator means the year is missing, so the default year is
                        // appended directly.
                        if (toConvert.endsWith(separator)) {
                            // dd. or dd.mm.
                            toConvert = toConvert + getDefaultYear();
                        } else {
                            // Text of up to five characters with no trailing separator is read as
                            // day and month, e.g. "15.12", and gets a separator plus the default
                            // year. Longer text such as "15.12.24" keeps its typed year.
                            if (toConvert.length() <= 5) {
                                // dd or dd.mm
                                toConvert = toConvert + separator.concat(String.valueOf(getDefaultYear()));
                            }
                        }

                    }
                    final Calendar cal = Calendar.getInstance();
                    cal.clear();
                    // TODO: here I need to take into account input vs output date format !.-
                    cal.setTime(getDateFormatInstanceForInput().parse(toConvert));
                    // if we do not display the default year, we push the one in context
                    if (!isDisplayDefaultYear()) {
                        // With the year hidden, any typed year is replaced by the default year. If
                        // none is configured this sets -1, which toFourDigitYear returns
                        // unchanged.
                        cal.set(Calendar.YEAR, getDefaultYear());
                    }
                    // lenient mode parses also something like 1.1.
                    // we take over the centesimal and force a century and a default millennium...
                    // simple heuristics !.-
                    final int fourDigitYear = toFourDigitYear(cal.get(Calendar.YEAR), getYearToTakeover());
                    // With yearToTakeover 36, a parsed 24 becomes 2024, 36 becomes 1936 and 99
                    // becomes 1999. Years of 100 or more stay as parsed.
                    cal.set(Calendar.YEAR, fourDigitYear);

                    // Check if the new value equals to the current one:
                    if (cal.equals(getValueForModel())) {
                        setComponentValue(getValueForModel());

                        getLogger().log(Level.INFO, String.format(
                                "%s#parseFieldText: "
                                        + "parsing current value:%s returns the same value as current model value",
                                        getClass().getSimpleName(), toConvert));

                    } else {

                        // A different date is stored first, then the text is reformatted from the
                        // stored value.
                        setValueForModel(cal);
                        setComponentValue(getValueForModel());

                    }
                } catch (final Exception ex) {
                    // we have any parse error unsetting value...
                    setComponentValue(getValueForModel());
                    // Any failure, in parsing or otherwise, resets the text from the unchanged
                    // model value. The log and the five-second message show the text after
                    // normalisation, not the raw input.
                    getLogger().log(Level.SEVERE, String.format("%s#parseFieldText: exception when parsing current value:%s",
                            getClass().getSimpleName(), toConvert), ex);
                    final Notification notification = new Notification(getTranslation("ifdatefield.illegalformat.message", toConvert),
                            5000, Notification.Position.TOP_CENTER);
                    notification.setThemeName(NotificationVariant.LUMO_ERROR.getVariantName());
                    notification.open();
                }
            } else {
                // Blank text clears the model value and leaves the text as it is.
                setValueForModel(null);
            }
        }
    }

    @Override
    public void update(final ModelChange modelChange) {
        try {
            super.update(modelChange);
            // default year configuration:
            final FilterSpec spec = ((ModelEntity) modelChange).getFilterSpec();
            // The cast above is unchecked, so a change that is not a ModelEntity lands in the
            // catch below. Years are only overwritten by non-null spec values; otherwise earlier
            // values or the init defaults remain. Other spec types are logged, and the placeholder
            // and value are still applied.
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
            // set field placeholder or not with our default placeholder message
            if (isWithDefaultPlaceholder()) {
                final String placeHolder = this.getTranslation("ifdatefield.helper.text");
                // An empty translation falls back to the localized input pattern in upper case,
                // e.g. "dd.MM.yyyy" shown as "DD.MM.YYYY".
                setPlaceholder(placeHolder.isEmpty() ? ((SimpleDateFormat) getDateFormatInstanceForInput()).toLocalizedPattern().toUpperCase()
                        : placeHolder);
            }
            // Runs last, so the shown text reflects the model value after all configuration above.
            setComponentValue(getModelEntity().getValue());

        } catch (final Exception e) {
            // Any exception here is logged and swallowed, which can leave the component partly
            // configured.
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
     * Formats are created lazily and cached per slot. Input and output use separate arrays, so the
     * year-stripped output pattern never affects parsing. A cached slot is never rebuilt, so a
     * later locale change does not reach it.
     */
    private final DateFormat getDateFormatInstance(final boolean input) {
        final DateFormat[] formats = input ? getDateFormatsForInput() : getDateFormatsForOutput();
        // when the default year is not displayed the format is cached under MEDIUM_WITHOUT_YEAR
        final int pattern = isDisplayDefaultYear() ? getDatePattern() : MEDIUM_WITHOUT_YEAR;
        if (formats[pattern] == null) {
            formats[pattern] = DateFormat.getDateInstance(getDatePattern(), getLocale());
            // Only the output format drops the year, e.g. "dd.MM.yyyy" becomes "dd.MM". The input
            // format keeps its year, so typed years still parse before being replaced.
            if (!isDisplayDefaultYear() && !input) {
                final SimpleDateFormat format = (SimpleDateFormat) formats[pattern];
                final String medium = format.toPattern();
                // strip the year part and its surrounding separators from the pattern
                format.applyPattern(medium.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
            }
        }
        // Leniency is reapplied on every call, so setLenient also affects formats already cached.
        formats[pattern].setLenient(isLenient());
        return formats[pattern];
    }

    private final DateFormat getDateFormatInstanceForInput() {
        return getDateFormatInstance(true);
    }

    private final DateFormat getDateFormatInstanceForOutput() {
        return getDateFormatInstance(false);
    }

    /**
     * Converts the passed Calendar to a string representation taking into account
     * the locale and the date-pattern. We, thus, simulate the same functionality
     * provided by DateField in the com.vaadin package.-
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

    /**
     * returns the separator for date (e.g. "/" or ".") among symbols used by the
     * given date format
     *
     * @return
     */
    private final char getDateSeparatorSymbol(final Locale locale) {
        // Formats today's date in SHORT style, removes the AM/PM markers and returns the first
        // non-digit character, e.g. '.' for "25.12.24" or '/' for "12/25/24". Falls back to '.'
        // when this throws or finds no such character.
        final char defaultDelimiter = '.';
        try {
            final String[] strsToRemove = new DateFormatSymbols(locale).getAmPmStrings();
            String dateStr = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(new Date());
            for (int i = 0; i < strsToRemove.length; i++) {
                dateStr = dateStr.replace(strsToRemove[i], "");
            }
            final char[] charArr = dateStr.toCharArray();
            for (int iCount = 0; iCount < charArr.length; iCount++) {
                if (!Character.isDigit(charArr[iCount])) {
                    return charArr[iCount];
                }
            }
        } catch (final Exception e) {
            getLogger().log(Level.SEVERE,
                    String.format("%s#getDateSeparatorSymbol: failed to obtain date separator for locale:%s - fallback to default",
                            getClass().getSimpleName(), locale), e);
        }
        return defaultDelimiter;
    }

    /**
     * Simple heuristics to take over 00 to 99 notation of year as defined in 'year'
     * in a four digit notation with 100 as absolute value specified in
     * 'yearToTakeOver'. Thus < yearToTakeOver to be prefixed with 20, >=
     * yearToTakeOver to be prefixed with 19.-
     */
    private final int toFourDigitYear(final int year, final int yearToTakeOver) {
        // it makes either no sense to push away '-1' or years < 0
        int fourDigitYear = year;
        // Negative years, including -1 for no default year, are returned unchanged.
        if (fourDigitYear < 0) {
            return fourDigitYear;
        }
        // now the formatting
        final int refYear = yearToTakeOver >= 0 ? yearToTakeOver : getYearToTakeover();
        // A negative yearToTakeOver falls back to the field. Years below the reference get 2000
        // added, and what is still below 100 gets 1900. With reference 36, 5 becomes 2005, 36
        // becomes 1936 and 150 stays 150.
        if (fourDigitYear < refYear) {
            fourDigitYear += 2000;
        }
        if (fourDigitYear < 100) {
            fourDigitYear += 1900;
        }
        return fourDigitYear;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("IFDateField [modelId=");
        builder.append(getModelId());
        builder.append(", initialValueContext=");
        builder.append(getInitialValueContext());
        builder.append(", valueContext=");
        builder.append(getValueContext());
        builder.append("]");
        return builder.toString();
    }
}
