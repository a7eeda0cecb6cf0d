/*
 * Each test gets a fresh core: the service is created and started, the test polls the core state
 * up to 200 times at 50 ms, logs in with the account from system properties, and destroys the
 * service afterwards. Folder tests make their files on disk under the lima.device.root property
 * and then go through DataManager, with a System.nanoTime suffix so names differ between runs.
 */
package com.fennelin.lima.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.CoreService.CoreState;
import com.valrotor.core.exception.LimaErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device commands through DataManager, with the core started by CoreService and logged in. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerCoreTest {

    /**
     * System.getProperty gives null for an unset property, so without these the login is called
     * with nulls.
     */
    private static final String EMAIL = System.getProperty("lima.device.email");
    private static final String PASSWORD = System.getProperty("lima.device.password");

    private final Context context = RuntimeEnvironment.getApplication();
    private final DataManager dataManager = DataManager.getInstance(context);
    private ServiceController<CoreService> service;

    @Before
    public void startCoreAndLogIn() throws Exception {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start ID 1 after create() has
        // run onCreate.
        service = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
        // After 200 polls, about 10 s, the loop ends without failing and login runs whatever the
        // core state is.
        for (int i = 0; i < 200 && CoreService.getCoreState() != CoreState.ECORE_STATE_READY; i++) {
            Thread.sleep(50);
        }
        dataManager.login(EMAIL, PASSWORD);
    }

    @After
    public void stopCore() {
        service.destroy();
    }

    @Test
    public void logsInWithTheDeviceAccountAndRefusesAWrongPassword() throws Exception {
        assertTrue(CoreService.isCoreIdle());
        assertEquals(EMAIL, dataManager.getStatus().getUsername());
        try {
            dataManager.login(EMAIL, PASSWORD + "-wrong");
            fail("login with a wrong password");
        } catch (LimaErrorException e) {
            // Only error code -13 passes; another code fails the assertion and any other exception
            // ends the test as an error.
            assertEquals(-13, e.getCode());
        }
    }

    @Test
    public void listsAFolderOfTheDevice() throws Exception {
        // new File with a parent treats the leading slash as part of a relative child, so the
        // folder lands under lima.device.root.
        String path = "/list-" + System.nanoTime();
        File folder = new File(System.getProperty("lima.device.root"), path);
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(folder, "photo.jpg").toPath(), new byte[]{1, 2, 3});

        LIFolder listed = new LIFolder(path);
        dataManager.populateFolderCsv(listed);

        List<String> names = new ArrayList<>();
        for (LINode node : listed.getNodes()) {
            names.add(node.getNameWithExtension());
        }
        // Names are sorted before comparing, so the check does not depend on the order the listing
        // gives.
        Collections.sort(names);
        assertEquals(List.of("notes.txt", "photo.jpg"), names);
    }

    @Test
    public void aFolderWithADotInItsNameKeepsItsWholeName() throws Exception {
        String path = "/dotted-" + System.nanoTime();
        assertTrue(new File(System.getProperty("lima.device.root"), path + "/v1.2").mkdirs());

        LIFolder listed = new LIFolder(path);
        dataManager.populateFolder(listed);
        // The only node is the v1.2 subfolder, and getName must return it whole, with nothing cut
        // off after the dot.
        assertEquals("v1.2", listed.getNodes().get(0).getName());
    }

    @Test
    public void deletesAFolderThatHoldsAHiddenFile() throws Exception {
        String path = "/delete-" + System.nanoTime();
        File folder = new File(System.getProperty("lima.device.root"), path);
        assertTrue(folder.mkdirs());
        // An empty dot file sits beside notes.txt, so the delete must also remove hidden entries
        // for the folder itself to go.
        Files.write(new File(folder, ".nomedia").toPath(), new byte[0]);
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes());

        dataManager.deleteNode(new LIFolder(path));
        assertFalse(folder.exists());
    }

    @Test
    public void writesAFileAndReadsItBack() throws Exception {
        String path = "/written-" + System.nanoTime() + ".txt";
        assertTrue(dataManager.writeStringToPath(context, "hello from the phone", path));
        assertArrayEquals("hello from the phone".getBytes(), dataManager.readFile(path));
    }
}
