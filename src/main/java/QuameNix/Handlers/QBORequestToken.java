/*
 * Keeps the same constructor shape as the other handlers, storing the web server, core, socket,
 * path and parameters. Its handle method sends nothing on the socket.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.util.Hashtable;

public class QBORequestToken {
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;
    
    public QBORequestToken(ZenveRelWebServerNew ws, ServerCore sc, Socket sckt, String path, Hashtable params){
        this.webServer = ws;
        this.core = sc;
        this.socket = sckt;
        this.path = path;
        this.parameters =  params;
    }
    
    public void handle()
    {
    }
    
}
