/*
 * Stand-in for the network service discovery daemon behind android.net.nsd.NsdManager (the
 * host's mDNS service), which Robolectric does not have: this is a Robolectric shadow of
 * NsdManager, not the real thing, and it reaches no network. Within one process, every
 * NsdManager shares one registry: discoverServices reports each service registered with the same
 * type through onServiceFound (also those registered after the discovery started) and
 * onServiceLost when one is unregistered; resolveService answers onServiceResolved with host
 * 127.0.0.1 and the registered port.
 *
 * At SDK 35 the public registerService and discoverServices calls arrive here at their Executor
 * variants; resolveService is taken at its two-argument form, which ShadowNsdManager would
 * otherwise answer. Callbacks are posted to the main looper and there run through the caller's
 * executor, so a test sees them when it idles the main looper. Robolectric calls no @Resetter of
 * a shadow that is registered through configuration, so the registry empties itself whenever it
 * finds that RuntimeEnvironment.getApplication() changed (a new test). Registered with
 * shadows=com.telredex.phonedrive.shadows.ShadowNsdManagerLocal in
 * src/test/resources/robolectric.properties.
 */
package com.telredex.phonedrive.shadows;

import android.app.Application;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(NsdManager.class)
public class ShadowNsdManagerLocal extends ShadowNsdManager {

    /** One registered service. */
    private static final class Registration {
        final NsdServiceInfo info;
        final Executor executor;

        Registration(NsdServiceInfo info, Executor executor) {
            this.info = info;
            this.executor = executor;
        }
    }

    /** One running discovery. */
    private static final class Discovery {
        final String type;
        final Executor executor;
        final NsdManager.DiscoveryListener listener;

        Discovery(String type, Executor executor, NsdManager.DiscoveryListener listener) {
            this.type = type;
            this.executor = executor;
            this.listener = listener;
        }
    }

    private static Application sOwner;
    private static final Map<NsdManager.RegistrationListener, Registration> sRegistrations =
            new LinkedHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, Discovery> sDiscoveries = new LinkedHashMap<>();

    @Implementation
    protected void registerService(final NsdServiceInfo serviceInfo, int protocolType, Executor executor,
                                   final NsdManager.RegistrationListener listener) {
        checkOwner();
        // A listener already in use here replaces its old registration; NsdManager instead throws
        // IllegalArgumentException.
        sRegistrations.put(listener, new Registration(serviceInfo, executor));
        deliver(executor, new Runnable() {
            @Override
            public void run() {
                listener.onServiceRegistered(serviceInfo);
            }
        });
        for (Discovery discovery : sDiscoveries.values()) {
            if (discovery.type.equals(serviceInfo.getServiceType())) {
                reportFound(discovery, serviceInfo);
            }
        }
    }

    @Implementation
    protected void unregisterService(final NsdManager.RegistrationListener listener) {
        checkOwner();
        // A listener that was never registered gives a NullPointerException below, unlike
        // NsdManager, which throws IllegalArgumentException.
        final Registration registration = sRegistrations.remove(listener);
        deliver(registration.executor, new Runnable() {
            @Override
            public void run() {
                listener.onServiceUnregistered(registration.info);
            }
        });
        for (final Discovery discovery : sDiscoveries.values()) {
            if (discovery.type.equals(registration.info.getServiceType())) {
                final NsdServiceInfo lost = describe(registration.info);
                deliver(discovery.executor, new Runnable() {
                    @Override
                    public void run() {
                        discovery.listener.onServiceLost(lost);
                    }
                });
            }
        }
    }

    @Implementation
    protected void discoverServices(final String serviceType, int protocolType, Network network,
                                    Executor executor, final NsdManager.DiscoveryListener listener) {
        checkOwner();
        Discovery discovery = new Discovery(serviceType, executor, listener);
        sDiscoveries.put(listener, discovery);
        deliver(executor, new Runnable() {
            @Override
            public void run() {
                listener.onDiscoveryStarted(serviceType);
            }
        });
        for (Registration registration : sRegistrations.values()) {
            if (registration.info.getServiceType().equals(serviceType)) {
                reportFound(discovery, registration.info);
            }
        }
    }

    @Implementation
    protected void stopServiceDiscovery(final NsdManager.DiscoveryListener listener) {
        checkOwner();
        // A listener with no running discovery gives a NullPointerException below; NsdManager
        // throws IllegalArgumentException instead.
        final Discovery discovery = sDiscoveries.remove(listener);
        deliver(discovery.executor, new Runnable() {
            @Override
            public void run() {
                listener.onDiscoveryStopped(discovery.type);
            }
        });
    }

    @Implementation
    protected void resolveService(final NsdServiceInfo serviceInfo, final NsdManager.ResolveListener listener) {
        checkOwner();
        NsdServiceInfo match = null;
        for (Registration registration : sRegistrations.values()) {
            if (registration.info.getServiceType().equals(serviceInfo.getServiceType())
                    && registration.info.getServiceName().equals(serviceInfo.getServiceName())) {
                match = describe(registration.info);
                match.setPort(registration.info.getPort());
                match.setHost(InetAddress.getLoopbackAddress());
            }
        }
        final NsdServiceInfo resolved = match;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resolved != null) {
                    listener.onServiceResolved(resolved);
                } else {
                    // The service went away between onServiceFound and this call.
                    listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
                }
            }
        });
    }

    /** Empties the registry when a new application (a new test) has taken over the process. */
    private static void checkOwner() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != sOwner) {
            sRegistrations.clear();
            sDiscoveries.clear();
            sOwner = application;
        }
    }

    private static void reportFound(final Discovery discovery, NsdServiceInfo info) {
        final NsdServiceInfo found = describe(info);
        deliver(discovery.executor, new Runnable() {
            @Override
            public void run() {
                discovery.listener.onServiceFound(found);
            }
        });
    }

    /** What discovery reports: a name and a type, without host or port until resolved. */
    private static NsdServiceInfo describe(NsdServiceInfo info) {
        NsdServiceInfo described = new NsdServiceInfo();
        described.setServiceName(info.getServiceName());
        described.setServiceType(info.getServiceType());
        return described;
    }

    /** Posts the callback to the main looper, where it runs through the caller's executor. */
    private static void deliver(final Executor executor, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executor.execute(callback);
            }
        });
    }
}
