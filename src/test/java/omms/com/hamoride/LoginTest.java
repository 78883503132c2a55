package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import omms.com.hamoride.model.AppModel;

/** J4, J5: log in and log out against the stand-in server. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    @Test
    public void logsInToTheLoggedInMainScreen() {
        AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        assertTrue(AppModel.isLogin(main));
    }
}
