/*
 * Hibernate annotation configuration whose buildSessionFactory returns this package's
 * SessionFactoryImpl instead of Hibernate's own. It repeats the base build steps in order:
 * second-pass compile, validation, property checks, placeholder resolution on a copy, then
 * settings. Members the subclass cannot call directly are reached by reflection through their
 * names "validate", "mapping" and "getInitializedEventListeners", so these must exist under those
 * names in the Hibernate library in use.
 */
package com.hc360.b2b.decoupling.integration.spring.hibernate;

import com.hc360.b2b.decoupling.utils.ReflectionUtils;

import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Environment;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.event.EventListeners;
import org.hibernate.util.PropertiesHelper;

public class AnnotationConfiguration extends org.hibernate.cfg.AnnotationConfiguration {
    private static final Logger logger = Logger.getLogger(AnnotationConfiguration.class);

    public SessionFactory buildSessionFactory() throws HibernateException {
        logger.info("decoupling system start bulider SessionFactory,class:" + this.toString());
        logger.debug( "Preparing to build session factory with filters : " + filterDefinitions );
        
        secondPassCompile();
        // Validation runs after secondPassCompile so that it checks the fully compiled mappings.
        ReflectionUtils.invokeMethod(this, "validate", ArrayUtils.EMPTY_CLASS_ARRAY, ArrayUtils.EMPTY_OBJECT_ARRAY);
        
        Environment.verifyProperties(getProperties());
        // Placeholders are resolved in a copy so the configuration's own properties stay
        // unresolved.
        Properties copy = new Properties();
        copy.putAll(getProperties());
        PropertiesHelper.resolvePlaceHolders(copy);
        Settings settings = buildSettings(copy);

        return new SessionFactoryImpl(
                this,
                (Mapping) ReflectionUtils.getFieldValue(this, "mapping"), 
                settings,
                (EventListeners)ReflectionUtils.invokeMethod(this, "getInitializedEventListeners", 
                        ArrayUtils.EMPTY_CLASS_ARRAY, ArrayUtils.EMPTY_OBJECT_ARRAY));

    }

}
