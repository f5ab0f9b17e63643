/*
 * Pulls a certificate out of an XML stream in one pass, building a CertificateInfo that owns
 * ApplicationDetailsInfo objects, each owning ApplicationLicenceInfo objects. parseDocument walks
 * the events keeping one open object per level: a start tag of certificate, application or licence
 * opens a fresh one, any other start tag inside a certificate has its trimmed text handed to
 * setField, which stores it on the innermost open level, and the end tags of licence and
 * application attach the finished child to its parent. The result is kept until the next
 * parseDocument and read with getCertificateInfo.
 */
package com.ralvavan.dp.connection.parser;

import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the application certificate (certificat.aveapp), an XML document:
 * <pre>
 * &lt;certificate&gt;
 * 	&lt;portal/&gt; &lt;accessCoreUrl/&gt; &lt;accessMediaUrl/&gt; &lt;kyashuMediaUrl/&gt; &lt;accessMode/&gt;
 * 	&lt;accessPortalUrl/&gt; &lt;applicationKey/&gt; &lt;serverKey/&gt;
 * 	&lt;application&gt; &lt;bundleId/&gt; &lt;iconUrl/&gt; &lt;name/&gt; &lt;licence&gt; &lt;sku/&gt; &lt;startDate/&gt; &lt;/licence&gt;... &lt;/application&gt;...
 * &lt;/certificate&gt;
 * </pre>
 * Each field holds its value as Base64 text, which ConnectionHelper decodes. A missing field reads
 * as "".
 */
public class CertificateParser {

	private static final String LOG_TAG = "CertificateParser";

	/**
	 * Parser given to the constructor and reused by every parse; when null, each parse takes a new
	 * Xml.newPullParser().
	 */
	private XmlPullParser _parser;
	private CertificateInfo _certificateInfo;

	/**
	 * @param parser
	 *            The pull parser to read with, null for a new one.
	 */
	public CertificateParser(@Nullable XmlPullParser parser) {
		_parser = parser;
	}

	/**
	 * Reads the certificate of the stream. Afterwards {@link #getCertificateInfo()} holds it, or
	 * null when the stream is null or is not a certificate.
	 */
	public void parseDocument(@Nullable InputStream stream) {
		// Cleared first, so a null stream or a read error leaves null rather than the certificate
		// of an earlier call.
		_certificateInfo = null;
		if (stream == null) {
			return;
		}
		try {
			XmlPullParser parser = _parser != null ? _parser : Xml.newPullParser();
			parser.setInput(stream, "UTF-8");

			CertificateInfo certificateInfo = null;
			ApplicationDetailsInfo applicationDetailsInfo = null;
			ApplicationLicenceInfo applicationLicenceInfo = null;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text and document events, but tag is only compared inside
				// the START_TAG and END_TAG branches, where a name is present.
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					// A second certificate tag starts over, dropping the fields read so far.
					if (tag.equals("certificate")) {
						certificateInfo = createEmptyCertificateInfo();
					} else if (tag.equals("application")) {
						applicationDetailsInfo = createEmptyApplicationDetailsInfo();
					} else if (tag.equals("licence")) {
						applicationLicenceInfo = createEmptyApplicationLicenceInfo();
					} else if (certificateInfo != null) {
						// Fields outside a certificate are skipped. nextText reads the text and
						// stops on the field's END_TAG, which the loop's next() then passes, so
						// field end tags never reach the branch below; a field holding child
						// elements makes nextText throw and the whole parse yields no certificate.
						setField(certificateInfo, applicationDetailsInfo, applicationLicenceInfo, tag, parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (tag.equals("licence") && applicationDetailsInfo != null) {
						applicationDetailsInfo.addApplicationLicencesInfo(applicationLicenceInfo);
						// Clearing the open licence sends later fields up a level: after
						// </licence> a <name> sets the application name, not a licence field.
						applicationLicenceInfo = null;
					} else if (tag.equals("application") && certificateInfo != null) {
						certificateInfo.addApplicationDetailInfo(applicationDetailsInfo);
						// Likewise, after </application> a <portal> goes back to the certificate.
						applicationDetailsInfo = null;
					}
				}
			}
			// Published only once END_DOCUMENT is reached without an exception.
			_certificateInfo = certificateInfo;
		} catch (XmlPullParserException | IOException e) {
			// Whatever was read before the exception is dropped; the result stays null.
			Log.e(LOG_TAG, "The certificate can't be read", e);
		}
	}

	/**
	 * Writes to the innermost open level only: licence, else application, else certificate. A tag
	 * of another level is ignored there, e.g. <portal> inside <application> or <name> directly in
	 * <certificate>.
	 */
	private static void setField(CertificateInfo certificateInfo, ApplicationDetailsInfo applicationDetailsInfo, ApplicationLicenceInfo applicationLicenceInfo,
			String tag, String value) {
		if (applicationLicenceInfo != null) {
			if (tag.equals("sku")) {
				applicationLicenceInfo.setSku(value);
			} else if (tag.equals("startDate")) {
				applicationLicenceInfo.setStartDate(value);
			}
		} else if (applicationDetailsInfo != null) {
			if (tag.equals("bundleId")) {
				applicationDetailsInfo.setBundleId(value);
			} else if (tag.equals("iconUrl")) {
				applicationDetailsInfo.setIconUrl(value);
			} else if (tag.equals("name")) {
				applicationDetailsInfo.setName(value);
			}
		} else if (tag.equals("portal")) {
			certificateInfo.setPortal(value);
		} else if (tag.equals("accessCoreUrl")) {
			certificateInfo.setAccessCoreUrl(value);
		} else if (tag.equals("accessMediaUrl")) {
			certificateInfo.setAccessMediaUrl(value);
		} else if (tag.equals("kyashuMediaUrl")) {
			certificateInfo.setKyashuMediaUrl(value);
		} else if (tag.equals("accessMode")) {
			certificateInfo.setAccessMode(value);
		} else if (tag.equals("accessPortalUrl")) {
			certificateInfo.setAccessPortalUrl(value);
		} else if (tag.equals("applicationKey")) {
			certificateInfo.setApplicationKey(value);
		} else if (tag.equals("serverKey")) {
			certificateInfo.setServerKey(value);
		}
	}

	/**
	 * @return The certificate read by {@link #parseDocument(InputStream)}, null if none.
	 */
	public CertificateInfo getCertificateInfo() {
		return _certificateInfo;
	}

	/**
	 * Public and overridable, so a subclass can make parseDocument build its own CertificateInfo
	 * subtype; the same holds for the two factory methods below.
	 */
	public CertificateInfo createEmptyCertificateInfo() {
		return new CertificateInfo();
	}

	public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
		return new ApplicationDetailsInfo();
	}

	public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
		return new ApplicationLicenceInfo();
	}

	/**
	 * The fields of a certificate, and the applications it is issued for.
	 */
	public static class CertificateInfo {
		private String _portal = "";
		private String _accessCoreUrl = "";
		private String _accessMediaUrl = "";
		private String _kyashuMediaUrl = "";
		private String _accessMode = "";
		private String _accessPortalUrl = "";
		private String _applicationKey = "";
		private String _serverKey = "";
		/**
		 * Applications in the order their end tags were read; the getter hands out this list
		 * itself.
		 */
		private List<ApplicationDetailsInfo> _applicationDetailInfo = new ArrayList<ApplicationDetailsInfo>();

		public String getPortal() {
			return _portal;
		}

		public void setPortal(String portal) {
			_portal = portal;
		}

		public String getAccessCoreUrl() {
			return _accessCoreUrl;
		}

		public void setAccessCoreUrl(String accessCoreUrl) {
			_accessCoreUrl = accessCoreUrl;
		}

		public String getAccessMediaUrl() {
			return _accessMediaUrl;
		}

		public void setAccessMediaUrl(String accessMediaUrl) {
			_accessMediaUrl = accessMediaUrl;
		}

		public String getKyashuMediaUrl() {
			return _kyashuMediaUrl;
		}

		public void setKyashuMediaUrl(String kyashuMediaUrl) {
			_kyashuMediaUrl = kyashuMediaUrl;
		}

		public String getAccessMode() {
			return _accessMode;
		}

		public void setAccessMode(String accessMode) {
			_accessMode = accessMode;
		}

		public String getAccessPortalUrl() {
			return _accessPortalUrl;
		}

		public void setAccessPortalUrl(String accessPortalUrl) {
			_accessPortalUrl = accessPortalUrl;
		}

		public String getApplicationKey() {
			return _applicationKey;
		}

		public void setApplicationKey(String applicationKey) {
			_applicationKey = applicationKey;
		}

		public String getServerKey() {
			return _serverKey;
		}

		public void setServerKey(String serverKey) {
			_serverKey = serverKey;
		}

		public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
			return _applicationDetailInfo;
		}

		public void addApplicationDetailInfo(ApplicationDetailsInfo applicationDetailsInfo) {
			_applicationDetailInfo.add(applicationDetailsInfo);
		}
	}

	/**
	 * An application of a certificate, with its licences.
	 */
	public static class ApplicationDetailsInfo {
		private String _bundleId = "";
		private String _iconUrl = "";
		private String _name = "";
		/**
		 * Licences in document order, appended at each </licence>.
		 */
		private List<ApplicationLicenceInfo> _applicationLicencesInfo = new ArrayList<ApplicationLicenceInfo>();

		public String getBundleId() {
			return _bundleId;
		}

		public void setBundleId(String bundleId) {
			_bundleId = bundleId;
		}

		public String getIconUrl() {
			return _iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			_iconUrl = iconUrl;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<ApplicationLicenceInfo> getApplicationLicencesInfo() {
			return _applicationLicencesInfo;
		}

		public void addApplicationLicencesInfo(ApplicationLicenceInfo applicationLicenceInfo) {
			_applicationLicencesInfo.add(applicationLicenceInfo);
		}
	}

	/**
	 * A licence of an application: the product it is sold as, from a date.
	 */
	public static class ApplicationLicenceInfo {
		private String _sku = "";
		/**
		 * Kept as the trimmed text; nothing here parses it as a date.
		 */
		private String _startDate = "";

		public String getSku() {
			return _sku;
		}

		public void setSku(String sku) {
			_sku = sku;
		}

		public String getStartDate() {
			return _startDate;
		}

		public void setStartDate(String startDate) {
			_startDate = startDate;
		}
	}
}
