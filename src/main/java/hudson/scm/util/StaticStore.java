package hudson.scm.util;

public class StaticStore {

	private static String excludedCheckout;

	public static String getExcludedCheckout() {
		return excludedCheckout;
	}

	public static void setExcludedCheckout(String excludedCheckout) {
		StaticStore.excludedCheckout = excludedCheckout;
	}

	
}
