/*
 * Contract for keyed components whose displayed text is set from outside.
 */
package com.calbetra.component;

public interface IFHasKey extends IFCustomComponent, IFHasValueContext {

    public String getKey();

    public void setText(String text);
}
