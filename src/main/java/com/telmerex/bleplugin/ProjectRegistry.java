/*
 * Keeps one process-wide registry of activated files, alongside a list of their ids as bytes, and
 * switches the matching BLE device on or off through BleManager as files are added or removed.
 * activateFile and deactivateFile look entries up in a FileStore by app id and qualifier and then
 * update both lists. resolveFile and containsFileId answer lookups by byte id. In pre-select file
 * mode an active flag marks one chosen file, which resolveFile returns for a 16-byte id whose last
 * twelve bytes are zero. clear empties the lists, drops the store and nulls the singleton, so the
 * next getInstance builds a fresh registry.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.util.ArrayList;

public class ProjectRegistry {
    private ArrayList<ProjectFile> files;
    private FileStore fileRepository;
    /**
     * Filled in step with files by activateFile, so a rollback can drop the last element;
     * deactivateFile instead finds the entry by byte content.
     */
    private ArrayList<byte[]> expectedFileIds;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile ProjectRegistry instance = null;

    private ProjectRegistry() {
        files = new ArrayList<>();
        fileRepository = new FileStore();
        expectedFileIds = new ArrayList<>();
    }

    public static ProjectRegistry getInstance() {
        if (instance == null) {
            synchronized (ProjectRegistry.class) {
                if (instance == null) {
                    instance = new ProjectRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Outside pre-select mode this returns at once; otherwise it clears the flag on every listed
     * file and then sets it on the given one, and a null file leaves none of them flagged.
     */
    private void activateExclusively(ProjectFile file) {
        if (SettingsManager.getInstance().getBLECommunicationMode() != SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
            return;
        }
        for (ProjectFile candidate : files) {
            deactivate(candidate);
        }
        if (file != null) {
            file.activate();
        }
    }

    /**
     * Carries the same mode check, so neither this method nor activateExclusively changes any flag
     * outside pre-select mode.
     */
    private static void deactivate(ProjectFile file) {
        if (SettingsManager.getInstance().getBLECommunicationMode() != SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
            return;
        }
        if (file != null) {
            file.deactivate();
        }
    }

    /**
     * Linear search by byte-for-byte comparison that returns the first matching index or -1; a
     * null fileId with a non-empty list throws NullPointerException, which the catch turns into
     * -1.
     */
    private int indexOfFileId(byte[] fileId) {
        try {
            for (int index = 0; index < expectedFileIds.size(); index++) {
                byte[] candidate = expectedFileIds.get(index);
                if (candidate.length == fileId.length) {
                    boolean isEqual = true;
                    for (int byteIndex = 0; byteIndex < candidate.length; byteIndex++) {
                        if (candidate[byteIndex] != fileId[byteIndex]) {
                            isEqual = false;
                            break;
                        }
                    }
                    if (isEqual) {
                        return index;
                    }
                }
            }
        } catch (Exception ignored) {
            return -1;
        }
        return -1;
    }

    /**
     * Synchronizes on the class, the same monitor getInstance locks while creating the instance.
     */
    private static synchronized void resetInstance() {
        instance = null;
    }

    public ProjectFile findFile(String fileId) {
        for (ProjectFile file : files) {
            // String.equals is case-sensitive, so the same id written with different hex letter
            // case is not found.
            if (file.getFileId().equals(fileId)) {
                return file;
            }
        }
        return null;
    }

    public ProjectFile resolveFile(byte[] fileIdBytes) {
        // For example, 16 bytes 00 00 00 07 followed by twelve zero bytes return the flagged file
        // whatever the first four bytes are; any other length, or any non-zero byte from index 4
        // on, falls back to a hex-string lookup.
        boolean isActiveFileReference = fileIdBytes.length == 16;

        if (isActiveFileReference) {
            for (int index = 4; index < fileIdBytes.length; index++) {
                if (fileIdBytes[index] != 0) {
                    isActiveFileReference = false;
                    break;
                }
            }
        }
        if (isActiveFileReference) {
            return getActiveFile();
        } else {
            return findFileByBytes(fileIdBytes);
        }
    }

    /**
     * Creates a file in the active BluInCloud project. If this method is called with null, it will activate all available projects.
     *
     * @param walletCustomerAppId The wallet customer application id that, with the qualifier, matches an entry in the internal "in-memory" database
     * @throws PluginException
     */
    public synchronized void activateFile(String walletCustomerAppId, int qualifier) throws PluginException {
        // Stays null when the file is already registered, which is why the existing file is passed
        // to activateExclusively in that case.
        ProjectFile newFile = null;
        boolean success = true;
        if (walletCustomerAppId != null) {
            ProjectFile descriptor = fileRepository.lookupEntry(walletCustomerAppId, qualifier);
            if (descriptor == null) {
                throw new PluginException(-100, "File to activate not found.");
            }
            ProjectFile existingFile = findFile(descriptor.getFileId());
            if (existingFile == null) {
                newFile = new ProjectFile();
                newFile.setFileId(descriptor.getFileId());
                newFile.setWalletCustomerAppId(walletCustomerAppId);
                newFile.setQualifier(qualifier);
                files.add(newFile);
                expectedFileIds.add(ByteUtils.fromHex(newFile.getFileId()));
                // The device number passed to BleManager comes from the hex file id through
                // ByteUtils.hexToInt.
                int projectPid = ByteUtils.hexToInt(descriptor.getFileId());
                try {
                    // The -200 PluginException thrown here is caught below and wrapped like any
                    // other failure, and in every failure case the new file and its byte id are
                    // removed again.
                    success = BleManager.getInstance().activateDevice(projectPid);
                    if (!success) {
                        throw new PluginException(-200, "Enabling project nr. " + projectPid + " failed");
                    }
                } catch (Exception exception) {
                    files.remove(newFile);
                    expectedFileIds.remove(expectedFileIds.size() - 1);
                    throw new PluginException(exception);
                }
            }
            if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
                activateExclusively(existingFile != null ? existingFile : newFile);
            }
        } else {
            // Activate all available projects
            ArrayList<ProjectFile> newProjects = fileRepository.listEntries();
            // Checked before the lists are touched, so a failed inventory leaves the previous
            // registry as it was.
            if (newProjects == null) {
                throw new PluginException(-200, "Inventory failed.");
            }
            files.clear();
            expectedFileIds.clear();
            success = true;
            for (ProjectFile project : newProjects) {
                files.add(project);
                expectedFileIds.add(ByteUtils.fromHex(project.getFileId()));
                if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
                    // Each project is flagged in turn, so after the loop the last listed project
                    // holds the flag.
                    activateExclusively(project);
                }
                int projectPid = ByteUtils.hexToInt(project.getFileId());
                try {
                    // A false result only clears the combined flag and the loop goes on; an
                    // exception stops the loop, removes just the current project, and keeps the
                    // ones added before it.
                    boolean enableSuccessful = BleManager.getInstance().activateDevice(projectPid);
                    success = success && enableSuccessful;
                } catch (Exception exception) {
                    files.remove(project);
                    expectedFileIds.remove(expectedFileIds.size() - 1);
                    throw new PluginException(exception);
                }
            }
            if (!success) {
                throw new PluginException(-200, "Enabling at least one of the projects failed");
            }
        }
    }

    /**
     * This method is only relevant in the "pre-select file" mode, where only one file is marked as active.
     *
     * @return The active File of the BluInCloud
     */
    public ProjectFile getActiveFile() {
        // Returns the first flagged file in list order, or null when none is flagged.
        for (ProjectFile file : files) {
            if (file.isActive()) {
                return file;
            }
        }
        return null;
    }

    /**
     * This method uses the "Find File"-method with a byte array as argument instead of a string as argument.
     *
     * @param fileIdBytes The fileId in a byteArray
     * @return The file object found in the "in-memory" file repository
     */
    public ProjectFile findFileByBytes(byte[] fileIdBytes) {
        // Found only if ByteUtils.toHex yields the same text and letter case as the stored id.
        return findFile(ByteUtils.toHex(fileIdBytes));
    }

    /**
     * Deactivates the given file, or all files if walletCustomerAppId is null.
     *
     * @throws PluginException
     */
    public synchronized void deactivateFile(String walletCustomerAppId, int qualifier) throws PluginException {
        boolean success = true;
        // Is there a file with the name passed to the function?
        if (walletCustomerAppId != null) {
            ProjectFile projectFile = fileRepository.lookupEntry(walletCustomerAppId, qualifier);
            if (projectFile == null) {
                throw new PluginException(-100, "File to deactivate not found.");
            }
            ProjectFile fileToDeactivate = findFile(projectFile.getFileId());
            if (fileToDeactivate != null) {
                files.remove(fileToDeactivate);
                // The id list is searched by content rather than by the position the file had in
                // files.
                int index = indexOfFileId(ByteUtils.fromHex(fileToDeactivate.getFileId()));
                if (index >= 0) {
                    expectedFileIds.remove(index);
                }
                int projectPid = ByteUtils.hexToInt(fileToDeactivate.getFileId());
                // The device stays connected while another remaining file maps to the same number
                // through hexToInt.
                boolean projectStillNeeded = false;
                for (ProjectFile remainingFile : files) {
                    if (ByteUtils.hexToInt(remainingFile.getFileId()) == projectPid) {
                        projectStillNeeded = true;
                        break;
                    }
                }
                if (SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile) {
                    deactivate(fileToDeactivate);
                }
                if (!projectStillNeeded) {
                    try {
                        // The file is already out of both lists at this point, so a failed
                        // disconnect does not restore it; only SeConnectionException is wrapped,
                        // and the -200 exception propagates directly.
                        success = BleManager.getInstance().disconnectDevice(projectPid);
                        if (!success) {
                            throw new PluginException(-200, "Disabling project nr. " + projectPid + " failed");
                        }
                    } catch (SeConnectionException exception) {
                        throw new PluginException(exception);
                    }
                }
            }
        } else {
            success = true;
            // Deactivate all available projects
            for (ProjectFile project : files) {
                int projectPid = ByteUtils.hexToInt(project.getFileId());
                try {
                    boolean success1 = BleManager.getInstance().disconnectDevice(projectPid);
                    success = success && success1;
                } catch (Exception exception) {
                    throw new PluginException(exception);
                }
            }
            if (!success) {
                throw new PluginException(-200, "Disabling at least one of the projects failed");
            } else {
                files.clear();
                expectedFileIds.clear();
            }
        }
    }

    /**
     * Clears all files, drops the file repository and resets the singleton instance.
     */
    public synchronized void clear() {
        files.clear();
        expectedFileIds.clear();
        // After this, getInstance builds a new registry, while a reference kept to this object has
        // no store.
        fileRepository = null;

        resetInstance();
    }

    /**
     * Checks whether the given file id is among the expected file ids.
     */
    public boolean containsFileId(byte[] fileIdBytes) {
		// Consults only the byte id list, not files.
		int foundIndex = indexOfFileId(fileIdBytes);
		return (foundIndex >= 0);
    }
}
