package com.ibm.rmi;

/**
 * The client side of GIOP: sends requests to remote objects and returns their replies.
 */
public interface ClientGIOP {
}
