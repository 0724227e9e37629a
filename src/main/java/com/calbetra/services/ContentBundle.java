/*
 * Serializable holder for a list of artifact contents, stored exactly as passed in and returned by
 * a final getter that subclasses cannot override.
 */
package com.calbetra.services;

import com.calbetra.services.data.ArtifactContent;

import java.io.Serializable;
import java.util.List;

public class ContentBundle implements Serializable
{
	private static final long serialVersionUID = 7972549002403613501L;

	private List<ArtifactContent> contents;
	
	public ContentBundle(List<ArtifactContent> content)
	{
		super();
		this.contents = content;
	}

	public final List<ArtifactContent> getContents() {
		return contents;
	}

}
