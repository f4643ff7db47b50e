package javax.wireless.messaging;

// Stand-in for the WMA (JSR 120) interface, which no package registry serves;
// only the members that NetTask calls.
public interface Message {
}
