/*
 * Declares the remote RMI contract: three rimResult overloads, chosen by argument count, each
 * returning a text reply.
 */
package server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MyRmiInterface extends Remote {
    public String rimResult(String str,String key,String val) throws RemoteException;

    public String rimResult(String str,String key) throws RemoteException;

    public String rimResult(String str) throws RemoteException;
}
