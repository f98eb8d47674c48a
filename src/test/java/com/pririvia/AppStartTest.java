package com.pririvia;

import static org.junit.Assert.assertNotNull;

import com.pririvia.app.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStarts() {
        assertNotNull(AppManager.getInstance().getState());
    }
}
