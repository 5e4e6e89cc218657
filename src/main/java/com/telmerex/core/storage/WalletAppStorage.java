/*
 * Keeps the wallet's state in the platform persistent store: cards, active-card markers,
 * registration and incompatibility flags, device and instance ids, push token, server URL and
 * config parameters. Every value except the IV itself goes through writeEncrypted, which
 * AES/CBC-encrypts it with one IV shared by all records and stored under KEY_IV in the config
 * table. Readers first check that the table holds records, then decrypt through readEncrypted or
 * decrypt and deserialise: strings with SerializationUtils, flags as one 1/0 byte, cards with
 * WalletApplication's own format. The first read or write that finds no stored IV creates it, so
 * wiping the config table makes the next call pick a new IV.
 */
package com.telmerex.core.storage;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.storage.ConnectStore;
import com.telmerex.core.SdkController;
import com.telmerex.net.WalletServerClient;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

import static com.elrevia.sdk.storage.StorageParams.*;

public final class WalletAppStorage implements ConnectStore {

    /**
     * Record key in the config table under which the shared IV is stored unencrypted.
     */
    private static final String KEY_IV = "KEY_IV";

    /**
     * Used only to fill a new IV when none is stored yet.
     */
    private SecureRandom random = new SecureRandom();
    /**
     * Holds the IV spec of the most recent encrypt or decrypt; each of those calls overwrites it,
     * and it is never read back as a source for the next call.
     */
    private IvParameterSpec iv = null;
    private PersistentStore persistentStore;
    private WalletServerClient serverClient;


    /**
     * The server client is kept so that saveServerURL can point it at a new URL.
     */
    public WalletAppStorage(final Platform platform,
                            final WalletServerClient serverClient) throws PersistentStoreException {
        super();
        persistentStore = platform.getPersistentStore();

        this.serverClient = serverClient;
    }

    /**
     * Stores one card in the cards table in its current serialised format, encrypted.
     */
    private void saveWalletApplication(final WalletApplication wa) throws PersistentStoreException {
        byte [] serialisedForm = wa.serialise();
        // App id and qualifier are joined with no separator, e.g. "A1" and 2 give "A12";
        // retrieveStoredWalletApplication rebuilds the same key to find the card.
        String key = wa.getWalletAppId() + wa.getQualifier();
        writeEncrypted(TABLE_CARDS, key, serialisedForm);
    }

    /**
     * Builds a fresh cipher on each call, loads the shared IV from the config table and encrypts
     * data under it before writing the record to the given table and key.
     */
    private void writeEncrypted(final String table, final String key, final byte[] data) throws PersistentStoreException{
        byte[] iv = loadIv();
        try {
            byte[] rawKey = ByteArray.hexStrToBytes("00000000000000000000000000000000");
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivbytes = null;
            // With no IV stored yet, a random one of one cipher block is made and saved, so every
            // later read and write uses this same IV.
            if(iv==null){
                ivbytes = new byte[cipher.getBlockSize()];
                random.nextBytes(ivbytes);
                saveIv(ivbytes);
            }
            else{
                ivbytes = iv;
            }
            this.iv = new IvParameterSpec(ivbytes);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, this.iv);

            // PKCS5 padding rounds up to whole 16-byte AES blocks: a 1-byte flag becomes 16 bytes
            // of ciphertext, and 16 bytes of input become 32.
            byte []encodedWalletApp = cipher.doFinal(data);

            persistentStore.putRecord(table, key, encodedWalletApp);
        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }
    }

    /**
     * Mirror of writeEncrypted: loads the shared IV, reads the record and decrypts it; returns
     * null when the record does not exist.
     */
    private byte[] readEncrypted(final String table, final String key) throws PersistentStoreException{
        byte[] iv = loadIv();
        byte[] decrypted = null;
        try {
            byte[] rawKey = ByteArray.hexStrToBytes("00000000000000000000000000000000");
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] ivbytes = null;
            // A read can also create and store the IV, which happens only when the config table
            // has records but none under KEY_IV.
            if(iv==null){
                ivbytes = new byte[cipher.getBlockSize()];
                random.nextBytes(ivbytes);
                saveIv(ivbytes);
            }
            else{
                ivbytes = iv;
            }
            this.iv = new IvParameterSpec(ivbytes);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, this.iv);

            byte[] bytes = persistentStore.getRecord(table, key);
            // A missing record skips decryption, so the caller gets null and treats the value as
            // absent.
            if (bytes!=null) {
                decrypted = cipher.doFinal(bytes);
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }
        return decrypted;
    }

    /**
     * Tries the current card format first and falls back to Java serialisation for cards stored in
     * an older format.
     */
    private WalletApplication deserializeWalletApplication(final byte[] serialised) throws PersistentStoreException, SerializationException {
        WalletApplication wa = null;
        String str = null;
        try {

            wa = WalletApplication.deserialise(serialised);

        } catch (final IOException e) {
            if (e.getMessage() != null) {
                str = e.getMessage();
            }
        }
        // Reached when deserialise threw an IOException or returned null; the message kept in str
        // is not used afterwards.
        if (wa == null) {
            // might be serialised in legacy format, so try legacy de-serialize
            try {

                wa = (WalletApplication) SerializationUtils.deserialize(serialised);
                str = wa.toString();
                // we serialised a CAR of the old type, and we deserialised it ok, so now
                // serialise and save it back into the store
                saveWalletApplication(wa);
            } catch (final SerializationException e) {
                // A card that fails both formats sets the card-store-incompatible flag before the
                // exception goes on to the caller, which turns it into a
                // DataIncompatibleException.
                saveCardStoreIncompatible(true);
                throw e;

            }
        }
        return wa;
    }

    private void saveIv(final byte[] iv) throws PersistentStoreException{
        persistentStore.putRecord(TABLE_CONFIG, KEY_IV, iv);
    }

    /**
     * Decrypts a record already fetched from the store, as the enumerating loaders need, using the
     * same key, mode and shared IV as readEncrypted.
     */
    private byte[] decrypt(byte[] blob) throws PersistentStoreException{
        byte[] iv = loadIv();
        byte[] decrypted = null;
        try {
            byte[] rawKey = ByteArray.hexStrToBytes("00000000000000000000000000000000");
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.iv = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, this.iv);

            decrypted = cipher.doFinal(blob);
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }
        return decrypted;
    }


    /**
     * Returns null when the config table is empty or holds no IV, which tells writeEncrypted and
     * readEncrypted to create one.
     */
    private byte[] loadIv() throws PersistentStoreException{
        byte[] iv = null;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            iv = persistentStore.getRecord(TABLE_CONFIG, KEY_IV);
        }
        return iv;
    }

    public final void saveWalletInstanceId(final String value) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_WALLET_INSTANCE_ID, SerializationUtils.serialize(value));
    }

    /**
     * Flags are stored as one byte, 1 for true and 0 for false; the readers treat any non-zero
     * first byte as true.
     */
    public final void saveCardStoreIncompatible(final boolean value) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_CARD_STORE_INCOMPATIBLE, new byte[]{(byte) (value ? 1 : 0)});
    }

    public final void saveDeviceId(final byte[] deviceId) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_DEVICEID, deviceId);
    }

    /**
     * Returns null when the config table is empty or no device id has been saved.
     */
    public final byte[] getDeviceId() throws PersistentStoreException {
        byte[] blob = null;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            blob = readEncrypted(TABLE_CONFIG, KEY_DEVICEID);
        }
        return blob;
    }

    public final String getWalletInstanceId() throws PersistentStoreException {
        String walletInstanceId = null;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if (cnt > 0) {
            byte[] blob = readEncrypted(TABLE_CONFIG, KEY_WALLET_INSTANCE_ID);
            if (blob != null) {
                walletInstanceId = (String) SerializationUtils.deserialize(blob);
            }
        }

        return walletInstanceId;
    }

    public final boolean isCardStoreIncompatible() throws PersistentStoreException{
        boolean value = false;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_CONFIG, KEY_CARD_STORE_INCOMPATIBLE);
            // A missing record reads as false, the same as a stored 0.
            if(blob!=null && blob[0] != 0){
                value = true;
            }
        }
        return value;
    }

    /**
     * Keeps only the push token across a wipe of the whole store.
     */
    public final void refreshGcmToken() throws PersistentStoreException{
        String gcmToken = getGCMToken();
        // Reading the token before this call matters: destroy also removes the IV, so saveGCMToken
        // then creates a new IV and writes the token under it.
        persistentStore.destroy();
        saveGCMToken(gcmToken);
    }

    /**
     * Config parameters live in the BLE table, separate from the config table, and come back as
     * the strings setConfigParam serialised; null when absent.
     */
    @Override
    public final String getConfigParam(final String key) throws PersistentStoreException{
        String value = null;
        int cnt = persistentStore.count(TABLE_BLE);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_BLE, key);
            if(blob != null) {
                value = (String) SerializationUtils.deserialize(blob);
            }
        }
        return value;
    }

    @Override
    public final String getGCMToken() throws PersistentStoreException{
        String token = null;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_CONFIG, KEY_GCM_TOKEN);
            if (blob != null) {
                token =  (String) SerializationUtils.deserialize(blob);
            }
        }
        return  token;
    }

    @Override
    public final String getServerURL() throws PersistentStoreException{
        String serverUrl = null;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_CONFIG, KEY_DEBUG_SERVER_URL);
            if(blob!=null) {
                serverUrl = (String)SerializationUtils.deserialize(blob);
            }
        }

        return serverUrl;
    }

    @Override
    public final boolean isGCMUpdateRequired() throws PersistentStoreException{
        boolean value = false;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_CONFIG, KEY_GCM_UPDATE_REQUIRED);
            if(blob!=null && blob[0] != 0){
                value = true;
            }
        }
        return value;
    }

    @Override
    public final boolean isUserRegistered() throws PersistentStoreException{
        boolean value = false;
        int cnt = persistentStore.count(TABLE_CONFIG);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_CONFIG, KEY_REGISTERED);
            if(blob!=null && blob[0] != 0){
                value = true;
            }
        }
        return value;
    }

    /**
     * The active table stores each key encrypted as its own value, so the app counts as active
     * only when the record exists and decrypts to that same key.
     */
    @Override
    public final boolean isWalletAppActive(final String walletAppId, final int qualifier) throws PersistentStoreException{
        boolean value = false;
        String key = walletAppId + QUALIFIER_SEPERATOR + qualifier;
        int cnt = persistentStore.count(TABLE_ACTIVE);
        if(cnt > 0){
            byte [] blob = readEncrypted(TABLE_ACTIVE, key);
            if(blob!=null) {
                String savedKey = (String)SerializationUtils.deserialize(blob);
                if(savedKey.equals(key)){
                    value = true;
                }
            }
        }
        return value;
    }

    /**
     * Returns null, not an empty list, when the cards table is empty or yields no enumeration;
     * otherwise each record is decrypted and deserialised in turn.
     */
    @Override
    public final List<WalletApplication> loadWalletApplications() throws PersistentStoreException, DataIncompatibleException {
        List<WalletApplication> value = new ArrayList<>();
        int cnt = persistentStore.count(TABLE_CARDS);
        if(cnt > 0) {
            Enumeration<byte[]> result = persistentStore.getAllRecords(TABLE_CARDS);
            if(result != null){
                while (result.hasMoreElements()) {
                    byte [] blob = decrypt(result.nextElement());
                    try {
                        WalletApplication wa = deserializeWalletApplication(blob);
                        if (wa != null) {
                            value.add(wa);
                        }
                    }catch (SerializationException e){
                        String message = "Stored Wallet Application data is incompatible with this version of Android. " +
                                "Call TelmerexCardManager.synchronize() to force data to re-download from server.";
                        DataIncompatibleException exception = new DataIncompatibleException(message);
                        throw exception;
                    }
                }
            }
            else{
                value = null;
            }
        }
        else{
            value = null;
        }
        return value;
    }

    @Override
    public final void removeAllActiveWalletApplications() throws PersistentStoreException{
        int cnt = persistentStore.count(TABLE_ACTIVE);
        if(cnt > 0) {
            persistentStore.clear(TABLE_ACTIVE);
        }
    }

    @Override
    public final void removeWalletApplicationActiveState(final String walletAppId, final int qualifier) throws PersistentStoreException{
        String key = walletAppId + QUALIFIER_SEPERATOR + qualifier;
        persistentStore.deleteRecord(TABLE_ACTIVE, key);
    }

    /**
     * Unlike loadWalletApplications, an empty table gives an empty list; each entry is a one-item
     * map from app id to qualifier.
     */
    @Override
    public final List<Map<String, Integer>> retrieveActiveWalletAppList() throws PersistentStoreException{
        List<Map<String, Integer>> value = new ArrayList<>();

        int cnt = persistentStore.count(TABLE_ACTIVE);
        if(cnt > 0){
            Enumeration<byte[]> result = persistentStore.getAllRecords(TABLE_ACTIVE);
            if(result != null){
                while (result.hasMoreElements()) {
                    byte[] blob = result.nextElement();
                    if(blob != null){
                        blob = decrypt(blob);
                        String content = (String)SerializationUtils.deserialize(blob);
                        // A stored key such as "A1", the separator and "2" splits into "A1" and
                        // "2", giving the map {"A1"=2}.
                        String [] list = content.split(QUALIFIER_SEPERATOR);
                        Map<String, Integer> currentItem = new HashMap<>();
                        currentItem.put(list[0], Integer.valueOf(list[1]));
                        value.add(currentItem);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Throws WalletApplicationNotFoundException when the cards table is empty or has no record for
     * the key, and DataIncompatibleException when the record cannot be deserialised.
     */
    @Override
    public final WalletApplication retrieveStoredWalletApplication(final String walletAppId, final int qualifier) throws PersistentStoreException,
            WalletApplicationNotFoundException, DataIncompatibleException {

        WalletApplication value;
        int cnt = persistentStore.count(TABLE_CARDS);
        if(cnt > 0) {
            // Builds the key with no separator, matching saveWalletApplication rather than the
            // active-table keys.
            byte[] blob = readEncrypted(TABLE_CARDS, walletAppId + qualifier);
            if (blob != null) {
                String hex = ByteArray.bytesToHexString(blob, " ");
                try {
                    value = deserializeWalletApplication(blob);
                }catch (SerializationException e){
                    String message = "Stored Wallet Application data is incompatible with this version of Android. " +
                            "Call TelmerexCardManager.synchronize() to force data to re-download from server.";
                    DataIncompatibleException exception = new DataIncompatibleException(message);
                    throw exception;
                }
            } else {
                WalletApplicationNotFoundException exception = new WalletApplicationNotFoundException(walletAppId, qualifier);
                throw exception;
            }
        }
        else{
            WalletApplicationNotFoundException exception = new WalletApplicationNotFoundException(walletAppId, qualifier);
            throw exception;
        }

        return  value;
    }

    /**
     * Stores the given GCM token
     *
     * @param token to be persisted
     * @throws PersistentStoreException
     */
    @Override
    public final void saveGCMToken(final String token) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_GCM_TOKEN, SerializationUtils.serialize(token));
    }


    /**
     * Persist the app's GCM update required flag
     *
     * @param isRequired True to indicate that GCM refresh is required, false indicates GCM refresh not required
     */
    @Override
    public final void saveGCMUpdateRequired(final boolean isRequired) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_GCM_UPDATE_REQUIRED, new byte[]{(byte) (isRequired ? 1 : 0)});
    }


    /**
     * Persists the current server URL for data calls to the platform backend (the "wallet server")
     *
     * @param serverURL the new server URL
     */
    @Override
    public final void saveServerURL(final String serverURL) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_DEBUG_SERVER_URL, SerializationUtils.serialize(serverURL));
        // configure the server client with the new URL, and set up the server trust
        serverClient.setServerUrl(serverURL);
        // The controller may not exist yet; the URL is then only persisted and set on the server
        // client.
        final SdkController sdkController = SdkController.getInstance();
        if (sdkController != null) {
            sdkController.setUpServerTrust(serverURL);
        }
    }

    /**
     * Wipes the wallet's cards, active states and registration; the server settings, the push
     * token and the config parameters stay.
     */
    public final void clearWalletData() throws PersistentStoreException {
        // The IV record stays in the config table, so the push token, server URL and other config
        // values written under it remain readable.
        persistentStore.clear(TABLE_CARDS);
        persistentStore.clear(TABLE_ACTIVE);
        persistentStore.deleteRecord(TABLE_CONFIG, KEY_WALLET_INSTANCE_ID);
        persistentStore.deleteRecord(TABLE_CONFIG, KEY_DEVICEID);
        persistentStore.deleteRecord(TABLE_CONFIG, KEY_REGISTERED);
        persistentStore.deleteRecord(TABLE_CONFIG, KEY_CARD_STORE_INCOMPATIBLE);
    }

    @Override
    public final void saveUserRegistered(final boolean isRegistered) throws PersistentStoreException {
        writeEncrypted(TABLE_CONFIG, KEY_REGISTERED, new byte[]{(byte) (isRegistered ? 1 : 0)});
    }

    /**
     * marks the wallet application (card) indicated by the parameters as Active
     */
    @Override
    public final void saveWalletApplicationActiveState(final String walletAppId, final int qualifier) throws PersistentStoreException {
        // persist the key of the Active wallet app (card)
        String key = walletAppId + QUALIFIER_SEPERATOR + qualifier;
        // Storing the key as its own value lets isWalletAppActive and retrieveActiveWalletAppList
        // recover app id and qualifier from the record alone.
        writeEncrypted(TABLE_ACTIVE, key, SerializationUtils.serialize(key));
    }


    @Override
    final public void saveWalletApplications(final List<WalletApplication> apps) throws PersistentStoreException {
        // Clearing first makes the given list replace every stored card; a null or empty list
        // leaves the table empty.
        persistentStore.clear(TABLE_CARDS);
        // Add wallet apps to persistent store
        if (apps != null && !apps.isEmpty()) {
            for (final WalletApplication app : apps) {
                app.getWalletAppId();
                app.getQualifier();
                saveWalletApplication(app);
            }
        }
    }

    @Override
    public final void setConfigParam(final String key, final String value) throws PersistentStoreException {
        // Values are serialised strings, read back by getConfigParam from the same BLE table.
        writeEncrypted(TABLE_BLE, key, SerializationUtils.serialize(value));
    }

}
