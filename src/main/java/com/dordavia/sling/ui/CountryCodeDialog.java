/*
 * Single-choice dialog for picking a calling-code country from LoginController's list. Labels and
 * the preselected index come from the controller when the dialog is created. Confirming writes the
 * selection back; either button closes the dialog.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.model.Country;

import java.util.ArrayList;

public class CountryCodeDialog extends SingleChoiceDialog implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public CountryCodeDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		loadCountries();

		// Labels and index are set before populateItems, which builds the choices from them.
		selectedIndex = LoginController.getInstance().getSelectedCountryIndex();
		populateItems();
	}

	private void loadCountries() {
		ArrayList<Country> countries = LoginController.getInstance().
				getCountries();

		// A null country list gives an empty label array, not an error.
		int countryCount = countries == null ? 0 : countries.size();

		labels = new String[countryCount];

		for (int i = 0; i < countryCount; i++) {
			Country countryInfo = countries.get(i);
			// A country named Chad with code +235 shows as "Chad (+235)".
			labels[i] = countryInfo.getName() + " (" + countryInfo.getCallingCode() + ")";
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		Button negativeBtn = (Button) findViewById(R.id.btnNegative);
		Button positiveAction = (Button) findViewById(R.id.btnPositive);

		negativeBtn.setOnClickListener(this);
		positiveAction.setOnClickListener(this);
		setDialogTitle(getContext().getString(R.string.title_country_code));
	}

	@Override
	public void onClick(View v) {
		// Only the positive button stores selectedIndex; the negative button just dismisses.
		if (v.getId() == R.id.btnPositive) {
			LoginController.getInstance().setSelectedCountryIndex(selectedIndex);
		}
		dismiss();
	}
}
