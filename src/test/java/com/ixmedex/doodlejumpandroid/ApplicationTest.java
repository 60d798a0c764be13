package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, the application's part: MainApplication as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @After
    public void tearDown() {
        Hub.reset();
    }

    @Test
    public void startLoadsNativeAndRegistersHandlers() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        Hub hub = Hub.listen();
        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        save.filename = "probe.txt";
        save.text = "x";
        Hub.fromNative(17, save);
        assertEquals(1, save.status);
    }
}
