/*
 * Turns a model into a plain text PDF. generate collects lines: a header, a timestamp, then label
 * and value lines for the global context and for each row of each repeating group. write lays
 * these lines out from top to bottom and starts a new page whenever the bottom margin is reached.
 * Labels come from the model's message source, and values are formatted for the generator's
 * locale.
 */
package com.calbetra.fk.api.pdf;

import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.fk.impl.model.FkModelImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Generates a PDF listing the labels and values of a model, the global context first, then each row of
 * the repeating groups.
 */
public final class PdfGenerator {

	private static final float MARGIN = 50;
	private static final float LEADING = 16;

	private final Locale locale;
	private final int timeZoneOffset;

	public PdfGenerator(Locale locale, int timeZoneOffset) {
		this.locale = locale;
		this.timeZoneOffset = timeZoneOffset;
	}

	/**
	 * @param forApplication true for the copy handed in with the application, which says so in its header
	 * @param withEmptyValues true to list the entities without a value too
	 * @param modelIds the entities to list, or none for all
	 */
	public void generate(FkModel model, OutputStream out, PdfTarget target, boolean forApplication,
			boolean withEmptyValues, String[] modelIds) throws IOException {
		final FkMetaModel definition = model.getMetaModel();
		final List<String> lines = new ArrayList<>();
		lines.add(text(model, definition.getName()) + (forApplication ? " - " + text(model, "pdf.application") : ""));
		// timeZoneOffset is in seconds, so 3600 gives +01:00; beyond ±18 hours, ZoneOffset throws.
		lines.add(OffsetDateTime.now(ZoneOffset.ofTotalSeconds(timeZoneOffset))
				.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale)));
		addLines(lines, model, ModelContexts.GLOBAL, withEmptyValues, modelIds);
		for (String group : definition.getList("groups")) {
			final List<ModelContext> rows = rowsOf(model, group);
			for (int i = 0; i < rows.size(); i++) {
				lines.add("");
				// Rows are numbered from 1, so the third row of group g is headed by the text of g
				// followed by 3.
				lines.add(String.format("%s %d", text(model, group), i + 1));
				addLines(lines, model, rows.get(i), withEmptyValues, modelIds);
			}
		}
		write(lines, out);
	}

	@SuppressWarnings("unchecked")
	private static List<ModelContext> rowsOf(FkModel model, String group) {
		try {
			return (List<ModelContext>) model.getEntity(model.getReference(group, ModelContexts.GLOBAL)).getValue();
		} catch (ModelContextException e) {
			// A missing context gives the group no rows instead of failing the whole document.
			return List.of();
		}
	}

	private void addLines(List<String> lines, FkModel model, ModelContext context, boolean withEmptyValues, String[] modelIds) {
		// The group is the row identifier up to its first '[', so "children[2]" gives "children";
		// the global context gets null, which matches the entities that getGroup places in no
		// group.
		final String group = ModelContexts.GLOBAL.equals(context) ? null : context.getIdentifier().replaceFirst("\\[.*", "");
		for (String modelId : model.getMetaModel().getList("entities")) {
			if (Objects.equals(group, model.getMetaModel().getGroup(modelId))
					&& (modelIds.length == 0 || List.of(modelIds).contains(modelId))) {
				try {
					final Object value = model.getEntity(model.getReference(modelId, context)).getValue();
					// Entities without a value are skipped unless withEmptyValues is set, in which
					// case they print with an empty value.
					if (value != null || withEmptyValues) {
						lines.add(String.format("%s: %s", text(model, modelId), format(value)));
					}
				} catch (ModelContextException e) {
					// the row is gone
				}
			}
		}
	}

	private String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			return NumberFormat.getNumberInstance(locale).format(value);
		}
		if (value instanceof Calendar) {
			// Calendars print as a date only, without the time.
			return FkModelImpl.toLocalDate((Calendar) value).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale));
		}
		return value.toString();
	}

	private String text(FkModel model, String key) {
		try {
			return model.getMessageSource().getText(locale, key);
		} catch (MissingResourceException e) {
			// A missing text falls back to its key.
			return key;
		}
	}

	private static void write(List<String> lines, OutputStream out) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDPageContentStream content = null;
			float y = 0;
			for (String line : lines) {
				// A page starts before the first line and whenever y falls below the bottom
				// margin. On the default Letter page of height 792, y starts at 742 and drops by
				// 16 per line, so 44 lines fit on each page.
				if (content == null || y < MARGIN) {
					if (content != null) {
						content.endText();
						content.close();
					}
					final PDPage page = new PDPage();
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 11);
					y = page.getMediaBox().getHeight() - MARGIN;
					content.newLineAtOffset(MARGIN, y);
				}
				// the standard font encodes Latin-1 only
				content.showText(line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
				content.newLineAtOffset(0, -LEADING);
				y -= LEADING;
			}
			// content is never null here, because generate always passes at least the header and
			// timestamp lines.
			content.endText();
			content.close();
			document.save(out);
		}
	}
}
