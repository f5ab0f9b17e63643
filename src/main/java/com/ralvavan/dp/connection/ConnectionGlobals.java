package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the application and ConnectionHelper, and the enumerations of the publishing
 * server's values.
 */
public final class ConnectionGlobals {

	/**
	 * The licence product ids this application may run under. When the list is not empty and no
	 * licence of the certificate is one of them, ConnectionHelper runs in demo mode.
	 */
	public static final List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

	/**
	 * The store the application is published on, sent with every request ("2" Google Play, "4"
	 * Amazon).
	 */
	public static String MARKET_TYPE_ID = "2";

	/**
	 * The protocol version sent with every request.
	 */
	public static final String DPCONNECTION_VERSION = "3.6.2.4";

	/**
	 * No instances; only static members.
	 */
	private ConnectionGlobals() {
	}

	/**
	 * The publishing portal a certificate is issued by.
	 */
	public enum AFDPPortalType {
		AFDPPortalTypeAVE, AFDPPortalTypeQuark
	}

	/**
	 * The sale state of an issue: the server's "availability" value, and the filter sent to ask
	 * for issues of one state (All for every issue).
	 */
	public enum IssueAvailability {
		/**
		 * Code 0 is the "all" filter for requests, not an availability an issue has.
		 */
		All(0, "all"), ReadyForSale(1, "readyForSale"), SoldOut(2, "soldOut");

		private int _code;
		private String _name;

		private IssueAvailability(int code, String name) {
			_code = code;
			_name = name;
		}

		public int getFilterCode() {
			return _code;
		}

		/**
		 * The same code as getFilterCode.
		 */
		public int getIssueAvailability() {
			return _code;
		}

		/**
		 * @return The availability of this server value; an issue without one is ready for sale.
		 */
		public static IssueAvailability getIssueAvailability(String name) {
			for (IssueAvailability availability : values()) {
				if (availability._name.equals(name)) {
					return availability;
				}
			}
			// An unknown name, or null, gives ReadyForSale.
			return ReadyForSale;
		}

		public static IssueAvailability getIssueAvailability(int code) {
			for (IssueAvailability availability : values()) {
				if (availability._code == code) {
					return availability;
				}
			}
			// An unknown code, e.g. 7, gives ReadyForSale. Code 0 gives All.
			return ReadyForSale;
		}
	}

	/**
	 * The images of an issue on the media server.
	 */
	public enum IssueImageType {
		AFDPConnectionIssueImageThumb, AFDPConnectionIssueImagePreview, AFDPConnectionIssueImageSummary, AFDPConnectionIssueImageMiniThumb
	}

	/**
	 * What a product sells: one issue, or issues over time.
	 */
	public enum ProductKind {
		Unknown(0), Issue(1), Subscription(2);

		private int _kind;

		private ProductKind(int kind) {
			_kind = kind;
		}

		public int getProductKind() {
			return _kind;
		}

		/**
		 * An unknown code, e.g. 3, gives Unknown.
		 */
		public static ProductKind getProductKind(int kind) {
			for (ProductKind productKind : values()) {
				if (productKind._kind == kind) {
					return productKind;
				}
			}
			return Unknown;
		}
	}
}
