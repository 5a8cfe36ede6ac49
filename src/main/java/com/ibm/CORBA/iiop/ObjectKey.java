package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The octets of an object key.  Keys made by this ORB start with a magic, the subcontract id and the
 * server id of the creating ORB, then the object id; other keys give -1 ids and are all object id.
 */
public class ObjectKey {
    private static final int MAGIC = 0x4F524B31;
    private static final int HEADER = 12;

    private byte[] bytes;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public ObjectKey(int subcontractId, int serverId, byte[] objectId) {
        bytes = ByteBuffer.allocate(HEADER + objectId.length).putInt(MAGIC).putInt(subcontractId).putInt(serverId)
                .put(objectId).array();
    }

    private int header(int p) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return bytes.length >= HEADER && b.getInt(0) == MAGIC ? b.getInt(p) : -1;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getSubcontractId() {
        return header(4);
    }

    public int getServerId() {
        return header(8);
    }

    public byte[] getObjectId() {
        return header(0) == MAGIC ? Arrays.copyOfRange(bytes, HEADER, bytes.length) : bytes;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public String toString() {
        return HexFormat.of().formatHex(bytes);
    }
}
