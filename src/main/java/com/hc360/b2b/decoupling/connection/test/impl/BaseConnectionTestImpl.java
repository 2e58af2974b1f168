/*
 * Tries a connection in fallback order: the subclass probe on the primary URL, then on each backup
 * URL, then a full check of each backup config by the tester its type selects. The first success
 * is recorded through setValidConfig and stops the search; if all fail, or anything throws, the
 * result is false.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;
import com.hc360.b2b.decoupling.connection.test.ConnectionTestType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public abstract class BaseConnectionTestImpl implements ConnectionTest  {

    protected final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public boolean isConnected(ConnectionConfig config) {
        try {
            // With retryCount 3 and retryDelay 1000 ms the primary gets three tries and two
            // sleeps; a retryCount of zero or less skips both URL loops.
            for(int i = 0;i < config.getRetryCount();i ++){

                if(isConnected(config.getUrl(), config)){
                    config.setValidConfig(config);
                    return true;
                }

                if(i < config.getRetryCount() - 1){
                    Thread.sleep(config.getRetryDelay());
                }
            }

            if(CollectionUtils.isNotEmpty(config.getResURLs())){
                for (String url : config.getResURLs()) {
                    for(int i = 0;i < config.getRetryCount();i ++){

                        if(isConnected(url, config)){
                            config.setValidConfig(url);
                            return true;
                        }

                        // Unlike the primary loop, this also sleeps after the last try of each
                        // backup URL.
                        Thread.sleep(config.getRetryDelay());
                    }
                }
            }

            if(CollectionUtils.isNotEmpty(config.getResConfigs())){
                for (ConnectionConfig resConfig : config.getResConfigs()) {

                    // An unknown type makes valueOf throw, which ends the whole search with false.
                    boolean connected = Enum.valueOf(ConnectionTestType.class, resConfig.getUpperCaseType()).getConnectionTest().isConnected(resConfig);
                    if(connected){
                        config.setValidConfig(resConfig);
                        return true;
                    }
                }
            }


            return false;
        }catch (Exception e){
            logger.error("ConnectionTest Exception",e);
            return false;
        }
    }
    /**
     * 模板方法
     */
    public abstract boolean isConnected(String url, ConnectionConfig config);
}
