package com.solnelix.runningman;

import static org.junit.Assert.assertEquals;

import com.solnelix.runningman.ui.LoginAndRegisterActivity;
import com.solnelix.runningman.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {
    @Test
    public void firstLaunchOffersLoginOrRegister() {
        launch(SplashActivity.class);
        assertEquals(LoginAndRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
