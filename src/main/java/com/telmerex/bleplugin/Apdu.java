/*
 * Holds one file's key material and payload, plus the request fields parsed from JSON, and
 * converts the file part to and from a versioned binary record. The byte-array constructor reads
 * the record and serialize writes the same layout: a 4-byte big-endian version (only 1 is
 * accepted), a 16-byte keyRO, a 16-byte keyRW, a 4-byte keyDeriveInfo, a 2-byte file size, then
 * the data. The byte-array setters check lengths and raise PluginException -102 on a mismatch,
 * while record errors use -200. The file name, app id, precondition, status and operation type are
 * kept only in memory and are not written to the record.
 */
package com.telmerex.bleplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Contains all data fields that can be exchanged with {@link JsonCodec}
 */
public class Apdu
{
    private byte[] fileName;
    private String walletCustomerAppId;
    private byte[] keyRO;
    private byte[] keyRW;
    private byte[] keyDeriveInfo;
    private byte[] data;
    private byte[] precondition;
    private short fileSize;
    private int status;
    /**
     * Set only by the String constructor; it stays null when either of the other constructors is
     * used.
     */
    private OperationType operationType;

    public Apdu(){}

    /**
     * The name must match an OperationType constant exactly, including case; an unknown name
     * becomes PluginException -201.
     */
    public Apdu(String operationTypeString)
    {
        try
        {
            this.operationType = OperationType.valueOf(operationTypeString);
        } catch (IllegalArgumentException e)
        {
            throw new PluginException(-201,
                    "Undefined operation type: " + operationTypeString);
        }
    }

    public Apdu(byte[] loaded)
    {
        if (loaded == null)
        {
            throw new PluginException(-200, "file is null");
        }

        // The version is read from bytes 0-3 before the length check, and the remaining fields
        // start at offset 4.
        final int VERSION = ByteUtils.readInt(Arrays.copyOfRange(loaded, 0, 4));
        // The header is 42 bytes and everything after it is data, so a 74-byte record yields 32
        // data bytes and a 42-byte record yields empty data.
        final int EXPECTED_MIN_HEADER_LENGTH = 4 + 16 + 16 + 4 + 2;
        if (VERSION == 1)
        {
            if (loaded.length < EXPECTED_MIN_HEADER_LENGTH)
            {
                throw new PluginException(-200, "file is too small");
            }
            this.keyRO = Arrays.copyOfRange(loaded, 4, 20);
            this.keyRW = Arrays.copyOfRange(loaded, 20, 36);
            this.keyDeriveInfo = Arrays.copyOfRange(loaded, 36, 40);
            this.fileSize = ByteUtils.readShort(Arrays.copyOfRange(loaded, 40, 42));
            // Starts empty so that getData is never null for a parsed record, even when no payload
            // follows the header.
            this.data = new byte[0];
            if (loaded.length > EXPECTED_MIN_HEADER_LENGTH)
            {
                this.data = Arrays.copyOfRange(loaded, EXPECTED_MIN_HEADER_LENGTH, loaded.length);
            }
        }
        else
        {
            throw new PluginException(-200,
                    "file has an unknown version number: " + VERSION);
        }
    }

    public void setStatus(int statusCode)
    {
        this.status = statusCode;
    }

    public void setWalletCustomerAppId(String walletCustomerAppId)
    {
        this.walletCustomerAppId = walletCustomerAppId;
    }

    public void setFileSize(short fileSize)
    {
        this.fileSize = fileSize;
    }

    public void setFileName(byte[] filenameBytes)
    {
        final int FILENAME_LENGTH = 4 * 4;
        if (filenameBytes.length == FILENAME_LENGTH)
        {
            this.fileName = filenameBytes;
        }
        else
        {
            throw new PluginException(-102,
                    "'filename' has wrong length");
        }
    }

    /**
     * Writes the layout that the byte-array constructor reads, so a parsed version-1 record
     * serializes back to the same bytes. keyRO, keyRW, keyDeriveInfo and data must all be set
     * beforehand.
     */
    public byte[] serialize()
    {
        final int VERSION = 1;
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try
        {
            serialized.write(ByteBuffer.allocate(4).putInt(VERSION).array());
            serialized.write(this.getKeyRO());
            serialized.write(this.getKeyRW());
            serialized.write(this.getKeyDeriveInfo());
            // fileSize is a signed short, so sizes above 32767 are held as negative values, but
            // the two bytes written are still those of the unsigned size.
            serialized.write(ByteBuffer.allocate(2).putShort(this.getFileSize()).array());
            serialized.write(this.getData());
        } catch (IOException e)
        {
            throw new PluginException(-200,
                    "Unable to create file data: " + e.getMessage());
        }

        return serialized.toByteArray();
    }

    public OperationType getOperationType()
    {
        return operationType;
    }

    public void setKeyRO(byte[] keyRO)
    {
        final int KR_LENGTH = 16;
        if (keyRO.length == KR_LENGTH)
        {
            this.keyRO = keyRO;
        }
        else
        {
            throw new PluginException(-102, "'keyRO' has wrong length");
        }
    }

    public void setKeyRW(byte[] keyRW)
    {
        final int KR_LENGTH = 16;
        if (keyRW.length == KR_LENGTH)
        {
            this.keyRW = keyRW;
        }
        else
        {
            throw new PluginException(-102, "'keyRW' has wrong length");
        }
    }

    public byte[] getFileName()
    {
        return fileName;
    }

    public String getWalletCustomerAppId()
    {
        return walletCustomerAppId;
    }

    public void setKeyDeriveInfo(byte[] keyDeriveInfo)
    {
        final int KR_LENGTH = 4;
        if (keyDeriveInfo.length == KR_LENGTH)
        {
            this.keyDeriveInfo = keyDeriveInfo;
        }
        else
        {
            throw new PluginException(-102,
                    "'keyDeriveInfo' has wrong length");
        }
    }

    public void setData(byte[] data)
    {
        final int SMALLEST_BLOCK = 16;
        final int BLOCK_EXISTS = SMALLEST_BLOCK - 1;
        // Masking with 15 keeps the low four bits, so the length must be a multiple of 16: 48
        // passes (48 & 15 = 0) and 50 fails (50 & 15 = 2). An empty array passes.
        if ((data.length & BLOCK_EXISTS) == 0)
        {
            // The bound is inclusive, so exactly 65536 bytes is accepted.
            if (data.length <= Math.pow(2, 16))
            {
                this.data = data;
            }
            else
            {
                throw new PluginException(-102,
                        "'data' length is larger than 2^16");
            }
        }
        else
        {
            throw new PluginException(-102,
                    "'data' length is not n*16");
        }
    }

    public byte[] getKeyRO()
    {
        return keyRO;
    }

    public void setPrecondition(byte[] data)
    {
        final int PRECONDITION_LENGTH = 16;
        if (data.length == PRECONDITION_LENGTH)
        {
            this.precondition = data;
        }
        else
        {
            throw new PluginException(-102,
                    "'precondition' has wrong length");
        }
    }

    public byte[] getKeyRW()
    {
        return keyRW;
    }

    public byte[] getKeyDeriveInfo()
    {
        return keyDeriveInfo;
    }

    public byte[] getData()
    {
        return data;
    }

    public short getFileSize()
    {
        return fileSize;
    }

    public byte[] getPrecondition()
    {
        return precondition;
    }

    public int getStatus()
    {
        return status;
    }
}
