/*
 * Builds a Hibernate session factory from the given configuration, mapping, settings and listeners
 * and forwards each SessionFactory call to it unchanged. Only openSession(),
 * openSession(Interceptor) and getCurrentSession() add a step: they first call validateConnection,
 * which checks the data source named by a configuration property through ConnectionHelper before
 * the delegate opens or returns a session. Calls that take a caller's Connection, stateless
 * sessions, metadata, cache eviction and lifecycle methods skip that check. The only state is the
 * delegate and the data source name, both fixed at construction.
 */
package com.hc360.b2b.decoupling.integration.spring.hibernate;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.TypeHelper;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.classic.Session;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.engine.Mapping;
import org.hibernate.event.EventListeners;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

/**
 * 解耦系统的 SessionFactory <br>
 * Hibernate 的 SessionFactoryImpl 是 final 类，这里用同样的参数构建它并委托所有调用；
 * 从连接池获取连接的 openSession/getCurrentSession 先验证配置的数据源是否可用，被切断时立即抛出 ConnectionTimeoutException
 */
public class SessionFactoryImpl implements SessionFactory {

    private static final long serialVersionUID = 1L;

    /**
     * Hibernate factory built in the constructor and never replaced; every method hands its call
     * to it.
     */
    private final SessionFactory sessionFactory;

    // 数据源名称，为空时不验证
    private final String dbResourceName;

    public SessionFactoryImpl(Configuration cfg, Mapping mapping, Settings settings, EventListeners listeners) {
        // Built once per wrapper from the same four arguments; close() on this wrapper closes it.
        this.sessionFactory = new org.hibernate.impl.SessionFactoryImpl(cfg, mapping, settings, listeners, null);
        // Read once at construction; if the property is missing or blank, validateConnection does
        // nothing and sessions open unchecked.
        this.dbResourceName = cfg.getProperty(Constant.HIBERNATE_DECOUPLING_DB_RESOURCE_NAME);
    }

    private void validateConnection() {
        // A blank name skips the check; otherwise the name is trimmed, so " db1 " and "db1" refer
        // to the same data source. Whatever ConnectionHelper throws propagates to the caller.
        if (StringUtils.isNotBlank(dbResourceName)) {
            ConnectionHelper.validateConnection(dbResourceName.trim());
        }
    }

    public Session openSession() throws HibernateException {
        // The check runs before the delegate is asked, so a cut-off source fails without a session
        // being opened.
        validateConnection();
        return sessionFactory.openSession();
    }

    public Session openSession(Interceptor interceptor) throws HibernateException {
        validateConnection();
        return sessionFactory.openSession(interceptor);
    }

    public Session getCurrentSession() throws HibernateException {
        // Same check as openSession, made on every call even when a current session already
        // exists.
        validateConnection();
        return sessionFactory.getCurrentSession();
    }

    public Session openSession(Connection connection) {
        // The caller supplies the connection, so no data source check is made.
        return sessionFactory.openSession(connection);
    }

    public Session openSession(Connection connection, Interceptor interceptor) {
        return sessionFactory.openSession(connection, interceptor);
    }

    public StatelessSession openStatelessSession() {
        // Forwarded without the data source check, unlike openSession().
        return sessionFactory.openStatelessSession();
    }

    public StatelessSession openStatelessSession(Connection connection) {
        return sessionFactory.openStatelessSession(connection);
    }

    @SuppressWarnings("rawtypes")
    public ClassMetadata getClassMetadata(Class entityClass) {
        return sessionFactory.getClassMetadata(entityClass);
    }

    public ClassMetadata getClassMetadata(String entityName) {
        return sessionFactory.getClassMetadata(entityName);
    }

    public CollectionMetadata getCollectionMetadata(String roleName) {
        return sessionFactory.getCollectionMetadata(roleName);
    }

    public Map<String, ClassMetadata> getAllClassMetadata() {
        return sessionFactory.getAllClassMetadata();
    }

    @SuppressWarnings("rawtypes")
    public Map getAllCollectionMetadata() {
        return sessionFactory.getAllCollectionMetadata();
    }

    public Statistics getStatistics() {
        return sessionFactory.getStatistics();
    }

    public void close() throws HibernateException {
        // Closes the delegate only; the data source name and the validation step are unaffected.
        sessionFactory.close();
    }

    public boolean isClosed() {
        return sessionFactory.isClosed();
    }

    public Cache getCache() {
        return sessionFactory.getCache();
    }

    @SuppressWarnings("rawtypes")
    public void evict(Class persistentClass) throws HibernateException {
        sessionFactory.evict(persistentClass);
    }

    @SuppressWarnings("rawtypes")
    public void evict(Class persistentClass, Serializable id) throws HibernateException {
        sessionFactory.evict(persistentClass, id);
    }

    public void evictEntity(String entityName) throws HibernateException {
        sessionFactory.evictEntity(entityName);
    }

    public void evictEntity(String entityName, Serializable id) throws HibernateException {
        sessionFactory.evictEntity(entityName, id);
    }

    public void evictCollection(String roleName) throws HibernateException {
        sessionFactory.evictCollection(roleName);
    }

    public void evictCollection(String roleName, Serializable id) throws HibernateException {
        sessionFactory.evictCollection(roleName, id);
    }

    public void evictQueries(String cacheRegion) throws HibernateException {
        sessionFactory.evictQueries(cacheRegion);
    }

    public void evictQueries() throws HibernateException {
        sessionFactory.evictQueries();
    }

    @SuppressWarnings("rawtypes")
    public Set getDefinedFilterNames() {
        return sessionFactory.getDefinedFilterNames();
    }

    public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
        return sessionFactory.getFilterDefinition(filterName);
    }

    public boolean containsFetchProfileDefinition(String name) {
        return sessionFactory.containsFetchProfileDefinition(name);
    }

    public TypeHelper getTypeHelper() {
        return sessionFactory.getTypeHelper();
    }

    public Reference getReference() throws NamingException {
        // The JNDI reference is the delegate's own, not one describing this wrapper.
        return sessionFactory.getReference();
    }

}
