package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.content.TrustedTimeKt;
import app.util.AppHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

    @Test
    public void theShippedKeyVerifiesNoTokenAndForgedTokensAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String shippedKey;
        try (java.io.InputStream in = context.getResources().openRawResource(com.example.bim_inspector.R.raw.license_public_key)) {
            shippedKey = new String(in.readAllBytes(), "UTF-8");
        }
        String payload = TokenUtils.encodeBytes(("{\"plan\":\"professional\",\"issued_at\":1,"
                + "\"expires\":9999999999,\"offline_until\":9999999999}").getBytes("UTF-8"));
        String token = payload + "." + TokenUtils.encodeBytes(new byte[64]);

        LicenseState shipped = AppHelpers.verifyLicenseToken(token, shippedKey, "d", 100L, "h");
        assertFalse(shipped.active);
        assertFalse(shipped.getHasProAccess());
        LicenseState malformed = AppHelpers.verifyLicenseToken("not-a-token", shippedKey, "d", 100L, "h");
        assertFalse(malformed.active);
        assertEquals("free", malformed.plan);
    }

    @Test
    public void keyStorageRoundTripsAndAGarbledValueReadsAsNothing() throws Exception {
        LicenseServerStandIn.installDeviceKeyStore();
        Context context = RuntimeEnvironment.getApplication();
        KeyStorage storage = new KeyStorage(context, true);
        assertNull(storage.read());
        storage.write("BIM1-0123ABCD-0123ABCD-0123ABCD-0123ABCD");
        assertEquals("BIM1-0123ABCD-0123ABCD-0123ABCD-0123ABCD", new KeyStorage(context, true).read());
        assertNotEquals("BIM1-0123ABCD-0123ABCD-0123ABCD-0123ABCD", storage.getPrefs().getString("value", null));
        assertNull(new KeyStorage(context, false).read());

        storage.getPrefs().edit().putString("value", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertNull(storage.read());
        storage.clear();
        assertNull(storage.read());
    }

    @Test
    public void theTrustedClockNeverGoesBack() {
        LicenseCheckpoint stored = new LicenseCheckpoint(1_000_000L, 50_000L, 3);
        // Wall clock turned back an hour, 10 s after the checkpoint on the same boot.
        assertEquals(1_000_010L, TrustedTimeKt.resolveTrustedTime(stored, 996_400L, 60_000L, 3).trustedSeconds);
        // After a reboot the elapsed time restarts: the checkpoint itself is the floor.
        assertEquals(1_000_000L, TrustedTimeKt.resolveTrustedTime(stored, 996_400L, 1_000L, 4).trustedSeconds);
        // A later wall clock is taken as it is.
        assertEquals(2_000_000L, TrustedTimeKt.resolveTrustedTime(stored, 2_000_000L, 60_000L, 3).trustedSeconds);
    }

    @Test
    public void requestsAreCheckedBeforeAnythingIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LicenseServerStandIn server = new LicenseServerStandIn(context)) {
            LicenseManager manager = new LicenseManager(context);
            try {
                manager.activate("BIM2-0123ABCD-0123ABCD-0123ABCD-0123ABCD", "");
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Проверьте ключ: он должен начинаться с BIM1-", e.getMessage());
            }
            try {
                manager.activate("BIM1-0123ABCD-0123ABCD-0123ABCD-0123ABCD", "BIMC-0123456789-0123456789-0123456789");
                fail();
            } catch (IllegalArgumentException expected) {
                // A seat identifier is at most 32 characters.
            }
            assertEquals(java.util.Collections.emptyList(), server.actions);
            // A lowercase key is normalised, reaches the server, and the refusal carries its code.
            try {
                manager.activate(" bim1-0123abcd-0123abcd-0123abcd-0123abcd ", "");
                fail();
            } catch (Exception thrown) {
                LicenseException e = (LicenseException) thrown;
                assertEquals(LicenseServerStandIn.CODE, e.code);
                assertEquals(LicenseServerStandIn.MESSAGE, e.getMessage());
            }
            assertEquals(java.util.Arrays.asList("challenge", "activate"), server.actions);
            assertFalse(manager.hasStoredKey());
        }
    }
}
