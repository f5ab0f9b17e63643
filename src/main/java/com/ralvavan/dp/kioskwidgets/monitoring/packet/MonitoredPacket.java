package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;

import java.util.Date;

/**
 * One HTTP exchange with the publishing server, as RequestMonitor records it, which the user may
 * mark as annotated.
 */
public class MonitoredPacket implements Monitored {

	/**
	 * Set by RequestMonitor: 1 for the first exchange recorded, then one more for each.
	 */
	private final long _requestId;
	private final Date _date;
	private final String _url;
	private final String _data;
	private final String _source;
	private final int _code;
	private final String _target;
	private final String _response;
	/**
	 * The only mutable field. It is false at creation and changes only through setAnnotated, so
	 * the recorded exchange itself never changes.
	 */
	private boolean _annotated;

	/**
	 * @param source The kind of server called.
	 * @param target The service called.
	 */
	public MonitoredPacket(long requestId, Date date, String url, String data, String source, int code, String target, String response) {
		_requestId = requestId;
		_date = date;
		_url = url;
		_data = data;
		_source = source;
		_code = code;
		_target = target;
		_response = response;
	}

	public long getRequestId() {
		return _requestId;
	}

	public Date getDate() {
		return _date;
	}

	public String getUrl() {
		return _url;
	}

	public String getData() {
		return _data;
	}

	public String getSource() {
		return _source;
	}

	public int getCode() {
		return _code;
	}

	public String getTarget() {
		return _target;
	}

	public String getResponse() {
		return _response;
	}

	public boolean isAnnotated() {
		return _annotated;
	}

	public void setAnnotated(boolean annotated) {
		_annotated = annotated;
	}
}
