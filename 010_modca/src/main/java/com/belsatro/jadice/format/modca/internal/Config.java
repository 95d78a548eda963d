package com.belsatro.jadice.format.modca.internal;

import com.belsatro.util.preferences.PreferenceStoreHolder;
import com.belsatro.util.preferences.PropertiesPreferenceStore;

/**
 * The Config class is the entry point into Jadice-Foca-Configuration.
 * 
 * It provides the singleton instance base methods to access the PropertyStore
 * for FOCA codepage in MODCA.
 * 
 * It also provides the Config instances for accessing the FOCA-fontfaces, the
 * FOCA-charmap and the MODCA resources.
 */
public final class Config extends PreferenceStoreHolder {

	private final static Config FOCA_CODEPAGE = new Config("FOCA_CODEPAGE", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/FocaCodepage.properties", Config.class));

	private final static Config FOCA_FONT_FACE = new Config("FOCA_FONT_FACE", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/FocaFontFace.properties", Config.class));

	private final static Config FOCA_MAPPED_FONT = new Config("FOCA_MAPPED_FONT", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/FocaMappedFont.properties", Config.class));

	private final static Config FOCA_CHAR_MAP = new Config("FOCA_CHAR_MAP", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/FocaCharMap.properties", Config.class));

	private final static Config MODCA_CHAR_MAP = new Config("MODCA_CHAR_MAP", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/CharMap.properties", Config.class));

	private final static Config MODCA_FONT_MAP = new Config("MODCA_FONT_MAP", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/FontMap.properties", Config.class));

	private final static Config MODCA_CODEPAGE = new Config("MODCA_CODEPAGE", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/CodePage.properties", Config.class));

	private final static Config MODCA_CODED_FONTS = new Config("MODCA_CODED_FONTS", new PropertiesPreferenceStore(
			"/com/belsatro/jadice/format/modca/resources/CodedFonts.properties", Config.class));

	private final String storeName;

	public static final Config getFocaCodePage() {
		return FOCA_CODEPAGE;
	}

	public static final Config getFocaFontFace() {
		return FOCA_FONT_FACE;
	}

	public static final Config getFocaMappedFont() {
		return FOCA_MAPPED_FONT;
	}

	public static final Config getFocaCharMap() {
		return FOCA_CHAR_MAP;
	}

	public static final Config getModcaCharMap() {
		return MODCA_CHAR_MAP;
	}

	public static final Config getModcaFontMap() {
		return MODCA_FONT_MAP;
	}

	public static final Config getModcaCodepage() {
		return MODCA_CODEPAGE;
	}

	public static final Config getModcaCodedFonts() {
		return MODCA_CODED_FONTS;
	}

	/**
	 * Private constructor
	 * 
	 * Equips factory with the new {@link PropertiesPreferenceStore} and holds the name
	 * of the newly registered PreferenceStore
	 * 
	 * @param storeName
	 *            the name of the new PreferenceStore
	 * @param store
	 *            the new PreferenceStore
	 */
	private Config(String storeName, PropertiesPreferenceStore store) {
		addPreferenceStoreByName(storeName, store);

		this.storeName = storeName;
	}

	/**
	 * get preferences traditional style
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the value to return if no preference was found for the key
	 * 
	 * @return the preference string
	 */
	public String getStringValue(String key, String def) {
		return getPreferenceStoreByName(storeName).getPreferenceAsString(key, def);
	}

	/**
	 * get property from preferences
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference for the given key is contained.
	 * 
	 * @return the property
	 */
	public int getIntValue(String key, int def) {
		int result;
		result = getPreferenceStoreByName(storeName).getPreferenceAsInt(key, def);
		return result;
	}

	/**
	 * return a Property described by a key with a wildcard, e.g. "a.b.*.d" TODO: Maybe we should handle all
	 * such things in the PreferenceStores
	 * 
	 * @param keyWildcard
	 *            the key used for search. Can include wildcards.
	 * @param def
	 *            the default value to return if nothing was found for the given key.
	 * 
	 * @return the found property
	 */
	public String getWildcardValue(String keyWildcard, String def) {
		return (String) getInstance().getWildcardPreference(storeName, keyWildcard, def);
	}

}
