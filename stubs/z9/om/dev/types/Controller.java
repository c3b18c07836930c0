// Stand-in for the host platform: a controller device, the physical parent of doors.
package z9.om.dev.types;

import javax.persistence.Entity;

import z9.om.dev.Dev;

@Entity
public class Controller extends Dev {
}
