package com.calbetra.component.imgviewer;

import com.vaadin.flow.templatemodel.TemplateModel;

/**
 * Properties synchronized with the client template. Vaadin derives the property names dataSrc,
 * imgAltText, closeElemAriaLabel and closeTitle from these getter and setter names, so renaming a
 * method renames the property.
 */
public interface IFImageViewerModel extends TemplateModel {
  
  /**
   * @param dataSrc the dataSrc to set
   */
  public void setDataSrc(String dataSrc);
  
  /**
   * @return the dataSrc
   */
  public String getDataSrc();

  /**
   * @param imgAltText the imgAltText to set
   */
  public void setImgAltText(String imgAltText);

  /**
   * @return the imgAltText
   */
  public String getImgAltText();
  
  /**
   * @param closeElemAriaLabel the closeElemAriaLabel to set
   */
  public void setCloseElemAriaLabel(String closeElemAriaLabel);
  
  /**
   * @return the closeElemAriaLabel
   */
  public String getCloseElemAriaLabel();
  
  /**
   * @param closeTitle the closeTitle to set
   */
  public void setCloseTitle(String closeTitle);
  
  /**
   * @return the closeTitle
   */
  public String getCloseTitle();

}
