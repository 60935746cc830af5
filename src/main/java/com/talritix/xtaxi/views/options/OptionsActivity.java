/*
 * Lets the user choose a company from a list loaded from the server and enter a credit number, and
 * saves both into the user data holder. onCreate fills the credit field from the stored value and
 * starts loading the companies. When the list arrives, the spinner gets the company names plus one
 * trailing "none" entry, and the stored company is preselected. Moving the selection onto the
 * "none" entry clears the credit field. onSaveClick writes the chosen company id, using 0 for
 * "none", and the credit text, storing null when it is blank, then closes the screen.
 */
package com.talritix.xtaxi.views.options;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talritix.xtaxi.R;
import com.talritix.xtaxi.base.BaseActivity;
import com.talritix.xtaxi.base.BaseApp;
import com.talritix.xtaxi.callbacks.Callback;
import com.talritix.xtaxi.callbacks.HideLoadingCallback;
import com.talritix.xtaxi.data_holders.UserDataHolder;
import com.talritix.xtaxi.json_models.Company;

import java.util.Arrays;

public class OptionsActivity extends BaseActivity {

    private EditText creditNumber;
    private Spinner company;
    /**
     * Set by the getCompanies success callback and null until then. Spinner positions 0 to
     * length-1 match these entries by index, and position length is the "none" entry.
     */
    private Company[] companies;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        creditNumber = (EditText) findViewById(R.id.number);
        company = (Spinner) findViewById(R.id.company);

        // Runs asynchronously, so the spinner stays empty until the success callback fills it.
        initCompanies();

        creditNumber.setText(BaseApp.getUserDataHolder().getCreditNumber());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options item is consumed with true while this screen is already showing. Any other
        // item goes to the base class.
        return item.getItemId() == R.id.action_options || super.onOptionsItemSelected(item);
    }

    private void initCreditNumber() {
        creditNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                BaseApp.getUserDataHolder().putCreditNumber(text.trim().equals("") ? null : text);
            }
        });
        creditNumber.setText(BaseApp.getUserDataHolder().getCreditNumber());
    }

    private void initCompanies() {
        // The HideLoadingCallback for this activity is passed as getCompanies' third argument.
        showLoadingDialog();
        BaseApp.api.getCompanies(
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        // A null answer is taken as no companies.
                        companies = args[0] == null ? new Company[0] : (Company[]) args[0];
                        // Names are built index for index from the array, so spinner position i
                        // stays aligned with companies[i]. selectSaved and onSaveClick both rely
                        // on that alignment.
                        initSpinner(
                                toCompanyNames(companies));
                        viewIsLoaded();
                    }
                },
                new Callback() {
                    @Override
                    public void call(Object... args) {
                        // companies stays null here, so onSaveClick keeps the stored company
                        // unchanged.
                        showErrorMessage(R.string.error_get_companies);
                    }
                },
                new HideLoadingCallback(this)
        );
    }

    /**
     * A null source gives an empty array, so the spinner would show only the "none" entry.
     */
    private String[] toCompanyNames(Company[] src) {
        String[] res;
        if(src == null) {
            res = new String[0];
        } else {
            res = new String[src.length];

            for(int i = 0; i < src.length; i++)
                res[i] = src[i].getName();
        }

        return res;
    }

    private void initSpinner(String[] names) {
        // copyOf adds one empty slot at the end, and the next line fills it with the "none" label.
        // With 3 companies, positions 0 to 2 hold names and position 3 holds "none".
        String[] namesEx = Arrays.copyOf(names, names.length + 1);
        namesEx[names.length] = getString(R.string.options_select_none);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                namesEx
        );
        company.setAdapter(adapter);
        company.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first report is the saved selection, not the user's choice; -1 until then.
            private int previous = -1;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The credit field is cleared only when the user moves from some other position
                // onto the "none" slot. The first report and a repeat of the same position are
                // both skipped. With 3 companies, moving from 1 to 3 clears the field, but moving
                // from 3 to 0 does not.
                if(previous != -1 && previous != i && i >= companies.length)
                    creditNumber.setText("");
                previous = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Called after the listener is set, so the selection it causes becomes the listener's
        // first report and only records previous.
        selectSaved();
    }

    private void selectSaved() {
        // Linear search by id. If no company carries the stored id, the loop finishes and the
        // "none" slot is selected.
        int id = BaseApp.getUserDataHolder().getSelectedCompany();
        for(int i = 0; i < companies.length; i++) {
            Company listed = companies[i];

            if(listed.getId() == id) {
                company.setSelection(i);
                return;
            }
        }

        company.setSelection(companies.length);
    }

    public void onSaveClick(View view) {
        int selectedCompany = company.getSelectedItemPosition();
        // The "none" entry is stored as company id 0. Until the companies have loaded the saved
        // company stays.
        if(companies != null) {
            BaseApp.getUserDataHolder().putSelectedCompany(
                    selectedCompany == companies.length ? 0 : companies[selectedCompany].getId()
            );
        }

        // A blank or whitespace-only entry is stored as null, and any other text is stored
        // untrimmed.
        String creditNum = creditNumber.getText().toString();
        BaseApp.getUserDataHolder().putCreditNumber(creditNum.trim().equals("") ? null : creditNum);

        BaseApp.toast(R.string.options_select_saved_toast);
        // The toast is shown first, then finish() closes this screen.
        finish();
    }
}
