package com.solrozo.qcm.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class QMServiceTest {

    @Test
    public void theScanServiceIndexesAPackagePlacedInTheWorkspaceAndKeepsWhenItRan() throws Exception {
        File root = new File(QcmMaker.getInstance().getFilesDir(), "workspace");
        root.mkdirs();
        QcmFile biology = Quasatro.newQcmFile(new File(root, "Biology.qcm"));
        biology.getSummary().setId("bio");
        Quasatro.save(biology);
        DataManager.getWorkspaceManager().setRootPath(root.getAbsolutePath());
        assertTrue(DataManager.getInstance().getUrisById("bio").isEmpty());

        QMService.start(QcmMaker.getInstance());
        Intent started = shadowOf(QcmMaker.getInstance()).getNextStartedService();
        Robolectric.buildService(QMService.class, started).create().startCommand(0, 1);
        long until = System.currentTimeMillis() + 10000;
        while (QMService.isRunning() && System.currentTimeMillis() < until)
            Thread.sleep(20);

        assertFalse(QMService.isRunning());
        assertEquals(List.of(biology.getUriString()), DataManager.getInstance().getUrisById("bio"));
        assertTrue(QMService.getLastPackageScanTime() >= QMService.getLastScheduled());
        assertTrue(QMService.getLastMediaScanTime() >= QMService.getLastPackageScanTime());
    }
}
