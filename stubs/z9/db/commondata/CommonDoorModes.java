// Stand-in for the host platform: the host's predefined door modes, by name.
package z9.db.commondata;

import java.util.Map;
import java.util.function.Supplier;

import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeStaticState;
import z9.om.evt.EvtCode;

public class CommonDoorModes {
    private static final Map<String, Supplier<DoorMode>> BY_NAME = Map.of(
            "LOCKED", CommonDoorModes::LOCKED,
            "UNLOCKED", CommonDoorModes::UNLOCKED,
            "CARD_ONLY", CommonDoorModes::CARD_ONLY,
            "CARD_ONLY_OR_UNIQUE_PIN", CommonDoorModes::CARD_ONLY_OR_UNIQUE_PIN,
            "CARD_AND_CONFIRMING_PIN", CommonDoorModes::CARD_AND_CONFIRMING_PIN,
            "BIO_ONLY", CommonDoorModes::BIO_ONLY,
            "BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN", CommonDoorModes::BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN);

    private static DoorMode mode(String name, DoorModeStaticState staticState, boolean card, boolean uniquePin, boolean bio, boolean confirmingPinWithCard) {
        DoorMode m = new DoorMode();
        m.setName(name);
        m.setStaticState(staticState);
        m.setAllowCard(card);
        m.setAllowUniquePin(uniquePin);
        m.setAllowBio(bio);
        m.setRequireConfirmingPinWithCard(confirmingPinWithCard);
        m.setRequireConfirmingPinWithBio(false);
        m.setRequireCardWithBio(false);
        m.setRequireIdNumWithBio(false);
        m.setFirstCredUnlock(false);
        return m;
    }

    public static DoorMode LOCKED() {
        return mode("LOCKED", DoorModeStaticState.LOCKED, false, false, false, false);
    }

    public static DoorMode UNLOCKED() {
        return mode("UNLOCKED", DoorModeStaticState.UNLOCKED, false, false, false, false);
    }

    public static DoorMode CARD_ONLY() {
        return mode("CARD_ONLY", DoorModeStaticState.ACCESS_CONTROLLED, true, false, false, false);
    }

    public static DoorMode CARD_ONLY_OR_UNIQUE_PIN() {
        return mode("CARD_ONLY_OR_UNIQUE_PIN", DoorModeStaticState.ACCESS_CONTROLLED, true, true, false, false);
    }

    public static DoorMode CARD_AND_CONFIRMING_PIN() {
        return mode("CARD_AND_CONFIRMING_PIN", DoorModeStaticState.ACCESS_CONTROLLED, true, false, false, true);
    }

    public static DoorMode BIO_ONLY() {
        return mode("BIO_ONLY", DoorModeStaticState.ACCESS_CONTROLLED, false, false, true, false);
    }

    public static DoorMode BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN() {
        return mode("BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN", DoorModeStaticState.ACCESS_CONTROLLED, true, true, true, false);
    }

    /** @throws IllegalArgumentException for a name that is not one of the modes above */
    public static DoorMode byName(String name) {
        Supplier<DoorMode> mode = BY_NAME.get(name);
        if (mode == null) {
            throw new IllegalArgumentException("Unknown door mode: " + name);
        }
        return mode.get();
    }

    public static EvtCode doorModeToEvtCode(DoorMode doorMode) {
        return EvtCode.DOOR_MODE_CHANGE;
    }
}
