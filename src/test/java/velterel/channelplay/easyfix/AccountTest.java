package velterel.channelplay.easyfix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1-J4: log in, forgot password, change password, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRun {
    @Test
    public void logInOpensTheMainScreen() {
        MainScreenActivity main = logIn(MANAGER, MANAGER_PASSWORD);
        assertNotNull(main);
    }
}
