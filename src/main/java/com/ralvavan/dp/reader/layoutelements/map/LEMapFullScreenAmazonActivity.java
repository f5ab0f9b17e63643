package com.ralvavan.dp.reader.layoutelements.map;

/**
 * The map of an element alone on the screen over Amazon Maps, which the element only shows full
 * screen; as LEMapFullScreenActivity, but Amazon Maps does not tell where the map looks, so the
 * map opens at the element's start position and the element's map stays where it was.
 */
public class LEMapFullScreenAmazonActivity extends LEMapFullScreenActivity
{
}
