/*
 * Stands in for the native library BelrerixJCrypto: the natives of net.belrerix.pki.Configure,
 * the library's settings. The configuration string has one "name=value" line per setting:
 *   SelectCertPolicy=<text>, FilterCertCondition=<text>, PwdCacheOption=<int>,
 *   SignedDataIncludeCertOption=<int>, SignAlgorithm.<cert type>=<int>,
 *   PublicKeyEncryptAlgorithm.<cert type>=<int>.
 * setConfigure changes the settings its lines name; reset gives back the defaults.
 */
package jcrypto;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import net.belrerix.pki.PkiException;

public final class ConfigureNatives {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String SIGN = "SignAlgorithm.";
	private static final String ENCRYPT = "PublicKeyEncryptAlgorithm.";

	/** The settings, in the form of the configuration string's lines. */
	private static final TreeMap<String, String> settings = new TreeMap<String, String>();

	static {
		defaults();
	}

	private ConfigureNatives() {
	}

	private static void defaults() {
		settings.clear();
		settings.put("SelectCertPolicy", "");
		settings.put("FilterCertCondition", "");
		// Device.DEVICE_FLAG_CACHE_PIN_IN_PROCESS
		settings.put("PwdCacheOption", "0");
		// SignedData.INCLUDE_CERT_OPTION_SELF
		settings.put("SignedDataIncludeCertOption", "2");
	}

	public static synchronized byte[] getConfigureByteArray() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString().getBytes(UTF8);
	}

	public static synchronized void setConfigure(byte[] config) throws PkiException {
		TreeMap<String, String> changed = new TreeMap<String, String>();
		for (String line : new String(config, UTF8).split("\r?\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			int eq = line.indexOf('=');
			String name = eq < 0 ? line : line.substring(0, eq);
			String value = eq < 0 ? null : line.substring(eq + 1);
			boolean text = name.equals("SelectCertPolicy") || name.equals("FilterCertCondition");
			boolean number = name.equals("PwdCacheOption") || name.equals("SignedDataIncludeCertOption")
					|| (name.startsWith(SIGN) && name.length() > SIGN.length())
					|| (name.startsWith(ENCRYPT) && name.length() > ENCRYPT.length());
			if (value == null || !(text || number) || (number && !value.matches("-?[0-9]+"))) {
				throw Handles.fail(Handles.ERR_BAD_DATA, "bad configuration line: " + line);
			}
			changed.put(name, value);
		}
		settings.putAll(changed);
	}

	public static synchronized void reset() {
		defaults();
	}

	public static synchronized void setSelectCertPolicy(byte[] policy) {
		settings.put("SelectCertPolicy", policy == null ? "" : new String(policy, UTF8));
	}

	public static synchronized byte[] getSelectCertPolicyByteArray() {
		return settings.get("SelectCertPolicy").getBytes(UTF8);
	}

	public static synchronized void setFilterCertCondition(byte[] condition) {
		settings.put("FilterCertCondition", condition == null ? "" : new String(condition, UTF8));
	}

	public static synchronized byte[] getFilterCertConditionByteArray() {
		return settings.get("FilterCertCondition").getBytes(UTF8);
	}

	public static synchronized void setSignAlgorithm(byte[] type, int algo) {
		settings.put(SIGN + new String(type, UTF8), String.valueOf(algo));
	}

	public static synchronized void setPublicKeyEncryptAlgorithm(byte[] type, int algo) {
		settings.put(ENCRYPT + new String(type, UTF8), String.valueOf(algo));
	}

	public static synchronized void setPwdCacheOption(int option) {
		settings.put("PwdCacheOption", String.valueOf(option));
	}

	public static synchronized int getPwdCacheOption() {
		return Integer.parseInt(settings.get("PwdCacheOption"));
	}

	public static synchronized void setSignedDataIncludeCertOption(int include) {
		settings.put("SignedDataIncludeCertOption", String.valueOf(include));
	}

	public static synchronized int getSignedDataIncludeCertOption() {
		return Integer.parseInt(settings.get("SignedDataIncludeCertOption"));
	}
}
