/*
 * Stand-in for the network service discovery daemon behind android.net.nsd.NsdManager (the
 * host's mDNS service), which Robolectric does not have: this is a Robolectric shadow of
 * NsdManager, not the real thing, and it reaches no network. Within one process, every
 * NsdManager shares one registry: discoverServices reports each service registered with the same
 * type through onServiceFound (also those registered after the discovery started) and
 * onServiceLost when one is unregistered; resolveService answers onServiceResolved with host
 * 127.0.0.1 and the registered port. A registration whose name is taken by another service of the
 * same type is renamed "name (2)", "name (3)" and so on, as a real network would do.
 *
 * Callbacks are posted to the main looper and there run through the executor the caller gave (the
 * public calls without an executor use a direct one), so a test sees them when it idles the main
 * looper. Robolectric calls no @Resetter of a shadow that is registered through configuration, so
 * the registry empties itself whenever it finds that RuntimeEnvironment.getApplication() changed
 * (a new test). Registered with shadows=com.telredex.phonedrive.shadows.ShadowNsdManagerLocal in
 * src/test/resources/robolectric.properties.
 */
package com.telredex.phonedrive.shadows;

import android.app.Application;
import android.net.Network;
import android.net.nsd.DiscoveryRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

@Implements(NsdManager.class)
public class ShadowNsdManagerLocal extends ShadowNsdManager {

    /** One registered service. */
    private static final class Registration {
        final NsdServiceInfo info;
        final Executor executor;
        final NsdManager.RegistrationListener listener;

        Registration(NsdServiceInfo info, Executor executor, NsdManager.RegistrationListener listener) {
            this.info = info;
            this.executor = executor;
            this.listener = listener;
        }
    }

    /** One running discovery and the registrations it has reported found. */
    private static final class Discovery {
        final String requestedType;
        final String type;
        final Executor executor;
        final NsdManager.DiscoveryListener listener;
        final Set<Registration> reported = new HashSet<>();

        Discovery(String requestedType, Executor executor, NsdManager.DiscoveryListener listener) {
            this.requestedType = requestedType;
            this.type = normalizeType(requestedType);
            this.executor = executor;
            this.listener = listener;
        }
    }

    private static final Executor DIRECT_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private static final Object sLock = new Object();
    private static Application sOwner;
    private static final Map<NsdManager.RegistrationListener, Registration> sRegistrations =
            new LinkedHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, Discovery> sDiscoveries = new LinkedHashMap<>();
    private static final Set<NsdManager.ResolveListener> sResolving = new HashSet<>();

    // ------------------------------------------------------------------------------ register

    @Implementation
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType,
                                   NsdManager.RegistrationListener listener) {
        registerService(serviceInfo, protocolType, DIRECT_EXECUTOR, listener);
    }

    @Implementation
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, Executor executor,
                                   NsdManager.RegistrationListener listener) {
        checkListener(listener);
        checkProtocol(protocolType);
        checkExecutor(executor);
        if (serviceInfo == null) {
            throw new IllegalArgumentException("NsdServiceInfo cannot be null");
        }
        if (TextUtils.isEmpty(serviceInfo.getServiceName())) {
            throw new IllegalArgumentException("Service name cannot be empty");
        }
        if (TextUtils.isEmpty(serviceInfo.getServiceType())) {
            throw new IllegalArgumentException("Service type cannot be empty");
        }
        if (serviceInfo.getPort() <= 0) {
            throw new IllegalArgumentException("Invalid port number");
        }

        final Registration registration;
        final List<Discovery> interested = new ArrayList<>();
        synchronized (sLock) {
            checkOwner();
            checkListenerFree(listener);
            String type = normalizeType(serviceInfo.getServiceType());
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(uniqueName(serviceInfo.getServiceName(), type));
            info.setServiceType(type);
            info.setPort(serviceInfo.getPort());
            for (Map.Entry<String, byte[]> attribute : serviceInfo.getAttributes().entrySet()) {
                info.setAttribute(attribute.getKey(), attribute.getValue());
            }
            registration = new Registration(info, executor, listener);
            sRegistrations.put(listener, registration);
            for (Discovery discovery : sDiscoveries.values()) {
                if (discovery.type.equals(type)) {
                    discovery.reported.add(registration);
                    interested.add(discovery);
                }
            }
        }

        final NsdServiceInfo registered = copyForRegistrant(registration.info);
        deliver(executor, new Runnable() {
            @Override
            public void run() {
                registration.listener.onServiceRegistered(registered);
            }
        });
        for (Discovery discovery : interested) {
            reportFound(discovery, registration);
        }
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        checkListener(listener);
        final Registration registration;
        final List<Discovery> interested = new ArrayList<>();
        synchronized (sLock) {
            checkOwner();
            registration = sRegistrations.remove(listener);
            if (registration == null) {
                throw new IllegalArgumentException("listener not registered");
            }
            for (Discovery discovery : sDiscoveries.values()) {
                if (discovery.reported.remove(registration)) {
                    interested.add(discovery);
                }
            }
        }

        final NsdServiceInfo unregistered = copyForRegistrant(registration.info);
        deliver(registration.executor, new Runnable() {
            @Override
            public void run() {
                registration.listener.onServiceUnregistered(unregistered);
            }
        });
        for (final Discovery discovery : interested) {
            final NsdServiceInfo lost = foundInfo(registration.info);
            deliver(discovery.executor, new Runnable() {
                @Override
                public void run() {
                    if (isRunning(discovery)) {
                        discovery.listener.onServiceLost(lost);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------------------ discover

    @Implementation
    protected void discoverServices(String serviceType, int protocolType,
                                    NsdManager.DiscoveryListener listener) {
        discoverServices(serviceType, protocolType, (Network) null, DIRECT_EXECUTOR, listener);
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, Network network,
                                    Executor executor, NsdManager.DiscoveryListener listener) {
        startDiscovery(serviceType, protocolType, executor, listener);
    }

    @Implementation
    protected void discoverServices(DiscoveryRequest discoveryRequest, Executor executor,
                                    NsdManager.DiscoveryListener listener) {
        if (discoveryRequest == null) {
            throw new IllegalArgumentException("DiscoveryRequest cannot be null");
        }
        startDiscovery(discoveryRequest.getServiceType(), discoveryRequest.getProtocolType(),
                executor, listener);
    }

    private void startDiscovery(String serviceType, int protocolType, Executor executor,
                                final NsdManager.DiscoveryListener listener) {
        if (TextUtils.isEmpty(serviceType)) {
            throw new IllegalArgumentException("Service type cannot be empty");
        }
        checkListener(listener);
        checkProtocol(protocolType);
        checkExecutor(executor);

        final Discovery discovery = new Discovery(serviceType, executor, listener);
        final List<Registration> present = new ArrayList<>();
        synchronized (sLock) {
            checkOwner();
            checkListenerFree(listener);
            sDiscoveries.put(listener, discovery);
            for (Registration registration : sRegistrations.values()) {
                if (registration.info.getServiceType().equals(discovery.type)) {
                    discovery.reported.add(registration);
                    present.add(registration);
                }
            }
        }

        deliver(executor, new Runnable() {
            @Override
            public void run() {
                listener.onDiscoveryStarted(discovery.requestedType);
            }
        });
        for (Registration registration : present) {
            reportFound(discovery, registration);
        }
    }

    @Implementation
    protected void stopServiceDiscovery(final NsdManager.DiscoveryListener listener) {
        checkListener(listener);
        final Discovery discovery;
        synchronized (sLock) {
            checkOwner();
            discovery = sDiscoveries.remove(listener);
            if (discovery == null) {
                throw new IllegalArgumentException("listener not registered");
            }
            discovery.reported.clear();
        }
        deliver(discovery.executor, new Runnable() {
            @Override
            public void run() {
                listener.onDiscoveryStopped(discovery.requestedType);
            }
        });
    }

    // ------------------------------------------------------------------------------ resolve

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        resolveService(serviceInfo, DIRECT_EXECUTOR, listener);
    }

    @Implementation
    protected void resolveService(final NsdServiceInfo serviceInfo, Executor executor,
                                  final NsdManager.ResolveListener listener) {
        checkListener(listener);
        checkExecutor(executor);
        if (serviceInfo == null) {
            throw new IllegalArgumentException("NsdServiceInfo cannot be null");
        }

        NsdServiceInfo match = null;
        synchronized (sLock) {
            checkOwner();
            if (!sResolving.add(listener)) {
                throw new IllegalArgumentException("listener already in use");
            }
            String type = normalizeType(serviceInfo.getServiceType());
            for (Registration registration : sRegistrations.values()) {
                if (registration.info.getServiceType().equals(type)
                        && registration.info.getServiceName().equalsIgnoreCase(serviceInfo.getServiceName())) {
                    match = registration.info;
                    break;
                }
            }
        }

        final NsdServiceInfo resolved = match == null ? null : resolvedInfo(match);
        deliver(executor, new Runnable() {
            @Override
            public void run() {
                synchronized (sLock) {
                    sResolving.remove(listener);
                }
                if (resolved != null) {
                    listener.onServiceResolved(resolved);
                } else {
                    listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
                }
            }
        });
    }

    // ------------------------------------------------------------------------------ helpers

    /** Empties the registry when a new application (a new test) has taken over the process. */
    private static void checkOwner() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != sOwner) {
            sRegistrations.clear();
            sDiscoveries.clear();
            sResolving.clear();
            sOwner = application;
        }
    }

    private static void checkListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
    }

    private static void checkExecutor(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("executor cannot be null");
        }
    }

    private static void checkProtocol(int protocolType) {
        if (protocolType != NsdManager.PROTOCOL_DNS_SD) {
            throw new IllegalArgumentException("Unsupported protocol");
        }
    }

    private static void checkListenerFree(Object listener) {
        if (sRegistrations.containsKey(listener) || sDiscoveries.containsKey(listener)) {
            throw new IllegalArgumentException("listener already in use");
        }
    }

    /** "_x._tcp", "_x._tcp." and "_X._TCP" all name the same type, kept as "_x._tcp.". */
    private static String normalizeType(String type) {
        String normalized = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + ".";
    }

    /** The name itself, or "name (n)" when another service of the type already holds it. */
    private static String uniqueName(String name, String type) {
        String candidate = name;
        int suffix = 2;
        while (nameTaken(candidate, type)) {
            candidate = name + " (" + suffix + ")";
            suffix++;
        }
        return candidate;
    }

    private static boolean nameTaken(String name, String type) {
        for (Registration registration : sRegistrations.values()) {
            if (registration.info.getServiceType().equals(type)
                    && registration.info.getServiceName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRunning(Discovery discovery) {
        synchronized (sLock) {
            return sDiscoveries.get(discovery.listener) == discovery;
        }
    }

    private static void reportFound(final Discovery discovery, final Registration registration) {
        final NsdServiceInfo found = foundInfo(registration.info);
        deliver(discovery.executor, new Runnable() {
            @Override
            public void run() {
                boolean stillThere;
                synchronized (sLock) {
                    stillThere = sDiscoveries.get(discovery.listener) == discovery
                            && discovery.reported.contains(registration);
                }
                if (stillThere) {
                    discovery.listener.onServiceFound(found);
                }
            }
        });
    }

    /** What the registrant is told: the (possibly renamed) name, the type and the port. */
    private static NsdServiceInfo copyForRegistrant(NsdServiceInfo info) {
        NsdServiceInfo copy = new NsdServiceInfo();
        copy.setServiceName(info.getServiceName());
        copy.setServiceType(info.getServiceType());
        copy.setPort(info.getPort());
        return copy;
    }

    /** What discovery reports: a name and a type, without host or port until resolved. */
    private static NsdServiceInfo foundInfo(NsdServiceInfo info) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(info.getServiceName());
        found.setServiceType(info.getServiceType());
        return found;
    }

    private static NsdServiceInfo resolvedInfo(NsdServiceInfo info) {
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(info.getServiceName());
        resolved.setServiceType(info.getServiceType());
        resolved.setPort(info.getPort());
        resolved.setHost(loopback());
        for (Map.Entry<String, byte[]> attribute : info.getAttributes().entrySet()) {
            resolved.setAttribute(attribute.getKey(), attribute.getValue());
        }
        return resolved;
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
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
