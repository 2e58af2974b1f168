/*
 * Extends MyBatis's default session factory so that each of the six overridden openSession
 * variants first validates the data source named by the environment id through ConnectionHelper,
 * then delegates to the parent. Variants not overridden here, such as those taking a Connection,
 * reach the parent without the check.
 */
package com.hc360.b2b.decoupling.integration.spring.mybatis;

import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.TransactionIsolationLevel;

/**
 * 解耦系统的 DefaultSqlSessionFactory <br>
 * 从环境的数据源获取连接的 openSession 先验证数据源（以环境的id命名）是否可用，被切断时立即抛出 ConnectionTimeoutException
 */
public class DefaultSqlSessionFactory extends org.apache.ibatis.session.defaults.DefaultSqlSessionFactory {

    public DefaultSqlSessionFactory(Configuration configuration) {
        super(configuration);
    }

    private void validateConnection() {
        // The environment id is passed untrimmed as the data source name; a configuration without
        // an environment fails here with a NullPointerException.
        ConnectionHelper.validateConnection(getConfiguration().getEnvironment().getId());
    }

    @Override
    public SqlSession openSession() {
        // Validation precedes super so a cut-off source throws before any transaction or
        // connection is created.
        validateConnection();
        return super.openSession();
    }

    @Override
    public SqlSession openSession(boolean autoCommit) {
        validateConnection();
        return super.openSession(autoCommit);
    }

    @Override
    public SqlSession openSession(ExecutorType execType) {
        validateConnection();
        return super.openSession(execType);
    }

    @Override
    public SqlSession openSession(TransactionIsolationLevel level) {
        validateConnection();
        return super.openSession(level);
    }

    @Override
    public SqlSession openSession(ExecutorType execType, TransactionIsolationLevel level) {
        validateConnection();
        return super.openSession(execType, level);
    }

    @Override
    public SqlSession openSession(ExecutorType execType, boolean autoCommit) {
        validateConnection();
        return super.openSession(execType, autoCommit);
    }

}
