/*
 * Shows a two-sided identity card for the user passed in the intent as a serializable UserDetails
 * extra. The front, a scroll view, shows name, ids, category, city, formatted registration date,
 * phone and profile photo. The back shows a QR code image. The phone and profile buttons flip
 * between the sides by toggling visibility, and each flip reads the user from the intent again and
 * reloads that side's content. Images are fetched with Picasso, and the home arrow acts as back.
 */
package velterel.channelplay.easyfix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;

import in.easyfix.partners.R;

import velterel.channelplay.easyfix.util2.NetworkUtils;
import velterel.channelplay.easyfix.model.UserDetails;

public class I_card_Activity extends AppCompatActivity {
    /**
     * View references, all looked up once in onCreate and written again on every flip.
     */
    TextView phoneNumber;
    TextView serviceCategory;
    TextView efrId;
    TextView employeeType;
    TextView phoneButton;
    TextView partnerSince;
    TextView city;

    Button profileButton;

    AppCompatImageView userPicture;
    AppCompatImageView qrCode;
    /**
     * Containers for the two sides; showFrontSide and showBackSide each hide one and show the
     * other.
     */
    ScrollView frontLayout;
    ConstraintLayout backLayout;
   TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_card);
        userPicture = findViewById(R.id.ivUserPicture);
        userName = findViewById(R.id.tvUserName);
        efrId = findViewById(R.id.tvEfrId);
        employeeType = findViewById(R.id.tvEmpType);
        serviceCategory = findViewById(R.id.tvServiceCat);
        city = findViewById(R.id.tvCity);
        partnerSince = findViewById(R.id.tvPartnerSince);
        phoneNumber = findViewById(R.id.tvPhoneNumber);
        phoneButton = findViewById(R.id.btnPhoneTx);
        frontLayout = findViewById(R.id.layoutFront);
        backLayout = findViewById(R.id.layoutBack);
        profileButton = findViewById(R.id.btnProfile);
        qrCode = findViewById(R.id.ivQrCode);
        // The action bar can be absent depending on the theme, so the up arrow is enabled only
        // when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackSide();
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFrontSide();
            }
        });
        // The card always opens on its front side.
        showFrontSide();
    }

    /**
     * Visibility is changed only when a container is in the opposite state. The QR image is loaded
     * on every flip to the back, from the URL held by the intent's user.
     */
    private void showBackSide() {
        if (frontLayout.getVisibility() == View.VISIBLE) {
            frontLayout.setVisibility(View.GONE);
        }
        if (backLayout.getVisibility() == View.GONE) {
            backLayout.setVisibility(View.VISIBLE);
        }
        UserDetails user = (UserDetails) getIntent().getSerializableExtra("userDetails");
        Picasso.get().load(user.getQrCodeUrl()).into(qrCode);
    }

    private void showFrontSide() {
        if (backLayout.getVisibility() == View.VISIBLE) {
            backLayout.setVisibility(View.GONE);
        }
        if (frontLayout.getVisibility() == View.GONE) {
            frontLayout.setVisibility(View.VISIBLE);
        }
        // Taken from the intent again on each call rather than kept in a field.
        UserDetails user = (UserDetails) getIntent().getSerializableExtra("userDetails");
        userName.setText(user.getName());
        efrId.setText(user.getEfrId());
        employeeType.setText(user.getEmployeeType());
        serviceCategory.setText(user.getServiceCategory());
        city.setText(user.getCityName());
        // The registration date goes through NetworkUtils.formatDate before display.
        partnerSince.setText(NetworkUtils.formatDate(user.getRegistrationDate()));
        phoneNumber.setText(user.getMobile());
        // The photo is requested only for a non-empty URL; otherwise the view keeps whatever image
        // it already shows.
        if (!user.getProfileImageUrl().isEmpty()) {
            Picasso.get().load(user.getProfileImageUrl()).into(userPicture);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; selecting it behaves like the
        // system back action.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
