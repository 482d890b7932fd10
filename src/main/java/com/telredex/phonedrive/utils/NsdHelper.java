/*
 * Advertises and discovers a DNS-SD service and moves files between two devices over a WebSocket,
 * where either device can take either role. The receiving side creates an AsyncHttpServer at
 * construction, listens on a port in registerService and advertises that port. The sending side
 * finds and resolves peers with discoverServices and dials them with connectSocketServer. Each
 * transfer follows a string handshake: "Hello Server", "Welcome Client!", "Request Connection!"
 * plus a name, then accept or reject. A batch is "Number Of File:", then per file "File Info:",
 * binary chunks and "File Done:", acknowledged with "File Received:". Shared plain fields hold the
 * batch state, touched from socket callbacks, worker threads and the main thread, and most
 * listener calls are posted to the main looper.
 */
package com.telredex.phonedrive.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.telredex.phonedrive.FileInfo;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NsdHelper {

    private static final String TAG = "MyTag";
    /**
     * The DNS-SD type is used for both registering and discovering; onServiceFound drops any
     * service whose reported type is not exactly this string, trailing dot included.
     */
    private static final String SERVICE_TYPE = "_phonedrive._tcp.";

    private Context mContext;
    private OnNsdHelperListener mListener;

    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.RegistrationListener mRegistrationListener;

    /**
     * The constructor replaces this with a non-empty argument, and onServiceRegistered later
     * overwrites it with the name the system reports. It is used to skip this device's own
     * advertisement and is sent as the device name in connection requests.
     */
    private String mServiceName = "Phone Drive Android";

    /**
     * The receiver-side server is built once in the constructor; registerService makes it listen
     * and unregisterService or a closed client stops it.
     */
    private AsyncHttpServer mSocketServer;
    /**
     * The one sender connected to this device's server; while it is non-null, every further
     * incoming connection is closed at once.
     */
    private WebSocket mClientWebSocket;
    /**
     * Written by acceptConnection and read in the server's socket callbacks, which may run on
     * another thread. Until it is true, count, file info, file done and binary data from the
     * sender are ignored.
     */
    private volatile boolean mClientAccepted = false;
    /**
     * The outgoing connection to a receiver; connectSocketServer does nothing while this is
     * non-null.
     */
    private WebSocket mServerWebSocket;
    /**
     * Bound to the looper of the thread that constructs the helper; it only carries the 30 second
     * accept timeout.
     */
    private Handler mHandler = new Handler();
    private Runnable mTimeoutTimerRunnable;
    /**
     * Set when the receiver answers "Server Accept Connection."; the timeout closes the socket
     * only while it is still false.
     */
    private boolean mServerAccepted = false;

    /**
     * The sender's batch is a private copy of the list; sendedFile is the zero-based index of the
     * file in flight and grows by one per "File Received:" acknowledgement.
     */
    private List<FileInfo> senderFileList = new ArrayList<>();
    private int sendedFile;
    /**
     * Checked by sendFile before a file starts and after each chunk, so a cancel stops the stream
     * at the next chunk boundary.
     */
    private boolean cancelSendFile;
    private boolean startSendFile;

    /**
     * The receiver's batch state: the announced count, the number of completed files, the current
     * file's name, size and byte count, and the stream that is open only while a file is being
     * written.
     */
    private int numberOfFile;
    private int receivedFile;
    private String receiveFilename;
    private int receiveFileSize;
    private int receivedByte;
    private FileOutputStream receiveOutputStream;

    /**
     * The server object is created here but does not listen until registerService, so the same
     * instance can discover, advertise or do both.
     */
    public NsdHelper(Context context, String serviceName, OnNsdHelperListener listener) {
        mContext = context;
        mListener = listener;

        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if(serviceName != null && !serviceName.isEmpty()) {
            mServiceName = serviceName;
        }

        initSocketServer();
    }

    /**
     * Builds a new discovery listener for each discovery run. Found services of the right type and
     * another name are resolved, and the resolved info is passed to the listener on the main
     * thread.
     */
    private void initializeDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "NSD Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "NSD Service discovery success " + service.getServiceName());
                if (!service.getServiceType().equals(SERVICE_TYPE)) {
                    Log.d(TAG, "NSD Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().equals(mServiceName)) {
                    Log.d(TAG, "NSD Same machine: " + mServiceName);
                } else {
                    mNsdManager.resolveService(service, new NsdManager.ResolveListener() {

                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            Log.e(TAG, "NSD Resolve failed" + errorCode);
                        }

                        @Override
                        public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                            // The name is checked again after resolving, as the resolved info can
                            // carry a different name from the found one.
                            if (serviceInfo.getServiceName().equals(mServiceName)) {
                                return;
                            }
                            if(mListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // DNS-SD escapes a space as "\032" in service names, so
                                        // "Phone\032Drive" reaches the listener as "Phone Drive".
                                        // The info object itself is changed before it is handed
                                        // on.
                                        serviceInfo.setServiceName(serviceInfo.getServiceName().replace("\\032", " "));
                                        mListener.onNsdDeviceFound(serviceInfo);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onServiceLost(final NsdServiceInfo service) {
                // Lost services are forwarded without the type or own-name filter used for found
                // services.
                Log.e(TAG, "NSD Service lost" + service);
                if(mListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onNsdDeviceLost(service);
                        }
                    });
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "NSD Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "NSD Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "NSD Discovery failed: Error code:" + errorCode);
            }
        };
    }

    /**
     * Builds a new registration listener for each registration; only the success callback changes
     * state, by storing the name the system actually registered.
     */
    private void initializeRegistrationListener() {

        mRegistrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                mServiceName = serviceInfo.getServiceName();
                Log.d(TAG, "NSD Service registered: " + mServiceName);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "NSD Service registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "NSD Service unregistered: " + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d(TAG, "NSD Service unregistration failed: " + errorCode);
            }
        };
    }

    /**
     * The old discovery is stopped before a new listener is built, because stopDiscovery needs the
     * old listener reference that initializeDiscoveryListener replaces. Both sockets are dropped
     * first, so discovery always starts with no live connection.
     */
    public void discoverServices() {
        stopDiscovery();
        disconnect();
        initializeDiscoveryListener();
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery() {
        if(mDiscoveryListener != null) {
            // The field is cleared after stopping, so a second call without a new discovery does
            // nothing.
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
    }

    /**
     * The port given here is both the port the server listens on and the port that is advertised,
     * so resolved peers dial straight into this server. Any earlier registration and both sockets
     * are torn down first.
     */
    public void registerService(int port) {
        unregisterService();
        disconnect();
        startSocketServer(port);

        initializeRegistrationListener();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(mServiceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    /**
     * The server is stopped here only when no sender is connected. Otherwise the client socket's
     * closed callback stops it later, once this listener field is null.
     */
    public void unregisterService() {
        if(mRegistrationListener != null) {
            mNsdManager.unregisterService(mRegistrationListener);
            mRegistrationListener = null;
        }

        if(mClientWebSocket == null){
            stopSocketServer();
        }
    }

    /**
     * Registers one WebSocket route, "/websocket/", which matches the URI that connectSocketServer
     * builds; server errors are only logged.
     */
    private void initSocketServer(){
        mSocketServer = new AsyncHttpServer();
        mSocketServer.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.e(TAG, "An error occurred", ex);
            }
        });

        mSocketServer.websocket("/websocket/", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                // Only one sender at a time: a second connection is closed without any handshake.
                if (mClientWebSocket != null) {
                    webSocket.close();
                    return;
                }
                mClientWebSocket = webSocket;
                // Each new sender starts unaccepted, so its data is dropped until the app calls
                // acceptConnection(true).
                mClientAccepted = false;
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        // The listener notice and the cleanup of any half-written file run on the
                        // main thread. The two fields below are cleared directly in this callback,
                        // so the next sender can connect without waiting for the posted task.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(mListener != null) {
                                    mListener.onNsdSenderDisconnected();
                                }

                                cancelReceivingAllFile();
                                if (mRegistrationListener == null) {
                                    stopSocketServer();
                                }
                            }
                        });
                        mClientWebSocket = null;
                        mClientAccepted = false;
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        // Handshake step one: the sender's greeting is answered so it will send
                        // its connection request next.
                        if (s.compareTo("Hello Server") == 0) {
                            if(mClientWebSocket != null) {
                                mClientWebSocket.send("Welcome Client!");
                            }

                        } else if (s.startsWith("Request Connection!")) {
                            // The text after the prefix is the sender's name, so "Request
                            // Connection!Alpha" reports "Alpha". The app is expected to answer
                            // through acceptConnection.
                            final String name = s.replace("Request Connection!", "");
                            if(mListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onNsdAcceptConnection(name);
                                    }
                                });
                            }

                        } else if (s.startsWith("Number Of File:") && mClientAccepted) {
                            // Sets the batch total that progress reports show and that ends the
                            // batch once enough files are done; the completed count restarts at
                            // zero.
                            numberOfFile = Integer.parseInt(s.replace("Number Of File:", ""));
                            receivedFile = 0;

                        } else if (s.startsWith("File Info:") && mClientAccepted) {
                            // The split stops at the third part, so a file name that itself
                            // contains ':' stays whole.
                            String splits[] = s.split(":", 3);
                            // Messages with fewer than three parts are ignored and open no file.
                            if(splits.length == 3) {
                                receivedByte = 0;
                                // For "File Info:2048:notes.txt" the size is 2048 and the name is
                                // "notes.txt", and the byte count for the new file restarts at
                                // zero.
                                receiveFileSize = Integer.parseInt(splits[1]);
                                // keep only the last path segment so the file stays inside the download folder
                                receiveFilename = new File(splits[2]).getName();
                                // Opens the output file only when no stream is open. If one is
                                // still open, that stream is closed and the file at the new
                                // receiveFilename is deleted instead. In that case no stream is
                                // left, so the following "File Done:" cancels the batch.
                                createReceiveFileStream();
                                if(mListener != null) {
                                    final String filename = receiveFilename;
                                    // receivedFile counts finished files, so adding one gives the
                                    // 1-based number of the file now arriving.
                                    final int fileNumber = receivedFile + 1;
                                    final int fileTotal = numberOfFile;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.onNsdReceivingFile(filename, 0, fileNumber, fileTotal);
                                        }
                                    });
                                }
                            }

                        } else if (s.startsWith("File Done:") && mClientAccepted) {
                            String splits[] = s.split(":", 3);
                            if(splits.length == 3) {
                                // No open stream means the file was not stored (it could not be
                                // opened, or a write failed and the part was deleted), so the
                                // batch is cancelled on both sides instead of acknowledged.
                                if(receiveOutputStream == null) {
                                    cancelReceivingAllFile();
                                    if(mClientWebSocket != null) {
                                        mClientWebSocket.send("Cancel All File Receiving");
                                    }
                                    return;
                                }
                                // A zero length with flush false closes the stream and so
                                // completes the file on disk.
                                storeData(null, 0, false);
                                receivedFile++;

                                // With numberOfFile 2, the second "File Done:" makes receivedFile
                                // 2 and ends the batch. The stream is already closed, so nothing
                                // is deleted and only the counters and completion notice run.
                                if(numberOfFile <= receivedFile) {
                                    cancelReceivingAllFile();
                                }

                                if(mClientWebSocket != null) {
                                    // The acknowledgement echoes the size and name, and the sender
                                    // starts its next file only when it arrives.
                                    mClientWebSocket.send("File Received:" + splits[1] + ":" + splits[2]);
                                }
                            }

                        } else if (s.compareTo("Cancel All File Sending") == 0) {
                            // The sender cancelled, so the partial file is deleted and the batch
                            // counters reset.
                            cancelReceivingAllFile();

                        } else if (s.compareTo("Disconnect Client") == 0) {
                            // Closing is done on the main thread; the closed callback then clears
                            // the accepted flag and notifies the listener.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mClientWebSocket != null) {
                                        mClientWebSocket.close();
                                        mClientWebSocket = null;
                                    }
                                }
                            });
                        }
                    }
                });
                webSocket.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                        // Binary frames that arrive before acceptance are released without being
                        // stored.
                        if (!mClientAccepted) {
                            byteBufferList.recycle();
                            return;
                        }
                        int length = byteBufferList.remaining();
                        // getBytes copies out everything that remains in the buffer, which is then
                        // written to the open file, if any.
                        storeData(byteBufferList.getBytes(length), length, true);
                        receivedByte += length;
                        if(mListener != null) {
                            final String filename = receiveFilename;
                            // For 16384 of 65536 bytes the percent is 25. A zero announced size
                            // gives NaN or infinity, which the int cast turns into 0 or
                            // Integer.MAX_VALUE.
                            final int percent = (int) (((double) receivedByte / (double) receiveFileSize) * 100);
                            final int fileNumber = receivedFile + 1;
                            final int fileTotal = numberOfFile;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onNsdReceivingFile(filename, percent, fileNumber, fileTotal);
                                }
                            });
                        }
                        byteBufferList.recycle();
                    }
                });
            }
        });
    }

    private void startSocketServer(int port) {
        if(mSocketServer != null) {
            mSocketServer.listen(port);
        }
    }

    private void stopSocketServer() {
        if(mSocketServer != null) {
            mSocketServer.stop();
        }
    }

    /**
     * Does nothing when no sender is connected. A reject leaves the socket open, and the sender
     * closes it when the reject message arrives. Unlike most callbacks, onNsdSenderConnected runs
     * on the caller's thread.
     */
    public void acceptConnection(boolean accept) {
        if(mClientWebSocket != null) {
            mClientAccepted = accept;
            if (accept) {
                mClientWebSocket.send("Server Accept Connection.");
                if(mListener != null) {
                    mListener.onNsdSenderConnected();
                }
            } else {
                mClientWebSocket.send("Server Reject Connection.");
            }
        }
    }

    /**
     * Serves both a cancel and normal batch completion: it deletes only a file whose stream is
     * still open, then resets the counters and reports completion.
     */
    public void cancelReceivingAllFile() {
        removeUncompleteFile();
        receivedFile = 0;
        numberOfFile = 0;
        if(mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onNsdReceiveFileComplete();
                }
            });
        }
    }

    /**
     * Writes go to a "Nearby" folder under the public Downloads directory, named by the last path
     * segment the sender gave.
     */
    private void createReceiveFileStream() {
        if(receiveOutputStream == null) {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String FolderName = "/Nearby/";
            File folder = new File(path + FolderName);
            if (!folder.exists()) {
                // The result of mkdirs is not checked; a folder that cannot be created shows up as
                // the stream constructor throwing below.
                folder.mkdirs();
            }
            File file = new File(path + FolderName, receiveFilename);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Upload file error " + e);
                }
            } else {
                // An existing file of the same name is not skipped; the non-appending stream
                // opened next truncates and overwrites it.
                Log.e(TAG, "Upload file exist " + path + FolderName);
            }
            try {
                receiveOutputStream = new FileOutputStream(file);

            } catch (Exception e) {
                // A null stream makes storeData ignore all later data, and the next "File Done:"
                // then cancels the batch on both sides.
                receiveOutputStream = null;
                Log.e(TAG, "We have other problems..." + e);
            }
        }
        else{
            removeUncompleteFile();
        }
    }

    /**
     * length > 0 writes the bytes. length 0 with flush false closes the file. length 0 with flush
     * true does nothing. After any write error (storage full) the stream is closed and the partial
     * file deleted, and the rest of the file is ignored.
     */
    private void storeData(byte[] data, int length, boolean flush) {
        // When no stream is open, every call does nothing, so chunks for a file that failed to
        // open are silently dropped.
        if(receiveOutputStream != null) {
            try {
                if(length > 0) {
                    receiveOutputStream.write(data, 0, length);
                }
                else if(!flush) {
                    receiveOutputStream.close();
                    receiveOutputStream = null;
                }
            } catch(Exception e) {
                Log.e(TAG, "Receive file error " + e);
                removeUncompleteFile();
            }
        }
    }

    /**
     * Acts only while a stream is open, so a file closed by a normal "File Done:" is never
     * deleted. The path is rebuilt from the current receiveFilename and must match the one used in
     * createReceiveFileStream.
     */
    private void removeUncompleteFile() {
        if(receiveOutputStream != null) {
            try {
                receiveOutputStream.close();
                receiveOutputStream = null;

            } catch(Exception e) {
                // The field is cleared even when close fails, so the delete below still runs and
                // later calls skip the block.
                receiveOutputStream = null;
            }

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String FolderName = "/Nearby/";
            path += FolderName + receiveFilename;
            File file = new File(path);
            file.delete();
        }
    }

    /**
     * Needs a resolved service, since the host address and port come from the info. Returns at
     * once if a receiver connection already exists.
     */
    public void connectSocketServer(final NsdServiceInfo serviceInfo) {
        if(mServerWebSocket != null){
            return;
        }

        String uri = String.format("ws://%s:%d/websocket/", serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
        mServerAccepted = false;
        // Any earlier attempt's timer is removed, so only the latest connection has a timeout
        // pending.
        if(mTimeoutTimerRunnable != null){
            mHandler.removeCallbacks(mTimeoutTimerRunnable);
        }
        mTimeoutTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // After 30000 ms, a connection that is still not accepted is closed, which in turn
                // fires the closed callback and the receiver-disconnected notice.
                if(mServerWebSocket != null && mServerAccepted == false){
                    mServerWebSocket.close();
                }
            }
        };
        mHandler.postDelayed(mTimeoutTimerRunnable, 30000);
        AsyncHttpClient.getDefaultInstance().websocket(uri, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // On failure the method returns before storing any socket, so mServerWebSocket
                // stays null and a later attempt can proceed.
                if (ex != null) {
                    ex.printStackTrace();
                    if(mListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onNsdConnectSocketFail(serviceInfo);
                            }
                        });
                    }
                    return;
                }
                else{
                    if(mListener != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onNsdConnectSocketSuccess(serviceInfo);
                            }
                        });
                    }
                }
                // The socket is stored before the greeting is sent, so the reply handler below can
                // find it.
                mServerWebSocket = webSocket;
                webSocket.send("Hello Server");
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        if (mListener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onNsdReceiverDisconnected();
                                }
                            });
                        }
                        // Clearing these lets a later connectSocketServer call dial again.
                        mServerWebSocket = null;
                        mServerAccepted = false;
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        if (s.compareTo("Welcome Client!") == 0) {
                            if (mServerWebSocket != null) {
                                // Handshake step two: this device's current service name travels
                                // as the requester's name.
                                mServerWebSocket.send("Request Connection!" + mServiceName);
                            }
                        }
                        else if (s.compareTo("Server Accept Connection.") == 0) {
                            if(mListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onNsdReceiverConnected();
                                    }
                                });
                            }
                            // Marking the connection accepted disarms the pending timeout.
                            mServerAccepted = true;

                        } else if (s.compareTo("Server Reject Connection.") == 0) {
                            if (mListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onNsdRequestConnectionRejected();
                                    }
                                });
                            }
                            // On rejection the sender closes and forgets the socket itself, since
                            // the receiver leaves it open.
                            if (mServerWebSocket != null) {
                                mServerWebSocket.close();
                                mServerWebSocket = null;
                                mServerAccepted = false;
                            }
                        } else if (s.startsWith("File Received:")) {
                            String splits[] = s.split(":", 3);
                            if (splits.length == 3) {
                                // Each acknowledgement advances the index, and the next file is
                                // read and sent on a new thread because sendFile blocks. With
                                // three files, the third acknowledgement makes the index 3, which
                                // is not below the size, so the batch ends through
                                // cancelSendingAllFile.
                                sendedFile++;
                                if (senderFileList.size() > sendedFile) {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendFile(senderFileList.get(sendedFile));
                                        }
                                    });
                                    thread.start();
                                } else {
                                    cancelSendingAllFile();
                                }
                            }
                        } else if (s.compareTo("Cancel All File Receiving") == 0) {
                            // The receiver cancelled; the guard keeps a batch that is already
                            // cancelled here from reporting completion twice.
                            if(!cancelSendFile) {
                                cancelSendingAllFile();
                            }
                        } else if (s.compareTo("Disconnect Server") == 0) {
                            if(mServerWebSocket != null) {
                                mServerWebSocket.close();
                                mServerWebSocket = null;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends both roles. Each side sends the peer a notice before closing, and the peer answers it
     * by closing its own end.
     */
    public void disconnect() {
        if(mServerWebSocket != null){
            mServerWebSocket.send("Disconnect Client");
            mServerWebSocket.close();
            mServerWebSocket = null;
        }
        if(mClientWebSocket != null){
            mClientWebSocket.send("Disconnect Server");
            mClientWebSocket.close();
            mClientWebSocket = null;
        }
    }

    /**
     * Nothing happens, not even a completion callback, for an empty list or with no receiver
     * connected. The count is sent first and the first file follows from a new thread after 100
     * ms; every later file is started by the "File Received:" handler.
     */
    public void sendFileList(List<FileInfo> list) {
        if(list.size() > 0 && mServerWebSocket != null) {
            cancelSendFile = false;
            sendedFile = 0;
            senderFileList = new ArrayList<>(list);
            mServerWebSocket.send("Number Of File:" + String.valueOf(list.size()));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(100);
                    sendFile(senderFileList.get(sendedFile));
                }
            });
            thread.start();
        }
    }

    /**
     * Runs on a worker thread and blocks while reading and sending. The length is narrowed to int,
     * so sizes above Integer.MAX_VALUE wrap, and that value is announced in both "File Info:" and
     * "File Done:".
     */
    private void sendFile(final FileInfo fileInfo) {
        File file = new File(fileInfo.getPath());
        int file_size = (int) file.length();
        final int fileNumber = sendedFile + 1;
        final int fileTotal = senderFileList.size();
        if(mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onNsdSendingFile(fileInfo.getName(), 0, fileNumber, fileTotal);
                }
            });
        }
        SystemClock.sleep(50);
        // A lost connection or a cancel made before the file starts ends the whole batch locally.
        if (mServerWebSocket != null && !cancelSendFile) {
            // The receiver keeps only the last path segment of this name and expects exactly this
            // many bytes for its progress.
            mServerWebSocket.send("File Info:" + file_size + ":" + fileInfo.getName());
            int bytesRead;
            int bytesSend = 0;
            // The file is read in 32 KiB pieces, and each piece goes out as one binary frame.
            int bufferSize = 32768;
            byte[] buff = new byte[bufferSize];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                while ((bytesRead = bis.read(buff, 0, buff.length)) > 0) {
                    if (mServerWebSocket != null) {
                        mServerWebSocket.send(buff, 0, bytesRead);
                        if(mListener != null) {
                            bytesSend += bytesRead;
                            // For 32768 of 100000 bytes sent, progress is reported as 32.
                            final int percent = (int) (((double) bytesSend / (double) file_size) * 100);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onNsdSendingFile(fileInfo.getName(), percent, fileNumber, fileTotal);
                                }
                            });
                        }
                    }
                    else{
                        cancelSendingAllFile();
                        bis.close();
                        return;
                    }
                    // The cancel flag is checked after each chunk, so a cancel from another thread
                    // stops the stream after the current chunk.
                    if(bytesRead == -1 || cancelSendFile) {
                        break;
                    }
                }

                bis.close();
                SystemClock.sleep(50);
                if(mServerWebSocket != null) {
                    // After a cancel the receiver is told to drop its partial file; otherwise
                    // "File Done:" repeats the size and name so the acknowledgement can echo them.
                    if(cancelSendFile) {
                        mServerWebSocket.send("Cancel All File Sending");
                    }
                    else {
                        mServerWebSocket.send("File Done:" + file_size + ":" + fileInfo.getName());
                    }
                }
                else{
                    cancelSendingAllFile();
                }

            } catch (IOException e) {
                Log.e(TAG, "Error Socket sendFile = " + e);
                e.printStackTrace();
                // A read error ends the batch only on this side; the receiver is not sent a cancel
                // message.
                cancelSendingAllFile();
            }

        }
        else{
            cancelSendingAllFile();
        }
    }

    /**
     * Used for both cancels and normal completion. Setting the flag stops any running sendFile at
     * its next check, and clearing the list and index leaves no batch for a later acknowledgement
     * to continue.
     */
    public void cancelSendingAllFile() {
        cancelSendFile = true;
        sendedFile = 0;
        senderFileList.clear();
        if(mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onNsdSendFileComplete();
                }
            });
        }
    }

    /**
     * Most of these calls are posted to the main looper, except onNsdSenderConnected, which runs
     * on acceptConnection's caller thread. Progress reports pass a percent and a 1-based file
     * number with the batch total.
     */
    public interface OnNsdHelperListener {
        // NSD listener.
        void onNsdDeviceFound(NsdServiceInfo device);
        void onNsdDeviceLost(NsdServiceInfo device);

        void onNsdConnectSocketSuccess(NsdServiceInfo device);
        void onNsdConnectSocketFail(NsdServiceInfo device);
        void onNsdAcceptConnection(String deviceName);
        void onNsdSenderConnected();
        void onNsdSenderDisconnected();
        void onNsdReceiverConnected();
        void onNsdRequestConnectionRejected();
        void onNsdReceiverDisconnected();
        void onNsdReceivingFile(String filename, int percent, int fileNumber, int fileTotal);
        void onNsdSendingFile(String filename, int percent, int fileNumber, int fileTotal);
        void onNsdReceiveFileComplete();
        void onNsdSendFileComplete();
    }
}
