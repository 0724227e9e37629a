package com.calbetra.component.html;

import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.AbstractStreamResource;

/**
 * A component that renders a link for downloading something from the server.
 * The download attribute is always set, so the browser saves the linked
 * resource instead of navigating to it.
 */
public final class IFDownloadAnchor extends Anchor implements ClickNotifier<IFDownloadAnchor> {

	private static final long serialVersionUID = -3926102288088131352L;

	/**
	 * Creates an empty a-element.
	 */
	public IFDownloadAnchor() {
		super();
		// The attribute is set in every constructor, so the browser always saves the linked
		// resource instead of navigating to it.
		setDownload(true);
	}

	/**
	 * Creates an a-element with both href attribute and text.
	 *
	 * @param href
	 *            href attribute
	 * @param text
	 *            text (label) of the link
	 */
	public IFDownloadAnchor(String href, String text) {
		super(href, text);
		setDownload(true);
	}

	/**
	 * Creates an a-element whose URL is resolved from the given
	 * AbstractStreamResource. The resource is registered as a download resource
	 * making it available for download via the URL. The text can also be
	 * set later by calling {@link #setText(String)}. Calling
	 * {@link #setHref(AbstractStreamResource resource)} will also work.
	 *
	 * <p>
	 * <b>IMPORTANT NOTE!</b> This method will set <code>0</code> to cacheTime
	 * in the given StreamResource, so that clicking on the anchor element
	 * does not download stale cached content (e.g. a previously generated file).
	 * </p>
	 *
	 * @param streamResource
	 *            Download URL will be resolved for this StreamResource
	 * @param text
	 *            label (text) of this anchor
	 */
	public IFDownloadAnchor(AbstractStreamResource streamResource, String text) {
		super(streamResource, text);
		setDownload(true);
		// Runs after the superclass has registered the resource, so each click fetches fresh
		// content instead of a cached copy.
		streamResource.setCacheTime(0L);
	}

	@Override
	public void setHref(AbstractStreamResource href) {
		super.setHref(href);
		// Resources set after construction get the same zero cache time as those passed to the
		// constructor.
		href.setCacheTime(0L);
	}

	private final void setDownload(boolean applied) {
		getElement().setAttribute("download", applied);
	}

	/**
	 * Clicks the anchor from the server side, which starts the download.
	 */
	public final void click() {
		// The click runs in the browser once this call reaches the client, not at once on the
		// server.
		getElement().callJsFunction("click");
	}
}
