/*
 * Finds nearby phones and moves batches of files between them over two transports: Google Nearby
 * Connections with the P2P_STAR strategy, and an NsdHelper service on the local network. Devices
 * found by either transport are merged into one ListView. Tapping an entry makes the discovering
 * side request a connection, and the advertising side asks the listener before accepting. Once
 * connected, the sender sends a file count, then for each file a name message followed by the file
 * payload. The receiver pairs each name with its finished file payload by payload id and renames
 * the file. connectedEndpointId is the shared switch: when it is non-null, sending, cancelling and
 * disconnecting go through Nearby, and when it is null they go to nsdHelper.
 */
package com.telredex.phonedrive;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telredex.phonedrive.utils.NsdHelper;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class NearbyManager {
    /**
     * Both flags are static, so they are shared by every instance. They are set before the
     * asynchronous start succeeds and are reset by the failure and cancel listeners, so a later
     * start can retry.
     */
    private static boolean mIsDiscovering = false;
    private static boolean mIsAdvertising = false;
    /**
     * Static name shown to peers. It is set in the constructor and again in startAdvertising, and
     * it is passed to NsdHelper and to requestConnection.
     */
    static String deviceName;

    static String SERVICE_TYPE = "_phonedrive._tcp.";

    private ArrayAdapter<String> syncAdaptor;
    private ListView syncListView;
    private ProgressBar progressBar;
    private TextView textView;

    /**
     * Display names backing the list adapter, kept parallel to foundNearbyList: index i here names
     * entry i there, and the list-click handler relies on this to map a row position back to its
     * device.
     */
    private List<String> nameList = new ArrayList<>();

    /**
     * One device found by either transport. For a Nearby entry only discoveredInfo and endpointId
     * are set; for an NSD entry only serviceInfo is set. The click handler picks the transport by
     * whether serviceInfo is null.
     */
    private class MyDiscoveredEndpointInfo {
        DiscoveredEndpointInfo discoveredInfo;
        NsdServiceInfo serviceInfo;
        String endpointId;

        MyDiscoveredEndpointInfo(DiscoveredEndpointInfo discoveredInfo, String endpointId) {
            this.discoveredInfo = discoveredInfo;
            this.endpointId = endpointId;
        }
        MyDiscoveredEndpointInfo(NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }
    }

    private List<MyDiscoveredEndpointInfo> foundNearbyList = new ArrayList<>();

    // Nearby
    private final EndpointDiscoveryCallback endpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(
                        String endpointId, DiscoveredEndpointInfo info) {

                    // Duplicates are detected by endpointId. NSD entries have a null endpointId
                    // and are skipped, so a device seen over both transports gets two rows.
                    boolean found = false;

                    for (MyDiscoveredEndpointInfo item : foundNearbyList) {
                        if (item.endpointId != null && item.endpointId.compareTo(endpointId) == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        foundNearbyList.add(new MyDiscoveredEndpointInfo(info, endpointId));
                        nameList.add(info.getEndpointName());
                        // syncAdaptor is built by setupListView inside startDiscovery, before
                        // Nearby discovery begins.
                        syncAdaptor.notifyDataSetChanged();

                        refreshListView();
                    }
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    // Only the first match is removed. The break also stops the for-each after the
                    // list has been changed, because continuing would throw
                    // ConcurrentModificationException.
                    for (MyDiscoveredEndpointInfo item : foundNearbyList) {
                        if (item.endpointId != null && item.endpointId.compareTo(endpointId) == 0) {
                            // Removal is by index, as nameList holds each entry's name at its
                            // place in foundNearbyList, whatever names the others share.
                            nameList.remove(foundNearbyList.indexOf(item));
                            foundNearbyList.remove(item);
                            syncAdaptor.notifyDataSetChanged();

                            refreshListView();
                            break;
                        }
                    }
                }
            };

    /**
     * Set only when a Nearby connection succeeds and cleared on error or disconnect. The null
     * state is what routes sendFileList, the cancel methods and disconnect to nsdHelper instead.
     */
    private String connectedEndpointId;

    /**
     * Callback for connections this device asked for through requestConnection in the list-click
     * handler, so this side is the sender. It accepts every initiated connection at once, without
     * asking the user, and registers payloadCallback for the transfer.
     */
    private final ConnectionLifecycleCallback discoverLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    mConnectionsClient.acceptConnection(endpointId, payloadCallback);
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    switch (result.getStatus().getStatusCode()) {
                        case ConnectionsStatusCodes.STATUS_OK:
                            // We're connected! Can now start sending and receiving data.
                            connectedEndpointId = endpointId;
                            if (mListener != null) {
                                mListener.onReceiverConnected();
                            }
                            break;
                        case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                            // The connection was rejected by one or both sides.
                            if (mListener != null) {
                                mListener.onRequestConnectionRejected();
                            }
                            break;
                        default:
                            // The batch is cancelled before connectedEndpointId is cleared,
                            // because cancelSendingAllFile uses a non-null id to choose the Nearby
                            // path; in the other order the cancel would go to nsdHelper instead.
                            cancelSendingAllFile();
                            connectedEndpointId = null;
                            if (mListener != null) {
                                mListener.onConnectionError();
                            }
                            break;
                    }
                }

                @Override
                public void onDisconnected(String endpointId) {
                    // We've been disconnected from this endpoint. No more data can be
                    // sent or received.
                    cancelSendingAllFile();
                    connectedEndpointId = null;
                    if (mListener != null) {
                        mListener.onReceiverDisconnected();
                    }
                }
            };

    /**
     * Callback for connections that peers request while this device advertises, so this side is
     * the receiver. Accepting is left to the listener, which gets the endpointId to pass back to
     * acceptConnection.
     */
    private final ConnectionLifecycleCallback connectionLifecycleCallback =
            new ConnectionLifecycleCallback() {

                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    if (mListener != null) {
                        mListener.onAcceptConnection(connectionInfo.getEndpointName(), endpointId);
                    }
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    switch (result.getStatus().getStatusCode()) {
                        case ConnectionsStatusCodes.STATUS_OK:
                            // We're connected! Can now start sending and receiving data.
                            connectedEndpointId = endpointId;
                            // Both counters start at zero for a new peer. numberOfFile stays 0
                            // until the sender's "Number Of File:" message arrives.
                            receivedFile = 0;
                            numberOfFile = 0;
                            if (mListener != null) {
                                mListener.onSenderConnected();
                            }
                            break;
                        // Nothing is reset here, and connectedEndpointId keeps whatever it held
                        // before.
                        case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                            // The connection was rejected by one or both sides.
                            break;
                        default:
                            cancelReceivingAllFile();
                            connectedEndpointId = null;
                            if (mListener != null) {
                                mListener.onConnectionError();
                            }
                            break;
                    }
                }

                @Override
                public void onDisconnected(String endpointId) {
                    // We've been disconnected from this endpoint. No more data can be
                    // sent or received.
                    cancelReceivingAllFile();
                    connectedEndpointId = null;
                    if (mListener != null) {
                        mListener.onSenderDisconnected();
                    }
                }
            };

    private BluetoothAdapter mBluetoothAdapter;
    private ConnectionsClient mConnectionsClient;
    private NsdHelper nsdHelper;
    private Context mContect;
    private Activity mActivity;

    // Receive & Send file
    private final SimpleArrayMap<Long, String> receivePayloadFilenames = new SimpleArrayMap<>();
    private final SimpleArrayMap<Long, Payload> completedFilePayloads = new SimpleArrayMap<>();
    private final SimpleArrayMap<Long, Payload> incomingFilePayloads = new SimpleArrayMap<>();

    /**
     * Holds the ids of payloads this side is sending. onPayloadTransferUpdate looks ids up here to
     * tell send updates apart from receive updates.
     */
    private final SimpleArrayMap<Long, String> sendPayloadFilenames = new SimpleArrayMap<>();
    private List<FileInfo> senderFileList;

    /**
     * receivedFile counts files renamed in the current batch, and numberOfFile is the count the
     * sender announced. sendedFile is the index in senderFileList of the file being sent. Progress
     * reports show each counter plus one as a 1-based file number.
     */
    private int receivedFile;
    private int numberOfFile;
    private int sendedFile;


    /**
     * The checked encoding exception is wrapped in an unchecked one so callers need no try block.
     * byteToString below does the same for decoding.
     */
    private static byte[] stringToByte(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to encode", e);
        }
    }

    private static String byteToString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to encode", e);
        }
    }

    /**
     * Registered for both connection directions, so it handles control messages and files on the
     * receiving side as well as progress on the sending side.
     */
    private final PayloadCallback payloadCallback =
            new PayloadCallback() {
                @Override
                public void onPayloadReceived(String endpointId, Payload payload) {
                    // BYTES payloads carry only the two text control messages; any other text is
                    // ignored.
                    if (payload.getType() == Payload.Type.BYTES) {
                        String string = byteToString(payload.asBytes());
                        // contains and replace match the prefix anywhere in the text. For example,
                        // "Number Of File:3" becomes "3" and sets numberOfFile to 3. A count that
                        // is not an integer throws NumberFormatException.
                        if (string.contains("Number Of File:")) {
                            string = string.replace("Number Of File:", "");
                            numberOfFile = Integer.parseInt(string);
                            receivedFile = 0;
                        } else if (string.contains("File Name:")) {
                            // The name is recorded first, and processFilePayload then completes
                            // the pair at once if the file payload has already finished.
                            long payloadId = addPayloadFilename(string);
                            processFilePayload(payloadId);
                            if (mListener != null) {
                                String name = receivePayloadFilenames.get(payloadId);
                                mListener.onReceivingFile(name, 0, receivedFile + 1, numberOfFile);
                            }
                        }
                    } else if (payload.getType() == Payload.Type.FILE) {
                        // Add this to our tracking map, so that we can retrieve the payload later.
                        incomingFilePayloads.put(payload.getId(), payload);
                    }
                }

                @Override
                public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                    // Updates for the control BYTES payloads have ids found in neither map, so
                    // they fall through and are ignored.
                    long payloadId = update.getPayloadId();

                    if (receivePayloadFilenames.containsKey(payloadId)) {
                        if (update.getStatus() == PayloadTransferUpdate.Status.IN_PROGRESS) {
                            long size = update.getTotalBytes();
                            if (size == -1) {
                                // Total size is unknown, so no progress can be reported.
                                return;
                            }
                            if (mListener != null) {
                                // Truncated toward zero by the int cast. For example, 250 of 1000
                                // bytes gives 25.0 and reports 25.
                                double percent = ((double) update.getBytesTransferred() / (double) size) * 100;
                                String name = receivePayloadFilenames.get(payloadId);
                                mListener.onReceivingFile(name, (int) percent, receivedFile + 1, numberOfFile);
                            }
                        } else if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                            // SUCCESS always means that we finished reading the whole payload. The following
                            // code processes that payload.

                            // Remove this from the map.
                            Payload payload = incomingFilePayloads.remove(payloadId);
                            if (payload != null) {
                                // Add this to the completed payloads map so we can associate the filename with the payload
                                // once the metadata arrives.
                                completedFilePayloads.put(payloadId, payload);
                                if (payload.getType() == Payload.Type.FILE) {
                                    processFilePayload(payloadId);
                                }
                            }
                        } else {
                            cancelReceivingAllFile();
                        }
                    } else if (sendPayloadFilenames.containsKey(payloadId)) {
                        if (update.getStatus() == PayloadTransferUpdate.Status.IN_PROGRESS) {
                            long size = update.getTotalBytes();
                            if (size == -1) {
                                // Total size is unknown, so no progress can be reported.
                                return;
                            }
                            if (mListener != null) {
                                double percent = ((double) update.getBytesTransferred() / (double) size) * 100;
                                String name = sendPayloadFilenames.get(payloadId);
                                mListener.onSendingFile(name, (int) percent, sendedFile + 1, senderFileList.size());
                            }
                        } else if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                            // Remove this from the map and move on to the next file.
                            sendPayloadFilenames.remove(payloadId);
                            sendedFile++;
                            if (senderFileList.size() > sendedFile) {
                                sendFile(senderFileList.get(sendedFile));
                            } else {
                                // The cancel path doubles as normal completion here: with nothing
                                // left to cancel, it clears the state and reports
                                // onSendFileComplete.
                                cancelSendingAllFile();
                            }
                        } else {
                            cancelSendingAllFile();
                        }
                    }
                }
            };

    private long addPayloadFilename(String payloadFilenameMessage) {
        // The message is "File Name:<payloadId>:<name>", so parts[1] is the id and parts[2] the
        // name, kept whole when it contains ':'. A missing id part throws
        // ArrayIndexOutOfBoundsException or NumberFormatException.
        String[] parts = payloadFilenameMessage.split(":", 3);
        long payloadId = Long.parseLong(parts[1]);
        String filename = parts[2];
        // If a second message repeats an id, the later name replaces the earlier one.
        receivePayloadFilenames.put(payloadId, filename);
        return payloadId;
    }

    private void processFilePayload(long payloadId) {
        // BYTES and FILE could be received in any order, so we call when either the BYTES or the FILE
        // payload is completely received. The file payload is considered complete only when both have
        // been received.
        Payload filePayload = completedFilePayloads.get(payloadId);
        String filename = receivePayloadFilenames.get(payloadId);
        if (filePayload != null && filename != null) {
            completedFilePayloads.remove(payloadId);
            receivePayloadFilenames.remove(payloadId);

            // The payload's file is wherever Nearby stored it, and it is renamed within that same
            // folder.
            File payloadFile = filePayload.asFile().asJavaFile();

            // Rename the file, keeping it inside the folder it was received in.
            File parentFolder = payloadFile.getParentFile();
            File targetFile = new File(parentFolder, filename);
            // A name such as "../x" resolves outside the folder and fails this check, so the file
            // keeps the name it was received under.
            if (isInsideFolder(parentFolder, targetFile)) {
                payloadFile.renameTo(targetFile);
            } else {
                Log.d("MyTag", "Received file name does not stay in the download folder: " + filename);
            }
            // The file is counted whether or not the rename happened or renameTo succeeded.
            receivedFile++;
        }

        // This check runs on every call, even when the pair is still incomplete. For example, with
        // numberOfFile 2, the second rename makes receivedFile 2 and ends the batch. While
        // numberOfFile is still 0, any call ends it immediately.
        if (numberOfFile <= receivedFile) {
            cancelReceivingAllFile();
        }
    }

    /**
     * Returns true only when target's canonical path lies strictly under folder's. Canonical paths
     * resolve "..", so "dl/../x" is rejected. The appended separator stops "/dl" from accepting
     * "/dl2/x". A null folder or an IOException returns false.
     */
    private static boolean isInsideFolder(File folder, File target) {
        if (folder == null) {
            return false;
        }
        try {
            String folderPath = folder.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An empty list does nothing. The list is copied, so later changes by the caller don't alter a
     * batch in progress, and the count message goes out before any file.
     */
    public void sendFileList(List<FileInfo> fileList) {
        if (fileList.size() > 0) {
            if (connectedEndpointId != null) {
                sendedFile = 0;
                senderFileList = new ArrayList<>(fileList);
                Payload filePayload = Payload.fromBytes(stringToByte("Number Of File:" + fileList.size()));
                mConnectionsClient.sendPayload(connectedEndpointId, filePayload).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // File count sent, now send the first file
                        sendFile(senderFileList.get(sendedFile));
                    }
                });
            } else {
                // With no Nearby endpoint, the whole list is handed to the NSD transport.
                nsdHelper.sendFileList(fileList);
            }
        }
    }

    /**
     * Sends one file as two payloads. The name message carries the file payload's id so the
     * receiver can pair them, and the id is registered in sendPayloadFilenames first so progress
     * updates for it are recognised.
     */
    private void sendFile(FileInfo file) {
        Uri filePath = Uri.fromFile(new File(file.getPath()));

        Payload filePayload;
        try {
            filePayload = Payload.fromFile(mActivity.getContentResolver().openFileDescriptor(filePath, "r"));
        } catch (FileNotFoundException e) {
            Log.d("MyTag", "File not found", e);
            // A file that cannot be opened ends the batch, as a failed transfer does.
            cancelSendingAllFile();
            return;
        }

        if (mListener != null) {
            mListener.onSendingFile(file.getName(), 0, sendedFile + 1, senderFileList.size());
        }

        sendPayloadFilenames.put(filePayload.getId(), file.getName());
        Payload filenameBytesPayload =
                Payload.fromBytes(stringToByte("File Name:" + filePayload.getId() + ":" + file.getName()));

        // The file payload is sent only after the name message's send task completes, so the name
        // normally leaves first.
        mConnectionsClient.sendPayload(connectedEndpointId, filenameBytesPayload).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // File name sent, now send the file payload
                mConnectionsClient.sendPayload(connectedEndpointId, filePayload);
            }
        });
    }

    /**
     * Used both to abort and, from processFilePayload, to finish a batch normally, so the
     * listener's onReceiveFileComplete fires in both cases. Every payload with a known name is
     * cancelled, and the partial files of those still arriving are deleted before all three maps
     * and both counters are reset.
     */
    public void cancelReceivingAllFile() {
        if (connectedEndpointId != null) {
            Payload filePayload;

            for (int i = 0; i < receivePayloadFilenames.size(); i++) {
                long payloadId = receivePayloadFilenames.keyAt(i);
                mConnectionsClient.cancelPayload(payloadId);
                filePayload = incomingFilePayloads.get(payloadId);
                if (filePayload != null) {
                    File file = filePayload.asFile().asJavaFile();
                    file.delete();
                }
            }

            receivePayloadFilenames.clear();
            completedFilePayloads.clear();
            incomingFilePayloads.clear();

            receivedFile = 0;
            numberOfFile = 0;

            if (mListener != null) {
                mListener.onReceiveFileComplete();
            }
        } else {
            nsdHelper.cancelReceivingAllFile();
        }
    }

    /**
     * Also the normal end of a send batch, reached after the last file succeeds. senderFileList is
     * null until the first sendFileList, which is why it is checked.
     */
    public void cancelSendingAllFile() {
        if (connectedEndpointId != null) {

            for (int i = 0; i < sendPayloadFilenames.size(); i++) {
                long payloadId = sendPayloadFilenames.keyAt(i);
                mConnectionsClient.cancelPayload(payloadId);
            }
            sendPayloadFilenames.clear();
            sendedFile = 0;
            if (senderFileList != null) {
                senderFileList.clear();
            }

            if (mListener != null) {
                mListener.onSendFileComplete();
            }
        } else {
            nsdHelper.cancelSendingAllFile();
        }
    }

    /**
     * mListener is declared at the end of the class with a null initializer. Field initializers
     * run before the constructor body, so the assignment here is the one that remains.
     */
    public NearbyManager(Context context, Activity activity, OnNearbyManagerListener listener) {
        this.mContect = context;
        this.mActivity = activity;
        this.mListener = listener;

        mConnectionsClient = Nearby.getConnectionsClient(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initial default device name
        deviceName = getDeviceName();

        // Initial nsd helper
        nsdHelper = new NsdHelper(mContect, deviceName, new NsdHelper.OnNsdHelperListener() {

            @Override
            public void onNsdDeviceFound(NsdServiceInfo info) {
                // NSD results are dropped while no list is shown, that is before startDiscovery or
                // after stopDiscovery.
                if (syncListView == null) {
                    return;
                }
                boolean found = false;

                for (MyDiscoveredEndpointInfo item : foundNearbyList) {
                    // NSD entries are deduplicated by service name, and Nearby entries, whose
                    // serviceInfo is null, are skipped.
                    if (item.serviceInfo != null && item.serviceInfo.getServiceName().compareTo(info.getServiceName()) == 0) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    foundNearbyList.add(new MyDiscoveredEndpointInfo(info));
                    nameList.add(info.getServiceName());
                    syncAdaptor.notifyDataSetChanged();

                    refreshListView();
                }
            }

            @Override
            public void onNsdDeviceLost(NsdServiceInfo info) {
                if (syncListView == null) {
                    return;
                }
                for (MyDiscoveredEndpointInfo item : foundNearbyList) {
                    if (item.serviceInfo != null && item.serviceInfo.getServiceName().compareTo(info.getServiceName()) == 0) {
                        nameList.remove(foundNearbyList.indexOf(item));
                        foundNearbyList.remove(item);
                        syncAdaptor.notifyDataSetChanged();

                        refreshListView();
                        break;
                    }
                }
            }

            @Override
            public void onNsdRequestConnectionRejected() {
                if (mListener != null) {
                    mListener.onRequestConnectionRejected();
                }
            }

            @Override
            public void onNsdAcceptConnection(String name) {
                if (mListener != null) {
                    // A null endpointId marks this as an NSD request, which makes acceptConnection
                    // route the user's answer to nsdHelper.
                    mListener.onAcceptConnection(name, null);
                }
            }

            @Override
            public void onNsdReceiverConnected() {
                Log.d("MyTag", "NSD onNsdReceiverConnected.");
                if (mListener != null) {
                    mListener.onReceiverConnected();
                }
            }

            @Override
            public void onNsdReceiverDisconnected() {
                if (mListener != null) {
                    mListener.onReceiverDisconnected();
                }
            }

            @Override
            public void onNsdSenderConnected() {
                if (mListener != null) {
                    mListener.onSenderConnected();
                }
            }

            @Override
            public void onNsdSenderDisconnected() {
                if (mListener != null) {
                    mListener.onSenderDisconnected();
                }
            }

            @Override
            public void onNsdConnectSocketSuccess(NsdServiceInfo serviceInfo) {

            }

            @Override
            public void onNsdConnectSocketFail(NsdServiceInfo serviceInfo) {
                if (mListener != null) {
                    mListener.onRequestConnectionFail();
                }
            }

            @Override
            public void onNsdSendingFile(String name, int percent, int fileNumber, int totalFile) {
                if (mListener != null) {
                    mListener.onSendingFile(name, percent, fileNumber, totalFile);
                }
            }

            @Override
            public void onNsdSendFileComplete() {
                if (mListener != null) {
                    mListener.onSendFileComplete();
                }
            }

            @Override
            public void onNsdReceivingFile(String name, int percent, int fileNumber, int totalFile) {
                if (mListener != null) {
                    mListener.onReceivingFile(name, percent, fileNumber, totalFile);
                }
            }

            @Override
            public void onNsdReceiveFileComplete() {
                if (mListener != null) {
                    mListener.onReceiveFileComplete();
                }
            }
        });
    }

    // Get device name
    private String getDeviceName() {
        // The Bluetooth adapter name is preferred. Build.MODEL is kept when the device has no
        // adapter or the adapter returns a null name.
        String deviceName = Build.MODEL;
        if (mBluetoothAdapter != null) {
            String name = mBluetoothAdapter.getName();
            if (name != null) {
                deviceName = name;
            }
        }

        return deviceName;
    }

    private void setupListView() {
        // The adapter is given nameList itself, which is why the callbacks only add to or remove
        // from nameList and then call notifyDataSetChanged.
        syncAdaptor = new ArrayAdapter<String>(mContect,
                R.layout.simple_text_list_view,
                nameList);
        syncListView.setAdapter(syncAdaptor);
        syncListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row position indexes foundNearbyList directly, which depends on nameList and
                // foundNearbyList staying parallel.
                MyDiscoveredEndpointInfo item = foundNearbyList.get(position);
                if (item.serviceInfo != null) {
                    if (mListener != null) {
                        mListener.onRequestConnection(item.serviceInfo.getServiceName());
                    }
                    nsdHelper.connectSocketServer(item.serviceInfo);
                } else {
                    if (mListener != null) {
                        mListener.onRequestConnection(item.discoveredInfo.getEndpointName());
                    }
                    // discoverLifecycleCallback makes this side accept automatically and act as
                    // the sender once connected. Only a failure to send the request is reported
                    // here; rejection arrives later through onConnectionResult.
                    mConnectionsClient.requestConnection(deviceName, item.endpointId, discoverLifecycleCallback)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (mListener != null) {
                                        mListener.onRequestConnectionFail();
                                    }
                                    Log.d("MyTag", "Request connection failed." + e);
                                }
                            });
                }
            }
        });
    }

    /**
     * The progress bar and hint text are visible only while no device has been found, and either
     * view may be null.
     */
    private void refreshListView() {
        if (foundNearbyList.size() > 0) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A second call while discovery is flagged returns at once. Otherwise existing Nearby
     * endpoints are dropped, the views are bound and the adapter is built before either transport
     * starts, so found devices have a list to go into.
     */
    public void startDiscovery(ListView listView, ProgressBar pb, TextView tv) {
        if (mIsDiscovering) {
            return;
        }

        mConnectionsClient.stopAllEndpoints();

        mIsDiscovering = true;

        textView = tv;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
        progressBar = pb;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        syncListView = listView;
        setupListView();

        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build();

        mConnectionsClient
                .startDiscovery("com.telredex.phonedrive", endpointDiscoveryCallback, discoveryOptions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unusedResult) {
                        Log.d("MyTag", "Now discovering");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mIsDiscovering = false;
                        Log.d("MyTag", "startDiscovery() failed. " + e);
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        mIsDiscovering = false;
                        Log.d("MyTag", "Discovering canceled");
                    }
                });

        nsdHelper.discoverServices();
    }

    /**
     * Both lists are cleared together, so they stay parallel, and a null syncListView makes later
     * NSD results be ignored.
     */
    public void stopDiscovery() {
        mConnectionsClient.stopDiscovery();
        nsdHelper.stopDiscovery();

        mIsDiscovering = false;

        // Discovery is stopped, so clear the list view state.
        syncListView = null;
        syncAdaptor = null;
        foundNearbyList.clear();
        nameList.clear();
    }

    public void startAdvertising() {
        if (mIsAdvertising) {
            return;
        }

        mConnectionsClient.stopAllEndpoints();

        mIsAdvertising = true;
        // The name is read again because the Bluetooth name may have changed since construction.
        deviceName = getDeviceName();

        AdvertisingOptions advertisingOptions =
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build();

        // Nearby
        mConnectionsClient.startAdvertising(
                deviceName, "com.telredex.phonedrive", connectionLifecycleCallback, advertisingOptions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unusedResult) {
                            Log.d("MyTag", "Now advertising endpoint " + deviceName);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mIsAdvertising = false;
                        Log.d("MyTag", "startAdvertising() failed. " + e.getLocalizedMessage());
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        mIsAdvertising = false;
                        Log.d("MyTag", "Advertising canceled. ");
                    }
                });

        // Nsd
        int port = 0;
        try {
            ServerSocket serverSocket = new ServerSocket(0);
            port = serverSocket.getLocalPort();
            serverSocket.close();
            Log.d("MyTag", "port is " + Integer.toString(port));
        } catch (IOException e) {
            e.printStackTrace();
        }

        nsdHelper.registerService(port);
    }

    public void stopAdvertising() {
        nsdHelper.unregisterService();

        mConnectionsClient.stopAdvertising();
        mIsAdvertising = false;
    }

    /**
     * Clearing connectedEndpointId sends later send and cancel calls to nsdHelper.
     * nsdHelper.disconnect runs even when a Nearby endpoint was connected.
     */
    public void disconnect() {
        if (connectedEndpointId != null) {
            mConnectionsClient.disconnectFromEndpoint(connectedEndpointId);
            connectedEndpointId = null;
        }
        nsdHelper.disconnect();
    }

    /**
     * A null endpointId means the request came over NSD (see onNsdAcceptConnection), so the answer
     * goes to nsdHelper. A Nearby accept registers payloadCallback so this side can receive.
     */
    public void acceptConnection(String endpointId, boolean accept) {
        if (accept) {
            if (endpointId != null) {
                mConnectionsClient.acceptConnection(endpointId, payloadCallback);
            } else {
                nsdHelper.acceptConnection(accept);
            }
        } else {
            if (endpointId != null) {
                mConnectionsClient.rejectConnection(endpointId);
            } else {
                nsdHelper.acceptConnection(accept);
            }
        }
    }

    //=========================================== Listener =============================================

    public interface OnNearbyManagerListener {
        /**
         * Every method on this interface is called only from the transport callbacks or the
         * list-click handler. The request methods follow a connection this device started;
         * onAcceptConnection asks the user about a peer's request, with a null endpointId for NSD
         * peers.
         */
        void onRequestConnection(String name);
        void onRequestConnectionRejected();
        void onRequestConnectionFail();
        void onAcceptConnection(String name, String endpointId);

        /**
         * Sender events are raised on the advertising, receiving side when a peer connects to
         * send, and receiver events on the discovering side once it reaches the receiver.
         */
        void onSenderConnected();
        void onSenderDisconnected();
        void onReceiverConnected();
        void onReceiverDisconnected();
        void onConnectionError();

        /**
         * percent runs from 0 to 100, truncated. fileNumber is 1-based and totalFile is the batch
         * size; on the receive side totalFile is 0 until the count message arrives.
         */
        void onSendingFile(String fileName, int percent, int fileNumber, int totalFile);
        void onReceivingFile(String fileName, int percent, int fileNumber, int totalFile);
        void onSendFileComplete();
        void onReceiveFileComplete();
    }

    /**
     * May stay null, so every call site checks it before use.
     */
    private OnNearbyManagerListener mListener = null;
}
