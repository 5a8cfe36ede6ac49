package com.ibm.rmi.iiop;

/**
 * One TCP connection carrying GIOP messages.
 */
public class Connection {
}
