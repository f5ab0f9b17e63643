package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;

import java.util.List;

/**
 * An annotation of a PDF page as it is drawn over the page: the marked text's points, and the
 * decorators that wrap it (its drawing, its type).
 */
public interface Annotation extends IAnnotation {

	/** True when the annotation or one of its decorators is of that class. */
	boolean has(Class cl);

	/**
	 * Draws the annotation onto the canvas it is given.
	 */
	void draw(Canvas canvas);

	/** The decorators from the innermost to this one. */
	List<AnnotationDecorator> getDecorationList();

	/** The annotation that the decorators wrap. */
	Annotation getOriginal();

	<A extends AnnotationDecorator> A getDecorator(Class<A> classType);

	<A extends Annotation> A get(Class<A> classType);

	/** @return the annotation without the decorator of that class */
	Annotation remove(Class<? extends AnnotationDecorator> toDelete);

	/**
	 * Whether the annotation's work may run on the UI thread; isUIThreadComputingAllowed reads it
	 * back.
	 */
	void allowUIThreadComputing(boolean allowUIThreadComputing);

	boolean isUIThreadComputingAllowed();

	boolean isValid();

	PointF[] getPositions();

	PointF[] getSelectionPoints();

	void setSelectionPoints(PointF[] points);

	void setType(AnnotationTypeEnum type);

	void setColor(int color);

	void setText(String text);
}
