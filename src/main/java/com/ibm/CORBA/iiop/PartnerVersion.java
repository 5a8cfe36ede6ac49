package com.ibm.CORBA.iiop;

/**
 * The ORB version of a communication partner.
 */
public class PartnerVersion {
    public final byte major;
    public final byte minor;

    public PartnerVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
