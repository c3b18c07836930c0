// Stand-in for the host platform: hands the caller's Hibernate session to a driver action.
package z9.db;

import org.hibernate.Session;

public class SessionHolder {
    private final Session session;

    public SessionHolder(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
