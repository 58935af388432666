/*
 * Runs a shared in-memory key-value store that clients reach over TCP, UDP or Java RMI, with the
 * transport picked by the first command-line argument. TCP and UDP requests are space-separated
 * text commands (put, get, del, store, exit) routed through process, while the RMI object maps
 * each rimResult overload onto the same operations. All map access in the shown code goes through
 * the single Operations instance, whose synchronized methods serialize TCP threads, UDP handling
 * and remote calls. On exit the reply is produced before the JVM is stopped.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

public class Server {
    /**
     * Backing map for every transport; the shown code touches it only through Operations.
     */
    public static HashMap<String, String> data = new HashMap<>();
    /**
     * A single shared instance, so its synchronized methods form one lock across TCP threads, UDP
     * and RMI calls.
     */
    private static Operations operation = new Operations();

    /**
     * args[0] chooses "ts", "us" or "rmis"; the first two read the listening port from args[1].
     */
    public static void main(String[] args) throws Exception{
        /*
        TCP server
         */
        if("ts".equals(args[0])) {
            int port = Integer.valueOf(args[1]);
            try (ServerSocket server = new ServerSocket(port)) {
                Socket client = null;
                boolean listen = true;
                System.out.println("TCP server is on, waiting for data from client......");
                // The loop never ends normally; each accepted connection gets its own thread, so
                // clients are served concurrently.
                while (listen) {
                    client = server.accept();
                    new ServerThread(client);
                }
            }
        }
        /*
        UDP server
         */
        else if("us".equals(args[0])){
            int port = Integer.valueOf(args[1]);
            String str_send = "";
            // Datagrams longer than 1024 bytes are cut to the buffer size.
            byte[] buf = new byte[1024];
            try(DatagramSocket ds = new DatagramSocket(port)){
                DatagramPacket dp_receive = new DatagramPacket(buf, 1024);
                System.out.println("UDP server is on, waiting for data from client......");
                boolean flag = true;
                while(flag){
                    ds.receive(dp_receive);
                    String str_receive = new String(dp_receive.getData(),0,dp_receive.getLength());
                    String[] para = str_receive.split(" ");
                    str_send = process(para);
                    // the store output is sent one entry per packet
                    if(para[0].equals("store")) {
                        // split drops the trailing comma that store adds, so {a=1} gives
                        // "key:a-value:1," and one packet "key:a-value:1"; an empty map yields one
                        // empty packet.
                        String[] send = str_send.split(",");
                        for (String s : send) {
                            byte[] bytes = s.getBytes();
                            // Replies go to the sender's address but always to port 1235, not to
                            // the sender's source port.
                            DatagramPacket dp_send = new DatagramPacket(bytes, bytes.length, dp_receive.getAddress(), 1235);
                            ds.send(dp_send);
                        }
                    }else{
                        byte[] bytes = str_send.getBytes();
                        DatagramPacket dp_send = new DatagramPacket(bytes,bytes.length,dp_receive.getAddress(),1235);
                        ds.send(dp_send);
                        // The reply has already been sent when the JVM stops.
                        if(para[0].equals("exit"))System.exit(0);
                    }
                    // receive shrinks the packet length to the last datagram's size; resetting it
                    // keeps later, longer datagrams from being truncated.
                    dp_receive.setLength(1024);
                }
            }
        }
        /*
        RMI server
         */
        else if("rmis".equals(args[0])){
            try{
                // rebind replaces any existing binding of that name; if no registry is listening,
                // the RemoteException is printed below.
                MyRmiInterface server = new MyRmiImpl();

                // bind the server in the registry at localhost:1099
                Naming.rebind("rmi://localhost:1099/MyRmi",server);
                System.out.println("RMI server is on, waiting for data from client......");
            }catch (RemoteException e){
                System.out.println("error + " + e.toString());
            }
        }
    }

    /**
     * Tokens come from splitting on single spaces, so keys and values cannot contain spaces and
     * extra tokens are ignored, e.g. "put a b c" stores a -> b. Being synchronized on the class,
     * it runs one command at a time for TCP and UDP.
     */
    public static synchronized String process(String para[]){
        String res = "";
        if(null != para[0]) switch (para[0]) {
            case "put":
                if(para.length < 3) return "wrong parameter!";
                operation.insert(para[1], para[2]);
                res = "put key = " + para[1];
                break;
            case "get":
                if(para.length < 2) return "wrong parameter!";
                // A missing key yields null from the map, so "get x" replies "get key = x get val
                // = null".
                res = "get key = " + para[1] + " get val = " + operation.get(para[1]);
                break;
            case "del":
                if(para.length < 2) return "wrong parameter!";
                operation.delete(para[1]);
                res = "delete key = " + para[1];
                break;
            case "store":
                res = operation.store();
                break;
            case "exit":
                res = "Server Shutdown!";
                break;
            default:
                res = "wrong parameter!";
                break;
        }
        return res;
    }

    /**
     * The constructor starts the thread itself, so creating an instance is enough to serve the
     * socket.
     */
    private static class ServerThread implements Runnable{
        private Socket client = null;
        public ServerThread(Socket client){
            this.client = client;
            new Thread(this).start();
        }
        @Override
        public void run(){
            // try-with-resources closes the socket even when reading throws.
            try(Socket socket = client){
                PrintStream out = new PrintStream(client.getOutputStream());
                BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));
                boolean flag = true;
                while(flag){
                    String str = buf.readLine();
                    // A blank line or end of stream ends the session after replying "No input".
                    if (str == null || "".equals(str)){
                        out.println("No input");
                        flag = false;
                    }else {
                        String[] para = str.split(" ");
                        out.println(process(para));
                        if(para[0].equals("exit"))System.exit(0);
                    }
                }
                out.close();
                client.close();
            }catch (IOException e){
                System.out.println("error + " + e.toString());
            }
        }
    }

    /**
     * Overloads are chosen by argument count; the command word is checked only in the one- and
     * two-argument forms.
     */
    private static class MyRmiImpl  extends UnicastRemoteObject implements MyRmiInterface {
        public MyRmiImpl() throws RemoteException  {}

        @Override
        public String rimResult(String para1, String para2, String para3) {
            String str = "";
            operation.insert(para2,para3);
            str = "put key = " + para2;
            return str;
        }

        @Override
        public String rimResult(String para1, String para2) {
            String str = new String();
            if (para1.equals("get")) {
                str = "get key = " + para2 + " get val = " + operation.get(para2);
            } else if (para1.equals("del")) {
                operation.delete(para2);
                str = "delete key = " + para2;
            }
            // Commands other than get and del return an empty string.
            return str;
        }

        @Override
        public String rimResult(String para1) {
            String str = new String();
            if (para1.equals("store")) {
                str = operation.store();
            } else if (para1.equals("exit")) {
                str = "Server shutdown!";
                // Stops the JVM from inside the remote call.
                System.exit(0);
            }
            return str;
        }
    }

    /**
     * Every method locks this one instance, so store builds its listing while no insert or delete
     * can run.
     */
    private static class Operations {
        public synchronized void insert(String key, String val){
            data.put(key,val);
        }

        public synchronized String get(String key){
            return data.get(key);
        }

        public synchronized void delete(String key){
            data.remove(key);
        }

        public synchronized String store(){
            String res = "";
            for(String key : data.keySet()){
                // Each entry becomes "key:K-value:V," with a trailing comma, which the UDP path
                // splits on to send one packet per entry.
                res += "key:"+key+ "-value:" + data.get(key) + ",";
            }
            return res;
        }
    }
}
