/*
 * Subclasses supply only the sub-layout visit; visiting a media element does nothing at all.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;

/**
 * Visits the sub-layout elements only.
 */
public abstract class SubLayoutVisitor implements LayoutElementVisitor {

	@Override
	public void visit(LayoutElementMedia<?> element) {
	}
}
