/*
 * Overrides MyBatis's build(Configuration) so it returns this package's DefaultSqlSessionFactory
 * wrapping the given configuration instead of the library's own factory.
 */
package com.hc360.b2b.decoupling.integration.spring.mybatis;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * 扩展mybatis的SqlSessionFactoryBuilder，生成自定义的DefaultSqlSessionFactory.
 */
public class SqlSessionFactoryBuilder extends org.apache.ibatis.session.SqlSessionFactoryBuilder {

    @Override
    public SqlSessionFactory build(Configuration config) {
        return new DefaultSqlSessionFactory(config);
    }
}
