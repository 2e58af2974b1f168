/*
 * Builds Hibernate session factories through this package's Configuration and
 * AnnotationConfiguration, which must yield the package's SessionFactoryImpl. Two factories name
 * the probed resource jdbc/x and one names only blanks. While the H2 pool is open, every factory
 * opens sessions and queries. After the pool is closed and the probe drops jdbc/x from the valid
 * connections, both named factories throw ConnectionTimeoutException on openSession and
 * getCurrentSession. The blank-named factory still opens a session.
 */
package com.hc360.b2b.decoupling.integration.spring.hibernate;

import static com.hc360.b2b.decoupling.TestSupport.*;
import static org.junit.Assert.*;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.H2Dialect;
import org.junit.Test;

/** Sessions of the project's factories fail fast once the probe finds their data source cut off. */
public class SessionFactoryImplTest {

    @Entity(name = "E")
    public static class E {
        @Id
        public Long id;
    }

    /**
     * The resource-name property links the factory to a probed connection, and its value must
     * match that connection's key. The thread session context is set so that getCurrentSession
     * works without a transaction manager.
     */
    static SessionFactory build(org.hibernate.cfg.Configuration cfg, String dbResourceName) {
        return cfg.addAnnotatedClass(E.class).setProperty("hibernate.dialect", H2Dialect.class.getName())
                .setProperty("hibernate.connection.datasource", "java:comp/env/jdbc/x")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.current_session_context_class", "thread")
                .setProperty(Constant.HIBERNATE_DECOUPLING_DB_RESOURCE_NAME, dbResourceName).buildSessionFactory();
    }

    @Test
    public void sessionsFailFastWhenTheDatabaseIsCutOff() throws Exception {
        BasicDataSource ds = startWithH2();

        // The padded name " jdbc/x " must still match jdbc/x, since this factory is expected to
        // fail once jdbc/x is cut off.
        SessionFactory[] checked = {build(new Configuration(), "jdbc/x"), build(new AnnotationConfiguration(), " jdbc/x ")};
        // A name made only of blanks leaves the factory outside the check, so it still opens a
        // session after the cut-off.
        SessionFactory unchecked = build(new Configuration(), " ");
        for (SessionFactory factory : checked) {
            assertTrue(factory instanceof SessionFactoryImpl);
            Session session = factory.openSession();
            // The table is created empty by hbm2ddl create, so the count is 0.
            assertEquals(0L, session.createQuery("select count(*) from E").uniqueResult());
            session.close();
            assertNotNull(factory.getCurrentSession());
        }

        ds.close();
        // Closing the pool makes the probe fail, and the sessions are tried only after jdbc/x has
        // left the valid connections.
        await("cut off", 5000, () -> !ConnectionQueueHandle.getInstance().getValidConnection().containsKey("jdbc/x"));
        for (SessionFactory factory : checked) {
            assertThrows(ConnectionTimeoutException.class, factory::openSession);
            assertThrows(ConnectionTimeoutException.class, factory::getCurrentSession);
        }
        unchecked.openSession().close();
    }
}
