package com.ibm.CORBA.iiop;

/**
 * The ORB version of a communication partner, as learnt from its service contexts.
 */
public class PartnerVersion {
    private final byte major;
    private final byte minor;

    public PartnerVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }
}
