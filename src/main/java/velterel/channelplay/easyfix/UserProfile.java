/*
 * Fills the profile screen from the UserDetails object passed as the "userDetails" Intent extra.
 * Timestamps are formatted through NetworkUtils.formatDateTime, and an up button is added that
 * acts like Back.
 */
package velterel.channelplay.easyfix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import in.easyfix.partners.R;

import velterel.channelplay.easyfix.model.UserDetails;
import velterel.channelplay.easyfix.util2.NetworkUtils;

/**
 * Shows the user's profile details.
 */
public class UserProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details);

        // The extra must be present, because its getters are called below without a null check.
        UserDetails userDetails = (UserDetails) getIntent().getSerializableExtra("userDetails");

        TextView userName = findViewById(R.id.userName);
        TextView userContact = findViewById(R.id.contactNumber);
        TextView userRegisteredDate = findViewById(R.id.registrationDate);
        TextView userBalance = findViewById(R.id.currentBalance);
        TextView userBalanceModified = findViewById(R.id.lastBalanceUpdate);
        TextView localContact = findViewById(R.id.localContact);
        TextView localCityPin = findViewById(R.id.localCityPin);
        TextView localStatus = findViewById(R.id.localStatus);

        userName.setText(userDetails.getName());
        userContact.setText(userDetails.getUsername());
        // formatDateTime returns an empty string when parsing fails. The null comparison only
        // swaps a single space in for a null result, and the formatter runs twice.
        userRegisteredDate.setText(NetworkUtils.formatDateTime(userDetails.getRegistrationDate()) == null ? " " : NetworkUtils.formatDateTime(userDetails.getRegistrationDate()));
        userBalance.setText(String.valueOf(userDetails.getBalance()));
        // Unlike the registration date, this has no fallback, so an unparsable value shows as
        // empty text.
        userBalanceModified.setText(NetworkUtils.formatDateTime(userDetails.getLastBalanceUpdate()));
        localContact.setText(userDetails.getLocalContact());
        // City and PIN are joined as "city, pin". Through string concatenation, a null value
        // appears as the text null.
        localCityPin.setText(userDetails.getCityName() + ", " + userDetails.getPinCode());
        // A status of 0 shows as "InActive"; any other value shows as "Active".
        localStatus.setText(userDetails.getStatus() == 0 ? "InActive" : "Active");
        ActionBar actionBar = this.getSupportActionBar();
        // This is checked because getSupportActionBar returns null when the theme provides no
        // action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //Enabling the back button in actionBar
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calling onBackPressed finishes this screen the same way the system Back button
                // does.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
