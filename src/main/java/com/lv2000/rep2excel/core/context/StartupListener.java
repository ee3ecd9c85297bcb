/*
 * Connects the servlet container's lifecycle to AppContext: initialization loads the configuration
 * and marks the service ready, and shutdown makes isReady return false.
 */
package com.lv2000.rep2excel.core.context;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Loads the configuration when the web application starts (registered in web.xml).
 */
public class StartupListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        AppContext.getInstance().start();
    }

    public void contextDestroyed(ServletContextEvent event) {
        AppContext.getInstance().stop();
    }
}
