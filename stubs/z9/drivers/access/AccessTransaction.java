// Stand-in for the host platform: access decisions computed from a credential's privileges.
package z9.drivers.access;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import z9.om.IntUnique;
import z9.om.cred.Cred;
import z9.om.cred.priv.CredHolderPrivBinding;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.priv.Priv;

public class AccessTransaction {
    /** What a credential's privileges add to door access. */
    public static class DoorAccessModifiers {
        private final Boolean firstCredUnlock;

        public DoorAccessModifiers(Boolean firstCredUnlock) {
            this.firstCredUnlock = firstCredUnlock;
        }

        public Boolean getFirstCredUnlock() {
            return firstCredUnlock;
        }
    }

    /** firstCredUnlock: a privilege in effect now, bound to the credential or its holder, has it set. */
    public static DoorAccessModifiers getDoorAccessModifiers(IntUnique o) {
        Cred cred = (Cred) o;
        Date now = new Date();
        List<Priv> privs = new ArrayList<>();
        for (CredPrivBinding b : cred.getPrivBindings()) {
            if (inEffect(b.getEffective(), b.getExpires(), now)) {
                privs.add(b.getPriv());
            }
        }
        if (cred.getCredHolder() != null) {
            for (CredHolderPrivBinding b : cred.getCredHolder().getPrivBindings()) {
                if (inEffect(b.getEffective(), b.getExpires(), now)) {
                    privs.add(b.getPriv());
                }
            }
        }
        return new DoorAccessModifiers(privs.stream().anyMatch(p -> p != null && Boolean.TRUE.equals(p.getFirstCredUnlock())));
    }

    private static boolean inEffect(Date effective, Date expires, Date now) {
        return (effective == null || !now.before(effective)) && (expires == null || now.before(expires));
    }
}
