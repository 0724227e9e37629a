package com.calbetra.component.data.renderer;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.dom.ElementFactory;

/**
 * Renderer for model that display text with eventual HTML tags intended to be interpreted.<br><br>This is only
 * a specialization of the TextRenderer. However, as the HTML content would normally require more data-fetch rounds
 * to adjust the cell height according to it, it is supposed that the data size is bounded here within a small range to
 * consider all possible data sizes displayed. In order to limit the unnecessary roundtrips, we add an "innerHTML" property
 * to the element, instead of rendering it directly as HTML text.<br><br>
 *
 * @param <ITEM> the bean type to use
 */
public class HtmlTextRenderer<ITEM> extends TextRenderer<ITEM>
{
  private static final long serialVersionUID = 8636727283623458659L;

  /**
   * Simple constructor this class by initializing the super-class
   */
  public HtmlTextRenderer()
  {
    super();
  }

  /**
   * @param labelGenerator {@link ItemLabelGenerator} to use for transforming the modele entity into a text properly
   * rendered
   */
  public HtmlTextRenderer(ItemLabelGenerator<ITEM> labelGenerator)
  {
    super(labelGenerator);
  }

  @Override
  protected Element createElement(String text)
  {
    // The text is set as the span's innerHTML property rather than added as a child text node. The
    // browser therefore parses any tags in it, and the cell stays a single span element.
    return (ElementFactory.createSpan().setProperty("innerHTML", text));
  }
}
