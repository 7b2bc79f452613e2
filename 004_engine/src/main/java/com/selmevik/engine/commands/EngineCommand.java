/*
 * Runs the engine as a Dropwizard CLI command by calling configureEngine on the EngineApplication
 * singleton, without starting the Jetty server. A RemoteException triggers another attempt, while
 * any other exception propagates at once. After the last failed attempt, the stored
 * RemoteException is rethrown.
 */
package com.selmevik.engine.commands;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.engine.EngineApplication;

import io.dropwizard.Application;
import io.dropwizard.Configuration;
import io.dropwizard.cli.EnvironmentCommand;
import io.dropwizard.setup.Environment;

import java.rmi.RemoteException;

import net.sourceforge.argparse4j.inf.Namespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineCommand<T extends Configuration> extends EnvironmentCommand<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineCommand.class);
    private final Class<T> configurationClass;

    public EngineCommand(Application<T> application) {
        // "engine" is the name that selects this command on the command line.
        this(application, "engine", "runs an engine without booting up jetty server");
    }

    protected EngineCommand(Application<T> application, String name, String description) {
        super(application, name, description);
        // Cached so that subclasses can read it through getConfigurationClass.
        this.configurationClass = application.getConfigurationClass();
    }

    protected Class<T> getConfigurationClass() {
        return configurationClass;
    }

    @Override
    protected void run(Environment environment, Namespace namespace, T configurationInstance) throws Exception {
        // The engine id comes from the singleton's configuration, not from configurationInstance.
        LOGGER.info("Starting Engine "+ EngineApplication.getInstance().getConfiguration().getEngineId());
        Exception ex = null;
        int retryCount =0;
        // Retry up to 10 times, one second apart, while the RMI registry is unreachable
        while(retryCount < 10) {
            try {
                EngineApplication.getInstance().configureEngine();
                // Clearing ex after a success keeps the final check from rethrowing an earlier
                // failure.
                ex = null;
                break;
            }catch (RemoteException e){
                ex = e;
                LOGGER.warn(
                    "Cannot connect to RMI Registry," + ExceptionUtils.getExceptionPrintableMessage(e));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                retryCount++;
            }
        }
        // ex stays set only when all ten attempts failed, with retryCount at 10.
        if(ex!=null) {
            LOGGER.error("Cannot connect to RMI Registry" + ex);
            throw ex;
        }
    }
}
