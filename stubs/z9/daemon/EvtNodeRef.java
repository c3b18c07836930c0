// Stand-in for the host platform: the server node that raises events.
package z9.daemon;

public class EvtNodeRef {
    private String name;

    public String getName() { return name; }
}
