package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

// Stand-in for the WMA (JSR 120) interface, which no package registry serves;
// only the members that NetTask calls. The phone (MicroEmulator) has no
// "sms://" connection, so Connector.open never hands one out there.
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
