// Stand-in for the host platform: one device aspect's new state (aspect name, value as a string,
// and optionally the event to save when the value changes).
package z9.db.devstatedelta;

import z9.db.EvtBuilder;

public abstract class DevAspectStateDelta {
    private final String aspect;
    private final String value;
    private final EvtBuilder evtBuilder;

    protected DevAspectStateDelta(String aspect, Enum<?> value, EvtBuilder evtBuilder) {
        this(aspect, value == null ? null : value.name(), evtBuilder);
    }

    protected DevAspectStateDelta(String aspect, String value, EvtBuilder evtBuilder) {
        this.aspect = aspect;
        this.value = value;
        this.evtBuilder = evtBuilder;
    }

    public String getAspect() {
        return aspect;
    }

    public String getValue() {
        return value;
    }

    public EvtBuilder getEvtBuilder() {
        return evtBuilder;
    }
}
