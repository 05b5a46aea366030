/*
 * Tests the licence RPC client against a LicenseServer started on a free local port. It covers the
 * product catalogue and its file cache, the refusal codes for licence exchange and update, the
 * device-token check, and the factory failing when it cannot load a public key. setUp builds the
 * factory against that server. Each test then makes LicenseRpc instances through rpc(), which
 * share the factory's codec and transport and one cache file. tearDown stops the server unless a
 * test has already stopped it and cleared the field.
 */
package com.sylalor.colornote.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sylalor.colornote.exception.WrappedError;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.Collections;

import app.billing.BillingCodeException;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseRpcTest {
    private LicenseServer server;
    private LicenseRpcFactory factory;
    private File cacheFile;
    private URI baseUri;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, and baseUri records the address it actually
        // bound so rpc() can reach it.
        server = LicenseServer.start(0);
        baseUri = server.uri();
        // The factory is given the package name, the server address, the algorithm name and the
        // path of a public-key resource; rpc() reuses its data codec and transport.
        factory = new LicenseRpcFactory("com.sylalor.colornote", server.uri().toString(), "RSA",
                "license/public_key.der");
        // Every LicenseRpc built in one test points at this same file in the Robolectric app cache
        // dir, so a second instance can read what the first wrote.
        cacheFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "product_catalog.json");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** The rpc as the factory builds it, minus the licence decoder, which needs the missing key. */
    private LicenseRpc rpc(String deviceToken) {
        return new LicenseRpc(baseUri, factory.getDataCodec(), factory.getTransport(), null, deviceToken, cacheFile);
    }

    @Test
    public void catalogueIsListedAndCachedForAMinute() throws Exception {
        assertEquals(Collections.singletonList("com.sylalor.colornote.premium_basic.yearly." + LicenseServer.YEARLY_CODE),
                rpc(null).getProductCatalog().getProductIds());
        assertTrue(cacheFile.exists());

        // within the minute the cached file answers, without the server
        server.stop();
        // Clearing the field keeps tearDown from stopping the server a second time.
        server = null;
        // A brand-new LicenseRpc is built here with no server running, so its single product id
        // can only come from the file the first call wrote.
        assertEquals(1, rpc(null).getProductCatalog().getProductIds().size());
    }

    @Test
    public void refusingServerAndMissingKeyGiveNoLicence() {
        InAppPurchaseDataSigned signed = new InAppPurchaseDataSigned();
        // Only a product id is set in the purchase JSON; the assertions look at the refusal code
        // that comes back, not at how the payload is judged.
        signed.purchaseData = "{\"productId\":\"com.sylalor.colornote.premium_basic.yearly.1\"}";
        signed.signature = "c2ln";

        BillingCodeException refused = assertThrows(BillingCodeException.class,
                () -> rpc("device-token").exchangeLicense("subs", signed));
        // With a device token both calls reach the server, and its REFUSED code comes back in the
        // code field of BillingCodeException.
        assertEquals(LicenseServer.REFUSED, refused.code);
        assertEquals(LicenseServer.REFUSED,
                assertThrows(BillingCodeException.class, () -> rpc("device-token").updateLicense("old")).code);

        // no device token: refused before any call
        assertThrows(IllegalStateException.class, () -> rpc(null).exchangeLicense("subs", signed));

        // no public key resource here: no licence client can be made, so no licence is trusted
        assertThrows(WrappedError.class, () -> factory.createLicenseRpc("device-token", cacheFile));
    }
}
