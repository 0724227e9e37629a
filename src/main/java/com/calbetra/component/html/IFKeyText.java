/*
 * Shows text looked up for a fixed key in a span whose id is that key and whose element carries a
 * valueContext attribute. A DefaultModelKeyPresenter is built in the constructor, run under the
 * session lock on each attach, disposed on detach and rebuilt by reconnect, so the presenter field
 * is null only between detach and the next attach. The value context starts at the presenter's
 * default and is reset to it on detach. Null or empty text is replaced by a placeholder made from
 * the locale language and the key.
 */
package com.calbetra.component.html;

import com.calbetra.component.IFHasKey;
import com.calbetra.component.server.DefaultModelKeyPresenter;
import com.calbetra.component.server.ModelKeyPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Presenter of the model-resolved string value, given the key and locale.
 * If no text is provided, a placeholder made of the locale language and the key is shown.
 */
@SuppressWarnings("serial")
public final class IFKeyText extends Span implements IFHasKey, Loggable {

  private static final long serialVersionUID = -7391101944915919815L;

  private final String key;
  /**
   * Default context captured once from the first presenter; onDetach restores valueContext to it.
   */
  private final String initialValueContext;

  private String valueContext;
  private ModelKeyPresenter keyPresenter;
  private String valueContextOperation;

  public IFKeyText(String key) {
    this.key = key;

    this.setId(key);

    // The presenter must exist before the next line asks it for the default context.
    this.keyPresenter = new DefaultModelKeyPresenter(this);
    this.initialValueContext = this.keyPresenter.getDefaultContextAsString();
    this.setValueContext(initialValueContext);

  }

  @Override
  public final void setText(String text) {
    String defaultText;
    // initially the text is null, so we define the default text, otherwise, we provide a default in case text is empty or a null string
    if (text == null || text.isEmpty()) {
      // For example, with an English locale and key "title", the span shows "!en:title!".
      defaultText = String.format("!%s:%s!", this.getLocale().getLanguage(), this.getKey());
      super.setText(defaultText);
    } else {
      super.setText(text);
    }
  }

  @Override
  public final String getKey() {
    return key;
  }

  @Override
  public Locale getLocale() {
    return super.getLocale();
  }

  @Override
  public final String getValueContext() {
    return valueContext;
  }

  @Override
  public final void setValueContext(String valueContext) {
    this.valueContext = valueContext;
    this.setValueContextAttribute(valueContext);
  }

  public final String getInitialValueContext() {
    return initialValueContext;
  }

  @Override
  public String getValueContextOperation() {
    return this.valueContextOperation;
  }

  @Override
  public void setValueContextOperation(String valueContextOperation) {
    this.valueContextOperation = valueContextOperation;
  }

  @Override
  public ModelContext getCurrentModelContext() {

    // Stays null when there is no presenter, between detach and attach, or when the lookup throws,
    // so callers must handle null.
    ModelContext context = null;

    try {
      if (this.getPresenter() != null) {
        context = this.getPresenter().getModelContext(this.getValueContext(), this.getValueContextOperation());
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE,
          String.format("%s#getCurrentModelContext: error obtaining model context for: ", this.getId()), e);
    }

    return context;

  }

  @Override
  protected void onAttach(AttachEvent e) {
    super.onAttach(e);
    connect(e.getUI());
  }

  @Override
  protected void onDetach(DetachEvent e) {
    clean();
    // Reset after clean so that a later attach starts from the initial context, not from one set
    // while attached.
    this.setValueContext(this.initialValueContext);
    super.onDetach(e);
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IFKeyText [key=");
    builder.append(this.key);
    builder.append("]");
    return builder.toString();
  }

  private final void connect(UI ui) {
    if (this.getPresenter() == null) {
      // Taken only after clean has nulled the presenter; on the first attach, the presenter
      // created in the constructor is reused.
      this.keyPresenter = new DefaultModelKeyPresenter(this);
    }
    // Runs the presenter as a command while holding the session lock.
    ui.accessSynchronously(this.keyPresenter);
  }

  private final void clean() {
    if (this.getPresenter() != null) {
      // getUI().get() needs a present UI, so this runs before super.onDetach.
      this.getPresenter().dispose(this.getUI().get().getUIId());
      this.keyPresenter = null;
    }
  }

  @Override
  public final void reconnect() {
    // Does nothing while detached; otherwise clean and connect replace the presenter with a new
    // one.
    this.getUI().ifPresent(ui -> {
      this.clean();
      this.connect(ui);
    });
  }

  private final ModelKeyPresenter getPresenter() {
    return keyPresenter;
  }

  private final void setValueContextAttribute(String valueContext) {
    this.getElement().setAttribute("valueContext", valueContext);
  }

}
