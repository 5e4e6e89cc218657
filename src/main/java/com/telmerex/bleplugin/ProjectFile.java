/*
 * Holds one registered file entry: a hex file id, the wallet customer app id and qualifier it was
 * found by, and an active flag that activate and deactivate toggle.
 */
package com.telmerex.bleplugin;

public class ProjectFile {
    private int qualifier;

    public String getWalletCustomerAppId() {
        return walletCustomerAppId;
    }

    public int getQualifier() {
        return qualifier;
    }

    private String walletCustomerAppId;

    public String getFileId() {
        return fileId;
    }

    /**
     * Converts the stored hex string through ByteUtils on every call, so each call yields a new
     * array and no byte form is cached.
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
    public void setQualifier(int qualifier) {
        this.qualifier = qualifier;
    }

    public boolean isActive() {
        return active;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setWalletCustomerAppId(String walletCustomerAppId) {
        this.walletCustomerAppId = walletCustomerAppId;
    }
}
