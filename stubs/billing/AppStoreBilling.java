package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing: it answers every purchase unpaid. Only a test's
 * own call to setPaid may mark an item paid.
 */
public final class AppStoreBilling {
	private static final Set<String> sPaid = new HashSet<String>();

	private AppStoreBilling() {
	}

	/**
	 * Asks the store to buy the item; true only when the purchase is paid.
	 */
	public static synchronized boolean purchase(String itemId) {
		return sPaid.contains(itemId);
	}

	public static synchronized void setPaid(String itemId, boolean paid) {
		if (paid)
			sPaid.add(itemId);
		else
			sPaid.remove(itemId);
	}
}
