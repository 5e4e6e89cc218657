package com.telmerex.bleplugin;

/**
 * One file entry. fileId is a hex string, and the same file's bytes come from decoding it.
 */
public class ProjectFile {
    private int _number;

    public String getFileName() {
        return fileName;
    }

    public int getNumber() {
        return _number;
    }

    private String fileName;

    public String getFileId() {
        return fileId;
    }

    /**
     * Decodes the hex again on every call, so each call returns a new array.
     */
    public byte[] getFileIdBytes() {
        return ByteUtils.fromHex(fileId);
    }

    private String fileId;
    private boolean active;

    public ProjectFile() {

    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }


    /*
    Getter Setter
     */
    public void setNumber(int number) {
        this._number = number;
    }

    public boolean isActive() {
        return active;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
