/*
 * Sweeps hosts 1 to 254 that share the address's first three octets, using a fixed pool of 32
 * threads with one Callable per host wrapping a Device probe. Futures are read back in host order,
 * so the returned list is sorted by host number.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Callable;

/**
 * Finds the devices of the /24 network of one IPv4 address that answer a ping or a connect and
 * whose MAC address is known.
 */
public class LANScanTask {
    /**
     * Timeout for each ping and connect probe; a silent host costs up to twice this, because
     * connect is tried after a failed ping.
     */
    private static final int TIMEOUT_MS = 500;
    private static final int THREADS = 32;

    private final String ip;

    public LANScanTask(String ip) {
        this.ip = ip;
    }

    /**
     * Probes hosts 1 to 254 in parallel; a device's MAC comes from this device's own interface or
     * from the ARP table.
     */
    public List<Device> scan() {
        List<Device> devices = new ArrayList<Device>();
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<Device>> probes = new ArrayList<Future<Device>>();
            for (int host = 1; host <= 254; host++) {
                final String hostIp = prefix + host;
                probes.add(pool.submit(new Callable<Device>() {
                    @Override
                    public Device call() {
                        Device device = new Device(hostIp);
                        // The || short-circuits, so connect runs only when ping fails, and the MAC
                        // checks run only for hosts that answered one of them.
                        if ((device.isPingable(TIMEOUT_MS) || device.isConnectible(TIMEOUT_MS))
                                && (device.hasNetworkInterface() || device.isFoundInARP()))
                            return device;
                        return null;
                    }
                }));
            }
            for (Future<Device> probe : probes) {
                // get() blocks until that probe ends; an exception from any probe jumps out of
                // this loop, and the devices gathered so far are returned.
                Device device = probe.get();
                if (device != null)
                    devices.add(device);
            }
        } catch (Exception e) {
            Log.d("DART_LANSCAN", "Exception in LANScanTask", e);
        } finally {
            // shutdownNow interrupts probes still running after an early exit, so pool threads do
            // not linger.
            pool.shutdownNow();
        }
        return devices;
    }
}
