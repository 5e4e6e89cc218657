package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Turns BLE request datagrams into response datagrams and tracks the selection and authentication
 * state between calls. Each datagram is [DataLength, DatagramId, ...], where DataLength counts
 * every byte after itself.
 */
public class DatagramProcessor {
    private ProjectFile _selectedFile; // This variable will keep track of the currently selected file.
    private SessionState _currentState;   // This variable stores the current state regarding the authentication of the BLE Plugin Reader.
    private boolean _secondaryKeyIsSet; // This variable stores the information which of the keys is used for authentication at the moment.  true==Secondary Key.  false==Primary Key.
    private SessionCache _fileSessionManager;  // This variable holds the current file data.
    private SecureChannel _activeAuthenticationSession;

    public enum SessionState {
        eIDC_State_ready,
        eIDC_State_file_selected,
        eIDC_State_file_rw_authenticated,
        eIDC_State_file_ro_authenticated
    }

    public DatagramProcessor() throws SeConnectionException {
        _currentState = SessionState.eIDC_State_ready;
        _secondaryKeyIsSet = false;
        _fileSessionManager = new SessionCache();
        _activeAuthenticationSession = new SecureChannel();
    }

    /**
     * Builds a one-byte tag, one-byte length TLV. The length byte is truncated, so a payload over
     * 255 bytes gets a wrong length byte. Example: tag 1 with a 3-byte payload gives {1, 3, p0,
     * p1, p2}.
     */
    private static byte[] wrapTlv(int tag, byte[] payload) {
        byte[] result = new byte[payload.length + 2];
        result[0] = (byte) tag;
        result[1] = (byte) payload.length;
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }

    /**
     * MACs everything written to the stream so far, so it must be called after the header and body
     * are written and before anything else is appended.
     */
    private byte[] computeStreamMac(ByteArrayOutputStream stream) {
        return _activeAuthenticationSession.computeShortMac(stream.toByteArray(), stream.size());
    }

    /**
     * This method will verify the mac of all secured commands.
     */
    private boolean verifyMac(byte[] inData) throws PluginDataException {
        ByteBuffer macBuffer = ByteBuffer.wrap(inData);
        int offset = inData.length - 8;
        byte[] tempMac = new byte[8];
        if (offset <= 0) {
            return false;
        }
        byte[] generatedMac = _activeAuthenticationSession.computeShortMac(inData, offset);
        ((Buffer) macBuffer).position(offset);
        macBuffer.get(tempMac, 0, 8);
        if (Arrays.equals(generatedMac, tempMac)) {
            return true;
        }
        return false;
    }

    /**
     * Drops the file session and any queued outgoing messages. Authentication state and the
     * selected file are left as they are.
     */
    public void reset() {
        _fileSessionManager.clear();
        SettingsManager.getInstance().clearMessageQueue();
    }

    /**
     * All unknown messages will be returned with a status of "5".
     */
    public final byte[] buildSimpleResponse(byte[] commandPayload) {
        return new byte[]{2, commandPayload[1], 5};
    }

    /**
     * This is the main processing routine for BluInCloud messages.
     *
     * @param requestFrame The byte array of the message. DataReceipt_DataLength has to be available.
     */
    public byte[] processCommand(byte[] requestFrame, int deviceId) {
        byte[] response;

        try {
            if (requestFrame == null) {
                throw new PluginDataException((byte) 1);
            }
            // These checks run before the switch, so each handler can read requestFrame[0] and [1]
            // without bounds checks. A null or bad-length frame gets status 1, not the handler's
            // own status 2.
            if (!(requestFrame.length >= 2)) {
                throw new PluginDataException((byte) 1);
            }
            if ((requestFrame[0] & 0xff) + 1 != requestFrame.length) {  // Check if DataLength + the first byte (DataLength) is equal to the actual data length
                throw new PluginDataException((byte) 1);
            }
            switch (requestFrame[1]) {
                case 5: {
                    response = exchangeMessages(requestFrame);
                    break;
                }
                case 1: {
                    response = getDeviceInfo(requestFrame);
                    break;
                }
                case 0: {
                    response = getSessionState(requestFrame);
                    break;
                }
                case 2: {
                    response = selectFile(requestFrame, deviceId);
                    break;
                }
                case 3: {
                    response = readData(requestFrame);
                    break;
                }
                case 4: {
                    response = writeData(requestFrame);
                    break;
                }
                // The id is a signed byte: -16 is 0xF0 (challenge) and -15 is 0xF1 (authenticate).
                case -16: {
                    response = getChallenge(requestFrame);
                    break;
                }
                case -15: {
                    response = authenticate(requestFrame);
                    break;
                }
                default: {
                    response = buildSimpleResponse(requestFrame);
                    break;
                }
            }

        } catch (PluginDataException e) {
            // State and authentication are reset before the error bytes are returned, so even a
            // rejected length on a harmless command drops an authenticated session.
            _currentState = SessionState.eIDC_State_ready;
            _activeAuthenticationSession.reset();
            response = e.getData();
        }
        return response;
    }

    /**
     * Returns the current session state of the plugin.
     */
    public final byte[] getSessionState(byte[] requestFrame) {
        byte errorCode;
        byte[] commandResponse = new byte[4];
        int dataLength = requestFrame[0] & 0xff;

        try {
            // Data length check
            if (dataLength != 1) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(dataLength + 1 == requestFrame.length)) {    // Check if DataLength + the first byte (DataLength) is equal to the actual data length
                throw new PluginDataException((byte) 2);   // Status 2
            }

            int state;
            switch (_currentState) {
                case eIDC_State_ready: {
                    state = 0;
                    break;
                }
                case eIDC_State_file_selected: {
                    state = 1;
                    break;
                }
                case eIDC_State_file_rw_authenticated: {
                    state = 2;
                    break;
                }
                case eIDC_State_file_ro_authenticated: {
                    state = 3;
                    break;
                }
                default: {
                    throw new PluginDataException((byte) 1);
                }
            }

            commandResponse[0] = 3;   // DataLength 3
            commandResponse[1] = 0;   // DatagramId
            commandResponse[2] = 0;   // Status 0
            commandResponse[3] = (byte) state; // SessionState  0 is default
        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                errorCode = ((PluginDataException) e).getCode();
            } else {
                errorCode = 1;  // Status 1
            }
            commandResponse[0] = 3;   // DataLength 3
            commandResponse[1] = 0;   // DatagramId
            commandResponse[2] = errorCode;
            commandResponse[3] = 0;   // SessionState  0 is default
            throw new PluginDataException(errorCode, commandResponse);
        }
        return commandResponse;
    }

    /**
     * This method will receive commands that contain a file id for the file to select.
     */
    public final byte[] selectFile(byte[] requestFrame, int projectNumber) {
        byte errorCode;
        int payloadSize = requestFrame[0] & 0xff;
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream(16);

        try {
            // Data length check
            if (payloadSize != 17) {
                throw new PluginDataException((byte) 2);
            }
            if (!(payloadSize + 1 == requestFrame.length)) {
                throw new PluginDataException((byte) 2);
            }

            _currentState = SessionState.eIDC_State_file_selected;
            byte[] fileIdBytes = new byte[16];
            System.arraycopy(requestFrame, 2, fileIdBytes, 0, 16);
            int fileNumber = ByteUtils.readIntSafe(fileIdBytes);

            if (fileNumber != projectNumber) {
                throw new PluginDataException((byte) 1);
            }
            ProjectFile selectedProjectFile = ProjectRegistry.getInstance().resolveFile(fileIdBytes);

            if (selectedProjectFile == null) {
                // Status -128 (0x80) means the file is unknown here, or the session manager could
                // not load it.
                throw new PluginDataException((byte) -128);   // Status -128
            }
            if (!_fileSessionManager.select(selectedProjectFile.getFileIdBytes())) {
                throw new PluginDataException((byte) -128);   // Status -128
            }

            // _selectedFile is only replaced after the file has been stored in the session
            // manager, so readData and writeData can compare the two.
            _selectedFile = selectedProjectFile;
            byte[] responseHeaderTlv = wrapTlv(0, _fileSessionManager.getKeyDeriveInfo());
            short maxDataLength = _fileSessionManager.getFileSize();

            // Tag 1, length 2, then the maximum data length as big-endian. Example: 0x00E0 gives
            // {1, 2, 0x00, 0xE0}.
            byte[] responseTail = new byte[]{1, 2, (byte) (maxDataLength >> 8), (byte) maxDataLength};
            // The length byte counts the id and status bytes (2) plus both TLVs.
            resultStream.write((byte) (responseHeaderTlv.length + 2 + responseTail.length));
            resultStream.write(2);
            resultStream.write(0);
            resultStream.write(responseHeaderTlv);
            resultStream.write(responseTail);
            return resultStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                errorCode = ((PluginDataException) e).getCode();
            } else {
                errorCode = 1;
            }
            resultStream.write(2);
            resultStream.write(2);
            resultStream.write(errorCode);

            // Throwing the exception with the current data as the error response
            throw new PluginDataException(errorCode, resultStream.toByteArray());
        }
    }

    /**
     * This method will return the version number and the unique device id.
     */
    public final byte[] getDeviceInfo(byte[] commandPayload) {
        byte statusCode;
        int payloadLength = commandPayload[0] & 0xff;
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream(16);
        try {

            if (payloadLength != 7) {
                throw new PluginDataException((byte) 2);   // Status 2

            }
            if (!(payloadLength + 1 == commandPayload.length)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            reset();
            _currentState = SessionState.eIDC_State_ready;
            if (!((commandPayload[2] & 0xff) == 0)) {
                throw new PluginDataException((byte) 1);   // Status 1
            }
            if (!((commandPayload[3] & 0xff) == 4)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }

            byte[] rawVersionBytes = SettingsManager.getInstance().getVersionNumber();
            if (rawVersionBytes == null) {
                throw new PluginDataException((byte) 1);   // Status 1
            }
            // Keep the lower nibble of the first version byte and set the upper nibble to 2
            rawVersionBytes[0] = (byte) ((rawVersionBytes[0] & 0xf) | 0x20);
            byte[] versionHeaderTlv = wrapTlv(0, rawVersionBytes);
            byte[] idHeaderTlv = wrapTlv(1, SettingsManager.getInstance().getUniqueDeviceID());
            responseStream.write((byte) (versionHeaderTlv.length + 2 + idHeaderTlv.length));
            responseStream.write(1);
            responseStream.write(0);
            responseStream.write(versionHeaderTlv);
            responseStream.write(idHeaderTlv);

            return responseStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;
            }
            responseStream.write(2);
            responseStream.write(1);
            responseStream.write(statusCode);

            // Throwing the exception with the current data as the error response
            throw new PluginDataException(statusCode, responseStream.toByteArray());
        }
    }

    /**
     * This method will read data from the BluInCloud device.
     * It requires R/O or R/W security setting and earlier authentication with the previosely selected file.
     */
    public final byte[] readData(byte[] commandPayload) {
        byte statusCode;
        int payloadSize = commandPayload[0] & 0xff;
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream(201);
        try {
            if (payloadSize != 12) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(payloadSize + 1 == commandPayload.length)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }

            // Security check
            if (!(_currentState == SessionState.eIDC_State_file_ro_authenticated || _currentState == SessionState.eIDC_State_file_rw_authenticated)) {
                throw new PluginDataException((byte) 4);   // Status 4
            }
            if (!verifyMac(commandPayload)) {
                throw new PluginDataException((byte) -128);   // Status -128
            }

            // File access check
            if (_selectedFile == null) {
                throw new PluginDataException((byte) -127);   // Status -127
            }
            if (!_fileSessionManager.matches(_selectedFile.getFileIdBytes())) {
                throw new PluginDataException((byte) -127);   // Status -127
            }

            // Get the arguments of the command from the message
            int offset = (((commandPayload[2] & 0xff) << 8) | (commandPayload[3] & 0xff));  // Offset within file
            int requestedLength = (commandPayload[4] & 0xff);   // Length of requested data

            // Parameter check
            if (offset % 16 != 0) {
                throw new PluginDataException((byte) 3);   // Status 3
            }
            if (requestedLength % 16 != 0) {
                throw new PluginDataException((byte) 3);   // Status 3
            }
            if (requestedLength > 224) {
                throw new PluginDataException((byte) 3);   // Status 3
            }
            // Example: with a 256-byte file, offset 240 and length 16 pass, but offset 240 and
            // length 32 fail with status 3.
            if (offset + requestedLength > _fileSessionManager.getLength()) {
                throw new PluginDataException((byte) 3);   // Status 3
            }

            // Retrieve the requested data from the BluInCloud session, which is currently selected
            byte[] resultData = _fileSessionManager.read(requestedLength, offset);
            if (resultData == null) {
                throw new PluginDataException((byte) 1);
            }
            int actualDataLength = resultData.length;
            if (actualDataLength != requestedLength) {  // Send an Unknown Error if the read length attempt is not correct.
                throw new PluginDataException((byte) 1);   // Status 1
            }
            // Sends the session id and counter to the UI on every successful read, before the
            // response is built.
            ByteArrayOutputStream sessionSnapshotStream = new ByteArrayOutputStream();
            sessionSnapshotStream.write(wrapTlv(0, _fileSessionManager.getIdBytes()));
            sessionSnapshotStream.write(wrapTlv(1, _fileSessionManager.getCounterBytes()));
            SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcFileWasRead, sessionSnapshotStream.toByteArray());
            // Counts the id, status and length byte (3), the data, and the 8-byte MAC. With at
            // most 224 data bytes the total is 235, which fits in one byte.
            responseStream.write((byte) (actualDataLength + 3 + 8));
            responseStream.write(3);
            responseStream.write(0);
            responseStream.write(actualDataLength);
            responseStream.write(resultData);
            responseStream.write(computeStreamMac(responseStream));
            return responseStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;   // Status 1
            }
            responseStream.write(3);
            responseStream.write(3);
            responseStream.write(statusCode);
            responseStream.write(0);    // DataLength is 0 because of error

            // Throwing the exception with the current data as the error response
            throw new PluginDataException(statusCode, responseStream.toByteArray());
        }

    }

    /**
     * This method writes data to the currently selected file in the BluInCloud application.
     * It only works while an earlier authentication with the file was successful using the Primary (R/W) Key.
     */
    public final byte[] writeData(byte[] commandPayload) {
        byte statusCode;
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream(10);
        int payloadSize = commandPayload[0] & 0xff;

        try {

            if (!(payloadSize >= 13 && payloadSize <= 236)) {
                throw new PluginDataException((byte) 2);   // Status 2

            }
            if (!(payloadSize + 1 == commandPayload.length)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }

            // Security check
            if (_currentState != SessionState.eIDC_State_file_rw_authenticated) {
                if (_currentState == SessionState.eIDC_State_file_ro_authenticated) {
                    throw new PluginDataException((byte) -128);
                }
                throw new PluginDataException((byte) 4);  // not Authenticated
            }

            if (!verifyMac(commandPayload)) {
                throw new PluginDataException((byte) -128);   // Status -128
            }

            // File access check
            if (_selectedFile == null) {
                throw new PluginDataException((byte) -127);   // Status -127
            }
            if (!_fileSessionManager.matches(_selectedFile.getFileIdBytes())) {
                throw new PluginDataException((byte) -127);   // Status -127
            }

            // Get the arguments of the command from the message
            int offset = (((commandPayload[2] & 0xff) << 8) | (commandPayload[3] & 0xff));  // Offset within file
            int dataLength = (commandPayload[4] & 0xff);   // Actual data length
            // Parameter check
            if (dataLength <= 0 || dataLength > 224 || dataLength > payloadSize - 12) {
                throw new PluginDataException((byte) 3);   // Status 3
            }

            if (offset + dataLength > _fileSessionManager.getLength()) {
                throw new PluginDataException((byte) 3);   // Status 3
            }
            if (offset % 16 != 0) {
                throw new PluginDataException((byte) 3);   // Status 3
            }
            if (dataLength % 16 != 0) {
                throw new PluginDataException((byte) 3);   // Status 3
            }

            byte[] payloadToWrite = new byte[dataLength];
            // Copies dataLength bytes starting at index 5; the check against payloadSize above
            // keeps the copy clear of the 8-byte MAC.
            System.arraycopy(commandPayload, 5, payloadToWrite, 0, dataLength);
            _fileSessionManager.write(payloadToWrite, offset);
            // The length byte is fixed at 10, covering the id, status and 8-byte MAC that follows.
            responseStream.write(10 /* id, status and 8 byte mac */);
            responseStream.write(4);
            responseStream.write(0);
            responseStream.write(computeStreamMac(responseStream));

            return responseStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;
            }
            responseStream.write(2);
            responseStream.write(4);
            responseStream.write(statusCode);
            throw new PluginDataException(statusCode, responseStream.toByteArray());    // Throwing the exception with the current data as the error response
        }

    }

    /**
     * This method will receive messages from the Transport Layer  (ReceivedMessageQueue)
     * and send messages to the Transport Layer.
     */
    public final byte[] exchangeMessages(byte[] commandPayload) {
        byte statusCode;
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream(219);
        boolean shouldEncrypt = true;

        int payloadLength = commandPayload[0] & 0xff;

        try {
			int upperBound, lowerBound;

            if (_currentState != SessionState.eIDC_State_file_rw_authenticated && _currentState != SessionState.eIDC_State_file_ro_authenticated) {
                shouldEncrypt = false;
                lowerBound = 2;
                // The plain-text limit is the encrypted limit minus 16, leaving room for padding
                // and the MAC.
                upperBound = 218 - 16;  // EncryptionPaddingSize+SizeOfMac

            } else {
                shouldEncrypt = true;
                lowerBound = 10;
                upperBound = 218;
            }

            if (payloadLength < lowerBound || payloadLength > upperBound) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(payloadLength + 1 == commandPayload.length)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }

            int messageLength = commandPayload[2] & 0xff;

            // messageLength is the plain-text size, at most 200. In plain-text mode it is not
            // checked against the frame length, so a larger value makes the copy throw and gives
            // status 1.
            if ((messageLength <= 200)) {
            } else {
                throw new PluginDataException((byte) 3);   // Length Fail // Status 3
            }

            byte[] userMessage = new byte[messageLength];

            if (shouldEncrypt) {
                // The encrypted blob lies between the 3 header bytes and the trailing 8-byte MAC.
                // The size is computed before the bounds check, but lowerBound 10 already
                // guarantees a frame of at least 11 bytes.
                int encryptedBlobSize = commandPayload.length - (3 + 8);
                byte[] encryptedBlob = new byte[encryptedBlobSize];
                System.arraycopy(commandPayload, 3, encryptedBlob, 0, encryptedBlobSize);
                if (commandPayload.length >= 3 + 8) {
                    // A frame of exactly 11 bytes has no ciphertext. userMessage then stays all
                    // zeros, with messageLength as its size.
                    if (commandPayload.length != 3 + 8) {
                        byte[] decryptedBlob = _activeAuthenticationSession.decrypt(encryptedBlob);
                        System.arraycopy(decryptedBlob, 0, userMessage, 0, messageLength);
                    }
                } else {
                    throw new PluginDataException((byte) 2);   // Status 2
                }
                // Here a MAC failure gives status 1, not the -128 that read and write use, and the
                // check comes after decryption.
                if (!verifyMac(commandPayload)) {
                    throw new PluginDataException((byte) 1);   // Status 1
                }
            } else {
                System.arraycopy(commandPayload, 3, userMessage, 0, messageLength);
            }

            if (messageLength > 0) {
                SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcMessage, userMessage);
            } else {
                // IdcPolling with null tells the UI that an empty message arrived. IdcMessage
                // delivers the payload.
                SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeIdcPolling, null);
            }

            byte[] queuedMessage = SettingsManager.getInstance().getNextMessageFromQueue();
            short queuedLength = (short) queuedMessage.length;

            byte[] responsePayload;
            if (shouldEncrypt) {
	        	responsePayload = queuedMessage;
	        	/* Every encryption block needs to have a length of 16 Bytes */
	        	ByteArrayOutputStream encryptionBlobStream = new ByteArrayOutputStream(queuedLength);
	            encryptionBlobStream.write(queuedMessage);
	            int remainder = queuedLength % 16;
	            if (queuedLength % 16 != 0) {
	                // Zero-pads to a 16-byte boundary. Example: 20 bytes become 32. An empty
	                // queued message is sent without encryption.
	                int paddedLength = queuedLength + 16 - remainder;
	                for (int paddingIndex = 0; paddingIndex < paddedLength - queuedLength; paddingIndex++) {
	                    encryptionBlobStream.write((byte) 0x00);
	                }
	            }
	            if (encryptionBlobStream.size() > 0) {
	                responsePayload = _activeAuthenticationSession.encrypt(encryptionBlobStream.toByteArray());
	            }
            } else {
            	responsePayload = queuedMessage;
            }

            if (shouldEncrypt) {
                resultStream.write((byte) (8 + 3 + responsePayload.length));
            } else {
                resultStream.write((byte) (3 + responsePayload.length));
            }

            resultStream.write(5);
            resultStream.write(0);
            // Sends the length before padding, so the reader can remove the padding. The write
            // keeps only the low byte.
            resultStream.write(queuedLength);
            resultStream.write(responsePayload);
            if (shouldEncrypt) {
                resultStream.write(computeStreamMac(resultStream));
            }

            return resultStream.toByteArray();
        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;
            }
            resultStream.write(3);
            resultStream.write(5);
            resultStream.write(statusCode);
            resultStream.write(0);
            throw new PluginDataException(statusCode, resultStream.toByteArray());
        }
    }

    /**
     * This method will retrieve the "challenge" and returns it to the reader for authentication, based on a stored key.
     */
    public final byte[] getChallenge(byte[] commandPayload) {
        byte statusCode;
        int payloadLength = commandPayload[0] & 0xff;
        byte[] challenge;
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream(2 + 1);

        try {
            // Check DataLength
            if (payloadLength != 2) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(payloadLength + 1 == commandPayload.length)) {    // Check if DataLength + the first byte (DataLength) is equal to the actual data length
                throw new PluginDataException((byte) 2);   // Status 2
            }

            // Check SessionState
            // Check the state of the Plugin, which value is now current?
            if (_currentState != SessionState.eIDC_State_file_selected && _currentState != SessionState.eIDC_State_file_ro_authenticated && _currentState != SessionState.eIDC_State_file_rw_authenticated) {
                throw new PluginDataException((byte) 1);   // Status 1
            }

            // Check the KeyId  of the message.  Is it a primary or secondary, and is it in the correct bounds?
            int keyId = commandPayload[2];
            // keyId is signed, so a negative value passes this check and is rejected further down
            // with status 1 instead of 3.
            if (keyId > 2) {
                throw new PluginDataException((byte) 3);   // Status 3
            }

            if (_selectedFile == null) {
                throw new PluginDataException((byte) -127);   // Status -127
            }
            if (!_fileSessionManager.matches(_selectedFile.getFileIdBytes())) {
                throw new PluginDataException((byte) -127);   // Status -127
            }

            // Retrieve the correct key and its length. This depends on the key Id (required write access -> Primary Key)
            byte[] storedKey;
            if (keyId == 1) {
                _secondaryKeyIsSet = false;
                storedKey = _fileSessionManager.getPrimary();
            } else if (keyId == 0) {
                _secondaryKeyIsSet = true;
                storedKey = _fileSessionManager.getSecondary();
            } else {
                throw new PluginDataException((byte) 1);   // Status 1
            }

            // Create the cryptographic Objects and use the key to create a new challenge for the authentication process
            challenge = _activeAuthenticationSession.startAuthentication(storedKey);
            resultStream.write(challenge.length + 2);
            resultStream.write(-16);
            resultStream.write(0);
            resultStream.write(challenge);
            return resultStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
                statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;
            }
            resultStream.write(2);
            resultStream.write(-16);
            resultStream.write(statusCode);
            throw new PluginDataException(statusCode, resultStream.toByteArray());  // Throwing the exception with the current data as the error response
        }

    }

    /**
     * This method will process the reader's response to the authentication challenge.
     * A successful verification will result in the authentication with the file, according to the file key.
     */
    public final byte[] authenticate(byte[] commandPayload) {
        byte statusCode;
        int payloadSize = commandPayload[0] & 0xff;
        ByteArrayOutputStream authResultStream = new ByteArrayOutputStream(16);

        try {

            if (payloadSize != 33) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(payloadSize + 1 == commandPayload.length)) {
                throw new PluginDataException((byte) 2);   // Status 2
            }
            if (!(_currentState == SessionState.eIDC_State_file_selected || _currentState == SessionState.eIDC_State_file_ro_authenticated || _currentState == SessionState.eIDC_State_file_rw_authenticated)) {
                throw new PluginDataException((byte) 1);   // Status 1
            }


            byte[] authenticationResponse = new byte[32];
            System.arraycopy(commandPayload, 2, authenticationResponse, 0, 32);
            byte[] proof = _activeAuthenticationSession.verifyAuthentication(authenticationResponse);
            authResultStream.write(proof.length + 2);
            authResultStream.write(-15);
            authResultStream.write(0);
            authResultStream.write(proof);
            _currentState = _secondaryKeyIsSet ? SessionState.eIDC_State_file_ro_authenticated : SessionState.eIDC_State_file_rw_authenticated;
            return authResultStream.toByteArray();

        } catch (Exception e) {
            if (e instanceof PluginDataException) {
				statusCode = ((PluginDataException) e).getCode();
            } else {
                statusCode = 1;
            }
            authResultStream.write(2);
            authResultStream.write(-15);
            authResultStream.write(statusCode);
            throw new PluginDataException(statusCode, authResultStream.toByteArray());  // Throwing the exception with the current data as the error response
        }
    }
}
