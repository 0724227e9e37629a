package com.calbetra.component.pdfviewer;

import com.vaadin.flow.templatemodel.TemplateModel;

/**
 * Data model for the PDF viewer.
 */
public interface IFPdfViewerModel extends TemplateModel{

    /**
     * Sets the path to the PDF file to be shown in the viewer.
     * 
     * @param dataSrc
     */
    void setDataSrc(String dataSrc);
    
    /**
     * The path to the PDF file to be shown in the viewer.
     * 
     * @return The path to the PDF file to be shown in the viewer.
     */
    String getDataSrc();
    
    /**
     * Sets the application server's context path.
     * 
     * @param contextPath
     */
    void setContextPath(String contextPath);
    
    /**
     * The application server's context path.
     * 
     * @return The application server's context path.
     */
    String getContextPath();
    
    /**
     * Sets the PDF named action, i.e. PDF action that refers to a PDF destination. 
     * An example of such is 
     * <pre>{@code zoom=auto&page=9&view=FitH,372&pagemode=none&pagemodenone=0}</pre>.
     * 
     * @param namedDest
     */
    void setNamedDest(final String namedDest);
    
    /**
     * The PDF named destination.
     * 
     * @return The PDF named destination.
     */
    String getNamedDest();

    /**
     * Tooltip given to the close button.
     * 
     * @param closeTitle
     */
    void setCloseTitle(String closeTitle);
    
    /**
     * Returns the tooltip given to the close button.
     * 
     * @return The tooltip given to the close button.
     */
    String getCloseTitle();
    
    /**
     * Aria-label for the close button.
     * 
     * @param closeAriaLabel
     */
    void setCloseAriaLabel(final String closeAriaLabel);
    
    /**
     * Returns the aria-label for the close button.
     * 
     * @return The aria-label for the close button.
     */
    String getCloseAriaLabel();
    
    /**
     * Sets the pdf viewer's title.
     * 
     * @param title
     */
    void setTitle(final String title);
    
    /**
     * Returns the pdf viewer's title.
     * 
     * @return The pdf viewer's title.
     */
    String getTitle();
}
