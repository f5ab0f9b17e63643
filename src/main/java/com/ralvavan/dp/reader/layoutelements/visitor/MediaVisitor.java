/*
 * Subclasses supply only the media visit; visiting a sub-layout element does nothing at all.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

/**
 * Visits the media elements only.
 */
public abstract class MediaVisitor implements LayoutElementVisitor {

	@Override
	public void visit(LESubLayout element) {
	}
}
