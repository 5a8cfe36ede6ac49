package example;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the example. */
public interface Hello extends Remote {
    String greet(String name) throws RemoteException;
}
