/*
 * Shared constants: file names of the configurations fetched through a Config, keys for decoupling
 * context settings and their defaults, thread pool sizes, log identifiers for background tasks,
 * charset names, switch key prefixes, and template and style locations. Every field is static
 * final; the only value not written out literally is DEFAULT_CONFIG_BUILDER_CLASS, which takes the
 * ConfigCenter class name when the class loads.
 */
package com.hc360.b2b.decoupling.common;

import com.hc360.b2b.decoupling.common.config.ConfigCenter;

public class Constant {
	/**
	 * Bare file names, with no directory, in the form that Config.getConfigFile takes.
	 */
	public static final String CONNECTION_CONFIG_FILE                                = "connection_conf.xml";
	public static final String METHOD_CONFIG_FILE                                = "method_conf.xml";
	public static final String DECOUPLING_CONFIG_FILE                                = "decoupling.properties";
	
	
	public static final String MONITOR_SCRIPT_CONFIG_FILE				= "decoupling_script_conf.xml";								//业务脚本配置文件
	
	
	/**
	 * Property keys for the project name, the Config implementation class and the location path of
	 * local files.
	 */
	public static final String DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME                = "decoupling.config.projectName";
	public static final String DECOUPLING_CONTEXT_CONFIG_CLASS                       = "decoupling.config.configClass";
	public static final String DECOUPLING_CONTEXT_CONFIG_LOCATIONPATH                = "decoupling.config.locationPath";

	public static final String DEFAULT_CONTEXT_CONFIG_LOCATIONPATH                   = "WEB-INF/conf/";
	/**
	 * Resolves to the fully qualified ConfigCenter name. ConfigBuilder.init treats a configured
	 * class equal to it the same as a blank one and keeps the built-in ConfigCenter instance.
	 */
	public static final String DEFAULT_CONFIG_BUILDER_CLASS                          = ConfigCenter.class.getName();

	public static final int DEFAULT_METHOD_TIMEOUT                                = 1000;
	
	/**
	 * The int and String constants here are compile-time constants, so Java inlines them into
	 * calling classes, and a changed size takes effect only after those callers are recompiled
	 * too.
	 */
	public static final int JDBC_CONNECTION_THREAD_POOL_SIZE                         = 20;
	public static final int HBASE_CONNECTION_THREAD_POOL_SIZE                        = 15;
	public static final int HTTP_CONNECTION_THREAD_POOL_SIZE                         = 30;
	public static final int METHOD_INVOKE_THREAD_POOL_SIZE                           = 30;
	public static final int COLLECT_MACHINE_STATUS_THREAD_POOL_SIZE                  = 10;
	public static final int COUNTER_STAT_THREAD_POOL_SIZE                            = 30;
	public static final int SYSTEM_RUNNING_THREAD_POOL_SIZE                          = 5;
	
	/**Web服务器默认名称*/
	public static final String DEFAULT_SERVER_NAME                                   = "IBM WebSphere Application Server/8.0";
	
	/**************************************************任务标识**************************************/
	public static final String CHECK_NORMAL_CONNECTION_THREAD_LOG_ID                 = "decoupling.checkNomalConnectionThread";
	/**
	 * Plain identifiers that tag background task logs; they are strings and are not bound to any
	 * class name.
	 */
	public static final String CHECK_TIMEOUT_CONNECTION_THREAD_LOG_ID                = "decoupling.checkTimeoutConnectionThread";	
	public static final String CHECK_CONNECTION_TIMEOUT_COUNTER_JOB_LOG_ID           = "decoupling.clearConnTimeoutCounterJob";
	public static final String CHECK_READ_TIMEOUT_COUNTER_THREAD_LOG_ID              = "decoupling.checkReadTimeoutCountThread";
	/**************************************************任务标识**************************************/
	
	public static final String CHARTSET_GBK                   					  	 = "GBK";
	/**
	 * Charset names in the form accepted by Charset.forName and by String byte conversions.
	 */
	public static final String CHARTSET_ISO                    					     = "ISO-8859-1";

	
	/**
	 * Key prefixes for the various switches; the code that uses them supplies the rest of each
	 * key.
	 */
	public static final String SYSTEM_DECOUPLING_SWITCH_PREFIX                       = "system_decoupling_switch_";
	public static final String COUNTER_STRATEGY_SWITCH_PREFIX                        = "counter_strategy_switch_";
	public static final String MOCK_TEST_PREFIX                                      = "mock_test_switch_";
	public static final String HIBERNATE_DECOUPLING_DB_RESOURCE_NAME                 = "hibernate.decoupling.db_resource_name";

	/** 获得不到本机的IP！默认IP ****/
	public static final String DEFAULT_IP_ADDRESS							= "127.0.0.1";	
	public static final String DECOUPLING_LOGS_EXTENDS_NAME_KEY                      = "decoupling.logs.appsrv";
	public static final String MONITOR_REPORT_FULL_FILE_NAME                         = "decoupling_report.csv";

	/**默认的模板文件路径**/
	public static final String VOLECITY_TEMPLATE_PATH                                = "com/hc360/b2b/decoupling/web/template/";
	
	public static final String DEFAULT_JQUERY_EASYUI_THEME                           = "metro-green";
	public static final String JQUERY_EASYUI_STYLE_PREFIX                            = "http://style.example/js/build/source/widgets/easyui";
	/**
	 * Entries are separated by semicolons, so an added entry needs its own separator.
	 */
	public static final String DEFAULT_ACTIVE_DETECTION_BLACK_LIST                   = "getlastinfo.cgi;getmmtlast.cgi";
	
}
