package com.ibm.CORBA.iiop;

import java.util.Arrays;

/**
 * The octets of an object key.  Keys made by this ORB start with a magic, then
 * the subcontract id and the server id of the creating ORB, then the object id.
 */
public class ObjectKey {
    private static final int MAGIC = 0x4F524B31;
    private static final int HEADER = 12;

    private byte[] bytes;

    /** Wraps any key octets. */
    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Makes a key in this ORB's layout. */
    public ObjectKey(int subcontractId, int serverId, byte[] objectId) {
        bytes = new byte[HEADER + objectId.length];
        put(0, MAGIC);
        put(4, subcontractId);
        put(8, serverId);
        System.arraycopy(objectId, 0, bytes, HEADER, objectId.length);
    }

    private void put(int p, int v) {
        for (int i = 0; i < 4; i++)
            bytes[p + i] = (byte) (v >>> (24 - 8 * i));
    }

    private int get(int p) {
        int v = 0;
        for (int i = 0; i < 4; i++)
            v = (v << 8) | (bytes[p + i] & 0xff);
        return v;
    }

    private boolean isOwnLayout() {
        return bytes.length >= HEADER && get(0) == MAGIC;
    }

    /** Returns the key octets. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Returns the subcontract id, or -1 for a key not in this ORB's layout. */
    public int getSubcontractId() {
        return isOwnLayout() ? get(4) : -1;
    }

    /** Returns the server id of the creating ORB, or -1 for a key not in this ORB's layout. */
    public int getServerId() {
        return isOwnLayout() ? get(8) : -1;
    }

    /** Returns the object id, or the whole key for a key not in this ORB's layout. */
    public byte[] getObjectId() {
        if (!isOwnLayout())
            return bytes;
        byte[] id = new byte[bytes.length - HEADER];
        System.arraycopy(bytes, HEADER, id, 0, id.length);
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Returns the key octets in hex. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            sb.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        return sb.toString();
    }
}
