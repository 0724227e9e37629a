/*
 * Unless an implementation overrides createSession, each call returns a new ContentSigner.
 */
package com.calbetra.services;

import com.calbetra.services.signature.ContentSigner;

public interface ServiceFactory
{
	default ContentSigner createSession() {
		return new ContentSigner();
	}

}
