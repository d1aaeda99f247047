package com.example.bim_inspector.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.license.LicenseManager;
import app.license.LicenseServerStandIn;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseRefreshWorkerTest {

    @Test
    public void theWorkerRunsWithoutAKeySendsNothingAndLeavesTheAppFree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LicenseServerStandIn server = new LicenseServerStandIn(context)) {
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(),
                    new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(),
                    null, null);
            LicenseRefreshWorker worker = new LicenseRefreshWorker(context, params);

            Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> worker.doWork(continuation));

            assertEquals(ListenableWorker.Result.success(), result);
            assertTrue(server.actions.isEmpty());
            LicenseManager manager = new LicenseManager(context);
            assertEquals("free", manager.getLicenseStatus().plan);
            assertEquals(false, manager.getLicenseStatus().getHasProAccess());
        }
    }
}
