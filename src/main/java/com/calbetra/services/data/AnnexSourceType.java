package com.calbetra.services.data;

/**
 * Types of sources for annexes
 *
 */
public enum AnnexSourceType {
	/**
	 * Possible origins of an annex.
	 */
	UPLOAD,
	OBEAM;
}
