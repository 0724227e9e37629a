package com.calbetra.fk.api.alert.content;

/**
 * How an element of an alert message is shown.
 */
public enum DescriptorElementType {
	PARAGRAPH, LIST_ITEM;
}
