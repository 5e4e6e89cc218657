package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manages the physical storage of items in a folder on the device.
 */

public class FileStore {

    /**
     * Static and set only by initStorage(); until that runs it is null and every path starts with
     * the text "null".
     */
    private static String basePath;
    private final AliasDatabase index = new AliasDatabase(SettingsManager.getInstance().getContext());

    /**
     * Simply deletes a file on the filesystem.
     * @param filename name of the file to delete.
     */
    private static boolean deleteFile(String filename) {
        // Returns false both when the file is missing and when the delete fails.
        boolean success = false;
        File file = new File(filename);
        if (file.exists()) {
            success = file.delete();
        }
        return success;
    }

    /**
     * Looks up the entry for a wallet customer application id and file status.
     * @param walletCustomerAppId wallet customer application id
     * @param status status
     * @return ProjectFile
     */
    public ProjectFile lookupEntry(String walletCustomerAppId, int status) {
        return index.findByWcaidAndQualifier(walletCustomerAppId, status);
    }

    /**
     * Builds an item straight from the file and records an MD5 of its data as its precondition; no
     * alias index lookup is done.
     */
    public Apdu parse(byte[] fileName) {
        String filename = ByteUtils.toHex(fileName);
        byte[] raw = readFile(filename);
        Apdu apdu = new Apdu(raw);
        apdu.setPrecondition(ByteUtils.md5(apdu.getData()));
        return apdu;
    }

    /**
     * Initializes the storage directory.
     * @throws SeConnectionException will be thrown if a failure to set up the storage occurs
     */
    public void initStorage() throws SeConnectionException {
        // Set up the global base path
        basePath = SettingsManager.getInstance().getContext().getFilesDir() + "/telmerex";
        File dataFolder = new File(basePath);

        if (!dataFolder.exists()) {
            if (!dataFolder.mkdirs()) {
                throw new SeConnectionException(null, "ERROR: Failed to create the storage folder!");
            }
        }

        // The trailing slash is added only after mkdirs, so later paths are just basePath plus the
        // file name.
        basePath = basePath + "/";
    }

    /**
     * Saves the APDU to the file system. Any other item that previously had the same wallet customer application id and
     * qualifier (counter / status) is removed.
     * @param apdu APDU
     * @throws PluginException will be thrown if a failure to save the APDU to the file system occurs
     */
    public void save(Apdu apdu) throws PluginException {
        String fileName = ByteUtils.toHex(apdu.getFileName());
        ProjectFile oldEntry = index.findByWcaidAndQualifier(apdu.getWalletCustomerAppId(),
            apdu.getStatus());
        // Only one file per wallet customer application id and status is kept; the old one is
        // removed, unless it is this same file.
        if (oldEntry != null && !oldEntry.getFileId().equals(fileName)) {
            remove(oldEntry.getFileId());
        }
        // The alias index is updated before the file is written, so a failed write leaves an index
        // entry that has no new data.
        index.saveAlias(fileName, apdu.getWalletCustomerAppId(),
            apdu.getStatus());
        writeFile(apdu.serialize(), fileName);
    }

    /**
     * Writes the byte array to the file system.
     * @param data data
     * @param selectedFile name of the file
     * @throws PluginException will be thrown if a failure to write the byte array to the file system occurs
     */
    public void writeFile(byte[] data, String selectedFile) throws PluginException {
        String path = basePath + selectedFile;

        FileOutputStream output = null;
        try {
            // truncate file before writing to be byte accurate
            deleteFile(path);
            output = new FileOutputStream(path, false);
            output.write(data);
        } catch (FileNotFoundException e) {
            throw new PluginException(-200, "Unable to open file: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to write to file: " + e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Throwing from finally replaces any exception already being thrown from the
                    // try block.
                    throw new PluginException(-200,
                        "Unable to close file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the data from the file system.
     * @param selectedFile name of the file
     * @return array of bytes
     * @throws PluginException will be thrown if a failure to read data from the file system occurs
     */
    public byte[] readFile(String selectedFile) throws PluginException {
        String path = basePath + selectedFile;
        byte[] data;
        FileInputStream input = null;

        try {
            input = new FileInputStream(path);
            // available() is taken as the whole file size, and a single read is trusted; copyOf
            // trims the array if fewer bytes arrive.
            int size = input.available();
            data = new byte[size];
            int read = input.read(data, 0, size);
            // At end of stream read returns -1, and copyOf with -1 throws
            // NegativeArraySizeException, for example on an empty file.
            return Arrays.copyOf(data, read);

        } catch (FileNotFoundException e) {
            // Code -100 marks a missing or unopenable file; every other I/O failure uses -200.
            throw new PluginException(-100, "Unable to open file: " + e.getMessage());
        } catch (IOException e) {
            throw new PluginException(-200, "Unable to read file: " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    throw new PluginException(-200,
                        "Unable to close file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads an entry from the file system.
     * @param name name of the entry
     */
    public Apdu load(byte[] name) throws PluginException {
        String filename = ByteUtils.toHex(name);
        byte[] data = readFile(filename);
        Apdu apdu = new Apdu(data);
        apdu.setFileName(name);

        ProjectFile entry = index.findByFilename(filename);

        if (entry != null) {
            // The index fills in the wallet customer application id and status; with no entry,
            // both keep whatever the file data gave.
            apdu.setWalletCustomerAppId(entry.getWalletCustomerAppId());
            apdu.setStatus(entry.getQualifier());
        }

        return apdu;
    }

    /**
     * Removes all items from the file system.
     */
    public void clearAll() {
        File storeDir = new File(basePath);
        // listFiles returns null when the folder is absent or cannot be read, and the loop then
        // throws NullPointerException.
        File[] files = storeDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            remove(files[i].getName());
        }
    }

    /**
     * Removes an item from the file system.
     * @param filename name of the file
     * @return true if the item was removed, false otherwise.
     */
    public boolean remove(String filename) {
        boolean success = deleteFile(basePath + filename);
        if (success) {
            // The index entry is removed only when the file delete succeeds, so a failed delete
            // leaves the entry in place.
            index.deleteAlias(filename);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Get a single entry given the file name.
     * @param filename name of the file
     * @return ProjectFile
     */
    public ProjectFile getEntry(String filename) {
        return index.findByFilename(filename);
    }

    /**
     * Return a full list of all the entries in base path.
     * @return ArrayList of ProjectFiles
     */
    public ArrayList<ProjectFile> listEntries() {
        ArrayList<ProjectFile> result = new ArrayList<>();

        File storeDir = new File(basePath);
        File[] files = storeDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            ProjectFile entry = index.findByFilename(files[i].getName());

            // Files in the folder with no index entry are skipped.
            if (entry != null) {
                result.add(entry);
            }
        }

        return result;
    }
}
