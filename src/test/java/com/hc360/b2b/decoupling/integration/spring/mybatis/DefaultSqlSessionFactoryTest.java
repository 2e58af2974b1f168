/*
 * Builds a MyBatis factory with this package's SqlSessionFactoryBuilder over an H2 pool. It checks
 * that the factory is the package's DefaultSqlSessionFactory and that a mapper query runs. Once
 * the pool is closed and the probe drops jdbc/x from the valid connections, openSession throws
 * ConnectionTimeoutException.
 */
package com.hc360.b2b.decoupling.integration.spring.mybatis;

import static com.hc360.b2b.decoupling.TestSupport.*;
import static org.junit.Assert.*;

import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.Test;

/** Sessions of a factory from the project's builder fail fast once the probe finds the data source cut off. */
public class DefaultSqlSessionFactoryTest {

    public interface Dual {
        @Select("SELECT 1 FROM DUAL")
        int one();
    }

    @Test
    public void sessionsFailFastWhenTheDatabaseIsCutOff() throws Exception {
        BasicDataSource ds = startWithH2();

        // The environment id jdbc/x is what ties this factory to the probed connection with the
        // same key.
        Configuration configuration = new Configuration(new Environment("jdbc/x", new JdbcTransactionFactory(), ds));
        configuration.addMapper(Dual.class);
        // The builder is the one from this package and not MyBatis's own, since it is not
        // imported.
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        assertTrue(factory instanceof DefaultSqlSessionFactory);
        SqlSession session = factory.openSession();
        assertEquals(1, session.getMapper(Dual.class).one());
        session.close();

        ds.close();
        // The failure is asserted only after the probe has removed jdbc/x, because before that
        // openSession would still succeed.
        await("cut off", 5000, () -> !ConnectionQueueHandle.getInstance().getValidConnection().containsKey("jdbc/x"));
        assertThrows(ConnectionTimeoutException.class, factory::openSession);
    }
}
