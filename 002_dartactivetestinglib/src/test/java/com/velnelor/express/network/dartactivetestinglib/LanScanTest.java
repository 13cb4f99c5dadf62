/*
 * Checks VendorLookupAPI against a stub server for a known MAC, an unknown MAC and a stopped
 * server. It also checks Device and LANScanTask on the loopback address, which answers probes but
 * has no MAC.
 */
package com.velnelor.express.network.dartactivetestinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnelor.express.network.stubs.DartStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LAN probes on the loopback network only, and the vendor lookup against the stub. */
@RunWith(RobolectricTestRunner.class)
public class LanScanTest {

    @Test
    public void vendorComesFromTheLookupService() throws Exception {
        DartStubServer stub = new DartStubServer();
        stub.start();
        try {
            assertEquals("American Micro-Fuel Device Corp.", new VendorLookupAPI("00:22:72:01:02:03").getVendor());
            // A MAC the stub does not know gives null rather than an empty string.
            assertNull(new VendorLookupAPI("ff:ff:ff:00:00:00").getVendor());
        } finally {
            stub.stop();
        }
        // With the stub stopped the connect fails, and getVendor returns null instead of throwing.
        assertNull("no service", new VendorLookupAPI("00:22:72:01:02:03").getVendor());
    }

    @Test
    public void loopbackDeviceAnswersButHasNoKnownMac() {
        Device device = new Device("127.0.0.1");
        assertEquals("127.0.0.1", device.getIp());
        assertTrue(device.isPingable(1000));
        assertFalse("the loopback interface has no MAC", device.hasNetworkInterface());
        assertFalse(device.isFoundInARP());
        assertEquals(Device.Type.OTHER, device.getType());
        assertNull(device.getMac());
        assertTrue("a scan returns only devices with a known MAC", new LANScanTask("127.0.0.1").scan().isEmpty());
    }
}
