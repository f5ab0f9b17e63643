package com.ralvavan.dp.reader.model.gui;

/**
 * The view of a document's spreads that a menu bar item may open. Nothing reads its content yet.
 */
public class SpreadScreenViewDescription {
}
