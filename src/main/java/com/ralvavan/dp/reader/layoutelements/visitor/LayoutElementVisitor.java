package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

/**
 * Visits the layout elements of a page by kind.
 */
public interface LayoutElementVisitor {

	/**
	 * The overload is picked by the element's accept, not by the caller.
	 */
	void visit(LayoutElementMedia<?> element);

	void visit(LESubLayout element);
}
