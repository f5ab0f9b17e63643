package com.ralvavan.dp.reader.model.stats;

/**
 * The kinds of stat events: the reader's navigation and media ones, then the kiosk's. The name is
 * sent as the action of the event.
 */
public enum StatEventType {
	/**
	 * toDictionnary sends the constant's name, so renaming one changes what the services receive.
	 */
	READ, SUBLAYOUT, CONTENT_VIEW, LINK, VIDEO, PODCAST, KIOSKLAUNCHAPP, KIOSKREADISSUE, KIOSKDOWNLOADISSUE, KIOSKREMOVEISSUE,
	KIOSKBUYCOMPLETED, KIOSKBUYCANCELED, KIOSKUSERLOGIN, KIOSKUSERLOGOUT
}
