package ta.smestorageg.utils;

import ta.smestorageg.lib.R;

/**
 * Logos of the cloud providers.
 */
public class IconsLoader {

	/** No per-provider artwork is shipped: every provider shows the providers icon. */
	public static int getProviderIcon(String providerName) {
		return R.drawable.ic_list_providers;
	}
}
