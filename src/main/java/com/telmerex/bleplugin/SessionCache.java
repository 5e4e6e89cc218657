package com.telmerex.bleplugin;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Caches the APDU's by using a file system store.
 */
public class SessionCache {

    /**
     * Every load and save goes through this one store, so the cache sees the same files and alias
     * index that save() and load() write.
     */
    private FileStore fileStore = new FileStore();
    /**
     * Holds the file name last accepted by select(byte[]); load() reloads by this name, so it stays
     * null until a select succeeds.
     */
    private byte[] selectedFileName;
    private Apdu current;
    /**
     * Starts true and is never changed here, so the getters and read() use the item already held
     * and skip load().
     */
    private boolean cached = true;

    /**
     * Loads the selected item from the file store.
     * @throws PluginDataException will be thrown if the item cannot be loaded.
     */
    private void load() throws PluginDataException {
        try {
            // Loads by the last selected name; with nothing selected, selectedFileName is null and
            // the store gets a null name.
            current = fileStore.load(selectedFileName);
        } catch (PluginException e) {
            // Clears the stale item so later getters see null rather than an item whose load just
            // failed.
            current = null;
            throw new PluginDataException((byte) 1, e);
        }

        // A store that returns null without throwing is still treated as a failed load.
        if (current == null) {
            throw new PluginDataException((byte) 1);
        }
    }

    /**
     * Clears the current cached item.
     */
    public void clear() {
        current = null;
    }

    /**
     * Does the current cached item match the passed in file name.
     * @param fileName file name
     * @return true if the item matches the filename, false otherwise.
     */
    public boolean matches(byte[] fileName) {
        if (current == null) {
            return false;
        }

        // Arrays.equals is true when both are null, so a null fileName matches an item whose name
        // is also null.
        if (!Arrays.equals(fileName, current.getFileName())) {
            return false;
        }
        return true;
    }

    /**
     * Writes data to the offset of the current cached item.
     * @param data data
     * @param offset offset
     * @return true if the write was successful, false otherwise.
     * @throws PluginDataException will be thrown if a load or save of the current item fails.
     */
    public boolean write(byte[] data, int offset) throws PluginDataException {
        // Always reloads before writing, ignoring the cached flag, so the write applies to the
        // stored copy and not to an edited in-memory one.
        load();

        byte[] newData = current.getData();
        // The item's data length is not grown: with offset 4 and 8 bytes into a 10-byte item, 12 >
        // 10 and arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, 0, newData, offset, data.length);

        current.setData(newData);

        try {
            // Saving also drops any other file that has the same wallet customer application id
            // and status.
            fileStore.save(current);
        } catch (PluginException e) {
            // The store's exception is not chained here, unlike the one thrown in load().
            throw new PluginDataException((byte) 1);
        }

        return true;
    }

    /**
     * Gets data from the current cached item.
     * @param length length
     * @param offset offset
     * @return array of bytes
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] read(int length, int offset) throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        // A negative length throws NegativeArraySizeException, and offset + length past the data
        // end throws IndexOutOfBoundsException.
        byte[] data = new byte[length];
        System.arraycopy(current.getData(), offset, data, 0, length);
        return data;
    }

    /**
     * Gets the current cached item fileSize.
     * @return fileSize
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public short getFileSize() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        return current.getFileSize();
    }

    /**
     * Selects the item with the given file name and loads it into the cache.
     * @param fileName file name
     * @return true if the item was loaded, false otherwise.
     */
    public boolean select(byte[] fileName) {
        // Returns false rather than throwing, so a bad select leaves the caller to decide.
        if (fileName == null) {
            return false;
        }

        // Only file ids known to the project registry can be selected; others are rejected before
        // any file is read.
        if (!ProjectRegistry.getInstance().containsFileId(fileName)) {
            return false;
        }

        try {
            current = fileStore.load(fileName);
            // Sets the name again after load(), which already set it, so matches() compares
            // against the exact array passed in.
            if (current != null) {
                current.setFileName(fileName);
            }
        } catch (PluginException e) {
            current = null;
        }

        if (current == null) {
            return false;
        }

        // selectedFileName is updated only after a successful load, so a failed select keeps the
        // previous selection for load().
        selectedFileName = fileName;
        return true;

    }

    /**
     * Gets the length of the current cached item.
     * @return length of data
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public int getLength() throws PluginDataException {

        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        return current.getData().length;
    }

    /**
     * Gets the primary key of the current cached item.
     * @return primary key
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] getPrimary() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        return current.getKeyRW();
    }

    /**
     * Gets the Secondary key of the current cached item.
     * @return secondary key
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] getSecondary() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        return current.getKeyRO();
    }

    /**
     * Gets the key derive info of the current cached item.
     * @return key derive info
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] getKeyDeriveInfo() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        return current.getKeyDeriveInfo();
    }

    /**
     * Gets the status (counter) of the current cached item.
     * @return counter serialized as a byte array.
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] getCounterBytes() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        int value = current.getStatus();
        // Four bytes, big-endian as ByteBuffer writes by default: status 258 becomes 00 00 01 02.
        return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array();
    }

    /**
     * Gets the Wallet Customer Application ID of the current cached item.
     * @return app id as byte array.
     * @throws PluginDataException will be thrown if a load of the current item fails.
     */
    public byte[] getIdBytes() throws PluginDataException {
        if (!cached) {
            load();
        }

        if (current == null) {
            throw new PluginDataException((byte) 1);
        }

        // Encoded as UTF-8, so the length in bytes can exceed the length of the string.
        return current.getWalletCustomerAppId().getBytes(Charset.forName("UTF-8"));
    }

}
