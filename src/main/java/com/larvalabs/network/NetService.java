/*
 * Opens a Smack XMPP connection, logs in, announces an unavailable presence and forwards the body
 * of each incoming chat message to an optional NotificationListener. The constructor only stores
 * settings, and login does all the work, ending with a startup chat message to serverName made of
 * a fixed prefix plus the chosen username. The login, getUsername and disconnect methods share the
 * connection and username fields, so getUsername returns null until a login succeeds.
 */
package com.larvalabs.network;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class NetService {

    private String host;
    private int port;
    private String resource;
    private NotificationListener listener;
    private String serverName;
    private XMPPConnection connection;
    private String username = null;

    public NetService(String host, int port, String resource, String serverName, NotificationListener listener) {
        this.host = host;
        this.port = port;
        this.resource = resource;
        this.listener = listener;
        this.serverName = serverName;
    }

    public boolean login(String login, String password, String server) {
        // The server argument sets the XMPP service name for this connection only. The startup
        // message still goes to the serverName given to the constructor.
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, server);
        // With security mode required, the connection cannot proceed unless TLS is negotiated.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setSASLAuthenticationEnabled(true);
        // Registers PLAIN at preference index 0 so it is tried first. This is a static Smack
        // setting, so it affects every connection in the process.
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        connection = new XMPPConnection(config);
        try {
            connection.connect();
        } catch (XMPPException e) {
            e.printStackTrace();
            NetUtils.debug("Connection failed.");
            return false;
        }
        try {
            // Without a resource the login name serves as the username, otherwise the resource does
            if (resource == null) {
                connection.login(login, password);
                // The field is set only after login returns, so a failed attempt leaves the
                // previous value in place.
                username = login;
            } else {
                connection.login(login, password, resource);
                username = resource;
            }

            // Announce presence as unavailable
            Presence presence = new Presence(Presence.Type.unavailable);
            connection.sendPacket(presence);

            // Listen for incoming chat messages
            PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    // The filter passed with this listener admits only chat-type messages, so this
                    // cast holds.
                    Message message = (Message) packet;
                    String info = message.getBody();
                    System.out.println("Message: " + info);
                    // With no listener, messages are only printed.
                    if (listener != null) {
                        listener.notificationReceived(info);
                    }
                }
            }, filter);

            // Send the startup message to the server
            Message message = new Message(serverName, Message.Type.chat);
            message.setBody("DEADBEEF-"+username);
            connection.sendPacket(message);

            System.out.println("Sent deadbeef startup message.");

            return true;
        } catch (XMPPException e) {
            NetUtils.debug(e, "Login failed.");
            System.out.println("Login failed.");
            // Closes the connection opened above and clears the field.
            disconnect();
            return false;
        }
    }

    public String getUsername() {
        return username;
    }

    public void disconnect() {
        // The null check lets disconnect run before any login, or twice in a row.
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
    }

    public String getResource() {
        return resource;
    }

}
