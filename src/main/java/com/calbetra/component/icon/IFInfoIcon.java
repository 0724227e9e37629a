/*
 * An icon with a translated title and aria-label that holds an info element as a child and opens
 * its viewer when clicked. The click listener exists only while the icon is attached: onAttach
 * adds it and onDetach removes it, so repeated attaches do not stack listeners.
 */
package com.calbetra.component.icon;

import com.calbetra.component.info.IFInfo;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.shared.Registration;

/**
 * A presenter of info labels as tooltips. It provides only a tooltip as an
 * icon. No other informative text is displayed.
 */
@SuppressWarnings("serial")
public final class IFInfoIcon extends IronIcon {

  private static final long serialVersionUID = 8951807264464107180L;

  private final IFInfo infoComponent;
  private Registration defaultClickListener;

  public IFInfoIcon(String key, String infoText) {
    this(key, infoText,
        "vaadin", "info-circle");
  }

  public IFInfoIcon(String key, String infoText, String iconCollection,
      String iconName) {
    super(iconCollection, iconName);

    // Key "help" gives the id "info-icon-help".
    this.setId("info-icon-".concat(key));
    this.getElement().setAttribute("title", getTranslation("info.button.title"));
        this.getElement().setAttribute("aria-label", getTranslation("info.button.title"));

    this.infoComponent = new IFInfo(key, infoText, false);
    this.getElement().appendChild(this.infoComponent.getElement());

    // Visibility is copied once from the info element at construction, and this class does not
    // update it later.
    this.setVisible(this.infoComponent.isVisible());
  }

  @Override
  protected void onAttach(AttachEvent e) {
    super.onAttach(e);

    // attach a click listener that opens the info viewer.
    this.defaultClickListener = this.addClickListener(
        event -> {
          this.infoComponent.openViewer();
        });
  }

  
  @Override
  protected void onDetach(DetachEvent e) {

    this.clean();

    super.onDetach(e);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IFInfoIcon [id=");
    builder.append(this.getId());
    builder.append("]");
    return builder.toString();
  }

  private final void clean() {

    if (this.defaultClickListener != null) {
      this.defaultClickListener.remove();
    }

  }

}
