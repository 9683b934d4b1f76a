/*
 * What a screen hands its commands to: MainCanvas implements it and is Screen2.host, the receiver of
 * every command a screen issues, and the handler of server events queued by the connection worker.
 */
public interface Listener {
    void processEvent(Command command);

    void processEvent(ChatEvent event);
}
