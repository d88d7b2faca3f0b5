/*
 * Builds the upgrade screen's spinner from a list of catalog entries and buys the entry the user
 * selects. onCreate fills the list at once from what the adapter already holds. It then asks
 * AddOnsDeliveryActivity for the add-ons list and rebuilds the spinner when that activity returns.
 * mCatalog and the spinner's names are always rebuilt together in the same order, so a spinner
 * position indexes mCatalog directly. A successful purchase either sets the premium app version
 * through CalendarAdapter or starts AddOnsDeliveryActivity again to fetch the bought add-on.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import billing.AppStoreBilling;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade screen: offers the premium upgrade and the add-ons fetched from the add-ons web
 * service, and buys the chosen one through the app store's billing.
 */
public class BillingActivity extends Activity {
	private static final String TAG = "BillingActivity";
	/**
	 * The store item id of the premium upgrade; buy compares the chosen sku with it to tell the
	 * upgrade from an add-on.
	 */
	static final String PREMIUM_ID = "premium_upgrade";

	public enum Managed {
		MANAGED
	}

	/**
	 * One item for sale: the store's item id, the name shown and how the store manages it.
	 */
	public static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;

		public CatalogEntry(String sku, String name, Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
		}
	}

	private CalendarAdapter mCalAdapter;
	/**
	 * Entries in spinner order; after showCatalog, index 0 is always the premium upgrade.
	 */
	private List<CatalogEntry> mCatalog = new ArrayList<CatalogEntry>();
	private Spinner mChoices;
	private TextView mStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCalAdapter = CalendarAdapter.getInstance(this);
		setContentView(R.layout.billing_main);
		mChoices = (Spinner) findViewById(R.id.item_choices);
		mStatus = (TextView) findViewById(R.id.billing_supported);
		mStatus.setText(R.string.loading);
		showCatalog();

		Button buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selected position is a valid index into mCatalog because showCatalog builds
				// both lists in one pass.
				buy(mCatalog.get(mChoices.getSelectedItemPosition()));
			}
		});

		// The add-ons on offer come from the web service; the premium upgrade is offered meanwhile
		Intent intent = new Intent(this, AddOnsDeliveryActivity.class);
		intent.putExtra("RequestType", "GetListOfAddOns");
		startActivityForResult(intent, CalendarAdapter.WSR_GETADDONSLIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CalendarAdapter.WSR_GETADDONSLIST) {
			// The result code is only logged; the catalog is rebuilt from the adapter whatever it
			// is.
			Log.i(TAG, "Add-ons list request returned %d", resultCode);
			mStatus.setText("");
			showCatalog();
		}
	}

	/**
	 * The premium upgrade first, then the add-ons of the adapter's catalog
	 */
	private void showCatalog() {
		// Clearing first keeps the premium entry at index 0 and stops the add-ons doubling when
		// this runs again after the list request returns.
		mCatalog.clear();
		mCatalog.add(new CatalogEntry(PREMIUM_ID, getString(R.string.premierUpgrade), Managed.MANAGED));
		mCatalog.addAll(mCalAdapter.getAddOnsCatalog());
		List<String> names = new ArrayList<String>();
		for (CatalogEntry entry : mCatalog)
			names.add(entry.name);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mChoices.setAdapter(adapter);
	}

	/**
	 * Only an item the store reports as paid is delivered: the premium upgrade raises the app
	 * version, an add-on is fetched and installed by AddOnsDeliveryActivity.
	 */
	private void buy(CatalogEntry entry) {
		// When purchase returns false, the app version and add-ons are left untouched and only the
		// billing-unavailable message is shown.
		if (!AppStoreBilling.purchase(entry.sku)) {
			mStatus.setText(R.string.billing_not_supported_message);
			Toast.makeText(this, R.string.billing_not_supported_title, Toast.LENGTH_SHORT).show();
		} else if (entry.sku.equals(PREMIUM_ID)) {
			mCalAdapter.setAppVersion(CalendarAdapter.AV_PREMIUM);
			mStatus.setText(entry.name);
		} else {
			// The delivery activity is given the add-on's sku, not its display name, under
			// "AddOnName".
			Intent intent = new Intent(this, AddOnsDeliveryActivity.class);
			intent.putExtra("RequestType", "GetAddOn");
			intent.putExtra("AddOnName", entry.sku);
			startActivityForResult(intent, CalendarAdapter.WSR_GETADDON);
		}
	}
}
